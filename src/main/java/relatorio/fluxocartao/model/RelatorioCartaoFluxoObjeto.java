/*
 * Holds one card cash-flow row for the report: identifiers, payment form, group name, due and
 * posting dates, and the gross, fee and net amounts, each exposed through a plain getter and
 * setter.
 */
package relatorio.fluxocartao.model;

import java.math.BigDecimal;

public class RelatorioCartaoFluxoObjeto 
{
  /**
   * This is the payment form text, e.g. "DÉBITO" or "CRÉDITO 3X", and report totals bucket rows by
   * this exact string.
   */
  private String forma;
  private String idFluxoCartao;
  /**
   * Dates are kept as java.sql.Date, and the setters store the given reference without copying or
   * checking it.
   */
  private java.sql.Date vencimento;
  private String grupo;
  private java.sql.Date lancamento;
  private String idPedido;
  private String idOs;
  private String idDuplicata;
  /**
   * The three amounts start at zero, so an item never filled in adds nothing to a running
   * BigDecimal sum. A setter passing null replaces that default.
   */
  private BigDecimal taxa = BigDecimal.ZERO;
  private BigDecimal valorLiquido = BigDecimal.ZERO;
  private BigDecimal valor = BigDecimal.ZERO;


  public String getForma() 
  {
    return forma;
  }


  public void setForma(String forma) 
  {
    this.forma = forma;
  }


  public String getIdFluxoCartao() 
  {
    return idFluxoCartao;
  }


  public void setIdFluxoCartao(String idFluxoCartao) 
  {
    this.idFluxoCartao = idFluxoCartao;
  }


  public java.sql.Date getVencimento() 
  {
    return vencimento;
  }


  public void setVencimento(java.sql.Date vencimento) 
  {
    this.vencimento = vencimento;
  }


  public String getGrupo() 
  {
    return grupo;
  }


  public void setGrupo(String grupo) 
  {
    this.grupo = grupo;
  }


  public java.sql.Date getLancamento() 
  {
    return lancamento;
  }


  public void setLancamento(java.sql.Date lancamento) 
  {
    this.lancamento = lancamento;
  }


  public String getIdPedido() 
  {
    return idPedido;
  }


  public void setIdPedido(String idPedido) 
  {
    this.idPedido = idPedido;
  }


  public String getIdOs() 
  {
    return idOs;
  }


  public void setIdOs(String idOs) 
  {
    this.idOs = idOs;
  }


  public String getIdDuplicata() 
  {
    return idDuplicata;
  }


  public void setIdDuplicata(String idDuplicata) 
  {
    this.idDuplicata = idDuplicata;
  }


  public BigDecimal getTaxa() 
  {
    return taxa;
  }


  public void setTaxa(BigDecimal taxa) 
  {
    this.taxa = taxa;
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
  
}
