/*
 * Opens the maximized ULTIMATE history window from its FXML layout, applying the shared theme,
 * icon and responsive behaviour. Unlike the permission dialog, it is non-modal and returns at
 * once.
 */
package welvivio.ultimate.status;

import norvotor.ui.util.FXMLResources;
import norvotor.ui.util.Icone;
import norvotor.ui.util.Tema;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import welvivio.ultimate.WelvivioResponsivo;

public final class StatusUltimateWelvivio {

    private StatusUltimateWelvivio() {
    }

    public static void abrir(Stage owner) {
        try {
            FXMLLoader loader = FXMLResources.loader("/fxml/welvivio/statusUltimate.fxml");

            Parent root = loader.load();
            Scene scene = new Scene(root);
            Tema.aplicar(scene);

            Stage stage = new Stage();
            stage.setTitle("Status ULTIMATE - Histórico Welvivio");
            stage.setScene(scene);
            // Floor for the window size once it is restored from maximized.
            stage.setMinWidth(1180);
            stage.setMinHeight(680);

            // Ownership without modality keeps the window tied to its owner without blocking it.
            if (owner != null) stage.initOwner(owner);
            stage.setMaximized(true);

            Icone.aplicarIconeAplicacao(stage);

            WelvivioResponsivo.instalar(root, stage);

            stage.show();
        } catch (Exception e) {
            throw new RuntimeException("Erro ao abrir o histórico do Welvivio.", e);
        }
    }
}
