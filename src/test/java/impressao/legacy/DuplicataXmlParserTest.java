/*
 * Checks DuplicataXmlParser on one receipt XML that holds a recipient and two installments.
 * separarParcelas must return one XML per installment, each keeping the shared recipient data, and
 * ler must write to a GenericPrinter in a fixed order. The printer is a dynamic proxy that records
 * each call as its method name plus arguments, so the expected list pins both the order and the
 * values.
 */
package impressao.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import impressao.service.impl.GenericPrinter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class DuplicataXmlParserTest {

    /**
     * Elements carry the impressao.compxml prefix on the receipt and on each Dup; both
     * installments are 50.00 and the total is 100.00.
     */
    private static final String XML = "<impressao.compxml.Comprovante>"
            + "<dest><nome>Ana</nome><cpf>12345678909</cpf></dest>"
            + "<dup><impressao.compxml.Dup><NDuplicata>10</NDuplicata><valor>50.00</valor>"
            + "<DataVencimento>10/01/2025</DataVencimento><parcela>1/2</parcela></impressao.compxml.Dup>"
            + "<impressao.compxml.Dup><NDuplicata>11</NDuplicata><valor>50.00</valor>"
            + "<DataVencimento>10/02/2025</DataVencimento><parcela>2/2</parcela></impressao.compxml.Dup></dup>"
            + "<valorTotal>100.00</valorTotal></impressao.compxml.Comprovante>";

    @Test
    void separaUmXmlPorParcela() throws Exception {
        List<String> parcelas = new DuplicataXmlParser(XML).separarParcelas();
        assertEquals(2, parcelas.size());
        assertTrue(parcelas.get(0).contains("<parcela>1/2</parcela>"));
        // The first split must not carry the second installment.
        assertFalse(parcelas.get(0).contains("2/2"));
        assertTrue(parcelas.get(1).contains("<parcela>2/2</parcela>"));
        assertTrue(parcelas.get(1).contains("<nome>Ana</nome>"));
    }

    @Test
    void escreveCadaDuplicataOTotalEAObservacao() throws Exception {
        List<String> chamadas = new ArrayList<>();
        // Every call on the proxy, whatever the method, is appended to the list in call order.
        GenericPrinter printer = (GenericPrinter) Proxy.newProxyInstance(GenericPrinter.class.getClassLoader(),
                new Class<?>[] {GenericPrinter.class},
                (p, metodo, args) -> chamadas.add(metodo.getName() + Arrays.toString(args)));
        new DuplicataXmlParser(XML).ler(printer, "Pagar na loja");
        // The total 100.00 is printed as 100,00 with a comma, and the text passed to ler comes
        // last as a plain line. Each duplicata call passes the number, document, installment,
        // value and due date, in that order.
        assertEquals(List.of(
                "duplicata[10, 12345678909, 1/2, 50.00, 10/01/2025]",
                "duplicata[11, 12345678909, 2/2, 50.00, 10/02/2025]",
                "linhaJustificada[VALOR TOTAL RS, 100,00]",
                "linha[Pagar na loja]"), chamadas);
    }
}
