/*
 * Mutable line item holding a product id plus quantity, price, total and one signed adjustment
 * amount. Every BigDecimal field starts at zero, and null is turned into zero both on set and on
 * get, so callers never receive null. The signed adjustment is split into a discount view and a
 * surcharge view by its sign.
 */
package financeiro.nfc.model;

import java.math.BigDecimal;

public class PedidoProdutoNfeModel {
	private int idProduto;
	private BigDecimal quantidade = BigDecimal.ZERO;
	private BigDecimal preco = BigDecimal.ZERO;
	private BigDecimal valorTotal = BigDecimal.ZERO;
	private BigDecimal descontoReal = BigDecimal.ZERO;

	public int getIdProduto() {
		return idProduto;
	}

	public void setIdProduto(int idProduto) {
		this.idProduto = idProduto;
	}

	public BigDecimal getQuantidade() {
		return valorSeguro(quantidade);
	}

	public void setQuantidade(BigDecimal quantidade) {
		this.quantidade = valorSeguro(quantidade);
	}

	public BigDecimal getPreco() {
		return valorSeguro(preco);
	}

	public void setPreco(BigDecimal preco) {
		this.preco = valorSeguro(preco);
	}

	public BigDecimal getValorTotal() {
		return valorSeguro(valorTotal);
	}

	public void setValorTotal(BigDecimal valorTotal) {
		this.valorTotal = valorSeguro(valorTotal);
	}

	public BigDecimal getDescontoReal() {
		return valorSeguro(descontoReal);
	}

	public void setDescontoReal(BigDecimal descontoReal) {
		this.descontoReal = valorSeguro(descontoReal);
	}

	/**
	 * A negative descontoReal is a discount, returned as a positive value: -5 gives 5, while 0 or
	 * +3 give 0.
	 */
	public BigDecimal getDesconto() {
		BigDecimal valor = getDescontoReal();
		return valor.signum() < 0 ? valor.abs() : BigDecimal.ZERO;
	}

	/**
	 * A positive descontoReal is a surcharge: +3 gives 3, while 0 or -5 give 0.
	 */
	public BigDecimal getAcrescimo() {
		BigDecimal valor = getDescontoReal();
		return valor.signum() > 0 ? valor : BigDecimal.ZERO;
	}

	private BigDecimal valorSeguro(BigDecimal valor) {
		return valor == null ? BigDecimal.ZERO : valor;
	}
}
