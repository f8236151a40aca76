/*
 * Reads the three-level expense catalogue (group, subgroup, description) for cascading selections,
 * turns a chosen triple of names into the pair of ids, and inserts or updates payable entries in
 * tbl_contaspg. The catalogue loaders without a Connection parameter open their own connection
 * from ConexaoBD and print any error, returning whatever rows were read before it. The overloads
 * that take a Connection leave it open for the caller and let SQLException propagate. Insert and
 * update stamp each entry with the current employee id from FinanceiroContext and bind nullable
 * dates through setDate.
 */
package financeiro.despesas.dao;

import conexao.ConexaoBD;

import financeiro.FinanceiroContext;
import financeiro.despesas.model.CategoriaDespesaIds;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public class JLancamentoDespesaDAO {

	/**
	 * Maps each group name to its id in name order, since LinkedHashMap keeps the ORDER BY
	 * sequence. If a name repeats, the id of the later row wins. On failure the map holds only the
	 * rows read so far and may be empty.
	 */
	public LinkedHashMap<String, Integer> carregarGrupoDespesa() {
		LinkedHashMap<String, Integer> grupos = new LinkedHashMap<>();
		String sql = "SELECT id_grupo_despesa, nome FROM tbl_grupo_despesa ORDER BY nome";
		try (Connection con = new ConexaoBD().conexao_2;
				PreparedStatement ps = con.prepareStatement(sql);
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				grupos.put(rs.getString("nome"), rs.getInt("id_grupo_despesa"));
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		return grupos;
	}

	/**
	 * Same query on a caller-owned connection, which is not closed here; errors reach the caller
	 * instead of being printed.
	 */
	public LinkedHashMap<String, Integer> carregarGrupoDespesa(Connection con) throws SQLException {
		LinkedHashMap<String, Integer> grupos = new LinkedHashMap<>();
		String sql = "SELECT id_grupo_despesa, nome FROM tbl_grupo_despesa ORDER BY nome";
		try (PreparedStatement ps = con.prepareStatement(sql);
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				grupos.put(rs.getString("nome"), rs.getInt("id_grupo_despesa"));
			}
		}
		return grupos;
	}

	/**
	 * Subgroups of one group, keyed by their despesa text. A group without subgroups or a failed
	 * query both give an empty map.
	 */
	public LinkedHashMap<String, Integer> carregarSubGrupoPorGrupo(int idGrupo) {
		LinkedHashMap<String, Integer> subGrupos = new LinkedHashMap<>();
		String sql = """
				SELECT id_caixadespesa, despesa
				FROM tbl_caixadespesas
				WHERE id_grupo_despesa = ?
				ORDER BY despesa
				""";
		try (Connection con = new ConexaoBD().conexao_2;
				PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setInt(1, idGrupo);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					subGrupos.put(rs.getString("despesa"), rs.getInt("id_caixadespesa"));
				}
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		return subGrupos;
	}

	public LinkedHashMap<String, Integer> carregarSubGrupoPorGrupo(Connection con, int idGrupo) throws SQLException {
		LinkedHashMap<String, Integer> subGrupos = new LinkedHashMap<>();
		String sql = """
				SELECT id_caixadespesa, despesa
				FROM tbl_caixadespesas
				WHERE id_grupo_despesa = ?
				ORDER BY despesa
				""";
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setInt(1, idGrupo);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					subGrupos.put(rs.getString("despesa"), rs.getInt("id_caixadespesa"));
				}
			}
		}
		return subGrupos;
	}

	/**
	 * Returns only the description texts, without ids, so callers needing ids must resolve names
	 * later through buscarCategoria.
	 */
	public List<String> carregarDespesasPorSubGrupo(int idSubGrupo) {
		List<String> despesas = new ArrayList<>();
		String sql = """
				SELECT descricao
				FROM tbl_descricaodespesa
				WHERE id_caixadespesa = ?
				ORDER BY descricao
				""";
		try (Connection con = new ConexaoBD().conexao_2;
				PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setInt(1, idSubGrupo);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					despesas.add(rs.getString("descricao"));
				}
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		return despesas;
	}

	/**
	 * Matches by names, not ids: subGrupo binds to the despesa column, despesa to descricao and
	 * grupo to nome. The first matching row is returned, or null when none matches. With no ORDER
	 * BY, which row wins among duplicate name triples is up to the database. Errors propagate.
	 */
	public CategoriaDespesaIds buscarCategoria(String grupo, String subGrupo, String despesa) throws Exception {
		String sql = """
				SELECT id_descricaodespesa, tbl_descricaodespesa.id_caixadespesa
				FROM tbl_descricaodespesa
				INNER JOIN tbl_caixadespesas ON tbl_descricaodespesa.id_caixadespesa = tbl_caixadespesas.id_caixadespesa
				INNER JOIN tbl_grupo_despesa ON tbl_grupo_despesa.id_grupo_despesa = tbl_caixadespesas.id_grupo_despesa
				WHERE despesa = ? AND descricao = ? AND nome = ?
				""";
		try (Connection con = new ConexaoBD().conexao_2) {
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				ps.setString(1, subGrupo);
				ps.setString(2, despesa);
				ps.setString(3, grupo);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						return new CategoriaDespesaIds(rs.getInt("id_descricaodespesa"), rs.getInt("id_caixadespesa"));
					}
				}
			}
		}
		return null;
	}

	public void inserir(
			BigDecimal valor,
			String observacao,
			LocalDate vencimento,
			CategoriaDespesaIds categoria,
			LocalDate competencia)
			throws Exception {
		// Competence is required while the due date may be null; the check fails before any
		// connection is opened.
		Objects.requireNonNull(competencia, "Informe a competência.");
		String sql = """
				INSERT INTO tbl_contaspg
				(valor, id_funcionario, texto, vencimento, id_descricaodespesa, id_despesa, competencia)
				VALUES (?, ?, ?, ?, ?, ?, ?)
				""";
		try (Connection con = new ConexaoBD().conexao_2;
				PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setBigDecimal(1, valor);
			// The employee id is resolved on every call, so it reflects the context at save time.
			ps.setInt(2, idFuncionario());
			ps.setString(3, observacao);
			setDate(ps, 4, vencimento);
			// A null categoria throws NullPointerException here; try-with-resources still closes
			// the connection.
			ps.setInt(5, categoria.idDescricaoDespesa());
			ps.setInt(6, categoria.idCaixaDespesa());
			setDate(ps, 7, competencia);
			ps.executeUpdate();
		}
	}

	/**
	 * Overwrites every editable column, including the employee id, for the given entry. An id
	 * matching no row updates nothing and raises no error.
	 */
	public void atualizar(
			String idContasPg,
			BigDecimal valor,
			String observacao,
			LocalDate vencimento,
			CategoriaDespesaIds categoria,
			LocalDate competencia)
			throws Exception {
		Objects.requireNonNull(competencia, "Informe a competência.");
		String sql = """
				UPDATE tbl_contaspg
				SET valor = ?, id_funcionario = ?, texto = ?, vencimento = ?,
				    id_descricaodespesa = ?, id_despesa = ?, competencia = ?
				WHERE id_contaspg = ?
				""";
		try (Connection con = new ConexaoBD().conexao_2;
				PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setBigDecimal(1, valor);
			ps.setInt(2, idFuncionario());
			ps.setString(3, observacao);
			setDate(ps, 4, vencimento);
			ps.setInt(5, categoria.idDescricaoDespesa());
			ps.setInt(6, categoria.idCaixaDespesa());
			setDate(ps, 7, competencia);
			// A non-numeric id throws NumberFormatException after the connection is already open.
			ps.setInt(8, Integer.parseInt(idContasPg));
			ps.executeUpdate();
		}
	}

	/**
	 * Binds a typed SQL NULL for a missing date, because Date.valueOf cannot take null.
	 */
	private void setDate(PreparedStatement ps, int index, LocalDate data) throws Exception {
		if (data == null) {
			ps.setNull(index, java.sql.Types.DATE);
		} else {
			ps.setDate(index, Date.valueOf(data));
		}
	}

	/**
	 * Throws when the entry does not exist and returns null when it exists with no competence, so
	 * callers can tell the two apart.
	 */
	public LocalDate consultarCompetencia(String idContasPg) throws Exception {
		try (Connection cx = new ConexaoBD().conexao_2;
				PreparedStatement ps = cx.prepareStatement(
						"SELECT competencia FROM tbl_contaspg WHERE id_contaspg = ?")) {
			ps.setInt(1, Integer.parseInt(idContasPg));
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new IllegalStateException("Despesa não encontrada.");
				}
				java.sql.Date data = rs.getDate(1);
				return data == null ? null : data.toLocalDate();
			}
		}
	}

	/**
	 * Fallback order: idFunc if positive, else the parsed idFuncionario text, else 1. Example:
	 * idFunc 0 and idFuncionario "12" gives 12; idFunc 0 and an unparsable or null text gives 1.
	 */
	private int idFuncionario() {
		if (FinanceiroContext.idFunc > 0) {
			return FinanceiroContext.idFunc;
		}
		try {
			return Integer.parseInt(FinanceiroContext.idFuncionario);
		} catch (Exception e) {
			return 1;
		}
	}
}
