/*
 * Loads the transfer-order FXML, places it in a themed stage with a minimum size, sets the
 * application icon and responsive scaling, and then shows the stage. The public constructors and
 * abrir all end up in the one-argument constructor. Any load or setup failure is rethrown
 * unchecked with a message, so the caller decides how to report it.
 */
package welvivio.ultimate;

import norvotor.ui.util.FXMLResources;
import norvotor.ui.util.Icone;
import norvotor.ui.util.Tema;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class TransferenciaPedidoWelvivio {

    public TransferenciaPedidoWelvivio() {
        this(null);
    }

    /**
     * A non-null owner only sets the stage's owner here; unlike DetalhesRelatorioWelvivio, no
     * modality is set, so the owner window stays usable.
     */
    public TransferenciaPedidoWelvivio(Stage owner) {
        try {
            FXMLLoader loader = FXMLResources.loader("/fxml/welvivio/transferenciaPedido.fxml");
            Parent root = loader.load();

            Scene scene = new Scene(root);
            Tema.aplicar(scene);
            Stage stage = new Stage();
            stage.setTitle("Transferência de Pedido");
            stage.setScene(scene);
            stage.setMinWidth(980);
            stage.setMinHeight(560);
            if (owner != null) {
                stage.initOwner(owner);
            }
            Icone.aplicarIconeAplicacao(stage);
            WelvivioResponsivo.instalar(root, stage);
            // Sizing happens after responsive setup has been installed on the root, so the stage
            // is fitted to the scene's preferred size.
            stage.sizeToScene();
            stage.show();
        } catch (Exception e) {
            throw new RuntimeException("Erro ao abrir transferencia de pedidos Welvivio.", e);
        }
    }

    public static void abrir(Stage owner) {
        new TransferenciaPedidoWelvivio(owner);
    }
}
