package norvotor.ui.util;

import norvotor.ui.metodos.FabioUtil;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.TextField;

/**
 * Static helpers that attach listeners to a TextField. Each call adds new listeners, so
 * configuring the same field twice runs every handler twice.
 */
public class Texto {

    public static void campoTextoMaiuEMinu(TextField txField) {
        // A true oldVal means the field just lost focus, and a true newVal means it just gained
        // it. Both actions are queued with runLater so they run after the focus change has
        // finished.
        txField.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> txField.selectAll());
            }
            if (oldVal) {
                // Only trims; case is kept. Writing the text fires any textProperty listeners on
                // the field again.
                Platform.runLater(() -> txField.setText(txField.getText().trim()));
            }
        });
        Metodos.transferenciaFocus(txField);
    }

    public static void campoPesquisa(TextField txField) {
        txField.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> txField.selectAll());
            }
        });
    }

    public static void campoTextoMaiu(TextField txField) {
        txField.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> txField.selectAll());
            }
            if (oldVal) {
                // toUpperCase() without arguments uses the default locale.
                Platform.runLater(() -> txField.setText(txField.getText().trim().toUpperCase()));
            }
        });
        Metodos.transferenciaFocus(txField);
    }

    /**
     * Configura campo para converter texto em maiúsculas ao perder foco, e usa um
     * componente customizado para forçar foco quando requerido.
     */
    public static void campoTextoMaiu(TextField txField, Node txFieldRequerFocus) {
        txField.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> txField.selectAll());
            }
            if (oldVal) {
                // Same blur handling as the one-argument overload; only the focus wiring that
                // follows differs.
                Platform.runLater(() -> txField.setText(txField.getText().trim().toUpperCase()));
            }
        });
        Metodos.requerFocus(txField, txFieldRequerFocus);
    }

    /**
     * Limita um campo de texto ao perder foco, cortando o conteúdo se exceder o
     * tamanho máximo.
     *
     * @param txField      TextField alvo
     * @param tamanhoMaximo tamanho máximo permitido
     */
    public static void limitarCampoAoPerderFoco(TextField txField, int tamanhoMaximo) {
        // Unlike the other focus handlers, the cut is applied at once instead of through runLater.
        txField.focusedProperty().addListener((obs, oldVal, newVal) -> {
            // Quando perde o foco (newVal false), aplica o limite
            if (oldVal && !newVal) {
                txField.setText(limitarTexto(txField.getText(), tamanhoMaximo));
            }
        });
    }

    /**
     * Corta o texto para o tamanho máximo informado. Se o texto for menor, retorna
     * o texto original.
     *
     * @param texto        texto original
     * @param tamanhoMaximo tamanho máximo permitido
     * @return texto cortado
     */
    public static String limitarTexto(String texto, int tamanhoMaximo) {
        // A null text or a negative limit gives "", and a limit of 0 also ends up as "" through
        // substring(0, 0).
        if (texto == null || tamanhoMaximo < 0) {
            return "";
        }
        // Length is counted in UTF-16 chars. Example: "ABCDEF" with limit 3 gives "ABC"; "AB" with
        // limit 3 is returned unchanged.
        return texto.length() > tamanhoMaximo ? texto.substring(0, tamanhoMaximo) : texto;
    }

    // ------ Métodos de campo específicos usando validação e máscara

    /**
     * Aplica máscara telefônica PT-BR e valida tamanho (10 ou 11 dígitos).
     */
    public static void campoTelefone(TextField textField) {
        // The mask formats while typing; on blur, trataFocus clears the field unless it holds 10
        // or 11 digits.
        mascaraTel(textField);

        trataFocus(textField, 10, 11);
    }

    /**
     * Máscara para CEP no formato 00000-000 e valida 8 dígitos.
     */
    public static void campoCEP(TextField textField) {
        mascaraCep(textField);

        trataFocus(textField, 8);
    }

    /**
     * Máscara para CPF no formato 000.000.000-00 e valida 11 dígitos.
     */
    public static void campoCPF(TextField textField) {
        mascaraCPF(textField);

        trataFocus(textField, 11);
    }

    /**
     * Máscara para CPF ou CNPJ dinâmico: formatações correspondentes e validação
     * 11 ou 14 dígitos.
     */
    public static void campoCpfCnpj(TextField textField) {
        mascaraCpfCnpj(textField);

        trataFocus(textField, 11, 14);
    }

    // ------ Métodos de máscara internos

    private static void mascaraTel(TextField textField) {
        // Every change is rebuilt from the digits alone, so typed or pasted separators never
        // matter. setText fires this listener again; the equality check below stops that second
        // pass because the text is already formatted.
        textField.textProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal == null) {
                return;
            }
            String digits = newVal.replaceAll("[^0-9]", "");
            // Pasted digits beyond 11 are dropped.
            if (digits.length() > 11) {
                digits = digits.substring(0, 11);
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digits.length(); i++) {
                if (i == 0) {
                    sb.append("(");
                }
                if (i == 2) {
                    sb.append(") ");
                }
                // The hyphen moves when the 11th digit arrives. "1134567890" gives "(11)
                // 3456-7890", and "11987654321" gives "(11) 98765-4321".
                if (digits.length() <= 10 && i == 6) {
                    sb.append("-");
                }
                if (digits.length() == 11 && i == 7) {
                    sb.append("-");
                }
                sb.append(digits.charAt(i));
            }
            if (!newVal.equals(sb.toString())) {
                textField.setText(sb.toString());
                // The caret always jumps to the end, so an edit in the middle moves it there.
                textField.positionCaret(sb.length());
            }
        });
    }

    private static void mascaraCPF(TextField textField) {
        textField.textProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue == null) {
                return;
            }
            String digits = newValue.replaceAll("[^0-9]", "");
            if (digits.length() > 11) {
                digits = digits.substring(0, 11);
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digits.length(); i++) {
                // Separators are added only before a digit, so a partial value never ends in one.
                // "123" stays "123", "1234" gives "123.4", and "12345678901" gives
                // "123.456.789-01".
                if (i == 3 || i == 6) {
                    sb.append('.');
                }
                if (i == 9) {
                    sb.append('-');
                }
                sb.append(digits.charAt(i));
            }
            if (!newValue.equals(sb.toString())) {
                textField.setText(sb.toString());
                textField.positionCaret(sb.length());
            }
        });
    }

    private static void mascaraCpfCnpj(TextField textField) {
        textField.textProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue == null) {
                return;
            }
            String digits = newValue.replaceAll("[^0-9]", "");
            if (digits.length() > 14) {
                digits = digits.substring(0, 14);
            }
            String textoFormatado;
            // Up to 11 digits are formatted as CPF; the 12th digit switches to CNPJ.
            // "123456789012" gives "12.345.678/9012".
            if (digits.length() <= 11) {
                textoFormatado = formatarCpfParcial(digits);
            } else {
                textoFormatado = formatarCnpjParcial(digits);
            }
            if (!newValue.equals(textoFormatado)) {
                textField.setText(textoFormatado);
                textField.positionCaret(textoFormatado.length());
            }
        });
    }

    /**
     * Same layout as the CPF mask, returned as a string instead of written to the field.
     */
    private static String formatarCpfParcial(String digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i == 3 || i == 6) {
                sb.append('.');
            }
            if (i == 9) {
                sb.append('-');
            }
            sb.append(digits.charAt(i));
        }
        return sb.toString();
    }

    /**
     * "12345678000195" gives "12.345.678/0001-95"; partial values never end in a separator.
     */
    private static String formatarCnpjParcial(String digits) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i == 2 || i == 5) {
                sb.append('.');
            }
            if (i == 8) {
                sb.append('/');
            }
            if (i == 12) {
                sb.append('-');
            }
            sb.append(digits.charAt(i));
        }
        return sb.toString();
    }

    /**
     * "01310100" gives "01310-100". Unlike the other masks, this one is public and can be attached
     * without the blur check.
     */
    public static void mascaraCep(TextField textField) {
        textField.textProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue == null) {
                return;
            }
            String digits = newValue.replaceAll("[^0-9]", "");
            if (digits.length() > 8) {
                digits = digits.substring(0, 8);
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digits.length(); i++) {
                if (i == 5) {
                    sb.append('-');
                }
                sb.append(digits.charAt(i));
            }
            if (!newValue.equals(sb.toString())) {
                textField.setText(sb.toString());
                textField.positionCaret(sb.length());
            }
        });
    }

    // ------ Métodos compartilhados para foco e validação ----------

    /**
     * Trata foco para campo com tamanho de validação ideal.
     *
     * @param txField      TextField alvo
     * @param tamanhoIdeal tamanho ideal esperado (só números)
     */
    public static void trataFocus(TextField txField, int tamanhoIdeal) {
        // On blur, a field whose digit count is not exactly tamanhoIdeal is emptied. An empty
        // field fails the check as well, but setting "" again changes nothing.
        txField.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> txField.selectAll());
            }
            if (oldVal) {
                Platform.runLater(() -> tratarQuantidadeLetras(txField, tamanhoIdeal));
            }
        });
        Metodos.transferenciaFocus(txField);
    }

    /**
     * Variante para campos que aceitam dois tamanhos válidos (por exemplo, telefone
     * ou CPF/CNPJ).
     *
     * @param txField        TextField alvo
     * @param tamanhoIdeal1  primeiro tamanho válido
     * @param tamanhoIdeal2  segundo tamanho válido
     */
    public static void trataFocus(TextField txField, int tamanhoIdeal1, int tamanhoIdeal2) {
        txField.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(() -> txField.selectAll());
            }
            if (oldVal) {
                Platform.runLater(() -> tratarQuantidadeLetras(txField, tamanhoIdeal1, tamanhoIdeal2));
            }
        });
        Metodos.transferenciaFocus(txField);
    }

    /**
     * Verifica se o texto numérico contido no TextField tem o tamanho exato
     * esperado. Se não tiver, limpa o campo.
     *
     * @param txField campo a validar
     * @param tamanhoIdeal tamanho esperado
     */
    private static void tratarQuantidadeLetras(TextField txField, int tamanhoIdeal) {
        String texto = txField.getText();
        texto = FabioUtil.soNumeros(texto);
        // Only the digit count is checked; the digits themselves are not validated.
        if (texto.length() != tamanhoIdeal) {
            txField.setText("");
        }
    }

    /**
     * Verifica se o texto numérico do TextField tem o tamanho exato de um dos dois
     * valores esperados. Se não tiver, limpa o campo.
     *
     * @param txField        campo a validar
     * @param tamanhoIdeal1  primeiro tamanho válido
     * @param tamanhoIdeal2  segundo tamanho válido
     */
    private static void tratarQuantidadeLetras(TextField txField, int tamanhoIdeal1, int tamanhoIdeal2) {
        String texto = txField.getText();
        texto = FabioUtil.soNumeros(texto);
        // The field is kept if its digit count matches either size.
        if (texto.length() != tamanhoIdeal1 && texto.length() != tamanhoIdeal2) {
            txField.setText("");
        }
    }

    // =========== Limpeza e normalização de texto ==============

    /**
     * Remove caracteres especiais, espaços duplicados e transforma para maiúsculas.
     *
     * @param texto texto a ser limpo
     * @return texto normalizado e limpo
     */
    public static String textoSimples(String texto) {
        texto = verificaNulo(texto);
        // Only runs of two or more whitespace characters are collapsed, so a single tab or newline
        // is kept.
        texto = texto.replaceAll("\\s{2,}", " ").trim().toUpperCase();
        // Runs after uppercasing, so only uppercase accented letters need to be listed. \w is
        // ASCII-only here, so any other accented letter becomes ".". Inside the class, "(-=" is a
        // range from '(' to '=', so '+' is kept too. Example: "joão  d'ávila" gives "JOÃO
        // D.ÁVILA".
        texto = texto.replaceAll("[^\\w\\s" + "ÁÀÂÃ" + "ÉÈÊ" + "ÍÌ" + "ÓÒÔÕ" + "ÚÙ" + "Ç" + "/?;:.>,<|!@%&*)(-=]", ".");
        return texto;
    }

    /**
     * Normaliza o texto e remove os caracteres &lt;, &gt; e &amp; para uso em XML.
     *
     * @param texto texto a ser processado
     * @return texto normalizado e seguro para XML
     */
    public static String xmltextoSimples(String texto) {
        texto = textoSimples(texto);
        // Quotes and apostrophes are already "." from textoSimples, so none of the five XML
        // special characters remain.
        texto = texto.replace(">", "").replace("<", "").replace("&", "");
        return texto;
    }

    /**
     * Máscara para data no formato 00/00/0000 e valida 8 dígitos.
     *
     * @param textField TextField alvo
     */
    public static void campoData(TextField textField) {
        mascaraData(textField);

        trataFocus(textField, 8);
    }

    private static void mascaraData(TextField textField) {
        textField.textProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue == null) {
                return;
            }
            String digits = newValue.replaceAll("[^0-9]", "");
            if (digits.length() > 8) {
                digits = digits.substring(0, 8);
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digits.length(); i++) {
                // Slashes go before the 3rd and 5th digits: "12345678" gives "12/34/5678". The
                // blur check in campoData counts digits only.
                if (i == 2 || i == 4) {
                    sb.append('/');
                }
                sb.append(digits.charAt(i));
            }
            if (!newValue.equals(sb.toString())) {
                textField.setText(sb.toString());
                textField.positionCaret(sb.length());
            }
        });
    }

    /**
     * Converte texto para maiúsculas sem acentos.
     *
     * @param texto texto original
     * @return texto sem acentos e limpo
     */
    public static String textoSemAcento(String texto) {
        // Relies on textoSimples having uppercased the text, so only uppercase accents are mapped.
        // "ação" gives "ACAO".
        texto = textoSimples(texto);
        texto = texto.replaceAll("[ÁÀÂÃ]", "A");
        texto = texto.replaceAll("[ÉÈÊ]", "E");
        texto = texto.replaceAll("[ÍÌ]", "I");
        texto = texto.replaceAll("[ÓÒÔÕ]", "O");
        texto = texto.replaceAll("[ÚÙ]", "U");
        texto = texto.replace("Ç", "C");
        return texto;
    }

    /**
     * Mantém apenas números da string.
     *
     * @param texto string original
     * @return string apenas numérica
     */
    public static String soNumeros(String texto) {
        texto = verificaNulo(texto);
        // A null value or the text "null" gives "".
        texto = texto.replaceAll("[^0-9]", "");
        return texto;
    }

    /**
     * Retorna string vazia se o texto for nulo ou "null".
     *
     * @param texto texto a verificar
     * @return texto ou string vazia
     */
    public static String verificaNulo(String texto) {
        // The four-letter text "null" is treated like a null reference.
        if (texto != null && !"null".equals(texto)) {
            return texto;
        } else {
            return "";
        }
    }

    /**
     * Aplica máscara ao campo CNPJ e valida 14 dígitos.
     *
     * @param textField TextField alvo
     */
    public static void campoCNPJ(TextField textField) {
        mascaraCNPJ(textField);

        trataFocus(textField, 14);
    }

	/**
	 * Same layout as formatarCnpjParcial; the equality check stops the re-entry caused by setText.
	 */
	private static void mascaraCNPJ(TextField textField) {
		textField.textProperty().addListener((obs, oldValue, newValue) -> {
		    if (newValue == null) return;
		    
		    String digits = newValue.replaceAll("[^0-9]", "");
		    if (digits.length() > 14) digits = digits.substring(0, 14);
		    
		    StringBuilder sb = new StringBuilder();
		    for (int i = 0; i < digits.length(); i++) {
		        if (i == 2 || i == 5) sb.append('.');
		        if (i == 8) sb.append('/');
		        if (i == 12) sb.append('-');
		        sb.append(digits.charAt(i));
		    }
		    
		    if (!newValue.equals(sb.toString())) {
		        textField.setText(sb.toString());
		        textField.positionCaret(sb.length());
		    }
		});
	}
}
