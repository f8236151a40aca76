/*
 * Exports an NF-e that has no authorization protocol through NfeDanfeService and checks both
 * outputs in a temporary folder: the XML file must equal the input, and the DANFE PDF must be one
 * page holding the issuer, both items, the total and the no-fiscal-value mark.
 */
package financeiro.nfc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import financeiro.nfc.model.NfeDocumentoImpressao;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NfeDanfeServiceTest {

    /**
     * Used as the base name of both exported files.
     */
    private static final String CHAVE = "35240112345678000195550010000001231000001234";

    /** NF-e ainda sem protocolo (espelho): o servico a embrulha em nfeProc antes de encher o DANFE. */
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe Id=\"NFe" + CHAVE + "\" versao=\"4.00\">"
            + "<ide><natOp>VENDA DE MERCADORIA</natOp><serie>1</serie><nNF>123</nNF>"
            + "<dhEmi>2024-01-15T10:20:00-03:00</dhEmi><tpNF>1</tpNF><tpAmb>2</tpAmb></ide>"
            + "<emit><CNPJ>12345678000195</CNPJ><xNome>LOJA EXEMPLO LTDA</xNome><IE>111111111111</IE></emit>"
            + "<dest><CPF>12345678909</CPF><xNome>JOSE DA SILVA</xNome></dest>"
            + "<det nItem=\"1\"><prod><cProd>001</cProd><xProd>CANETA AZUL</xProd><NCM>96081000</NCM><CFOP>5102</CFOP>"
            + "<uCom>UN</uCom><qCom>2.0000</qCom><vUnCom>1.50</vUnCom><vProd>3.00</vProd></prod>"
            + "<imposto><ICMS><ICMS00><orig>0</orig><CST>00</CST><vBC>3.00</vBC><pICMS>18.00</pICMS><vICMS>0.54</vICMS></ICMS00></ICMS></imposto></det>"
            + "<det nItem=\"2\"><prod><cProd>002</cProd><xProd>CADERNO</xProd><NCM>48202000</NCM><CFOP>5102</CFOP>"
            + "<uCom>UN</uCom><qCom>1.0000</qCom><vUnCom>12.90</vUnCom><vProd>12.90</vProd></prod>"
            + "<imposto><ICMS><ICMSSN102><orig>0</orig><CSOSN>102</CSOSN></ICMSSN102></ICMS></imposto></det>"
            + "<total><ICMSTot><vBC>3.00</vBC><vICMS>0.54</vICMS><vProd>15.90</vProd><vNF>15.90</vNF></ICMSTot></total>"
            + "</infNFe></NFe>";

    @Test
    void exportaXmlEDanfeComUmaLinhaPorItem(@TempDir Path pasta) throws Exception {
        // An empty list is passed for the document's extra list, so only the note itself is
        // exported.
        new NfeDanfeService().exportarDocumento(new NfeDocumentoImpressao(1, CHAVE, XML, List.of()), pasta.toFile(), false);

        // The exported XML is the input unchanged; the nfeProc wrapping only feeds the DANFE.
        assertEquals(XML, Files.readString(pasta.resolve(CHAVE + ".xml")));
        File pdf = pasta.resolve(CHAVE + ".pdf").toFile();
        PdfReader leitor = new PdfReader(pdf.getAbsolutePath());
        try {
            // Two items fit on a single page.
            assertEquals(1, leitor.getNumberOfPages());
            String texto = new PdfTextExtractor(leitor).getTextFromPage(1);
            assertTrue(texto.contains("LOJA EXEMPLO LTDA"), texto);
            assertTrue(texto.contains("CANETA AZUL") && texto.contains("CADERNO"), texto);
            // The total 15.90 (3.00 + 12.90) is printed with a decimal comma.
            assertTrue(texto.contains("15,90"), texto);
            assertTrue(texto.contains("SEM VALOR FISCAL"), texto);
        } finally {
            leitor.close();
        }
    }
}
