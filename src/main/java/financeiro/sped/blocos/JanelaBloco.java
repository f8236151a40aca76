package financeiro.sped.blocos;

import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Janela de um bloco do SPED: mostra os registros que o bloco gerou na ultima geracao do arquivo.
 */
public abstract class JanelaBloco extends JFrame {

    private final JTextArea registros = new JTextArea(25, 90);
    private String ultimoTexto = "";

    protected JanelaBloco(String titulo) {
        super(titulo);
        registros.setEditable(false);
        registros.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        add(new JScrollPane(registros));
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        pack();
    }

    /** Guarda o texto gerado para a janela e o devolve. */
    protected String registrar(String texto) {
        ultimoTexto = texto;
        return texto;
    }

    @Override
    public void setVisible(boolean visivel) {
        if (visivel) {
            registros.setText(ultimoTexto.isEmpty() ? "Gere o arquivo para ver os registros deste bloco." : ultimoTexto);
            setLocationRelativeTo(null);
        }
        super.setVisible(visivel);
    }
}
