/*
 * The constructor reads the store file, parses it with lerLojas and shows a combo-box dialog on
 * the Swing event thread. A confirmed choice writes that store's database into the static
 * nomeBanco and sets confirmada. A read failure or an empty list shows a message and returns early
 * with confirmada false, so callers check isConfirmada after construction.
 */
package welvivio;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Pede, na inicialização, a loja em que o sistema vai trabalhar quando a instalação atende
 * várias lojas. O arquivo lojas.conf traz uma loja por linha, no formato "Nome da loja=banco";
 * uma linha sem "=" usa o mesmo texto como nome e banco. A loja confirmada deixa o nome do seu
 * banco em nomeBanco.
 */
public class EscolhaWelvivio {

    /**
     * Database of the confirmed store; stays null while no store has been confirmed.
     */
    public static String nomeBanco;

    /**
     * This is a per-instance flag set only by escolher on OK. The static nomeBanco may already
     * hold a value from an earlier instance even while this flag stays false.
     */
    private boolean confirmada;

    public EscolhaWelvivio(File arquivoLojas) {
        Map<String, String> lojas;
        try {
            lojas = lerLojas(Files.readAllLines(arquivoLojas.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, "Não foi possível ler " + arquivoLojas + ": " + e.getMessage());
            return;
        }
        if (lojas.isEmpty()) {
            JOptionPane.showMessageDialog(null, "Nenhuma loja informada em " + arquivoLojas + ".");
            return;
        }
        try {
            // invokeAndWait blocks until the dialog closes, so the constructor returns only after
            // the user answers. Calling it from the event thread itself throws, which is why that
            // thread calls escolher directly.
            if (SwingUtilities.isEventDispatchThread()) {
                escolher(lojas);
            } else {
                SwingUtilities.invokeAndWait(() -> escolher(lojas));
            }
        } catch (Exception e) {
            System.err.println(e);
        }
    }

    /**
     * Blank lines are skipped; names and databases are trimmed.
     */
    static Map<String, String> lerLojas(List<String> linhas) {
        // LinkedHashMap keeps file order in the combo box. A repeated name replaces the earlier
        // database but keeps its first position: "A=x" followed by "A=y" gives one entry A→y.
        Map<String, String> lojas = new LinkedHashMap<>();
        for (String linha : linhas) {
            if (linha.isBlank()) {
                continue;
            }
            int separador = linha.indexOf('=');
            // Only the first '=' splits the line, so "Loja=a=b" gives the name "Loja" and the
            // database "a=b".
            String nome = (separador < 0 ? linha : linha.substring(0, separador)).trim();
            String banco = (separador < 0 ? linha : linha.substring(separador + 1)).trim();
            lojas.put(nome, banco);
        }
        return lojas;
    }

    private void escolher(Map<String, String> lojas) {
        JComboBox<String> combo = new JComboBox<>(lojas.keySet().toArray(String[]::new));
        int opcao = JOptionPane.showConfirmDialog(null, combo, "Escolha a loja",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        // Cancel, closing the dialog or having no selection leave both nomeBanco and confirmada as
        // they were.
        if (opcao == JOptionPane.OK_OPTION && combo.getSelectedItem() != null) {
            nomeBanco = lojas.get(combo.getSelectedItem());
            confirmada = true;
        }
    }

    public boolean isConfirmada() {
        return confirmada;
    }
}
