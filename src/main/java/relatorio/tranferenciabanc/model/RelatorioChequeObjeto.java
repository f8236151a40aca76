/*
 * Mutable holder for one report row, exposed only through getters and setters with no validation
 * or derived values. The two ids start at 0 and the other fields start as null until set. The
 * date-time and the date are stored independently, so setting one never updates the other.
 */
package relatorio.tranferenciabanc.model;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

public class RelatorioChequeObjeto {
	
	
	private int idpedido;
	private int idOS;
	private String idDuplicada;
	private String banco;
	/**
	 * Kept as BigDecimal so amounts keep their exact scale instead of being rounded through a
	 * double.
	 */
	private BigDecimal valor;
	private String donoCCheque;
	/**
	 * Set separately from data below; the class does not check that they name the same day.
	 */
	private LocalDateTime datahora;
	private LocalDate data;
	
	
	
	public String getIdDuplicada() {
		return idDuplicada;
	}
	public void setIdDuplicada(String idDuplicada) {
		this.idDuplicada = idDuplicada;
	}
	public BigDecimal getValor() {
		return valor;
	}
	public void setValor(BigDecimal valor) {
		this.valor = valor;
	}
	public int getIdpedido() {
		return idpedido;
	}
	public void setIdpedido(int idpedido) {
		this.idpedido = idpedido;
	}
	public int getIdOS() {
		return idOS;
	}
	public void setIdOS(int idOS) {
		this.idOS = idOS;
	}
	public String getBanco() {
		return banco;
	}
	public void setBanco(String banco) {
		this.banco = banco;
	}
	public String getDonoCCheque() {
		return donoCCheque;
	}
	public void setDonoCCheque(String donoCCheque) {
		this.donoCCheque = donoCCheque;
	}
	public LocalDateTime getDatahora() {
		return datahora;
	}
	public void setDatahora(LocalDateTime datahora) {
		this.datahora = datahora;
	}
	public LocalDate getData() {
		return data;
	}
	public void setData(LocalDate data) {
		this.data = data;
	}
	
	
	
	

}
