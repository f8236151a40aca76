/*
 * Checks that PospagoListDupMapper.paraListDup turns each installment of a ResultadoPospago into a
 * ListDup, labelling it as number over total, converting its LocalDate due date into a Date and
 * copying the result's observation onto the duplicate.
 */
package core.pdv.pagamento;

import static org.junit.jupiter.api.Assertions.assertEquals;

import core.carrinho.model.ListDup;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PospagoListDupMapperTest {

    @Test
    void cadaParcelaViraUmaDuplicataNumerada() {
        ResultadoPospago resultado = new ResultadoPospago();
        resultado.setObservacao("crediário");
        ArrayList<ParcelaPospago> parcelas = new ArrayList<>();
        // Two installments of 50.00, the second falling due one month after the first.
        for (int i = 1; i <= 2; i++) {
            ParcelaPospago parcela = new ParcelaPospago();
            parcela.setParcela(i);
            parcela.setValor(new BigDecimal("50.00"));
            parcela.setVencimento(LocalDate.of(2024, i, 10));
            parcelas.add(parcela);
        }
        resultado.setParcelas(parcelas);

        List<ListDup> duplicatas = PospagoListDupMapper.paraListDup(resultado);

        // Two installments give the labels 1/2 and 2/2; the date is read back through the system
        // zone, so the mapper must convert with that zone to land on the same calendar day.
        assertEquals(List.of("1/2", "2/2"), duplicatas.stream().map(ListDup::getParcela).toList());
        assertEquals(LocalDate.of(2024, 2, 10),
                duplicatas.get(1).getVencimento().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        assertEquals("crediário", duplicatas.get(0).getObs());
    }
}
