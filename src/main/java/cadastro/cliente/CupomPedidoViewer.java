/*
 * Opens a JavaFX auxiliary window on the cupom FXML, titled with the order number. It hands the
 * order XML and the stage to that window's controller through its carregar(String, Stage) method,
 * which is looked up by reflection.
 */
package cadastro.cliente;

import norvotor.ui.util.JanelaAuxiliar;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javafx.stage.Stage;

public final class CupomPedidoViewer {

    private static final String FXML_CUPOM = "/fxml/pdv/legacy/cupom.fxml";

    private CupomPedidoViewer() {
    }

    public static void abrir(Stage stage, int idPedido, String xml) throws Exception {
        try {
            new JanelaAuxiliar(stage).show(
                    "PEDIDO N.º " + idPedido,
                    FXML_CUPOM,
                    controller -> carregar(controller, xml, stage)
            );
        } catch (RuntimeException e) {
            // Reflection failures from carregar arrive wrapped in a RuntimeException. If the cause
            // is an Exception, it is rethrown, so callers of abrir see the underlying checked
            // exception instead of the wrapper.
            if (e.getCause() instanceof Exception ex) {
                throw ex;
            }
            throw e;
        }
    }

    private static void carregar(Object controller, String xml, Stage stage) {
        try {
            // getMethod finds only public methods, so any controller class works if it declares a
            // public carregar(String, Stage).
            var metodo = controller.getClass().getMethod("carregar", String.class, Stage.class);
            metodo.invoke(controller, xml, stage);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException("Erro ao carregar cupom.", e);
        }
    }

}
