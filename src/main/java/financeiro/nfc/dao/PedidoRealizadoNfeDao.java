/*
 * JDBC access for orders used to issue invoices. listar returns the orders in a date range with
 * the client's name and document, and buscarProdutosPedido returns one order's product lines
 * merged from its stock rows. Each method opens its own connection from ConexaoBD and closes it,
 * along with the statement and result set, through try-with-resources.
 */
package financeiro.nfc.dao;

import conexao.ConexaoBD;

import financeiro.nfc.model.PedidoProdutoNfeModel;
import financeiro.nfc.model.PedidoRealizadoNfeModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

public class PedidoRealizadoNfeDao {

    /**
     * Client data is taken from the person table when id_clientepf > 0, otherwise from the company
     * table when id_clientepj > 0, otherwise empty; the cpf column therefore holds either a CPF or
     * a CNPJ. Orders with status 4, 5, 7 or 11 are excluded, and the rest come newest first,
     * capped by LIMIT.
     */
    private static final String SQL_LISTAR = """
            SELECT valorliq,
                   id_pedido,
                   datahora,
                   (CASE
                       WHEN id_clientepf > 0 THEN (SELECT nome FROM tbl_clientepf WHERE id_clientepf = tbl_pedido.id_clientepf)
                       WHEN id_clientepj > 0 THEN (SELECT fantasia FROM tbl_clientepj WHERE id_clientepj = tbl_pedido.id_clientepj)
                       ELSE ''
                    END) AS cliente,
                   (CASE
                       WHEN id_clientepf > 0 THEN (SELECT cpf FROM tbl_clientepf WHERE id_clientepf = tbl_pedido.id_clientepf)
                       WHEN id_clientepj > 0 THEN (SELECT cnpj FROM tbl_clientepj WHERE id_clientepj = tbl_pedido.id_clientepj)
                       ELSE ''
                    END) AS cpf
              FROM tbl_pedido
             WHERE datahora >= ?
               AND datahora <= ?
               AND status <> 4
               AND status <> 5
               AND status <> 7
               AND status <> 11
             ORDER BY datahora DESC
             LIMIT ?
            """;

    /**
     * Only rows with funcao = 2 count. Rows with the same product, price and key (id_lorlanex_ref
     * as text, else id_snpgc, else '') become one line, with quantity, total and discount summed
     * and null discounts taken as 0. For example, two rows for product 5 at price 10 with
     * quantities 1 and 2 and equal keys give one line of quantity 3. Lines follow their lowest
     * id_estoque.
     */
    private static final String SQL_PRODUTOS_PEDIDO = """
            SELECT e.id_produto,
                   SUM(e.quantidade) AS quantidade,
                   e.preco,
                   SUM(e.precototal) AS precototal,
                   SUM(COALESCE(e.descontoreal, 0)) AS descontoreal
              FROM tbl_estoque e
              INNER JOIN tbl_pedido
                ON tbl_pedido.id_pedido = e.id_pedido
             WHERE e.id_pedido = ?
               AND e.funcao = 2
             GROUP BY e.id_produto, e.preco,
                      COALESCE(e.id_lorlanex_ref::text, e.id_snpgc, '')
             ORDER BY MIN(e.id_estoque)
            """;

    /**
     * Both dates must be non-null. The range runs from 00:00 of dataInicio to 23:59:00 of dataFim,
     * inclusive.
     */
    public List<PedidoRealizadoNfeModel> listar(LocalDate dataInicio, LocalDate dataFim, int limite) throws Exception {
        List<PedidoRealizadoNfeModel> pedidos = new ArrayList<>();
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(SQL_LISTAR)) {
            ps.setTimestamp(1, Timestamp.valueOf(dataInicio.atStartOfDay()));
            ps.setTimestamp(2, Timestamp.valueOf(dataFim.atTime(LocalTime.of(23, 59))));
            ps.setInt(3, limite);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    PedidoRealizadoNfeModel model = new PedidoRealizadoNfeModel();
                    // getInt gives 0 when id_pedido is SQL NULL.
                    model.setPedido(rs.getInt("id_pedido"));
                    model.setCliente(rs.getString("cliente"));
                    model.setDocumento(rs.getString("cpf"));
                    model.setValor(rs.getBigDecimal("valorliq"));
                    // A null datahora becomes a null dataHora instead of throwing.
                    model.setDataHora(localDateTime(rs.getTimestamp("datahora")));
                    pedidos.add(model);
                }
            }
        }
        return pedidos;
    }

    /**
     * Returns an empty list when the order has no matching stock rows.
     */
    public List<PedidoProdutoNfeModel> buscarProdutosPedido(int pedido) throws Exception {
        List<PedidoProdutoNfeModel> produtos = new ArrayList<>();
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(SQL_PRODUTOS_PEDIDO)) {
            ps.setInt(1, pedido);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    PedidoProdutoNfeModel model = new PedidoProdutoNfeModel();
                    model.setIdProduto(rs.getInt("id_produto"));
                    model.setQuantidade(rs.getBigDecimal("quantidade"));
                    model.setPreco(rs.getBigDecimal("preco"));
                    model.setValorTotal(rs.getBigDecimal("precototal"));
                    model.setDescontoReal(rs.getBigDecimal("descontoreal"));
                    produtos.add(model);
                }
            }
        }
        return produtos;
    }

    private LocalDateTime localDateTime(Timestamp timestamp) {
        return timestamp == null ? null : timestamp.toLocalDateTime();
    }

}
