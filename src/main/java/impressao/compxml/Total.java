/*
 * Write-only totals block for a receipt: amounts owed and paid per payment kind as formatted text,
 * plus a list of bank entries. No sums are computed here, so troco and valorTotal carry whatever
 * the caller set.
 */
package impressao.compxml;

import core.carrinho.model.ListBanco;

import java.util.List;

/**
 * Totais e formas de pagamento do comprovante, como texto já formatado pelo chamador.
 */
public class Total {

    private String devido;
    private String desconto;
    private String juros;
    private String multa;
    private String valorTotal;
    private String dinheiro;
    private String troco;
    private String cartao;
    private String cheque;
    private String pospago;
    private String creditoLoja;
    /**
     * The list is kept by reference, not copied, so changes the caller makes to it afterwards show
     * up when the object is serialized.
     */
    private List<ListBanco> listBanco;

    public void setDevido(String devido) {
        this.devido = devido;
    }

    public void setDesconto(String desconto) {
        this.desconto = desconto;
    }

    public void setJuros(String juros) {
        this.juros = juros;
    }

    public void setMulta(String multa) {
        this.multa = multa;
    }

    public void setValorTotal(String valorTotal) {
        this.valorTotal = valorTotal;
    }

    public void setDinheiro(String dinheiro) {
        this.dinheiro = dinheiro;
    }

    public void setTroco(String troco) {
        this.troco = troco;
    }

    public void setCartao(String cartao) {
        this.cartao = cartao;
    }

    public void setCheque(String cheque) {
        this.cheque = cheque;
    }

    public void setPospago(String pospago) {
        this.pospago = pospago;
    }

    public void setCreditoLoja(String creditoLoja) {
        this.creditoLoja = creditoLoja;
    }

    public void setListBanco(List<ListBanco> listBanco) {
        this.listBanco = listBanco;
    }
}
