/*
 * Reads stock-adjustment report rows and the employee names used to filter them. Each query comes
 * in two forms. One opens its own connection from ConexaoBD, delegates, closes it, and on any
 * exception prints to stderr and returns an empty list or a single space. The other uses a
 * connection the caller owns and lets SQLException through. The fragment returned by
 * carregarIdFuncionario is meant to be passed back as filtroFuncionario to carregarAjusteEstoque.
 */
package relatorio.atualizacaoproduto.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import relatorio.atualizacaoproduto.model.RelatorioAjusteEstoqueObjeto;

public class RelatorioAjusteEstoqueDao {

	/**
	 * Shared prefix: carregarIdFuncionario appends an id to it, and carregarAjusteEstoque accepts
	 * only filters starting with exactly this text, so a change here affects both.
	 */
	private static final String FILTRO_FUNCIONARIO = " AND tbl_funcionario.id_funcionario = ";

	public List<String> carregarNomesFuncionarios() {
		try (Connection cx = new ConexaoBD().conexao_2) {			
			return carregarNomesFuncionarios(cx);
		} catch (Exception e) {
			System.err.println("Não foi possível consultar o relatório.");
			return new ArrayList<>();
		}
	}

	/**
	 * Lists only employees with status 1, sorted by name; the caller's connection is left open.
	 */
	public List<String> carregarNomesFuncionarios(Connection cx) throws SQLException {
		List<String> listaNomes = new ArrayList<>();

		PreparedStatement ps = cx
				.prepareStatement(
						"SELECT nome FROM tbl_funcionario WHERE status = 1 ORDER BY nome");

		ResultSet rs = ps.executeQuery();

		while (rs.next()) {
			listaNomes.add(rs.getString("nome"));
		}
		return listaNomes;
	}

	public String carregarIdFuncionario(String nome) {
		try (Connection cx = new ConexaoBD().conexao_2) {			
			return carregarIdFuncionario(cx, nome);
		} catch (Exception e) {
			System.err.println("Não foi possível consultar o relatório.");
			return " ";
		}
	}
	
	/**
	 * Returns the SQL filter fragment for the given employee, or a blank string when none matches.
	 */
	public String carregarIdFuncionario(Connection cx, String nome) throws SQLException {
		PreparedStatement ps = cx
				.prepareStatement("SELECT id_funcionario FROM tbl_funcionario WHERE nome = ?");
		
		ps.setString(1, nome);

		ResultSet rs = ps.executeQuery();

		// Only the first matching row is used, so when several employees share a name the first id
		// returned wins; id 7 gives " AND tbl_funcionario.id_funcionario = 7".
		if (rs.next()) {
			return FILTRO_FUNCIONARIO
					+ rs.getString("id_funcionario");
		} else {
			return " ";
		}
	}
	
	public List<RelatorioAjusteEstoqueObjeto> carregarAjusteEstoque(String dataInicial, String dataFinal,
			String filtroFuncionario) {
		
		try (Connection cx = new ConexaoBD().conexao_2) {			
			return carregarAjusteEstoque(cx, dataInicial, dataFinal, filtroFuncionario);
		} catch (Exception e) {
			System.err.println("Não foi possível consultar o relatório.");
			return new ArrayList<>();
		}		
	}

	public List<RelatorioAjusteEstoqueObjeto> carregarAjusteEstoque(Connection cx, String dataInicial, String dataFinal,
			String filtroFuncionario) throws SQLException {
		List<RelatorioAjusteEstoqueObjeto> listaAjustes = new ArrayList<>();

		String idFuncionario = null;
		String filtro = " ";
		// " AND tbl_funcionario.id_funcionario = 7" yields idFuncionario "7" and a filter ending
		// in a ? placeholder, so the id is bound as a parameter instead of being joined into the
		// SQL.
		if (filtroFuncionario != null && filtroFuncionario.startsWith(FILTRO_FUNCIONARIO)) {
			idFuncionario = filtroFuncionario.substring(FILTRO_FUNCIONARIO.length()).trim();
			filtro = FILTRO_FUNCIONARIO + "? ";
		} else if (filtroFuncionario != null && !filtroFuncionario.trim().isEmpty()) {
			throw new SQLException("Filtro de funcionário inválido.");
		}

		// Returns only adjustments with status 2 inside the date window, joined to their product
		// and employee, in id_ajuste order.
		PreparedStatement ps = cx
				.prepareStatement("SELECT tbl_ajusteestoque.status, precovenda, precovendai, customedio, quantidade, quantidadei, customedio, customedioi, "
						+ "data, nome, tbl_produto.codigobarra, grupoProduto "
						+ " FROM tbl_ajusteestoque "
						+ " INNER JOIN tbl_produto ON tbl_produto.id_produto = tbl_ajusteestoque.id_produto"
						+ " INNER JOIN tbl_funcionario ON tbl_funcionario.id_funcionario = tbl_ajusteestoque.id_usuario"
						+ " WHERE tbl_ajusteestoque.status = 2 AND data >= ?"
						+ " AND data <= ? "
						+ filtro
						+ " ORDER BY id_ajuste");

		// The day strings (yyyy-MM-dd) get a time appended and are bound as timestamps.
		ps.setTimestamp(1, Timestamp.valueOf(dataInicial + " 00:01:00"));
		// The window runs from 00:01:00 on the first day to 23:59:00 on the last, both inclusive;
		// text not in yyyy-MM-dd form makes Timestamp.valueOf throw IllegalArgumentException.
		ps.setTimestamp(2, Timestamp.valueOf(dataFinal + " 23:59:00"));
		if (idFuncionario != null) {
			// Parameter 3 exists only when the filter was recognized; a non-numeric id makes
			// parseInt throw NumberFormatException.
			ps.setInt(3, Integer.parseInt(idFuncionario));
		}

		ResultSet rs = ps.executeQuery();

		while (rs.next()) {
			RelatorioAjusteEstoqueObjeto item = new RelatorioAjusteEstoqueObjeto();

			item.setNome(rs.getString("nome"));
			item.setCodigobarra(rs.getString("codigobarra"));
			item.setGrupoproduto(rs.getString("grupoProduto"));
			item.setQuantidadei(rs.getBigDecimal("quantidadei"));
			item.setQuantidade(rs.getBigDecimal("quantidade"));
			item.setCustomedioi(rs.getBigDecimal("customedioi"));
			item.setCustomedio(rs.getBigDecimal("customedio"));
			item.setPrecovendai(rs.getBigDecimal("precovendai"));
			item.setPrecovenda(rs.getBigDecimal("precovenda"));
			item.setData(rs.getTimestamp("data").toLocalDateTime());
			item.setStatus(rs.getInt("status"));

			listaAjustes.add(item);
		}

		return listaAjustes;
	}
}
