/*
 * Feeds OrcamentoXmlParser a minimal CFe-shaped document and records, through a proxy
 * GenericPrinter, the order and arguments of its print calls: document header, item, total,
 * payment, change and footer.
 */
package impressao.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import impressao.service.impl.GenericPrinter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class OrcamentoXmlParserTest {

    @Test
    void escreveOPedidoNaOrdemDoCupom() throws Exception {
        // The ide and total elements are empty. Fields the fixture leaves out reach the printer as
        // empty strings, which show up as blanks in the expected calls.
        String xml = "<CFe><infCFe><ide/><emit><titulo>PEDIDO</titulo></emit>"
                + "<dest><CPF>123</CPF><xNome>Ana</xNome><xEndereco>Rua A</xEndereco></dest>"
                + "<det nItem=\"1\"><prod><cProd>789</cProd><xProd>Cafe</xProd><qCom>2</qCom><uCom>UN</uCom>"
                + "<vUnCom>5.00</vUnCom><vTotal>10.00</vTotal></prod></det>"
                + "<total/><pgto><fiscal.xml.cupom.MP><cMP>01</cMP><vMP>20.00</vMP></fiscal.xml.cupom.MP>"
                + "<vTroco>10.00</vTroco><vTotal>10.00</vTotal></pgto>"
                + "<pedido>42</pedido><datahora>01/01/2025 10:00</datahora><funcionario>Bia</funcionario>"
                + "</infCFe></CFe>";
        List<String> chamadas = new ArrayList<>();
        GenericPrinter printer = (GenericPrinter) Proxy.newProxyInstance(GenericPrinter.class.getClassLoader(),
                new Class<?>[] {GenericPrinter.class},
                (p, metodo, args) -> chamadas.add(metodo.getName() + Arrays.toString(args)));
        // The second argument becomes the title in the first call, next to the pedido number 42.
        new OrcamentoXmlParser(xml, "PEDIDO").ler(printer);
        assertEquals(List.of(
                "documento[PEDIDO, 42]",
                "item[789, Cafe, 2, UN, 5.00, 10.00, , , , ]",
                "total[10.00, , , ]",
                "pagamento[01, 20.00]",
                "troco[10.00]",
                "rodaPe[123, Bia, 01/01/2025 10:00, , Ana, Rua A, , ]"), chamadas);
    }
}
