/*
 * The constructor blocks: on a modal dialog, setVisible(true) returns only after the dialog is
 * closed. The listener on the pane's value disposes the dialog when OK is pressed, and the
 * window's close button disposes it as well.
 */
package norvotor.ui.metodos;

import java.awt.Frame;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Diálogo modal de aviso para as telas Swing: abre ao ser criado e fecha no OK.
 */
public class MeuJDialogo extends JDialog {

    public MeuJDialogo(Frame pai, String titulo, String mensagem) {
        super(pai, titulo, true);
        JOptionPane painel = new JOptionPane(mensagem, JOptionPane.WARNING_MESSAGE);
        painel.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, evento -> dispose());
        setContentPane(painel);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(pai);
        setVisible(true);
    }
}
