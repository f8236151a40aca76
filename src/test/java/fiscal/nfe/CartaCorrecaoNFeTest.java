/*
 * Sends a correction letter through CartaCorrecaoNFe to a local HttpServer that answers the event
 * web service with a fixed SOAP reply. The reply holds one retEvento with cStat 135 and a protocol
 * number. The test then checks the returned map and the stored XML, which must carry the
 * correction and usage text and no xJust.
 */
package fiscal.nfe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Carta de correção aceita (135): o procEvento guardado leva a correção e as condições de uso enviadas. */
class CartaCorrecaoNFeTest {

    private static final String CHAVE = "35240111222333000181550010000000011000000010";

    @Test
    void cartaAceitaGuardaProcEventoComXCorrecaoEXCondUso(@TempDir Path pasta) throws Exception {
        // Port 0 lets the system pick a free port, read back when the service URL is built.
        HttpServer sefaz = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        sefaz.createContext("/ws", troca -> {
            byte[] corpo = ("<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>"
                    + "<nfeResultMsg xmlns=\"http://www.portalfiscal.inf.br/nfe/wsdl/NFeRecepcaoEvento4\">"
                    + "<retEnvEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\"><idLote>1</idLote>"
                    + "<tpAmb>2</tpAmb><verAplic>T</verAplic><cOrgao>35</cOrgao><cStat>128</cStat><xMotivo>Lote de Evento Processado</xMotivo>"
                    + "<retEvento versao=\"1.00\"><infEvento><tpAmb>2</tpAmb><verAplic>T</verAplic><cOrgao>35</cOrgao><cStat>135</cStat>"
                    + "<xMotivo>Evento registrado e vinculado a NF-e</xMotivo><chNFe>" + CHAVE + "</chNFe><tpEvento>110110</tpEvento>"
                    + "<xEvento>Carta de Correcao</xEvento><nSeqEvento>1</nSeqEvento><dhRegEvento>2024-01-10T10:00:00-03:00</dhRegEvento>"
                    + "<nProt>135240000000001</nProt></infEvento></retEvento></retEnvEvento></nfeResultMsg></soap12:Body></soap12:Envelope>")
                    .getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 body, not the character count of the text.
            troca.sendResponseHeaders(200, corpo.length);
            troca.getResponseBody().write(corpo);
            troca.close();
        });
        sefaz.start();
        try {
            // The state-based default URL is replaced so that the event request goes to the local
            // server.
            HttpServicoNfe servico = new HttpServicoNfe("SP", 0, false);
            servico.setRecepcaoEvento("http://localhost:" + sefaz.getAddress().getPort() + "/ws");

            // Uses the test certificate built by EnviarNFCeTest and the same CNPJ that the
            // certificate's CN carries.
            Map retorno = new CartaCorrecaoNFe().CartaCorrecaoNFe(EnviarNFCeTest.certificadoA1(pasta), servico, CHAVE, "",
                    "ENDERECO DE ENTREGA CORRETO E RUA B, 20", "11222333000181", 1);

            // An accepted correction is reported under the key nfeCancelada.
            assertEquals(true, retorno.get("nfeCancelada"));
            String xml = (String) retorno.get("xml");
            // descEvento, xCorrecao and xCondUso must appear next to each other in that order, as
            // DetEvento's propOrder gives them.
            assertTrue(xml.contains("<descEvento>Carta de Correcao</descEvento><xCorrecao>ENDERECO DE ENTREGA CORRETO E RUA B, 20</xCorrecao>"
                    + "<xCondUso>A Carta de Correcao e disciplinada"), xml);
            // xJust is never set for a correction, so the element must be absent.
            assertFalse(xml.contains("<xJust>"), xml);
        } finally {
            // Zero means the server stops without waiting for open exchanges.
            sefaz.stop(0);
        }
    }
}
