/*
 * Loads a signed NF-e batch from the test resources and runs it through ValidaXmlNfe. The intact
 * batch passes the bundled schema, while the same batch without natOp is rejected with a message
 * naming the field.
 */
package fiscal.nfe;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ValidaXmlNfeTest {

    /** Lote de duas mercadorias como a emissao da NF-e o gerou e assinou (assinatura encurtada). */
    @Test
    void loteAssinadoPassaNoSchemaEmbarcadoELoteIncompletoNao() throws Exception {
        String lote;
        try (var entrada = getClass().getResourceAsStream("/fiscal/nfe/enviNFe-assinado.xml")) {
            lote = new String(entrada.readAllBytes(), StandardCharsets.UTF_8);
        }

        assertDoesNotThrow(() -> new ValidaXmlNfe().validaXmlEnvio(lote));

        // Only the first natOp element is removed, which leaves the batch incomplete.
        Exception erro = assertThrows(Exception.class,
                () -> new ValidaXmlNfe().validaXmlEnvio(lote.replaceFirst("<natOp>[^<]*</natOp>", "")));
        assertTrue(erro.getMessage().contains("natOp"), erro.getMessage());
    }
}
