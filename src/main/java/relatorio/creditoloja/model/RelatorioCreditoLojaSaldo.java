/*
 * Holds one customer's shop-credit balance row as read by the DAO, with both possible customer
 * ids.
 */
package relatorio.creditoloja.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public record RelatorioCreditoLojaSaldo(
        Integer idClientePf,
        Integer idClientePj,
        String cliente,
        String documento,
        BigDecimal saldo,
        LocalDateTime ultimaMovimentacao) {

    /**
     * Returns "PJ" whenever idClientePf is null, whatever idClientePj holds.
     */
    public String tipoCliente() {
        return idClientePf != null ? "PF" : "PJ";
    }
}
