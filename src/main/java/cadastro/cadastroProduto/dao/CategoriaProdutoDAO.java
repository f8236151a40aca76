/*
 * Reads and maintains product categories in tbl_categoria. Each SQL text comes from a
 * package-private static method, and each public method opens its own ConexaoBD connection.
 * Deactivation is the only multi-statement operation: it moves the category's products to category
 * 1, then marks the category inactive, inside one transaction.
 */
package cadastro.cadastroProduto.dao;

import cadastro.cadastroProduto.model.Categoria;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CategoriaProdutoDAO {

	/**
	 * Lists only rows with status 1, ordered by id, so inactivated categories drop out.
	 */
	static String sqlListarAtivas() {
		return """
				SELECT id_categoria, categoria
				FROM tbl_categoria
				WHERE status = 1
				ORDER BY id_categoria
				""";
	}

	static String sqlInserir() {
		return "INSERT INTO tbl_categoria (categoria, datahora) VALUES (?, now())";
	}

	static String sqlAlterar() {
		return "UPDATE tbl_categoria SET categoria = ?, datahora = now() WHERE id_categoria = ?";
	}

	static String sqlMoverProdutosParaCategoriaPrincipal() {
		// Reassigns every product of the given category to category 1 and stamps the atualizacao
		// column.
		return "UPDATE tbl_produto SET id_categoria = 1, atualizacao = now() WHERE id_categoria = ?";
	}

	static String sqlInativarCategoria() {
		// Besides setting status 0, overwrites the category name with the current timestamp as
		// text, so the inactive row no longer carries its former name.
		return "UPDATE tbl_categoria SET datahora = now(), status = 0, categoria = now()::text WHERE id_categoria = ?";
	}

	public List<Categoria> listarAtivas() throws SQLException {
		List<Categoria> categorias = new ArrayList<>();

		try (Connection cx = new ConexaoBD().conexao_2;
				PreparedStatement ps = cx.prepareStatement(sqlListarAtivas());
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				categorias.add(new Categoria(rs.getInt("id_categoria"), rs.getString("categoria")));
			}
		}

		return categorias;
	}

	public void inserir(String categoria) throws SQLException {
		try (Connection cx = new ConexaoBD().conexao_2;
				PreparedStatement ps = cx.prepareStatement(sqlInserir())) {
			ps.setString(1, categoria);
			ps.executeUpdate();
		}
	}

	public void alterar(int idCategoria, String categoria) throws SQLException {
		try (Connection cx = new ConexaoBD().conexao_2;
				PreparedStatement ps = cx.prepareStatement(sqlAlterar())) {
			ps.setString(1, categoria);
			ps.setInt(2, idCategoria);
			ps.executeUpdate();
		}
	}

	/**
	 * Product reassignment runs before the category is inactivated. Both statements share one
	 * transaction that is rolled back on any SQLException, and the previous auto-commit mode is
	 * restored afterwards.
	 */
	public void inativar(Categoria categoria) throws SQLException {
		try (Connection cx = new ConexaoBD().conexao_2) {
			boolean autoCommit = cx.getAutoCommit();
			cx.setAutoCommit(false);
			try (PreparedStatement moverProdutos = cx
					.prepareStatement(sqlMoverProdutosParaCategoriaPrincipal());
					PreparedStatement inativarCategoria = cx
							.prepareStatement(sqlInativarCategoria())) {

				moverProdutos.setInt(1, categoria.getIdCategoria());
				moverProdutos.executeUpdate();

				inativarCategoria.setInt(1, categoria.getIdCategoria());
				inativarCategoria.executeUpdate();

				cx.commit();
			} catch (SQLException e) {
				cx.rollback();
				throw e;
			} finally {
				cx.setAutoCommit(autoCommit);
			}
		}
	}
}
