/*
 * Date, number and installment rules for the expense entry dialog, built on the listing service it
 * extends. Dates travel in two text forms: the displayed one and yyyy-MM-dd for storage.
 * gerarParcelas produces rows that carry both forms plus the formatted amount, one row per month.
 */
package financeiro.despesas.service;

import financeiro.despesas.model.LancamentoDespesaParcela;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import norvotor.ui.util.FormatGeral;

/** Regras do dialogo de lancamento de despesa: parcelas, datas e valores. */
public class JLancamentoDespesaService extends LancamentoDespesasService {

    /**
     * Pattern that parseDataView expects; formatarDataView instead delegates to the inherited
     * formatarData.
     */
    private static final DateTimeFormatter VIEW = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    public String formatarDataView(LocalDate data) {
        return formatarData(data);
    }

    public LocalDate parseDataView(String texto) {
        // Surrounding spaces are dropped first; any other mismatch throws DateTimeParseException,
        // and null throws NullPointerException.
        return LocalDate.parse(texto.trim(), VIEW);
    }

    /** Data no formato gravado e usado nas duplicatas da NF-e: yyyy-MM-dd. */
    public String formatarDataBanco(LocalDate data) {
        return data.toString();
    }

    public LocalDate parseDataBanco(String texto) {
        return LocalDate.parse(texto.trim());
    }

    public String formatarDecimal(BigDecimal valor) {
        return FormatGeral.formatoDecimal2(valor);
    }

    /** Quantidade de parcelas digitada; vazia, invalida ou menor que 1 vale 1. */
    public int normalizarParcela(String texto) {
        try {
            // Examples: " 4 " gives 4, "0" and "-3" give 1, and "abc" or null give 1 because the
            // catch also covers NullPointerException.
            return Math.max(1, Integer.parseInt(texto.trim()));
        } catch (RuntimeException e) {
            return 1;
        }
    }

    /** Exemplo: "ALUGUEL" na segunda de tres parcelas da "ALUGUEL PARCELA 2/3". */
    public String observacaoParcela(String observacao, int parcela, int total) {
        return normalizarObservacao(observacao) + " PARCELA " + parcela + "/" + total;
    }

    /**
     * Divide o total em parcelas mensais a partir do primeiro vencimento. Cada parcela e truncada
     * em duas casas e a ultima leva o resto: 100 em 3 da 33,33, 33,33 e 33,34.
     */
    public List<LancamentoDespesaParcela> gerarParcelas(BigDecimal total, int quantidade, LocalDate primeiroVencimento) {
        List<LancamentoDespesaParcela> parcelas = new ArrayList<>();
        // Truncating toward zero keeps every installment but the last at or below the exact share;
        // a quantidade of 0 throws ArithmeticException here.
        BigDecimal valorParcela = total.divide(BigDecimal.valueOf(quantidade), 2, RoundingMode.DOWN);
        BigDecimal acumulado = BigDecimal.ZERO;
        for (int i = 0; i < quantidade; i++) {
            BigDecimal valor = i == quantidade - 1 ? total.subtract(acumulado) : valorParcela;
            acumulado = acumulado.add(valor);
            // Each due date is offset from the first one, not chained: starting on 31/01 gives
            // 28/02 (29/02 in leap years) and then 31/03, because plusMonths clamps only its own
            // result.
            LocalDate vencimento = primeiroVencimento.plusMonths(i);
            parcelas.add(new LancamentoDespesaParcela(i + 1, formatarDataView(vencimento), formatarDecimal(valor),
                    formatarDataBanco(vencimento)));
        }
        return parcelas;
    }
}
