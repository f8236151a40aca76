/*
 * Checks that EscolhaWelvivio.lerLojas turns "name = database" lines into an insertion-ordered map
 * with trimmed parts. It skips blank lines and uses a line without "=" as both name and database.
 */
package welvivio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EscolhaWelvivioTest {

    @Test
    void lerLojasUsaNomeEBancoDeCadaLinha() {
        Map<String, String> lojas = EscolhaWelvivio.lerLojas(List.of(" Loja Centro = bd_centro ", "", "bd_filial"));

        assertEquals(List.of("Loja Centro", "bd_filial"), List.copyOf(lojas.keySet()));
        assertEquals("bd_centro", lojas.get("Loja Centro"));
        assertEquals("bd_filial", lojas.get("bd_filial"));
    }
}
