/*
 * Immutable result of a card payment request, as returned by solicitarCartao. Every field is final
 * and set once by the constructor, and each getter returns the stored value, including the same
 * list objects that were passed in. A confirmed result carries the amount, the card lists, the
 * debito and refeicao flags and the parcela count; a cancelled one comes from cancelado().
 */
package core.pdv.pagamento;

import core.carrinho.model.ListCartao;
import core.carrinho.model.ListCartaoXML;

import java.math.BigDecimal;
import java.util.ArrayList;

public class PagarCartaoResultado {

    private final boolean confirmado;
    private final BigDecimal valor;
    private final ListCartaoXML cartaoList;
    private final ArrayList<ListCartao> listaCartao;
    private final boolean debito;
    private final int parcela;
    private final boolean refeicao;

    /**
     * Cancelled result: confirmado false, null amount and lists, parcela 0. Callers must check
     * isConfirmado before reading getValor or the lists.
     */
    public static PagarCartaoResultado cancelado() {
        return new PagarCartaoResultado(false, null, null, null, false, 0, false);
    }

    public PagarCartaoResultado(boolean confirmado, BigDecimal valor,
                                ListCartaoXML cartaoList, ArrayList<ListCartao> listaCartao,
                                boolean debito, int parcela, boolean refeicao) {
        this.confirmado = confirmado;
        this.valor = valor;
        this.cartaoList = cartaoList;
        this.listaCartao = listaCartao;
        this.debito = debito;
        this.parcela = parcela;
        this.refeicao = refeicao;
    }

    public boolean isConfirmado() {
        return confirmado;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public ListCartaoXML getCartaoList() {
        return cartaoList;
    }

    public ArrayList<ListCartao> getListaCartao() {
        return listaCartao;
    }

    public boolean isDebito() {
        return debito;
    }

    public int getParcela() {
        return parcela;
    }

    public boolean isRefeicao() {
        return refeicao;
    }
}
