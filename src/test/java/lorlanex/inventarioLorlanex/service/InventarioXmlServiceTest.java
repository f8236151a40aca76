/*
 * Tests the LORLANEX inventory XML generation in three ways. The first test builds an inventory
 * with one medicine and checks the document header and the layout of its medicine entry. The
 * second checks that an inventory carrying a load error is refused. The third marshals the empty
 * roots from ObjectFactory with JAXB and checks their namespace.
 */
package lorlanex.inventarioLorlanex.service;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.time.LocalDate;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;

import org.junit.jupiter.api.Test;

import lorlanex.inventarioLorlanex.model.InventarioLorlanexObj;
import lorlanex.inventarioLorlanex.model.InventarioLorlanexResult;
import schema.lorlanex.CtMsgInventario;
import schema.lorlanex.CtMsgMovimentacao;
import schema.lorlanex.ObjectFactory;

class InventarioXmlServiceTest {

    /**
     * Only the batch varies between calls, so each test controls the lot text while the other
     * fields stay fixed.
     */
    private static InventarioLorlanexObj medicamento(String lote) {
        InventarioLorlanexObj item = new InventarioLorlanexObj();
        item.setTipo("Medicamento");
        item.setClasseTerapeutica("Antimicrobiano");
        item.setProduto("AMOXICILINA 500MG");
        item.setCodigoProduto("1234567890123");
        item.setLote(lote);
        item.setQuantidade(new BigDecimal("10"));
        item.setUnidadeComercial("CX");
        return item;
    }

    @Test
    void inventarioGeraMensagemComMedicamentoNaOrdemDoLeiaute() throws Exception {
        InventarioLorlanexResult inventario = new InventarioLorlanexResult();
        inventario.setCnpj("11222333000181");
        // The lot is given in lowercase here ("l1"), while the assertion below expects "L1", so
        // the generated message must upper-case it.
        inventario.getLista().add(medicamento("l1"));

        String xml = new InventarioXmlService().gerar(inventario, LocalDate.of(2024, 1, 31), "52998224725");

        // The output must start with the iso-8859-1 declaration followed directly by the
        // mensagemLORLANEXInventario root, with nothing between them.
        assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?><mensagemLORLANEXInventario"), xml);
        // Expected mapping: "Antimicrobiano" becomes classeTerapeutica 1 and "CX" becomes
        // unidadeMedida 1. The product code goes into registroMSMedicamento and the quantity 10 is
        // written without decimals. Elements must appear in exactly this order.
        assertTrue(xml.contains("<medicamentoEntrada><classeTerapeutica>1</classeTerapeutica>"
                + "<registroMSMedicamento>1234567890123</registroMSMedicamento>"
                + "<numeroLoteMedicamento>L1</numeroLoteMedicamento>"
                + "<quantidadeMedicamento>10</quantidadeMedicamento>"
                + "<unidadeMedidaMedicamento>1</unidadeMedidaMedicamento></medicamentoEntrada>"), xml);
    }

    @Test
    void erroDoCarregamentoImpedeAGeracao() {
        InventarioLorlanexResult inventario = new InventarioLorlanexResult();
        inventario.setCnpj("11222333000181");
        inventario.getLista().add(medicamento("L1"));
        // The item itself is valid. Setting only the error message is enough to make gerar throw.
        inventario.setErroMensagem("Existem produtos com tipo ou classe LORLANEX inválidos.");

        assertThrows(IllegalArgumentException.class,
                () -> new InventarioXmlService().gerar(inventario, LocalDate.of(2024, 1, 31), "52998224725"));
    }

    @Test
    void raizDaFabricaFicaNoNamespaceDoEsquemaLorlanex() throws Exception {
        ObjectFactory fabrica = new ObjectFactory();
        // Each root is marshalled with an empty body; one is the inventory message and one is the
        // movement message.
        for (JAXBElement<?> raiz : new JAXBElement<?>[] {fabrica.createCtMsgInventario(new CtMsgInventario()),
                fabrica.createCtMsgMovimentacao(new CtMsgMovimentacao())}) {
            StringWriter xml = new StringWriter();
            JAXBContext.newInstance(raiz.getDeclaredType()).createMarshaller().marshal(raiz, xml);
            // The root's local name must carry urn:lorlanex-schema as its default namespace, not a
            // prefixed one.
            assertTrue(xml.toString().contains("<" + raiz.getName().getLocalPart() + " xmlns=\"urn:lorlanex-schema\""), xml.toString());
        }
    }
}
