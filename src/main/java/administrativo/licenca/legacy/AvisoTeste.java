/*
 * Builds and immediately shows a fixed-size window that warns the user they are running a trial
 * version. The window's content comes from an FXML layout. The constructor does all the work in
 * order: it sets modality and owner, adds the icon if one is found, loads the scene, and picks a
 * position. It then shows the window, blocking the caller until the window closes when it is
 * modal.
 */
package administrativo.licenca.legacy;

import norvotor.ui.util.FXMLResources;

import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public class AvisoTeste extends Stage {

    private static final String AVISO_TESTE_FXML = "/fxml/administrativo/licencasistema/avisoTeste.fxml";

    public AvisoTeste(Frame parent, boolean modal) {
        // The AWT frame is discarded and the window is built with no owner. A modal request
        // therefore becomes application-modal, and the window is centred on the screen.
        this((Window) null, modal);
    }

    public AvisoTeste(Window owner, boolean modal) {
        setTitle("Versão de Testes");
        setResizable(false);
        if (modal) {
            // With no owner there is no window to block, so application-wide modality is used
            // instead.
            initModality(owner == null ? Modality.APPLICATION_MODAL : Modality.WINDOW_MODAL);
        }
        if (owner != null) {
            initOwner(owner);
        }

        Image icone = carregarImagemJanela();
        if (icone != null) {
            getIcons().add(icone);
        }

        setScene(new Scene(carregarTela()));
        sizeToScene();

        // Centring on the owner waits until the window is shown, since only then are this window's
        // width and height known.
        if (owner != null && owner.isShowing()) {
            setOnShown(event -> centralizarNoOwner(owner));
        } else {
            centerOnScreen();
        }

        if (modal) {
            showAndWait();
        } else {
            show();
        }
    }

    private void centralizarNoOwner(Window owner) {
        // Offsets are clamped at zero, so a window wider than its owner lines up with the owner's
        // left edge. For example, a 400 owner and a 500 window give max(0, -50) = 0.
        setX(owner.getX() + Math.max(0, (owner.getWidth() - getWidth()) / 2));
        setY(owner.getY() + Math.max(0, (owner.getHeight() - getHeight()) / 2));
    }

    private Parent carregarTela() {
        try {
            return (Parent) FXMLResources.loader(AVISO_TESTE_FXML).load();
        } catch (IOException e) {
            throw new IllegalStateException("Nao foi possivel carregar a tela de aviso da versao de teste.", e);
        }
    }

    private Image carregarImagemJanela() {
        try (InputStream stream = FXMLResources.stream("/imagens/icone da janela.png")) {
            // A missing icon resource gives null, and read errors are swallowed, so the window
            // simply has no icon.
            return stream == null ? null : new Image(stream);
        } catch (IOException e) {
            return null;
        }
    }
}
