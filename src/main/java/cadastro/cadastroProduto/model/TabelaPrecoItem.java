/*
 * Mutable item of a price table, holding a name, a price kept as text and two flags. The
 * no-argument constructor leaves both strings null and both flags false.
 */
package cadastro.cadastroProduto.model;

public class TabelaPrecoItem {

	private String nome;
	/**
	 * Kept as a String, so callers must parse or format the amount themselves.
	 */
	private String preco;
	private boolean padrao;
	private boolean novo;

	public TabelaPrecoItem() {
		
	}
	
	public TabelaPrecoItem(String nome, String preco, boolean padrao) {
		// The three-argument form always sets novo to false.
		this(nome, preco, padrao, false);
	}

	public TabelaPrecoItem(String nome, String preco, boolean padrao, boolean novo) {
		this.nome = nome;
		this.preco = preco;
		this.padrao = padrao;
		this.novo = novo;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getPreco() {
		return preco;
	}

	public void setPreco(String preco) {
		this.preco = preco;
	}

	public boolean isPadrao() {
		return padrao;
	}

	public void setPadrao(boolean padrao) {
		this.padrao = padrao;
	}

	public boolean isNovo() {
		return novo;
	}

	public void setNovo(boolean novo) {
		this.novo = novo;
	}

}
