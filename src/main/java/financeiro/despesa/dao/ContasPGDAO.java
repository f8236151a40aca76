/*
 * Data access for payable expenses in tbl_contaspg: inserts, edits, batch category changes,
 * payment updates and period listings, plus lookups of the bank movements in conc_movimentacao
 * linked to those expenses. Writes and most lookups take a fresh connection from the injected
 * opener and close it when done, and multi-row writes run in one transaction that is rolled back
 * as a whole on any failure. Listings join each expense to its description, cash box and group,
 * and derive its status, reconciliation flag and supplier. Failures reach callers as
 * IllegalStateException with a message prefixed for display; input checks throw
 * IllegalArgumentException before any connection is opened.
 */
package financeiro.despesa.dao;

import norvotor.ui.util.FormatGeral;

import conexao.ConexaoBD;
import conexao.ConexaoConsulta;

import financeiro.FinanceiroContext;
import financeiro.conciliacao.dao.ConciliacaoTransacaoDAO;
import financeiro.conciliacao.model.ExtratoBancario;
import financeiro.despesa.model.ContasPGObjeto;
import financeiro.despesa.model.DataReferenciaDespesa;

import java.sql.Array;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class ContasPGDAO {

	/**
	 * Called once per operation to obtain a new connection, which the calling method always closes
	 * through try-with-resources.
	 */
	private final ConexaoConsulta.Abertura conexoes;

	public ContasPGDAO() {
		// Default wiring: every opening builds a new ConexaoBD and uses its conexao_2.
		this(() -> new ConexaoBD().conexao_2);
	}

	public ContasPGDAO(ConexaoConsulta.Abertura conexoes) {
		this.conexoes = conexoes;
	}

	/**
	 * Insere 1 linha em tbl_contaspg e devolve o id gerado.
	 */
	public int cadastrar(ContasPGObjeto contasPGObj) {
		return cadastrarParcelas(List.of(contasPGObj)).getFirst();
	}

	/**
	 * All-or-nothing: every parcel is validated before the connection opens, and the returned ids
	 * follow the input order. If any insert fails, the earlier inserts are rolled back too. An
	 * empty or null list is rejected instead of committing nothing.
	 */
	public List<Integer> cadastrarParcelas(List<ContasPGObjeto> parcelas) {
		if (parcelas == null || parcelas.isEmpty()) {
			throw new IllegalArgumentException("Informe as parcelas.");
		}
		parcelas.forEach(ContasPGDAO::validarCompetencia);
		try (Connection cx = conexoes.abrir()) {
			cx.setAutoCommit(false);
			try {
				List<Integer> ids = new ArrayList<>();
				for (ContasPGObjeto parcela : parcelas) {
					ids.add(inserir(cx, parcela));
				}
				cx.commit();
				return ids;
			} catch (Exception e) {
				// A rollback failure is attached as suppressed, so the original insert error stays
				// the primary cause.
				try {
					cx.rollback();
				} catch (SQLException rollback) {
					e.addSuppressed(rollback);
				}
				throw e;
			}
		} catch (Exception e) {
			// Validation errors were thrown before this try, so they escape unwrapped; only
			// database and insert failures get this prefix.
			throw new IllegalStateException("Não foi possível cadastrar a despesa: " + e.getMessage(), e);
		}
	}

	private static void validarCompetencia(ContasPGObjeto conta) {
		if (conta == null || conta.getCompetencia() == null || conta.getVencimento() == null) {
			throw new IllegalArgumentException("Informe a competência e o vencimento da despesa.");
		}
	}

	private int inserir(Connection cx, ContasPGObjeto contasPGObj) throws SQLException {
		String sql = """
				    INSERT INTO tbl_contaspg
				    (valor, id_funcionario, texto, vencimento, id_descricaodespesa, competencia)
				    VALUES (?, ?, ?, ?, ?, ?)
				""";
		// Naming the generated column asks the driver to return the new id_contaspg through
		// getGeneratedKeys.
		try (PreparedStatement ps = cx.prepareStatement(sql, new String[]{"id_contaspg"})) {
			ps.setBigDecimal(1, contasPGObj.getValor());
			// The registering employee always comes from the session context, never from the
			// object.
			ps.setInt(2, FinanceiroContext.idFunc);
			ps.setString(3, contasPGObj.getObservacao());
			ps.setDate(4, java.sql.Date.valueOf(contasPGObj.getVencimento()));
			ps.setInt(5, contasPGObj.getIdDespesa());
			ps.setDate(6, java.sql.Date.valueOf(contasPGObj.getCompetencia()));
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys()) {
				if (rs.next()) {
					return rs.getInt(1);
				}
			}
		}
		// Reached only when no key row came back; inside cadastrarParcelas this triggers the
		// rollback of the whole batch.
		throw new IllegalStateException("O banco não retornou o ID da despesa cadastrada.");
	}

	/**
	 * Rewrites every editable column of the row with the object's id and stamps it with the
	 * current session employee. Exactly one row must change, otherwise the expense is reported as
	 * not found.
	 */
	public void atualizar(ContasPGObjeto contasPGObj) {
		validarCompetencia(contasPGObj);
		String sql = """
				    UPDATE tbl_contaspg
				    SET valor = ?,
				        id_funcionario = ?,
				        texto = ?,
				        vencimento = ?,
				        id_descricaodespesa = ?, competencia = ?
				    WHERE id_contaspg = ?
				""";
		try (Connection cx = conexoes.abrir(); PreparedStatement ps = cx.prepareStatement(sql)) {
			ps.setBigDecimal(1, contasPGObj.getValor());
			ps.setInt(2, FinanceiroContext.idFunc);
			ps.setString(3, contasPGObj.getObservacao());
			ps.setDate(4, java.sql.Date.valueOf(contasPGObj.getVencimento()));
			ps.setInt(5, contasPGObj.getIdDespesa());
			ps.setDate(6, java.sql.Date.valueOf(contasPGObj.getCompetencia()));
			ps.setInt(7, contasPGObj.getId());
			if (ps.executeUpdate() != 1) {
				throw new IllegalStateException("Despesa não encontrada: " + contasPGObj.getId());
			}
		} catch (Exception e) {
			// IllegalStateException is rethrown as is, so the not-found message is not wrapped a
			// second time.
			if (e instanceof IllegalStateException erro) {
				throw erro;
			}
			throw new IllegalStateException("Não foi possível atualizar a despesa: " + e.getMessage(), e);
		}
	}

	public int atualizarCategoriaEmLote(List<Integer> idsContas, int idDescricaoDespesa) {
		if (idDescricaoDespesa <= 0) {
			throw new IllegalArgumentException("Selecione uma categoria de despesa válida.");
		}
		if (idsContas == null || idsContas.isEmpty()) {
			throw new IllegalArgumentException("Selecione ao menos uma despesa.");
		}
		// Nulls are dropped here so the size comparison below can detect them. For example, [3,
		// null, 5] leaves 2 of 3 and is rejected, and [4, 4] has only one distinct id and is
		// rejected as a repeat.
		List<Integer> ids = idsContas.stream().filter(java.util.Objects::nonNull).toList();
		if (ids.size() != idsContas.size() || ids.stream().anyMatch(id -> id <= 0)
				|| ids.stream().distinct().count() != ids.size()) {
			throw new IllegalArgumentException("A seleção contém despesas inválidas ou repetidas.");
		}
		String sql = "UPDATE tbl_contaspg SET id_descricaodespesa = ? WHERE id_contaspg = ?";
		try (Connection cx = conexoes.abrir()) {
			cx.setAutoCommit(false);
			try (PreparedStatement ps = cx.prepareStatement(sql)) {
				int atualizadas = 0;
				// Updates run one id at a time so a missing id is detected exactly; any id that
				// changes no row aborts and rolls back the entire batch, and the returned count
				// then equals the list size.
				for (Integer id : ids) {
					ps.setInt(1, idDescricaoDespesa);
					ps.setInt(2, id);
					if (ps.executeUpdate() != 1) {
						throw new IllegalStateException("Despesa não encontrada: " + id);
					}
					atualizadas++;
				}
				cx.commit();
				return atualizadas;
			} catch (Exception e) {
				try {
					cx.rollback();
				} catch (SQLException rollback) {
					e.addSuppressed(rollback);
				}
				throw e;
			}
		} catch (Exception e) {
			// Only argument errors pass through untouched; a not-found error is wrapped with the
			// category-change prefix.
			if (e instanceof IllegalArgumentException erro) {
				throw erro;
			}
			throw new IllegalStateException("Não foi possível alterar a categoria das despesas: " + e.getMessage(),
					e);
		}
	}






	/**
	 * Convenience form that opens and closes its own connection and filters by due date.
	 */
	public List<ContasPGObjeto> retornarListContasPG(LocalDate inicio, LocalDate fim, String categorias, String tipo, int status) {
		try (Connection cx = new ConexaoBD().conexao_2) {
			return retornarListContasPG(cx, inicio, fim, categorias, tipo, status);
		} catch (SQLException e) {
			throw new IllegalStateException("Não foi possível consultar contas a pagar.", e);
		}
	}

/**
 * Filters by due date; the caller's connection is used and left open.
 */
public List<ContasPGObjeto> retornarListContasPG(Connection cx, LocalDate dataInicial, LocalDate dataFinal, String filtroDespesas, String filtroTipo, int indexStatus) throws SQLException {
    return retornarListContasPG(
			cx,
			dataInicial,
			dataFinal,
			filtroDespesas,
			filtroTipo,
			indexStatus,
			DataReferenciaDespesa.VENCIMENTO);
}

/**
 * filtroTipo selects the status ('' for all, or PAGO, VENCIDO, AVENCER), indexStatus selects
 * reconciliation (0 all, 1 not reconciled, 2 reconciled), and filtroDespesas is SQL text placed
 * verbatim after the last condition and before ORDER BY, so an empty string adds no filter.
 */
public List<ContasPGObjeto> retornarListContasPG(Connection cx,
		LocalDate dataInicial,
		LocalDate dataFinal,
		String filtroDespesas,
		String filtroTipo,
		int indexStatus,
		DataReferenciaDespesa referencia) throws SQLException {

    List<ContasPGObjeto> list = new ArrayList<>();

	boolean porCompetencia = referencia == DataReferenciaDespesa.COMPETENCIA;
	String colunaData = porCompetencia ? "competencia" : "vencimento";
	// For competence, whole months are taken. A range from the 15th of one month to the 10th of
	// two months later becomes the 1st of the first month up to, but excluding, the 1st of the
	// month after the last. For due dates, one day is added to the end so the final day is fully
	// included.
	LocalDate inicio = porCompetencia ? dataInicial.withDayOfMonth(1) : dataInicial;
	LocalDate fimExclusivo = porCompetencia
			? dataFinal.withDayOfMonth(1).plusMonths(1)
			: dataFinal.plusDays(1);

       // Supplier data comes from the first tbl_fornecedorpj row, by lowest id, whose trimmed,
       // case-insensitive fantasia equals the description. Without a match it falls back to the
       // description, an empty CNPJ and id 0. Status is checked in order: a paid value wins, then
       // a due date strictly before today; an expense due today still counts as AVENCER.
       String sql = """
        SELECT
        id_contaspg,
        valor,
        texto,
        vencimento,
        competencia,
        pagou,
        valorpg,
        despesa AS subgrupo,
        descricao AS despesa,
        valor,
        nome AS grupo,
        COALESCE((
            SELECT fornecedor.fantasia
              FROM tbl_fornecedorpj fornecedor
             WHERE UPPER(TRIM(fornecedor.fantasia)) = UPPER(TRIM(tbl_descricaodespesa.descricao))
             ORDER BY fornecedor.id_fornecedorpj
             LIMIT 1
        ), descricao) AS fantasia,
        COALESCE((
            SELECT fornecedor.cnpj
              FROM tbl_fornecedorpj fornecedor
             WHERE UPPER(TRIM(fornecedor.fantasia)) = UPPER(TRIM(tbl_descricaodespesa.descricao))
             ORDER BY fornecedor.id_fornecedorpj
             LIMIT 1
        ), '') AS cnpj,
        COALESCE((
            SELECT fornecedor.id_fornecedorpj
              FROM tbl_fornecedorpj fornecedor
             WHERE UPPER(TRIM(fornecedor.fantasia)) = UPPER(TRIM(tbl_descricaodespesa.descricao))
             ORDER BY fornecedor.id_fornecedorpj
             LIMIT 1
        ), 0) AS id_fornecedor,
        CASE
            WHEN valorpg IS NOT NULL THEN 'PAGO'
            WHEN vencimento < CURRENT_DATE THEN 'VENCIDO'
            ELSE 'AVENCER'
        END AS status,
        EXISTS (
            SELECT 1
            FROM conc_movimentacao
            WHERE id_contaspg = ANY(id_despesa)
        ) AS conciliado
    FROM tbl_contaspg
    INNER JOIN tbl_descricaodespesa ON tbl_descricaodespesa.id_descricaodespesa = tbl_contaspg.id_descricaodespesa
    INNER JOIN tbl_caixadespesas ON tbl_caixadespesas.id_caixadespesa = tbl_descricaodespesa.id_caixadespesa
    INNER JOIN tbl_grupo_despesa ON tbl_grupo_despesa.id_grupo_despesa = tbl_caixadespesas.id_grupo_despesa
    WHERE %s >= ? AND %s < ?
    AND (
        ? = '' OR
        (? = 'PAGO' AND valorpg IS NOT NULL)
        OR (? = 'VENCIDO' AND valorpg IS NULL AND vencimento < CURRENT_DATE)
        OR (? = 'AVENCER' AND valorpg IS NULL AND vencimento >= CURRENT_DATE)
    )
    AND (
        ? = 0
        OR (? = 1 AND NOT EXISTS (
            SELECT 1 FROM conc_movimentacao WHERE id_contaspg = ANY(id_despesa)
        ))
        OR (? = 2 AND EXISTS (
            SELECT 1 FROM conc_movimentacao WHERE id_contaspg = ANY(id_despesa)
        ))
    )
""".formatted(colunaData, colunaData)
				+ filtroDespesas
				+ "    ORDER BY vencimento, id_contaspg\n";

    // The date column names are substituted into the text before preparing, so the bind positions
    // stay fixed: 1–2 dates, 3–6 the same status text, 7–9 the same reconciliation index.
    PreparedStatement ps = cx.prepareStatement(sql);
    ps.setDate(1, java.sql.Date.valueOf(inicio));
    ps.setDate(2, java.sql.Date.valueOf(fimExclusivo));
    ps.setString(3, filtroTipo);
    ps.setString(4, filtroTipo);
    ps.setString(5, filtroTipo);
    ps.setString(6, filtroTipo);
    ps.setInt(7, indexStatus);
    ps.setInt(8, indexStatus);
    ps.setInt(9, indexStatus);

    ResultSet rs = ps.executeQuery();
    while (rs.next()) {
        ContasPGObjeto conta = new ContasPGObjeto();
        conta.setId(rs.getInt("id_contaspg"));
        conta.setGrupo(rs.getString("grupo"));
        conta.setSubGrupo(rs.getString("subgrupo"));
        conta.setDespesa(rs.getString("despesa"));
        conta.setObservacao(rs.getString("texto"));
        conta.setValor(rs.getBigDecimal("valor"));
        Date competencia = rs.getDate("competencia");
        conta.setCompetencia(competencia == null ? null : competencia.toLocalDate());
        Date venc = rs.getDate("vencimento");
        if (venc != null) conta.setVencimento(venc.toLocalDate());
        conta.setValorPg(rs.getBigDecimal("valorpg"));
        Date dataPg = rs.getDate("pagou");
        if (dataPg != null) conta.setDtPagamento(dataPg.toLocalDate());
        // The SQL CASE yields only PAGO, VENCIDO or AVENCER, which must match the Status constant
        // names, or valueOf throws.
        conta.setStatus(ContasPGObjeto.Status.valueOf(rs.getString("status")));
        conta.setConciliado(rs.getBoolean("conciliado"));
        conta.setFantasia(rs.getString("fantasia"));
        conta.setCnpj(rs.getString("cnpj"));
        conta.setIdFornecedor(rs.getInt("id_fornecedor"));
        list.add(conta);
    }
    return list;
	}


	public boolean deletarPagamento(int idContasPg) {
    // Removal is delegated entirely; the true result is unconditional and errors from the delegate
    // propagate.
    new ConciliacaoTransacaoDAO().removerPagamento(idContasPg);
    return true;
}

	/**
	 * Maps each requested expense id to a one-line summary (bank, date, note, absolute value) of a
	 * movement whose id_despesa array contains it. Ids with no movement are simply absent from the
	 * map.
	 */
	public Map<Integer, String> buscarDadosBancarios(List<Integer> ids) {
		if (ids == null || ids.isEmpty()) {
			return Map.of();
		}

		// One ANY condition per id, joined with OR; ids [7, 9] give two placeholders bound in list
		// order below.
		String condicoes = ids.stream()
				.map(id -> "? = ANY(mov.id_despesa)")
				.collect(Collectors.joining(" OR "));
		String sql = """
SELECT mov.id_despesa, mov.data, mov.obs, mov.valor, banco.banco
  FROM conc_movimentacao mov
  JOIN conc_banco banco ON banco.id_banco = mov.id_banco
 WHERE %s
 ORDER BY mov.id_movimentacao DESC
""".formatted(condicoes);

		// Rows arrive newest movement first, so putIfAbsent keeps the most recent movement for
		// each id.
		Map<Integer, String> dados = new java.util.LinkedHashMap<>();
		java.util.Set<Integer> procurados = new java.util.HashSet<>(ids);
		try (Connection cx = conexoes.abrir(); PreparedStatement ps = cx.prepareStatement(sql)) {
			for (int i = 0; i < ids.size(); i++) {
				ps.setInt(i + 1, ids.get(i));
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Array array = rs.getArray("id_despesa");
					if (array == null) {
						continue;
					}
					String data = rs.getDate("data") == null
							? ""
							: FormatGeral.formatoData(rs.getDate("data").toLocalDate());
					String resumo = rs.getString("banco") + " • " + data + " • "
							+ (rs.getString("obs") == null ? "" : rs.getString("obs")) + " • "
							+ FormatGeral.formatoDinheiro(rs.getBigDecimal("valor").abs());
					// A movement can list several expenses; only ids that were asked for are
					// recorded, so unrelated ids in the same array are ignored.
					for (Object id : (Object[]) array.getArray()) {
						int numero = ((Number) id).intValue();
						if (procurados.contains(numero)) {
							dados.putIfAbsent(numero, resumo);
						}
					}
				}
			}
			return dados;
		} catch (Exception e) {
			throw new IllegalStateException("Não foi possível consultar os vínculos bancários: " + e.getMessage(), e);
		}
	}

	/**
	 * Deletion is delegated; the true result is unconditional.
	 */
	public boolean deletarTitulo(int idContasPg) {
		new ConciliacaoTransacaoDAO().excluirTitulo(idContasPg);
		return true;
	}

/**
 * Returns false when no row has that id. A null payment date fails in Date.valueOf and is reported
 * as an update failure.
 */
public boolean atualizarPagamento(ContasPGObjeto conta) {
    String sql = "UPDATE tbl_contaspg SET pagou = ?, valorpg = ? WHERE id_contaspg = ?";
    try (Connection con = new ConexaoBD().conexao_2;
         PreparedStatement ps = con.prepareStatement(sql)) {
        ps.setDate(1, java.sql.Date.valueOf(conta.getDtPagamento()));
        ps.setBigDecimal(2, conta.getValorPg());
        ps.setInt(3, conta.getId());
        return ps.executeUpdate() > 0;
    } catch (Exception e) {
		throw new IllegalStateException("Não foi possível atualizar o pagamento: " + e.getMessage(), e);
    }
}



	/**
	 * Loads the basic fields and the group hierarchy for the given ids. Results follow database
	 * order, not input order; unknown ids are silently missing, and status, reconciliation and
	 * supplier fields are left unset.
	 */
	public List<ContasPGObjeto> buscarPorIds(List<Integer> ids) {
		List<ContasPGObjeto> list = new ArrayList<>();
		if (ids == null || ids.isEmpty()) {
			return list;
		}

		// One placeholder is generated per id, so the IN list always matches the bind loop.
		String sql = """
			SELECT
				id_contaspg, valor, texto, vencimento, competencia, pagou, valorpg,
				despesa AS subgrupo, descricao AS despesa, nome AS grupo
			FROM tbl_contaspg
			INNER JOIN tbl_descricaodespesa ON tbl_descricaodespesa.id_descricaodespesa = tbl_contaspg.id_descricaodespesa
			INNER JOIN tbl_caixadespesas ON tbl_caixadespesas.id_caixadespesa = tbl_descricaodespesa.id_caixadespesa
			INNER JOIN tbl_grupo_despesa ON tbl_grupo_despesa.id_grupo_despesa = tbl_caixadespesas.id_grupo_despesa
			WHERE id_contaspg IN (%s)
			""".formatted(ids.stream().map(i -> "?").collect(Collectors.joining(",")));

		try (Connection cx = new ConexaoBD().conexao_2;
				PreparedStatement ps = cx.prepareStatement(sql)) {
			for (int i = 0; i < ids.size(); i++) {
				ps.setInt(i + 1, ids.get(i));
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				ContasPGObjeto conta = new ContasPGObjeto();
				conta.setId(rs.getInt("id_contaspg"));
				conta.setGrupo(rs.getString("grupo"));
				conta.setSubGrupo(rs.getString("subgrupo"));
				conta.setDespesa(rs.getString("despesa"));
				conta.setObservacao(rs.getString("texto"));
				conta.setValor(rs.getBigDecimal("valor"));
				Date competencia = rs.getDate("competencia");
				conta.setCompetencia(competencia == null ? null : competencia.toLocalDate());

				Date venc = rs.getDate("vencimento");
				if (venc != null) {
					conta.setVencimento(venc.toLocalDate());
				}

				Date pgto = rs.getDate("pagou");
				if (pgto != null) {
					conta.setDtPagamento(pgto.toLocalDate());
				}

				conta.setValorPg(rs.getBigDecimal("valorpg"));
				list.add(conta);
			}
		} catch (Exception e) {
			throw new IllegalStateException("Não foi possível buscar as despesas vinculadas: " + e.getMessage(), e);
		}

		return list;
	}

	/**
	 * When no movement has that id, an empty ExtratoBancario is returned instead of null.
	 */
	public ExtratoBancario buscarRegistroMae(int id) {

		ExtratoBancario banco = new ExtratoBancario();

		String sql = """
				select banco ,id_movimentacao, conc_movimentacao.id_banco, data, obs, conc_movimentacao.tipo, valor
				from conc_movimentacao
				inner join conc_banco on conc_banco.id_banco =  conc_movimentacao.id_banco
				where id_movimentacao = ?
				""";

		try (Connection cx = new ConexaoBD().conexao_2;
				PreparedStatement ps = cx.prepareStatement(sql)) {

			ps.setInt(1, id);

			ResultSet rs = ps.executeQuery();

			if (rs.next()) {

				banco.setIdRegistro(rs.getInt("id_movimentacao"));
				banco.setBanco(rs.getString("banco"));
				banco.setIdBanco(rs.getInt("id_banco"));
				Date data = rs.getDate("data");
				banco.setData(data == null ? null : data.toLocalDate());
				banco.setDescricao(rs.getString("obs"));
				banco.setTipo(rs.getString("tipo"));
				banco.setValor(rs.getBigDecimal("valor"));
			}

		} catch (Exception e) {
			throw new IllegalStateException("Não foi possível buscar o registro bancário: " + e.getMessage(), e);
		}

		return banco;
	}

	/**
	 * Lists the movements whose id_mae points to the given movement, or an empty list when none
	 * do.
	 */
	public List<ExtratoBancario> buscarRegistoFilho(int id) {

		List<ExtratoBancario> lista = new ArrayList<>();

		String sql = """
				select banco ,id_movimentacao, conc_movimentacao.id_banco, data, obs, conc_movimentacao.tipo, valor
				 from conc_movimentacao
				 inner join conc_banco on conc_banco.id_banco =  conc_movimentacao.id_banco
				 where id_mae = ?
				""";

		try (Connection cx = new ConexaoBD().conexao_2;
				PreparedStatement ps = cx.prepareStatement(sql)) {

			ps.setInt(1, id);

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {

				ExtratoBancario banco = new ExtratoBancario();

				banco.setIdRegistro(rs.getInt("id_movimentacao"));
				banco.setBanco(rs.getString("banco"));
				banco.setIdBanco(rs.getInt("id_banco"));
				Date data = rs.getDate("data");
				banco.setData(data == null ? null : data.toLocalDate());
				banco.setDescricao(rs.getString("obs"));
				banco.setTipo(rs.getString("tipo"));
				banco.setValor(rs.getBigDecimal("valor"));

				lista.add(banco);
			}

		} catch (Exception e) {
			throw new IllegalStateException("Não foi possível buscar os registros bancários vinculados: " + e.getMessage(), e);
		}

		return lista;
	}

}
