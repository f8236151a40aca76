/*
 * Checks how VersaoGratuitaEndpoint.jsonToConfiguracao reads the server's reply into a
 * VersaoGratuitaConfig. One test parses a full JSON object with nested ad and company blocks. The
 * other parses a bare boolean word.
 */
package administrativo.versaogratuita.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import administrativo.versaogratuita.model.VersaoGratuitaConfig;

import org.junit.jupiter.api.Test;

class VersaoGratuitaEndpointTest {

    private final VersaoGratuitaEndpoint endpoint = new VersaoGratuitaEndpoint();

    @Test
    void configuracaoGratisTrazDadosDaEmpresaEPropagandas() throws Exception {
        // The JSON includes "campoNovo", which has no matching field that the test reads, so
        // parsing must tolerate unknown keys and not fail on them.
        VersaoGratuitaConfig config = endpoint.jsonToConfiguracao("""
                {"gratis": true, "versao": 4, "statusSistema": 3, "campoNovo": 1,
                 "propaganda": {"arquivo": ["https://x.example/a.mp4"], "tempo": 5},
                 "dadosEmpresa": {"rsocial": "LOJA LTDA", "municipio": "CAMPINAS", "tel": "1932221111",
                                  "uf": "SP", "gerenciadoCrm": true}}
                """);
        assertTrue(config.isGratis());
        assertEquals(4, config.getVersao());
        // For this reply, with "statusSistema" 3 and "gratis" true, periodoTeste(true) must return
        // false.
        assertFalse(config.periodoTeste(true));
        assertEquals(5, config.getPropaganda().getTempo());
        assertEquals("LOJA LTDA", config.getDadosEmpresa().getRsocial());
        assertEquals("CAMPINAS", config.getDadosEmpresa().getMunicipio());
        assertEquals("1932221111", config.getDadosEmpresa().getTel());
        assertTrue(config.getDadosEmpresa().isGerenciadoCrm());
    }

    @Test
    void respostaFalseAbreVersaoNormal() throws Exception {
        // The reply is the word FALSE in capitals with surrounding spaces, not a JSON object, and
        // it must still parse to a non-free config.
        VersaoGratuitaConfig config = endpoint.jsonToConfiguracao(" FALSE ");
        assertFalse(config.isGratis());
        // A plain boolean reply carries no company block, so getDadosEmpresa stays null.
        assertNull(config.getDadosEmpresa());
    }
}
