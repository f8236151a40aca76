package core.pdv.pagamento;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Retorno da tela de pagamento em banco (transferência, PIX, cheque): valor, banco, data e
 * observação, ou cancelado quando a tela foi fechada sem confirmar.
 */
public class PagarBancoRetorno {

    private BigDecimal valor;
    private String banco;
    private LocalDate data;
    private String observacao;
    private boolean cancelado;

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public String getBanco() {
        return banco;
    }

    public void setBanco(String banco) {
        this.banco = banco;
    }

    public LocalDate getData() {
        return data;
    }

    public void setData(LocalDate data) {
        this.data = data;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public boolean isCancelado() {
        return cancelado;
    }

    public void setCancelado(boolean cancelado) {
        this.cancelado = cancelado;
    }
}
