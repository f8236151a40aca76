/*
 * Accumulates report totals: one summed valor per payment bucket, overall gross, fee and net sums,
 * and the list of rows behind them. Every field starts at zero or an empty list, so a freshly
 * constructed instance already reads as an empty report and can be returned as-is when a query
 * fails. Callers build it up by reading a sum, adding to it and setting the result back.
 */
package relatorio.fluxocartao.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class RelatorioCartaoTotalObjeto 
{
  /**
   * credito1 to credito12 hold the summed valor of credit rows by installment count. credito12
   * also receives counts 13 to 60, so it stands for twelve or more.
   */
  private BigDecimal credito1 = BigDecimal.ZERO;
  private BigDecimal credito2 = BigDecimal.ZERO;
  private BigDecimal credito3 = BigDecimal.ZERO;
  private BigDecimal credito4 = BigDecimal.ZERO;
  private BigDecimal credito5 = BigDecimal.ZERO;
  private BigDecimal credito6 = BigDecimal.ZERO;
  private BigDecimal credito7 = BigDecimal.ZERO;
  private BigDecimal credito8 = BigDecimal.ZERO;
  private BigDecimal credito9 = BigDecimal.ZERO;
  private BigDecimal credito10 = BigDecimal.ZERO;
  private BigDecimal credito11 = BigDecimal.ZERO;
  private BigDecimal credito12 = BigDecimal.ZERO;
  /**
   * debito and valeAlimentacao follow the same rule, and valeAlimentacao sums both VR and VA rows.
   */
  private BigDecimal debito = BigDecimal.ZERO;
  private BigDecimal valeAlimentacao = BigDecimal.ZERO;
  /**
   * These three sum every row, including rows whose form fits no bucket, so valor can exceed the
   * sum of the buckets. For example, rows DÉBITO 100 and PIX 40 give debito 100 but valor 140.
   */
  private BigDecimal valorLiquido = BigDecimal.ZERO;
  private BigDecimal valor = BigDecimal.ZERO;
  private BigDecimal taxa = BigDecimal.ZERO;
  /**
   * The setter replaces this list with the caller's reference and the getter returns it directly,
   * so changes made through either side are shared.
   */
  private List<RelatorioCartaoFluxoObjeto> listaClientes = new ArrayList<>();


  public BigDecimal getCredito1() 
  {
    return credito1;
  }


  public void setCredito1(BigDecimal credito1) 
  {
    this.credito1 = credito1;
  }


  public BigDecimal getCredito2() 
  {
    return credito2;
  }


  public void setCredito2(BigDecimal credito2) 
  {
    this.credito2 = credito2;
  }


  public BigDecimal getCredito3() 
  {
    return credito3;
  }


  public void setCredito3(BigDecimal credito3) 
  {
    this.credito3 = credito3;
  }


  public BigDecimal getCredito4() 
  {
    return credito4;
  }


  public void setCredito4(BigDecimal credito4) 
  {
    this.credito4 = credito4;
  }


  public BigDecimal getCredito5() 
  {
    return credito5;
  }


  public void setCredito5(BigDecimal credito5) 
  {
    this.credito5 = credito5;
  }


  public BigDecimal getCredito6() 
  {
    return credito6;
  }


  public void setCredito6(BigDecimal credito6) 
  {
    this.credito6 = credito6;
  }


  public BigDecimal getCredito7() 
  {
    return credito7;
  }


  public void setCredito7(BigDecimal credito7) 
  {
    this.credito7 = credito7;
  }


  public BigDecimal getCredito8() 
  {
    return credito8;
  }


  public void setCredito8(BigDecimal credito8) 
  {
    this.credito8 = credito8;
  }


  public BigDecimal getCredito9() 
  {
    return credito9;
  }


  public void setCredito9(BigDecimal credito9) 
  {
    this.credito9 = credito9;
  }


  public BigDecimal getCredito10() 
  {
    return credito10;
  }


  public void setCredito10(BigDecimal credito10) 
  {
    this.credito10 = credito10;
  }


  public BigDecimal getCredito11() 
  {
    return credito11;
  }


  public void setCredito11(BigDecimal credito11) 
  {
    this.credito11 = credito11;
  }


  public BigDecimal getCredito12() 
  {
    return credito12;
  }


  public void setCredito12(BigDecimal credito12) 
  {
    this.credito12 = credito12;
  }


  public BigDecimal getDebito() 
  {
    return debito;
  }


  public void setDebito(BigDecimal debito) 
  {
    this.debito = debito;
  }


  public BigDecimal getValeAlimentacao() 
  {
    return valeAlimentacao;
  }


  public void setValeAlimentacao(BigDecimal valeAlimentacao) 
  {
    this.valeAlimentacao = valeAlimentacao;
  }


  public BigDecimal getValorLiquido() 
  {
    return valorLiquido;
  }


  public void setValorLiquido(BigDecimal valorLiquido) 
  {
    this.valorLiquido = valorLiquido;
  }


  public BigDecimal getValor() 
  {
    return valor;
  }


  public void setValor(BigDecimal valor) 
  {
    this.valor = valor;
  }


  public BigDecimal getTaxa() 
  {
    return taxa;
  }


  public void setTaxa(BigDecimal taxa) 
  {
    this.taxa = taxa;
  }


  public List<RelatorioCartaoFluxoObjeto> getListaClientes() 
  {
    return listaClientes;
  }


  public void setListaClientes(List<RelatorioCartaoFluxoObjeto> listaClientes) 
  {
    this.listaClientes = listaClientes;
  }
}
