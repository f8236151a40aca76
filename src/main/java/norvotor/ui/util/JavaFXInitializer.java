/*
 * Starts the JavaFX runtime once and turns off implicit exit, so closing the last JavaFX window
 * does not stop the toolkit. If the runtime is already running, Platform.startup throws
 * IllegalStateException and the catch applies the same setting.
 */
package norvotor.ui.util;

import javafx.application.Platform;

public class JavaFXInitializer {

    private static boolean iniciado = false;

    public static void iniciar() {
        if (iniciado) {
            return;
        }

        try {
            Platform.startup(() -> {
                Platform.setImplicitExit(false);
            });
            iniciado = true;
        } catch (IllegalStateException e) {
            Platform.setImplicitExit(false);
            iniciado = true;
        }
    }
}
