/*
 * Holds one invoice item: product description data, commercial and taxable quantities and values,
 * and tax fields for ICMS, IPI, PIS, COFINS, II, destination-state amounts and FCP. The class does
 * no calculation of its own: callers set every tax value, and the getters hand the values back.
 * Several setters round to two decimal places with HALF_EVEN as the value comes in. Some getters
 * instead clean the value up as it is read: they turn null into zero, round, replace an invalid
 * NCM or blank out an empty CEST. Some of these write the cleaned value back to the field, so a
 * read can change what later reads return.
 */
package fiscal.nfe;

import fiscal.nfe.documento.tributacao.TributacaoConsumo;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ProdutoList {
	private String produto;
	private String caracteristica;
	private String aplicacao;
	private String fabricante;
	private String imagem;
	private String idItem;
	private String codItem;
	private String localizacao;
	private String uniComercial;
	/**
	 * Monetary fields that start at BigDecimal.ZERO read as zero before any setter runs. Fields
	 * declared without an initializer stay null until set.
	 */
	private BigDecimal precoUnitario =BigDecimal.ZERO;
	private BigDecimal valorComercial =BigDecimal.ZERO;
	private String uniComercTrib;
	private BigDecimal quantTrib =BigDecimal.ZERO;
	private BigDecimal valorTrib =BigDecimal.ZERO;
	private BigDecimal seguro=BigDecimal.ZERO;
	private BigDecimal desc=BigDecimal.ZERO;
	private BigDecimal frete=BigDecimal.ZERO;
	private String ean;
	private String eanTrib;
	private BigDecimal outrasDesp=BigDecimal.ZERO;
	private BigDecimal quantidade=BigDecimal.ZERO;	
	private BigDecimal valorTotalBruto=BigDecimal.ZERO;
	private String NCM;
	private String CEST;
	private String CFOP;
	private String origem;
	/**
	 * The CST strings start empty rather than null, so callers can compare them without a null
	 * check.
	 */
	private String cstIcms="";
	private BigDecimal bcICMS =BigDecimal.ZERO;
	private BigDecimal bcICMSST =BigDecimal.ZERO;
	private BigDecimal ICMSValor =BigDecimal.ZERO;
	private BigDecimal ICMSValorST =BigDecimal.ZERO;
	private BigDecimal icmsCred =BigDecimal.ZERO;
	/**
	 * The int base-mode fields start at 0 until set.
	 */
	private int icmsmodbc ;
	private int icmsmodbcSt ;
	/**
	 * These rate and reduction fields have no default and stay null until set; their unprefixed
	 * getters do not guard against null.
	 */
	private BigDecimal icmsAliq ;
	private BigDecimal icmsAliqST ;
	private BigDecimal Icmsredbc ;
	private BigDecimal Icmsredbcst ;
	private BigDecimal IcmsMVAST;
	private BigDecimal IcmsaliqCreditoSn;
	/**
	 * A second, V-prefixed set of ICMS fields sits beside the unprefixed set. Nothing in this
	 * class copies values between the two, so each set must be filled through its own setters.
	 */
	private BigDecimal VbcICMS=BigDecimal.ZERO;
	private String VgrupoICMS="";
	private BigDecimal VbcICMSST =BigDecimal.ZERO;
	private BigDecimal VICMSValor =BigDecimal.ZERO;
	private BigDecimal VICMSValorST =BigDecimal.ZERO;
	private BigDecimal VicmsCred =BigDecimal.ZERO;
	private int Vicmsmodbc ;
	private int VicmsmodbcSt ;
	private BigDecimal VicmsAliq ;
	private BigDecimal VicmsAliqST ;
	private BigDecimal VIcmsredbc ;
	private BigDecimal VIcmsredbcst ;
	private BigDecimal VIcmsMVAST;
	private BigDecimal VIcmsaliqCreditoSn;
	/**
	 * Starts false; no other member of this class reads it.
	 */
	private boolean IPIAtivo;
	private String cstIpi="";
	private BigDecimal IPIPorcentagem;
	private BigDecimal IPIQuantidade;
	private BigDecimal IPIReais;
	private BigDecimal IPIValor;
	private BigDecimal IPIBC;
	private String cstPis="";
	private BigDecimal pisBc;
	private BigDecimal pisValor =BigDecimal.ZERO;
	private BigDecimal PisQuantidade;
	private BigDecimal PisPorcentagem;
	private BigDecimal PisReais;
	
	private String cstCofins="";
	private BigDecimal cofinsBC;
	private BigDecimal cofinsValor =BigDecimal.ZERO;
	private BigDecimal cofinsQuantidade;
	private BigDecimal cofinsPorcentagem;
	private BigDecimal cofinsReais;
	
	private BigDecimal IIBc;
	private BigDecimal IIValor;
	private BigDecimal IIPorcentagem;
	private BigDecimal IIIOF;
	private BigDecimal IIDescAduaneiras;
	
	/**
	 * The destination-state and FCP fields all start at zero, so unset amounts read as zero
	 * instead of null.
	 */
	private BigDecimal VBCUFDest =BigDecimal.ZERO;
	private BigDecimal PICMSUFDest=BigDecimal.ZERO;
	private BigDecimal PICMSInter=BigDecimal.ZERO;
	private BigDecimal PFCPUFDest=BigDecimal.ZERO;
	private BigDecimal VFCPUFDest=BigDecimal.ZERO;
	private BigDecimal VICMSUFDest=BigDecimal.ZERO;
	private BigDecimal picmsInterPart=BigDecimal.ZERO;
	private BigDecimal vicmsufRemet=BigDecimal.ZERO;
	
	private BigDecimal pFcp=BigDecimal.ZERO;
	private BigDecimal vFcp=BigDecimal.ZERO;
	private BigDecimal vBCFCP=BigDecimal.ZERO;
	private BigDecimal pFCPST=BigDecimal.ZERO;
	private BigDecimal vFCPST=BigDecimal.ZERO;
	private BigDecimal vBCFCPST=BigDecimal.ZERO;
	/**
	 * Starts at zero, but setBaseCalculo accepts null, which is why the getter guards.
	 */
	private BigDecimal baseCalculo=BigDecimal.ZERO;
	
	private String       cBenefFiscal;
	
	
	private String  cProdANP;
	private String  descANP;

	/**
	 * Stored by reference; it stays null until setTributacaoConsumo is called.
	 */
	private TributacaoConsumo tributacaoConsumo;
	
	public  BigDecimal getBaseCalculo() {
		// A null set through setBaseCalculo is reported as zero; the field itself stays null.
		if(baseCalculo==null) {
			return BigDecimal.ZERO;
		}
		return baseCalculo;
	}

	public void setBaseCalculo(BigDecimal baseCalculo) {
		this.baseCalculo = baseCalculo;
	}

	/**
	 * Rounds to two decimals with RoundingMode.UP, which always moves away from zero. For example,
	 * 10.001 becomes 10.01 and -10.001 becomes -10.01.
	 */
	private BigDecimal  arrendondarDuas(BigDecimal valor) {
	 BigDecimal retorno=BigDecimal.ZERO;
	 // A null argument throws inside setScale and is caught, so the method returns the initial
	 // zero instead of failing.
	 try {
		  retorno=valor.setScale(2,RoundingMode.UP);
	} catch (Exception e) {
		
	}
	
	 return retorno;		
	}	
	
	public BigDecimal getVBCUFDest() {
		return VBCUFDest;
	}

	public void setVBCUFDest(BigDecimal vBCUFDest) {
		VBCUFDest = vBCUFDest;
	}

	public BigDecimal getPICMSUFDest() {
		return PICMSUFDest;
	}

	public void setPICMSUFDest(BigDecimal pICMSUFDest) {
		PICMSUFDest = pICMSUFDest;
	}

	public BigDecimal getPICMSInter() {
		return PICMSInter;
	}

	public void setPICMSInter(BigDecimal pICMSInter) {
		PICMSInter = pICMSInter;
	}

	public BigDecimal getPFCPUFDest() {
		return PFCPUFDest;
	}

	public void setPFCPUFDest(BigDecimal pFCPUFDest) {
		PFCPUFDest = pFCPUFDest;
	}

	public BigDecimal getVFCPUFDest() {
		return VFCPUFDest;
	}

	public void setVFCPUFDest(BigDecimal vFCPUFDest) {
		VFCPUFDest = vFCPUFDest;
	}

	public BigDecimal getVICMSUFDest() {
		// The rounded value is returned but not stored back. A field of 3.141 therefore reads as
		// 3.15 while the field still holds 3.141. A null field reads as zero.
		return arrendondarDuas(VICMSUFDest);
	}

	public void setVICMSUFDest(BigDecimal vICMSUFDest) {
		VICMSUFDest = vICMSUFDest;
	}

	public String getVgrupoICMS() {
		return VgrupoICMS;
	}

	public void setVgrupoICMS(String vgrupoICMS) {
		VgrupoICMS = vgrupoICMS;
	}

	public boolean isIPIAtivo() {
		return IPIAtivo;
	}

	public void setIPIAtivo(boolean iPIAtivo) {
		IPIAtivo = iPIAtivo;
	}

	public BigDecimal getVbcICMSST() {
		return VbcICMSST;
	}

	public void setVbcICMSST(BigDecimal vbcICMSST) {
		VbcICMSST = vbcICMSST;
	}

	public BigDecimal getVICMSValor() {
		return VICMSValor;
	}

	public void setVICMSValor(BigDecimal vICMSValor) {
		VICMSValor = vICMSValor;
	}

	public BigDecimal getVICMSValorST() {
		return VICMSValorST;
	}

	public void setVICMSValorST(BigDecimal vICMSValorST) {
		VICMSValorST = vICMSValorST;
	}

	public BigDecimal getVicmsCred() {
		return VicmsCred;
	}

	public void setVicmsCred(BigDecimal vicmsCred) {
		VicmsCred = vicmsCred;
	}

	public int getVicmsmodbc() {
		return Vicmsmodbc;
	}

	public void setVicmsmodbc(int vicmsmodbc) {
		Vicmsmodbc = vicmsmodbc;
	}

	public int getVicmsmodbcSt() {
		return VicmsmodbcSt;
	}

	public void setVicmsmodbcSt(int vicmsmodbcSt) {
		VicmsmodbcSt = vicmsmodbcSt;
	}

	public BigDecimal getVicmsAliq() {
		// Null is reported as zero, while the unprefixed getIcmsAliq returns null as-is.
		if(VicmsAliq==null) {
			return BigDecimal.ZERO;
		}
		return VicmsAliq;
	}

	public void setVicmsAliq(BigDecimal vicmsAliq) {
		VicmsAliq = vicmsAliq;
	}

	public BigDecimal getVicmsAliqST() {
		// Same null-to-zero guard as getVicmsAliq.
		if(VicmsAliqST==null) {
			return BigDecimal.ZERO;
		}
		return VicmsAliqST;
	}
	
	public BigDecimal getVbcICMS() {
		return VbcICMS;
	}

	public void setVbcICMS(BigDecimal vICMSBC) {
		VbcICMS = vICMSBC;
	}

	public void setVicmsAliqST(BigDecimal vicmsAliqST) {
		VicmsAliqST = vicmsAliqST;
	}

	public BigDecimal getVIcmsredbc() {
		return VIcmsredbc;
	}

	public void setVIcmsredbc(BigDecimal vIcmsredbc) {
		VIcmsredbc = vIcmsredbc;
	}

	public BigDecimal getVIcmsredbcst() {
		return VIcmsredbcst;
	}

	public void setVIcmsredbcst(BigDecimal vIcmsredbcst) {
		VIcmsredbcst = vIcmsredbcst;
	}

	public BigDecimal getVIcmsMVAST() {
		return VIcmsMVAST;
	}

	public void setVIcmsMVAST(BigDecimal vIcmsMVAST) {
		VIcmsMVAST = vIcmsMVAST;
	}

	public BigDecimal getVIcmsaliqCreditoSn() {
		// A null field reads as zero, unlike getIcmsaliqCreditoSn, which returns null.
		if(VIcmsaliqCreditoSn==null) {
			return BigDecimal.ZERO;
		}
		return VIcmsaliqCreditoSn;
	}

	public void setVIcmsaliqCreditoSn(BigDecimal vIcmsaliqCreditoSn) {
		VIcmsaliqCreditoSn = vIcmsaliqCreditoSn;
	}

	public BigDecimal getIPIValor() {
		// Only a field that was never set can be null here, because the setter calls setScale and
		// would throw on a null argument.
		if(IPIValor==null) {
			return BigDecimal.ZERO;
		}
		return IPIValor;
	}

	public void setIPIValor(BigDecimal iPIValor) {
		// HALF_EVEN rounds a tie to the even neighbour: 2.345 becomes 2.34 and 2.355 becomes 2.36.
		// A null argument throws NullPointerException.
		IPIValor = iPIValor.setScale(2,RoundingMode.HALF_EVEN);
	}

	public BigDecimal getIPIBC() {
		if(IPIBC==null) {
			return BigDecimal.ZERO;
		}else {
		// The rounded value is written back to the field, so the first read changes the stored
		// scale. The setter itself stores the value unrounded.
		IPIBC=IPIBC.setScale(2,RoundingMode.HALF_EVEN);	
		}
		return IPIBC;
	}

	public void setIPIBC(BigDecimal iPIBC) {
		IPIBC = iPIBC;
	}

	public BigDecimal getIIBc() {
		return IIBc;
	}

	public void setIIBc(BigDecimal iIBc) {
		IIBc = iIBc;
	}

	public BigDecimal getIIValor() {
		return IIValor;
	}

	public void setIIValor(BigDecimal iIValor) {
		IIValor = iIValor;
	}

	public BigDecimal getIIPorcentagem() {
		return IIPorcentagem;
	}

	public void setIIPorcentagem(BigDecimal iIPorcentagem) {
		IIPorcentagem = iIPorcentagem;
	}

	public BigDecimal getIIIOF() {
		return IIIOF;
	}

	public void setIIIOF(BigDecimal iIIOF) {
		IIIOF = iIIOF;
	}

	public BigDecimal getIIDescAduaneiras() {
		return IIDescAduaneiras;
	}

	public void setIIDescAduaneiras(BigDecimal iIDescAduaneiras) {
		IIDescAduaneiras = iIDescAduaneiras;
	}

	public BigDecimal getIPIPorcentagem() {
		return IPIPorcentagem;
	}

	public void setIPIPorcentagem(BigDecimal iPIPorcentagem) {
		IPIPorcentagem = iPIPorcentagem;
	}

	public BigDecimal getIPIQuantidade() {
		return IPIQuantidade;
	}

	public void setIPIQuantidade(BigDecimal iPIQuantidade) {
		IPIQuantidade = iPIQuantidade;
	}

	public BigDecimal getIPIReais() {
		return IPIReais;
	}

	public void setIPIReais(BigDecimal iPIReais) {
		// Rounds like setIPIValor and throws on null. The other IPI amount fields are stored
		// without rounding.
		IPIReais = iPIReais.setScale(2,RoundingMode.HALF_EVEN);
	}

	public String getCstIpi() {
		return cstIpi;
	}

	public void setCstIpi(String cstIpi) {
		this.cstIpi = cstIpi;
	}

	public BigDecimal getICMSValorST() {
		return ICMSValorST;
	}

	public void setICMSValorST(BigDecimal iCMSValorST) {
		// Rounded to two decimals on the way in; a null argument throws.
		ICMSValorST = iCMSValorST.setScale(2,RoundingMode.HALF_EVEN);
	}

	public BigDecimal getICMSValor() {
		return ICMSValor;
	}

	public void setICMSValor(BigDecimal iCMSValor) {
		// Rounded to two decimals on the way in; a null argument throws.
		ICMSValor = iCMSValor.setScale(2,RoundingMode.HALF_EVEN);
	}

	public String getOrigem() {
		return origem;
	}

	public void setOrigem(String origem) {
		this.origem = origem;
	}

	public String getNCM() {
		// an NCM that is missing or not 8 digits long is replaced by zeros
		if(NCM!=null) {
			// Spaces are ignored only when counting, and the value returned keeps them. For
			// example, "1234 5678" counts 8 characters and is returned with its space. The zero
			// replacement is stored, so every later read also returns zeros.
			if(NCM.replace(" ", "").length()!=8) {
				NCM="00000000";
			}
		}else {
			NCM="00000000";
		}
		return NCM;
	}

	public void setNCM(String nCM) {
		NCM = nCM;
	}

	public String getCEST() {
		if(CEST!=null) {
			// A blank or whitespace-only CEST is stored back as null, so callers get null instead
			// of an empty string. A non-blank value is returned untrimmed.
			if (CEST.trim().equals("")){
			   CEST=null;	
			}
		}
		return CEST;
	}

	public void setCEST(String cEST) {
		CEST = cEST;
	}

	public String getCFOP() {
		return CFOP;
	}

	public void setCFOP(String cFOP) {
		CFOP = cFOP;
	}

	public String getProduto() {
		return produto;
	}

	public void setProduto(String produto) {
		this.produto = produto;
	}

	public String getCaracteristica() {
		return caracteristica;
	}

	public void setCaracteristica(String caracteristica) {
		this.caracteristica = caracteristica;
	}

	public String getAplicacao() {
		return aplicacao;
	}

	public void setAplicacao(String aplicacao) {
		this.aplicacao = aplicacao;
	}

	public String getFabricante() {
		return fabricante;
	}

	public void setFabricante(String fabricante) {
		this.fabricante = fabricante;
	}

	public String getImagem() {
		return imagem;
	}

	public void setImagem(String imagem) {
		this.imagem = imagem;
	}


	public String getIdItem() {
		return idItem;
	}

	public void setIdItem(String idItem) {
		this.idItem = idItem;
	}

	public String getCodItem() {
		return codItem;
	}

	public void setCodItem(String codItem) {
		this.codItem = codItem;
	}

	public String getLocalizacao() {
		return localizacao;
	}

	public void setLocalizacao(String localizacao) {
		this.localizacao = localizacao;
	}

	public String getUniComercial() {
		return uniComercial;
	}

	public void setUniComercial(String unidadeComercial) {
		this.uniComercial = unidadeComercial;
	}

	public String getUniComercTrib() {
		return uniComercTrib;
	}

	public void setUniComercTrib(String uniComercTrib) {
		this.uniComercTrib = uniComercTrib;
	}


	public String getEan() {
		return ean;
	}

	public void setEan(String ean) {
		this.ean = ean;
	}

	public String getEanTrib() {
		return eanTrib;
	}

	public void setEanTrib(String eanTrib) {
		this.eanTrib = eanTrib;
	}


	

	public BigDecimal getBcICMS() {
		return bcICMS;
	}

	public void setBcICMS(BigDecimal bcICMS) {
		// A null argument is stored as 0.00 instead of throwing. The other rounding setters, such
		// as setBcICMSST, do throw on null.
		if(bcICMS==null) {
			bcICMS=BigDecimal.ZERO;
		}
		this.bcICMS = bcICMS.setScale(2,RoundingMode.HALF_EVEN);
	}

	public BigDecimal getBcICMSST() {
		return bcICMSST;
	}

	public void setBcICMSST(BigDecimal bcICMSST) {
		// Rounds HALF_EVEN to two decimals; a null argument throws NullPointerException.
		this.bcICMSST = bcICMSST.setScale(2,RoundingMode.HALF_EVEN);
			}

	public BigDecimal getIcmsCred() {
		return icmsCred;
	}

	public void setIcmsCred(BigDecimal icmsCred) {
		// Rounds HALF_EVEN to two decimals; a null argument throws.
		this.icmsCred = icmsCred.setScale(2,RoundingMode.HALF_EVEN);
	}

	public BigDecimal getPrecoUnitario() {
		return precoUnitario;
	}

	public void setPrecoUnitario(BigDecimal precoUnitario) {
		this.precoUnitario = precoUnitario;
	}

	public BigDecimal getValorComercial() {
		return valorComercial;
	}

	public void setValorComercial(BigDecimal valorComercial) {
		this.valorComercial = valorComercial;
	}

	public BigDecimal getQuantTrib() {
		return quantTrib;
	}

	public void setQuantTrib(BigDecimal quantTrib) {
		this.quantTrib = quantTrib;
	}

	public BigDecimal getValorTrib() {
		return valorTrib;
	}

	public void setValorTrib(BigDecimal valorTrib) {
		// Only the taxable value is rounded on the way in; the taxable quantity and unit price are
		// stored as given.
		this.valorTrib = valorTrib.setScale(2,RoundingMode.HALF_EVEN);
	}

	public BigDecimal getSeguro() {
		// Rounding happens on read and is stored back, because the setter keeps the raw value. If
		// null was set, this read throws NullPointerException.
		this.seguro=seguro.setScale(2,RoundingMode.HALF_EVEN);
		return seguro;
	}

	public void setSeguro(BigDecimal seguro) {
		this.seguro = seguro;
	}

	public BigDecimal getDesc() {
		// Like getSeguro, the rounding is applied on read and written back, so a null set through
		// setDesc makes this getter throw.
		this.desc=desc.setScale(2,RoundingMode.HALF_EVEN);
		return desc;
	}

	public void setDesc(BigDecimal desconto) {
		this.desc = desconto;
	}

	public BigDecimal getFrete() {
		return frete;
	}

	public void setFrete(BigDecimal frete) {
		// Rounded on write, so the getter returns the stored value unchanged; a null argument
		// throws.
		this.frete = frete.setScale(2,RoundingMode.HALF_EVEN);
	}

	public BigDecimal getOutrasDesp() {
		// Rounds on both write and read. After the setter has run, the read-side rounding leaves
		// the value unchanged.
		this.outrasDesp = outrasDesp.setScale(2,RoundingMode.HALF_EVEN);
		return this.outrasDesp;
	}

	public void setOutrasDesp(BigDecimal outrasDesp) {
		this.outrasDesp = outrasDesp.setScale(2,RoundingMode.HALF_EVEN);
	}

	public BigDecimal getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(BigDecimal quantidade) {
		this.quantidade = quantidade;
	}

	public BigDecimal getValorTotalBruto() {
		return valorTotalBruto;
	}

	public void setValorTotalBruto(BigDecimal valorTotalBruto) {
		// Uses HALF_DOWN, unlike the HALF_EVEN setters. For example, 10.135 becomes 10.13 here,
		// where HALF_EVEN would give 10.14. A null argument throws.
		this.valorTotalBruto = valorTotalBruto.setScale(2,RoundingMode.HALF_DOWN);
	}

	public BigDecimal getPisBc() {
			return pisBc;
	}

	public void setPisBc(BigDecimal pisBc) {
		// Rounds HALF_EVEN to two decimals; a null argument throws. PIS quantity, rate and reais
		// are stored unrounded.
		this.pisBc = pisBc.setScale(2,RoundingMode.HALF_EVEN);
	}

	public BigDecimal getPisValor() {
		return pisValor;
	}

	public void setPisValor(BigDecimal pisValor) {
		// Rounds HALF_EVEN to two decimals; a null argument throws.
		this.pisValor = pisValor.setScale(2,RoundingMode.HALF_EVEN);
	}

	public BigDecimal getCofinsBC() {
		return cofinsBC;
	}

	public void setCofinsBC(BigDecimal cofinsBC) {
		// Rounds HALF_EVEN to two decimals; a null argument throws. COFINS quantity, rate and
		// reais are stored unrounded.
		this.cofinsBC = cofinsBC.setScale(2,RoundingMode.HALF_EVEN);
	}

	public BigDecimal getCofinsValor() {
		return cofinsValor;
	}

	public void setCofinsValor(BigDecimal cofinsValor) {
		// Rounds HALF_EVEN to two decimals; a null argument throws.
		this.cofinsValor = cofinsValor.setScale(2,RoundingMode.HALF_EVEN);
	}

	public BigDecimal getCofinsQuantidade() {
		return cofinsQuantidade;
	}

	public void setCofinsQuantidade(BigDecimal cofinsQuantidade) {
		this.cofinsQuantidade = cofinsQuantidade;
	}

	public BigDecimal getPisQuantidade() {
		return PisQuantidade;
	}

	public void setPisQuantidade(BigDecimal pisQuantidade) {
		PisQuantidade = pisQuantidade;
	}

	public int getIcmsmodbc() {
		return icmsmodbc;
	}

	public void setIcmsmodbc(int icmsmodbc) {
		this.icmsmodbc = icmsmodbc;
	}

	public BigDecimal getIcmsAliq() {
		// Returns null when unset, because this getter has no zero fallback, unlike getVicmsAliq.
		return icmsAliq;
	}

	public void setIcmsAliq(BigDecimal icmsAliq) {
		this.icmsAliq = icmsAliq;
	}

	public int getIcmsmodbcSt() {
		return icmsmodbcSt;
	}

	public void setIcmsmodbcSt(int icmsmodbcSt) {
		this.icmsmodbcSt = icmsmodbcSt;
	}

	public BigDecimal getIcmsAliqST() {
		// Returns null when unset, unlike getVicmsAliqST, which falls back to zero.
		return icmsAliqST;
	}

	public void setIcmsAliqST(BigDecimal icmsAliqST) {
		this.icmsAliqST = icmsAliqST;
	}

	public BigDecimal getIcmsredbc() {
		return Icmsredbc;
	}

	public void setIcmsredbc(BigDecimal icmsredbc) {
		Icmsredbc = icmsredbc;
	}

	public BigDecimal getIcmsredbcst() {
		return Icmsredbcst;
	}

	public void setIcmsredbcst(BigDecimal icmsredbcst) {
		Icmsredbcst = icmsredbcst;
	}

	public BigDecimal getIcmsMVAST() {
		return IcmsMVAST;
	}

	public void setIcmsMVAST(BigDecimal icmsMVAST) {
		IcmsMVAST = icmsMVAST;
	}

	public BigDecimal getPisPorcentagem() {
		return PisPorcentagem;
	}

	public void setPisPorcentagem(BigDecimal pisPorcentagem) {
		PisPorcentagem = pisPorcentagem;
	}

	public BigDecimal getCofinsPorcentagem() {
		return cofinsPorcentagem;
	}

	public void setCofinsPorcentagem(BigDecimal cofinsPorcentagem) {
		this.cofinsPorcentagem = cofinsPorcentagem;
	}

	public BigDecimal getCofinsReais() {
		return cofinsReais;
	}

	public void setCofinsReais(BigDecimal cofinsReais) {
		this.cofinsReais = cofinsReais;
	}

	public BigDecimal getPisReais() {
		return PisReais;
	}

	public void setPisReais(BigDecimal pisReais) {
		PisReais = pisReais;
	}

	public BigDecimal getIcmsaliqCreditoSn() {
		// Returns null when unset, unlike getVIcmsaliqCreditoSn, which falls back to zero.
		return IcmsaliqCreditoSn;
	}

	public void setIcmsaliqCreditoSn(BigDecimal icmsaliqCreditoSn) {
		IcmsaliqCreditoSn = icmsaliqCreditoSn;
	}

	public String getCstPis() {
		return cstPis;
	}

	public void setCstPis(String cstPis) {
		this.cstPis = cstPis;
	}

	public String getCstCofins() {
		return cstCofins;
	}

	public void setCstCofins(String cstCofins) {
		this.cstCofins = cstCofins;
	}

	public String getCstIcms() {
		return cstIcms;
	}

	public void setCstIcms(String cstIcms) {
		this.cstIcms = cstIcms;
	}

	public BigDecimal getPicmsInterPart() {
		return picmsInterPart;
	}

	public void setPicmsInterPart(BigDecimal picmsInterPart) {
		this.picmsInterPart = picmsInterPart;
	}

	public BigDecimal getVicmsufRemet() {
		return vicmsufRemet;
	}

	public void setVicmsufRemet(BigDecimal vicmsufRemet) {
		this.vicmsufRemet = vicmsufRemet;
	}

	public String getcBenefFiscal() {
		return cBenefFiscal;
	}

	public void setcBenefFiscal(String cBenefFiscal) {
		this.cBenefFiscal = cBenefFiscal;
	}

	public String getcProdANP() {
		return cProdANP;
	}

	public void setcProdANP(String cProdANP) {
		this.cProdANP = cProdANP;
	}

	public String getDescANP() {
		return descANP;
	}

	public void setDescANP(String descANP) {
		this.descANP = descANP;
	}

	public TributacaoConsumo getTributacaoConsumo() {
		// Returns the stored instance itself, so changes made through it show up in this item.
		return tributacaoConsumo;
	}

	public void setTributacaoConsumo(TributacaoConsumo tributacaoConsumo) {
		this.tributacaoConsumo = tributacaoConsumo;
	}
	
}
