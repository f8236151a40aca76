/*
 * Plain holder for one order line of a cash closing, as returned by the service's
 * carregarPedidosSomaValor and carregarPedidosStatus. Unlike the other models, its time is a
 * java.sql.Timestamp rather than a LocalDateTime, so callers must convert it before use with
 * LocalDateTime-based columns. The ids are kept as Strings, except the credit-card one. The
 * accessors do no validation.
 */
package relatorio.fechamentocaixa.model;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class RelatorioFechamentoCxPedidoObjeto {
    private String idPedido;
    private Timestamp dataHora;
    private BigDecimal somaValor;
    private BigDecimal valor;
    private String idOpcaoPg;
    private String idOs;
    /**
     * Primitive int, so an unset value reads as 0 rather than null; this id can be passed to the
     * service's indexCartaoCredito.
     */
    private int idCartaoCredito;

    public String getIdPedido() {
        return idPedido;
    }

    public void setIdPedido(String idPedido) {
        this.idPedido = idPedido;
    }

    public Timestamp getDataHora() {
        return dataHora;
    }

    public void setDataHora(Timestamp dataHora) {
        this.dataHora = dataHora;
    }

    public BigDecimal getSomaValor() {
        return somaValor;
    }

    public void setSomaValor(BigDecimal somaValor) {
        this.somaValor = somaValor;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public String getIdOpcaoPg() {
        return idOpcaoPg;
    }

    public void setIdOpcaoPg(String idOpcaoPg) {
        this.idOpcaoPg = idOpcaoPg;
    }

    public String getIdOs() {
        return idOs;
    }

    public void setIdOs(String idOs) {
        this.idOs = idOs;
    }

    public int getIdCartaoCredito() {
        return idCartaoCredito;
    }

    public void setIdCartaoCredito(int idCartaoCredito) {
        this.idCartaoCredito = idCartaoCredito;
    }
}
