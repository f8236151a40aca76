/*
 * Checks the expense installment helpers of JLancamentoDespesaService, calling the service
 * directly with no database: one test splits a total into monthly installments, the other turns
 * typed text into a count, an amount, a note and a database date and back.
 */
package financeiro.despesas.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import financeiro.despesas.model.LancamentoDespesaParcela;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

class JLancamentoDespesaServiceTest {

    private final JLancamentoDespesaService service = new JLancamentoDespesaService();

    @Test
    void divideOTotalEmParcelasMensaisQueSomamOTotal() {
        List<LancamentoDespesaParcela> parcelas =
                service.gerarParcelas(new BigDecimal("100.00"), 3, LocalDate.of(2025, 1, 31));

        assertEquals(List.of(1, 2, 3), parcelas.stream().map(LancamentoDespesaParcela::getParcela).toList());
        // 100.00 over 3 gives 33.33 twice, and the last installment takes the leftover cent
        // (33.34), so the parts add back to exactly 100.00, as the sum below confirms.
        assertEquals(List.of("33,33", "33,33", "33,34"), parcelas.stream().map(LancamentoDespesaParcela::getValor).toList());
        // Due dates move one month at a time from the given day; February has no 31st, so the
        // second lands on 28/02 and the third is again on the 31st.
        assertEquals(List.of("31/01/2025", "28/02/2025", "31/03/2025"),
                parcelas.stream().map(LancamentoDespesaParcela::getVencimento).toList());
        assertEquals("2025-02-28", parcelas.get(1).getVencimentoBanco());
        BigDecimal soma = parcelas.stream().map(p -> service.parseValor(p.getValor())).reduce(BigDecimal.ZERO, BigDecimal::add);
        assertEquals(0, soma.compareTo(new BigDecimal("100.00")));
    }

    @Test
    void textoDigitadoViraQuantidadeValorEObservacao() {
        // Non-numeric text and zero both fall back to one installment, while spaces around a valid
        // count are ignored.
        assertEquals(1, service.normalizarParcela("abc"));
        assertEquals(1, service.normalizarParcela("0"));
        assertEquals(4, service.normalizarParcela(" 4 "));
        assertEquals(0, service.parseValor("R$ 1.234,56").compareTo(new BigDecimal("1234.56")));
        assertEquals(0, service.parseValor("").compareTo(BigDecimal.ZERO));
        assertEquals("ALUGUEL PARCELA 2/3", service.observacaoParcela(" ALUGUEL ", 2, 3));
        assertEquals(LocalDate.of(2025, 3, 9), service.parseDataBanco(service.formatarDataBanco(LocalDate.of(2025, 3, 9))));
    }
}
