/*
 * Shared formatting, parsing and filtering rules for the expense listing, with money and date
 * formats delegated to FormatGeral; JLancamentoDespesaService extends it.
 */
package financeiro.despesas.service;

import financeiro.despesas.model.LancamentoDespesaItem;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Locale;

import norvotor.ui.util.FormatGeral;

/** Formatos e filtros da listagem de despesas. */
public class LancamentoDespesasService {

    public String formatarData(LocalDate data) {
        return FormatGeral.formatoData(data);
    }

    public String formatarMoeda(BigDecimal valor) {
        return FormatGeral.formatoDinheiro(valor);
    }

    /** Texto em reais ("R$ 1.234,56", "10,5"); vazio ou invalido vale zero. */
    public BigDecimal parseValor(String texto) {
        try {
            return FormatGeral.parseDinheiro(texto);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    public String normalizarObservacao(String texto) {
        return texto == null ? "" : texto.trim();
    }

    /**
     * Filtro da tabela pela coluna escolhida: 0 id, 4 observacao, 6 valor. Texto vazio aceita
     * tudo; a comparacao ignora maiusculas.
     */
    public boolean combinaFiltro(LancamentoDespesaItem item, String texto, int coluna) {
        if (texto == null || texto.isBlank()) return true;
        // Columns other than 4 and 6 fall back to the id, so column 0 and any unknown index filter
        // by id; for example, "12" matches ids 12 and 112.
        String valor = switch (coluna) {
            case 4 -> item.getObservacao();
            case 6 -> item.getValorTexto();
            default -> String.valueOf(item.getId());
        };
        return valor != null && valor.toUpperCase(Locale.ROOT).contains(texto.trim().toUpperCase(Locale.ROOT));
    }

    /** Ajusta o texto a uma coluna de largura fixa: corta o excesso e completa com espacos. */
    public String limitar(String texto, int largura) {
        String t = texto == null ? "" : texto;
        // Text as long as the width is cut to width minus one, which leaves a trailing space:
        // width 5 turns "ABCDE" into "ABCD " and pads "AB" to "AB   ".
        return String.format("%-" + largura + "s", t.length() >= largura ? t.substring(0, largura - 1) : t);
    }
}
