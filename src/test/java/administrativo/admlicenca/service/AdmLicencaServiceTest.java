/*
 * Tests AdmLicencaService. The first test expects salvarChaveManual to return false for one id and
 * key pair and to throw for a non-numeric id; it also expects isAtalhoCliente to accept " cliente
 * " and reject "Cliente". The second test expects assinarPlano to throw when the context holds no
 * token.
 */
package administrativo.admlicenca.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import administrativo.AdministrativoContext;

import org.junit.jupiter.api.Test;

class AdmLicencaServiceTest {

    private final AdmLicencaService service = new AdmLicencaService();

    @Test
    void chaveManualQueNaoConfereComOIdNaoEGravada() throws Exception {
        assertFalse(service.salvarChaveManual("010120301", "14032024123"));
        assertThrows(Exception.class, () -> service.salvarChaveManual("abc", "14032024123"));
        assertTrue(service.isAtalhoCliente(" cliente "));
        assertFalse(service.isAtalhoCliente("Cliente"));
    }

    @Test
    void assinaturaDePlanoSemTokenERecusada() {
        String token = AdministrativoContext.token;
        // The token is static and shared, so it is replaced only for this test. finally restores
        // it even when the assertion fails, so later tests in the same JVM still see the original
        // value.
        AdministrativoContext.token = "SEM TOKEN";
        try {
            assertThrows(Exception.class, () -> service.assinarPlano(10, "01/01/2030"));
        } finally {
            AdministrativoContext.token = token;
        }
    }
}
