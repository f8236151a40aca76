/*
 * Gzips a summary NF-e XML and encodes it in Base64, then decodes it with
 * ManifestoFuncao.gZipToXml and parses it with lerXMLResumido. The test checks that key, CNPJ,
 * name, issue date and value survive the round trip.
 */
package fiscal.nfe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

class MetodosTest {

    @Test
    void docZipDoResumoEDescompactadoELido() throws Exception {
        String resumo = "<resNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.01\"><chNFe>35240112345678000190550010000000011000000010</chNFe>"
                + "<CNPJ>12345678000190</CNPJ><xNome>FORNECEDOR</xNome><dhEmi>2024-01-10T10:00:00-03:00</dhEmi><vNF>150.25</vNF></resNFe>";
        // Compressed first, then Base64-encoded below, as gZipToXml expects.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zip)) {
            out.write(resumo.getBytes(StandardCharsets.UTF_8));
        }

        String xml = new Metodos.ManifestoFuncao().gZipToXml(Base64.getEncoder().encodeToString(zip.toByteArray()));
        Metodos.detalheXMLResumido detalhe = new Metodos.lerXMLManifesto().lerXMLResumido(xml);

        assertEquals("35240112345678000190550010000000011000000010", detalhe.getChave());
        assertEquals("12345678000190", detalhe.getCnpj());
        // The issuer's xNome is read into the fantasia field.
        assertEquals("FORNECEDOR", detalhe.getFantasia());
        assertEquals("2024-01-10T10:00:00-03:00", detalhe.getEmissao());
        // The value is parsed as a BigDecimal with scale 2, so equals matches 150.25 exactly.
        assertEquals(new BigDecimal("150.25"), detalhe.getvNf());
    }
}
