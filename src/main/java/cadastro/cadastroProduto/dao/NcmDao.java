/*
 * Reads every code and description pair from tbl_deolhoimposto into a list of NcmItem.
 */
package cadastro.cadastroProduto.dao;

import cadastro.cadastroProduto.model.NcmItem;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class NcmDao {

	static String sqlListar() {
		// Has no WHERE or ORDER BY, so every row is returned, in whatever order the database
		// produces.
		return "SELECT codigo, descricao FROM tbl_deolhoimposto";
	}

	public List<NcmItem> listar() throws SQLException {
		List<NcmItem> itens = new ArrayList<>();

		try (Connection cx = new ConexaoBD().conexao_2;
				PreparedStatement ps = cx.prepareStatement(sqlListar());
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				itens.add(new NcmItem(rs.getString("codigo"), rs.getString("descricao")));
			}
		}

		return itens;
	}
}
