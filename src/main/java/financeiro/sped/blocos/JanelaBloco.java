/*
 * Base for the SPED blocks. It keeps the last text a block produced and shows it in a Swing window
 * on request. registrar only stores a string, so generating the file never creates a window.
 * setVisible builds the window the first time and refreshes its text on every call.
 */
package financeiro.sped.blocos;

import java.awt.Font;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Janela de um bloco do SPED: mostra os registros que o bloco gerou na ultima geracao do arquivo.
 * A janela so e criada quando pedida, entao os blocos geram o arquivo tambem sem tela.
 */
public abstract class JanelaBloco {

    private final String titulo;
    /**
     * Empty until the first registrar call, and replaced by each later call.
     */
    private String ultimoTexto = "";
    private JFrame janela;
    private JTextArea registros;

    protected JanelaBloco(String titulo) {
        this.titulo = titulo;
    }

    /** Guarda o texto gerado para a janela e o devolve. */
    protected String registrar(String texto) {
        ultimoTexto = texto;
        return texto;
    }

    public void setVisible(boolean visivel) {
        // The frame and text area are built once and reused on later calls.
        if (janela == null) {
            registros = new JTextArea(25, 90);
            registros.setEditable(false);
            registros.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            janela = new JFrame(titulo);
            janela.add(new JScrollPane(registros));
            // Hiding rather than disposing keeps the same frame for the next setVisible.
            janela.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
            janela.pack();
            janela.setLocationRelativeTo(null);
        }
        // The text is refreshed even when hiding. An empty last result shows a prompt to generate
        // the file.
        registros.setText(ultimoTexto.isEmpty() ? "Gere o arquivo para ver os registros deste bloco." : ultimoTexto);
        janela.setVisible(visivel);
    }
}
