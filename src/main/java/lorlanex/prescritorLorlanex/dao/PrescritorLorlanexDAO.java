/*
 * Reads and writes prescriber rows in tbl_prescritores and reads the company's UF from
 * tbl_dadosdaempresa, opening a new connection from ConexaoBD in every method and closing it
 * through try-with-resources. salvar sends objects with a null id to inserir and all others to
 * atualizar. Both of those bind their first four parameters through preencher. Inactivation only
 * sets ativo to false, and listarAtivos returns only rows where ativo is true.
 */
package lorlanex.prescritorLorlanex.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lorlanex.prescritorLorlanex.model.PrescritorLorlanexObj;

public class PrescritorLorlanexDAO {
	public String buscarUFEmpresa() throws Exception {
		try (Connection cx = new ConexaoBD().conexao_2;
				PreparedStatement ps = cx.prepareStatement(
						"SELECT uf FROM tbl_dadosdaempresa LIMIT 1");
				ResultSet rs = ps.executeQuery()) {
			// Returns an empty string rather than null when the company table has no rows.
			return rs.next() ? rs.getString("uf") : "";
		}
	}

	public List<PrescritorLorlanexObj> listarAtivos() throws Exception {
		String sql = """
				  SELECT id_prescritor, nome, registro, conselho, uf, ativo
				    FROM tbl_prescritores
				   WHERE ativo
				ORDER BY nome, conselho, registro
				""";
		List<PrescritorLorlanexObj> lista = new ArrayList<>();
		try (Connection cx = new ConexaoBD().conexao_2;
				PreparedStatement ps = cx.prepareStatement(sql);
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				PrescritorLorlanexObj obj = new PrescritorLorlanexObj();
				obj.setIdPrescritor(rs.getLong("id_prescritor"));
				obj.setNome(rs.getString("nome"));
				obj.setRegistro(rs.getString("registro"));
				obj.setConselho(rs.getString("conselho"));
				obj.setUf(rs.getString("uf"));
				obj.setAtivo(rs.getBoolean("ativo"));
				lista.add(obj);
			}
		}
		return lista;
	}

	public void salvar(PrescritorLorlanexObj obj) throws SQLException {
		// After inserir the object holds its database id, so calling salvar again on the same
		// object runs an update.
		if (obj.getIdPrescritor() == null)
			inserir(obj);
		else
			atualizar(obj);
	}

	private void inserir(PrescritorLorlanexObj obj) throws SQLException {
		String sql = """
				INSERT INTO tbl_prescritores
				       (nome, registro, conselho, uf, ativo, criado_em, atualizado_em)
				VALUES (?, ?, ?, ?, true, now(), now())
				ON CONFLICT (
				    upper(btrim(coalesce(conselho, ''))),
				    upper(btrim(coalesce(uf, ''))),
				    btrim(coalesce(registro, ''))
				) WHERE ativo
				    AND btrim(coalesce(registro, '')) <> ''
				    AND btrim(coalesce(conselho, '')) <> ''
				    AND btrim(coalesce(uf, '')) <> ''
				DO UPDATE SET nome = EXCLUDED.nome, atualizado_em = now()
				RETURNING id_prescritor
				""";

		try (Connection cx = new ConexaoBD().conexao_2;
				PreparedStatement ps = cx.prepareStatement(sql)) {
			preencher(ps, obj);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					throw new SQLException("Não foi possível cadastrar o prescritor.");
				// This is either the new id or, after a conflict, the id of the existing row.
				obj.setIdPrescritor(rs.getLong(1));
			}
		}
	}

	private void atualizar(PrescritorLorlanexObj obj) throws SQLException {
		String sql = """
				UPDATE tbl_prescritores
				   SET nome = ?, registro = ?, conselho = ?, uf = ?,
				       ativo = true, atualizado_em = now()
				 WHERE id_prescritor = ?
				""";
		try (Connection cx = new ConexaoBD().conexao_2;
				PreparedStatement ps = cx.prepareStatement(sql)) {
			preencher(ps, obj);
			// The id is parameter 5 because preencher fills 1 to 4.
			ps.setLong(5, obj.getIdPrescritor());
			// Zero rows means the id is not in the table; an inactive row is reactivated because
			// ativo is set to true.
			if (ps.executeUpdate() != 1)
				throw new SQLException("Prescritor não encontrado para edição.");
		}
	}

	public void inativar(long idPrescritor) throws Exception {
		// The ativo filter makes a repeated call on the same id fail instead of succeeding again.
		String sql = "UPDATE tbl_prescritores SET ativo = false, atualizado_em = now() WHERE id_prescritor = ? AND ativo";
		try (Connection cx = new ConexaoBD().conexao_2;
				PreparedStatement ps = cx.prepareStatement(sql)) {
			ps.setLong(1, idPrescritor);
			if (ps.executeUpdate() != 1)
				throw new SQLException("Prescritor não encontrado ou já inativo.");
		}
	}

	/**
	 * The order nome, registro, conselho, uf must match both inserir's column list and atualizar's
	 * SET clause.
	 */
	private void preencher(PreparedStatement ps, PrescritorLorlanexObj obj) throws SQLException {
		ps.setString(1, obj.getNome());
		ps.setString(2, obj.getRegistro());
		ps.setString(3, obj.getConselho());
		ps.setString(4, obj.getUf());
	}
}
