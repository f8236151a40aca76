/*
 * Shows a fixed-size window whose content is loaded from an FXML resource, asking the user to
 * subscribe to a plan. The constructor sets modality and owner, loads the icon and scene,
 * positions the window and shows it. In modal mode it blocks in `showAndWait` until the window
 * closes. When the window is hidden, the abstract `apos()` runs exactly once through
 * `executarApos`.
 */
package administrativo.licenca.legacy;

import norvotor.ui.util.FXMLResources;

import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public abstract class SolicitaAssinarPlano extends Stage
{

    private static final String FXML = "/fxml/administrativo/licencasistema/solicitaAssinarPlano.fxml";
    /**
     * Guard flag for `executarApos`; it is only ever set to true.
     */
    private boolean aposExecutado;

    public SolicitaAssinarPlano(Frame parent, boolean modal)
    {
        // The AWT frame is dropped and null is passed instead, so this window never has an owner
        // and, when modal, blocks the whole application.
        this((Window) null, modal);
    }

    public SolicitaAssinarPlano(Window parent, boolean modal)
    {
        super();
        setTitle("NORTE SOFTWARE");
        setResizable(false);
        if (modal)
        {
            // Modality has to be set before the first show, which is why this is done in the
            // constructor.
            initModality(parent == null ? Modality.APPLICATION_MODAL : Modality.WINDOW_MODAL);
        }
        if (parent != null)
        {
            initOwner(parent);
        }

        Image icone = carregarImagemJanela();
        if (icone != null)
        {
            getIcons().add(icone);
        }

        // If the FXML cannot be loaded, `carregarTela` throws `IllegalStateException`, so
        // construction stops before the window is ever shown.
        setScene(new Scene(carregarTela()));
        sizeToScene();
        setOnHidden(event -> executarApos());
        if (parent != null && parent.isShowing())
        {
            // Centering waits for the shown event so that `getWidth`/`getHeight` hold the real
            // size after `sizeToScene`.
            setOnShown(event -> centralizarNoOwner(parent));
        }
        else
        {
            centerOnScreen();
        }
        if (modal)
        {
            // In modal mode the hidden event has already fired and `apos()` has already run by the
            // time the constructor returns.
            showAndWait();
        }
        else
        {
            show();
        }
    }

    public abstract void apos();

    private Parent carregarTela()
    {
        try
        {
            FXMLLoader loader = FXMLResources.loader(FXML);
            return loader.load();
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Nao foi possivel carregar a tela de assinatura.", e);
        }
    }

    private Image carregarImagemJanela()
    {
        try (InputStream stream = FXMLResources.stream("/imagens/icone da janela.png"))
        {
            // A missing resource or a read error yields null, and the window simply has no icon.
            return stream == null ? null : new Image(stream);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    private void centralizarNoOwner(Window parent)
    {
        // A negative gap is clamped to 0, so a window wider than its owner lines up with the
        // owner's left edge. For example, owner x=100, width 400, window 600: (400-600)/2 = -100,
        // clamped to 0, so x=100.
        setX(parent.getX() + Math.max(0, (parent.getWidth() - getWidth()) / 2));
        setY(parent.getY() + Math.max(0, (parent.getHeight() - getHeight()) / 2));
    }

    // Garante que apos() rode uma unica vez
    private void executarApos()
    {
        if (aposExecutado)
        {
            return;
        }
        // The flag is set before `apos()` runs, so a hidden event raised from inside `apos()`
        // returns early.
        aposExecutado = true;
        apos();
    }
}
