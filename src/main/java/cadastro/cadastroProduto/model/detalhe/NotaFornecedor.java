/*
 * Plain carrier for one supplier note line of a product: when it was recorded, the fantasia text,
 * the note number, quantity, unit cost, total cost and an employee name. Nothing derives
 * custoTotal from quantidade and custoUni, so the three can disagree if they are set separately.
 */
package cadastro.cadastroProduto.model.detalhe;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public class NotaFornecedor {
	/**
	 * Local date and time with no zone attached.
	 */
	private LocalDateTime datahora;
	private String fantasia;
	/**
	 * The note number is kept as text, so leading zeros and non-digit characters are preserved.
	 */
	private String notaFiscal;
	private BigDecimal quantidade;
	private BigDecimal custoUni;
	private BigDecimal custoTotal;
	private String nomeFuncionario;

	public LocalDateTime getDatahora() {
		return datahora;
	}

	public void setDatahora(LocalDateTime datahora) {
		this.datahora = datahora;
	}

	public String getFantasia() {
		return fantasia;
	}

	public void setFantasia(String fantasia) {
		this.fantasia = fantasia;
	}

	public String getNotaFiscal() {
		return notaFiscal;
	}

	public void setNotaFiscal(String notaFiscal) {
		this.notaFiscal = notaFiscal;
	}

	public BigDecimal getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(BigDecimal quantidade) {
		this.quantidade = quantidade;
	}

	public BigDecimal getCustoUni() {
		return custoUni;
	}

	public void setCustoUni(BigDecimal custoUni) {
		this.custoUni = custoUni;
	}

	public BigDecimal getCustoTotal() {
		return custoTotal;
	}

	public void setCustoTotal(BigDecimal custoTotal) {
		this.custoTotal = custoTotal;
	}

	public String getNomeFuncionario() {
		return nomeFuncionario;
	}

	public void setNomeFuncionario(String nomeFuncionario) {
		this.nomeFuncionario = nomeFuncionario;
	}

}
