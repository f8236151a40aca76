/*
 * Immutable product row with a display-name rule and a copy method that changes only
 * idSistemaOrigem.
 */
package welvivio.ultimate.status.model;

import java.math.BigDecimal;

public record ProdutoCatalogo(
		Long idProduto,
		Long idEvento,
		String codigoBarra,
		String grupoProduto,
		String caracteristica,
		String descricao,
		String ncm,
		String unidade,
		String codigoFabricante,
		String fabricante,
		BigDecimal preco,
		String idSistemaOrigem) {

	/**
	 * Prefers the trimmed description. When it is null or blank, joins the trimmed group and
	 * characteristic: null, " Camisa", "Azul " gives "Camisa Azul", and all three empty gives "".
	 */
	public String nomeExibicao() {
		String descricaoValida = texto(descricao);
		if (!descricaoValida.isBlank()) {
			return descricaoValida;
		}
		return (texto(grupoProduto) + " " + texto(caracteristica)).trim();
	}

	public ProdutoCatalogo comOrigem(String origem) {
		return new ProdutoCatalogo(
				idProduto,
				idEvento,
				codigoBarra,
				grupoProduto,
				caracteristica,
				descricao,
				ncm,
				unidade,
				codigoFabricante,
				fabricante,
				preco,
				origem);
	}

	private String texto(String valor) {
		return valor == null ? "" : valor.trim();
	}
}
