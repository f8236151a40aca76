/*
 * One row of the product reconciliation report: a Situacao category plus display strings for the
 * barcode, the local and network products, the origin and the details. Instances are immutable.
 * correspondeBusca filters rows by a free-text term across these columns.
 */
package welvivio.ultimate.status.model;

public class ProdutoConciliacaoItem {

	/**
	 * Each constant carries its label text. getSituacao returns this label, while
	 * getSituacaoCodigo returns the constant itself for comparisons.
	 */
	public enum Situacao {
		CORRESPONDENTE("Correspondente"),
		SOMENTE_NA_REDE("Somente na rede"),
		SOMENTE_NESTA_LOJA("Somente nesta loja"),
		POSSIVEL_DUPLICIDADE("Possível duplicidade"),
		CONFLITO("Conflito");

		private final String descricao;

		Situacao(String descricao) {
			this.descricao = descricao;
		}

		public String getDescricao() {
			return descricao;
		}
	}

	private final Situacao situacao;
	private final String codigoBarra;
	private final String produtoLocal;
	private final String produtoRede;
	private final String origem;
	private final String detalhes;

	public ProdutoConciliacaoItem(Situacao situacao, String codigoBarra, String produtoLocal, String produtoRede,
			String origem, String detalhes) {
		this.situacao = situacao;
		this.codigoBarra = codigoBarra;
		this.produtoLocal = produtoLocal;
		this.produtoRede = produtoRede;
		this.origem = origem;
		this.detalhes = detalhes;
	}

	public Situacao getSituacaoCodigo() {
		return situacao;
	}

	public String getSituacao() {
		return situacao.getDescricao();
	}

	public String getCodigoBarra() {
		return codigoBarra;
	}

	public String getProdutoLocal() {
		return produtoLocal;
	}

	public String getProdutoRede() {
		return produtoRede;
	}

	public String getOrigem() {
		return origem;
	}

	public String getDetalhes() {
		return detalhes;
	}

	/**
	 * A null or blank search matches every row. Otherwise the trimmed, lower-cased term is a
	 * substring test against the label and each field, so "dupl" matches rows labelled "Possível
	 * duplicidade".
	 */
	public boolean correspondeBusca(String busca) {
		if (busca == null || busca.isBlank()) {
			return true;
		}
		String termo = busca.trim().toLowerCase();
		return contem(getSituacao(), termo)
				|| contem(codigoBarra, termo)
				|| contem(produtoLocal, termo)
				|| contem(produtoRede, termo)
				|| contem(origem, termo)
				|| contem(detalhes, termo);
	}

	/**
	 * Null fields never match, instead of throwing.
	 */
	private boolean contem(String valor, String termo) {
		return valor != null && valor.toLowerCase().contains(termo);
	}
}
