/*
 * Opens the print screen as a modal window and blocks until it closes. The constructor loads the
 * imprimir.fxml layout, hands the title and the print action to its controller, then shows the
 * stage with showAndWait. A missing icon, FXML or controller raises an exception before any window
 * appears.
 */
package impressao.service;

import impressao.controller.ImprimindoController;

import java.net.URL;
import java.util.Objects;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ImprimirJasper {
    public ImprimirJasper(Stage owner, String titulo, ImprimindoController.AcaoImpressao acaoImpressao) throws Exception {
        abrirJanelaImpressao(owner, titulo, acaoImpressao);
    }

    private void abrirJanelaImpressao(Stage owner, String titulo, ImprimindoController.AcaoImpressao acaoImpressao) throws Exception {
        String fxmlPath = "/fxml/main/imprimir.fxml";
        Image appIcon = new Image(Objects.requireNonNull(
                getClass().getResourceAsStream("/imagens/icone da janela.png"),
                "Icone nao encontrado em /imagens/icone da janela.png"
        ));
        URL resource = getClass().getResource(fxmlPath);
        if (resource == null) throw new IllegalStateException("FXML nao encontrado: " + fxmlPath);
        FXMLLoader loader = new FXMLLoader(resource);
        Parent root = loader.load();
        ImprimindoController controller = loader.getController();
        if (controller == null) throw new IllegalStateException("Controller nao resolvido no FXML: " + fxmlPath);
        // The controller gets the title and action before the stage exists, so it is ready by the
        // time the window is shown.
        controller.recebeJasperPronto(titulo, acaoImpressao);
        Stage modal = new Stage();
        modal.setTitle(titulo);
        modal.setScene(new Scene(root));
        modal.getIcons().setAll(appIcon);
        // With an owner the dialog blocks only that window; without one it blocks every window of
        // the application. initModality and initOwner have to run before showAndWait.
        modal.initModality(owner == null ? Modality.APPLICATION_MODAL : Modality.WINDOW_MODAL);
        if (owner != null) {
            modal.initOwner(owner);
        }
        modal.showAndWait();
    }
}
