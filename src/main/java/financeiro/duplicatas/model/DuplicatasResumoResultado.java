/*
 * Summarises client debts as a list of per-client rows plus counters and money totals that the
 * caller sets. The counters and totals are stored, not computed from the list, so the caller must
 * keep them consistent with it. Only getTotalClientes derives from the list. Money setters map
 * null to zero, and resumoSimples is stored as given.
 */
package financeiro.duplicatas.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DuplicatasResumoResultado {
    private final List<ResumoClienteDebitoModel> clientes = new ArrayList<>();
    /**
     * Both counts default to 0, and their setters overwrite them rather than increment them.
     */
    private int clientesEmDia;
    private int clientesComPendencia;
    private BigDecimal duplicatasAVencer = BigDecimal.ZERO;
    private BigDecimal duplicatasVencidas = BigDecimal.ZERO;
    private BigDecimal totalDebito = BigDecimal.ZERO;
    private boolean resumoSimples;

    public List<ResumoClienteDebitoModel> getClientes() {
        return clientes;
    }

    public void addCliente(ResumoClienteDebitoModel cliente) {
        clientes.add(cliente);
    }

    public int getClientesEmDia() {
        return clientesEmDia;
    }

    public void setClientesEmDia(int clientesEmDia) {
        this.clientesEmDia = clientesEmDia;
    }

    public int getClientesComPendencia() {
        return clientesComPendencia;
    }

    public void setClientesComPendencia(int clientesComPendencia) {
        this.clientesComPendencia = clientesComPendencia;
    }

    /**
     * Returns the list size, so two rows added for the same client count twice. clientesEmDia plus
     * clientesComPendencia is not forced to equal this number.
     */
    public int getTotalClientes() {
        return clientes.size();
    }

    public BigDecimal getDuplicatasAVencer() {
        return duplicatasAVencer;
    }

    public void setDuplicatasAVencer(BigDecimal duplicatasAVencer) {
        this.duplicatasAVencer = nuloZero(duplicatasAVencer);
    }

    public BigDecimal getDuplicatasVencidas() {
        return duplicatasVencidas;
    }

    public void setDuplicatasVencidas(BigDecimal duplicatasVencidas) {
        this.duplicatasVencidas = nuloZero(duplicatasVencidas);
    }

    public BigDecimal getTotalDebito() {
        return totalDebito;
    }

    public void setTotalDebito(BigDecimal totalDebito) {
        this.totalDebito = nuloZero(totalDebito);
    }

    public boolean isResumoSimples() {
        return resumoSimples;
    }

    public void setResumoSimples(boolean resumoSimples) {
        this.resumoSimples = resumoSimples;
    }

    private static BigDecimal nuloZero(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }
}
