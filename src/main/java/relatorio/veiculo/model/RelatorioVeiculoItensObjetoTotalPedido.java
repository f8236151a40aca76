/*
 * Holds the totals of a vehicle item report (revenue, quantity, cost and margin) together with its
 * list of detail rows. Every total starts at zero and the list starts empty, so a fresh instance
 * reads as an empty report. No sums are computed here: callers set each total and the list
 * directly.
 */
package relatorio.veiculo.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class RelatorioVeiculoItensObjetoTotalPedido {

	private BigDecimal faturamentoTotal = BigDecimal.ZERO;
	private BigDecimal quantidadeTotal = BigDecimal.ZERO;
	private BigDecimal custoTotal = BigDecimal.ZERO;
	private BigDecimal margemTotal = BigDecimal.ZERO;
	/**
	 * The getter returns this same list, so adding rows through it changes this object without
	 * calling the setter.
	 */
	private List<RelatorioVeiculoItensDetalhesObjeto> listaPedido = new ArrayList<>();

	public BigDecimal getFaturamentoTotal() {
		return faturamentoTotal;
	}

	public void setFaturamentoTotal(BigDecimal faturamentoTotal) {
		this.faturamentoTotal = faturamentoTotal;
	}

	public BigDecimal getQuantidadeTotal() {
		return quantidadeTotal;
	}

	public void setQuantidadeTotal(BigDecimal quantidadeTotal) {
		this.quantidadeTotal = quantidadeTotal;
	}

	public BigDecimal getCustoTotal() {
		return custoTotal;
	}

	public void setCustoTotal(BigDecimal custoTotal) {
		this.custoTotal = custoTotal;
	}

	public BigDecimal getMargemTotal() {
		return margemTotal;
	}

	public void setMargemTotal(BigDecimal margemTotal) {
		this.margemTotal = margemTotal;
	}

	public List<RelatorioVeiculoItensDetalhesObjeto> getListaPedido() {
		return listaPedido;
	}

	public void setListaPedido(List<RelatorioVeiculoItensDetalhesObjeto> listaPedido) {
		this.listaPedido = listaPedido;
	}

}
