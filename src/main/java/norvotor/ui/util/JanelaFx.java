/*
 * Runs an action once with the Stage that a node ends up in, waiting if the node has no scene yet
 * or the scene has no window yet. Observador chains two listeners, first on the node's scene and
 * then on that scene's window, and moves the window listener whenever the scene changes. On the
 * first Stage found it removes both listeners and calls the action once. All listener work happens
 * on the FX thread.
 */
package norvotor.ui.util;

import java.util.Objects;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.Window;

public final class JanelaFx {

    private JanelaFx() {
    }

    public static void quandoDisponivel(Node referencia, Consumer<Stage> acao) {
        // A null action fails at the call site instead of later inside a listener; a null node is
        // a silent no-op.
        Objects.requireNonNull(acao, "acao");

        if (referencia == null) {
            return;
        }

        if (!Platform.isFxApplicationThread()) {
            // Re-queued so that listeners are registered and fired on the FX thread.
            Platform.runLater(() -> quandoDisponivel(referencia, acao));
            return;
        }

        // No reference is kept here; the Observador stays reachable through its listeners until it
        // removes them.
        new Observador(referencia, acao).iniciar();
    }

    private static final class Observador {

        private final Node referencia;
        private final Consumer<Stage> acao;
        /**
         * Kept as fields so the same instances can later be passed to removeListener; a new lambda
         * would not match them.
         */
        private final ChangeListener<Scene> ouvinteCena = (obs, anterior, atual) -> observarCena(atual);
        private final ChangeListener<Window> ouvinteJanela = (obs, anterior, atual) -> executarSeDisponivel(atual);
        /**
         * The scene whose window property currently holds ouvinteJanela, or null while the node
         * has no scene.
         */
        private Scene cenaObservada;
        private boolean executado;

        private Observador(Node referencia, Consumer<Stage> acao) {
            this.referencia = referencia;
            this.acao = acao;
        }

        private void iniciar() {
            referencia.sceneProperty().addListener(ouvinteCena);
            // Handles a node that already has a scene and window, since the listener only reports
            // later changes.
            observarCena(referencia.getScene());
        }

        private void observarCena(Scene cena) {
            // This check stops ouvinteJanela from being registered twice when the direct call and
            // a listener event see the same scene.
            if (executado || cena == cenaObservada) {
                return;
            }

            if (cenaObservada != null) {
                cenaObservada.windowProperty().removeListener(ouvinteJanela);
            }

            cenaObservada = cena;
            if (cenaObservada != null) {
                cenaObservada.windowProperty().addListener(ouvinteJanela);
                executarSeDisponivel(cenaObservada.getWindow());
            }
        }

        private void executarSeDisponivel(Window janela) {
            // Windows that are not a Stage, such as popups, are skipped, and observation goes on
            // until a Stage appears.
            if (executado || !(janela instanceof Stage stage)) {
                return;
            }

            // The flag is set and both listeners are removed before the action runs, so a scene or
            // window change caused by the action cannot trigger a second run.
            executado = true;
            referencia.sceneProperty().removeListener(ouvinteCena);
            if (cenaObservada != null) {
                cenaObservada.windowProperty().removeListener(ouvinteJanela);
            }
            acao.accept(stage);
        }
    }
}
