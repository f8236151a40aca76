package norvotor.ui.util;

import javafx.scene.Parent;

/**
 * Permite que um controller seja aberto em modo "visual free".
 */
public interface ModoVisualFreeController {

    /**
     * Aplica o modo visual free sobre a raiz carregada do FXML.
     */
    void aplicarModoVisualFree(Parent raiz);
}
