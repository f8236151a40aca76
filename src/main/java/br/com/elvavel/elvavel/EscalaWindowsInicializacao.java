/*
 * On Windows, forces the JavaFX UI scale to 100% through a system property and returns true. A
 * missing OS name or any other system leaves the property untouched and returns false.
 */
package br.com.elvavel.elvavel;

import java.util.Locale;

final class EscalaWindowsInicializacao {

    static final String PROPRIEDADE_ESCALA_JAVAFX = "glass.win.uiScale";

    private EscalaWindowsInicializacao() {
    }

    static boolean configurarNoWindows() {
        return configurarParaSistemaOperacional(System.getProperty("os.name", ""));
    }

    static boolean configurarParaSistemaOperacional(String sistemaOperacional) {
        if (sistemaOperacional == null
                || !sistemaOperacional.toLowerCase(Locale.ROOT).contains("windows")) {
            return false;
        }

        // Deve ser definida antes da inicialização do JavaFX.
        System.setProperty(PROPRIEDADE_ESCALA_JAVAFX, "100%");
        return true;
    }
}
