/*
 * Returns a customer's store-credit balance, PF or PJ, by passing the id straight to its own
 * CreditoLojaDAO; any SQLException reaches the caller unchanged.
 */
package cadastro.creditoloja.service;

import cadastro.creditoloja.dao.CreditoLojaDAO;

import java.math.BigDecimal;
import java.sql.SQLException;

public class CreditoLojaService {
    private final CreditoLojaDAO dao = new CreditoLojaDAO();

    public BigDecimal saldoClientePf(int idClientePf) throws SQLException {
        return dao.saldoClientePf(idClientePf);
    }

    public BigDecimal saldoClientePj(int idClientePj) throws SQLException {
        return dao.saldoClientePj(idClientePj);
    }
}
