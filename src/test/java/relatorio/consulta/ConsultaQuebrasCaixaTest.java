/*
 * Exercises the static helpers of ConsultaQuebrasCaixa: quebraTotal sums the per-payment-form
 * differences of one cash closing, and situacao classifies that total. resumir then counts every
 * closing while filtering and paging the list it returns. The local item helper builds each row
 * through quebraTotal and situacao, so the paging test also depends on them.
 */
package relatorio.consulta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConsultaQuebrasCaixaTest {

    /**
     * The id doubles as the January day of the closing, and total and situation are derived
     * exactly as the tested class derives them.
     */
    private static ConsultaQuebrasCaixa.Item item(int id, BigDecimal... quebras) {
        BigDecimal total = ConsultaQuebrasCaixa.quebraTotal(quebras);
        return new ConsultaQuebrasCaixa.Item(id, LocalDateTime.of(2026, 1, id, 18, 0), "CAIXA", total,
                ConsultaQuebrasCaixa.situacao(total));
    }

    @Test
    void quebraSomaAsFormasGravadasESemNenhumaFicaSemInformacao() {
        // -5.00 + 2.50 with the nulls skipped gives -2.50, which is COM_DIFERENCA. 3.00 and -3.00
        // cancel to zero, which is SEM_DIFERENCA. All nulls give a null total, which is
        // SEM_INFORMACAO, not zero.
        ConsultaQuebrasCaixa.Item comDiferenca = item(1, new BigDecimal("-5.00"), null, new BigDecimal("2.50"), null, null);
        assertEquals(new BigDecimal("-2.50"), comDiferenca.quebraTotal());
        assertEquals("COM_DIFERENCA", comDiferenca.situacao());
        assertEquals("SEM_DIFERENCA", item(2, new BigDecimal("3.00"), new BigDecimal("-3.00")).situacao());
        ConsultaQuebrasCaixa.Item semInformacao = item(3, null, null, null, null, null);
        assertNull(semInformacao.quebraTotal());
        assertEquals("SEM_INFORMACAO", semInformacao.situacao());
    }

    @Test
    void resumoContaTodosOsFechamentosEPaginaSoOsDivergentes() {
        List<ConsultaQuebrasCaixa.Item> todos = List.of(
                item(1, new BigDecimal("-10.00")),
                item(2, BigDecimal.ZERO),
                item(3, (BigDecimal) null),
                item(4, new BigDecimal("4.00")),
                item(5, new BigDecimal("1.00")));
        LocalDate dia = LocalDate.of(2026, 1, 1);

        // With true as the fourth argument, only the non-zero closings 1, 4 and 5 pass, yet the
        // counts cover all five. The known sum is -10 + 0 + 4 + 1 = -5.00, with closing 3 left
        // out. The last two arguments act as page index and size: page 0 of 2 takes ids 1 and 4
        // and leaves id 5 for page 1.
        ConsultaQuebrasCaixa.Resultado primeira = ConsultaQuebrasCaixa.resumir(todos,
                new ConsultaQuebrasCaixa.Parametros(dia, dia, 0, true, 0, 2));
        assertEquals(5, primeira.totalFechamentos());
        assertEquals(3, primeira.comDiferenca());
        assertEquals(1, primeira.semInformacao());
        assertEquals(new BigDecimal("-5.00"), primeira.somaQuebrasConhecidas());
        assertEquals(3, primeira.totalFiltrado());
        assertEquals(List.of(1, 4), primeira.itens().stream().map(ConsultaQuebrasCaixa.Item::id).toList());
        assertTrue(primeira.temMais());

        ConsultaQuebrasCaixa.Resultado segunda = ConsultaQuebrasCaixa.resumir(todos,
                new ConsultaQuebrasCaixa.Parametros(dia, dia, 0, true, 1, 2));
        assertEquals(List.of(5), segunda.itens().stream().map(ConsultaQuebrasCaixa.Item::id).toList());
        assertFalse(segunda.temMais());

        ConsultaQuebrasCaixa.Resultado todosFechamentos = ConsultaQuebrasCaixa.resumir(todos,
                new ConsultaQuebrasCaixa.Parametros(dia, dia, 0, false, 0, 50));
        assertEquals(5, todosFechamentos.totalFiltrado());
        assertEquals(5, todosFechamentos.itens().size());
    }
}
