/*
 * Keeps process-wide settings in mutable static fields that any code may read or reassign
 * directly. These cover the installation, the business type, two colour sets and the font sizes.
 * The main window and its close action are registered once through configurarJanelaPrincipal.
 * After that, the static helpers reactivate or close that window, and both helpers do nothing
 * until a window and action have been set.
 */
package ajuste;

import core.model.TipoRamoAtividade;

import java.awt.Color;
import java.awt.Component;

public final class AjusteContext {

    public static String localInstalacao = "ExemploGestao";
    public static String infDataValidacao = "";
    public static TipoRamoAtividade tipoRamoAtividade = TipoRamoAtividade.OUTRO;

    public static Color corDestaque = new Color(0, 51, 153);
    public static Color corInterno = new Color(204, 204, 204);
    public static Color corLetra1 = Color.BLACK;
    public static Color corLetra2 = Color.BLACK;
    public static Color corDestaqueFrente = new Color(0, 51, 153);
    public static Color corInternoFrente = new Color(204, 204, 204);
    public static Color corLetra1Frente = Color.BLACK;
    public static Color corLetra2Frente = Color.BLACK;

    public static int tamanhoLetra1 = -1;
    public static int quantidadeLetras1 = 37;
    public static int tamanhoLetra2 = -1;
    public static int quantidadeLetras2 = 37;

    private static Component janelaPrincipal;
    /**
     * Starts as a no-op, so fecharJanelaPrincipal can be called before any window is configured.
     */
    private static Runnable fecharJanelaPrincipal = () -> {
    };

    private AjusteContext() {
    }

    public static void configurarJanelaPrincipal(final Component janela, final Runnable fechamento) {
        janelaPrincipal = janela;
        // A null fechamento is replaced by a no-op, so fecharJanelaPrincipal never runs a null
        // Runnable.
        fecharJanelaPrincipal = fechamento != null ? fechamento : () -> {
        };
    }

    public static Component getJanelaPrincipal() {
        return janelaPrincipal;
    }

    public static void reativarJanelaPrincipal() {
        // Does nothing until configurarJanelaPrincipal has supplied a window.
        if (janelaPrincipal == null) {
            return;
        }
        janelaPrincipal.setEnabled(true);
        janelaPrincipal.requestFocus();
    }

    public static void fecharJanelaPrincipal() {
        fecharJanelaPrincipal.run();
    }
}
