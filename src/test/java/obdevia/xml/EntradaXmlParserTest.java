/*
 * Parses sample NF-e documents with EntradaXmlParser and checks the resulting EntradaXML. The main
 * test covers the header, supplier, freight and payment fields, the totals, the first item with
 * its taxes and lots, and the duplicates. Two further tests check that parse refuses a document
 * that is not a full NF-e and one carrying a DOCTYPE.
 */
package obdevia.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

class EntradaXmlParserTest {

    /**
     * One item of 2 boxes at 60.00 (120.00), with two lots, NVE and medicine data. The item has
     * ICMS, PIS, PIS-ST and IBS/CBS groups but no IPI. The totals have no IS value, and there are
     * two 60.00 duplicates.
     */
    private static final String NFE = """
            <?xml version="1.0" encoding="UTF-8"?>
            <nfeProc xmlns="http://www.portalfiscal.inf.br/nfe" versao="4.00"><NFe><infNFe Id="NFe35240112345678000190550010000000011000000010" versao="4.00">
            <ide><serie>1</serie><nNF>123</nNF><dhEmi>2024-01-10T10:00:00-03:00</dhEmi><dhSaiEnt>2024-01-11T08:00:00-03:00</dhSaiEnt></ide>
            <emit><CNPJ>12345678000190</CNPJ><xNome>DISTRIBUIDORA LTDA</xNome><xFant>DISTRIB</xFant>
            <enderEmit><xLgr>RUA A</xLgr><nro>10</nro><xBairro>CENTRO</xBairro><xMun>SAO PAULO</xMun><UF>SP</UF><CEP>01001000</CEP></enderEmit><IE>111111111111</IE></emit>
            <det nItem="1"><prod><cProd>A1</cProd><cEAN>7891234567895</cEAN><xProd>AMOXICILINA 500MG</xProd><NCM>30042099</NCM><NVE>AA0001</NVE>
            <CFOP>5102</CFOP><uCom>CX</uCom><qCom>2.0000</qCom><vUnCom>60.0000</vUnCom><vProd>120.00</vProd><qTrib>24</qTrib><vUnTrib>5.00</vUnTrib>
            <rastro><nLote>L1</nLote><qLote>1.000</qLote><dFab>2023-05-01</dFab><dVal>2025-05-01</dVal></rastro>
            <rastro><nLote>L2</nLote><qLote>1.000</qLote><dFab>2023-06-01</dFab><dVal>2025-06-01</dVal></rastro>
            <med><cProdANVISA>1234567890123</cProdANVISA><vPMC>80.00</vPMC></med></prod>
            <imposto><vTotTrib>10.00</vTotTrib><ICMS><ICMS00><orig>0</orig><CST>00</CST><modBC>3</modBC><vBC>120.00</vBC><pICMS>18.00</pICMS><vICMS>21.60</vICMS></ICMS00></ICMS>
            <PIS><PISAliq><CST>01</CST><vBC>120.00</vBC><pPIS>1.65</pPIS><vPIS>1.98</vPIS></PISAliq></PIS>
            <PISST><vBC>10.00</vBC><pPIS>1.00</pPIS><vPIS>0.10</vPIS></PISST>
            <IBSCBS><CST>000</CST><cClassTrib>000001</cClassTrib><gIBSCBS><vBC>120.00</vBC><gIBSUF><pIBSUF>0.10</pIBSUF><vIBSUF>0.12</vIBSUF></gIBSUF><vIBS>0.12</vIBS><gCBS><pCBS>0.90</pCBS><vCBS>1.08</vCBS></gCBS></gIBSCBS></IBSCBS>
            </imposto></det>
            <total><ICMSTot><vBC>120.00</vBC><vICMS>21.60</vICMS><vProd>120.00</vProd><vNF>120.00</vNF></ICMSTot>
            <IBSCBSTot><vBCIBSCBS>120.00</vBCIBSCBS><gIBS><vIBS>0.12</vIBS></gIBS><gCBS><vCBS>1.08</vCBS></gCBS></IBSCBSTot></total>
            <transp><modFrete>9</modFrete></transp>
            <cobr><dup><nDup>001</nDup><dVenc>2024-02-10</dVenc><vDup>60.00</vDup></dup><dup><nDup>002</nDup><dVenc>2024-03-10</dVenc><vDup>60.00</vDup></dup></cobr>
            <pag><detPag><indPag>1</indPag><tPag>15</tPag><vPag>120.00</vPag></detPag></pag>
            </infNFe></NFe></nfeProc>
            """;

    @Test
    void notaDoFornecedorViraEntradaComItensLotesTotaisEDuplicatas() throws Exception {
        EntradaXML entrada = new EntradaXmlParser().parse(NFE);

        // The access key is the infNFe Id without its NFe prefix.
        assertEquals("35240112345678000190550010000000011000000010", entrada.getChNFe());
        assertEquals("123", entrada.getnNF());
        // The emission date is kept as the raw XML text.
        assertEquals("2024-01-10T10:00:00-03:00", entrada.getDhEmi());
        // InsertObdeViaDAO le a data de saida/entrada como dd/MM/yyyy.
        assertEquals("11/01/2024", entrada.getDhSaiEnt());
        assertEquals("12345678000190", entrada.getCnpj());
        assertEquals("CENTRO", entrada.getBairro());
        // A missing address element yields null, not an empty string.
        assertNull(entrada.getComplemento());
        assertEquals("9", entrada.getModFrete());
        assertEquals("1", entrada.getIndPagConsolidado());
        // The original text is kept whole, XML declaration included.
        assertEquals(NFE, entrada.getXml());

        // assertEquals on BigDecimal also compares scale, so the totals keep the two decimals
        // written in the XML.
        assertEquals(new BigDecimal("120.00"), entrada.getvNF());
        assertEquals(new BigDecimal("21.60"), entrada.getvICMS());
        assertEquals(new BigDecimal("0.10"), entrada.getvPISST());
        assertEquals(new BigDecimal("1.08"), entrada.getvCbs());
        // The absent IS total stays null, while the absent item IPI below reads as zero.
        assertNull(entrada.getvIs());

        Produto item = entrada.get(0);
        assertEquals("A1", item.getCProd());
        assertEquals("1", item.getNumitem());
        // qCom is written as 2.0000, so compareTo is used to ignore scale.
        assertEquals(0, new BigDecimal("2").compareTo(item.getQuantidade()));
        // Equality at scale two shows the gross value is taken from vProd as written.
        assertEquals(new BigDecimal("120.00"), item.getValorBruto());
        assertEquals(List.of("AA0001"), item.getNves());
        assertEquals("00", item.getCstICMS());
        // modBC is read as an int.
        assertEquals(3, item.getModBC());
        assertEquals(new BigDecimal("21.60"), item.getvICMS());
        assertEquals("01", item.getCstPIS());
        assertEquals(new BigDecimal("1.98"), item.getvPIS());
        assertEquals("000001", item.getcClassTribIbsCbs());
        assertEquals(new BigDecimal("0.90"), item.getpCbs());
        // The whole IBSCBS fragment is kept as XML text alongside the parsed fields.
        assertTrue(item.getIbsCbsXml().contains("gIBSCBS"));
        assertEquals("1234567890123", item.getcProdANVISA());
        // Um item sem IPI mantem o zero do modelo.
        assertEquals(BigDecimal.ZERO, item.getvIPI());

        // Every rastro element becomes a Rastro in document order. The item's own lot number is
        // taken from the first one.
        assertEquals(2, item.getRastros().size());
        assertEquals(new Rastro("L2", new BigDecimal("1.000"), LocalDate.of(2023, 6, 1), LocalDate.of(2025, 6, 1)),
                item.getRastros().get(1));
        assertEquals("L1", item.getnLote());

        assertEquals(2, entrada.getListDup().size());
        assertEquals("002", entrada.getListDup().get(1).getnDup());
        // Duplicate values stay as strings.
        assertEquals("60.00", entrada.getListDup().get(1).getvDup());
    }

    @Test
    void documentoQueNaoEhNfeERecusado() {
        // A resNFe summary has the right namespace but no NFe, so parse must fail with
        // IOException.
        assertThrows(IOException.class, () -> new EntradaXmlParser().parse(
                "<resNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><chNFe>1</chNFe></resNFe>"));
    }

    @Test
    void xmlComDoctypeERecusado() {
        // A DOCTYPE declaring an external entity must make parse fail; any exception type is
        // accepted.
        assertThrows(Exception.class, () -> new EntradaXmlParser().parse(
                "<!DOCTYPE x [<!ENTITY e SYSTEM \"file:///etc/passwd\">]><NFe><infNFe>&e;</infNFe></NFe>"));
    }
}
