/*
 * Tests the legacy receipt reader used when a duplicate payment is reversed. A receipt is built
 * and serialized the way the duplicate payment screen saves it, then ComprovanteRecebimentoLegado
 * parses its duplicates, totals and bank entries, checks them against a Recebimento and can write
 * a reopening XML for a single duplicate. The last test covers the parsing of the stored id list
 * and the choice of customer column.
 */
package financeiro.duplicatas.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import core.carrinho.model.ListBanco;

import impressao.compxml.Comprovante;
import impressao.compxml.Dup;
import impressao.compxml.Total;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.Test;

class ComprovanteRecebimentoLegadoTest {

    /** Comprovante gravado como a baixa de duplicatas grava: XStream sem a declaracao XML. */
    private static String comprovante() {
        Comprovante c = new Comprovante();
        // Duplicate 11 comes before 10, so key order can be checked; 60.00 + 40.00 = 100.00.
        for (String[] d : new String[][]{{"11", "60.00"}, {"10", "40.00"}}) {
            Dup dup = new Dup();
            dup.setNDuplicata(d[0]);
            dup.setValor(d[1]);
            c.addDup(dup);
        }
        Total total = new Total();
        // Cash 50.00 less 10.00 change is 40.00; with 30.00 pospago and 20.00 by bank, the
        // payments cover the 100.00 of the duplicates.
        total.setDinheiro("50.00");
        total.setTroco("10.00");
        total.setCartao("0");
        total.setPospago("30.00");
        total.setCreditoLoja("0");
        ListBanco banco = new ListBanco();
        banco.setValor(new BigDecimal("20.00"));
        banco.setBanco("INTER");
        banco.setData(new java.util.Date());
        total.setListBanco(new java.util.ArrayList<>(List.of(banco)));
        c.addTotal(total);
        // The declaration is stripped because the stored receipts are saved without it.
        return new XStream(new StaxDriver()).toXML(c).replace("<?xml version='1.0' encoding='UTF-8'?>", "");
    }

    /**
     * Only the cash amount changes between calls; the id list "11, 10, " repeats the receipt's
     * duplicates in the same order.
     */
    private static EstornoRecebimentoDuplicataDAO.Recebimento recebimento(String xml, String dinheiro) {
        return new EstornoRecebimentoDuplicataDAO.Recebimento(1000001, "11, 10, ", xml, new BigDecimal(dinheiro),
                BigDecimal.ZERO, new BigDecimal("20.00"), new BigDecimal("30.00"), BigDecimal.ZERO,
                new BigDecimal("100.00"), null, 1, null);
    }

    @Test
    void leDuplicatasTotaisEBancosDoComprovante() throws SQLException {
        String xml = comprovante();
        ComprovanteRecebimentoLegado legado = new ComprovanteRecebimentoLegado(xml);

        // The map keeps the receipt order 11, 10 instead of sorting the ids.
        assertEquals(List.of(11, 10), List.copyOf(legado.duplicatas.keySet()));
        assertEquals(new BigDecimal("40.00"), legado.duplicatas.get(10));
        // 40.00 cash, the net of 50.00 cash and 10.00 change, agrees with the receipt; 50.00 does
        // not and is rejected.
        legado.conferirTotais(recebimento(xml, "40.00"));
        assertThrows(SQLException.class, () -> legado.conferirTotais(recebimento(xml, "50.00")));
        assertEquals(1, legado.bancos().size());
        assertEquals(new BigDecimal("20.00"), ComprovanteRecebimentoLegado.numero(legado.bancos().get(0), "valor"));
        assertEquals("INTER", ComprovanteRecebimentoLegado.texto(legado.bancos().get(0), "banco"));
        // Malformed XML is reported as an SQLException, the same type the reversal code already
        // handles.
        assertThrows(SQLException.class, () -> new ComprovanteRecebimentoLegado("<nao-e-xml"));
    }

    @Test
    void xmlDaDuplicataReabertaTemSoEssaDuplicata() throws SQLException {
        ComprovanteRecebimentoLegado legado = new ComprovanteRecebimentoLegado(comprovante());

        // Only duplicate 10 is reopened; the due date is given as a SQL date and must come out as
        // dd/MM/yyyy.
        String xml = legado.xmlReabertura(10, new BigDecimal("40.00"), Date.valueOf("2025-02-10"), "1/2",
                "REF. PEDIDO 7", Timestamp.valueOf("2025-01-05 09:30:00"), "Saldo recomposto");

        ComprovanteRecebimentoLegado reaberta = new ComprovanteRecebimentoLegado(xml);
        assertEquals(List.of(10), List.copyOf(reaberta.duplicatas.keySet()));
        assertTrue(xml.startsWith("<impressao.compxml.Comprovante>"), xml);
        assertTrue(xml.contains("<DataVencimento>10/02/2025</DataVencimento>"), xml);
        assertTrue(xml.contains("<numeroDuplicataRec>10</numeroDuplicataRec>"), xml);
        assertTrue(xml.contains("<observacao>Saldo recomposto</observacao>"), xml);
        // The reopening XML carries no payment totals, only the reopened duplicate.
        assertTrue(!xml.contains("<total>"), xml);
    }

    @Test
    void listaDeDuplicatasDoRecebimento() throws SQLException {
        // Ids come back sorted, and a trailing comma and spaces are tolerated; a repeated id, an
        // empty list or a non-numeric entry each throw.
        assertEquals(List.of(10, 11, 12), IntegridadeRecebimentoDuplicata.ids("12, 10, 11, "));
        assertEquals(List.of(7), IntegridadeRecebimentoDuplicata.ids("7,"));
        assertThrows(SQLException.class, () -> IntegridadeRecebimentoDuplicata.ids("10,10,"));
        assertThrows(SQLException.class, () -> IntegridadeRecebimentoDuplicata.ids(" , "));
        assertThrows(SQLException.class, () -> IntegridadeRecebimentoDuplicata.ids("10, x"));
        // The customer column is chosen from the id: 2000005 maps to id_clientepj, while 5 is
        // rejected.
        assertEquals("id_clientepj", IntegridadeRecebimentoDuplicata.colunaCliente(2000005));
        assertThrows(SQLException.class, () -> IntegridadeRecebimentoDuplicata.colunaCliente(5));
    }
}
