/*
 * Serves the expense-entry screens: catalogue lists, a filtered search of payable entries with
 * running totals, and payment edits. Group and subgroup lists are delegated to
 * JLancamentoDespesaDAO, while descriptions are loaded here with their ids. The search overload
 * without a Connection opens one, runs the Connection overload and converts its result through
 * DespesasConsultaAdapter. Removing an entry or its payment is handed to ConciliacaoTransacaoDAO.
 */
package financeiro.despesas.dao;

import conexao.ConexaoBD;

import financeiro.conciliacao.dao.ConciliacaoTransacaoDAO;
import financeiro.despesas.consulta.ConsultaDespesas;
import financeiro.despesas.controller.DespesasConsultaAdapter;
import financeiro.despesas.model.LancamentoDespesasPesquisa;
import financeiro.despesas.service.LancamentoDespesasService;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class LancamentoDespesasDAO {

	private final JLancamentoDespesaDAO comboDao = new JLancamentoDespesaDAO();
	private final LancamentoDespesasService service = new LancamentoDespesasService();

	public LinkedHashMap<String, Integer> carregarGrupoDespesa() {
		return comboDao.carregarGrupoDespesa();
	}

	public LinkedHashMap<String, Integer> carregarSubGrupoPorGrupo(int idGrupo) {
		return comboDao.carregarSubGrupoPorGrupo(idGrupo);
	}

	/**
	 * Unlike the catalogue DAO's version, keys each description to its id; errors are printed and
	 * a partial or empty map is returned.
	 */
	public LinkedHashMap<String, Integer> carregarDespesasPorSubGrupo(int idSubGrupo) {
		LinkedHashMap<String, Integer> despesas = new LinkedHashMap<>();
		String sql = """
				SELECT descricao, id_descricaodespesa
				FROM tbl_descricaodespesa
				WHERE id_caixadespesa = ?
				ORDER BY descricao
				""";
		try (Connection con = new ConexaoBD().conexao_2;
				PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setInt(1, idSubGrupo);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					despesas.put(rs.getString("descricao"), rs.getInt("id_descricaodespesa"));
				}
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		return despesas;
	}

	/**
	 * Caller-owned connection stays open; SQLException propagates.
	 */
	public LinkedHashMap<String, Integer> carregarDespesasPorSubGrupo(Connection con, int idSubGrupo)
			throws SQLException {
		LinkedHashMap<String, Integer> despesas = new LinkedHashMap<>();
		String sql = """
				SELECT descricao, id_descricaodespesa
				FROM tbl_descricaodespesa
				WHERE id_caixadespesa = ?
				ORDER BY descricao
				""";
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setInt(1, idSubGrupo);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					despesas.put(rs.getString("descricao"), rs.getInt("id_descricaodespesa"));
				}
			}
		}
		return despesas;
	}

	/**
	 * Only SQLException is wrapped in IllegalStateException; other runtime errors, such as a null
	 * start date, pass through unchanged.
	 */
	public LancamentoDespesasPesquisa pesquisar(
			LocalDate inicial,
			LocalDate fim,
			Integer idGrupo,
			Integer idSubGrupo,
			Integer idDespesa,
			int status,
			LocalDate hoje) {
		try (Connection con = new ConexaoBD().conexao_2) {
			return DespesasConsultaAdapter.adaptar(
					pesquisar(con, inicial, fim, idGrupo, idSubGrupo, idDespesa, status, hoje));
		} catch (SQLException e) {
			throw new IllegalStateException("Não foi possível consultar despesas.", e);
		}
	}

	/**
	 * A null id filter adds no clause. Status 1 keeps unpaid entries due on or before hoje, 2
	 * unpaid entries due after hoje, 3 paid entries, and any other value keeps all entries in the
	 * period.
	 */
	public ConsultaDespesas.Resultado pesquisar(
			Connection con,
			LocalDate inicial,
			LocalDate fim,
			Integer idGrupo,
			Integer idSubGrupo,
			Integer idDespesa,
			int status,
			LocalDate hoje) throws SQLException {
		List<ConsultaDespesas.Item> itens = new ArrayList<>();
		BigDecimal vencidas = BigDecimal.ZERO;
		BigDecimal aVencer = BigDecimal.ZERO;
		BigDecimal pago = BigDecimal.ZERO;

		StringBuilder sql = new StringBuilder("""
				SELECT id_contaspg, valor, texto, vencimento, pagou, valorpg, despesa, descricao, nome
				FROM tbl_contaspg
				INNER JOIN tbl_descricaodespesa ON tbl_descricaodespesa.id_descricaodespesa = tbl_contaspg.id_descricaodespesa
				INNER JOIN tbl_caixadespesas ON tbl_caixadespesas.id_caixadespesa = tbl_descricaodespesa.id_caixadespesa
				INNER JOIN tbl_grupo_despesa ON tbl_grupo_despesa.id_grupo_despesa = tbl_caixadespesas.id_grupo_despesa
				WHERE vencimento >= ? AND vencimento <= ?
				""");

		if (idGrupo != null) {
			sql.append(" AND tbl_grupo_despesa.id_grupo_despesa = ?");
		}
		if (idSubGrupo != null) {
			sql.append(" AND tbl_caixadespesas.id_caixadespesa = ?");
		}
		if (idDespesa != null) {
			sql.append(" AND tbl_descricaodespesa.id_descricaodespesa = ?");
		}

		switch (status) {
		case 1 -> sql.append(" AND vencimento <= ? AND pagou IS NULL");
		case 2 -> sql.append(" AND vencimento > ? AND pagou IS NULL");
		case 3 -> sql.append(" AND pagou IS NOT NULL");
		default -> {
			// Todas: período/filtros continuam válidos, mas estados do título
			// não entram como exclusão.
		}
		}
		sql.append(" ORDER BY vencimento");

		try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
			// Placeholders must be bound in the same order their clauses were appended; index
			// tracks the next position.
			int index = 1;
			ps.setTimestamp(index++, Timestamp.valueOf(inicial.atStartOfDay()));
			// Ending at 23:59:59 includes entries whose due value carries a time later on the last
			// day.
			ps.setTimestamp(index++, Timestamp.valueOf(fim.atTime(23, 59, 59)));
			if (idGrupo != null) {
				ps.setInt(index++, idGrupo);
			}
			if (idSubGrupo != null) {
				ps.setInt(index++, idSubGrupo);
			}
			if (idDespesa != null) {
				ps.setInt(index++, idDespesa);
			}
			// Only statuses 1 and 2 appended a placeholder, and it is the last one, so index needs
			// no increment.
			if (status == 1 || status == 2) {
				ps.setDate(index, Date.valueOf(hoje));
			}

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Date vencimentoBanco = rs.getDate("vencimento");
					Date pagamentoBanco = rs.getDate("pagou");
					LocalDate vencimento = vencimentoBanco == null ? null : vencimentoBanco.toLocalDate();
					LocalDate pagamento = pagamentoBanco == null ? null : pagamentoBanco.toLocalDate();
					BigDecimal valor = rs.getBigDecimal("valor");
					BigDecimal valorPago = rs.getBigDecimal("valorpg");
					itens.add(new ConsultaDespesas.Item(
							rs.getInt("id_contaspg"),
							rs.getString("nome"),
							rs.getString("despesa"),
							rs.getString("descricao"),
							rs.getString("texto"),
							vencimento,
							valor,
							pagamento,
							valorPago));
					// Totals are taken from the returned rows whatever the status filter. Example
					// with hoje on the 10th: an unpaid entry due the 10th counts as overdue, one
					// due the 11th as upcoming. Rows with no due date join neither total.
					if (vencimento != null && pagamento == null && !vencimento.isAfter(hoje)) {
						vencidas = vencidas.add(valor);
					}
					if (vencimento != null && pagamento == null && vencimento.isAfter(hoje)) {
						aVencer = aVencer.add(valor);
					}
					// A paid row adds its paid amount, not its nominal value; a paid row with null
					// valorpg adds nothing.
					if (pagamento != null && valorPago != null) {
						pago = pago.add(valorPago);
					}
				}
			}
		}
		return new ConsultaDespesas.Resultado(itens, vencidas, aVencer, pago);
	}

	public void deletarTitulo(int idContasPg) throws Exception {
		new ConciliacaoTransacaoDAO().excluirTitulo(idContasPg);
	}

	public void deletarPagamento(int idContasPg) throws Exception {
		new ConciliacaoTransacaoDAO().removerPagamento(idContasPg);
	}

	/**
	 * Also overwrites the amount and note. A null payment date makes Date.valueOf throw
	 * NullPointerException, so this cannot clear a payment; deletarPagamento does that.
	 */
	public void compensar(int idContasPg, BigDecimal valor, String observacao, LocalDate pagamento, BigDecimal valorPago)
			throws Exception {
		String sql = """
				UPDATE tbl_contaspg
				SET valor = ?, texto = ?, pagou = ?, valorpg = ?
				WHERE id_contaspg = ?
				""";
		try (Connection con = new ConexaoBD().conexao_2;
				PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setBigDecimal(1, valor);
			ps.setString(2, observacao);
			ps.setDate(3, Date.valueOf(pagamento));
			ps.setBigDecimal(4, valorPago);
			ps.setInt(5, idContasPg);
			ps.executeUpdate();
		}
	}
}
