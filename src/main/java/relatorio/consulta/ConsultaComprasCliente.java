/*
 * Reports what one customer, either a person (PF) or a company (PJ), bought in a date range. A
 * first query counts that customer's status-3 orders and sums their net value. A second query
 * groups the stock lines of the same orders by product, highest spent value first. Both statements
 * share one filter text and the three bound values from vincular. The whole product list is read
 * into memory, so product count, item total and temMais cover every product, and only the returned
 * itens are cut to the requested page. ler expects parameters that pass validar.
 */
package relatorio.consulta;

import conexao.ConexaoConsulta;
import conexao.consulta.ConsultaJdbc;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class ConsultaComprasCliente
        extends ConsultaJdbc<ConsultaComprasCliente.Parametros, ConsultaComprasCliente.Resultado> {
    /**
     * pagina counts from zero and tamanho is the page size. cliente is matched against the
     * customer column that tipo selects in ler.
     */
    public record Parametros(LocalDate inicio, LocalDate fim, ConsultaAnaliseClientes.Tipo tipo, int cliente,
            int pagina, int tamanho) {}
    public record Item(
            int idProduto,
            String produto,
            String codigoBarras,
            BigDecimal quantidade,
            BigDecimal valorItens) {}
    /**
     * itens holds only the requested page, while totalProdutos counts every grouped product.
     * valorPedidos sums the orders' net value and valorItens sums the items' precototal, so the
     * two can legitimately differ.
     */
    public record Resultado(
            List<Item> itens,
            int totalProdutos,
            long pedidos,
            BigDecimal valorPedidos,
            BigDecimal valorItens,
            int pagina,
            int tamanho,
            boolean temMais,
            String regra) {}

    public static final Consulta.Chave<Parametros, Resultado> CHAVE =
            new Consulta.Chave<>(
                    "clientes.compras-produtos.v1", Parametros.class, Resultado.class);

    /**
     * Uses ConexaoConsulta::abrirAtual as the connection source; the other constructor accepts any
     * ConexaoConsulta.Abertura.
     */
    public ConsultaComprasCliente() {
        this(ConexaoConsulta::abrirAtual);
    }

    public ConsultaComprasCliente(ConexaoConsulta.Abertura conexoes) {
        super(
                new Consulta.Descritor(
                        CHAVE,
                        "Produtos e total comprado por um cliente identificado",
                        List.of(
                                new Consulta.Parametro("inicio", "LocalDate", true, "Primeiro dia."),
                                new Consulta.Parametro(
                                        "fim", "LocalDate", true, "Último dia."),
                                new Consulta.Parametro(
                                        "tipo", "Tipo", true, "PF ou PJ; TODOS não é aceito."),
                                new Consulta.Parametro(
                                        "cliente", "int", true, "ID da busca de clientes; não inventar."),
                                new Consulta.Parametro(
                                        "pagina", "int", true, "Zero na primeira página."),
                                new Consulta.Parametro("tamanho", "int", true, "1 a 50.")),
                        Set.of("relatorio.clientes"),
                        "Status 3, dias completos; total dos pedidos "
                                + "separado do total dos itens. Agrupa antes "
                                + "de limitar. Não retorna telefone ou documento."),
                conexoes);
    }

    @Override
    public void validar(Parametros p) throws FalhaConsulta {
        exigir(
                p != null
                        && p.inicio() != null
                        && p.fim() != null
                        && !p.inicio().isAfter(p.fim())
                        && p.tipo() != null
                        && p.tipo() != ConsultaAnaliseClientes.Tipo.TODOS
                        && p.cliente() > 0
                        && p.pagina() >= 0
                        && p.tamanho() > 0
                        && p.tamanho() <= 50);
    }

    @Override
    protected Resultado ler(Connection cx, Parametros p) throws SQLException {
        // The only text concatenated into the SQL is one of these two fixed column names; the
        // customer id itself is bound as a parameter.
        String coluna = p.tipo() == ConsultaAnaliseClientes.Tipo.PF ? "id_clientepf" : "id_clientepj";
        // The three placeholders are, in order, start instant, exclusive end instant and customer
        // id, and vincular binds them in that same order. Both statements embed this filter, so
        // changing it changes both totals together.
        String filtro =
                "pd.status=3 AND pd.datahora>=? "
                        + "AND pd.datahora<? AND pd."
                        + coluna
                        + "=?";
        ArrayList<Item> itens = new ArrayList<>();
        long pedidos;
        BigDecimal valor;
        // An aggregate without GROUP BY always yields exactly one row, so the unchecked rs.next()
        // finds it even when no order matches. coalesce turns an empty sum into 0.
        try (PreparedStatement ps =
                cx.prepareStatement(
                        "SELECT count(*) AS qtd,"
                                + "coalesce(sum(pd.valorliq),0) AS valor "
                                + "FROM tbl_pedido pd WHERE "
                                + filtro)) {
            vincular(ps, p);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                pedidos = rs.getLong("qtd");
                valor = rs.getBigDecimal("valor");
            }
        }
        // Grouping happens in SQL before any paging. Tied values are ordered by product id, so the
        // order is deterministic and pages taken from it do not shift between calls.
        String sql =
                "SELECT pr.id_produto,pr.grupoproduto,pr.codigobarra,"
                        + "sum(e.quantidade) AS quantidade,"
                        + "sum(e.precototal) AS valor "
                        + "FROM tbl_pedido pd "
                        + "JOIN tbl_estoque e ON e.id_pedido=pd.id_pedido "
                        + "JOIN tbl_produto pr ON pr.id_produto=e.id_produto "
                        + "WHERE "
                        + filtro
                        + " GROUP BY "
                        + "pr.id_produto,pr.grupoproduto,pr.codigobarra "
                        + "ORDER BY valor DESC,pr.id_produto";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            vincular(ps, p);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    itens.add(
                            new Item(
                                    rs.getInt("id_produto"),
                                    rs.getString("grupoproduto"),
                                    rs.getString("codigobarra"),
                                    Agregados.zero(
                                            rs.getBigDecimal("quantidade")),
                                    Agregados.zero(
                                            rs.getBigDecimal("valor"))));
                }
            }
        }
        // Paging runs after all rows are read. totalProdutos, valorItens and temMais are computed
        // from the full list, so they do not depend on which page was asked for.
        return new Resultado(
                Agregados.pagina(itens, p.pagina(), p.tamanho()),
                itens.size(),
                pedidos,
                valor,
                itens.stream().map(Item::valorItens).reduce(BigDecimal.ZERO, BigDecimal::add),
                p.pagina(),
                p.tamanho(),
                Agregados.mais(itens.size(), p.pagina(), p.tamanho()),
                "Valor gasto usa valor líquido dos pedidos; itens usam "
                        + "precototal e quantidade registrados, como vendas por cliente/item. "
                        + "Descontos e acréscimos do pedido podem gerar diferença.");
    }

    private static void vincular(PreparedStatement ps, Parametros p) throws SQLException {
        ps.setTimestamp(1, Timestamp.valueOf(p.inicio().atStartOfDay()));
        // The end bound is midnight of the day after fim and is compared with <, so the whole last
        // day is included. With inicio equal to fim, the range runs from that day 00:00 up to, but
        // not including, the next day 00:00.
        ps.setTimestamp(2, Timestamp.valueOf(p.fim().plusDays(1).atStartOfDay()));
        ps.setInt(3, p.cliente());
    }

    @Override
    public long quantidadeRegistros(Resultado resultado) {
        return resultado.totalProdutos();
    }
}
