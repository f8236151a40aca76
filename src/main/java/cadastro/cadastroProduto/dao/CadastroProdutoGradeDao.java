/*
 * Reads and rewrites product groups ("grades") kept in tbl_produtoequivalente, where each row
 * links a product id to a shared group number in the equivalente column. Attribute and variable
 * lookups return plain name lists, while buscarProdutoGrade and listarProdutosEquivalentes load
 * product rows through mapearProdutoGrade into GradeProdutoItem objects. buscarIdGradeProduto and
 * proximoIdGrade find an existing group number or derive a new one, and salvarGradeAtualizada
 * replaces a group's rows wholesale. Each method opens its own ConexaoBD connection, except the
 * salvarGradeAtualizada overload that takes a Connection and leaves commit and rollback to its
 * caller.
 */
package cadastro.cadastroProduto.dao;

import norvotor.ui.metodos.FormatGeral;

import cadastro.cadastroProduto.model.grade.GradeProdutoItem;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CadastroProdutoGradeDao {

	public List<String> listarAtributos() throws SQLException {
		String sql = "SELECT atributo FROM tbl_atributo_grade ORDER BY atributo";
		List<String> atributos = new ArrayList<>();

		try (Connection cx = new ConexaoBD().conexao_2;
				PreparedStatement ps = cx.prepareStatement(sql);
				ResultSet rs = ps.executeQuery()) {

			while (rs.next()) {
				atributos.add(rs.getString("atributo"));
			}
		}

		return atributos;
	}

	/**
	 * Filters by the attribute's text through the join, not by its id, so an unknown attribute
	 * name yields an empty list rather than an error.
	 */
	public List<String> listarVariaveis(String atributo) throws SQLException {
		String sql = """
				SELECT variavel
				FROM tbl_atributo_variavel
				INNER JOIN tbl_atributo_grade
				        ON tbl_atributo_variavel.id_atributo = tbl_atributo_grade.id_atributo
				WHERE atributo = ?
				ORDER BY variavel
				""";
		List<String> variaveis = new ArrayList<>();

		try (Connection cx = new ConexaoBD().conexao_2;
				PreparedStatement ps = cx.prepareStatement(sql)) {

			ps.setString(1, atributo);

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					variaveis.add(rs.getString("variavel"));
				}
			}
		}

		return variaveis;
	}

	/**
	 * Returns null when the product has no group row. LIMIT 1 has no ORDER BY, so if a product
	 * sits in several groups, which group number comes back is up to the database.
	 */
	public Integer buscarIdGradeProduto(int idProduto) throws SQLException {
		String sql = "SELECT equivalente FROM tbl_produtoequivalente WHERE id_produto = ? LIMIT 1";
		try (Connection cx = new ConexaoBD().conexao_2) {
			try (PreparedStatement ps = cx.prepareStatement(sql)) {
				ps.setInt(1, idProduto);

				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						return rs.getInt("equivalente");
					}
				}
			}
			return null;
		}
	}

	/**
	 * Derives a new group number as the highest existing one plus one, so a maximum of 7 gives 8.
	 * An empty table gives 0.
	 */
	public int proximoIdGrade() throws SQLException {
		String sql = "SELECT equivalente FROM tbl_produtoequivalente ORDER BY equivalente DESC LIMIT 1";
		try (Connection cx = new ConexaoBD().conexao_2) {
			try (PreparedStatement ps = cx.prepareStatement(sql);
					ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return rs.getInt("equivalente") + 1;
				}
			}
			return 0;
		}
	}

	/**
	 * The inner join plus estatistica = 1 means null is returned both for an unknown id and for a
	 * product without a matching tbl_controleestoque row.
	 */
	public GradeProdutoItem buscarProdutoGrade(int idProduto) throws SQLException {
		String sql = """
				SELECT tbl_produto.id_produto,
				       grupoproduto,
				       caracteristicaproduto,
				       quantidade,
				       customedio,
				       preco,
				       fabricante,
				       aplicacao,
				       localizacao,
				       codigobarra,
				       codigofabricante,
				       ucom,
				       id_grupo
				FROM tbl_produto
				INNER JOIN tbl_controleestoque
				        ON tbl_produto.id_produto = tbl_controleestoque.id_produto
				WHERE estatistica = 1
				  AND tbl_produto.id_produto = ?
				""";

		try (Connection cx = new ConexaoBD().conexao_2) {
			try (PreparedStatement ps = cx.prepareStatement(sql)) {
				ps.setInt(1, idProduto);

				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						return mapearProdutoGrade(rs);
					}
				}
			}
			return null;
		}
	}

	/**
	 * Uses the same columns and stock filter as buscarProdutoGrade, so both feed
	 * mapearProdutoGrade identically. The main product is excluded, leaving only its group
	 * partners, sorted by grupoproduto.
	 */
	public List<GradeProdutoItem> listarProdutosEquivalentes(int idGrade, int idProdutoPrincipal) throws SQLException {
		String sql = """
				SELECT tbl_produto.id_produto,
				       grupoproduto,
				       caracteristicaproduto,
				       quantidade,
				       customedio,
				       preco,
				       fabricante,
				       aplicacao,
				       localizacao,
				       codigobarra,
				       codigofabricante,
				       ucom,
				       id_grupo
				FROM tbl_produtoequivalente
				INNER JOIN tbl_produto
				        ON tbl_produto.id_produto = tbl_produtoequivalente.id_produto
				INNER JOIN tbl_controleestoque
				        ON tbl_produto.id_produto = tbl_controleestoque.id_produto
				WHERE estatistica = 1
				  AND equivalente = ?
				  AND tbl_produto.id_produto <> ?
				ORDER BY grupoproduto
				""";

		List<GradeProdutoItem> produtos = new ArrayList<>();
		try (Connection cx = new ConexaoBD().conexao_2;
				PreparedStatement ps = cx.prepareStatement(sql)) {

			ps.setInt(1, idGrade);
			ps.setInt(2, idProdutoPrincipal);

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					produtos.add(mapearProdutoGrade(rs));
				}
			}
		}

		return produtos;
	}

	/**
	 * True when the product has any row whose group differs from idGradeAtual. A product that is
	 * only in the current group, or in no group, gives false.
	 */
	public boolean produtoPertenceOutraGrade(int idProduto, int idGradeAtual) throws SQLException {
		String sql = """
				SELECT 1
				FROM tbl_produtoequivalente
				WHERE id_produto = ?
				  AND equivalente <> ?
				LIMIT 1
				""";

		try (Connection cx = new ConexaoBD().conexao_2;
				PreparedStatement ps = cx.prepareStatement(sql)) {

			ps.setInt(1, idProduto);
			ps.setInt(2, idGradeAtual);

			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}

	/**
	 * Runs the delete and the inserts in one transaction on a fresh connection, restoring the
	 * connection's previous auto-commit mode in finally.
	 */
	public void salvarGradeAtualizada(int idGrade, List<GradeProdutoItem> itens) throws SQLException {
		String delete = "DELETE FROM tbl_produtoequivalente WHERE equivalente = ?";
		String insert = "INSERT INTO tbl_produtoequivalente (id_produto, equivalente) VALUES (?, ?)";

		try (Connection cx = new ConexaoBD().conexao_2) {
			boolean autoCommit = cx.getAutoCommit();
			cx.setAutoCommit(false);

			try (PreparedStatement psDelete = cx.prepareStatement(delete);
					PreparedStatement psInsert = cx.prepareStatement(insert)) {

				psDelete.setInt(1, idGrade);
				psDelete.executeUpdate();

				// Inserts happen only for lists of two or more items. For a null, empty or
				// single-item list, the delete stands alone and the group disappears. Items with a
				// null id are skipped, so a list such as [A, null] passes the size check but
				// writes only A's row.
				if (itens != null && itens.size() > 1) {
					for (GradeProdutoItem item : itens) {
						if (item.getIdProduto() == null) {
							continue;
						}
						psInsert.setInt(1, item.getIdProduto());
						psInsert.setInt(2, idGrade);
						psInsert.addBatch();
					}
					psInsert.executeBatch();
				}

				// Commits only after both the delete and the batch succeed, so a failing insert
				// rolls back the delete too.
				cx.commit();
			} catch (SQLException e) {
				cx.rollback();
				throw e;
			} finally {
				cx.setAutoCommit(autoCommit);
			}
		}
	}

	/**
	 * Same delete-then-insert steps as the overload above, but on the caller's connection. Nothing
	 * is committed, rolled back or closed here, so atomicity depends on the caller's transaction.
	 * Only the two statements are closed.
	 */
	public void salvarGradeAtualizada(Connection cx, int idGrade, List<GradeProdutoItem> itens) throws SQLException {
		String delete = "DELETE FROM tbl_produtoequivalente WHERE equivalente = ?";
		String insert = "INSERT INTO tbl_produtoequivalente (id_produto, equivalente) VALUES (?, ?)";

		try (PreparedStatement psDelete = cx.prepareStatement(delete);
				PreparedStatement psInsert = cx.prepareStatement(insert)) {

			psDelete.setInt(1, idGrade);
			psDelete.executeUpdate();

			if (itens != null && itens.size() > 1) {
				for (GradeProdutoItem item : itens) {
					if (item.getIdProduto() == null) {
						continue;
					}
					psInsert.setInt(1, item.getIdProduto());
					psInsert.setInt(2, idGrade);
					psInsert.addBatch();
				}
				psInsert.executeBatch();
			}
		}
	}

	/**
	 * Sets the same price on every item with a non-null id, in one transaction. The list itself
	 * must not be null, because the for-each would throw. An empty list runs an empty batch and
	 * commits nothing.
	 */
	public void atualizarPrecoProdutos(List<GradeProdutoItem> itens, BigDecimal novoPreco) throws SQLException {
		String sql = "UPDATE tbl_produto SET preco = ? WHERE id_produto = ?";
		try (Connection cx = new ConexaoBD().conexao_2) {
			boolean autoCommit = cx.getAutoCommit();
			cx.setAutoCommit(false);
			try (PreparedStatement ps = cx.prepareStatement(sql)) {
				for (GradeProdutoItem item : itens) {
					if (item.getIdProduto() == null) {
						continue;
					}
					ps.setBigDecimal(1, novoPreco);
					ps.setInt(2, item.getIdProduto());
					ps.addBatch();
				}
				ps.executeBatch();
				cx.commit();
			} catch (SQLException e) {
				cx.rollback();
				throw e;
			} finally {
				cx.setAutoCommit(autoCommit);
			}
		}
	}

	/**
	 * Copies one result row into a GradeProdutoItem. Cost and price are turned into text through
	 * FormatGeral's two-decimal formatter.
	 */
	private GradeProdutoItem mapearProdutoGrade(ResultSet rs) throws SQLException {
		GradeProdutoItem item = new GradeProdutoItem();
		item.setIdProduto(rs.getInt("id_produto"));
		item.setProduto(rs.getString("grupoproduto"));
		item.setCaracteristica(rs.getString("caracteristicaproduto"));
		// Quantity is formatted with three decimals only when id_grupo is 15. Every other group
		// shows the literal "0", whatever the stored quantity.
		item.setQuantidade(rs.getInt("id_grupo") == 15
				? FormatGeral.format3CasasPonto(rs.getBigDecimal("quantidade"))
				: "0");
		item.setCusto(FormatGeral.format2CasasPonto(rs.getBigDecimal("customedio")));
		item.setPreco(FormatGeral.format2CasasPonto(rs.getBigDecimal("preco")));
		item.setFabricante(rs.getString("fabricante"));
		item.setAplicacao(rs.getString("aplicacao"));
		item.setLocalizacao(rs.getString("localizacao"));
		item.setCodigoBarra(rs.getString("codigobarra"));
		item.setCodigoProduto(rs.getString("codigofabricante"));
		item.setUnidadeComercial(rs.getString("ucom"));
		return item;
	}

}
