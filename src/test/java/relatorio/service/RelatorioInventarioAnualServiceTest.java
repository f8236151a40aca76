/*
 * Builds one inventory item, lets recalcularTotais fill its totals, and checks the fixed-width
 * start of the registro 74 line generated for the year argument 2025.
 */
package relatorio.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import relatorio.model.RelatorioInventarioAnualItemObjeto;

class RelatorioInventarioAnualServiceTest {

    @Test
    void registro74DeclaraOCustoTotalDoItem() {
        RelatorioInventarioAnualItemObjeto item = new RelatorioInventarioAnualItemObjeto();
        item.setCodigoBarra("7891234567895");
        item.setQuantidade(new BigDecimal("10"));
        item.setPreco(new BigDecimal("20.00"));
        item.setCustoMedio(new BigDecimal("6.00"));
        item.recalcularTotais();

        // The value field expects 10 × 6.00 = 60.00 at average cost, not 10 × 20.00, written as
        // 0000000006000. The quantity 10 is written as 0000000010000.
        String linha = new RelatorioInventarioAnualService().gerarRegistro74("2025", List.of(item), null);

        // 74, data, código (14) e quantidade (13) vêm antes do valor, de 13 posições.
        assertEquals("74" + "20241231" + "7891234567895 " + "0000000010000" + "0000000006000",
                linha.substring(0, 50));
    }
}
