/*
 * Loads refund item rows for a report and cancels a completed refund by undoing its effects in a
 * single database transaction. The report path builds a half-open timestamp window from two ISO
 * date strings. It then maps each refund item, joined with its product and operator, to a report
 * object. The cancel path checks its arguments, then on one connection with auto-commit off it
 * locks the refund row, validates its state, creates a reversal order, writes stock, cash and
 * credit reversal rows, and marks the refund cancelled. Later helpers depend on the reversal order
 * id returned by an earlier one, so the calls must stay in that order.
 */
package relatorio.estornoprodutovendido.dao;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import relatorio.estornoprodutovendido.model.RelatorioEstornoProdutoVendidoObjeto;

public class RelatorioEstornoProdutoVendidoDao {

    /**
     * Convenience overload that opens its own connection and closes it afterwards. A SQLException
     * is rethrown as an unchecked IllegalStateException with the original as its cause, so callers
     * get no checked exception.
     */
    public List<RelatorioEstornoProdutoVendidoObjeto> carregarTabelaEstorno(String dataInicial, String dataFinal) {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return carregarTabelaEstorno(cx, dataInicial, dataFinal);
        } catch (SQLException e) {
            throw new IllegalStateException("Não foi possível carregar as devoluções.", e);
        }
    }

    /**
     * Runs on the caller's connection and leaves it open. Each result row is one refund item, so a
     * refund with three items yields three report objects sharing the same refund id.
     */
    public List<RelatorioEstornoProdutoVendidoObjeto> carregarTabelaEstorno(
            Connection cx,
            String dataInicial,
            String dataFinal
    ) throws SQLException {

        // The inner joins drop items whose product or operator row is missing. The ORDER BY keeps
        // the items of one refund together, in insertion order.
        String sql = """
                SELECT d.id_devolucao,
                       di.quantidade,
                       p.codigofabricante,
                       p.codigobarra,
                       p.grupoproduto,
                       p.caracteristicaproduto,
                       di.valor_total AS valorestorno,
                       d.id_pedido_original AS id_pedido,
                       d.datahora AS horadata,
                       f.nome,
                       d.justificativa,
                       d.situacao,
                       d.tipo_ressarcimento,
                       d.datahora_cancelamento,
                       d.justificativa_cancelamento
                  FROM tbl_devolucao d
                  JOIN tbl_devolucao_item di
                    ON di.id_devolucao = d.id_devolucao
                  JOIN tbl_produto p
                    ON p.id_produto = di.id_produto
                  JOIN tbl_funcionario f
                    ON f.id_funcionario = d.id_funcionario_operador
                 WHERE d.datahora >= ?
                   AND d.datahora < ?
                 ORDER BY d.datahora, d.id_devolucao, di.id_devolucao_item
                """;

        List<RelatorioEstornoProdutoVendidoObjeto> lista = new ArrayList<>();
        // LocalDate.parse expects ISO yyyy-MM-dd text and throws DateTimeParseException otherwise.
        LocalDate inicio = LocalDate.parse(dataInicial);
        // The end date is inclusive for the caller. Adding one day and using < in the query covers
        // that whole day, so equal start and end strings select exactly one day, from midnight to
        // the next midnight.
        LocalDate fimExclusivo = LocalDate.parse(dataFinal).plusDays(1);

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setTimestamp(1, Timestamp.valueOf(inicio.atStartOfDay()));
            ps.setTimestamp(2, Timestamp.valueOf(fimExclusivo.atStartOfDay()));

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    RelatorioEstornoProdutoVendidoObjeto item = new RelatorioEstornoProdutoVendidoObjeto();
                    item.setIdDevolucao(rs.getInt("id_devolucao"));
                    item.setQuantidade(rs.getBigDecimal("quantidade"));
                    item.setCodigoFabricante(rs.getString("codigofabricante"));
                    item.setCodigoBarra(rs.getString("codigobarra"));
                    item.setGrupoProduto(rs.getString("grupoproduto"));
                    item.setCaracteristicaProduto(rs.getString("caracteristicaproduto"));
                    item.setValorEstorno(rs.getBigDecimal("valorestorno"));
                    item.setIdPedido(rs.getString("id_pedido"));
                    item.setHoraData(rs.getTimestamp("horadata").toLocalDateTime());
                    item.setNome(rs.getString("nome"));
                    item.setJustificativa(rs.getString("justificativa"));
                    item.setSituacao(rs.getString("situacao"));
                    item.setTipoRessarcimento(rs.getString("tipo_ressarcimento"));
                    // Only an already-cancelled refund has a cancellation timestamp, so a SQL NULL
                    // here becomes a null LocalDateTime rather than a conversion error.
                    Timestamp cancelamento = rs.getTimestamp("datahora_cancelamento");
                    item.setDataHoraCancelamento(cancelamento == null ? null : cancelamento.toLocalDateTime());
                    item.setJustificativaCancelamento(rs.getString("justificativa_cancelamento"));
                    lista.add(item);
                }
            }
        }

        return lista;
    }

    /**
     * Argument checks run before any connection is opened and report problems as SQLException, the
     * same type the database steps throw.
     */
    public void cancelarDevolucao(int idDevolucao, int idFuncionario, String justificativa) throws SQLException {
        if (idDevolucao <= 0) {
            throw new SQLException("Selecione uma devolução válida.");
        }
        if (idFuncionario <= 0) {
            throw new SQLException("Funcionário responsável não identificado.");
        }

        // The reason is stored trimmed and upper-cased; null or whitespace-only text is rejected.
        String motivo = justificativa == null ? "" : justificativa.trim().toUpperCase();
        if (motivo.isEmpty()) {
            throw new SQLException("Informe a justificativa do cancelamento.");
        }

        try (Connection cx = new ConexaoBD().conexao_2) {
            // Turns off auto-commit so every step below commits or rolls back together.
            cx.setAutoCommit(false);
            try {
                // This must come first: its FOR UPDATE lock holds the refund row until commit, so
                // a second cancellation of the same refund waits here.
                DevolucaoCancelamento devolucao = carregarParaCancelamento(cx, idDevolucao);
                validarCancelamento(cx, devolucao);
                int idPedidoReversao = criarPedidoReversao(cx, devolucao, idFuncionario);
                reverterEstoque(cx, devolucao, idPedidoReversao, idFuncionario);
                reverterDinheiro(cx, devolucao, idPedidoReversao, idFuncionario);
                reverterCredito(cx, devolucao, idFuncionario);
                concluirCancelamento(cx, devolucao.idDevolucao(), idPedidoReversao, idFuncionario, motivo);
                cx.commit();
            } catch (SQLException | RuntimeException e) {
                cx.rollback();
                throw e;
            } finally {
                // Restores auto-commit before try-with-resources closes the connection, on both
                // success and failure.
                cx.setAutoCommit(true);
            }
        }
    }

    /**
     * The inner join with the estorno order means a refund without that order row is reported as
     * not found. The seller id comes from that order, not from the original sale.
     */
    private DevolucaoCancelamento carregarParaCancelamento(Connection cx, int idDevolucao) throws SQLException {
        String sql = """
                SELECT d.id_devolucao,
                       d.id_pedido_original,
                       d.id_pedido_estorno,
                       d.valor_total,
                       d.situacao,
                       d.tipo_ressarcimento,
                       d.id_clientepf,
                       d.id_clientepj,
                       p.id_vendedor
                  FROM tbl_devolucao d
                  JOIN tbl_pedido p
                    ON p.id_pedido = d.id_pedido_estorno
                 WHERE d.id_devolucao = ?
                 FOR UPDATE OF d
                """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idDevolucao);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is read; the WHERE clause filters on a single refund id.
                if (!rs.next()) {
                    throw new SQLException("Devolução não encontrada.");
                }
                return new DevolucaoCancelamento(
                        rs.getInt("id_devolucao"),
                        rs.getInt("id_pedido_original"),
                        rs.getInt("id_pedido_estorno"),
                        rs.getBigDecimal("valor_total"),
                        rs.getString("situacao"),
                        rs.getString("tipo_ressarcimento"),
                        inteiroOuNull(rs, "id_clientepf"),
                        inteiroOuNull(rs, "id_clientepj"),
                        inteiroOuNull(rs, "id_vendedor")
                );
            }
        }
    }

    /**
     * Exchanges are refused outright. Credit refunds are refused when the customer's remaining
     * credit is below the refund value, e.g. a value of 50 against a balance of 30.
     */
    private void validarCancelamento(Connection cx, DevolucaoCancelamento devolucao) throws SQLException {
        if (!"CONCLUIDA".equals(devolucao.situacao())) {
            throw new SQLException("Somente uma devolução concluída pode ser cancelada.");
        }
        if ("TROCA".equals(devolucao.tipoRessarcimento())) {
            throw new SQLException("A troca já entregou outro produto e não pode ser cancelada diretamente. Faça a devolução do produto entregue na troca.");
        }
        if ("CREDITO".equals(devolucao.tipoRessarcimento())) {
            BigDecimal saldo = bloquearESomarCredito(cx, devolucao);
            if (saldo.compareTo(devolucao.valorTotal()) < 0) {
                throw new SQLException("O crédito desta devolução já foi utilizado e não pode ser cancelado.");
            }
        }
    }

    /**
     * Inserts an order row that mirrors the refund value and returns its generated id through the
     * RETURNING clause, so it is read with executeQuery instead of executeUpdate.
     */
    private int criarPedidoReversao(Connection cx, DevolucaoCancelamento devolucao, int idFuncionario) throws SQLException {
        String sql = """
                INSERT INTO tbl_pedido (
                    id_funcionario, id_vendedor, id_clientepf, id_clientepj,
                    valorliq, valorbruto, dinheiro1, troca,
                    status, acrescimo, desconto, descontor, acrescimor,
                    cartaodebito, cartaocredito, cartaovr, cartaova, cheque1, fiado,
                    cartaocredito2, cartaocredito3, cartaocredito4, cartaocredito5,
                    cartaocredito6, cartaocredito7, cartaocredito8, cartaocredito9,
                    cartaocredito10, cartaocredito11, cartaocredito12, update)
                VALUES (?, ?, ?, ?, ?, ?, ?, 0,
                        6, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1)
                RETURNING id_pedido
                """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idFuncionario);
            // Seller and customer ids pass through setIntegerOuNull, so a missing or non-positive
            // id is stored as SQL NULL.
            setIntegerOuNull(ps, 2, devolucao.idVendedor());
            setIntegerOuNull(ps, 3, devolucao.idClientePf());
            setIntegerOuNull(ps, 4, devolucao.idClientePj());
            ps.setBigDecimal(5, devolucao.valorTotal());
            ps.setBigDecimal(6, devolucao.valorTotal());
            // The cash column carries the refund value only for cash refunds; credit refunds
            // record zero cash on this order.
            ps.setBigDecimal(7, "DINHEIRO".equals(devolucao.tipoRessarcimento()) ? devolucao.valorTotal() : BigDecimal.ZERO);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt("id_pedido");
            }
        }
    }

    /**
     * Writes stock movement rows only for items whose destination is ESTOQUE_NORMAL. Items with
     * any other destination are skipped.
     */
    private void reverterEstoque(
            Connection cx,
            DevolucaoCancelamento devolucao,
            int idPedidoReversao,
            int idFuncionario
    ) throws SQLException {
        String itensSql = """
                SELECT id_produto, quantidade, preco_unitario_liquido,
                       valor_total, destino, id_estoque_original
                  FROM tbl_devolucao_item
                 WHERE id_devolucao = ?
                 ORDER BY id_devolucao_item
                """;
        String inserirSql = """
                INSERT INTO tbl_estoque (
                    funcao, statuscx, id_produto, quantidade, valor, id_pedido,
                    preco, precototal, descontoreal, id_func, id_operadorcx, obs, customedio)
                VALUES (2, 1, ?, ?,
                        (SELECT customedio FROM tbl_controleestoque WHERE id_produto = ?),
                        ?, ?, ?, 0, ?, ?, ?,
                        (SELECT customedio FROM tbl_estoque WHERE id_estoque = ?))
                """;
        // First pass: collect the quantities so stock can be checked for every product before any
        // movement row is inserted.
        List<ItemQuantidadeReversao> quantidades = new ArrayList<>();
        try (PreparedStatement itens = cx.prepareStatement(itensSql)) {
            itens.setInt(1, devolucao.idDevolucao());
            try (ResultSet rs = itens.executeQuery()) {
                while (rs.next()) {
                    if ("ESTOQUE_NORMAL".equals(rs.getString("destino"))) {
                        quantidades.add(new ItemQuantidadeReversao(
                                rs.getInt("id_produto"),
                                rs.getBigDecimal("quantidade")
                        ));
                    }
                }
            }
        }

        // The sorted map makes balance rows lock in ascending product id order. A product that
        // appears on several items is checked once against its summed quantity.
        for (Map.Entry<Integer, BigDecimal> total : somarQuantidadesPorProduto(quantidades).entrySet()) {
            validarSaldoEstoque(cx, total.getKey(), total.getValue());
        }

        // Second pass: the same item query is run again, and one insert per qualifying item is
        // queued in a batch.
        try (PreparedStatement itens = cx.prepareStatement(itensSql);
             PreparedStatement inserir = cx.prepareStatement(inserirSql)) {
            itens.setInt(1, devolucao.idDevolucao());
            try (ResultSet rs = itens.executeQuery()) {
                while (rs.next()) {
                    if (!"ESTOQUE_NORMAL".equals(rs.getString("destino"))) {
                        continue;
                    }
                    // Parameters 1 and 3 both receive the product id, the second one for the
                    // subquery that reads the product's average cost into valor.
                    inserir.setInt(1, rs.getInt("id_produto"));
                    inserir.setBigDecimal(2, rs.getBigDecimal("quantidade"));
                    inserir.setInt(3, rs.getInt("id_produto"));
                    inserir.setInt(4, idPedidoReversao);
                    inserir.setBigDecimal(5, rs.getBigDecimal("preco_unitario_liquido"));
                    inserir.setBigDecimal(6, rs.getBigDecimal("valor_total"));
                    // The same employee is recorded both as the employee and as the cashier on the
                    // movement row.
                    inserir.setInt(7, idFuncionario);
                    inserir.setInt(8, idFuncionario);
                    inserir.setString(9, "REVERSÃO DA DEVOLUÇÃO " + devolucao.idDevolucao());
                    // customedio repete o custo da linha vendida, como a linha da devolução.
                    inserir.setInt(10, rs.getInt("id_estoque_original"));
                    inserir.addBatch();
                }
                // The batch runs once after the loop. When no item qualifies, the batch is empty
                // and nothing is inserted.
                inserir.executeBatch();
            }
        }
    }

    /**
     * Sums quantities per product id. For example, items (7, 2), (3, 1) and (7, 1.5) give {3=1,
     * 7=3.5}, in ascending key order because of the TreeMap.
     */
    static Map<Integer, BigDecimal> somarQuantidadesPorProduto(List<ItemQuantidadeReversao> itens) {
        Map<Integer, BigDecimal> totais = new TreeMap<>();
        for (ItemQuantidadeReversao item : itens) {
            totais.merge(item.idProduto(), item.quantidade(), BigDecimal::add);
        }
        return totais;
    }

    /**
     * Locks the product's stock balance row until commit and requires that the balance be at least
     * the quantity to remove. A missing balance row fails the same way as an insufficient one.
     */
    private void validarSaldoEstoque(Connection cx, int idProduto, BigDecimal quantidade) throws SQLException {
        String sql = """
                SELECT quantidade
                  FROM tbl_controleestoque
                 WHERE id_produto = ?
                 FOR UPDATE
                """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idProduto);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next() || rs.getBigDecimal("quantidade").compareTo(quantidade) < 0) {
                    throw new SQLException("O produto devolvido já saiu do estoque e a devolução não pode ser cancelada.");
                }
            }
        }
    }

    /**
     * Records a cash-flow row for the reversal order, but only for cash refunds; any other refund
     * type returns without writing.
     */
    private void reverterDinheiro(
            Connection cx,
            DevolucaoCancelamento devolucao,
            int idPedidoReversao,
            int idFuncionario
    ) throws SQLException {
        if (!"DINHEIRO".equals(devolucao.tipoRessarcimento())) {
            return;
        }
        String sql = """
                INSERT INTO tbl_fluxocx
                    (id_pedido, valor, id_funcionario, id_opcaopg, status)
                VALUES (?, ?, ?, 1, 1)
                """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idPedidoReversao);
            ps.setBigDecimal(2, devolucao.valorTotal());
            ps.setInt(3, idFuncionario);
            ps.executeUpdate();
        }
    }

    /**
     * For credit refunds, writes a negative credit movement equal to the refund value. A 50 refund
     * therefore adds -50, and the balance summed by bloquearESomarCredito drops by 50.
     */
    private void reverterCredito(
            Connection cx,
            DevolucaoCancelamento devolucao,
            int idFuncionario
    ) throws SQLException {
        if (!"CREDITO".equals(devolucao.tipoRessarcimento())) {
            return;
        }
        String sql = """
                INSERT INTO tbl_cliente_credito_movimento (
                    id_clientepf, id_clientepj, valor, descricao,
                    id_devolucao, id_funcionario)
                VALUES (?, ?, ?, ?, ?, ?)
                """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            setIntegerOuNull(ps, 1, devolucao.idClientePf());
            setIntegerOuNull(ps, 2, devolucao.idClientePj());
            ps.setBigDecimal(3, devolucao.valorTotal().negate());
            ps.setString(4, "Cancelamento da devolução " + devolucao.idDevolucao());
            ps.setInt(5, devolucao.idDevolucao());
            ps.setInt(6, idFuncionario);
            ps.executeUpdate();
        }
    }

    /**
     * Uses the individual customer column when that id is present, otherwise the company one. It
     * locks every existing movement row of that customer, then returns the sum of their values, or
     * 0 when there are none.
     */
    private BigDecimal bloquearESomarCredito(Connection cx, DevolucaoCancelamento devolucao) throws SQLException {
        String coluna = devolucao.idClientePf() != null ? "id_clientepf" : "id_clientepj";
        int idCliente = devolucao.idClientePf() != null ? devolucao.idClientePf() : devolucao.idClientePj();
        // The column name is one of two fixed literals chosen above; only the id is bound as a
        // parameter.
        String lockSql = "SELECT id_credito_movimento FROM tbl_cliente_credito_movimento WHERE "
                + coluna + " = ? FOR UPDATE";
        try (PreparedStatement ps = cx.prepareStatement(lockSql)) {
            ps.setInt(1, idCliente);
            try (ResultSet rs = ps.executeQuery()) {
                // The rows are read only to take their locks, so that no other transaction can
                // change this customer's existing movements before the check and the reversal
                // finish.
                while (rs.next()) {
                    // Mantém a seção crítica até o fim da transação.
                }
            }
        }
        String saldoSql = "SELECT COALESCE(SUM(valor), 0) AS saldo "
                + "FROM tbl_cliente_credito_movimento WHERE " + coluna + " = ?";
        try (PreparedStatement ps = cx.prepareStatement(saldoSql)) {
            ps.setInt(1, idCliente);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getBigDecimal("saldo");
            }
        }
    }

    /**
     * Marks the refund cancelled and links the reversal order. The now() value becomes the
     * timestamp later shown by the report query.
     */
    private void concluirCancelamento(
            Connection cx,
            int idDevolucao,
            int idPedidoReversao,
            int idFuncionario,
            String justificativa
    ) throws SQLException {
        String sql = """
                UPDATE tbl_devolucao
                   SET situacao = 'CANCELADA',
                       id_pedido_reversao = ?,
                       id_funcionario_cancelamento = ?,
                       datahora_cancelamento = now(),
                       justificativa_cancelamento = ?
                 WHERE id_devolucao = ?
                   AND situacao = 'CONCLUIDA'
                """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idPedidoReversao);
            ps.setInt(2, idFuncionario);
            ps.setString(3, justificativa);
            ps.setInt(4, idDevolucao);
            // The extra situacao = 'CONCLUIDA' condition means a refund that is no longer
            // concluded matches zero rows, which aborts the whole transaction.
            if (ps.executeUpdate() != 1) {
                throw new SQLException("A devolução já foi alterada por outro usuário.");
            }
        }
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull is what tells a null column apart from a stored
     * zero.
     */
    private static Integer inteiroOuNull(ResultSet rs, String coluna) throws SQLException {
        int valor = rs.getInt(coluna);
        return rs.wasNull() ? null : valor;
    }

    /**
     * Binds SQL NULL for null and also for zero or negative ids, so a 0 read back from the
     * database is never written as an id.
     */
    private static void setIntegerOuNull(PreparedStatement ps, int indice, Integer valor) throws SQLException {
        if (valor == null || valor <= 0) {
            ps.setNull(indice, java.sql.Types.INTEGER);
        } else {
            ps.setInt(indice, valor);
        }
    }

    /**
     * Snapshot of the locked refund row, passed between the cancellation steps. The three nullable
     * ids are boxed so that absent values stay null.
     */
    private record DevolucaoCancelamento(
            int idDevolucao,
            int idPedidoOriginal,
            int idPedidoEstorno,
            BigDecimal valorTotal,
            String situacao,
            String tipoRessarcimento,
            Integer idClientePf,
            Integer idClientePj,
            Integer idVendedor
    ) {
    }

    /**
     * One item's product and quantity for the stock check. It is package-visible because the
     * static summing method that takes it is package-visible too.
     */
    record ItemQuantidadeReversao(
            int idProduto,
            BigDecimal quantidade
    ) {
    }
}
