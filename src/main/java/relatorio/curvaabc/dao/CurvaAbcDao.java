/*
 * Builds an ABC ranking of products from sales stock rows, with one SQL CTE chain reused by
 * several queries. The chain aggregates per product, picks the chosen criterion as valor, ranks
 * the products, accumulates positive values and assigns classes. vincular binds the CTE's
 * placeholders in order, and each query appends its own final SELECT. pagina and grafico each run
 * separate queries over the same CTE, so every call recomputes the aggregation.
 */
package relatorio.curvaabc.dao;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import relatorio.consulta.Agregados;
import relatorio.consulta.ConsultaRankingProdutos;
import relatorio.consulta.ConsultasCurvaAbc;

public final class CurvaAbcDao {

    /**
     * Only the criterion column name, taken from a fixed enum switch, is formatted into the SQL;
     * every user value is a placeholder. Only orders with status 3 or 6 in the period count, and a
     * filter value of 0 disables that filter. Quantity is positive for funcao 2 and negative
     * otherwise. Margin subtracts average cost times quantity, with the sign flipped for funcao 1,
     * and a missing cost becomes 0.01. The id is cast to varchar, so ties break in text order
     * ("10" before "9").
     */
    private static String cte(ConsultaRankingProdutos.Parametros p) {
        String criterio = switch (p.criterio()) {
            case QUANTIDADE -> "quantidade";
            case FATURAMENTO -> "faturamento";
            case MARGEM -> "margem";
        };
        // A class depends on the positive share before the item: (acumulado - valor)*100 <
        // base*limite. Take base 1000, limiteA 80, limiteB 95 and values 700, 200, 60, 40. Their
        // starting shares are 0, 700, 900 and 960 per 1000, giving A, A, B, C. The 200 item stays
        // A even though it ends at 90%.
        return """
                WITH produtos AS (
                  SELECT cast(pr.id_produto AS varchar) AS id_produto,pr.codigobarra AS codigo_barras,
                    pr.grupoproduto AS produto,c.categoria AS categoria,
                    sum(CASE WHEN e.funcao=2 THEN e.quantidade ELSE -e.quantidade END) AS quantidade,
                    sum(e.precototal+e.descontoreal) AS faturamento,
                    sum(e.precototal+e.descontoreal-
                      (CASE WHEN e.funcao=1 THEN -1 ELSE 1 END)*coalesce(e.customedio,0.01)*e.quantidade) AS margem
                  FROM tbl_estoque e JOIN tbl_pedido p ON p.id_pedido=e.id_pedido
                    JOIN tbl_produto pr ON pr.id_produto=e.id_produto
                    LEFT JOIN tbl_categoria c ON c.id_categoria=pr.id_categoria
                  WHERE p.status IN (3,6) AND p.datahora>=? AND p.datahora<=?
                    AND (?=0 OR p.id_funcionario=?) AND (?=0 OR pr.id_categoria=?) AND (?=0 OR pr.id_fornecedor=?)
                  GROUP BY pr.id_produto,pr.codigobarra,pr.grupoproduto,c.categoria
                ), valores AS (
                  SELECT produtos.*,%s AS valor FROM produtos
                ), acumulados AS (
                  SELECT valores.*,row_number() OVER(ORDER BY valor DESC,id_produto ASC) AS posicao,
                    sum(CASE WHEN valor>0 THEN valor ELSE 0 END) OVER() AS base_positiva,
                    sum(CASE WHEN valor>0 THEN valor ELSE 0 END) OVER(
                      ORDER BY valor DESC,id_produto ASC ROWS BETWEEN UNBOUNDED PRECEDING AND CURRENT ROW) AS acumulado
                  FROM valores
                ), classificados AS (
                  SELECT acumulados.*,CASE WHEN valor<=0 OR base_positiva<=0 THEN 'SEM_BASE'
                    WHEN (acumulado-valor)*100<base_positiva*? THEN 'A'
                    WHEN (acumulado-valor)*100<base_positiva*? THEN 'B' ELSE 'C' END AS classe
                  FROM acumulados
                )
                """.formatted(criterio);
    }

    /**
     * Binds the ten placeholders in the order they appear in cte: start, end, then funcionario,
     * categoria and fornecedor each twice, then limiteA and limiteB. It returns 11, the next free
     * index, so callers can bind LIMIT/OFFSET after it. Any placeholder change in cte must be
     * mirrored here.
     */
    private static int vincular(PreparedStatement ps, ConsultaRankingProdutos.Parametros p) throws SQLException {
        var periodo = p.periodo();
        var f = periodo.filtros();
        int i = 1;
        ps.setTimestamp(i++, Timestamp.valueOf(periodo.inicio().atStartOfDay()));
        // Uses LocalTime.MAX with the SQL's "<=", so the whole final day is inclusive.
        ps.setTimestamp(i++, Timestamp.valueOf(periodo.fim().atTime(LocalTime.MAX)));
        ps.setInt(i++, f.funcionario());
        ps.setInt(i++, f.funcionario());
        ps.setInt(i++, f.categoria());
        ps.setInt(i++, f.categoria());
        ps.setInt(i++, f.fornecedor());
        ps.setInt(i++, f.fornecedor());
        ps.setInt(i++, p.limiteA());
        ps.setInt(i++, p.limiteB());
        return i;
    }

    private record Totais(int produtos, int positivos, BigDecimal criterio, BigDecimal base) {
    }

    /**
     * Returns the product count, how many products are positive, the sum of all values and the
     * positive base. The coalesce calls turn an empty period into zeros. An aggregate query always
     * returns one row, so next() is not checked.
     */
    private static Totais totais(Connection cx, ConsultaRankingProdutos.Parametros p) throws SQLException {
        try (var ps = cx.prepareStatement(cte(p) + """
                SELECT count(*),coalesce(sum(CASE WHEN valor>0 THEN 1 ELSE 0 END),0),
                  coalesce(sum(valor),0),coalesce(sum(CASE WHEN valor>0 THEN valor ELSE 0 END),0)
                FROM classificados
                """)) {
            vincular(ps, p);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return new Totais(Math.toIntExact(rs.getLong(1)), Math.toIntExact(rs.getLong(2)),
                        rs.getBigDecimal(3), rs.getBigDecimal(4));
            }
        }
    }

    /**
     * At most four class labels exist, so LIMIT 4 drops nothing. Classes absent from the data are
     * filled with 0 and ZERO, and the result always follows the order A, B, C, SEM_BASE.
     */
    private static List<ConsultaRankingProdutos.Classe> classes(Connection cx,
                                                                ConsultaRankingProdutos.Parametros p)
            throws SQLException {
        var contagens = new HashMap<String, Integer>();
        var valores = new HashMap<String, BigDecimal>();
        try (var ps = cx.prepareStatement(cte(p) + " SELECT classe,count(*),sum(valor) FROM classificados GROUP BY classe LIMIT 4")) {
            vincular(ps, p);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    contagens.put(rs.getString(1), Math.toIntExact(rs.getLong(2)));
                    valores.put(rs.getString(1), rs.getBigDecimal(3));
                }
            }
        }
        return List.of("A", "B", "C", "SEM_BASE").stream()
                .map(c -> new ConsultaRankingProdutos.Classe(c, contagens.getOrDefault(c, 0),
                        valores.getOrDefault(c, BigDecimal.ZERO))).toList();
    }

    /**
     * In chart mode, only positive rows are kept, up to LIMITE_GRAFICO from the top. Otherwise,
     * one page is read at offset pagina*tamanho, computed as long so the product cannot overflow
     * int.
     */
    private static List<ConsultaRankingProdutos.Item> itens(Connection cx,
                                                            ConsultaRankingProdutos.Parametros p,
                                                            boolean grafico) throws SQLException {
        var itens = new ArrayList<ConsultaRankingProdutos.Item>();
        String filtro = grafico ? " WHERE valor>0" : "";
        try (var ps = cx.prepareStatement(cte(p) + " SELECT * FROM classificados" + filtro
                + " ORDER BY posicao LIMIT ? OFFSET ?")) {
            int i = vincular(ps, p);
            ps.setInt(i++, grafico ? ConsultasCurvaAbc.LIMITE_GRAFICO : p.tamanho());
            ps.setLong(i, grafico ? 0L : (long) p.pagina() * p.tamanho());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    BigDecimal valor = rs.getBigDecimal("valor");
                    BigDecimal base = rs.getBigDecimal("base_positiva");
                    // Percentages are only computed for positive values; SEM_BASE rows get null
                    // for both share and cumulative share.
                    BigDecimal percentual = valor.signum() > 0 ? Agregados.percentual(valor, base) : null;
                    BigDecimal acumulado = valor.signum() > 0
                            ? Agregados.percentual(rs.getBigDecimal("acumulado"), base) : null;
                    itens.add(new ConsultaRankingProdutos.Item(Math.toIntExact(rs.getLong("posicao")),
                            rs.getString("id_produto"), rs.getString("codigo_barras"), rs.getString("produto"),
                            rs.getString("categoria"), rs.getBigDecimal("quantidade"), rs.getBigDecimal("faturamento"),
                            rs.getBigDecimal("margem"), valor, percentual, acumulado, rs.getString("classe")));
                }
            }
        }
        return List.copyOf(itens);
    }

    /**
     * There are more pages when offset plus returned rows is below the total: page 2 of size 50
     * with 50 rows and 180 products gives 150 < 180, true.
     */
    public ConsultaRankingProdutos.Resultado pagina(Connection cx,
                                                    ConsultaRankingProdutos.Parametros p) throws SQLException {
        var totais = totais(cx, p);
        var classes = classes(cx, p);
        var itens = itens(cx, p, false);
        return new ConsultaRankingProdutos.Resultado(itens, totais.produtos(), totais.criterio(), totais.base(),
                classes, p.pagina(), p.tamanho(),
                (long) p.pagina() * p.tamanho() + itens.size() < totais.produtos(),
                "ABC sobre valores positivos; zeros/negativos SEM_BASE. Item que cruza o limite permanece na classe anterior. Empate por ID. Quantidades podem ter unidades diferentes.");
    }

    /**
     * The last item's cumulative percentage shows how much of the positive base the plotted
     * products cover; it is null when nothing is plotted.
     */
    public ConsultasCurvaAbc.GraficoResultado grafico(Connection cx,
                                                      ConsultaRankingProdutos.Parametros p) throws SQLException {
        var totais = totais(cx, p);
        var itens = itens(cx, p, true);
        return new ConsultasCurvaAbc.GraficoResultado(itens, totais.positivos(), totais.base(),
                totais.criterio(), totais.produtos(),
                itens.isEmpty() ? null : itens.getLast().acumuladoPercentual());
    }

    /**
     * Reads only the first company row and returns no lines if there is none. A field of two
     * characters or fewer, including null read as "", is left out. IE is shown only alongside a
     * CNPJ. Number, city and state are appended as stored whenever the address is shown.
     */
    public List<String> cabecalhoEmpresa(Connection cx) throws SQLException {
        var linhas = new ArrayList<String>();
        try (var ps = cx.prepareStatement("SELECT razaosocial,fantasia,cnpj,ie,endereco,cidade,uf,numero,tel1 FROM tbl_dadosdaempresa LIMIT 1");
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                String razao = texto(rs, "razaosocial");
                String fantasia = texto(rs, "fantasia");

                String tel = texto(rs, "tel1");
                String cnpj = texto(rs, "cnpj");
                String ie = texto(rs, "ie");
                String endereco = texto(rs, "endereco");

                if (razao.length() > 2) linhas.add("Razão social: " + razao);
                if (tel.length() > 2) linhas.add("Telefone: " + tel);
                if (fantasia.length() > 2) linhas.add("Fantasia: " + fantasia);

                if (cnpj.length() > 2) {
                    linhas.add("CNPJ:" + cnpj + (ie.length() > 2 ? " - IE: " + ie : ""));
                }
                if (endereco.length() > 2) {
                    linhas.add("Endereço: " + endereco + " " + texto(rs, "numero")
                            + " Cidade: " + texto(rs, "cidade") + " - " + texto(rs, "uf"));
                }
            }
        }
        return List.copyOf(linhas);
    }

    /**
     * Maps SQL NULL to an empty string so the length checks above never see null.
     */
    private static String texto(ResultSet rs, String coluna) throws SQLException {
        return Objects.toString(rs.getString(coluna), "");
    }
}
