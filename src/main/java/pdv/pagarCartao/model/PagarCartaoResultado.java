/*
 * Immutable result of a card payment. It records whether the payment was confirmed, the amount,
 * the card data as both a ListCartaoXML and a list of ListCartao, the debit flag, the parcela
 * count and the refeicao flag. Every field is final and set once in the constructor, and the
 * getters return exactly what was stored, including the list reference.
 */
package pdv.pagarCartao.model;

import core.carrinho.model.ListCartao;
import core.carrinho.model.ListCartaoXML;

import java.math.BigDecimal;
import java.util.ArrayList;

public class PagarCartaoResultado
{

  private final boolean confirmado;
  private final BigDecimal valor;
  private final ListCartaoXML cartaoList;
  private final ArrayList<ListCartao> listaCartao;
  private final boolean debito;
  private final int parcela;
  private final boolean refeicao;

  /**
   * Builds the unconfirmed result: the amount and both card collections are null, parcela is 0 and
   * both flags are false, so callers must check isConfirmado before reading getValor.
   */
  public static PagarCartaoResultado cancelado()
  {
    return new PagarCartaoResultado(false, null, null, null, false, 0, false);
  }

  public PagarCartaoResultado(boolean confirmado, BigDecimal valor, ListCartaoXML cartaoList,
          ArrayList<ListCartao> listaCartao, boolean debito, int parcela, boolean refeicao)
  {
    this.confirmado = confirmado;
    this.valor = valor;
    this.cartaoList = cartaoList;
    this.listaCartao = listaCartao;
    this.debito = debito;
    this.parcela = parcela;
    this.refeicao = refeicao;
  }

  public boolean isConfirmado()
  {
    return confirmado;
  }

  public BigDecimal getValor()
  {
    return valor;
  }

  public ListCartaoXML getCartaoList()
  {
    return cartaoList;
  }

  public ArrayList<ListCartao> getListaCartao()
  {
    return listaCartao;
  }

  public boolean isDebito()
  {
    return debito;
  }

  public int getParcela()
  {
    return parcela;
  }

  public boolean isRefeicao()
  {
    return refeicao;
  }
}
