/*
 * Reports products with their current stock balance and average cost, plus the date of their last
 * sale up to a reference day, filtered by stock situation. ler runs one query that joins products,
 * stock control and categories with a subquery giving each product's latest sale. Each row becomes
 * an Item with its balance cost and days since that sale. calcular then filters by situation and
 * sorts by stock cost. It computes the total cost and never-sold count over the filtered set
 * before cutting the page.
 */
package relatorio.consulta;

import conexao.ConexaoConsulta;
import conexao.consulta.ConsultaJdbc;

import consultas.contrato.Consulta;
import consultas.contrato.FalhaConsulta;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public final class ConsultaSituacaoEstoque
        extends ConsultaJdbc<ConsultaSituacaoEstoque.Parametros, ConsultaSituacaoEstoque.Resultado> {
    public enum Situacao { TODOS, ZERADOS, NEGATIVOS, SEM_VENDA }

    public record Parametros(LocalDate referencia, int diasSemVenda, Situacao situacao,
            int categoria, int fornecedor, boolean somenteAtivos, boolean somenteControleEstoque,
            boolean ignorarVinculos, int pagina, int tamanho) {}
    public record Item(int idProduto, String codigoBarras, String produto, String categoria,
            String unidade, BigDecimal quantidade, BigDecimal custoUnitario, BigDecimal custoTotal,
            LocalDate ultimaVenda, Long diasSemVenda) {}
    public record Resultado(List<Item> itens, int totalProdutos, BigDecimal custoTotal,
            int nuncaVendidos, int pagina, int tamanho, boolean temMais, String regra) {}

    public static final Consulta.Chave<Parametros, Resultado> CHAVE =
            new Consulta.Chave<>("estoque.situacao-produtos.v1", Parametros.class, Resultado.class);
    public ConsultaSituacaoEstoque() { this(ConexaoConsulta::abrirAtual); }
    public ConsultaSituacaoEstoque(ConexaoConsulta.Abertura c) {
        super(new Consulta.Descritor(CHAVE, "Estoque zerado, negativo e produtos parados sem venda",
                List.of(new Consulta.Parametro("referencia", "LocalDate", true,
                        "Referência da última venda; estoque é sempre o saldo atual, não histórico."),
                        new Consulta.Parametro("diasSemVenda", "int", true,
                        "Normalmente 90; maior que esse número, incluindo nunca vendidos."),
                        new Consulta.Parametro("situacao", "Situacao", true,
                        "TODOS, ZERADOS, NEGATIVOS ou SEM_VENDA."),
                        new Consulta.Parametro("categoria", "int", true, "ID ou zero para todas."),
                        new Consulta.Parametro("fornecedor", "int", true, "ID ou zero."),
                        new Consulta.Parametro("somenteAtivos", "boolean", true, "Somente estatística 1."),
                        new Consulta.Parametro("somenteControleEstoque", "boolean", true, "Somente grupo 15."),
                        new Consulta.Parametro("ignorarVinculos", "boolean", true,
                                "Ignorar produtos com referência de estoque."),
                        new Consulta.Parametro("pagina", "int", true, "Primeira página 0."),
                        new Consulta.Parametro("tamanho", "int", true, "1 a 50.")),
                Set.of("relatorio.inventario", "relatorio.margem-produtos"),
                "Última saída de venda função 2, status 3/6, até referência. SEM_VENDA exige saldo positivo. Custo do saldo multiplicado pelo custo médio atual, inclusive sinal negativo. Não calcula giro histórico nem sugestão automática de compra."), c);
    }
    /**
     * Zero is accepted for diasSemVenda, and for category and supplier zero means no filter.
     */
    @Override public void validar(Parametros p) throws FalhaConsulta {
        exigir(p != null && p.referencia() != null && p.diasSemVenda() >= 0 && p.situacao() != null
                && p.categoria() >= 0 && p.fornecedor() >= 0 && p.pagina() >= 0
                && p.tamanho() > 0 && p.tamanho() <= 50);
    }
    @Override protected Resultado ler(Connection cx, Parametros p) throws SQLException {
        // Placeholders are bound by position in the order they appear, so the setters below must
        // follow this text. The LEFT JOIN keeps products that were never sold, leaving ultima null
        // for them.
        var sql = """
            SELECT pr.id_produto,pr.codigobarra,pr.grupoproduto,cat.categoria,pr.ucom,ce.quantidade,ce.customedio,u.ultima
            FROM tbl_produto pr JOIN tbl_controleestoque ce ON ce.id_produto=pr.id_produto
            JOIN tbl_categoria cat ON cat.id_categoria=pr.id_categoria
            LEFT JOIN (SELECT e.id_produto,max(pd.datahora) AS ultima FROM tbl_estoque e
                JOIN tbl_pedido pd ON pd.id_pedido=e.id_pedido WHERE e.funcao=2 AND pd.status IN (3,6)
                AND pd.datahora<? GROUP BY e.id_produto) u ON u.id_produto=pr.id_produto
            WHERE (?=0 OR pr.id_categoria=?) AND (?=0 OR pr.id_fornecedor=?)
              AND ((? AND pr.estatistica=1) OR (NOT ? AND pr.estatistica<>10))
              AND (NOT ? OR pr.id_grupo=15) AND (NOT ? OR pr.id_referencia IS NULL)
            """;
        var itens = new ArrayList<Item>();
        try (var ps = cx.prepareStatement(sql)) {
            // Binds the reference day plus one at midnight, so the strict less-than takes in every
            // sale made during the reference day itself.
            ps.setTimestamp(1, Timestamp.valueOf(p.referencia().plusDays(1).atStartOfDay()));
            // Each id is bound twice: once for the zero test that disables the filter and once for
            // the actual match.
            ps.setInt(2, p.categoria()); ps.setInt(3, p.categoria());
            ps.setInt(4, p.fornecedor()); ps.setInt(5, p.fornecedor());
            // Bound twice for the two branches: true keeps only estatistica 1, while false keeps
            // everything except estatistica 10.
            ps.setBoolean(6, p.somenteAtivos()); ps.setBoolean(7, p.somenteAtivos());
            // When either flag is false, its NOT ? term is true and that group or reference filter
            // is off.
            ps.setBoolean(8, p.somenteControleEstoque()); ps.setBoolean(9, p.ignorarVinculos());
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    var ultima = ConsultaAnaliseClientes.data(rs, "ultima");
                    BigDecimal qtd = Agregados.zero(rs.getBigDecimal("quantidade"));
                    BigDecimal custo = Agregados.zero(rs.getBigDecimal("customedio"));
                    // Cost is quantity times average cost, so a negative balance gives a negative
                    // cost. Days run from the last sale to the reference and stay null for
                    // never-sold products.
                    itens.add(new Item(rs.getInt("id_produto"), rs.getString("codigobarra"),
                            rs.getString("grupoproduto"), rs.getString("categoria"), rs.getString("ucom"),
                            qtd, custo, qtd.multiply(custo), ultima,
                            ultima == null ? null : ChronoUnit.DAYS.between(ultima, p.referencia())));
                }
            }
        }
        return calcular(itens, p);
    }
    public static Resultado calcular(List<Item> fonte, Parametros p) {
        var filtrados = new ArrayList<>(fonte.stream().filter(i -> switch (p.situacao()) {
            case TODOS -> true;
            case ZERADOS -> i.quantidade().signum() == 0;
            case NEGATIVOS -> i.quantidade().signum() < 0;
            // The null test must come first, because a never-sold item has a null diasSemVenda and
            // comparing it would unbox null and throw. With a threshold of 90, 90 days is excluded
            // and 91 included.
            case SEM_VENDA -> i.quantidade().signum() > 0
                    && (i.ultimaVenda() == null || i.diasSemVenda() > p.diasSemVenda());
        }).toList());
        // Largest stock cost comes first, with ties broken by ascending product id, so negative
        // costs sort last.
        filtrados.sort(Comparator.comparing(Item::custoTotal).reversed()
                .thenComparingInt(Item::idProduto));
        // Total and never-sold count use the whole filtered list, so they are the same on every
        // page.
        var total = filtrados.stream().map(Item::custoTotal).reduce(BigDecimal.ZERO, BigDecimal::add);
        return new Resultado(Agregados.pagina(filtrados, p.pagina(), p.tamanho()), filtrados.size(), total,
                (int) filtrados.stream().filter(i -> i.ultimaVenda() == null).count(), p.pagina(),
                p.tamanho(), Agregados.mais(filtrados.size(), p.pagina(), p.tamanho()),
                "Saldo e custo médio atuais; referência limita apenas a última venda. Nunca vendidos identificados à parte. Totais antes da paginação.");
    }
    /**
     * Returns the filtered product count, not the page size.
     */
    @Override public long quantidadeRegistros(Resultado r) { return r.totalProdutos(); }
}
