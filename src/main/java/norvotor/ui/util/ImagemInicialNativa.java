/*
 * Closes the AWT splash screen shown at JVM startup, either right away or after JavaFX has
 * rendered. fecharAposExibicao moves itself onto the FX thread and starts an AnimationTimer that
 * ignores its first pulse and closes on the second, so one full pulse passes before the splash
 * goes away.
 */
package norvotor.ui.util;

import java.awt.SplashScreen;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;

public final class ImagemInicialNativa {

    private ImagemInicialNativa() {
    }

    public static void fecharAposExibicao() {
        // Re-queued so that the timer is created, started and handled on the FX application
        // thread.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(ImagemInicialNativa::fecharAposExibicao);
            return;
        }

        new AnimationTimer() {
            private boolean primeiroPulso;

            @Override
            public void handle(long agora) {
                // The first pulse only sets the flag. The second pulse stops the timer, so fechar
                // runs exactly once.
                if (!primeiroPulso) {
                    primeiroPulso = true;
                    return;
                }
                stop();
                fechar();
            }
        }.start();
    }

    public static void fechar() {
        // getSplashScreen throws HeadlessException, a RuntimeException, in headless mode. Any such
        // failure or a missing AWT class is swallowed below.
        try {
            SplashScreen imagem = SplashScreen.getSplashScreen();
            if (imagem != null && imagem.isVisible()) {
                imagem.close();
            }
        } catch (RuntimeException | LinkageError e) {
            // A imagem inicial e apenas visual e nao deve bloquear o sistema.
        }
    }
}
