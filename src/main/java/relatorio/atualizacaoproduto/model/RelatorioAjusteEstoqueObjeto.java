/*
 * Mutable holder for one row of the stock-adjustment report. RelatorioAjusteEstoqueDao builds it
 * with one setter call per selected column, and callers read it back through the getters. It does
 * no validation or conversion itself, and every field stays null, or 0 for status, until it is
 * set.
 */
package relatorio.atualizacaoproduto.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public class RelatorioAjusteEstoqueObjeto {

	private String nome;
	private String codigobarra;
	private String grupoproduto;
	/**
	 * Each BigDecimal is copied straight from the column with the same name, so a SQL NULL stays
	 * null here.
	 */
	private BigDecimal quantidadei;
	private BigDecimal quantidade;
	private BigDecimal customedioi;
	private BigDecimal customedio;
	private BigDecimal precovendai;
	private BigDecimal precovenda;
	/**
	 * The DAO converts this from the SQL timestamp before setting it.
	 */
	private LocalDateTime data;
	/**
	 * Rows loaded by the DAO always carry status 2, since its query filters on that value.
	 */
	private int status;

	public LocalDateTime getData() {
		return data;
	}

	public void setData(LocalDateTime data) {
		this.data = data;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getCodigobarra() {
		return codigobarra;
	}

	public void setCodigobarra(String codigobarra) {
		this.codigobarra = codigobarra;
	}

	public String getGrupoproduto() {
		return grupoproduto;
	}

	public void setGrupoproduto(String grupoproduto) {
		this.grupoproduto = grupoproduto;
	}

	public BigDecimal getQuantidadei() {
		return quantidadei;
	}

	public void setQuantidadei(BigDecimal quantidadei) {
		this.quantidadei = quantidadei;
	}

	public BigDecimal getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(BigDecimal quantidade) {
		this.quantidade = quantidade;
	}

	public BigDecimal getCustomedioi() {
		return customedioi;
	}

	public void setCustomedioi(BigDecimal customedioi) {
		this.customedioi = customedioi;
	}

	public BigDecimal getCustomedio() {
		return customedio;
	}

	public void setCustomedio(BigDecimal customedio) {
		this.customedio = customedio;
	}

	public BigDecimal getPrecovendai() {
		return precovendai;
	}

	public void setPrecovendai(BigDecimal precovendai) {
		this.precovendai = precovendai;
	}

	public BigDecimal getPrecovenda() {
		return precovenda;
	}

	public void setPrecovenda(BigDecimal precovenda) {
		this.precovenda = precovenda;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}


}
