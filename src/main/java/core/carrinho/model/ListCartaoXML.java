/*
 * Carries one card payment of a sale: date, amount, group id and note, the payment fields grouped
 * under the fiscal note header, and the tefHabilitado flag with its receipt text. Every setter is
 * a plain assignment with no validation. clone produces a copy that later setter calls or date
 * changes on the original cannot affect.
 */
package core.carrinho.model;

import java.math.BigDecimal;
import java.util.Date;

public class ListCartaoXML implements Cloneable {

	/**
	 * Date is mutable, which is why clone copies it instead of sharing the reference; it stays
	 * null until set.
	 */
	private Date dataVendCartao;
    
    private BigDecimal valorCartao;
    private String idGrupoCartao;
    /**
     * Only reference field with a non-null default; every other one starts null, the ints at 0 and
     * tefHabilitado at false.
     */
    private String obserCartao = "";

    /* Dados nota fiscal */
	private String index;
	private String maquininha;
	private int instPag;
	private String tBand, cAut;
    private BigDecimal vTroco;
	private String tPag;
	private int indPag, tpIntegra;
	private String cnpjMaquininha, cAutSistema;

    private boolean tefHabilitado;
    private String comprovanteDoSistema;

    public String getMaquininha() {
		return maquininha;
	}

	public void setMaquininha(String maquininha) {
		this.maquininha = maquininha;
	}

	public Date getDataVendCartao() {
		return dataVendCartao;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public void setDataVendCartao(Date dataVendCartao) {
		this.dataVendCartao = dataVendCartao;
	}

    public BigDecimal getValorCartao() {
		return valorCartao;
	}

	public void setValorCartao(BigDecimal valorCartao) {
		this.valorCartao = valorCartao;
	}
	
	/**
	 * Callers must use this casing, Grupocartao, and clone copies the field through this setter.
	 */
	public String getIdGrupocartao() {
		return idGrupoCartao;
	}

	public void setIdGrupocartao(String grupocartao) {
		this.idGrupoCartao = grupocartao;
	}

	public String getObserCartao() {
		return obserCartao;
	}

	public void setObserCartao(String ObserCartao) {
		this.obserCartao = ObserCartao;
	}

	public int getInstPag() {
		return instPag;
	}

	public void setInstPag(int instPag) {
		this.instPag = instPag;
	}

	public String gettBand() {
		return tBand;
	}

	public void settBand(String tBand) {
		this.tBand = tBand;
	}

	public String getcAut() {
		return cAut;
	}

	public void setcAut(String cAut) {
		this.cAut = cAut;
	}

	public BigDecimal getvTroco() {
		return vTroco;
	}

	public void setvTroco(BigDecimal vTroco) {
		this.vTroco = vTroco;
	}

	public String gettPag() {
		return tPag;
	}

	public void settPag(String tPag) {
		this.tPag = tPag;
	}

	public int getIndPag() {
		return indPag;
	}

	public void setIndPag(int indPag) {
		this.indPag = indPag;
	}

	public int getTpIntegra() {
		return tpIntegra;
	}

	public void setTpIntegra(int tpIntegra) {
		this.tpIntegra = tpIntegra;
	}

	public String getCnpjMaquininha() {
		return cnpjMaquininha;
	}

	public void setCnpjMaquininha(String cnpj) {
		this.cnpjMaquininha = cnpj;
	}

	public String getcAutSistema() {
		return cAutSistema;
	}

	public void setcAutSistema(String cAutSistema) {
		this.cAutSistema = cAutSistema;
	}
	
	public String getComprovanteDoSistema() {
		return comprovanteDoSistema;
	}

	public void setComprovanteDoSistema(String comprovanteDoSistema) {
		this.comprovanteDoSistema = comprovanteDoSistema;
	}

	public boolean isTefHabilitado() {
		return tefHabilitado;
	}

	public void setTefHabilitado(boolean tefHabilitado) {
		this.tefHabilitado = tefHabilitado;
	}

	/**
	 * Copies through the setters, all plain assignments, so the copy holds the same values;
	 * Strings and BigDecimals are immutable and can be shared.
	 */
	@Override
    public ListCartaoXML clone() {
        ListCartaoXML copia = new ListCartaoXML();
        copia.setMaquininha(this.maquininha);
        copia.setIndex(this.index);
        copia.setIdGrupocartao(this.idGrupoCartao);
        copia.setObserCartao(this.obserCartao);
        copia.setcAut(this.cAut);
        copia.setcAutSistema(this.cAutSistema);
        copia.setComprovanteDoSistema(this.comprovanteDoSistema);
        copia.setTefHabilitado(this.tefHabilitado);
        copia.setValorCartao(this.valorCartao);
        copia.setvTroco(this.vTroco);
        copia.setInstPag(this.instPag);
        copia.setIndPag(this.indPag);
        copia.setTpIntegra(this.tpIntegra);
        copia.settBand(this.tBand);
        copia.settPag(this.tPag);
        copia.setCnpjMaquininha(this.cnpjMaquininha);
        // A null date stays null on the copy, matching the default; otherwise Date.clone gives a
        // separate instance, so setTime on one does not change the other.
        if (this.dataVendCartao != null) {
            copia.setDataVendCartao((Date) this.dataVendCartao.clone());
        }
        return copia;
    }

}
