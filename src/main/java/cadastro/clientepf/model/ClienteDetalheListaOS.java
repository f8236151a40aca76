/*
 * Holds one service order's id, timestamp, amount and status as a row of a customer's history
 * list, with no logic of its own.
 */
package cadastro.clientepf.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Ordem de serviço de um cliente na aba de histórico do cadastro.
 */
public class ClienteDetalheListaOS {
    private int idOS;
    private LocalDateTime datahora;
    /**
     * BigDecimal keeps the amount's exact decimal scale. Like datahora and status, it is null
     * until set.
     */
    private BigDecimal valor;
    private String status;

    public int getIdOS() {
        return idOS;
    }

    public void setIdOS(int idOS) {
        this.idOS = idOS;
    }

    public LocalDateTime getDatahora() {
        return datahora;
    }

    public void setDatahora(LocalDateTime datahora) {
        this.datahora = datahora;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
