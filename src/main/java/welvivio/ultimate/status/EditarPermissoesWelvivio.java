/*
 * Opens the permission-editing dialog for one store, loading its FXML layout and applying the
 * shared theme, icon and responsive behaviour. It hands the window, ids, endpoint and save
 * callback to the controller, then blocks until the window closes.
 */
package welvivio.ultimate.status;

import norvotor.ui.util.FXMLResources;
import norvotor.ui.util.Icone;
import norvotor.ui.util.Tema;

import java.io.IOException;
import java.util.function.Consumer;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;

import welvivio.ultimate.WelvivioResponsivo;
import welvivio.ultimate.status.controller.EditarPermissoesController;
import welvivio.ultimate.status.model.MultiLojaPermissoesObjeto;
import welvivio.ultimate.status.service.StatusUltimateEndpoint;

public final class EditarPermissoesWelvivio {
    private static final String FXML = "/fxml/welvivio/editarPermissoes.fxml";

    private EditarPermissoesWelvivio() {}

    public static void abrir(Stage owner,
                             String idSistemaSolicitante,
                             MultiLojaPermissoesObjeto loja,
                             StatusUltimateEndpoint endpoint,
                             Consumer<MultiLojaPermissoesObjeto> aoSalvar) {
        try {
            FXMLLoader loader = FXMLResources.loader(FXML);
            Parent root = loader.load();
            EditarPermissoesController controller = loader.getController();
            Stage janela = new Stage();
            janela.setTitle("Editar permissões da loja");
            janela.setResizable(false);
            // With an owner, only that window is blocked. Without one, the dialog blocks the whole
            // application.
            if (owner != null) {
                janela.initOwner(owner);
                janela.initModality(Modality.WINDOW_MODAL);
            } else {
                janela.initModality(Modality.APPLICATION_MODAL);
            }
            Scene scene = new Scene(root);
            Tema.aplicar(scene);
            janela.setScene(scene);
            Icone.aplicarIconeAplicacao(janela);
            WelvivioResponsivo.instalar(root, janela);
            janela.sizeToScene();
            // Runs after the scene is set and before showing, so the checkboxes are filled when
            // the window appears. Its IllegalArgumentException for a missing store is not caught
            // here.
            controller.configurar(janela, idSistemaSolicitante, loja, endpoint, aoSalvar);
            // Returns only after the window closes; the save callback, if any, is queued from the
            // controller.
            janela.showAndWait();
        } catch (IOException e) {
            // Loading failures are rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException("Não foi possível abrir a edição de permissões.", e);
        }
    }
}
