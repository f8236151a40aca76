/*
 * Loads the window icon through FXMLResources.localizar and sets it as the given Swing frame's
 * title-bar icon.
 */
package norvotor.ui.metodos;

import norvotor.ui.util.FXMLResources;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.JFrame;

public class IconWindows {

    public static void setIconWindows(JFrame frame) {
        URL url = FXMLResources.localizar("/imagens/icone da janela.png");
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        frame.setIconImage(iconeTitulo);
    }
}
