/*
 * Payment result that starts cancelled. setValor stores an amount and marks it valid; cancelar
 * marks it cancelled again but keeps the amount.
 */
package core.pdv.pagamento;

import java.math.BigDecimal;

public class ResultadoPagamento {

    private BigDecimal valor;
    private boolean cancelado = true;

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
        this.cancelado = false;
    }

    public boolean isCancelado() {
        return cancelado;
    }

    public void cancelar() {
        this.cancelado = true;
    }
}
