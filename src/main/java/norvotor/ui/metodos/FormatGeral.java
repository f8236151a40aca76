/*
 * Keeps one shared set of DecimalFormat objects and Swing formatter factories, built on first use
 * by inicializando and guarded by iniciado. Every getter and number formatter calls inicializando
 * before reading a field, so callers need no setup step. The JavaFX helpers install table cells
 * that show BigDecimal as currency and LocalDate as dd/MM/yyyy. The mask methods add punctuation
 * to digit strings, choosing a layout by the text's length. The getters hand out the shared
 * objects themselves, so a change made by one caller affects all.
 */
package norvotor.ui.metodos;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public class FormatGeral {

    /**
     * Set to true only after every field below has been assigned, so a true flag means all formats
     * exist.
     */
    private static boolean iniciado;

    private static DecimalFormat formatoDinheiro, formatoPorc, formatoDuasCasasDecimal;
    private static DecimalFormat formatoDuasCasaComVirgula, formatoTresCasaComVirgula;
    private static DecimalFormat formatoDuasCasaComPonto, formatoTresCasaComPonto;

    private static DefaultFormatterFactory dfFactoryDinheiro;
    private static DefaultFormatterFactory dfFactoryQuantidade;
    private static DefaultFormatterFactory dfFactoryPorcentagem;
    private static DecimalFormat formatoTres;

    private static void inicializando() {
        if (!iniciado) {
            // Starts from the default locale's symbols and changes only the decimal separator; the
            // patterns have no grouping, so the locale's grouping symbol is never shown.
            DecimalFormatSymbols virgula = DecimalFormatSymbols.getInstance();
            virgula.setDecimalSeparator(',');

            DecimalFormatSymbols ponto = DecimalFormatSymbols.getInstance();
            ponto.setDecimalSeparator('.');

            formatoTres = new DecimalFormat();
            // Pads to at least three digits: 7 becomes "007", while 1234 stays "1234".
            formatoTres.applyPattern("000");

            formatoDuasCasaComVirgula = new DecimalFormat("0.00", virgula);
            // "0.###" shows up to three decimals and drops trailing zeros: 2.5 becomes "2,5" and
            // 2.0 becomes "2".
            formatoTresCasaComVirgula = new DecimalFormat("0.###", virgula);

            formatoDuasCasaComPonto = new DecimalFormat("0.00", ponto);
            formatoTresCasaComPonto = new DecimalFormat("0.###", ponto);

            // The "R$ " prefix is literal, and two decimals are forced: 1234.5 becomes "R$
            // 1234,50".
            formatoDinheiro = new DecimalFormat("R$ 0.00", virgula);
            // The % suffix multiplies by 100: 0.125 becomes "12,50%".
            formatoPorc = new DecimalFormat("0.00%", virgula);
            formatoDuasCasasDecimal = new DecimalFormat("0.00", virgula);

            NumberFormatter numFormatter = new NumberFormatter(formatoDinheiro);
            numFormatter.setFormat(formatoDinheiro);
            // Allowing invalid edits lets the user type partial text that does not parse yet; the
            // value is checked when it is committed.
            numFormatter.setAllowsInvalid(true);
            dfFactoryDinheiro = new DefaultFormatterFactory(numFormatter);

            numFormatter = new NumberFormatter(formatoTresCasaComVirgula);
            numFormatter.setFormat(formatoTresCasaComVirgula);
            numFormatter.setAllowsInvalid(true);
            dfFactoryQuantidade = new DefaultFormatterFactory(numFormatter);

            numFormatter = new NumberFormatter(formatoPorc);
            numFormatter.setFormat(formatoPorc);
            numFormatter.setAllowsInvalid(true);
            dfFactoryPorcentagem = new DefaultFormatterFactory(numFormatter);

            iniciado = true;
        }
    }

    // Formatação da coluna de valores monetários
    public static <T> void formatacaoColunaDinheiro(TableColumn<T, BigDecimal> colunaValor) {
        // Cells are reused while scrolling, so empty or null items must clear the text or a row
        // would keep the previous text.
        colunaValor.setCellFactory(tc -> new TableCell<T, BigDecimal>() {
            @Override
            protected void updateItem(BigDecimal valor, boolean empty) {
                super.updateItem(valor, empty);
                // Same clearing rule as the currency column, for the same cell reuse.
                if (empty || valor == null) {
                    setText(null);
                } else {
                    setText(FormatGeral.formatDinheiro().format(valor));
                }
            }
        });
    }

    // Formatação da coluna de data
    public static <T> void formatacaoColunaData(TableColumn<T, LocalDate> colunaData) {
        colunaData.setCellFactory(tc -> new TableCell<T, LocalDate>() {
            @Override
            protected void updateItem(LocalDate data, boolean empty) {
                super.updateItem(data, empty);
                if (empty || data == null) {
                    setText(null);
                } else {
                    setText(FormatGeral.formatarData(data));
                }
            }
        });
    }

    public static DecimalFormat getFormatoTres() {
        inicializando();
        return formatoTres;
    }

    public static DecimalFormat getFormatoDuasCasasDecimal() {
        inicializando();
        return formatoDuasCasasDecimal;
    }

    public static DecimalFormat formatDinheiro() {
        inicializando();
        return formatoDinheiro;
    }

    public static DefaultFormatterFactory getDFFPorcentagem() {
        inicializando();
        return dfFactoryPorcentagem;
    }

    public static DefaultFormatterFactory getDFFDinheiro() {
        inicializando();
        return dfFactoryDinheiro;
    }

    public static DefaultFormatterFactory getDFFQuantidade() {
        inicializando();
        return dfFactoryQuantidade;
    }

    public static String formatPorcentagem(BigDecimal valor) {
        inicializando();
        return (valor == null) ? "" : formatoPorc.format(valor);
    }

    public static String format2CasasPonto(BigDecimal valor) {
        inicializando();
        return (valor == null) ? "" : formatoDuasCasaComPonto.format(valor);
    }

    public static String format2CasasVirgula(BigDecimal valor) {
        inicializando();
        return (valor == null) ? "" : formatoDuasCasaComVirgula.format(valor);
    }

    public static String format3CasasVirgula(BigDecimal valor) {
        inicializando();
        return (valor == null) ? "" : formatoTresCasaComVirgula.format(valor);
    }

    public static String format3CasasPonto(BigDecimal valor) {
        inicializando();
        return (valor == null) ? "" : formatoTresCasaComPonto.format(valor);
    }

    public static String mascaraTel(String texto) {
        inicializando();
        // Ten digits become "DD NNNN-NNNN" and eleven become "DD NNNNN-NNNN"; any other length is
        // returned unchanged.
        if (texto.length() == 10) {
            texto = texto.substring(0, 2) + " " + texto.substring(2, 6) + "-" + texto.substring(6, 10);
        } else if (texto.length() == 11) {
            texto = texto.substring(0, 2) + " " + texto.substring(2, 7) + "-" + texto.substring(7, 11);
        }
        return texto;
    }

    public static String mascaraCNPJ(String CNPJ) {
        inicializando();
        // Expects at least 14 characters, laid out as "00.000.000/0000-00"; shorter text throws
        // StringIndexOutOfBoundsException.
        return CNPJ.substring(0, 2) + "." + CNPJ.substring(2, 5) + "."
                + CNPJ.substring(5, 8) + "/" + CNPJ.substring(8, 12) + "-"
                + CNPJ.substring(12, 14);
    }

    public static String mascaraCPFCNPJ(String texto) {
        inicializando();
        // Eleven characters are masked as a CPF, "000.000.000-00", and fourteen as a CNPJ; other
        // lengths pass through unchanged.
        if (texto.length() == 11) {
            texto = texto.substring(0, 3) + "." + texto.substring(3, 6) + "."
                    + texto.substring(6, 9) + "-" + texto.substring(9, 11);
        } else if (texto.length() == 14) {
            texto = texto.substring(0, 2) + "." + texto.substring(2, 5) + "."
                    + texto.substring(5, 8) + "/" + texto.substring(8, 12)
                    + "-" + texto.substring(12, 14);
        }
        return texto;
    }

    public static String mascaraIE(String texto) {
        inicializando();
        // Only a 12-character value is grouped, in four blocks of three joined by dots.
        if (texto.length() == 12) {
            texto = texto.substring(0, 3) + "." + texto.substring(3, 6) + "."
                    + texto.substring(6, 9) + "." + texto.substring(9, 12);
        }
        return texto;
    }

    public static void jFTelefone(JFormattedTextField fx) {
        inicializando();
        try {
            // Parentheses, hyphens and spaces are stripped here only to count the digits.
            String telefone = fx.getText().replace("(", "").replace(")", "")
                    .replace("-", "").replaceAll(" ", "");
            if (telefone.length() == 10) {
                // The rebuild works on the text with only hyphens removed, so it needs at least 13
                // characters; shorter text throws, and the catch clears the field. More than 10
                // digits leaves the field unchanged.
                telefone = fx.getText().replace("-", "");
                telefone = telefone.substring(0, 5) + " "
                        + telefone.substring(5, 9) + "-"
                        + telefone.substring(9, 13);
                fx.setText(telefone);
            } else if (telefone.length() < 10) {
                fx.setValue(null);
            }
        } catch (Exception e) {
            fx.setValue(null);
            System.err.println(e);
        }
    }

    public static String formatarData(LocalDate data) {
        if (data == null) {
            return "";
        }
        return DateTimeFormatter.ofPattern("dd/MM/yyyy").format(data);
    }
}
