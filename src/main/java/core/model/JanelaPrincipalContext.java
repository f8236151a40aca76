/*
 * Holds one shared reference to the main window and forwards enable, show and focus calls to it.
 * Every forwarder does nothing until configurarJanelaPrincipal has supplied a non-null component.
 */
package core.model;

import java.awt.Component;

import javax.swing.JFrame;

public final class JanelaPrincipalContext {
    private static Component janelaPrincipal;

    private JanelaPrincipalContext() {
    }

    public static void configurarJanelaPrincipal(Component janela) {
        janelaPrincipal = janela;
    }

    public static Component getJanelaPrincipal() {
        return janelaPrincipal;
    }

    public static JFrame getJanelaPrincipalFrame() {
        // Returns null both when nothing is configured and when the component is not a JFrame.
        return janelaPrincipal instanceof JFrame ? (JFrame) janelaPrincipal : null;
    }

    public static void setEnabled(boolean enabled) {
        if (janelaPrincipal != null) {
            janelaPrincipal.setEnabled(enabled);
        }
    }

    public static void setVisible(boolean visible) {
        if (janelaPrincipal != null) {
            janelaPrincipal.setVisible(visible);
        }
    }

    public static void requestFocus() {
        if (janelaPrincipal != null) {
            janelaPrincipal.requestFocus();
        }
    }

    /**
     * Enables the window before asking for focus, since AWT does not give focus to a disabled
     * component.
     */
    public static void reativar() {
        setEnabled(true);
        requestFocus();
    }

}
