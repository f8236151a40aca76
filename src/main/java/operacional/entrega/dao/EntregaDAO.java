/*
 * Reads and writes the delivery records of sales orders through JDBC, and each public method opens
 * its own connection from ConexaoBD. Registering a delivery locks the order row and checks the
 * submitted items against sold minus concluded-return quantities. It then writes a logistics plan,
 * its items, the delivery, the delivery items and an opening event in one transaction. Dispatch,
 * status change, rescheduling, schedule edit and conclusion each start by locking the order and
 * delivery rows through buscarEstadoParaAtualizar and checking the current situation. They then
 * update tbl_entrega (most of them also tbl_pedido_logistica) and append an audit row to
 * tbl_entrega_evento before committing.
 */
package operacional.entrega.dao;

import conexao.ConexaoBD;

import core.model.StatusPedido;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import operacional.entrega.model.CadastroEntrega;
import operacional.entrega.model.ConclusaoEntrega;
import operacional.entrega.model.DadosEmpresaRomaneio;
import operacional.entrega.model.EdicaoAgendamentoEntrega;
import operacional.entrega.model.EnderecoEntrega;
import operacional.entrega.model.EntregaDetalhe;
import operacional.entrega.model.EntregaEvento;
import operacional.entrega.model.EntregaFiltro;
import operacional.entrega.model.EntregaItemDetalhe;
import operacional.entrega.model.EntregaQuantidade;
import operacional.entrega.model.EntregaResumo;
import operacional.entrega.model.FormaPagamentoEntrega;
import operacional.entrega.model.ItemEntregaCadastro;
import operacional.entrega.model.ItemPedidoEntrega;
import operacional.entrega.model.NovaTentativaEntrega;
import operacional.entrega.model.PagamentoEntrega;
import operacional.entrega.model.PedidoDisponivelEntrega;
import operacional.entrega.model.PedidoEntregaDados;
import operacional.entrega.model.SaidaEntrega;
import operacional.entrega.model.SituacaoEntrega;
import operacional.entrega.service.EntregaService;

/**
 * Holds no instance state, so one instance can serve any number of calls. Transactional methods
 * switch off auto-commit, roll back on any SQLException or RuntimeException and rethrow it
 * unchanged.
 */
public class EntregaDAO {

	/**
	 * Read-only form of the payment lookup: it runs on its own connection and takes no row lock.
	 */
	public PagamentoEntrega buscarPagamento(int idEntrega) throws SQLException {
		try (Connection cx = new ConexaoBD().conexao_2) {
			return buscarPagamento(cx, idEntrega, false);
		}
	}

	/**
	 * Joins the delivery to its order and returns the order id, status, net value, the planned
	 * payment form and a text of the payment kinds that carry a positive amount. With bloquear
	 * set, FOR UPDATE OF p locks only the order row, which concluir relies on while it validates
	 * the delivered total. A missing delivery raises IllegalArgumentException instead of returning
	 * null.
	 */
	private static PagamentoEntrega buscarPagamento(Connection cx, int idEntrega, boolean bloquear)
			throws SQLException {
		String sql = """
				SELECT p.*, e.forma_pagamento_prevista
				  FROM tbl_entrega e
				  JOIN tbl_pedido_logistica pl ON pl.id_pedido_logistica = e.id_pedido_logistica
				  JOIN tbl_pedido p ON p.id_pedido = pl.id_pedido
				 WHERE e.id_entrega = ?
				""" + (bloquear ? " FOR UPDATE OF p" : "");

		try (PreparedStatement ps = cx.prepareStatement(sql)) {
			ps.setInt(1, idEntrega);

			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new IllegalArgumentException("Pedido da entrega não encontrado.");
				}

				// Labels are added in a fixed order (cash, card, bank, post-paid, store credit)
				// and joined with " + ", so an order with cash and a card amount yields "Dinheiro
				// + Cartão".
				List<String> formas = new ArrayList<>();
				if (positivo(rs, "dinheiro1")) {
					formas.add("Dinheiro");
				}

				if (positivo(rs, "cartaodebito") || positivo(rs, "cartaocredito")
						|| positivo(rs, "cartaovr") || positivo(rs, "cartaova")) {
					formas.add("Cartão");
				}

				// The loop stops as soon as "Cartão" is present, so the card label appears at most
				// once. For example, if debit is zero but cartaocredito3 is 50, the label is added
				// at i = 3 and the checks for 4 to 12 are skipped.
				for (int i = 2; i <= 12 && !formas.contains("Cartão"); i++) {
					if (positivo(rs, "cartaocredito" + i)) {
						formas.add("Cartão");
					}
				}

				if (positivo(rs, "cheque1")) {
					formas.add("Banco / PIX");
				}

				if (positivo(rs, "fiado")) {
					formas.add("Pós-pago / crediário");
				}

				if (positivo(rs, "credito_loja")) {
					formas.add("Crédito da loja");
				}

				return new PagamentoEntrega(
						rs.getInt("id_pedido"),
						rs.getInt("status"),
						rs.getBigDecimal("valorliq"),
						FormaPagamentoEntrega.doBanco(
								rs.getString("forma_pagamento_prevista")),
						String.join(" + ", formas));
			}
		}
	}

	/**
	 * A null or zero amount counts as not used, and so does a negative one; only signum() > 0
	 * counts.
	 */
	private static boolean positivo(ResultSet rs, String coluna) throws SQLException {
		BigDecimal valor = rs.getBigDecimal(coluna);
		return valor != null && valor.signum() > 0;
	}

	public PedidoEntregaDados buscarPedidoParaCadastro(int idPedido) throws SQLException {

		try (Connection cx = new ConexaoBD().conexao_2) {
			return buscarPedidoParaCadastro(cx, idPedido, false);
		}
	}

	/**
	 * Opens its own connection, so the answer is not tied to any transaction; cadastrar uses the
	 * private overload on its own connection instead.
	 */
	public boolean pedidoPossuiLogistica(int idPedido) throws SQLException {

		try (Connection cx = new ConexaoBD().conexao_2;
			 PreparedStatement ps = cx.prepareStatement(
					"SELECT 1 FROM tbl_pedido_logistica WHERE id_pedido = ?")) {

			ps.setInt(1, idPedido);

			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}

	/**
	 * Returns the newest delivery of the order, judged by the highest id_entrega, or null when the
	 * order has no delivery.
	 */
	public Integer buscarEntregaDoPedido(int idPedido) throws SQLException {
		String sql = """
				SELECT e.id_entrega
				  FROM tbl_entrega e
				  JOIN tbl_pedido_logistica pl ON pl.id_pedido_logistica = e.id_pedido_logistica
				 WHERE pl.id_pedido = ?
				 ORDER BY e.id_entrega DESC
				 LIMIT 1
				""";

		try (Connection cx = new ConexaoBD().conexao_2;
			 PreparedStatement ps = cx.prepareStatement(sql)) {

			ps.setInt(1, idPedido);

			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getInt("id_entrega") : null;
			}
		}
	}

	/**
	 * Candidate orders have status 2, 3 or 6, fall inside the half-open datahora window and have
	 * no logistics plan yet. Returned quantities count only returns whose situation is CONCLUIDA.
	 * Each stock line with funcao 2 keeps its sold quantity minus returns, floored at zero. An
	 * order is listed only if at least one line still has a positive quantity. The final WHERE
	 * takes parameters 3 to 7 as the search, and parameter 8 is the row limit.
	 */
	private static final String SQL_PEDIDOS_DISPONIVEIS_ENTREGA = """
			WITH pedidos_candidatos AS (
			    SELECT p.*
			      FROM tbl_pedido p
			     WHERE p.status IN (2, 3, 6)
			       AND p.datahora >= ?
			       AND p.datahora < ?
			       AND NOT EXISTS (
			           SELECT 1
			             FROM tbl_pedido_logistica pl
			            WHERE pl.id_pedido = p.id_pedido)
			),
			quantidades_devolvidas AS (
			    SELECT di.id_estoque_original,
			           SUM(di.quantidade) AS quantidade
			      FROM tbl_devolucao_item di
			      JOIN tbl_devolucao d ON d.id_devolucao = di.id_devolucao
			      JOIN tbl_estoque eo ON eo.id_estoque = di.id_estoque_original
			      JOIN pedidos_candidatos pc ON pc.id_pedido = eo.id_pedido
			     WHERE d.situacao = 'CONCLUIDA'
			     GROUP BY di.id_estoque_original
			),
			itens_disponiveis AS (
			    SELECT e.id_pedido,
			           pr.grupoproduto,
			           GREATEST(e.quantidade - COALESCE(qd.quantidade, 0), 0)
			               AS quantidade_disponivel
			      FROM tbl_estoque e
			      JOIN pedidos_candidatos pc ON pc.id_pedido = e.id_pedido
			      JOIN tbl_produto pr ON pr.id_produto = e.id_produto
			      LEFT JOIN quantidades_devolvidas qd
			        ON qd.id_estoque_original = e.id_estoque
			     WHERE e.funcao = 2
			),
			pedidos_disponiveis AS (
			    SELECT p.id_pedido,
			           p.datahora,
			           p.status,
			           COALESCE(pf.nome, pj.fantasia, 'Não identificado') AS cliente,
			           COALESCE(pf.cpf, pj.cnpj, '') AS documento,
			           STRING_AGG(
			               DISTINCT TRIM(TO_CHAR(id.quantidade_disponivel,
			                   'FM999999990.###')) || 'x ' || id.grupoproduto,
			               ', ' ORDER BY TRIM(TO_CHAR(id.quantidade_disponivel,
			                   'FM999999990.###')) || 'x ' || id.grupoproduto
			           ) AS produtos,
			           COALESCE(p.valorliq, 0) AS valor_pedido
			      FROM pedidos_candidatos p
			      JOIN itens_disponiveis id ON id.id_pedido = p.id_pedido
			      LEFT JOIN tbl_clientepf pf ON pf.id_clientepf = p.id_clientepf
			      LEFT JOIN tbl_clientepj pj ON pj.id_clientepj = p.id_clientepj
			     WHERE id.quantidade_disponivel > 0
			     GROUP BY p.id_pedido, p.datahora, p.status, p.valorliq,
			              pf.nome, pj.fantasia, pf.cpf, pj.cnpj
			)
			SELECT *
			  FROM pedidos_disponiveis
			 WHERE ? = ''
			    OR CAST(id_pedido AS VARCHAR) LIKE ?
			    OR TRANSLATE(LOWER(cliente),
			           'áàâãäéèêëíìîïóòôõöúùûüç',
			           'aaaaaeeeeiiiiooooouuuuc') LIKE ?
			    OR REGEXP_REPLACE(documento, '[^0-9]', '', 'g') LIKE ?
			    OR TRANSLATE(LOWER(produtos),
			           'áàâãäéèêëíìîïóòôõöúùûüç',
			           'aaaaaeeeeiiiiooooouuuuc') LIKE ?
			 ORDER BY datahora DESC, id_pedido DESC
			 LIMIT ?
			""";

	/**
	 * Lists orders that can still receive a delivery plan, newest first. The filter text is
	 * matched against the order id, the accent-stripped client name, the document digits and the
	 * product text.
	 */
	public List<PedidoDisponivelEntrega> listarPedidosDisponiveis(
			LocalDate dataInicial, LocalDate dataFinal, String filtro, int limite) throws SQLException {
		// The term is lowercased and stripped of accents in Java, so it lines up with the
		// TRANSLATE(LOWER(...)) applied to the client and product columns. For example, "João"
		// becomes "joao" and matches "JOÃO".
		String termo = normalizarFiltro(filtro);
		String termoParcial = "%" + termo + "%";
		String digitos = somenteDigitos(filtro);
		// The SQL compares digits-only documents without wildcards against this marker, and a
		// digits-only string can never contain '#'. So a filter with no digits can only match
		// through the other branches, instead of an empty "%%" pattern matching every document.
		String digitosParcial = digitos.isBlank() ? "#SEM_DIGITOS#" : "%" + digitos + "%";

		try (Connection cx = new ConexaoBD().conexao_2;
			 PreparedStatement ps = cx.prepareStatement(SQL_PEDIDOS_DISPONIVEIS_ENTREGA)) {
			ps.setTimestamp(1, Timestamp.valueOf(dataInicial.atStartOfDay()));
			// The upper bound is the start of the day after dataFinal and is exclusive, so every
			// time on dataFinal is included. A range from day D to day D covers D 00:00 up to, but
			// not including, D+1 00:00.
			ps.setTimestamp(2, Timestamp.valueOf(dataFinal.plusDays(1).atStartOfDay()));
			// When the normalized term is blank, the "? = ''" branch is true for every row and the
			// search does not filter at all.
			ps.setString(3, termo);
			ps.setString(4, termoParcial);
			ps.setString(5, termoParcial);
			ps.setString(6, digitosParcial);
			ps.setString(7, termoParcial);
			ps.setInt(8, limite);

			try (ResultSet rs = ps.executeQuery()) {
				List<PedidoDisponivelEntrega> pedidos = new ArrayList<>();
				while (rs.next()) {
					Timestamp dataHora = rs.getTimestamp("datahora");
					pedidos.add(new PedidoDisponivelEntrega(
							rs.getInt("id_pedido"),
							dataHora == null ? null : dataHora.toLocalDateTime(),
							rs.getString("cliente"),
							rs.getString("documento"),
							rs.getString("produtos"),
							rs.getBigDecimal("valor_pedido").setScale(2, RoundingMode.HALF_UP),
							StatusPedido.fromCodigo(rs.getInt("status"))));
				}
				return pedidos;
			}
		}
	}

	/**
	 * Builds the address choices in display order: the order's principal address first, then the
	 * client's active saved addresses sorted by lowercase nickname, and a "new location" entry
	 * last. An order without a PF or PJ client gets only the principal entry and the new-location
	 * entry, and no query is run.
	 */
	public List<EnderecoEntrega> listarEnderecos(PedidoEntregaDados pedido) throws SQLException {
		List<EnderecoEntrega> enderecos = new ArrayList<>();
		enderecos.add(pedido.enderecoPrincipal());

		String colunaCliente;
		Integer idCliente;
		if (pedido.idClientePf() != null) {
			colunaCliente = "id_clientepf";
			idCliente = pedido.idClientePf();
		} else if (pedido.idClientePj() != null) {
			colunaCliente = "id_clientepj";
			idCliente = pedido.idClientePj();
		} else {
			enderecos.add(EnderecoEntrega.novoLocal());
			return enderecos;
		}

		// The %s is filled only with one of the two fixed column names chosen above. The client id
		// itself is still bound as a parameter.
		String sql = """
				SELECT id_endereco_entrega, apelido AS nome_endereco_entrega,
				       cep, logradouro, numero, complemento,
				       bairro, cidade, uf, ponto_referencia, contato_nome, contato_telefone
				  FROM tbl_cliente_endereco_entrega
				 WHERE %s = ? AND ativo
				 ORDER BY lower(apelido)
				""".formatted(colunaCliente);

		try (Connection cx = new ConexaoBD().conexao_2;
			 PreparedStatement ps = cx.prepareStatement(sql)) {
			ps.setInt(1, idCliente);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					enderecos.add(mapearEndereco(rs, false));
				}
			}
		}

		enderecos.add(EnderecoEntrega.novoLocal());
		return enderecos;
	}

	/**
	 * Creates the logistics plan and its first delivery for an order in a single transaction and
	 * returns the new delivery id. Any validation failure or SQL error rolls back every insert,
	 * including a newly saved client address.
	 */
	public int cadastrar(CadastroEntrega cadastro, int idFuncionario) throws SQLException {
		try (Connection cx = new ConexaoBD().conexao_2) {
			boolean autoCommit = cx.getAutoCommit();
			cx.setAutoCommit(false);

			try {
				// Locking the order row first serializes concurrent registrations for the same
				// order, so the "already has logistics" check below cannot be passed by two
				// callers at once.
				PedidoEntregaDados pedido = buscarPedidoParaCadastro(cx, cadastro.idPedido(), true);
				if (pedido == null) {
					throw new IllegalArgumentException("Pedido não encontrado.");
				}
				EntregaService.validarStatusPedidoParaEntrega(pedido.status());
				// Status 2 requires a planned payment form; other accepted statuses may leave it
				// null.
				if (pedido.status() == 2
						&& cadastro.formaPagamentoPrevista() == null) {
					throw new IllegalArgumentException(
							"Informe a forma de pagamento combinada para a cobrança na entrega.");
				}
				if (pedidoPossuiLogistica(cx, cadastro.idPedido())) {
					throw new IllegalArgumentException(
							"Este pedido já possui um planejamento de entrega.");
				}

				// Items are re-read inside the locked transaction and compared with what the
				// screen submitted. A return concluded after the screen loaded then causes a
				// rejection instead of a wrong plan.
				List<ItemPedidoEntrega> itensAtuais =
						buscarItensPedidoFinalizado(cx, cadastro.idPedido());
				Map<Integer, ItemPedidoEntrega> itensPorEstoque =
						validarItensAtuais(cadastro.itens(), itensAtuais);
				EnderecoEntrega endereco = resolverEndereco(cx, pedido, cadastro);

				// The insert order follows the foreign keys: the plan id is needed by its items
				// and by the delivery, and the delivery id plus the logistics item ids are needed
				// by the delivery items.
				int idLogistica = inserirLogistica(cx, cadastro, idFuncionario);
				Map<Integer, Integer> idsItensLogistica = inserirItensLogistica(
						cx, idLogistica, cadastro.itens(), itensPorEstoque);
				int idEntrega = inserirEntrega(cx, idLogistica, endereco, cadastro, idFuncionario);
				inserirItensEntrega(cx, idEntrega, cadastro.itens(), idsItensLogistica);
				inserirEvento(cx, idEntrega, idFuncionario);

				cx.commit();
				return idEntrega;
			} catch (SQLException | RuntimeException e) {
				cx.rollback();
				throw e;
			} finally {
				// The connection's original auto-commit mode is restored whether the transaction
				// committed or rolled back.
				cx.setAutoCommit(autoCommit);
			}
		}
	}

	/**
	 * Builds the query by appending only the active filters. The parameters list must grow in the
	 * same order as the "?" markers appended, because preencher binds it by position.
	 */
	public List<EntregaResumo> listar(EntregaFiltro filtro) throws SQLException {
		StringBuilder sql = new StringBuilder("""
                SELECT e.id_entrega,
                       pl.id_pedido,
                       COALESCE(pf.nome, pj.fantasia, 'Não identificado') AS cliente,
                       COALESCE(NULLIF(e.apelido_destino, ''),
                                CONCAT_WS(', ', e.logradouro, e.numero, e.cidade), '') AS destino,
                       p.status AS status_pedido,
                       e.data_agendada,
                       e.hora_inicio,
                       e.hora_fim,
                       e.prioridade,
                       e.situacao,
                       e.saiu_em,
                       e.entregue_em,
                       COALESCE(SUM(GREATEST(
                           ei.quantidade_programada - ei.quantidade_entregue, 0)), 0)
                           AS quantidade_pendente
                  FROM tbl_entrega e
                  JOIN tbl_pedido_logistica pl
                    ON pl.id_pedido_logistica = e.id_pedido_logistica
                  JOIN tbl_pedido p ON p.id_pedido = pl.id_pedido
                  LEFT JOIN tbl_clientepf pf ON pf.id_clientepf = p.id_clientepf
                  LEFT JOIN tbl_clientepj pj ON pj.id_clientepj = p.id_clientepj
                  LEFT JOIN tbl_entrega_item ei ON ei.id_entrega = e.id_entrega
                 WHERE 1 = 1
                """);

		List<Object> parametros = new ArrayList<>();
		if (filtro.situacao() != null) {
			sql.append(" AND e.situacao = ?");
			parametros.add(filtro.situacao().name());
		}
		if (filtro.dataInicial() != null) {
			// Deliveries without a scheduled date are kept by both date filters, so they always
			// appear whatever range is chosen.
			sql.append(" AND (e.data_agendada IS NULL OR e.data_agendada >= ?)");
			parametros.add(Date.valueOf(filtro.dataInicial()));
		}
		if (filtro.dataFinal() != null) {
			sql.append(" AND (e.data_agendada IS NULL OR e.data_agendada <= ?)");
			parametros.add(Date.valueOf(filtro.dataFinal()));
		}
		// The search text is only lowercased here, with no accent stripping. The same pattern is
		// bound five times, once for each OR branch in the clause.
		if (!filtro.pesquisa().isBlank()) {
			sql.append(" AND (CAST(pl.id_pedido AS VARCHAR) LIKE ?\n"
					+ " OR CAST(e.id_entrega AS VARCHAR) LIKE ?\n"
					+ " OR LOWER(COALESCE(pf.nome, pj.fantasia, '')) LIKE ?\n"
					+ " OR LOWER(COALESCE(e.apelido_destino, '')) LIKE ?\n"
					+ " OR LOWER(CONCAT_WS(' ', e.logradouro, e.numero, e.bairro, e.cidade)) LIKE ?)\n");
			String pesquisa = "%" + filtro.pesquisa().toLowerCase() + "%";
			for (int i = 0; i < 5; i++) {
				parametros.add(pesquisa);
			}
		}
		sql.append(" GROUP BY e.id_entrega, pl.id_pedido, p.status, pf.nome, pj.fantasia\n");
		sql.append(" ORDER BY e.id_entrega DESC\n");
		sql.append(" LIMIT ?\n");
		parametros.add(filtro.limite());

		try (Connection cx = new ConexaoBD().conexao_2;
			 PreparedStatement ps = cx.prepareStatement(sql.toString())) {
			preencher(ps, parametros);
			try (ResultSet rs = ps.executeQuery()) {
				List<EntregaResumo> entregas = new ArrayList<>();
				while (rs.next()) {
					entregas.add(mapearResumo(rs));
				}
				return entregas;
			}
		}
	}

	/**
	 * Opens its own connection for callers outside a transaction; cadastrar calls the private
	 * overload on its locked connection.
	 */
	public List<ItemPedidoEntrega> buscarItensPedidoFinalizado(int idPedido) throws SQLException {
		try (Connection cx = new ConexaoBD().conexao_2) {
			return buscarItensPedidoFinalizado(cx, idPedido);
		}
	}

	/**
	 * Returns the stock lines with funcao 2 of the order, ordered by product group, but only while
	 * the order status is 2, 3 or 6; otherwise the list is empty. Devolvida sums only returns
	 * whose situation is CONCLUIDA, and is 0 through COALESCE when there are none.
	 */
	private List<ItemPedidoEntrega> buscarItensPedidoFinalizado(Connection cx, int idPedido)
			throws SQLException {
		String sql = """
				SELECT e.id_estoque,
				       e.id_produto,
				       COALESCE(NULLIF(p.codigofabricante, ''), p.codigobarra, '') AS codigo,
				       p.grupoproduto AS produto,
				       e.quantidade AS quantidade_vendida,
				       COALESCE((
				           SELECT SUM(di.quantidade)
				             FROM tbl_devolucao_item di
				             JOIN tbl_devolucao d ON d.id_devolucao = di.id_devolucao
				            WHERE di.id_estoque_original = e.id_estoque
				              AND d.situacao = 'CONCLUIDA'), 0) AS quantidade_devolvida
				  FROM tbl_estoque e
				  JOIN tbl_pedido ped ON ped.id_pedido = e.id_pedido
				  JOIN tbl_produto p ON p.id_produto = e.id_produto
				 WHERE e.id_pedido = ?
				   AND e.funcao = 2
				   AND ped.status IN (2, 3, 6)
				 ORDER BY p.grupoproduto, e.id_estoque
				""";

		try (PreparedStatement ps = cx.prepareStatement(sql)) {
			ps.setInt(1, idPedido);

			try (ResultSet rs = ps.executeQuery()) {
				List<ItemPedidoEntrega> itens = new ArrayList<>();
				while (rs.next()) {
					BigDecimal vendida = rs.getBigDecimal("quantidade_vendida");
					BigDecimal devolvida = rs.getBigDecimal("quantidade_devolvida");
					// Available quantity is sold minus returned, never below zero. With 10 sold
					// and 3 returned it is 7, and with 2 sold and 3 returned it is 0.
					itens.add(new ItemPedidoEntrega(
							rs.getInt("id_estoque"),
							rs.getInt("id_produto"),
							rs.getString("codigo"),
							rs.getString("produto"),
							vendida,
							devolvida,
							vendida.subtract(devolvida).max(BigDecimal.ZERO)));
				}
				return itens;
			}
		}
	}

	/**
	 * Returns 0 when the order does not exist, so a caller cannot tell a missing order from a
	 * stored status of 0.
	 */
	public int buscarStatusPedido(int idPedido) throws SQLException {
		try (Connection cx = new ConexaoBD().conexao_2;
			 PreparedStatement ps = cx.prepareStatement(
					 "SELECT status FROM tbl_pedido WHERE id_pedido = ?")) {
			ps.setInt(1, idPedido);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getInt("status") : 0;
			}
		}
	}

	/**
	 * Loads the order with its client name, address and phone. PF columns take precedence over PJ
	 * columns through COALESCE, and missing values become empty strings. Returns null for an
	 * unknown order. With bloquear set, only the order row is locked.
	 */
	private PedidoEntregaDados buscarPedidoParaCadastro(
			Connection cx, int idPedido, boolean bloquear) throws SQLException {
		String sql = """
				SELECT p.id_pedido, p.status, p.id_clientepf, p.id_clientepj, p.valorliq,
				       COALESCE(pf.nome, pj.fantasia, 'Não identificado') AS cliente,
				       COALESCE(pf.cep, pj.cep, '') AS cep,
				       COALESCE(pf.logadouro, pj.logadouro, '') AS logradouro,
				       COALESCE(pf.numero, pj.numero, '') AS numero,
				       COALESCE(pf.complemento, pj.complemento, '') AS complemento,
				       COALESCE(pf.bairro, pj.bairro, '') AS bairro,
				       COALESCE(pf.cidade, pj.cidade, '') AS cidade,
				       COALESCE(pf.uf, pj.uf, '') AS uf,
				       COALESCE(pf.tel1, pj.tel1, '') AS telefone
				  FROM tbl_pedido p
				  LEFT JOIN tbl_clientepf pf ON pf.id_clientepf = p.id_clientepf
				  LEFT JOIN tbl_clientepj pj ON pj.id_clientepj = p.id_clientepj
				 WHERE p.id_pedido = ?
				""" + (bloquear ? " FOR UPDATE OF p" : "");

		try (PreparedStatement ps = cx.prepareStatement(sql)) {
			ps.setInt(1, idPedido);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				// The principal address carries no saved-address id. Its contact is the client
				// name and first phone, and its reference point is empty.
				EnderecoEntrega principal = new EnderecoEntrega(null, false,
						"Endereço principal",
						rs.getString("cep"), rs.getString("logradouro"),
						rs.getString("numero"), rs.getString("complemento"),
						rs.getString("bairro"), rs.getString("cidade"),
						rs.getString("uf"), "", rs.getString("cliente"),
						rs.getString("telefone"));
				return new PedidoEntregaDados(
						rs.getInt("id_pedido"),
						rs.getInt("status"),
						inteiroNulo(rs, "id_clientepf"),
						inteiroNulo(rs, "id_clientepj"),
						rs.getString("cliente"),
						principal, rs.getBigDecimal("valorliq"));
			}
		}
	}

	/**
	 * Runs on the caller's connection so the check sees the same transaction and order lock as the
	 * inserts that follow in cadastrar.
	 */
	private static boolean pedidoPossuiLogistica(Connection cx, int idPedido)
			throws SQLException {
		try (PreparedStatement ps = cx.prepareStatement(
				"SELECT 1 FROM tbl_pedido_logistica WHERE id_pedido = ?")) {
			ps.setInt(1, idPedido);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}

	/**
	 * Decides which address the new delivery uses. A saved id must point to an active address of
	 * the same client; IS NOT DISTINCT FROM makes a null PF or PJ id match only a null column. A
	 * principal flag returns the order's own address. Any other address is used as typed, or first
	 * inserted as a client address when salvarNovoEndereco is set and the order has a client.
	 */
	private EnderecoEntrega resolverEndereco(
			Connection cx, PedidoEntregaDados pedido, CadastroEntrega cadastro)
			throws SQLException {
		EnderecoEntrega informado = cadastro.endereco();
		if (informado.idEndereco() != null) {
			String sql = """
					SELECT id_endereco_entrega, apelido AS nome_endereco_entrega,
					       cep, logradouro, numero, complemento,
					       bairro, cidade, uf, ponto_referencia, contato_nome, contato_telefone
					  FROM tbl_cliente_endereco_entrega
					 WHERE id_endereco_entrega = ? AND ativo
					   AND ((id_clientepf IS NOT DISTINCT FROM ?)
					    AND (id_clientepj IS NOT DISTINCT FROM ?))
					""";
			try (PreparedStatement ps = cx.prepareStatement(sql)) {
				ps.setInt(1, informado.idEndereco());
				ps.setObject(2, pedido.idClientePf());
				ps.setObject(3, pedido.idClientePj());
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next()) {
						throw new IllegalArgumentException(
								"O endereço selecionado não pertence ao cliente deste pedido.");
					}
					return mapearEndereco(rs, false);
				}
			}
		}

		if (informado.principal()) {
			return pedido.enderecoPrincipal();
		}
		if (!cadastro.salvarNovoEndereco()) {
			return informado;
		}
		if (pedido.idClientePf() == null && pedido.idClientePj() == null) {
			throw new IllegalArgumentException(
					"O pedido não possui cliente vinculado para salvar um endereço alternativo.");
		}
		return inserirEnderecoCliente(cx, pedido, informado);
	}

	/**
	 * Inserts the address for the order's client and returns a copy of the submitted values that
	 * carries the generated id. The second constructor argument is false, as the other
	 * non-principal addresses in this class pass it.
	 */
	private EnderecoEntrega inserirEnderecoCliente(
			Connection cx, PedidoEntregaDados pedido, EnderecoEntrega endereco)
			throws SQLException {
		String sql = """
				INSERT INTO tbl_cliente_endereco_entrega (
				    id_clientepf, id_clientepj, apelido, cep, logradouro, numero,
				    complemento, bairro, cidade, uf, ponto_referencia,
				    contato_nome, contato_telefone)
				VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
				""";
		try (PreparedStatement ps = cx.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			ps.setObject(1, pedido.idClientePf());
			ps.setObject(2, pedido.idClientePj());
			ps.setString(3, endereco.nomeEnderecoEntrega());
			ps.setString(4, endereco.cep());
			ps.setString(5, endereco.logradouro());
			ps.setString(6, endereco.numero());
			ps.setString(7, endereco.complemento());
			ps.setString(8, endereco.bairro());
			ps.setString(9, endereco.cidade());
			ps.setString(10, endereco.uf());
			ps.setString(11, endereco.pontoReferencia());
			ps.setString(12, endereco.contatoNome());
			ps.setString(13, endereco.contatoTelefone());
			ps.executeUpdate();
			int id = chaveGerada(ps, "endereço de entrega");
			return new EnderecoEntrega(
					id, false, endereco.nomeEnderecoEntrega(), endereco.cep(),
					endereco.logradouro(), endereco.numero(), endereco.complemento(),
					endereco.bairro(), endereco.cidade(), endereco.uf(),
					endereco.pontoReferencia(), endereco.contatoNome(),
					endereco.contatoTelefone());
		}
	}

	/**
	 * Indexes the current lines by stock id and requires the submitted list to cover exactly those
	 * lines. Equal counts plus a successful lookup for each submitted line ensure this unless the
	 * submission repeats a stock id. For each line, the pickup and delivery quantities must add up
	 * exactly to the available quantity. With 10 available, 4 picked up plus 6 to deliver passes,
	 * while 4 plus 5 is rejected. The returned map is reused by inserirItensLogistica.
	 */
	private static Map<Integer, ItemPedidoEntrega> validarItensAtuais(
			List<ItemEntregaCadastro> informados, List<ItemPedidoEntrega> atuais) {
		Map<Integer, ItemPedidoEntrega> porEstoque = new HashMap<>();
		for (ItemPedidoEntrega item : atuais) {
			porEstoque.put(item.idEstoque(), item);
		}
		if (informados.size() != porEstoque.size()) {
			throw new IllegalArgumentException(
					"Os itens do pedido foram alterados. Carregue o pedido novamente.");
		}
		for (ItemEntregaCadastro informado : informados) {
			ItemPedidoEntrega atual = porEstoque.get(informado.getIdEstoque());
			if (atual == null || atual.idProduto() != informado.getIdProduto()) {
				throw new IllegalArgumentException(
						"Os itens do pedido foram alterados. Carregue o pedido novamente.");
			}
			EntregaQuantidade quantidades = informado.quantidades();
			if (quantidades.retiradaCliente()
					.add(quantidades.paraEntrega())
					.compareTo(atual.quantidadeDisponivel()) != 0) {
				throw new IllegalArgumentException(
						"As quantidades do pedido foram alteradas. Carregue o pedido novamente.");
			}
		}
		return porEstoque;
	}

	/**
	 * The plan starts in situation PRONTA and records the creating employee; returns its generated
	 * id.
	 */
	private static int inserirLogistica(
			Connection cx, CadastroEntrega cadastro, int idFuncionario) throws SQLException {
		String sql = """
				INSERT INTO tbl_pedido_logistica (
				    id_pedido, situacao, observacao, id_funcionario_criacao)
				VALUES (?, 'PRONTA', ?, ?)
				""";
		try (PreparedStatement ps = cx.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			ps.setInt(1, cadastro.idPedido());
			ps.setString(2, cadastro.observacao());
			ps.setInt(3, idFuncionario);
			ps.executeUpdate();
			return chaveGerada(ps, "planejamento logístico");
		}
	}

	/**
	 * Stores a snapshot of sold and returned quantities together with the pickup/delivery split
	 * for each line, and returns a map from stock id to the generated logistics item id. The
	 * lookup in atuais relies on validarItensAtuais having confirmed that every submitted stock id
	 * exists.
	 */
	private static Map<Integer, Integer> inserirItensLogistica(
			Connection cx, int idLogistica, List<ItemEntregaCadastro> itens,
			Map<Integer, ItemPedidoEntrega> atuais) throws SQLException {
		String sql = """
				INSERT INTO tbl_pedido_logistica_item (
				    id_pedido_logistica, id_estoque_original, id_produto,
				    quantidade_vendida, quantidade_devolvida_snapshot,
				    quantidade_retirada_cliente, quantidade_para_entrega)
				VALUES (?, ?, ?, ?, ?, ?, ?)
				""";
		Map<Integer, Integer> ids = new HashMap<>();
		try (PreparedStatement ps = cx.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (ItemEntregaCadastro item : itens) {
				ItemPedidoEntrega atual = atuais.get(item.getIdEstoque());
				ps.setInt(1, idLogistica);
				ps.setInt(2, atual.idEstoque());
				ps.setInt(3, atual.idProduto());
				ps.setBigDecimal(4, atual.quantidadeVendida());
				ps.setBigDecimal(5, atual.quantidadeDevolvida());
				ps.setBigDecimal(6, item.getQuantidadeRetiradaCliente());
				ps.setBigDecimal(7, item.getQuantidadeParaEntrega());
				ps.executeUpdate();
				ids.put(item.getIdEstoque(), chaveGerada(ps, "item logístico"));
			}
		}
		return ids;
	}

	/**
	 * The delivery copies the address fields, so later edits to a saved client address do not
	 * change it. A principal address is stored with the nickname "Endereço principal", and a null
	 * saved-address id is bound as SQL NULL through setObject.
	 */
	private static int inserirEntrega(
			Connection cx, int idLogistica, EnderecoEntrega endereco,
			CadastroEntrega cadastro, int idFuncionario) throws SQLException {
		String sql = """
				INSERT INTO tbl_entrega (
				    id_pedido_logistica, id_endereco_entrega, apelido_destino,
				    cep, logradouro, numero, complemento, bairro, cidade, uf,
				    ponto_referencia, contato_nome, contato_telefone,
				    data_agendada, hora_inicio, hora_fim, situacao, prioridade,
				    observacao, id_funcionario_criacao, forma_pagamento_prevista)
				VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,
				        'PRONTA', ?, ?, ?, ?)
				""";
		try (PreparedStatement ps = cx.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			ps.setInt(1, idLogistica);
			ps.setObject(2, endereco.idEndereco());
			ps.setString(3, endereco.principal() ? "Endereço principal" : endereco.nomeEnderecoEntrega());
			ps.setString(4, endereco.cep());
			ps.setString(5, endereco.logradouro());
			ps.setString(6, endereco.numero());
			ps.setString(7, endereco.complemento());
			ps.setString(8, endereco.bairro());
			ps.setString(9, endereco.cidade());
			ps.setString(10, endereco.uf());
			ps.setString(11, endereco.pontoReferencia());
			ps.setString(12, endereco.contatoNome());
			ps.setString(13, endereco.contatoTelefone());
			ps.setDate(14, Date.valueOf(cadastro.dataAgendada()));
			ps.setTime(15, Time.valueOf(cadastro.horaInicio()));
			ps.setTime(16, Time.valueOf(cadastro.horaFim()));
			ps.setInt(17, cadastro.prioridade());
			ps.setString(18, cadastro.observacao());
			ps.setInt(19, idFuncionario);
			// A missing planned payment form is stored as NULL; otherwise the enum constant name
			// is stored.
			ps.setString(20, cadastro.formaPagamentoPrevista() == null
					? null : cadastro.formaPagamentoPrevista().name());
			ps.executeUpdate();
			return chaveGerada(ps, "entrega");
		}
	}

	/**
	 * Creates one delivery row per line with a positive delivery quantity. A line wholly picked up
	 * by the customer (0 to deliver) gets no row here, though it stays in the logistics plan.
	 * requireNonNull turns a missing logistics id into an exception, which rolls back the whole
	 * registration.
	 */
	private static void inserirItensEntrega(
			Connection cx, int idEntrega, List<ItemEntregaCadastro> itens,
			Map<Integer, Integer> idsItensLogistica) throws SQLException {
		String sql = """
				INSERT INTO tbl_entrega_item (
				    id_entrega, id_pedido_logistica_item, quantidade_programada)
				VALUES (?, ?, ?)
				""";
		try (PreparedStatement ps = cx.prepareStatement(sql)) {
			for (ItemEntregaCadastro item : itens) {
				if (item.getQuantidadeParaEntrega().signum() <= 0) {
					continue;
				}
				ps.setInt(1, idEntrega);
				ps.setInt(2, Objects.requireNonNull(idsItensLogistica.get(item.getIdEstoque())));
				ps.setBigDecimal(3, item.getQuantidadeParaEntrega());
				ps.addBatch();
			}
			ps.executeBatch();
		}
	}

	/**
	 * The first event of a new delivery has no previous situation and moves to PRONTA with a fixed
	 * note.
	 */
	private static void inserirEvento(Connection cx, int idEntrega, int idFuncionario)
			throws SQLException {
		String sql = """
				INSERT INTO tbl_entrega_evento (
				    id_entrega, situacao_anterior, situacao_nova, observacao, id_funcionario)
				VALUES (?, NULL, 'PRONTA', 'Entrega cadastrada e pronta para sair.', ?)
				""";
		try (PreparedStatement ps = cx.prepareStatement(sql)) {
			ps.setInt(1, idEntrega);
			ps.setInt(2, idFuncionario);
			ps.executeUpdate();
		}
	}

	/**
	 * Reads the first generated-key column. A missing key raises SQLException, so the surrounding
	 * transaction rolls back; registro only names the record in the message.
	 */
	private static int chaveGerada(PreparedStatement ps, String registro) throws SQLException {
		try (ResultSet rs = ps.getGeneratedKeys()) {
			if (!rs.next()) {
				throw new SQLException("Não foi possível obter o código do " + registro + ".");
			}
			return rs.getInt(1);
		}
	}

	/**
	 * Shared row mapper for address columns. Callers must expose the nickname as
	 * nome_endereco_entrega, which is why the queries alias apelido or apelido_destino to that
	 * name. The novo flag is passed through as the constructor's second argument.
	 */
	static EnderecoEntrega mapearEndereco(ResultSet rs, boolean novo) throws SQLException {
		return new EnderecoEntrega(
				inteiroNulo(rs, "id_endereco_entrega"),
				novo,
				rs.getString("nome_endereco_entrega"),
				rs.getString("cep"),
				rs.getString("logradouro"),
				rs.getString("numero"),
				rs.getString("complemento"),
				rs.getString("bairro"),
				rs.getString("cidade"),
				rs.getString("uf"),
				rs.getString("ponto_referencia"),
				rs.getString("contato_nome"),
				rs.getString("contato_telefone"));
	}

	/**
	 * Both SQL NULL and any value of 0 or less become null. An id of 0 in the client columns is
	 * therefore treated as "no client".
	 */
	private static Integer inteiroNulo(ResultSet rs, String coluna) throws SQLException {
		int valor = rs.getInt(coluna);
		return rs.wasNull() || valor <= 0 ? null : valor;
	}

	/*
	 * ------------------------------------------------------------------
	 * Operação, conclusão e auditoria.
	 * ------------------------------------------------------------------
	 */

	public EntregaDetalhe buscarDetalhe(int idEntrega) throws SQLException {
		// The items and events below are loaded on this same connection while the result set is
		// still open, before the connection closes. Returns null for an unknown delivery.
		try (Connection cx = new ConexaoBD().conexao_2) {
			// The destination text skips blank parts through NULLIF and joins city and state with
			// "/", so a row with only a city and state yields "City/UF" without stray commas.
			String sql = """
					SELECT e.*, e.apelido_destino AS nome_endereco_entrega, pl.id_pedido,
					       COALESCE(pf.nome, pj.fantasia, 'Não identificado') AS cliente,
					       COALESCE(pf.cpf, pj.cnpj, '') AS cliente_documento,
					       CONCAT_WS(', ', NULLIF(e.logradouro, ''), NULLIF(e.numero, ''),
					           NULLIF(e.bairro, ''),
					           NULLIF(CONCAT_WS('/', NULLIF(e.cidade, ''), NULLIF(e.uf, '')), ''))
					           AS destino
					  FROM tbl_entrega e
					  JOIN tbl_pedido_logistica pl
					    ON pl.id_pedido_logistica = e.id_pedido_logistica
					  JOIN tbl_pedido p ON p.id_pedido = pl.id_pedido
					  LEFT JOIN tbl_clientepf pf ON pf.id_clientepf = p.id_clientepf
					  LEFT JOIN tbl_clientepj pj ON pj.id_clientepj = p.id_clientepj
					 WHERE e.id_entrega = ?
					""";
			try (PreparedStatement ps = cx.prepareStatement(sql)) {
				ps.setInt(1, idEntrega);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next()) {
						return null;
					}
					int idLogistica = rs.getInt("id_pedido_logistica");
					return new EntregaDetalhe(
							rs.getInt("id_entrega"),
							idLogistica,
							rs.getInt("id_pedido"),
							rs.getString("cliente"),
							rs.getString("cliente_documento"),
							rs.getString("destino"),
							mapearEndereco(rs, false),
							dataLocal(rs, "data_agendada"),
							horaLocal(rs, "hora_inicio"),
							horaLocal(rs, "hora_fim"),
							SituacaoEntrega.fromBanco(rs.getString("situacao")),
							rs.getInt("prioridade"),
							rs.getString("observacao"),
							rs.getString("entregador_nome"),
							rs.getString("veiculo"),
							rs.getString("placa"),
							dataHoraLocal(rs, "saiu_em"),
							dataHoraLocal(rs, "entregue_em"),
							rs.getString("recebedor_nome"),
							rs.getString("recebedor_documento"),
							buscarItensDetalhe(cx, idEntrega, idLogistica),
							buscarEventos(cx, idEntrega));
				}
			}
		}
	}

	/**
	 * Uses only the first company row; with no row it returns DadosEmpresaRomaneio.vazio() instead
	 * of null. Phones are joined with " / " and the address parts with ", ", skipping blanks.
	 */
	public DadosEmpresaRomaneio buscarDadosEmpresaRomaneio() throws SQLException {
		String sql = """
				SELECT COALESCE(NULLIF(fantasia, ''), NULLIF(razaosocial, ''), '') AS nome,
				       COALESCE(cnpj, '') AS documento,
				       CONCAT_WS(' / ', NULLIF(tel1, ''), NULLIF(tel2, '')) AS telefone,
				       CONCAT_WS(', ', NULLIF(endereco, ''), NULLIF(numero, ''),
				           NULLIF(complemento, ''), NULLIF(bairro, ''),
				           NULLIF(CONCAT_WS('/', NULLIF(cidade, ''), NULLIF(uf, '')), ''),
				           NULLIF(cep, '')) AS endereco_completo
				  FROM tbl_dadosdaempresa
				 LIMIT 1
				""";
		try (Connection cx = new ConexaoBD().conexao_2;
			 PreparedStatement ps = cx.prepareStatement(sql);
			 ResultSet rs = ps.executeQuery()) {
			if (!rs.next()) {
				return DadosEmpresaRomaneio.vazio();
			}
			return new DadosEmpresaRomaneio(
					rs.getString("nome"),
					rs.getString("documento"),
					rs.getString("telefone"),
					rs.getString("endereco_completo"));
		}
	}

	/**
	 * Handles the situation changes that need no extra data. EM_ROTA, PARCIAL, NAO_ENTREGUE and
	 * ENTREGUE are rejected here; this class sets EM_ROTA through registrarSaida and writes the
	 * result of a conclusion through concluir.
	 */
	public void alterarSituacao(int idEntrega, SituacaoEntrega destino, String observacao,
			int idFuncionario) throws SQLException {
		try (Connection cx = new ConexaoBD().conexao_2) {
			boolean autoCommit = cx.getAutoCommit();
			cx.setAutoCommit(false);
			try {
				EstadoEntrega estado = buscarEstadoParaAtualizar(cx, idEntrega);
				validarEstadoEncontrado(estado);
				// Only the newest attempt of a plan may be moved, so an older delivery that was
				// already rescheduled stays as it is.
				validarUltimaTentativa(cx, idEntrega, estado.idPedidoLogistica());
				if (destino == SituacaoEntrega.EM_ROTA
						|| destino == SituacaoEntrega.PARCIAL
						|| destino == SituacaoEntrega.NAO_ENTREGUE
						|| destino == SituacaoEntrega.ENTREGUE) {
					throw new IllegalArgumentException(
							"Use a ação operacional específica para essa mudança de situação.");
				}
				// The transition is checked against the situation read under lock. A change
				// committed meanwhile by another session therefore fails here instead of being
				// overwritten.
				validarTransicao(estado.situacao(), destino);
				atualizarSituacaoEntrega(cx, idEntrega, destino);
				atualizarSituacaoLogistica(cx, estado.idPedidoLogistica(), destino);
				inserirEvento(cx, idEntrega, estado.situacao(), destino, observacao, idFuncionario);
				cx.commit();
			} catch (SQLException | RuntimeException e) {
				cx.rollback();
				throw e;
			} finally {
				cx.setAutoCommit(autoCommit);
			}
		}
	}

	/**
	 * Dispatches a delivery: checks that its locked situation may move to EM_ROTA, records driver,
	 * vehicle, plate and departure time, resets item quantities, updates the plan and logs the
	 * event, all in one transaction.
	 */
	public void registrarSaida(SaidaEntrega saida, int idFuncionario) throws SQLException {
		try (Connection cx = new ConexaoBD().conexao_2) {
			boolean autoCommit = cx.getAutoCommit();
			cx.setAutoCommit(false);
			try {
				EstadoEntrega estado = buscarEstadoParaAtualizar(cx, saida.idEntrega());
				validarEstadoEncontrado(estado);
				validarTransicao(estado.situacao(), SituacaoEntrega.EM_ROTA);

				String sql = """
						UPDATE tbl_entrega
						   SET situacao = 'EM_ROTA', entregador_nome = ?, veiculo = ?, placa = ?,
						       saiu_em = now(), id_funcionario_saida = ?, atualizado_em = now()
						 WHERE id_entrega = ?
						""";
				try (PreparedStatement ps = cx.prepareStatement(sql)) {
					ps.setString(1, saida.entregadorNome());
					ps.setString(2, saida.veiculo());
					ps.setString(3, saida.placa());
					ps.setInt(4, idFuncionario);
					ps.setInt(5, saida.idEntrega());
					ps.executeUpdate();
				}
				// Every item is loaded in full at dispatch: carregada takes the programmed amount,
				// and the delivered and not-delivered counters return to zero. concluir later
				// requires delivered plus not delivered to equal this carregada value.
				try (PreparedStatement ps = cx.prepareStatement("""
						UPDATE tbl_entrega_item
						   SET quantidade_carregada = quantidade_programada,
						       quantidade_entregue = 0,
						       quantidade_nao_entregue = 0
						 WHERE id_entrega = ?
						""")) {
					ps.setInt(1, saida.idEntrega());
					ps.executeUpdate();
				}
				atualizarSituacaoLogistica(cx, estado.idPedidoLogistica(), SituacaoEntrega.EM_ROTA);
				inserirEvento(cx, saida.idEntrega(), estado.situacao(), SituacaoEntrega.EM_ROTA,
						saida.observacao(), idFuncionario);
				cx.commit();
			} catch (SQLException | RuntimeException e) {
				cx.rollback();
				throw e;
			} finally {
				cx.setAutoCommit(autoCommit);
			}
		}
	}

	/**
	 * Wraps the static overload in its own transaction and returns the id of the new attempt.
	 */
	public int reagendarSaldo(NovaTentativaEntrega tentativa, int idFuncionario) throws SQLException {
		try (Connection cx = new ConexaoBD().conexao_2) {
			cx.setAutoCommit(false);
			try {
				int id = reagendarSaldo(cx, tentativa, idFuncionario);
				cx.commit();
				return id;
			} catch (SQLException | RuntimeException e) {
				cx.rollback();
				throw e;
			}
		}
	}

	/**
	 * Cria uma nova tentativa com o saldo ainda não entregue. Exige uma transação aberta.
	 */
	static int reagendarSaldo(
			Connection cx, NovaTentativaEntrega tentativa, int idFuncionario)
			throws SQLException {
		// Refuses to run in auto-commit mode, because the row locks and the several inserts must
		// commit or roll back together.
		if (cx.getAutoCommit()) {
			throw new SQLException("A nova tentativa exige uma transação.");
		}
		EstadoEntrega estado = buscarEstadoParaAtualizar(cx, tentativa.idEntregaOrigem());
		validarEstadoEncontrado(estado);
		// Only an attempt that ended as PARCIAL or NAO_ENTREGUE can spawn a new attempt, and
		// validarUltimaTentativa then requires it to be the latest one of the plan.
		if (estado.situacao() != SituacaoEntrega.PARCIAL
				&& estado.situacao() != SituacaoEntrega.NAO_ENTREGUE) {
			throw new IllegalStateException(
					"Somente entregas parciais ou não realizadas permitem nova tentativa.");
		}
		validarUltimaTentativa(
				cx, tentativa.idEntregaOrigem(), estado.idPedidoLogistica());

		// The balance of each logistics line is its quantity for delivery minus what every attempt
		// has delivered so far. With 10 to deliver and 6 delivered in the first attempt, the
		// balance is 4. Lines whose balance is zero or less are left out below.
		String saldoSql = """
				SELECT i.id_pedido_logistica_item,
				       i.quantidade_para_entrega - COALESCE((
				           SELECT SUM(ei.quantidade_entregue) FROM tbl_entrega_item ei
				            WHERE ei.id_pedido_logistica_item = i.id_pedido_logistica_item), 0) AS saldo
				  FROM tbl_pedido_logistica_item i WHERE i.id_pedido_logistica = ?
				""";
		// LinkedHashMap keeps the rows in the order the query returned them, and the new delivery
		// items are batched in that order.
		Map<Integer, BigDecimal> saldos = new LinkedHashMap<>();
		try (PreparedStatement ps = cx.prepareStatement(saldoSql)) {
			ps.setInt(1, estado.idPedidoLogistica());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					BigDecimal saldo = rs.getBigDecimal("saldo");
					if (saldo.signum() > 0) {
						saldos.put(rs.getInt(1), saldo);
					}
				}
			}
		}
		if (saldos.isEmpty()) {
			throw new IllegalStateException("O pedido não possui saldo para uma nova entrega.");
		}

		int idNova;
		// The new attempt copies the address, priority and planned payment form from the original
		// delivery. It takes a new date, time window and note, and starts in PRONTA.
		try (PreparedStatement ps = cx.prepareStatement("""
				INSERT INTO tbl_entrega (id_pedido_logistica, id_endereco_entrega, apelido_destino,
				    cep, logradouro, numero, complemento, bairro, cidade, uf, ponto_referencia,
				    contato_nome, contato_telefone, data_agendada, hora_inicio, hora_fim,
				    situacao, prioridade, observacao, id_funcionario_criacao, forma_pagamento_prevista)
				SELECT id_pedido_logistica, id_endereco_entrega, apelido_destino,
				    cep, logradouro, numero, complemento, bairro, cidade, uf, ponto_referencia,
				    contato_nome, contato_telefone, ?, ?, ?, 'PRONTA', prioridade, ?, ?, forma_pagamento_prevista
				  FROM tbl_entrega WHERE id_entrega = ?
				""", Statement.RETURN_GENERATED_KEYS)) {
			ps.setDate(1, Date.valueOf(tentativa.data()));
			ps.setTime(2, Time.valueOf(tentativa.horaInicio()));
			ps.setTime(3, Time.valueOf(tentativa.horaFim()));
			ps.setString(4, tentativa.observacao());
			ps.setInt(5, idFuncionario);
			ps.setInt(6, tentativa.idEntregaOrigem());
			ps.executeUpdate();
			idNova = chaveGerada(ps, "nova tentativa");
		}

		try (PreparedStatement ps = cx.prepareStatement("""
				INSERT INTO tbl_entrega_item (id_entrega, id_pedido_logistica_item, quantidade_programada)
				VALUES (?, ?, ?)
				""")) {
			for (Map.Entry<Integer, BigDecimal> saldo : saldos.entrySet()) {
				ps.setInt(1, idNova);
				ps.setInt(2, saldo.getKey());
				ps.setBigDecimal(3, saldo.getValue());
				ps.addBatch();
			}
			ps.executeBatch();
		}
		// Two events are written: the new attempt's creation, and a note on the original that
		// names the new id without changing its situation.
		inserirEvento(cx, idNova, null, SituacaoEntrega.PRONTA,
				"Nova tentativa do saldo da entrega " + tentativa.idEntregaOrigem() + ".",
				idFuncionario);
		inserirEvento(cx, tentativa.idEntregaOrigem(), estado.situacao(), estado.situacao(),
				"Saldo reagendado na entrega " + idNova + ".", idFuncionario);
		// The plan goes back to PRONTA because work is open again for the balance.
		atualizarSituacaoLogistica(
				cx, estado.idPedidoLogistica(), SituacaoEntrega.PRONTA);
		return idNova;
	}

	/**
	 * Compares the given delivery with the highest delivery id of the plan. With no deliveries MAX
	 * is NULL and getInt returns 0, which never equals a stored id, so the call fails in that case
	 * too.
	 */
	private static void validarUltimaTentativa(
			Connection cx, int idEntrega, int idLogistica) throws SQLException {
		try (PreparedStatement ps = cx.prepareStatement(
				"SELECT MAX(id_entrega) FROM tbl_entrega WHERE id_pedido_logistica = ?")) {
			ps.setInt(1, idLogistica);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				if (rs.getInt(1) != idEntrega) {
					throw new IllegalStateException(
							"Já existe uma tentativa posterior. Abra a entrega mais recente.");
				}
			}
		}
	}

	/**
	 * Wraps the static overload in its own transaction.
	 */
	public void editarAgendamento(
			EdicaoAgendamentoEntrega edicao, int idFuncionario) throws SQLException {
		try (Connection cx = new ConexaoBD().conexao_2) {
			cx.setAutoCommit(false);
			try {
				editarAgendamento(cx, edicao, idFuncionario);
				cx.commit();
			} catch (SQLException | RuntimeException e) {
				cx.rollback();
				throw e;
			}
		}
	}

	/** Exige uma transação aberta e registra o agendamento antes e depois da edição. */
	static void editarAgendamento(
			Connection cx, EdicaoAgendamentoEntrega edicao, int idFuncionario)
			throws SQLException {
		// Auto-commit must be off, so that the locks taken below are held until the update and the
		// audit event commit together.
		if (cx.getAutoCommit()) {
			throw new SQLException("A edição exige uma transação.");
		}
		EstadoEntrega estado = buscarEstadoParaAtualizar(cx, edicao.idEntrega());
		validarEstadoEncontrado(estado);
		validarUltimaTentativa(cx, edicao.idEntrega(), estado.idPedidoLogistica());
		// Editing is limited to PRONTA, AGENDADA and EM_SEPARACAO. A recorded saiu_em also blocks
		// the edit, whatever the situation says.
		if (estado.situacao() != SituacaoEntrega.PRONTA
				&& estado.situacao() != SituacaoEntrega.AGENDADA
				&& estado.situacao() != SituacaoEntrega.EM_SEPARACAO) {
			throw new IllegalStateException(
					"O agendamento só pode ser editado antes da saída. Atualize a entrega.");
		}

		EnderecoEntrega anterior;
		String agendaAnterior;
		try (PreparedStatement ps = cx.prepareStatement(
				"SELECT e.*, e.apelido_destino AS nome_endereco_entrega FROM tbl_entrega e WHERE id_entrega = ?\n")) {
			ps.setInt(1, edicao.idEntrega());
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				if (rs.getTimestamp("saiu_em") != null) {
					throw new IllegalStateException(
							"A entrega já saiu e seu agendamento não pode ser editado.");
				}
				anterior = mapearEndereco(rs, false);
				// The previous schedule is read as the database's text form of the date and times,
				// and is used only in the audit note.
				agendaAnterior = rs.getString("data_agendada") + " "
						+ rs.getString("hora_inicio") + " até " + rs.getString("hora_fim");
			}
		}

		EnderecoEntrega novo = edicao.endereco();
		String enderecoAnterior = enderecoParaAuditoria(anterior);
		String enderecoNovo = enderecoParaAuditoria(novo);
		try (PreparedStatement ps = cx.prepareStatement("""
				UPDATE tbl_entrega SET data_agendada = ?, hora_inicio = ?, hora_fim = ?,
				    id_endereco_entrega = ?, apelido_destino = ?, cep = ?, logradouro = ?, numero = ?,
				    complemento = ?, bairro = ?, cidade = ?, uf = ?, ponto_referencia = ?,
				    contato_nome = ?, contato_telefone = ?, atualizado_em = now() WHERE id_entrega = ?
				""")) {
			ps.setDate(1, Date.valueOf(edicao.data()));
			ps.setTime(2, Time.valueOf(edicao.horaInicio()));
			ps.setTime(3, Time.valueOf(edicao.horaFim()));
			// The link to a saved address is kept only when all eleven fields are unchanged. Any
			// edit clears id_endereco_entrega, so the delivery keeps its own copy and no longer
			// points at the saved address.
			ps.setObject(4, mesmosDadosEndereco(anterior, novo) ? anterior.idEndereco() : null);
			ps.setString(5, novo.nomeEnderecoEntrega());
			ps.setString(6, novo.cep());
			ps.setString(7, novo.logradouro());
			ps.setString(8, novo.numero());
			ps.setString(9, novo.complemento());
			ps.setString(10, novo.bairro());
			ps.setString(11, novo.cidade());
			ps.setString(12, novo.uf());
			ps.setString(13, novo.pontoReferencia());
			ps.setString(14, novo.contatoNome());
			ps.setString(15, novo.contatoTelefone());
			ps.setInt(16, edicao.idEntrega());
			ps.executeUpdate();
		}
		// The event keeps the situation unchanged and records the full schedule and address before
		// and after the edit.
		inserirEvento(cx, edicao.idEntrega(), estado.situacao(), estado.situacao(),
				"Agendamento alterado. Antes: " + agendaAnterior + "; " + enderecoAnterior
						+ ". Depois: " + edicao.data() + " " + edicao.horaInicio()
						+ " até " + edicao.horaFim() + "; " + enderecoNovo + ".", idFuncionario);
	}

	/**
	 * Flattens an address into a single line for the audit note, using the record's
	 * descricaoCompleta for street, number and city.
	 */
	private static String enderecoParaAuditoria(EnderecoEntrega endereco) {
		return "Local: " + endereco.nomeEnderecoEntrega()
				+ "; CEP: " + endereco.cep()
				+ "; " + endereco.descricaoCompleta()
				+ "; Complemento: " + endereco.complemento()
				+ "; Referência: " + endereco.pontoReferencia()
				+ "; Contato: " + endereco.contatoNome()
				+ "; Telefone: " + endereco.contatoTelefone();
	}

	/**
	 * Field-by-field equality of the eleven address fields; any difference returns false.
	 */
	private static boolean mesmosDadosEndereco(
			EnderecoEntrega a, EnderecoEntrega b) {
		return a.nomeEnderecoEntrega().equals(b.nomeEnderecoEntrega())
				&& a.cep().equals(b.cep())
				&& a.logradouro().equals(b.logradouro())
				&& a.numero().equals(b.numero())
				&& a.complemento().equals(b.complemento())
				&& a.bairro().equals(b.bairro())
				&& a.cidade().equals(b.cidade())
				&& a.uf().equals(b.uf())
				&& a.pontoReferencia().equals(b.pontoReferencia())
				&& a.contatoNome().equals(b.contatoNome())
				&& a.contatoTelefone().equals(b.contatoTelefone());
	}

	/**
	 * Records the result of a delivery attempt and returns the final situation that was stored.
	 * validarMotivoNaoEntrega runs before any connection is opened, so an input error never
	 * touches the database.
	 */
	public SituacaoEntrega concluir(ConclusaoEntrega conclusao, int idFuncionario)
			throws SQLException {
		conclusao.validarMotivoNaoEntrega();

		try (Connection cx = new ConexaoBD().conexao_2) {
			boolean autoCommit = cx.getAutoCommit();
			cx.setAutoCommit(false);
			try {
				EstadoEntrega estado = buscarEstadoParaAtualizar(cx, conclusao.idEntrega());
				validarEstadoEncontrado(estado);
				// Locks the order row again and checks the delivered total against the order
				// payment data before any quantity is written.
				buscarPagamento(cx, conclusao.idEntrega(), true)
						.validarConclusao(conclusao.totalEntregue());
				SituacaoEntrega destino = conclusao.situacaoFinal();
				validarTransicao(estado.situacao(), destino);

				// The locked item rows are compared with the submitted items that are for
				// transport. Equal counts plus a successful id lookup for each submitted item make
				// the screen's set match the stored set, unless the submission repeats an id.
				Map<Integer, RegistroItemConclusao> itensAtuais = buscarItensConclusaoParaAtualizar(
						cx, conclusao.idEntrega());
				List<EntregaItemDetalhe> itensInformados = conclusao.itens().stream()
						.filter(EntregaItemDetalhe::paraTransporte)
						.toList();
				if (itensAtuais.size() != itensInformados.size()) {
					throw new IllegalArgumentException(
							"Os itens da entrega foram alterados. Atualize a tela e tente novamente.");
				}

				String sqlItem = """
						UPDATE tbl_entrega_item
						   SET quantidade_entregue = ?, quantidade_nao_entregue = ?
						 WHERE id_entrega_item = ?
						""";
				try (PreparedStatement ps = cx.prepareStatement(sqlItem)) {
					// Each item is validated before it is added to the batch, so one bad item
					// throws before executeBatch and nothing from this loop is written.
					for (EntregaItemDetalhe item : itensInformados) {
						RegistroItemConclusao atual = itensAtuais.get(item.getIdEntregaItem());
						validarItemConclusao(item, atual);
						ps.setBigDecimal(1, item.getQuantidadeEntregue());
						ps.setBigDecimal(2, item.getQuantidadeNaoEntregue());
						ps.setInt(3, item.getIdEntregaItem());
						ps.addBatch();
					}
					ps.executeBatch();
				}

				// Plan totals are recomputed after the item batch so the new delivered amounts are
				// included.
				atualizarQuantidadesEntreguesLogistica(cx, itensAtuais.values());

				String sqlEntrega = """
						UPDATE tbl_entrega
						   SET situacao = ?, entregue_em = now(), recebedor_nome = ?,
						       recebedor_documento = ?, id_funcionario_conclusao = ?,
						       atualizado_em = now()
						 WHERE id_entrega = ?
						""";
				try (PreparedStatement ps = cx.prepareStatement(sqlEntrega)) {
					ps.setString(1, destino.name());
					ps.setString(2, conclusao.recebedorNome());
					ps.setString(3, conclusao.recebedorDocumento());
					ps.setInt(4, idFuncionario);
					ps.setInt(5, conclusao.idEntrega());
					ps.executeUpdate();
				}

				atualizarSituacaoLogistica(cx, estado.idPedidoLogistica(), destino);
				inserirEvento(cx, conclusao.idEntrega(), estado.situacao(), destino,
						conclusao.observacao(), idFuncionario);
				cx.commit();
				return destino;
			} catch (SQLException | RuntimeException e) {
				cx.rollback();
				throw e;
			} finally {
				cx.setAutoCommit(autoCommit);
			}
		}
	}

	/**
	 * Starts from the logistics items so that every line of the plan appears, even one with no row
	 * in this delivery, such as a line fully picked up by the customer. Such a line has a null
	 * delivery item id and zero quantities through COALESCE.
	 */
	private static List<EntregaItemDetalhe> buscarItensDetalhe(
			Connection cx, int idEntrega, int idLogistica) throws SQLException {
		String sql = """
				SELECT ei.id_entrega_item,
				       pli.id_pedido_logistica_item,
				       COALESCE(NULLIF(p.codigofabricante, ''), p.codigobarra, '') AS codigo,
				       p.grupoproduto AS produto,
				       pli.quantidade_retirada_cliente,
				       COALESCE(ei.quantidade_programada, 0) AS quantidade_programada,
				       COALESCE(ei.quantidade_carregada, 0) AS quantidade_carregada,
				       COALESCE(ei.quantidade_entregue, 0) AS quantidade_entregue,
				       COALESCE(ei.quantidade_nao_entregue, 0) AS quantidade_nao_entregue
				  FROM tbl_pedido_logistica_item pli
				  JOIN tbl_produto p ON p.id_produto = pli.id_produto
				  LEFT JOIN tbl_entrega_item ei
				    ON ei.id_pedido_logistica_item = pli.id_pedido_logistica_item
				   AND ei.id_entrega = ?
				 WHERE pli.id_pedido_logistica = ?
				 ORDER BY p.grupoproduto, pli.id_pedido_logistica_item
				""";
		try (PreparedStatement ps = cx.prepareStatement(sql)) {
			ps.setInt(1, idEntrega);
			ps.setInt(2, idLogistica);
			try (ResultSet rs = ps.executeQuery()) {
				List<EntregaItemDetalhe> itens = new ArrayList<>();
				while (rs.next()) {
					itens.add(new EntregaItemDetalhe(
							inteiroNulo(rs, "id_entrega_item"),
							rs.getInt("id_pedido_logistica_item"),
							rs.getString("codigo"),
							rs.getString("produto"),
							rs.getBigDecimal("quantidade_retirada_cliente"),
							rs.getBigDecimal("quantidade_programada"),
							rs.getBigDecimal("quantidade_carregada"),
							rs.getBigDecimal("quantidade_entregue"),
							rs.getBigDecimal("quantidade_nao_entregue")));
				}
				return itens;
			}
		}
	}

	/**
	 * Newest events first; events with the same timestamp are ordered by descending id, so the
	 * last inserted comes first.
	 */
	private static List<EntregaEvento> buscarEventos(Connection cx, int idEntrega)
			throws SQLException {
		String sql = """
				SELECT ev.situacao_anterior, ev.situacao_nova, ev.observacao,
				       COALESCE(f.nome, 'Não identificado') AS funcionario, ev.datahora
				  FROM tbl_entrega_evento ev
				  LEFT JOIN tbl_funcionario f ON f.id_funcionario = ev.id_funcionario
				 WHERE ev.id_entrega = ?
				 ORDER BY ev.datahora DESC, ev.id_entrega_evento DESC
				""";
		try (PreparedStatement ps = cx.prepareStatement(sql)) {
			ps.setInt(1, idEntrega);
			try (ResultSet rs = ps.executeQuery()) {
				List<EntregaEvento> eventos = new ArrayList<>();
				while (rs.next()) {
					// datahora is converted without a null check, so every event row is expected
					// to carry a timestamp.
					eventos.add(new EntregaEvento(
							situacaoNula(rs.getString("situacao_anterior")),
							SituacaoEntrega.fromBanco(rs.getString("situacao_nova")),
							rs.getString("observacao"),
							rs.getString("funcionario"),
							rs.getTimestamp("datahora").toLocalDateTime()));
				}
				return eventos;
			}
		}
	}

	/**
	 * Takes two locks in a fixed order: first the order row, then the delivery row. The order must
	 * have status 2, 3 or 6, or the call throws. When no order row is found the status check is
	 * skipped, and the second query then returns null for validarEstadoEncontrado to reject.
	 */
	private static EstadoEntrega buscarEstadoParaAtualizar(Connection cx, int idEntrega)
			throws SQLException {
		try (PreparedStatement ps = cx.prepareStatement("""
				SELECT p.status FROM tbl_pedido p
				 WHERE p.id_pedido = (SELECT pl.id_pedido FROM tbl_pedido_logistica pl
				     JOIN tbl_entrega e ON e.id_pedido_logistica = pl.id_pedido_logistica
				     WHERE e.id_entrega = ?) FOR UPDATE
				""")) {
			ps.setInt(1, idEntrega);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next() && rs.getInt(1) != 2
						&& rs.getInt(1) != 3
						&& rs.getInt(1) != 6) {
					throw new IllegalStateException(
							"O pedido foi cancelado e a entrega não pode ser movimentada.");
				}
			}
		}
		String sql = """
				SELECT id_pedido_logistica, situacao
				  FROM tbl_entrega
				 WHERE id_entrega = ?
				 FOR UPDATE
				""";
		try (PreparedStatement ps = cx.prepareStatement(sql)) {
			ps.setInt(1, idEntrega);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? new EstadoEntrega(
						rs.getInt("id_pedido_logistica"),
						SituacaoEntrega.fromBanco(rs.getString("situacao"))) : null;
			}
		}
	}

	/**
	 * Locks this delivery's item rows and maps each item id to its logistics item and loaded
	 * quantity for the checks in concluir.
	 */
	private static Map<Integer, RegistroItemConclusao> buscarItensConclusaoParaAtualizar(
			Connection cx, int idEntrega) throws SQLException {
		String sql = """
				SELECT id_entrega_item, id_pedido_logistica_item, quantidade_carregada
				  FROM tbl_entrega_item
				 WHERE id_entrega = ?
				 FOR UPDATE
				""";
		try (PreparedStatement ps = cx.prepareStatement(sql)) {
			ps.setInt(1, idEntrega);
			try (ResultSet rs = ps.executeQuery()) {
				Map<Integer, RegistroItemConclusao> itens = new HashMap<>();
				while (rs.next()) {
					itens.put(rs.getInt("id_entrega_item"), new RegistroItemConclusao(
							rs.getInt("id_pedido_logistica_item"),
							rs.getBigDecimal("quantidade_carregada")));
				}
				return itens;
			}
		}
	}

	/**
	 * The delivered and not-delivered amounts must both be non-negative and must add up exactly to
	 * what was loaded. With 5 loaded, 3 + 2 passes and 3 + 1 is rejected. A null current record
	 * means the item id does not belong to this delivery.
	 */
	private static void validarItemConclusao(
			EntregaItemDetalhe item, RegistroItemConclusao atual) {
		if (atual == null
				|| item.getQuantidadeEntregue().signum() < 0
				|| item.getQuantidadeNaoEntregue().signum() < 0
				|| item.getQuantidadeEntregue().add(item.getQuantidadeNaoEntregue())
				.compareTo(atual.quantidadeCarregada()) != 0) {
			throw new IllegalArgumentException(
					"As quantidades da entrega foram alteradas. Atualize a tela e tente novamente.");
		}
	}

	/**
	 * Sets each plan line's delivered total to the sum over all its delivery items rather than
	 * adding to it, so repeated runs and several attempts give the same figure. Attempts that
	 * delivered 6 and 4 give 10.
	 */
	private static void atualizarQuantidadesEntreguesLogistica(
			Connection cx, Iterable<RegistroItemConclusao> itens) throws SQLException {
		String sql = """
				UPDATE tbl_pedido_logistica_item pli
				   SET quantidade_entregue = COALESCE((
				       SELECT SUM(ei.quantidade_entregue)
				         FROM tbl_entrega_item ei
				        WHERE ei.id_pedido_logistica_item = pli.id_pedido_logistica_item), 0)
				 WHERE pli.id_pedido_logistica_item = ?
				""";
		try (PreparedStatement ps = cx.prepareStatement(sql)) {
			for (RegistroItemConclusao item : itens) {
				ps.setInt(1, item.idPedidoLogisticaItem());
				ps.addBatch();
			}
			ps.executeBatch();
		}
	}

	/**
	 * Stores the enum constant name and touches atualizado_em; used only by alterarSituacao.
	 */
	private static void atualizarSituacaoEntrega(
			Connection cx, int idEntrega, SituacaoEntrega destino) throws SQLException {
		try (PreparedStatement ps = cx.prepareStatement("""
				UPDATE tbl_entrega
				   SET situacao = ?, atualizado_em = now()
				 WHERE id_entrega = ?
				""")) {
			ps.setString(1, destino.name());
			ps.setInt(2, idEntrega);
			ps.executeUpdate();
		}
	}

	/**
	 * Copies the delivery situation onto the whole plan, so the plan always reflects its latest
	 * attempt.
	 */
	private static void atualizarSituacaoLogistica(
			Connection cx, int idLogistica, SituacaoEntrega destino) throws SQLException {
		try (PreparedStatement ps = cx.prepareStatement("""
				UPDATE tbl_pedido_logistica
				   SET situacao = ?, atualizado_em = now()
				 WHERE id_pedido_logistica = ?
				""")) {
			ps.setString(1, destino.name());
			ps.setInt(2, idLogistica);
			ps.executeUpdate();
		}
	}

	/**
	 * A null origin is stored as SQL NULL; a null note becomes an empty string, and any other note
	 * is trimmed.
	 */
	private static void inserirEvento(
			Connection cx, int idEntrega, SituacaoEntrega origem, SituacaoEntrega destino,
			String observacao, int idFuncionario) throws SQLException {
		String sql = """
				INSERT INTO tbl_entrega_evento (
				    id_entrega, situacao_anterior, situacao_nova, observacao, id_funcionario)
				VALUES (?, ?, ?, ?, ?)
				""";
		try (PreparedStatement ps = cx.prepareStatement(sql)) {
			ps.setInt(1, idEntrega);
			ps.setString(2, origem == null ? null : origem.name());
			ps.setString(3, destino.name());
			ps.setString(4, observacao == null ? "" : observacao.trim());
			ps.setInt(5, idFuncionario);
			ps.executeUpdate();
		}
	}

	private static void validarEstadoEncontrado(EstadoEntrega estado) {
		if (estado == null) {
			throw new IllegalArgumentException("Entrega não encontrada.");
		}
	}

	/**
	 * Rejects a null origin or destination and any move the enum does not allow. The message
	 * assumes the stored situation was changed by someone else after the screen loaded it.
	 */
	private static void validarTransicao(
			SituacaoEntrega origem, SituacaoEntrega destino) {
		if (origem == null || destino == null || !origem.podeTransicionarPara(destino)) {
			throw new IllegalArgumentException(
					"A entrega foi alterada por outro usuário. Atualize a tela e tente novamente.");
		}
	}

	/**
	 * A null or blank stored value becomes null, which is the case for the creation event of a
	 * delivery.
	 */
	private static SituacaoEntrega situacaoNula(String valor) {
		return valor == null || valor.isBlank()
				? null : SituacaoEntrega.fromBanco(valor);
	}

	/**
	 * NFD decomposition splits accented letters into base letter plus combining mark, and \p{M}
	 * removes the marks. "Ação " becomes "acao". A null text yields an empty string.
	 */
	static String normalizarFiltro(String texto) {
		return texto == null ? "" : Normalizer.normalize(texto, Normalizer.Form.NFD)
				.replaceAll("\\p{M}", "").toLowerCase().trim();
	}

	/**
	 * Keeps only ASCII digits, so "123.456.789-01" becomes "12345678901" and null becomes an empty
	 * string.
	 */
	static String somenteDigitos(String texto) {
		return texto == null ? "" : texto.replaceAll("[^0-9]", "");
	}

	private static LocalDate dataLocal(ResultSet rs, String coluna) throws SQLException {
		Date data = rs.getDate(coluna);
		return data == null ? null : data.toLocalDate();
	}

	private static LocalTime horaLocal(ResultSet rs, String coluna) throws SQLException {
		Time hora = rs.getTime(coluna);
		return hora == null ? null : hora.toLocalTime();
	}

	private static LocalDateTime dataHoraLocal(ResultSet rs, String coluna)
			throws SQLException {
		Timestamp dataHora = rs.getTimestamp(coluna);
		return dataHora == null ? null : dataHora.toLocalDateTime();
	}

	/**
	 * Situation of a delivery and its plan id, as read under lock by buscarEstadoParaAtualizar.
	 */
	private record EstadoEntrega(int idPedidoLogistica, SituacaoEntrega situacao) {
	}

	/**
	 * Locked state of one delivery item: its logistics line and the quantity loaded at dispatch.
	 */
	private record RegistroItemConclusao(int idPedidoLogisticaItem,
										 BigDecimal quantidadeCarregada) {
	}

	/**
	 * Binds by position starting at 1 and lets the driver infer each SQL type from the Java
	 * object.
	 */
	private static void preencher(PreparedStatement ps, List<Object> parametros) throws SQLException {
		for (int i = 0; i < parametros.size(); i++) {
			ps.setObject(i + 1, parametros.get(i));
		}
	}

	/**
	 * Null date, time and timestamp columns become null fields rather than failing. Pending
	 * quantity is always present because the query applies COALESCE to it.
	 */
	private static EntregaResumo mapearResumo(ResultSet rs) throws SQLException {
		EntregaResumo resumo = new EntregaResumo();
		resumo.setStatusPedido(rs.getInt("status_pedido"));
		resumo.setIdEntrega(rs.getInt("id_entrega"));
		resumo.setIdPedido(rs.getInt("id_pedido"));
		resumo.setCliente(rs.getString("cliente"));
		resumo.setDestino(rs.getString("destino"));
		Date data = rs.getDate("data_agendada");
		resumo.setDataAgendada(data == null ? null : data.toLocalDate());
		Time inicio = rs.getTime("hora_inicio");
		resumo.setHoraInicio(inicio == null ? null : inicio.toLocalTime());
		Time fim = rs.getTime("hora_fim");
		resumo.setHoraFim(fim == null ? null : fim.toLocalTime());
		resumo.setPrioridade(rs.getInt("prioridade"));
		resumo.setSituacao(SituacaoEntrega.fromBanco(rs.getString("situacao")));
		resumo.setQuantidadePendente(rs.getBigDecimal("quantidade_pendente"));
		Timestamp saiu = rs.getTimestamp("saiu_em");
		resumo.setSaiuEm(saiu == null ? null : saiu.toLocalDateTime());
		Timestamp entregue = rs.getTimestamp("entregue_em");
		resumo.setEntregueEm(entregue == null ? null : entregue.toLocalDateTime());
		return resumo;
	}
}
