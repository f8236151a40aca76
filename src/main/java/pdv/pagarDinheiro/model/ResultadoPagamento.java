/*
 * Mutable outcome shared between a payment dialog and its caller. It starts cancelled with a null
 * value; setValor marks it accepted, and cancelar flips it back while keeping the stored value.
 */
package pdv.pagarDinheiro.model;

import java.math.BigDecimal;

// Representa o resultado simples de uma janela de pagamento.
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
