/*
 * Builds the three startup screens from fixed FXML paths, applies the theme and icon, and returns
 * the loaded controller so the caller can wire it up. mainTelaPrincipal puts its scene on the
 * caller's stage and leaves it hidden; the other two create and show a fresh stage. Each method
 * catches any Exception, logs it and returns null, so a null result means the load failed.
 */
package norvotor.ui.util;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public final class JanelaFXML {

    private static final String MAIN_LOGIN = "/fxml/main/login.fxml";
    private static final String MAIN_PROCESSO = "/fxml/main/processo.fxml";
    private static final String MAIN_TELA_PRINCIPAL = "/fxml/main/telaPrincipal.fxml";

    /**
     * The stage is left hidden and set to maximize, so the caller chooses when to show it and it
     * opens maximized.
     */
    public <T> T mainTelaPrincipal(Stage stage) {

        try {
            FXMLLoader loader = FXMLResources.loader(MAIN_TELA_PRINCIPAL);
            Parent root = loader.load();
            // T is inferred at the call site, so a wrong type fails with ClassCastException at the
            // caller's assignment, outside this try.
            T controller = loader.getController();

            Scene scene = new Scene(root);
            Tema.aplicar(scene);

            stage.setScene(scene);
            Icone.aplicarIconeAplicacao(stage);
            stage.setMaximized(true);
            stage.hide();
            return controller;

        } catch (Exception e) {
            // Only the message is printed here, with no stack trace, unlike mainLogin.
            System.err.println(">>>>>" + e.getMessage());
            return null;
        }
    }

    public <T> T mainProcesso() {
        try {
            Stage stage = new Stage();
            FXMLLoader loader = FXMLResources.loader(MAIN_PROCESSO);
            Parent root = loader.load();
            T controller = loader.getController();

            Scene scene = new Scene(root);
            Tema.aplicar(scene);

            stage.setScene(scene);
            Icone.aplicarIconeAplicacao(stage);
            stage.setTitle("Configurando Sistema");
            stage.show();
            return controller;
        } catch (Exception e) {
            System.err.println(e.getMessage());
            return null;
        }
    }

    public <T> T mainLogin() {
        try {
            FXMLLoader loader = FXMLResources.loader(MAIN_LOGIN);
            Parent root = loader.load();
            T controller = loader.getController();

            Scene scene = new Scene(root);
            Tema.aplicar(scene);

            Stage stage = new Stage();
            stage.setScene(scene);
            Icone.aplicarIconeAplicacao(stage);
            stage.setTitle("Login");
            stage.show();
            return controller;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
