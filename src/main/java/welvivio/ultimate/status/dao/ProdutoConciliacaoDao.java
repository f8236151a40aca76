/*
 * Reads every row of public.tbl_produto, ordered by id_produto, and turns each one into a
 * ProdutoCatalogo that carries only the local catalogue columns.
 */
package welvivio.ultimate.status.dao;

import conexao.ConexaoBD;

import java.util.ArrayList;
import java.util.List;

import welvivio.ultimate.status.model.ProdutoCatalogo;

public class ProdutoConciliacaoDao {

	public List<ProdutoCatalogo> listarProdutosLocais() throws Exception {
		String sql = """
				SELECT id_produto,
				       codigobarra,
				       grupoproduto,
				       caracteristicaproduto,
				       descricao,
				       ncm,
				       ucom,
				       codigofabricante,
				       fabricante,
				       preco
				  FROM public.tbl_produto
				 ORDER BY id_produto
				""";
		var produtos = new ArrayList<ProdutoCatalogo>();
		// Try-with-resources closes the result set, the statement and the ConexaoBD in reverse
		// order, even when a read throws; any SQL failure still propagates to the caller.
		try (ConexaoBD db = new ConexaoBD();
				var ps = db.conexao_2.prepareStatement(sql);
				var rs = ps.executeQuery()) {
			while (rs.next()) {
				// idEvento and idSistemaOrigem are set to null because this query selects no such
				// columns.
				produtos.add(new ProdutoCatalogo(rs.getLong("id_produto"), null, rs.getString("codigobarra"),
						rs.getString("grupoproduto"), rs.getString("caracteristicaproduto"),
						rs.getString("descricao"), rs.getString("ncm"), rs.getString("ucom"),
						rs.getString("codigofabricante"), rs.getString("fabricante"),
						rs.getBigDecimal("preco"), null));
			}
		}
		return produtos;
	}
}
