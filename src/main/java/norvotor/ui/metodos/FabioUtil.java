/*
 * Swing helpers that read table cells as non-null text, turn money text into plain decimal
 * strings, clear tables, select a clicked cell, open a browser, place windows and append
 * timestamped log lines. The text cleaners build on each other: verificaNulo feeds textoSimples,
 * which xmltextoSimples and textoSemAcento then narrow further. The JTextField overloads run the
 * matching String version and write the result back into the field. Log takes its timestamp from
 * Datas.dataHoraView.
 */
package norvotor.ui.metodos;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.Optional;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

public class FabioUtil {

    public static String verificaNuloModel(DefaultTableModel model, int i, int j) {
        Object valorCelula = model.getValueAt(i, j);
        return Optional.ofNullable(valorCelula).orElse("").toString();
    }

    public static String verificaNulo(String texto) {
        // The literal text "null", as String.valueOf gives for a null object, is treated as empty
        // too.
        if (texto != null && !"null".equals(texto)) {
            return texto;
        }
        return "";
    }

    public static String verificaNuloModel(JTable tabela, int i, int j) {
        Object valorCelula = tabela.getValueAt(i, j);
        return Optional.ofNullable(valorCelula).orElse("").toString();
    }

    /**
     * More than one separator means dots group thousands and the comma is decimal: "R$ 1.234,56"
     * becomes "R$ 1234.56", then "1234.56". With one separator only the comma is swapped: "12,50"
     * becomes "12.50", while "1.234" stays "1.234".
     */
    public static String tirarCifrao(String texto) {
        int x = 0;
        for (int i = 0; i < texto.length(); i++) {
            char c = texto.charAt(i);
            if (c == '.' || c == ',') {
                x++;
            }
        }
        if (x > 1) {
            texto = texto.replace(".", "").replace(",", ".");
        } else {
            texto = texto.replace(",", ".");
        }
        // Mantém apenas dígitos, ponto decimal e sinal de menos
        return texto.replaceAll("[^0-9.-]", "");
    }

    public static String TirarSifrao(DefaultTableModel model, int linha, int coluna) {
        Object valorCelula = model.getValueAt(linha, coluna);
        // A null cell becomes "null", which the final filter in tirarCifrao reduces to an empty
        // string.
        String texto = String.valueOf(valorCelula);
        return tirarCifrao(texto);
    }

    public static String TirarSifrao(JTable model, int i1, int j1) {
        Object valorCelula = model.getValueAt(i1, j1);
        String texto = String.valueOf(valorCelula);
        return tirarCifrao(texto);
    }

    public static void apagarTabela(DefaultTableModel model) {
        // The count is read once before the loop because each removeRow(0) shrinks the model.
        int linha = model.getRowCount();
        for (int i = 0; i < linha; i++) {
            model.removeRow(0);
        }
    }

    public static void SelecionaAoClicarTabela(JTable jTabela, MouseEvent evt) {
        int col = jTabela.columnAtPoint(evt.getPoint());
        int row = jTabela.rowAtPoint(evt.getPoint());
        // columnAtPoint and rowAtPoint return -1 when the click falls outside any cell, and the
        // selection is then left unchanged.
        if ((col != -1) && (row != -1)) {
            jTabela.setColumnSelectionInterval(col, col);
            jTabela.setRowSelectionInterval(row, row);
        }
    }

    /**
     * A malformed address throws URISyntaxException; browse throws IOException if the browser
     * cannot be launched.
     */
    public static void abrirSite(String site) throws URISyntaxException, IOException {
        URI link = new URI(site);
        Desktop.getDesktop().browse(link);
    }

    public static void janelaAoCentro(JFrame janelaFilha, JFrame janelaMae) {
        // The leading slash resolves the icon from the classpath root, whatever package the child
        // window's class is in.
        URL url = janelaFilha.getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        janelaFilha.setIconImage(iconeTitulo);
        janelaFilha.setLocationRelativeTo(janelaMae);
    }

    /**
     * Null becomes empty, runs of two or more whitespace become one space, and the result is
     * trimmed and uppercased. Any character outside word characters, whitespace, the listed
     * accented capitals and the listed symbols becomes '.'; the "(-=" in the class is a range from
     * '(' to '=', so '+' is kept too. Example: "  josé   silva# " becomes "JOSÉ SILVA.".
     */
    public static String textoSimples(String texto) {
        texto = FabioUtil.verificaNulo(texto);
        texto = texto.replaceAll("\\s{2,}", " ").trim();
        texto = texto.toUpperCase();
        texto = texto.replaceAll("[^\\w\\sÁÀÂÃÉÈÊÍÌÓÒÔÕÚÙÇ/?;:.>,<|!@%&*)(-=]", ".");

        return texto;
    }

    public static String xmltextoSimples(String texto) {
        texto = textoSimples(texto);
        // Runs after textoSimples, so the text is already uppercased, and only these three markup
        // characters are then removed.
        texto = texto.replace(">", "").replace("<", "").replace("&", "");
        return texto;
    }

    /**
     * Only the accented capitals that textoSimples lets through are mapped; anything else was
     * already turned into '.'.
     */
    public static String textoSemAcento(String texto) {
        texto = textoSimples(texto);
        texto = texto.replaceAll("[ÁÀÂÃ]", "A");
        texto = texto.replaceAll("[ÉÈÊ]", "E");
        texto = texto.replaceAll("[ÍÌ]", "I");
        texto = texto.replaceAll("[ÓÒÔÕ]", "O");
        texto = texto.replaceAll("[ÚÙ]", "U");
        texto = texto.replace("Ç", "C");
        return texto;
    }

    public static String soNumeros(String texto) {
        texto = FabioUtil.verificaNulo(texto);
        return texto.replaceAll("[^0-9]", "");
    }

    /**
     * Cleans, cuts to tamanhoMaximo, puts "0" in an empty field, then cleans again before writing
     * back. With a limit of 3, "abcd" becomes "ABC".
     */
    public static void limitarCampo(JTextField campo, int tamanhoMaximo) {
        String variavel = textoSimples(campo.getText());
        if (variavel.length() > tamanhoMaximo) {
            variavel = variavel.substring(0, tamanhoMaximo);
        }
        if (variavel.length() == 0) {
            variavel = "0";
        }
        campo.setText(textoSimples(variavel));
    }

    public static void selectAll(JTextField campo) {
        campo.setText((campo.getText()));
        campo.selectAll();
    }

    public static void soNumeros(JTextField campo) {
        campo.setText(soNumeros(campo.getText()));
    }

    public static void textoSimples(JTextField campo) {
        campo.setText(textoSimples(campo.getText()));
    }

    /**
     * AdicionarRegistro true appends to the file and false replaces its content; each line reads
     * as a "dd/MM/yyyy HH:mm" timestamp, then ": ", then the record.
     */
    public static void Log(String registro, String arquivoPontoTXT, boolean AdicionarRegistro) throws IOException {
        PrintWriter printWrit = new PrintWriter(new FileWriter(arquivoPontoTXT, AdicionarRegistro));
        printWrit.println(Datas.dataHoraView(new Date()) + ": " + registro);
        printWrit.close();
    }

    /**
     * Same line format as the other overload, but it always appends.
     */
    public static void Log(String registro, String arquivoPontoTXT) throws IOException {
        PrintWriter printWrit = new PrintWriter(new FileWriter(arquivoPontoTXT, true));
        printWrit.println(Datas.dataHoraView(new Date()) + ": " + registro);
        printWrit.close();
    }
}
