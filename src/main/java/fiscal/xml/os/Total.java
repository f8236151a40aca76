/*
 * Holds the totals and payment amounts of a service order, each as the string passed to its
 * setter, with no parsing, rounding or checks. Nothing here ties the fields together: valorTotal
 * is not computed from valorBruto and desconto, and the payment fields are not checked to add up
 * to it.
 */
package fiscal.xml.os;

/**
 * Totais e formas de pagamento da ordem de servico.
 */
public class Total {

    private String valorTotal;
    private String dinheiro;
    private String cartaoCredito;
    private String cartaoDebito;
    private String cheque;
    private String pospago;
    private String valorBruto;
    private String desconto;
    /**
     * Also a plain string, so its date format is whatever the caller passes.
     */
    private String data;

    public void setValorTotal(String valorTotal) {
        this.valorTotal = valorTotal;
    }

    public void setDinheiro(String dinheiro) {
        this.dinheiro = dinheiro;
    }

    public void setCartaoCredito(String cartaoCredito) {
        this.cartaoCredito = cartaoCredito;
    }

    public void setCartaoDebito(String cartaoDebito) {
        this.cartaoDebito = cartaoDebito;
    }

    public void setCheque(String cheque) {
        this.cheque = cheque;
    }

    public void setPospago(String pospago) {
        this.pospago = pospago;
    }

    public void setValorBruto(String valorBruto) {
        this.valorBruto = valorBruto;
    }

    public void setDesconto(String desconto) {
        this.desconto = desconto;
    }

    public void setData(String data) {
        this.data = data;
    }
}
