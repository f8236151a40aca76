/*
 * Shows a coupon's lines in a modal Swing dialog: the XML goes to ConverteXML with the TELA type
 * and a list model, and the JList displays that model. The constructor does all the work,
 * including making the dialog visible, so callers only create it.
 */
package impressao.pdv;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyEvent;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Mostra o cupom do pedido na tela, nas mesmas linhas do cupom impresso. Esc fecha.
 */
public class CupomNaTela extends JDialog {

    public CupomNaTela(String xml, JFrame parent) throws Exception {
        super(parent, "Cupom", true);
        DefaultListModel<String> model = new DefaultListModel<>();
        new ConverteXML(xml, ConverteXML.TipoDeImpressao.TELA, model);
        JList<String> lista = new JList<>(model);
        // A fonte monoespaçada mantém as colunas do cupom alinhadas.
        lista.setFont(new Font("Courier New", Font.PLAIN, 12));
        lista.setBackground(new Color(0xFF, 0xFF, 0xCC));
        add(new JScrollPane(lista));
        // Registered on the root pane for the whole focused window, so Esc closes the dialog
        // whichever component has the focus.
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        setSize(460, 600);
        setLocationRelativeTo(parent);
        // Chamado de uma tela JavaFX, a janela abre no thread do Swing e não trava o JavaFX.
        if (SwingUtilities.isEventDispatchThread()) {
            // On the event thread a modal dialog blocks here, so the constructor returns only
            // after the dialog is closed.
            setVisible(true);
        } else {
            SwingUtilities.invokeLater(() -> setVisible(true));
        }
    }
}
