/*
 * Loads classpath images through FXMLResources and attaches them either as a small graphic on a
 * button or as the icon of a stage. A missing image never throws here: the button method logs it
 * and leaves the button as it was, and the stage method simply does nothing.
 */
package norvotor.ui.util;

import java.io.InputStream;

import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

public class Icone {

    /**
     * Read by imagemAplicacao, so every stage that goes through aplicarIconeAplicacao gets this
     * same image.
     */
    public static final String ICONE_JANELA = "/imagens/icone da janela.png";

    public void setButtonIcon(Button btn, String iconPath) {
        InputStream iconStream = FXMLResources.stream(iconPath);
        if (iconStream == null) {
            System.err.println("Icone nao encontrado: " + iconPath);
            return;
        }

        // The image is scaled to 16x16 and placed left of the button text, and the style class
        // lets CSS target these icons.
        ImageView icon = new ImageView(new Image(iconStream));
        icon.setFitWidth(16);
        icon.setFitHeight(16);
        icon.getStyleClass().add("image-view-icone");
        btn.setGraphic(icon);
        btn.setContentDisplay(ContentDisplay.LEFT);
    }

    public static Image imagemAplicacao() {
        InputStream iconStream = FXMLResources.stream(ICONE_JANELA);
        // Returns null when the resource is absent, so callers must check before use.
        return iconStream != null ? new Image(iconStream) : null;
    }

    public static void aplicarIconeAplicacao(Stage stage) {
        Image iconAplicacao = imagemAplicacao();
        if (stage != null && iconAplicacao != null) {
            // setAll replaces any icons already on the stage instead of appending to the list.
            stage.getIcons().setAll(iconAplicacao);
        }
    }
}
