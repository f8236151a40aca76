/*
 * Defines which columns the ABC curve report can show for its item and class sections, how each
 * column is labelled, read from a result row and turned into pt-BR text, and how a user's column
 * choice is validated and stored. campos gives the allowed columns and their default order per
 * section; valor and formatar work as a pair, valor pulling the raw value from an Item or Classe
 * and formatar rendering it by column and ranking criterion. ler and salvar keep a section's
 * choice in Preferences as comma-separated enum names keyed by section, falling back to the
 * defaults when nothing usable is stored.
 */
package main.relatorio.abc;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import relatorio.consulta.ConsultaRankingProdutos.Classe;
import relatorio.consulta.ConsultaRankingProdutos.Criterio;
import relatorio.consulta.ConsultaRankingProdutos.Item;

/** Definição declarativa dos campos das seções de itens e classes da Curva ABC. */
final class CurvaAbcCampos {

    /**
     * Selects which column list applies; its name() is also the Preferences key used by ler and
     * salvar.
     */
    enum Secao {
        ITENS, CLASSES
    }

    /**
     * Union of the columns of both sections; campos decides which belong to each, and the constant
     * names are what gets persisted, so renaming one drops it from saved choices on the next read.
     */
    enum Campo {
        POSICAO, ID, CODIGO_BARRAS, PRODUTO, CATEGORIA, QUANTIDADE, FATURAMENTO, MARGEM, VALOR,
        PARTICIPACAO, ACUMULADO, CLASSE, PRODUTOS
    }

    private CurvaAbcCampos() {
    }

    /**
     * Returns an immutable list that is both the default column order and the set of allowed
     * columns: twelve for ITENS, three for CLASSES.
     */
    static List<Campo> campos(Secao secao) {
        return secao == Secao.ITENS
                ? List.of(Campo.POSICAO, Campo.ID, Campo.CODIGO_BARRAS, Campo.PRODUTO,
                        Campo.CATEGORIA, Campo.QUANTIDADE, Campo.FATURAMENTO, Campo.MARGEM,
                        Campo.VALOR, Campo.PARTICIPACAO, Campo.ACUMULADO, Campo.CLASSE)
                : List.of(Campo.CLASSE, Campo.PRODUTOS, Campo.VALOR);
    }

    /**
     * Header text used in PDF lines and spreadsheet headers; the switch covers every constant
     * without a default, so adding a constant to Campo without a label stops compilation.
     */
    static String rotulo(Campo campo) {
        return switch (campo) {
            case POSICAO -> "Posição";
            case ID -> "ID produto";
            case CODIGO_BARRAS -> "Código de barras";
            case PRODUTO -> "Produto";
            case CATEGORIA -> "Segmento";
            case QUANTIDADE -> "Quantidade";
            case FATURAMENTO -> "Faturamento";
            case MARGEM -> "Margem (R$)";
            case VALOR -> "Valor do critério";
            case PARTICIPACAO -> "Participação";
            case ACUMULADO -> "Acumulado";
            case CLASSE -> "Classe";
            case PRODUTOS -> "Produtos";
        };
    }

    /**
     * Label of the ranking criterion, shown in the PDF heading.
     */
    static String criterio(Criterio criterio) {
        return switch (criterio) {
            case QUANTIDADE -> "Quantidade";
            case FATURAMENTO -> "Faturamento";
            case MARGEM -> "Margem (R$)";
        };
    }

    /**
     * Takes a row that is either a Classe or an Item; any other type fails with ClassCastException
     * at the cast below.
     */
    static Object valor(Campo campo, Object linha) {
        if (linha instanceof Classe classe) {
            return switch (campo) {
                case CLASSE -> classe.classe();
                case PRODUTOS -> classe.produtos();
                case VALOR -> classe.valor();
                // Item-only columns have no value on a class row and yield null, which formatar
                // turns into an empty string.
                default -> null;
            };
        }
        // A null row passes this cast and fails with NullPointerException on the first accessor.
        Item item = (Item) linha;
        return switch (campo) {
            case POSICAO -> item.posicao();
            case ID -> item.idProduto();
            case CODIGO_BARRAS -> item.codigoBarras();
            case PRODUTO -> item.produto();
            case CATEGORIA -> item.categoria();
            case QUANTIDADE -> item.quantidade();
            case FATURAMENTO -> item.faturamento();
            case MARGEM -> item.margem();
            case VALOR -> item.valor();
            case PARTICIPACAO -> item.participacaoPercentual();
            case ACUMULADO -> item.acumuladoPercentual();
            case CLASSE -> item.classe();
            // PRODUTOS exists only for class rows, so items report null.
            case PRODUTOS -> null;
        };
    }

    /**
     * Chooses a format by column, then by value type: null gives an em dash for the two percentage
     * columns and an empty string otherwise, and values that are not BigDecimal use toString.
     */
    static String formatar(Campo campo, Object valor, Criterio criterio) {
        if (valor == null) {
            return campo == Campo.PARTICIPACAO || campo == Campo.ACUMULADO ? "—" : "";
        }
        // The class code SEM_BASE is shown as "Sem base"; other class codes pass through toString.
        if (campo == Campo.CLASSE && "SEM_BASE".equals(valor)) {
            return "Sem base";
        }
        if (valor instanceof BigDecimal numero) {
            var local = Locale.forLanguageTag("pt-BR");
            // Percentages arrive already on a 0 to 100 scale and only get a sign appended, so 12.5
            // becomes "12,50%" with two fixed decimals.
            if (campo == Campo.PARTICIPACAO || campo == Campo.ACUMULADO) {
                var percentual = NumberFormat.getNumberInstance(local);
                percentual.setMinimumFractionDigits(2);
                percentual.setMaximumFractionDigits(2);
                return percentual.format(numero) + "%";
            }
            // Money columns, plus the criterion value unless the ranking is by quantity, use the
            // pt-BR currency format, so 1234.5 prints as about "R$ 1.234,50".
            if (campo == Campo.FATURAMENTO || campo == Campo.MARGEM
                    || (campo == Campo.VALOR && criterio != Criterio.QUANTIDADE)) {
                return NumberFormat.getCurrencyInstance(local).format(numero);
            }
            // Remaining numbers, such as quantities, keep up to three decimals without thousands
            // grouping: 1234.5678 becomes "1234,568".
            var quantidade = NumberFormat.getNumberInstance(local);
            quantidade.setMaximumFractionDigits(3);
            quantidade.setGroupingUsed(false);
            return quantidade.format(numero);
        }
        return valor.toString();
    }

    /**
     * Rejects a null or empty selection, null entries, columns outside the section's allowed list,
     * and repeats; for example [PRODUTO, PRODUTO] for ITENS fails because the set holds one
     * element against a list of two.
     */
    static void validar(Secao secao, List<Campo> selecao) {
        if (selecao == null || selecao.isEmpty() || selecao.stream().anyMatch(Objects::isNull)
                || !campos(secao).containsAll(selecao)
                || new HashSet<>(selecao).size() != selecao.size()) {
            throw new IllegalArgumentException("Selecione pelo menos um campo válido, sem repetições.");
        }
    }

    /**
     * Builds a per-user key: the SHA-256 of base's UTF-8 bytes as 64 lowercase hex characters,
     * then "/usuario-" and the user number. The checked exception is rethrown unchecked because
     * every Java platform must provide SHA-256.
     */
    static String chave(String base, int usuario) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(base.getBytes(StandardCharsets.UTF_8))) + "/usuario-" + usuario;
        } catch (NoSuchAlgorithmException erro) {
            throw new IllegalStateException(erro);
        }
    }

    /**
     * Returns the stored column order for a section, or the defaults when there are no
     * preferences, nothing usable is stored, or access is denied.
     */
    static List<Campo> ler(Preferences preferencias, Secao secao) {
        if (preferencias == null) {
            return campos(secao);
        }
        try {
            var lidos = new LinkedHashSet<Campo>();
            // An absent key yields "", which splits into one empty name that valueOf rejects, so
            // the result falls back to defaults. Unknown names, columns of the other section and
            // repeats (the LinkedHashSet keeps the first) are dropped, so "PRODUTO,XYZ,PRODUTO,ID"
            // reads as [PRODUTO, ID].
            for (var nome : preferencias.get(secao.name(), "").split(",")) {
                try {
                    var campo = Campo.valueOf(nome);
                    if (campos(secao).contains(campo)) {
                        lidos.add(campo);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
            return lidos.isEmpty() ? campos(secao) : List.copyOf(lidos);
        } catch (SecurityException erro) {
            return campos(secao);
        }
    }

    /**
     * Validates before touching preferences, so an invalid selection is never written; with no
     * preferences it throws SecurityException, the same type ler treats as unavailable storage.
     */
    static void salvar(Preferences preferencias, Secao secao, List<Campo> selecao) {
        validar(secao, selecao);
        if (preferencias == null) {
            throw new SecurityException("Preferências indisponíveis.");
        }
        // Stored as enum names joined by commas, the format ler parses, for example
        // "CLASSE,VALOR".
        preferencias.put(secao.name(), selecao.stream().map(Enum::name)
                .collect(Collectors.joining(",")));
    }
}
