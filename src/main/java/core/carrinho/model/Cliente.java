/*
 * Holds one customer's identity, contact and credit data for the cart as mutable fields with plain
 * accessors. The PF and PJ ids are resolved on read: an explicitly set value wins, otherwise
 * getIdClientePF and getIdClientePJ derive one from idCliente by numeric range. setIdCliente
 * clears both explicit values so the derivation applies again. dellCliente resets part of the
 * state in place, and clone builds a new instance field by field.
 */
package core.carrinho.model;

import java.math.BigDecimal;

public class Cliente implements Cloneable {

	/**
	 * Starts at 0, which lies in neither derivation range, so both the PF and PJ getters return
	 * null on a fresh instance.
	 */
	private Integer idCliente = 0;
	/**
	 * Explicit overrides read first by the PF/PJ getters; null means the id is derived from
	 * idCliente instead.
	 */
	private Integer idClientePF;
	private Integer idClientePJ;
	private boolean statusAtacado;
	private String enderecoCliente = "", nomeCliente = "", CPF = "", Xnumero = "", Xendereco = "", Xbairro = "",
			Xcidade = "", Xcomp = "", Xcep = "", Xuf = "", XTel1 = "", XTel2 = "", XMail = "";
	BigDecimal credito = BigDecimal.ZERO, limite = BigDecimal.ZERO;
	BigDecimal DuplicataVencida = BigDecimal.ZERO;

	public Integer getIdCliente() {
		return idCliente;
	}

	public void setIdCliente(Integer idCliente) {
		this.idCliente = idCliente;
        // Clearing both overrides here makes the order matter: call setIdClientePF or
        // setIdClientePJ after setIdCliente, or the override is lost.
        this.idClientePF = null;
        this.idClientePJ = null;
	}

	public BigDecimal getDuplicataVencida() {
		return DuplicataVencida;
	}

	public void setDuplicataVencida(BigDecimal duplicataVencida) {
		DuplicataVencida = duplicataVencida;
	}

	public BigDecimal getLimite() {
		return limite;
	}

	public void setLimite(BigDecimal limite) {
		this.limite = limite;
	}

	public BigDecimal getCredito() {
		return credito;
	}

	public void setCredito(BigDecimal credito) {
		this.credito = credito;
	}

	public String getXnumero() {
		return Xnumero;
	}

	public void setXnumero(String xnumero) {
		Xnumero = xnumero;
	}

	public String getXendereco() {
		return Xendereco;
	}

	public void setXendereco(String xendereco) {
		Xendereco = xendereco;
	}

	public String getXbairro() {
		return Xbairro;
	}

	public void setXbairro(String xbairro) {
		Xbairro = xbairro;
	}

	public String getXcidade() {
		return Xcidade;
	}

	public void setXcidade(String xcidade) {
		Xcidade = xcidade;
	}

	public String getXcomp() {
		return Xcomp;
	}

	public void setXcomp(String xcomp) {
		Xcomp = xcomp;
	}

	public String getXcep() {
		return Xcep;
	}

	public void setXcep(String xcep) {
		Xcep = xcep;
	}

	public String getXuf() {
		return Xuf;
	}

	public void setXuf(String xuf) {
		Xuf = xuf;
	}

	public String getXTel1() {
		return XTel1;
	}

	public void setXTel1(String xTel1) {
		XTel1 = xTel1;
	}

	public String getXTel2() {
		return XTel2;
	}

	public void setXTel2(String xTel2) {
		XTel2 = xTel2;
	}

	public String getXMail() {
		return XMail;
	}

	public void setXMail(String xMail) {
		XMail = xMail;
	}

	public Integer getIdClientePF() {
		if (idClientePF != null) {
			return idClientePF;
		}

		if (idCliente == null) {
			return null;
		}

		// Both bounds are exclusive: 1_500_000 is returned, while 1_000_000 and 2_000_000 give
		// null here.
		if (idCliente > 1_000_000 && idCliente < 2_000_000) {
			return idCliente;
		}

		return null;
	}

	public Integer getIdClientePJ() {
		if (idClientePJ != null) {
			return idClientePJ;
		}

		if (idCliente == null) {
			return null;
		}

		// Exclusive bounds again: 2_000_001 is returned, 2_000_000 and 3_000_000 are not, so no id
		// is both PF and PJ by derivation.
		if (idCliente > 2_000_000 && idCliente < 3_000_000) {
			return idCliente;
		}

		return null;
	}

	public void setIdClientePF(Integer idClientePF) {
		this.idClientePF = idClientePF;
	}

	public void setIdClientePJ(Integer idClientePJ) {
		this.idClientePJ = idClientePJ;
	}

	/**
	 * Resets id, overrides, address, name, CPF, credit and limit; the X contact fields,
	 * statusAtacado and DuplicataVencida keep their values.
	 */
	public void dellCliente() {
		idCliente = 0;
		idClientePF = null;
        idClientePJ = null;
        enderecoCliente = "";
		nomeCliente = "";
		CPF = "";
		credito = BigDecimal.ZERO;
		limite = BigDecimal.ZERO;
	}

	public boolean isStatusAtacado() {
		return statusAtacado;
	}

	public void setStatusAtacado(boolean statusAtacado) {
		this.statusAtacado = statusAtacado;
	}

	public String getEnderecoCliente() {
		return enderecoCliente;
	}

	public void setEnderecoCliente(String enderecoCliente) {
		this.enderecoCliente = enderecoCliente;
	}

	public String getNomeCliente() {
		return nomeCliente;
	}

	public void setNomeCliente(String nomeCliente) {
		this.nomeCliente = nomeCliente;
	}

	public String getCPF() {
		return CPF;
	}

	public void setCPF(String cpf) {
		this.CPF = cpf;
	}

	/**
	 * Copies every field into a new Cliente; String and BigDecimal references are shared, and both
	 * types are immutable, so a setter called on either object leaves the other unchanged.
	 */
	@Override
	public Cliente clone() {
		Cliente copia = new Cliente();
		copia.idCliente = this.idCliente;
		copia.idClientePF = this.idClientePF;
		copia.idClientePJ = this.idClientePJ;
		copia.statusAtacado = this.statusAtacado;
		copia.enderecoCliente = this.enderecoCliente;
		copia.nomeCliente = this.nomeCliente;
		copia.CPF = this.CPF;
		copia.Xnumero = this.Xnumero;
		copia.Xendereco = this.Xendereco;
		copia.Xbairro = this.Xbairro;
		copia.Xcidade = this.Xcidade;
		copia.Xcomp = this.Xcomp;
		copia.Xcep = this.Xcep;
		copia.Xuf = this.Xuf;
		copia.XTel1 = this.XTel1;
		copia.XTel2 = this.XTel2;
		copia.XMail = this.XMail;
		copia.credito = this.credito;
		copia.limite = this.limite;
		copia.DuplicataVencida = this.DuplicataVencida;
		return copia;
	}

}
