/*
 * Checks reconciliarParaTransmissao on a movement list for a seven-day period. A reversal and the
 * sale it reverses leave the list together while an unrelated sale stays; in this fixture they are
 * paired by an equal reversal reference. A reversal whose original sale is absent from the list
 * raises ConflitoEstornoLorlanexException, which carries the reversal and a flag read from it when
 * asked.
 */
package lorlanex.movimentacaoLorlanex.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

import lorlanex.core.PeriodoLorlanex;
import lorlanex.movimentacaoLorlanex.model.MovimentacaoLorlanexObj;

class MovimentacaoXmlServiceTest {

    private static final PeriodoLorlanex PERIODO = new PeriodoLorlanex(LocalDate.of(2024, 1, 1), LocalDate.of(2024, 1, 7));

    /**
     * Every movement shares the product, batch, quantity, ids and a timestamp inside PERIODO; only
     * the status changes between calls.
     */
    private static MovimentacaoLorlanexObj movimento(String status) {
        MovimentacaoLorlanexObj item = new MovimentacaoLorlanexObj();
        item.setStatus(status);
        item.setTipo("Medicamento");
        item.setProduto("AMOXICILINA 500MG");
        item.setCodigoProduto("1234567890123");
        item.setLote("L1");
        item.setQuantidade(new BigDecimal("1.00"));
        item.setIdLorlanex("V1");
        item.setReferenciaEstorno("R1");
        item.setDataCadastro(LocalDateTime.of(2024, 1, 3, 10, 0));
        return item;
    }

    /**
     * A reversal that names a SAIDA VENDA operation and stock id 5.
     */
    private static MovimentacaoLorlanexObj estorno() {
        MovimentacaoLorlanexObj estorno = movimento("ESTORNO");
        estorno.setOperacaoEstornada("SAIDA VENDA");
        estorno.setIdEstoque(5);
        return estorno;
    }

    @Test
    void estornoEVendaOriginalDoMesmoPeriodoSaemDoArquivo() {
        MovimentacaoLorlanexObj venda = movimento("SAIDA VENDA");
        MovimentacaoLorlanexObj outraVenda = movimento("SAIDA VENDA");
        // Only the reference differs, so this sale is not paired with the reversal.
        outraVenda.setReferenciaEstorno("R2");

        List<MovimentacaoLorlanexObj> restantes = new MovimentacaoXmlService()
                .reconciliarParaTransmissao(List.of(venda, estorno(), outraVenda), PERIODO);

        // Both R1 entries are removed, leaving just the R2 sale.
        assertEquals(List.of(outraVenda), restantes);
    }

    @Test
    void estornoSemVendaNoPeriodoEConflito() {
        MovimentacaoLorlanexObj estorno = estorno();
        // Alone in the list, the reversal has no sale to cancel; the origin stock id 3 and the
        // sent-period flag describe where that sale was.
        estorno.setIdEstoqueOrigemEstorno(3);
        estorno.setMovimentoOriginalEmPeriodoEnviado(true);

        ConflitoEstornoLorlanexException conflito = assertThrows(ConflitoEstornoLorlanexException.class,
                () -> new MovimentacaoXmlService().reconciliarParaTransmissao(List.of(estorno), PERIODO));

        assertSame(estorno, conflito.getEstorno());
        // The flag is not captured when the exception is built: clearing it on the reversal
        // afterwards flips the exception's answer.
        assertTrue(conflito.podeReverterComoConflitoEnviado());
        estorno.setMovimentoOriginalEmPeriodoEnviado(false);
        assertTrue(!conflito.podeReverterComoConflitoEnviado());
    }
}
