/*
 * Adds Enter-key filters that move focus. One form types a synthetic Tab through a JavaFX Robot so
 * normal focus traversal picks the next control; the others focus a given node directly. Filters
 * run in the capture phase and consume Enter, so handlers below the node never receive it.
 */
package norvotor.ui.util;

import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.robot.Robot;

public class Metodos {

    /**
     * Created when the class first loads; a JavaFX Robot must be constructed on the FX thread, so
     * the first use of this class has to happen there.
     */
    private static final Robot robot = new Robot();

    public static void transferenciaFocus(Node node) {
        node.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                // Emula a tecla TAB para passar o foco ao proximo campo
                robot.keyType(KeyCode.TAB);
                event.consume();
            }
        });
    }

    /**
     * Each call adds another filter, so calling it twice on the same node focuses the target twice
     * per Enter.
     */
    public static void transferenciaFocus(Node atual, Node proximo) {
        atual.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                proximo.requestFocus();
                event.consume();
            }
        });
    }

    public static void requerFocus(Node node, Node nodeRequerFocus) {
        node.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                nodeRequerFocus.requestFocus();
                event.consume();
            }
        });
    }

}
