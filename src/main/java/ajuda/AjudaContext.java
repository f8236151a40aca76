/*
 * Holds mutable static values shared across the package: the installation folder name, an interior
 * color, and the main window, which stays null until configurarJanelaPrincipal sets it.
 */
package ajuda;

import java.awt.Color;
import java.awt.Component;

public final class AjudaContext {

    public static String localInstalacao = "EmpresaExemplo";
    public static Color corInterno = Color.WHITE;

    private static Component janelaPrincipal;

    private AjudaContext() {
    }

    public static void configurarJanelaPrincipal(Component janela) {
        janelaPrincipal = janela;
    }

    public static Component getJanelaPrincipal() {
        return janelaPrincipal;
    }
}
