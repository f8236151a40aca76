package core.pdv.pagamento;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Retorno da tela de pós-pago: o valor recebido a prazo, as parcelas e a observação. Só vale
 * quando confirmado; cancelado quando a tela foi fechada sem confirmar.
 */
public class ResultadoPospago {

    private boolean confirmado;
    private boolean cancelado;
    private BigDecimal valorRecebido;
    private ArrayList<ParcelaPospago> parcelas = new ArrayList<>();
    private String observacao;

    public boolean isConfirmado() {
        return confirmado;
    }

    public void setConfirmado(boolean confirmado) {
        this.confirmado = confirmado;
    }

    public boolean isCancelado() {
        return cancelado;
    }

    public void setCancelado(boolean cancelado) {
        this.cancelado = cancelado;
    }

    public BigDecimal getValorRecebido() {
        return valorRecebido;
    }

    public void setValorRecebido(BigDecimal valorRecebido) {
        this.valorRecebido = valorRecebido;
    }

    public ArrayList<ParcelaPospago> getParcelas() {
        return parcelas;
    }

    public void setParcelas(ArrayList<ParcelaPospago> parcelas) {
        this.parcelas = parcelas;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }
}
