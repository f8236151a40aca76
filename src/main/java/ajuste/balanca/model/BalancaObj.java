/*
 * Mutable holder for scale settings, each kept as a string and handed to BalancaService to be
 * saved or loaded.
 */
package ajuste.balanca.model;

public class BalancaObj {

	/**
	 * criarBalancaObj never sets this, so objects it builds keep null here.
	 */
	private String tamanho;
	private String iniciaCod1;
	private String terminaCod1;
	private String iniciaCod2;
	private String terminaCod2;
	/**
	 * Holds a selected index as text, e.g. "1", as written by criarBalancaObj.
	 */
	private String opcao;
	private String casasDecimais;
	private String txVer;

	public BalancaObj() {

	}

	public String getTamanho() {
		return tamanho;
	}

	public void setTamanho(String tamanho) {
		this.tamanho = tamanho;
	}

	public String getIniciaCod1() {
		return iniciaCod1;
	}

	public void setIniciaCod1(String iniciaCod1) {
		this.iniciaCod1 = iniciaCod1;
	}

	public String getTerminaCod1() {
		return terminaCod1;
	}

	public void setTerminaCod1(String terminaCod1) {
		this.terminaCod1 = terminaCod1;
	}

	public String getIniciaCod2() {
		return iniciaCod2;
	}

	public void setIniciaCod2(String iniciaCod2) {
		this.iniciaCod2 = iniciaCod2;
	}

	public String getTerminaCod2() {
		return terminaCod2;
	}

	public void setTerminaCod2(String terminaCod2) {
		this.terminaCod2 = terminaCod2;
	}

	public String getOpcao() {
		return opcao;
	}

	public void setOpcao(String opcao) {
		this.opcao = opcao;
	}

	public String getCasasDecimais() {
		return casasDecimais;
	}

	public void setCasasDecimais(String casasDecimais) {
		this.casasDecimais = casasDecimais;
	}

	public String getTxVer() {
		return txVer;
	}

	public void setTxVer(String txVer) {
		this.txVer = txVer;
	}

}
