/*
 * Represents one cart line: quantity, unit price and cost, a single discount or surcharge amount,
 * product identification, and ICMS, PIS, COFINS and IPI tax parameters. Totals are not stored.
 * getPrecoTotal, getCustoTotal and getValorLiquido recompute them from the current fields on each
 * call, so quantidade must be set first, and custo too for the cost total. setDescAcrescReal keeps
 * discount and surcharge mutually exclusive, and several getters replace null with a default
 * string. clone copies every field, giving the image bytes their own array.
 */
package core.carrinho.model;

import core.evento.reaj.enuns.Categoria;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ListProd implements Cloneable {

	/**
	 * No accessor in this class reads or writes posicao; only clone copies it.
	 */
	private int posicao;
	/**
	 * Stays null until setQuantidade; getPrecoTotal and getCustoTotal throw NullPointerException
	 * before that.
	 */
	private BigDecimal quantidade;
	/**
	 * precoUni defaults to zero, but custo starts null and getCustoTotal needs it.
	 */
	private BigDecimal precoUni = BigDecimal.ZERO, custo;
	private String codBarras, produto;
	private int idProduto;
	private String unComerc, codProduto;
	/**
	 * Both are kept non-negative by setDescAcrescReal, which also zeroes the other, so at most one
	 * is nonzero after that call.
	 */
	private BigDecimal desc = BigDecimal.ZERO;
    private BigDecimal acresc = BigDecimal.ZERO;
    private String ncm;
    private String cest;
    private String cfop;
    private String origem, idLORLANEX, idAtendente;
    private String observacao, caracteristica;
    private int funcao;
    private BigDecimal estoqueAtual;
    private String idPedido;
    private boolean estaNaListaDeCompararQt;
    private boolean txServico;
    /**
     * The setter and getter pass the array reference through; only clone copies the bytes.
     */
    private byte[] imagemByte;
    private Categoria categoria;

	private String cstIcms; 
	private BigDecimal aliqIcms; 
	private int indexModDetBcIcms; 
	private BigDecimal reducaoBcIcms; 
	private BigDecimal aliqIcmsSt; 
	private int indexModDetBcIcmsSt; 
	private BigDecimal reducaoBcIcmsSt; 
	private BigDecimal margValorAdicSt; 

	private String cstPis;
	private BigDecimal aliqPercentualPis;
	private BigDecimal aliqReaisPis;

	private String cstCofins;
	private BigDecimal aliqPercentualCofins;
	private BigDecimal aliqReaisCofins;

	private String cstIpi;
	private BigDecimal aliqPercentualIpi;
	private BigDecimal aliqReaisIpi;
	
	private String cbenef, anp, descAnp, problemaLoteVenda, dtHoraImpressao;

	public BigDecimal getCusto() {
		return custo;
	}

	public void setCusto(BigDecimal custo) {
		this.custo = custo;
	}

	public String getCaracteristica() {
		return caracteristica;
	}
	
	public int getFuncao() {
		return funcao;
	}

	public void setFuncao(int funcao) {
		this.funcao = funcao;
	}

	public void setCaracteristica(String caracteristica) {
		this.caracteristica = caracteristica;
	}

	public String getIdAtendente() {
		return idAtendente;
	}

	public void setIdAtendente(String idAtendente) {
		this.idAtendente = idAtendente;
	}

	public String getIdLORLANEX() {
		// Never null: a missing value reads as an empty string.
		if (idLORLANEX == null) return "";
		return idLORLANEX;
	}

	public void setIdLORLANEX(String idLORLANEX) {
		this.idLORLANEX = idLORLANEX;
	}

	public String getOrigem() {
		return origem;
	}

	public void setOrigem(String origem) {
		this.origem = origem;
	}

	public BigDecimal getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(BigDecimal quantidade) {
        // Rounds to 3 decimals half-up, then drops trailing zeros: 2.34567 becomes 2.346, 1.500
        // becomes 1.5, and 10 becomes 1E+1 (scale -1), equal in value but printed in exponent form
        // by toString. A null argument throws NullPointerException.
        BigDecimal quant = quantidade.setScale(3, RoundingMode.HALF_UP);	
		this.quantidade = quant.stripTrailingZeros();
	}

	public BigDecimal getPrecoUni() {
		return precoUni;
	}

	public void setPrecoUni(BigDecimal precoUni) {
		this.precoUni = precoUni;
	}

	public String getObservacao() {
		if (observacao == null) return "";
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	/**
	 * Multiplies without intermediate rounding, then rounds to cents half-down: price 0.25 times
	 * quantity 0.5 gives 0.125, which becomes 0.12 here, while the half-up rule of getCustoTotal
	 * would give 0.13.
	 */
	public BigDecimal getPrecoTotal() {
        return (precoUni.multiply(quantidade)).setScale(2, RoundingMode.HALF_DOWN);
	}
	
	/**
	 * Rounds half-up, unlike getPrecoTotal, and throws NullPointerException while custo is unset.
	 */
	public BigDecimal getCustoTotal() {
        return (custo.multiply(quantidade)).setScale(2, RoundingMode.HALF_UP);
	}

    public void setDescAcrescReal(BigDecimal real){
        // compareTo == 1 means strictly positive: 3.50 goes to acresc with desc 0, while -2 gives
        // desc 2 and acresc 0; zero takes the else branch and leaves both zero.
        if (real.compareTo(BigDecimal.ZERO) == 1){
            this.acresc = real;
            this.desc = BigDecimal.ZERO;
        }else {
            this.desc = real.multiply(new BigDecimal("-1"));
            this.acresc = BigDecimal.ZERO;
        }
    }

	public String getCodBarras() {
		if(codBarras== null){
			// A null barcode reads as this fixed default code instead of null.
			return "0000000000017";
		}
		return codBarras;
	}

	public void setCodBarras(String codBarras) {
		this.codBarras = codBarras;
	}

	public String getProduto() {
		return produto;
	}

	public void setProduto(String produto) {
		this.produto = produto;
	}

	public int getIdProduto() {
		return idProduto;
	}

	public void setIdProduto(int idProduto) {
		this.idProduto = idProduto;
	}

	public String getUnComerc() {
		return unComerc;
	}

	public void setUnComerc(String unComerc) {
		this.unComerc = unComerc;
	}

	public String getCodProduto() {
		if (codProduto == null) {
			return "";
		}
		return codProduto;
	}

	public void setCodProduto(String codProduto) {
		this.codProduto = codProduto;
	}

	public BigDecimal getDesc() {
		return desc;
	}

    /**
     * Signed reverse of setDescAcrescReal: after setDescAcrescReal(-2) it returns -2, and after
     * 3.50 it returns 3.50.
     */
    public BigDecimal getDescAcrescReal() {
        return acresc.subtract(desc);
    }

    public BigDecimal getValorLiquido() {
        // No rescaling after the cents-rounded total: 20.00 minus a desc of 2 gives 18.00, but a
        // desc of 1.234 yields 18.766.
        return this.getPrecoTotal().subtract(desc).add(acresc);
    }

    public int getRegistro() {
		// BigDecimal.equals compares scale as well as value, so a desc or acresc of 0.00, as
		// setDescAcrescReal stores for an input of 0.00, counts as nonzero and gives 2; only
		// scale-0 zeros such as the field defaults give 1.
		if (desc.equals(BigDecimal.ZERO) && acresc.equals(BigDecimal.ZERO)) {
			return 1;
		}
		return 2;
	}

    public BigDecimal getAcresc(){
        return acresc;
    }
	
	public String getNcm() {
		// Any stored value that is not exactly 8 characters long, including the "" stored for
		// null, reads as eight zeros.
		if(ncm == null || ncm.length() != 8) {
			return "00000000";
		}
		return ncm;
	}

	public void setNcm(String ncm) {
		// Null is stored as "" and spaces are removed, so "1234 5678" is kept as "12345678", which
		// getNcm then returns.
		if (ncm == null) {
			this.ncm = "";
		}else {
			this.ncm = ncm.replace(" ", "");
		}
	}
	
	/**
	 * Unlike getNcm this has no fallback: it returns null until setCest is called, and "" after
	 * setCest(null).
	 */
	public String getCest() {
		return cest;
	}

	public void setCest(String cest) {
		if (cest == null) {
			this.cest = "";
		}else {
			this.cest = cest.replace(" ", "");
		}
	}
	
	public String getCfop() {
		return cfop;
	}

	public void setCfop(String cfop) {
		this.cfop = cfop;
	}

	public BigDecimal getEstoqueAtual() {
		return estoqueAtual;
	}

	public void setEstoqueAtual(BigDecimal estoqueAtual) {
		this.estoqueAtual = estoqueAtual;
	}

	public String getIdPedido() {
		return idPedido;
	}

	public void setIdPedido(String idPedido) {
		this.idPedido = idPedido;
	}

	/**
	 * Reads the same field as isEstaNaListaDeCompararQt, so both getters always return the same
	 * value.
	 */
	public boolean isProdEstaNaListaDeCompararQt() {
		return estaNaListaDeCompararQt;
	}

	public void setProdEstaNaListaDeCompararQt(boolean prodEstavaNaLista) {
		this.estaNaListaDeCompararQt = prodEstavaNaLista;
	}

	public boolean isEstaNaListaDeCompararQt() {
		return estaNaListaDeCompararQt;
	}
	
	public boolean isTxServico() {
		return txServico;
	}

	public void setTxServico(boolean txServico) {
		this.txServico = txServico;
	}

	public byte[] getImagemByte() {
		return imagemByte;
	}

	public void setImagemByte(byte[] imagemByte) {
		this.imagemByte = imagemByte;
	}

	public Categoria getCategoria() {
		return categoria;
	}

	public void setCategoria(Categoria categoria) {
		this.categoria = categoria;
	}

	public String getCstIcms() {
		return cstIcms;
	}

	public void setCstIcms(String cstIcms) {
		this.cstIcms = cstIcms;
	}

	/**
	 * Alias pair for cstIcms: setCst and setCstIcms write the same field.
	 */
	public String getCst() {
		return cstIcms;
	}

	public void setCst(String cst) {
		this.cstIcms = cst;
	}

	public BigDecimal getAliqIcms() {
		return aliqIcms;
	}

	public void setAliqIcms(BigDecimal aliqIcms) {
		this.aliqIcms = aliqIcms;
	}

	public int getIndexModDetBcIcms() {
		return indexModDetBcIcms;
	}

	public void setIndexModDetBcIcms(int indexModDetBcIcms) {
		this.indexModDetBcIcms = indexModDetBcIcms;
	}

	public BigDecimal getReducaoBcIcms() {
		return reducaoBcIcms;
	}

	public void setReducaoBcIcms(BigDecimal reducaoBcIcms) {
		this.reducaoBcIcms = reducaoBcIcms;
	}

	public BigDecimal getAliqIcmsSt() {
		return aliqIcmsSt;
	}

	public void setAliqIcmsSt(BigDecimal aliqIcmsSt) {
		this.aliqIcmsSt = aliqIcmsSt;
	}

	public int getIndexModDetBcIcmsSt() {
		return indexModDetBcIcmsSt;
	}

	public void setIndexModDetBcIcmsSt(int indexModDetBcIcmsSt) {
		this.indexModDetBcIcmsSt = indexModDetBcIcmsSt;
	}

	public BigDecimal getReducaoBcIcmsSt() {
		return reducaoBcIcmsSt;
	}

	public void setReducaoBcIcmsSt(BigDecimal reducaoBcIcmsSt) {
		this.reducaoBcIcmsSt = reducaoBcIcmsSt;
	}

	public BigDecimal getMargValorAdicSt() {
		return margValorAdicSt;
	}

	public void setMargValorAdicSt(BigDecimal margValorAdicSt) {
		this.margValorAdicSt = margValorAdicSt;
	}

	public String getCstPis() {
		return cstPis;
	}

	public void setCstPis(String cstPis) {
		this.cstPis = cstPis;
	}

	public BigDecimal getAliqPercentualPis() {
		return aliqPercentualPis;
	}

	public void setAliqPercentualPis(BigDecimal aliqPercentualPis) {
		this.aliqPercentualPis = aliqPercentualPis;
	}

	public BigDecimal getAliqReaisPis() {
		return aliqReaisPis;
	}

	public void setAliqReaisPis(BigDecimal aliqReaisPis) {
		this.aliqReaisPis = aliqReaisPis;
	}

	public String getCstCofins() {
		return cstCofins;
	}

	public void setCstCofins(String cstCofins) {
		this.cstCofins = cstCofins;
	}

	public BigDecimal getAliqPercentualCofins() {
		return aliqPercentualCofins;
	}

	public void setAliqPercentualCofins(BigDecimal aliqPercentualCofins) {
		this.aliqPercentualCofins = aliqPercentualCofins;
	}

	public BigDecimal getAliqReaisCofins() {
		return aliqReaisCofins;
	}

	public void setAliqReaisCofins(BigDecimal aliqReaisCofins) {
		this.aliqReaisCofins = aliqReaisCofins;
	}

	public String getCstIpi() {
		return cstIpi;
	}

	public void setCstIpi(String cstIpi) {
		this.cstIpi = cstIpi;
	}

	public BigDecimal getAliqPercentualIpi() {
		return aliqPercentualIpi;
	}

	public void setAliqPercentualIpi(BigDecimal aliqPercentualIpi) {
		this.aliqPercentualIpi = aliqPercentualIpi;
	}

	public BigDecimal getAliqReaisIpi() {
		return aliqReaisIpi;
	}

	public void setAliqReaisIpi(BigDecimal aliqReaisIpi) {
		this.aliqReaisIpi = aliqReaisIpi;
	}

	public String getDtHoraImpressao() {
		return dtHoraImpressao;
	}

	public void setDtHoraImpressao(String dtHoraImpressao) {
		this.dtHoraImpressao = dtHoraImpressao;
	}
	
	public String getCbenef() {
		return cbenef;
	}

	public void setCbenef(String cbenef) {
		this.cbenef = cbenef;
	}

	public String getAnp() {
		return anp;
	}

	public void setAnp(String anp) {
		this.anp = anp;
	}

	public String getDescAnp() {
		return descAnp;
	}

	public void setDescAnp(String descAnp) {
		this.descAnp = descAnp;
	}
    
    public String getProblemaLoteVenda() {
    	// Null reads as "", so temProblemaLoteVenda never sees null.
    	return problemaLoteVenda == null ? "" : problemaLoteVenda;
    }
    
    public void setProblemaLoteVenda(String problemaLoteVenda) {
    	this.problemaLoteVenda = problemaLoteVenda;
    }
    
    /**
     * isBlank treats whitespace-only text as no problem, so "  " gives false.
     */
    public boolean temProblemaLoteVenda() {
    	return !getProblemaLoteVenda().isBlank();
    }
    
    public void limparProblemaLoteVenda() {
    	// Storing null here reads the same as "" for callers, since the getter maps null to "".
    	this.problemaLoteVenda = null;
    }

    /**
     * Copies field by field into a new ListProd; String and BigDecimal references are shared since
     * both are immutable, and quantidade is copied directly without passing through the rounding
     * in setQuantidade.
     */
    @Override
    public ListProd clone() {
        ListProd copia = new ListProd();
        copia.posicao = this.posicao;
        copia.quantidade = this.quantidade;
        copia.precoUni = this.precoUni;
        copia.custo = this.custo;
        copia.codBarras = this.codBarras;
        copia.produto = this.produto;
        copia.idProduto = this.idProduto;
        copia.unComerc = this.unComerc;
        copia.codProduto = this.codProduto;
        copia.desc = this.desc;
        copia.acresc = this.acresc;
        copia.ncm = this.ncm;
        copia.cest = this.cest;
        copia.cfop = this.cfop;
        copia.origem = this.origem;
        copia.idLORLANEX = this.idLORLANEX;
        copia.idAtendente = this.idAtendente;
        copia.observacao = this.observacao;
        copia.caracteristica = this.caracteristica;
        copia.funcao = this.funcao;
        copia.estoqueAtual = this.estoqueAtual;
        copia.idPedido = this.idPedido;
        copia.estaNaListaDeCompararQt = this.estaNaListaDeCompararQt;
        copia.txServico = this.txServico;
        copia.categoria = this.categoria;
        copia.dtHoraImpressao = this.dtHoraImpressao;

        copia.cbenef = this.cbenef;
        copia.anp = this.anp;
        copia.descAnp = this.descAnp;
        copia.problemaLoteVenda = this.problemaLoteVenda;

        copia.cstIcms = this.cstIcms;
        copia.aliqIcms = this.aliqIcms;
        copia.indexModDetBcIcms = this.indexModDetBcIcms;
        copia.reducaoBcIcms = this.reducaoBcIcms;
        copia.aliqIcmsSt = this.aliqIcmsSt;
        copia.indexModDetBcIcmsSt = this.indexModDetBcIcmsSt;
        copia.reducaoBcIcmsSt = this.reducaoBcIcmsSt;
        copia.margValorAdicSt = this.margValorAdicSt;

        copia.cstPis = this.cstPis;
        copia.aliqPercentualPis = this.aliqPercentualPis;
        copia.aliqReaisPis = this.aliqReaisPis;

        copia.cstCofins = this.cstCofins;
        copia.aliqPercentualCofins = this.aliqPercentualCofins;
        copia.aliqReaisCofins = this.aliqReaisCofins;

        copia.cstIpi = this.cstIpi;
        copia.aliqPercentualIpi = this.aliqPercentualIpi;
        copia.aliqReaisIpi = this.aliqReaisIpi;

        // A null image stays null on the copy; otherwise the array is cloned, so editing bytes in
        // one item leaves the other untouched.
        if (this.imagemByte != null) {
            copia.imagemByte = this.imagemByte.clone();
        }
        return copia;
    }

}
