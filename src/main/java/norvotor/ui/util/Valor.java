package norvotor.ui.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.TextField;

/**
 * Focus listeners that normalize numeric input on blur. Each call adds new listeners, so
 * configuring a field twice runs them twice. Input may use '.' or ',' as the decimal separator.
 */
public class Valor {

    /**
     * Configura o TextField para entrada de valores monetários com casas decimais.
     * Valor padrão exibido é "0,00".
     *
     * @param txValor campo de texto para entrada de valor
     */
    public static void campoValor(TextField txValor) {
        // The starting text is shown as given and is only normalized after the first blur.
        campoValorInterno(txValor, "0,00", true);
        Metodos.transferenciaFocus(txValor);
    }
    
    /**
     * Configura o TextField para entrada de porcentagem.
     * Valor padrão exibido é "0,00%".
     *
     * @param txValor campo de texto para entrada de porcentagem
     */
    public static void campoPorcentagem(TextField txValor) {
        campoValorPorcentagem(txValor, "0,00%", true);
        Metodos.transferenciaFocus(txValor);
    }
    
    /**
     * Configura o TextField para entrada de porcentagem.
     * Valor padrão exibido é vazio
     *
     * @param txValor campo de texto para entrada de porcentagem
     */
    public static void campoPorcentagemNull(TextField txValor) {
        campoValorPorcentagemNull(txValor, "", true);
        Metodos.transferenciaFocus(txValor);
    }
    
    /**
     * Configura o TextField para entrada de valores monetários com casas decimais.
     * Valor padrão exibido é "0,00".
     *
     * @param txValor campo de texto para entrada de valor
     * @param requerFocu nó que requer foco após ação
     */
    public static void campoValor(TextField txValor, Node requerFocu) {
        campoValorInterno(txValor, "0,00", true);
        Metodos.requerFocus(txValor, requerFocu);
    }

    /**
     * Configura o TextField para entrada de valores monetários com valor padrão personalizado.
     *
     * @param txValor campo de texto para entrada de valor
     * @param texto valor padrão a ser exibido inicialmente
     */
    public static void campoValor(TextField txValor, String texto) {
        campoValorInterno(txValor, texto, true);
        Metodos.transferenciaFocus(txValor);
    }

    /**
     * Configura o TextField para entrada de valores monetários com valor padrão personalizado.
     *
     * @param txValor campo de texto para entrada de valor
     * @param texto valor padrão a ser exibido inicialmente
     * @param requerFocu nó que requer foco após ação
     */
    public static void campoValor(TextField txValor, String texto, Node requerFocu) {
        campoValorInterno(txValor, texto, true);
        Metodos.requerFocus(txValor, requerFocu);
    }

    /**
     * Configura o TextField para entrada de valores monetários que podem ser
     * positivos ou negativos. Valor padrão é "0,00".
     *
     * @param txValor campo de texto para entrada de valor
     */
    public static void campoValorNegativoEPositivo(TextField txValor) {
        campoValorInterno(txValor, "0,00", false);
        Metodos.transferenciaFocus(txValor);
    }

    /**
     * Configura o TextField para entrada de valores monetários que podem ser
     * positivos ou negativos com valor padrão personalizado.
     *
     * @param txValor campo de texto para entrada de valor
     * @param texto valor padrão a ser exibido inicialmente
     */
    public static void campoValorNegativoEPositivo(TextField txValor, String texto) {
        campoValorInterno(txValor, texto, false);
        Metodos.transferenciaFocus(txValor);
    }

    /**
     * Configura o TextField para entrada de números inteiros. Valor padrão é "1".
     *
     * @param txValor campo de texto para entrada de número
     */
    public static void campoNumero(TextField txValor) {
        campoNumeroInterno(txValor, "1");
    }
    
    /**
     * Configura o TextField para entrada de quantidade com até três casas decimais.
     * Valor padrão é "1".
     *
     * @param txValor campo de texto para entrada de quantidade
     */
    public static void campoQuantidade(TextField txValor) {
        campoQuantidadeInterno(txValor, "1");
    }
    
    /**
     * Configura o TextField para entrada de quantidade com até três casas decimais.
     *
     * @param txValor campo de texto para entrada de quantidade
     * @param texto valor padrão a ser exibido inicialmente
     */
    public static void campoQuantidade(TextField txValor, String texto) {
        campoQuantidadeInterno(txValor, texto);
    }

    /**
     * Configura o TextField para entrada de quantidade sem acionar transferência de foco com Enter.
     *
     * @param txValor campo de texto para entrada de quantidade
     */
    public static void campoQuantidadeSemNavegacao(TextField txValor) {
        // With false, the Metodos.transferenciaFocus call is skipped.
        campoQuantidadeInterno(txValor, "1", false);
    }


    /**
     * Configura o TextField para entrada de números inteiros com valor padrão personalizado.
     *
     * @param txValor campo de texto para entrada de número
     * @param texto valor padrão a ser exibido inicialmente
     */
    public static void campoNumero(TextField txValor, String texto) {
        campoNumeroInterno(txValor, texto);
    }

    /**
     * Configura o TextField para entrada de texto sem tratamento adicional.
     *
     * @param txValor campo de texto
     */
    public static void campoTextoSemTratamento(TextField txValor) {
        campoTexto(txValor);
    }

    /**
     * Configura o {@link TextField} para exibir e manipular valores percentuais,
     * mantendo 2 casas decimais e garantindo o símbolo de porcentagem ao final.
     * 
     * Este método cuida tanto do foco de entrada quanto da formatação do campo.
     * Ao perder o foco, o valor digitado é validado e formatado com vírgula decimal
     * (ex: "0,00%"). Ao ganhar foco, o conteúdo é selecionado para facilitar edição.
     * 
     * @param txValor O campo de texto onde o valor percentual será exibido/editado.
     * @param texto Valor padrão que será exibido inicialmente no campo.
     * @param positivo Se verdadeiro, remove sinais negativos do valor final.
     */
    private static void campoValorPorcentagem(TextField txValor, String texto, boolean positivo) {
        txValor.setText(texto);
        txValor.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                // Seleciona todo o texto ao ganhar foco (facilita digitação/substituição)
                Platform.runLater(txValor::selectAll);
            } else {
                // Ao perder foco, formata o valor
                String textoV = txValor.getText();
                // A blank field falls back to "0,00%" instead of staying empty.
                if (textoV == null || textoV.isBlank()) {
                    // Se vazio, volta para "0,00%"
                    txValor.setText("0,00%");
                    return;
                }

                // Substitui ponto por vírgula e remove caracteres inválidos
                textoV = textoV.replace(".", ",");
                // This also strips '%' and '-', so leaving "12,5%" again gives "12,50%".
                textoV = textoV.replaceAll("[^0-9,]", "");                          // Remove letras especiais
                // Removes only the first comma that has another after it. "1,234,56" gives
                // "1234,56", but with three commas two remain and parsing fails.
                textoV = textoV.replaceFirst(",(?=.*?,)", "");                      // Permite apenas uma vírgula

                // Se começar com vírgula, acrescenta "0" ao início
                if (textoV.startsWith(",")) {
                    // ",5" becomes "0,5". A value that is only "," becomes "0,", which BigDecimal
                    // reads as 0.
                    textoV = "0" + textoV;
                }

                // RoundingMode.DOWN truncates: "8,959" gives "8,95%", and "7" gives "7,00%".
                try {
                    // Converte para BigDecimal e ajusta para duas casas decimais
                    BigDecimal valor = new BigDecimal(textoV.replace(",", "."))
                            .setScale(2, RoundingMode.DOWN);

                    // toPlainString keeps large or small values out of exponent notation.
                    String txFinal = valor.toPlainString().replace(".", ",");

                    if (positivo) {
                        // Se apenas valores positivos forem permitidos, remove o sinal de menos
                        txFinal = txFinal.replace("-", "");
                    }

                    txValor.setText(txFinal + "%"); // Acrescenta o símbolo de porcentagem
                } catch (Exception e) {
                    // Any parse failure, such as empty text after stripping, resets to "0,00%".
                    txValor.setText("0,00%"); // Em caso de erro, retorna ao valor padrão
                }
            }
        });
    }
    
    /**
     * Configura o {@link TextField} para exibir e manipular valores percentuais,
     * mantendo 2 casas decimais e garantindo o símbolo de porcentagem ao final.
     * 
     * Este método cuida tanto do foco de entrada quanto da formatação do campo.
     * Ao perder o foco, o valor digitado é validado e formatado com vírgula decimal
     * (ex: "0,00%"); se vazio ou inválido, o campo fica vazio. Ao ganhar foco, o
     * conteúdo é selecionado para facilitar edição.
     * 
     * @param txValor O campo de texto onde o valor percentual será exibido/editado.
     * @param texto Valor padrão que será exibido inicialmente no campo.
     * @param positivo Se verdadeiro, remove sinais negativos do valor final.
     */
    private static void campoValorPorcentagemNull(TextField txValor, String texto, boolean positivo) {
        txValor.setText(texto);
        txValor.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                // Seleciona todo o texto ao ganhar foco (facilita digitação/substituição)
                Platform.runLater(txValor::selectAll);
            } else {
                // Ao perder foco, formata o valor
                String textoV = txValor.getText();
                // Unlike campoValorPorcentagem, blank input or a parse failure leaves the field
                // empty.
                if (textoV == null || textoV.isBlank()) {
                    // Se vazio, mantém o campo vazio
                    txValor.setText("");
                    return;
                }

                // Substitui ponto por vírgula e remove caracteres inválidos
                textoV = textoV.replace(".", ",");
                textoV = textoV.replaceAll("[^0-9,]", "");                          // Remove letras especiais
                textoV = textoV.replaceFirst(",(?=.*?,)", "");                      // Permite apenas uma vírgula

                // Se começar com vírgula, acrescenta "0" ao início
                if (textoV.startsWith(",")) {
                    textoV = "0" + textoV;
                }

                try {
                    // Converte para BigDecimal e ajusta para duas casas decimais
                    BigDecimal valor = new BigDecimal(textoV.replace(",", "."))
                            .setScale(2, RoundingMode.DOWN);

                    String txFinal = valor.toPlainString().replace(".", ",");

                    if (positivo) {
                        // Se apenas valores positivos forem permitidos, remove o sinal de menos
                        txFinal = txFinal.replace("-", "");
                    }

                    txValor.setText(txFinal + "%"); // Acrescenta o símbolo de porcentagem
                } catch (Exception e) {
                    txValor.setText(""); // Em caso de erro, limpa o campo
                }
            }
        });
    }

    /**
     * Método interno para configurar campo de valor monetário.
     * Remove caracteres inválidos, trata vírgulas e valida o formato numérico.
     *
     * @param txValor campo de texto
     * @param texto valor padrão
     * @param positivo indica se deve forçar valor positivo (true) ou pode aceitar negativo (false)
     */
    private static void campoValorInterno(TextField txValor, String texto, boolean positivo) {
        txValor.setText(texto);
        txValor.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(txValor::selectAll);
            } else {
                String textoV = txValor.getText();
                // A blank field is left blank; the default text is not restored.
                if (textoV == null || textoV.isBlank()) {
                    return;
                }

                boolean negativo = !positivo && textoV.trim().startsWith("-");
                // Normaliza caracteres
                textoV = textoV.replace(".", ",");
                // Remove tudo que não for número ou vírgula
                textoV = textoV.replaceAll("[^0-9,]", "");
                // Permite somente uma vírgula
                textoV = textoV.replaceAll(",(?=.*?,)", "");
                // Se começar com vírgula, adiciona "0" no início
                if (textoV.startsWith(",")) {
                    textoV = "0" + textoV;
                }
                if (negativo) {
                    textoV = "-" + textoV;
                }

                // A dot is always read as a decimal separator. "1.234,56" becomes "1,234,56", then
                // "1234,56", giving "1234,56". "1.234" alone gives "1,23".
                try {
                    // Truncated, not rounded, to exactly two places: "12,349" gives "12,34", and
                    // "7" gives "7,00".
                    BigDecimal valor = new BigDecimal(textoV.replace(",", "."))
                            .setScale(2, RoundingMode.DOWN);

                    String txFinal;
                    if (positivo) {
                        txFinal = valor.toPlainString().replace(".", ",").replace("-", "");
                    } else {
                        txFinal = valor.toPlainString().replace(".", ",");
                    }
                    txValor.setText(txFinal);
                } catch (NumberFormatException e) {
                    // Reached when nothing parseable remains, such as "abc" giving ""; the field
                    // reverts to the default text.
                    txValor.setText(texto);
                }
            }
        });

    }

    /**
     * Método interno para configurar campo numérico inteiro.
     * Aceita apenas números e remove caracteres inválidos.
     *
     * @param txValor campo de texto
     * @param texto valor padrão
     */
    private static void campoNumeroInterno(TextField txValor, String texto) {
        txValor.setText(texto);
        txValor.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(txValor::selectAll);
            } else {
                String textoV = txValor.getText();
                if (textoV == null || textoV.isBlank()) {
                    return;
                }
                // Remove caracteres não numéricos
                textoV = soNumeros(textoV);
                try {
                    BigDecimal valor = new BigDecimal(textoV);
                    txValor.setText(valor.toString());
                } catch (NumberFormatException e) {
                    txValor.setText(texto);
                }
            }
        });
        // This variant registers the focus transfer itself, while campoValorInterno leaves it to
        // its callers.
        Metodos.transferenciaFocus(txValor);
    }

    private static void campoQuantidadeInterno(TextField txValor, String texto) {
        campoQuantidadeInterno(txValor, texto, true);
    }

    private static void campoQuantidadeInterno(TextField txValor, String texto, boolean transferirFocoComEnter) {
        txValor.setText(texto);
        txValor.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(txValor::selectAll);
            } else {
                String t = txValor.getText();
                if (t == null || t.isBlank()) return;

                t = quantidade(t);

                try {
                    // No scale is applied, so trailing zeros typed by the user stay: "2,500"
                    // remains "2,500".
                    BigDecimal valor = new BigDecimal(t.replace(",", "."));

                    txValor.setText(
                        valor.toPlainString().replace(".", ",")
                    );

                } catch (NumberFormatException e) {
                    // Reached when quantidade leaves "" or more than one comma; the default text
                    // comes back.
                    txValor.setText(texto);
                }
            }
        });
        if (transferirFocoComEnter) {
            Metodos.transferenciaFocus(txValor);
        }
    }
    
    /**
     * Método interno para configurar campo de texto genérico.
     * Remove espaços em branco extras ao perder foco.
     *
     * @param txValor campo de texto
     */
    private static void campoTexto(TextField txValor) {
        txValor.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                Platform.runLater(txValor::selectAll);
            } else {
                String textoV = txValor.getText();
                // Blank text is left untouched; anything else only loses surrounding whitespace.
                if (textoV == null || textoV.isBlank()) {
                    return;
                }
                txValor.setText(textoV.trim());
            }
        });
        Metodos.transferenciaFocus(txValor);
    }

    /**
     * Remove todos os caracteres não numéricos da string.
     *
     * @param texto entrada string
     * @return string contendo somente números
     */
    public static String soNumeros(String texto) {
        texto = verificaNulo(texto);
        texto = texto.replaceAll("[^0-9]", "");
        return texto;
    }

    /**
     * Normaliza um texto numérico para permitir até três casas decimais.
     * Substitui ponto por vírgula, remove caracteres inválidos,
     * e trata múltiplas vírgulas, limitando o número de casas decimais a três.
     *
     * @param texto Texto a ser normalizado
     * @return Texto normalizado contendo número com vírgula decimal e até 3 casas decimais
     */
    public static String quantidade(String texto) {
        texto = verificaNulo(texto);
        // Substitui pontos por vírgulas
        texto = texto.replace('.', ',');

        // Remove tudo que não seja número ou vírgula
        texto = texto.replaceAll("[^0-9,]", "");

        // Permite somente uma vírgula - remove vírgulas adicionais
        texto = texto.replaceFirst(",(?=.*?,)", "");

        // Se começar com vírgula, adiciona "0" no início (exemplo: ",5" vira "0,5")
        if (texto.startsWith(",")) {
            texto = "0" + texto;
        }

        if (texto.contains(",")) {
            // The -1 limit keeps a trailing empty part, so "5," splits into "5" and "". Extra
            // decimals are cut, not rounded: "1.23456" gives "1,234".
            String[] p = texto.split(",", -1);
            if (p.length > 1 && p[1].length() > 3) {
                texto = p[0] + "," + p[1].substring(0, 3);
            }
        }

        return texto;
    }

    /**
     * Retorna uma string vazia se o texto for nulo ou "null".
     *
     * @param texto string a verificar
     * @return texto original ou vazio se nulo
     */
    public static String verificaNulo(String texto) {
        if (texto != null && !"null".equals(texto)) {
            return texto;
        } else {
            return "";
        }
    }

    /**
     * Formata um valor numérico para string com duas casas decimais e vírgula.
     *
     * @param valor BigDecimal a formatar
     * @return string formatada
     */
    public static String formataValor(BigDecimal valor) {
        if (valor == null) {
            valor = BigDecimal.ZERO;
        }
        // Formatter rounds BigDecimal HALF_UP, so 1.235 gives "1,24", while the input fields
        // truncate to "1,23". The default locale may already use a comma; the replace covers
        // locales that use a dot.
        return String.format("%.2f", valor).replace('.', ',');
    }
    
    /**
     * Formata uma fração como porcentagem com duas casas decimais, vírgula e "%".
     *
     * @param valor BigDecimal a formatar
     * @return string formatada
     */
    public static String formataPorcentagem(BigDecimal valor) {
        // A null value counts as zero. The input is a fraction: 0.0895 gives "8,95%", the reverse
        // of parsePorcentagem.
        if (valor == null) {
            valor = BigDecimal.ZERO;
        }
        // Multiplica por 100 para converter fração em porcentagem
        BigDecimal percentual = valor.multiply(BigDecimal.valueOf(100));
        // Formata com 2 casas decimais
        return String.format("%.2f", percentual).replace('.', ',') + "%";
    }
    
    public static String formataQuantidade(BigDecimal valor) {
        if (valor == null) {
            valor = BigDecimal.ZERO;
        }

        // Truncates beyond three places: 1.23456 gives "1,234". 2.5000 gives "2,5", and
        // toPlainString keeps 100 as "100" instead of exponent form.
        valor = valor.setScale(3, RoundingMode.DOWN);

        // Remove zeros à direita
        return valor
            .stripTrailingZeros()
            .toPlainString()
            .replace('.', ',');
    }

    /**
     * Desabilita um TextField.
     *
     * @param txField campo a desabilitar
     */
    public static void campoDesabilitar(TextField txField) {
        // The field is not disabled: it can still be clicked, but it cannot be edited and Tab
        // skips it.
        txField.setEditable(false);
        txField.setFocusTraversable(false);
        // setStyle replaces any inline style already on the field.
        txField.setStyle("-fx-opacity: 1;");
    }
    
    /**
     * Converte uma string percentual para um BigDecimal decimal.
     * Ex: "8,95%" ou "8,95" => 0.0895
     */
    public static BigDecimal parsePorcentagem(String texto) {
        // "8,95%" gives 0.0895. The result keeps 4 places HALF_UP, so "12,345%" gives 0.1235. A
        // minus sign is kept, and unparseable text gives zero.
        if (texto == null || texto.isBlank()) return BigDecimal.ZERO;

        // Remove o símbolo de porcentagem e substitui vírgula por ponto
        texto = texto.replace("%", "").replace(",", ".").trim();

        try {
            // Divide por 100 para converter de % para decimal
            return new BigDecimal(texto).divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP);
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }
    
    /**
     * Converte uma string de valor com vírgula decimal para BigDecimal.
     * Retorna zero se vazia ou inválida.
     */
    public static BigDecimal parseValor(String texto) {
        // Every comma becomes a dot, so grouped input such as "1.234,56" turns into "1.234.56",
        // fails to parse and returns zero. "10,50" gives 10.50, and a minus sign is kept.
        if (texto == null || texto.isBlank()) return BigDecimal.ZERO;
        // substitui vírgula por ponto e remove caracteres inválidos
        texto = texto.replace(",", ".").replaceAll("[^0-9.-]", "");
        try {
            return new BigDecimal(texto);
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }
}
