/*
 * Makes a dialog or secondary stage open at the same scale as the window that owns it. instalar
 * wraps the onShowing handler once per dialog or stage and runs any earlier handler first. When
 * the window shows, aplicar sets the owner's scale as a forced scale on the new root, applies the
 * responsive layout and forces CSS and layout. escalaDaOrigem finds the owner's scale from a
 * forced value in its scene, then from the owner's computed scale, then up the owner chain, and
 * finally from the main-screen curve.
 */
package norvotor.ui.responsivo;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public final class EscalaJanelaOrigem {

    /**
     * Property key marking an installed handler; putIfAbsent turns repeated instalar calls into
     * no-ops.
     */
    private static final String INSTALADO = EscalaJanelaOrigem.class.getName();

    private EscalaJanelaOrigem() {
    }

    public static void instalar(Dialog<?> dialogo) {
        Parent raiz = dialogo.getDialogPane();
        if (raiz.getProperties().putIfAbsent(INSTALADO, Boolean.TRUE) != null) {
            return;
        }

        EventHandler<DialogEvent> anterior = dialogo.getOnShowing();
        dialogo.setOnShowing(evento -> {
            if (anterior != null) {
                anterior.handle(evento);
            }
            // The owner is read when the dialog shows, so an owner set after instalar is still
            // used.
            aplicar(raiz, dialogo.getOwner());
        });
    }

    public static void instalar(Stage janela) {
        if (janela.getProperties().putIfAbsent(INSTALADO, Boolean.TRUE) != null) {
            return;
        }

        EventHandler<WindowEvent> anterior = janela.getOnShowing();
        janela.setOnShowing(evento -> {
            if (anterior != null) {
                anterior.handle(evento);
            }
            if (janela.getScene() != null) {
                aplicar(janela.getScene().getRoot(), janela.getOwner());
            }
        });
    }

    private static void aplicar(Parent raiz, Window origem) {
        AlraResponsivo.capturarBasesDoTema(raiz);
        // The stored value is clamped to 1.20, so a main-screen scale of 1.244 is applied as 1.20.
        AlraRem.definirEscalaForcada(raiz, escalaDaOrigem(origem));
        AlraResponsivo.aplicar(raiz);
        // applyCss and layout compute sizes before the window appears, so the first frame already
        // uses the scaled values.
        raiz.applyCss();
        raiz.layout();
    }

    public static double escalaDaOrigem(Window origem) {
        if (origem == null) {
            return 1d;
        }

        if (origem.getScene() != null) {
            Parent raiz = origem.getScene().getRoot();
            Double configurada = escalaConfigurada(raiz);
            if (configurada != null) {
                return configurada;
            }
            if (AlraResponsivo.estaInstalado(raiz)) {
                return AlraRem.escala(raiz);
            }
        }

        if (origem instanceof Stage stage && stage.getOwner() != null) {
            return escalaDaOrigem(stage.getOwner());
        }

        return origem.getScene() == null
                ? 1d
                : AlraRem.escalaTelaPrincipal(
                        origem.getScene().getWidth(), origem.getScene().getHeight());
    }

    private static Double escalaConfigurada(Node node) {
        // Searched depth-first from the root, taking the first match in child order. The value
        // found returns through AlraRem.escala, which clamps it to [0.68, 1.20].
        if (node.getProperties().get(AlraRem.KEY_ESCALA_FORCADA) instanceof Number valor
                && Double.isFinite(valor.doubleValue()) && valor.doubleValue() > 0) {
            return AlraRem.escala(node);
        }

        if (node instanceof Parent parent) {
            for (Node filho : parent.getChildrenUnmodifiable()) {
                Double escala = escalaConfigurada(filho);
                if (escala != null) {
                    return escala;
                }
            }
        }
        return null;
    }
}
