/*
 * Loads active categories and suppliers into JavaFX ObservableLists. The category query matches
 * CategoriaProdutoDAO's active-category listing. The supplier list always starts with a
 * placeholder entry.
 */
package cadastro.cadastroProduto.dao;

import cadastro.cadastroProduto.model.Categoria;
import cadastro.cadastroProduto.model.Fornecedor;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ListaCadastroProdutoDao {

	public ObservableList<Categoria> getListaCategoria() throws SQLException {
		ObservableList<Categoria> lista = FXCollections.observableArrayList();

		String sql = """
				SELECT id_categoria, categoria
				FROM tbl_categoria
				WHERE status = 1
				ORDER BY id_categoria
				""";

		try (Connection cx = new ConexaoBD().conexao_2;
				PreparedStatement ps = cx.prepareStatement(sql);
				ResultSet rs = ps.executeQuery()) {

			while (rs.next()) {
				int id = rs.getInt("id_categoria");
				String nome = rs.getString("categoria");
				lista.add(new Categoria(id, nome));
			}

		}

		return lista;
	}

	public ObservableList<Fornecedor> getListaFornecedor() throws SQLException {
		ObservableList<Fornecedor> lista = FXCollections.observableArrayList();

		String sql = """
		        SELECT id_fornecedorpj, fantasia
		        FROM tbl_fornecedorpj
		        WHERE fantasia <> 'NI' AND status = 1
		        ORDER BY fantasia
		""";

		try (Connection cx = new ConexaoBD().conexao_2;
		     PreparedStatement ps = cx.prepareStatement(sql);
		     ResultSet rs = ps.executeQuery()) {

			// The placeholder has a null id and is added only after the query runs, so a failing
			// query returns no list at all. It always sits first, ahead of the rows sorted by
			// fantasia.
			lista.add(new Fornecedor(null, "NÃO INFORMADO"));
			while (rs.next()) {
				// getInt yields 0, not null, for a SQL NULL, so the placeholder is the only entry
				// with a null id.
				Integer id = rs.getInt("id_fornecedorpj");
				String nome = rs.getString("fantasia");
				lista.add(new Fornecedor(id, nome));
			}
		}

		return lista;
	}
}
