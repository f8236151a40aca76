/*
 * Checks that CreditoLojaDAO.validarCliente accepts a store credit tied to exactly one of its two
 * client ids, treating null and zero alike as absent, and throws SQLException when both ids or
 * neither are set.
 */
package cadastro.creditoloja.dao;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class CreditoLojaDAOTest {

    @Test
    void creditoExigeExatamenteUmCliente() {
        assertDoesNotThrow(() -> CreditoLojaDAO.validarCliente(1000001, null));
        assertDoesNotThrow(() -> CreditoLojaDAO.validarCliente(0, 2000001));
        assertThrows(SQLException.class, () -> CreditoLojaDAO.validarCliente(1000001, 2000001));
        assertThrows(SQLException.class, () -> CreditoLojaDAO.validarCliente(null, 0));
    }
}
