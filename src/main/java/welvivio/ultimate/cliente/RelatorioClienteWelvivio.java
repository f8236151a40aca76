/*
 * Opens the client report window by loading the shared client-registration FXML, with the Welvivio
 * controller substituted for the one the FXML declares. The loaded root is themed, gets the
 * inverted-theme buttons and responsive behaviour, and is shown in a new maximized stage with a
 * minimum size. Any failure during loading or setup is rethrown unchecked with a Portuguese
 * message.
 */
package welvivio.ultimate.cliente;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.FXMLResources;
import norvotor.ui.util.Icone;
import norvotor.ui.util.Tema;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import welvivio.ultimate.WelvivioResponsivo;
import welvivio.ultimate.cliente.controller.ClienteRelatorioController;

import relatorio.cliente.clienteCadastro.controller.RelatorioClienteCadastroController;

public final class RelatorioClienteWelvivio {

    /**
     * Private so the class is only used through the static abrir method.
     */
    private RelatorioClienteWelvivio() {
    }

    public static void abrir(Stage owner) {
        try {
            FXMLLoader loader = FXMLResources.loader("/fxml/relatorio/cliente/cadastro.fxml");
            // Swaps the controller declared in the FXML for the Welvivio subclass, so the shared
            // layout is reused with data loaded from the cloud. Any other controller class the
            // loader asks for is still built normally.
            loader.setControllerFactory(tipo -> tipo == RelatorioClienteCadastroController.class
                    ? new ClienteRelatorioController()
                    : instanciar(tipo));

            Parent root = loader.load();
            Scene scene = new Scene(root);
            Tema.aplicar(scene);
            BotoesTemaInvertido.instalar(root);

            Stage stage = new Stage();
            stage.setTitle("Relatório de Clientes Welvivio");
            stage.setScene(scene);
            stage.setMinWidth(1180);
            stage.setMinHeight(700);
            // The owner is optional, and a null owner opens an independent window.
            if (owner != null) {
                stage.initOwner(owner);
            }
            stage.setMaximized(true);
            Icone.aplicarIconeAplicacao(stage);
            WelvivioResponsivo.instalar(root, stage);
            stage.show();
        } catch (Exception e) {
            throw new RuntimeException("Erro ao abrir o relatório de clientes Welvivio.", e);
        }
    }

    /**
     * Builds controllers other than the substituted one through their no-argument constructor,
     * wrapping any reflection failure in an unchecked exception.
     */
    private static Object instanciar(Class<?> tipo) {
        try {
            return tipo.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
