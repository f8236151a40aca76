/*
 * Builds and runs the SQL for a paged sales-commission report and for a top-sellers chart, with
 * three views: a per-seller summary, per-order totals and per-item commission lines. Each query is
 * a common-table-expression prefix that defines a `base` relation, followed by a final SELECT over
 * `base`. The same prefix and text filter are bound once for the count and totals, and again for
 * the page itself. Statement parameters must be bound in the order the placeholders appear: the
 * four period values, then the default rate (not for the summary), then the optional search text,
 * then `LIMIT` and `OFFSET`.
 */
package relatorio.comissao.dao;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.Normalizer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Locale;

import relatorio.consulta.ConsultasComissoes;
import relatorio.model.RelatorioComissaoEstoqueObjeto;
import relatorio.model.RelatorioComissaoPedidoObjeto;

public final class ComissoesPaginadasDao {
    /**
     * Takes four placeholders in order: start timestamp, end timestamp, then the seller id twice,
     * so binding 0 makes the seller test pass for every order.
     */
    private static final String PERIODO = "p.status IN (3,6) AND p.datahora >= ? AND p.datahora <= ? AND (? = 0 OR p.id_vendedor = ?)";
    /**
     * Groups by seller name, so orders whose seller has no `tbl_funcionario` row fall into a
     * single group with a null name; `comissao` is a constant 0 in this view.
     */
    private static final String RESUMO = """
            WITH base AS (
              SELECT f.nome AS vendedor, coalesce(sum(p.valorbruto),0) AS bruto,
                coalesce(sum(p.dinheiro1),0) AS dinheiro,
                coalesce(sum(p.cartaocredito+p.cartaocredito2+p.cartaocredito3+p.cartaocredito4+
                  p.cartaocredito5+p.cartaocredito6+p.cartaocredito7+p.cartaocredito8+p.cartaocredito9+
                  p.cartaocredito10+p.cartaocredito11+p.cartaocredito12+p.cartaova+p.cartaovr+p.cartaodebito),0) AS cartao,
                coalesce(sum(p.cheque1),0) AS banco, coalesce(sum(p.fiado),0) AS pospago,
                coalesce(sum(p.acrescimor),0) AS acrescimo, coalesce(sum(p.descontor),0) AS desconto,
                coalesce(sum(p.valorliq),0) AS liquido, 0 AS comissao
              FROM tbl_pedido p LEFT JOIN tbl_funcionario f ON f.id_funcionario=p.id_vendedor
              WHERE %s GROUP BY f.nome
            )
            """.formatted(PERIODO);

    // "casas" e a quantidade de casas decimais usada para arredondar o percentual do produto (meio para o par)
    private static final String ITENS = """
            WITH pedidos_base AS (
              SELECT p.* FROM tbl_pedido p WHERE %s
            ), dados AS (
              SELECT e.id_estoque, e.id_pedido AS pedido, coalesce(e.precototal,0) AS precototal,
                coalesce(e.descontoreal,0) AS descontoreal, coalesce(e.quantidade,0) AS quantidade,
                pr.codigobarra AS codigo_barras, pr.codigofabricante AS codigo_produto,
                pr.grupoproduto AS produto, pr.caracteristicaproduto AS caracteristica,
                pr.comissao AS percentual,
                CASE WHEN abs(pr.comissao)>=1 THEN
                  7-length(regexp_replace(cast(abs(pr.comissao) AS varchar),'[.].*$',''))
                ELSE 7+length(regexp_replace(regexp_replace(cast(abs(pr.comissao) AS varchar),'^0[.]',''),'[1-9].*$','')) END AS casas
              FROM pedidos_base p JOIN tbl_estoque e ON e.id_pedido=p.id_pedido
              JOIN tbl_produto pr ON pr.id_produto=e.id_produto
            ), taxas AS (
              SELECT dados.*, CASE WHEN percentual IS NULL THEN ? WHEN percentual=0 THEN 0
                WHEN abs(percentual*power(10.0,casas)-trunc(percentual*power(10.0,casas)))=0.5
                  AND mod(trunc(percentual*power(10.0,casas)),2)=0
                  THEN trunc(percentual*power(10.0,casas))/power(10.0,casas)/100.0
                ELSE round(percentual,casas)/100.0 END AS taxa
              FROM dados
            ), itens_base AS (
              SELECT taxas.*, precototal+descontoreal AS liquido,
                (precototal+descontoreal)*taxa AS comissao FROM taxas
            )
            """.formatted(PERIODO);

    /**
     * Returns a prefix that always ends by defining `base`, so the callers can append `SELECT ...
     * FROM base` whatever the section is.
     */
    private static String base(ConsultasComissoes.Secao secao) {
        if (secao == ConsultasComissoes.Secao.RESUMO) return RESUMO;
        // In ITENS, `casas` keeps about seven significant digits of the product percentage: 12.5
        // has a two-digit integer part, giving 7-2=5 places; 0.05 has one leading zero after the
        // point, giving 7+1=8. A null percentage takes the bound default rate, which is already a
        // fraction, while other percentages are rounded half-to-even and divided by 100.
        // Commission is (precototal+descontoreal)*taxa, for example (100+(-10))*0.05 = 4.5.
        if (secao == ConsultasComissoes.Secao.ITENS) return ITENS + ", base AS (SELECT * FROM itens_base) ";
        // The per-order view sums item net value and commission per order. The left join plus
        // coalesce makes an order without items show 0 instead of disappearing. The client name
        // and document come from the person table when id_clientepf>0, else from the company
        // table, else ''.
        return ITENS + """
                , somas AS (SELECT pedido,sum(liquido) AS liquido,sum(comissao) AS comissao FROM itens_base GROUP BY pedido),
                base AS (
                  SELECT p.id_pedido AS pedido,p.datahora AS data,
                    coalesce(s.liquido,0) AS liquido,coalesce(s.comissao,0) AS comissao,
                    CASE WHEN p.id_clientepf>0 THEN (SELECT nome FROM tbl_clientepf WHERE id_clientepf=p.id_clientepf)
                      WHEN p.id_clientepj>0 THEN (SELECT fantasia FROM tbl_clientepj WHERE id_clientepj=p.id_clientepj) ELSE '' END AS cliente,
                    CASE WHEN p.id_clientepf>0 THEN (SELECT cpf FROM tbl_clientepf WHERE id_clientepf=p.id_clientepf)
                      WHEN p.id_clientepj>0 THEN (SELECT cnpj FROM tbl_clientepj WHERE id_clientepj=p.id_clientepj) ELSE '' END AS cpf
                  FROM pedidos_base p LEFT JOIN somas s ON s.pedido=p.id_pedido
                )
                """;
    }

    /**
     * Runs two queries over the same prefix, filter and bindings: one for the count and grand
     * totals of every matching row, then one for the requested page only.
     */
    public ConsultasComissoes.PaginaResultado carregarPagina(Connection cx, ConsultasComissoes.PaginaParametros p) throws SQLException {
        // The summary SQL has no rate placeholder, so no default-rate lookup is done for it and
        // `vincular` skips that slot.
        var taxa = p.secao() == ConsultasComissoes.Secao.RESUMO ? BigDecimal.ZERO : taxaPadrao(cx);
        var sqlBase = base(p.secao()); var filtro = filtro(p);
        long total; BigDecimal faturamento, comissao;
        // An aggregate without GROUP BY always yields exactly one row, so the single `rs.next()`
        // below always lands on data, even when nothing matches.
        try (var ps = cx.prepareStatement(sqlBase + " SELECT count(*),coalesce(sum(liquido),0),coalesce(sum(comissao),0) FROM base WHERE " + filtro)) {
            vincular(ps, p, taxa);
            try (var rs = ps.executeQuery()) { rs.next(); total = rs.getLong(1); faturamento = rs.getBigDecimal(2); comissao = rs.getBigDecimal(3); }
        }
        var pedidos = new ArrayList<RelatorioComissaoPedidoObjeto>(); var itens = new ArrayList<RelatorioComissaoEstoqueObjeto>();
        // The multiplication is done in long so that large page numbers times page size cannot
        // overflow int.
        long offset = (long) p.pagina() * p.tamanho();
        try (var ps = cx.prepareStatement(sqlBase + " SELECT * FROM base WHERE " + filtro + " ORDER BY " + ordem(p) + " LIMIT ? OFFSET ?")) {
            // `vincular` returns the next free index, so `LIMIT` and `OFFSET` follow the optional
            // filter parameter whether or not it was bound.
            int indice = vincular(ps, p, taxa); ps.setInt(indice++, p.tamanho()); ps.setLong(indice, offset);
            try (var rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (p.secao() == ConsultasComissoes.Secao.ITENS) itens.add(lerItem(rs)); else pedidos.add(lerPedido(rs, p.secao()));
                }
            }
        }
        // The last flag says more rows remain. For example, page 2 with size 50 gives offset 100;
        // if 50 rows come back and total is 160, then 150<160 is true.
        return new ConsultasComissoes.PaginaResultado(pedidos, itens, total, faturamento, comissao, offset + pedidos.size() + itens.size() < total);
    }

    // Os dez maiores vendedores e, se houver mais, um grupo com a soma dos demais
    public ConsultasComissoes.GraficoResultado grafico(Connection cx, ConsultasComissoes.Parametros p) throws SQLException {
        // `row_number` ranks sellers by net value with the name as tie-breaker. Rank 11 is a
        // single "Outros" row summing everyone past tenth, and the HAVING clause drops that row
        // when there are ten sellers or fewer, instead of emitting a null sum.
        var sql = RESUMO + """
                , classificados AS (SELECT vendedor,liquido,row_number() OVER(ORDER BY liquido DESC,vendedor ASC NULLS LAST) AS pos FROM base),
                grupos AS (SELECT vendedor,liquido,pos FROM classificados WHERE pos<=10
                  UNION ALL SELECT 'Outros vendedores',sum(liquido),11 FROM classificados WHERE pos>10 HAVING count(*)>0)
                SELECT vendedor,liquido FROM grupos ORDER BY pos LIMIT 11
                """;
        var grupos = new ArrayList<ConsultasComissoes.GrupoVendedor>(); var total = BigDecimal.ZERO;
        try (var ps = cx.prepareStatement(sql)) {
            vincularPeriodo(ps, p.inicio(), p.fim(), p.vendedor());
            try (var rs = ps.executeQuery()) {
                while (rs.next()) { var valor = rs.getBigDecimal(2); var nome = rs.getString(1);
                    // A null or blank seller name becomes a fixed label. The returned total adds
                    // every row, including the "Outros" group, so it equals the sum over all
                    // sellers.
                    grupos.add(new ConsultasComissoes.GrupoVendedor(nome == null || nome.isBlank() ? "NÃO INFORMADO" : nome, valor)); total = total.add(valor); }
            }
        }
        return new ConsultasComissoes.GraficoResultado(grupos, total);
    }

    /**
     * Reads the company-wide commission percentage and turns it into a fraction, for example 5
     * into 0.05. Dividing by 100 always gives an exact decimal, so `divide` cannot throw. A
     * missing row or a null value gives zero.
     */
    private static BigDecimal taxaPadrao(Connection cx) throws SQLException {
        try (var ps = cx.prepareStatement("SELECT comissao FROM tbl_dadosdaempresa LIMIT 1"); var rs = ps.executeQuery()) {
            if (!rs.next()) return BigDecimal.ZERO; var taxa = rs.getBigDecimal(1); return taxa == null ? BigDecimal.ZERO : taxa.divide(new BigDecimal("100"));
        }
    }

    private static int vincularPeriodo(PreparedStatement ps, LocalDate inicio, LocalDate fim, int vendedor) throws SQLException {
        // The window runs from 00:01 on the start date to 23:59 on the end date.
        ps.setTimestamp(1, Timestamp.valueOf(inicio.atTime(0, 1))); ps.setTimestamp(2, Timestamp.valueOf(fim.atTime(23, 59)));
        ps.setInt(3, vendedor); ps.setInt(4, vendedor); return 5;
    }

    private static int vincular(PreparedStatement ps, ConsultasComissoes.PaginaParametros p, BigDecimal taxa) throws SQLException {
        int i = vincularPeriodo(ps, p.inicio(), p.fim(), p.vendedor());
        // Fills the rate placeholder that the item and order prefixes contain, and the summary
        // prefix lacks.
        if (p.secao() != ConsultasComissoes.Secao.RESUMO) ps.setBigDecimal(i++, taxa);
        // Uses the same blank test as `filtro`, so a placeholder is bound exactly when `filtro`
        // emitted `position(? ...)`.
        if (!normalizar(p.filtro()).isBlank()) ps.setString(i++, normalizar(p.filtro()));
        return i;
    }

    private static String normalizar(String texto) {
        // Decomposes accented letters and removes their combining marks, so "  Ação " becomes
        // "acao", matching the form that `normalizarSql` produces on the database side.
        return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .replace('\u00A0', ' ').toLowerCase(Locale.ROOT).trim();
    }
    private static String normalizarSql(String campo) {
        // Lower-cases, maps precomposed accented letters to their base letter, then deletes any
        // stray combining marks, so that column text compares equal to the Java-normalized search
        // text.
        return "translate(translate(lower(" + campo + "),'áàâãäåéèêëíìîïóòôõöúùûüçñýÿ','aaaaaaeeeeiiiiooooouuuucnyy'),'\u0300\u0301\u0302\u0303\u0308\u030A\u0327','')";
    }

    // Expressao SQL que arredonda para "casas" decimais com empate para o par
    private static String arredondarPar(String valor, int casas) {
        // Scales by 10^casas and rounds half to even. With casas=2, 2.345 scales to 234.5; trunc
        // 234 is even, so the result is 2.34. For 2.355 the trunc is 235, which is odd, so `round`
        // gives 2.36.
        int fator = (int) Math.pow(10, casas); var escalado = "(" + valor + ")*" + fator;
        return "(CASE WHEN abs(" + escalado + "-trunc(" + escalado + "))=0.5 AND mod(trunc(" + escalado
                + "),2)=0 THEN trunc(" + escalado + ")/" + fator + ".0 ELSE round(" + valor + "," + casas + ") END)";
    }

    private static String filtro(ConsultasComissoes.PaginaParametros p) {
        // With a blank search, every row passes and no parameter is bound.
        if (normalizar(p.filtro()).isBlank()) return "1=1";
        var expressoes = new ArrayList<String>();
        for (var campo : ConsultasComissoes.campos(p.secao())) {
            // Each field is searchable both as raw text and, for some fields, as its displayed
            // format, so users can type either form.
            var coluna = coluna(campo); expressoes.add("coalesce(cast(" + coluna + " AS varchar),'')");
            // Money fields are also rendered in Brazilian format: -1234.5 becomes "1,234.50" from
            // `to_char`, then the ',' and '.' are swapped to "1.234,50", and the sign prefix gives
            // "-R$ 1.234,50".
            if (EnumSet.of(ConsultasComissoes.Campo.LIQUIDO, ConsultasComissoes.Campo.COMISSAO, ConsultasComissoes.Campo.BRUTO,
                    ConsultasComissoes.Campo.DINHEIRO, ConsultasComissoes.Campo.CARTAO, ConsultasComissoes.Campo.BANCO,
                    ConsultasComissoes.Campo.POSPAGO, ConsultasComissoes.Campo.ACRESCIMO, ConsultasComissoes.Campo.DESCONTO).contains(campo))
                expressoes.add("(CASE WHEN " + coluna + "<0 THEN '-R$ ' ELSE 'R$ ' END) || translate(to_char(abs("
                        + arredondarPar(coluna, 2) + "),'FM999,999,999,999,990.00'),',.','.,')");
            // The rate is searchable as a percentage with a decimal comma, for example 0.05 as
            // "5,00%", and quantity with three decimals, for example "1,500".
            if (campo == ConsultasComissoes.Campo.TAXA) expressoes.add(
                    "replace(to_char(" + arredondarPar("taxa*100", 2) + ",'FM999999990.00'),'.',',') || '%' ");
            if (campo == ConsultasComissoes.Campo.QUANTIDADE) expressoes.add(
                    "replace(to_char(" + arredondarPar("quantidade", 3) + ",'FM999999990.999'),'.',',')");
        }
        // The chr(1) separator keeps a search from matching across the boundary of two adjacent
        // fields, and `position(...)>0` is a substring test on the normalized text.
        return "position(? in " + normalizarSql("concat_ws(chr(1)," + String.join(",", expressoes) + ")") + ")>0";
    }

    private static String ordem(ConsultasComissoes.PaginaParametros p) {
        var partes = new ArrayList<String>();
        // User sort keys come first. Nulls go last when descending and first when ascending.
        for (var o : p.ordenacao()) partes.add(coluna(o.campo()) + (o.descendente() ? " DESC NULLS LAST" : " ASC NULLS FIRST"));
        // The fixed tie-breakers give a total order, so LIMIT/OFFSET pages neither repeat nor skip
        // rows between requests; items also need `id_estoque` because one order has many items.
        partes.add(p.secao() == ConsultasComissoes.Secao.RESUMO ? "vendedor ASC NULLS LAST" : "pedido ASC");
        if (p.secao() == ConsultasComissoes.Secao.ITENS) partes.add("id_estoque ASC"); return String.join(",", partes);
    }

    /**
     * Each `Campo` constant's lower-cased name has to equal a column name of `base` in the section
     * where it is used, because filtering and sorting insert it directly into the SQL.
     */
    private static String coluna(ConsultasComissoes.Campo c) { return c.name().toLowerCase(Locale.ROOT); }

    private static RelatorioComissaoPedidoObjeto lerPedido(ResultSet rs, ConsultasComissoes.Secao secao) throws SQLException {
        // `liquido` and `comissao` exist in both the summary and order views; the other columns
        // are read only for the section that defines them.
        var item = new RelatorioComissaoPedidoObjeto(); item.setValor(rs.getBigDecimal("liquido")); item.setComissao(rs.getBigDecimal("comissao"));
        if (secao == ConsultasComissoes.Secao.RESUMO) { item.setNome(rs.getString("vendedor")); item.setValorBruto(rs.getBigDecimal("bruto"));
            item.setDinheiro(rs.getBigDecimal("dinheiro")); item.setCartao(rs.getBigDecimal("cartao")); item.setCheque(rs.getBigDecimal("banco"));
            item.setPospago(rs.getBigDecimal("pospago")); item.setAcresc(rs.getBigDecimal("acrescimo")); item.setDesc(rs.getBigDecimal("desconto"));
        } else { item.setIdPedido(rs.getInt("pedido")); item.setDataHora(rs.getTimestamp("data"));
            item.setCliente(rs.getString("cliente")); item.setCpf(rs.getString("cpf")); }
        return item;
    }

    private static RelatorioComissaoEstoqueObjeto lerItem(ResultSet rs) throws SQLException {
        // Reads the item-view columns by the aliases given in the `dados` and `itens_base` CTEs,
        // so renaming an alias there requires the same change here.
        var item = new RelatorioComissaoEstoqueObjeto(); item.setIdEstoque(rs.getLong("id_estoque")); item.setIdPedido(rs.getInt("pedido"));
        item.setPrecoTotal(rs.getBigDecimal("precototal")); item.setDescontoReal(rs.getBigDecimal("descontoreal")); item.setPrecoLiq(rs.getBigDecimal("liquido"));
        item.setTaxa(rs.getBigDecimal("taxa")); item.setComissao(rs.getBigDecimal("comissao")); item.setQuantidade(rs.getBigDecimal("quantidade"));
        item.setCodigoBarra(rs.getString("codigo_barras")); item.setCodigoFabricante(rs.getString("codigo_produto")); item.setProduto(rs.getString("produto"));
        item.setCaracteristicaProduto(rs.getString("caracteristica")); return item;
    }
}
