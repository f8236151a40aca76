package fiscal.nfe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import fiscal.certificado.Certificado;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Carta de correção aceita (135): o procEvento guardado leva a correção e as condições de uso enviadas. */
class CartaCorrecaoNFeTest {

    private static final String CHAVE = "35240111222333000181550010000000011000000010";

    @Test
    void cartaAceitaGuardaProcEventoComXCorrecaoEXCondUso(@TempDir Path pasta) throws Exception {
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
            troca.sendResponseHeaders(200, corpo.length);
            troca.getResponseBody().write(corpo);
            troca.close();
        });
        sefaz.start();
        try {
            HttpServicoNfe servico = new HttpServicoNfe("SP", 0, false);
            servico.setRecepcaoEvento("http://localhost:" + sefaz.getAddress().getPort() + "/ws");

            Map retorno = new CartaCorrecaoNFe().CartaCorrecaoNFe(certificado(pasta), servico, CHAVE, "",
                    "ENDERECO DE ENTREGA CORRETO E RUA B, 20", "11222333000181", 1);

            assertEquals(true, retorno.get("nfeCancelada"));
            String xml = (String) retorno.get("xml");
            assertTrue(xml.contains("<descEvento>Carta de Correcao</descEvento><xCorrecao>ENDERECO DE ENTREGA CORRETO E RUA B, 20</xCorrecao>"
                    + "<xCondUso>A Carta de Correcao e disciplinada"), xml);
            assertFalse(xml.contains("<xJust>"), xml);
        } finally {
            sefaz.stop(0);
        }
    }

    /** Certificado A1 de teste, gerado pelo keytool. */
    private static Certificado certificado(Path pasta) throws Exception {
        Path pfx = pasta.resolve("a1.pfx");
        new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "a1", "-keyalg", "RSA", "-keysize", "2048", "-storetype", "PKCS12",
                "-dname", "CN=LOJA TESTE:11222333000181", "-keystore", pfx.toString(), "-storepass", "123456")
                .start().waitFor();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream entrada = Files.newInputStream(pfx)) {
            ks.load(entrada, "123456".toCharArray());
        }
        Certificado certificado = new Certificado();
        certificado.setKs(ks);
        certificado.setAlias("a1");
        certificado.setSenha("123456".toCharArray());
        return certificado;
    }
}
