/*
 * Holds a client's id, type, credit limit and credit already used, all fixed at construction. A
 * null type becomes NAO_IDENTIFICADO and null amounts become zero, so the getters and
 * creditoDisponivel never meet null.
 */
package cadastro.os.PagarOs.model;

import java.math.BigDecimal;

public class ClienteCredito {
    private final String idCliente;
    private final TipoCliente tipoCliente;
    private final BigDecimal limiteCredito;
    private final BigDecimal credito;

    public ClienteCredito(String idCliente, TipoCliente tipoCliente, BigDecimal limiteCredito, BigDecimal credito) {
        this.idCliente = idCliente;
        this.tipoCliente = tipoCliente == null ? TipoCliente.NAO_IDENTIFICADO : tipoCliente;
        this.limiteCredito = valor(limiteCredito);
        this.credito = valor(credito);
    }

    public static ClienteCredito naoIdentificado(String idCliente) {
        return new ClienteCredito(idCliente, TipoCliente.NAO_IDENTIFICADO, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    public String getIdCliente() {
        return idCliente;
    }

    public TipoCliente getTipoCliente() {
        return tipoCliente;
    }

    public BigDecimal getLimiteCredito() {
        return limiteCredito;
    }

    public BigDecimal getCredito() {
        return credito;
    }

    /**
     * True for PF and PJ. False for clients built by naoIdentificado or given a null type.
     */
    public boolean temClientePospago() {
        return tipoCliente != TipoCliente.NAO_IDENTIFICADO;
    }

    /**
     * Limit minus used credit minus the post-paid amount already taken, e.g. 1000 - 300 - 200 =
     * 500. A null pgPospago counts as zero, and the result can go negative.
     */
    public BigDecimal creditoDisponivel(BigDecimal pgPospago) {
        return limiteCredito.subtract(credito).subtract(valor(pgPospago));
    }

    private static BigDecimal valor(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }
}
