/*
 * Loads the data shown on a product's detail screen from the database and writes it into one
 * shared DetalhesProdutoDto, which getDetalhe returns. It covers 90-day sales statistics, the last
 * purchase cost and margin, a movement summary, and paged lists of supplier invoices, stock
 * movements, adjustments and lots. Each carregar method runs its own parameterised query for the
 * product id given at construction and fills its own part of the DTO, so the methods can be called
 * in any order. All queries share one connection, opened when the object is created and released
 * only by close, so instances belong in try-with-resources. Each paged method asks for one row
 * more than the page size and uses that extra row only to raise a "has more" flag.
 */
package cadastro.cadastroProduto.dao;

import norvotor.ui.metodos.Datas;

import cadastro.cadastroProduto.model.detalhe.AlteracaoCadastroDto;
import cadastro.cadastroProduto.model.detalhe.DetalhesProdutoDto;
import cadastro.cadastroProduto.model.detalhe.EstatisticasVendaProduto;
import cadastro.cadastroProduto.model.detalhe.LoteProdutoDto;
import cadastro.cadastroProduto.model.detalhe.MovimentoProduto;
import cadastro.cadastroProduto.model.detalhe.NotaFornecedor;

import conexao.ConexaoBD;

import core.produto.FuncaoMargem;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;

public class CadastroProdutoDetalheDao implements AutoCloseable {

    /**
     * Field initialisers run before the constructor body, so the connection exists as soon as the
     * object does, even if the caller never loads anything. It stays open until close is called.
     */
    private final Connection cx = new ConexaoBD().conexao_2;
    /**
     * Target object that every carregar method writes into. It is neither copied nor cleared here,
     * so the caller sees results through its own reference or through getDetalhe.
     */
    private final DetalhesProdutoDto detalhe;
    private final int idProduto;
    /**
     * Used only by carregarResumoUltimaCompra, as the sale price in the margin calculation.
     */
    private final BigDecimal valorVenda;
    private final BigDecimal quantidadeAtual;

    public CadastroProdutoDetalheDao(
            DetalhesProdutoDto detalhe,
            int idProduto,
            BigDecimal valorVenda,
            BigDecimal quantidadeAtual) {
        this.detalhe = detalhe;
        this.idProduto = idProduto;
        this.valorVenda = valorVenda;
        // A null current quantity becomes zero, so the statistics and the initial-quantity
        // derivation in carregarResumoMovimentacao can do arithmetic on it without a null check.
        this.quantidadeAtual = valorOuZero(quantidadeAtual);
    }

    public DetalhesProdutoDto getDetalhe() {
        return detalhe;
    }

    /**
     * Net sales: function 2 rows add their quantity and function 1 rows subtract it. Only rows
     * whose order has status 3 count, and the window is half-open, from the first timestamp
     * inclusive to the second exclusive. For example, 10 units under function 2 and 3 under
     * function 1 give 7. COALESCE turns an empty window into 0 rather than NULL.
     */
    static String sqlEstatisticasVenda() {
        return """
                SELECT COALESCE(SUM(CASE WHEN estoque.funcao = 2 THEN estoque.quantidade
                                        ELSE -estoque.quantidade END), 0) AS vendas_liquidas
                FROM tbl_estoque estoque
                INNER JOIN tbl_pedido pedido ON pedido.id_pedido = estoque.id_pedido
                WHERE estoque.id_produto = ?
                  AND estoque.funcao IN (1, 2)
                  AND pedido.status = 3
                  AND estoque.datahora >= ? AND estoque.datahora < ?
                """;
    }

    /**
     * The window is the 90 days ending now, computed from a single clock reading so both bounds
     * agree. An aggregate without GROUP BY always returns one row, so the ZERO fallback only
     * guards an empty result. The net sales and quantidadeAtual are passed together to
     * EstatisticasVendaProduto.calcular.
     */
    public void carregarEstatisticasVenda() throws SQLException {
        LocalDateTime fim = LocalDateTime.now();

        try (PreparedStatement ps = cx.prepareStatement(sqlEstatisticasVenda())) {
            ps.setInt(1, idProduto);
            ps.setTimestamp(2, Timestamp.valueOf(fim.minusDays(90)));
            ps.setTimestamp(3, Timestamp.valueOf(fim));

            try (ResultSet rs = ps.executeQuery()) {
                BigDecimal vendas = rs.next() ? rs.getBigDecimal("vendas_liquidas") : BigDecimal.ZERO;
                detalhe.setEstatisticasVenda(EstatisticasVendaProduto.calcular(vendas, quantidadeAtual));
            }
        }
    }

    /**
     * Picks the single stock row with the highest id_estoque that is tied to an invoice whose
     * entry has not been reversed. "Latest" here means highest id, not latest datahora.
     */
    public void carregarResumoUltimaCompra() throws SQLException {
        String sql = """
                SELECT estoque.datahora, estoque.valor
                FROM tbl_estoque estoque
                INNER JOIN tbl_notafiscal nota
                    ON nota.id_notafiscal = estoque.id_notafiscal
                WHERE estoque.id_produto = ?
                AND NOT EXISTS (
                    SELECT 1
                    FROM tbl_estorno_entrada_estoque estorno_entrada
                    WHERE estorno_entrada.id_notafiscal = nota.id_notafiscal
                )
                ORDER BY estoque.id_estoque DESC
                LIMIT 1
                """;

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idProduto);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    Timestamp datahora = rs.getTimestamp("datahora");
                    BigDecimal custo = rs.getBigDecimal("valor");
                    // The date, cost, margin and label are set only if both date and cost are
                    // present. Otherwise the DTO keeps whatever values it already held.
                    if (datahora != null && custo != null) {
                        detalhe.setDatahora(datahora.toLocalDateTime());
                        detalhe.setCustoUltComp(custo);
                        // Margin is derived from the sale price given at construction and this
                        // last purchase cost, through FuncaoMargem.
                        detalhe.setMargem(FuncaoMargem.margemProdutoAtravesPrecoCusto(valorVenda, custo));
                        detalhe.setDetalhe("Custo última compra(" + Datas.dataHoraView(datahora) + ")");
                    }
                }
            }
        }
    }

    /**
     * Lists supplier invoices for the product, newest stock row first, leaving out reversed
     * entries. Pages start at 0: page 2 with size 20 sends OFFSET 40 and LIMIT 21.
     */
    public void carregarUltimaCompra(int pagina, int tamanhoPagina) throws SQLException {
        final String SQL = """
                SELECT nome, tbl_estoque.datahora, fantasia, notafiscal,
                quantidade, valor, quantidade*valor as custototal  FROM tbl_notafiscal
                INNER JOIN tbl_estoque ON tbl_estoque.id_notafiscal = tbl_notafiscal.id_notafiscal
                INNER JOIN tbl_fornecedorpj ON tbl_fornecedorpj.id_fornecedorpj = tbl_notafiscal.id_fornecedor
                INNER JOIN tbl_funcionario ON tbl_funcionario.id_funcionario = tbl_notafiscal.id_func
                WHERE id_produto = ?
                AND NOT EXISTS (SELECT 1 FROM tbl_estorno_entrada_estoque estorno_entrada
                WHERE estorno_entrada.id_notafiscal = tbl_notafiscal.id_notafiscal)
                ORDER BY id_estoque DESC LIMIT ? OFFSET ?
                """;

        try (PreparedStatement ps = cx.prepareStatement(SQL)) {
            ps.setInt(1, idProduto);
            // um registro a mais indica que existe outra página
            ps.setInt(2, tamanhoPagina + 1);
            ps.setInt(3, calcularOffset(pagina, tamanhoPagina));

            try (ResultSet rs = ps.executeQuery()) {
                int quantidade = 0;
                while (rs.next()) {
                    // The post-increment compares the count before it goes up. With size 20, rows
                    // 0 to 19 are mapped and the 21st row only sets the flag before breaking, so
                    // it is never added. The flag is only ever set to true here, never cleared.
                    if (quantidade++ == tamanhoPagina) {
                        detalhe.setTemMaisNotasFornecedor(true);
                        break;
                    }

                    NotaFornecedor notaFornecedor = new NotaFornecedor();
                    detalhe.addListaNotaFornecedor(notaFornecedor);
                    notaFornecedor.setDatahora(toLocalDateTime(rs.getTimestamp("datahora")));
                    notaFornecedor.setFantasia(rs.getString("fantasia"));
                    notaFornecedor.setNotaFiscal(rs.getString("notafiscal"));
                    notaFornecedor.setQuantidade(rs.getBigDecimal("quantidade"));
                    notaFornecedor.setCustoUni(rs.getBigDecimal("valor"));
                    // custototal is computed in SQL as quantity times unit cost, not in Java.
                    notaFornecedor.setCustoTotal(rs.getBigDecimal("custototal"));
                    notaFornecedor.setNomeFuncionario(rs.getString("nome"));
                }
            }
        }
    }

    /**
     * Builds one history from two sources: stock rows with function 1 or 2, and adjustments with
     * status 2. Each branch pads the other branch's columns with typed NULLs so the UNION ALL
     * columns line up. Rows sort newest first with null dates last. On a timestamp tie, stock rows
     * (origem_ordem 0) come before adjustments (1), then higher ids come first.
     */
    public void carregarMovimentacao(int pagina, int tamanhoPagina) throws SQLException {
        String sql = """
                SELECT *
                FROM (
                    SELECT estoque.datahora,
                           0 AS origem_ordem,
                           estoque.id_estoque AS ordem_id,
                           'ESTOQUE' AS origem,
                           (estoque.precototal + estoque.descontoreal) AS liq,
                           funcionario.nome,
                           estoque.funcao::text AS funcao,
                           estoque.id_notafiscal::text AS id_notafiscal,
                           estoque.quantidade,
                           estoque.valor,
                           estoque.id_pedido::text AS id_pedido,
                           estoque.customedio,
                           pedido.xml,
                           pedido.status,
                           estoque.obs,
                           NULL::numeric AS quantidadei,
                           NULL::numeric AS quantidade_final,
                           NULL::numeric AS customedioi,
                           NULL::numeric AS customedio_final,
                           NULL::numeric AS precovendai,
                           NULL::numeric AS precovenda_final
                    FROM tbl_estoque estoque
                    LEFT JOIN tbl_funcionario funcionario
                        ON funcionario.id_funcionario = estoque.id_func
                    LEFT JOIN tbl_pedido pedido
                        ON pedido.id_pedido = estoque.id_pedido
                    WHERE estoque.funcao IN (1, 2) AND estoque.id_produto = ?

                    UNION ALL

                    SELECT ajuste.data AS datahora,
                           1 AS origem_ordem,
                           ajuste.id_ajuste AS ordem_id,
                           'AJUSTE' AS origem,
                           NULL::numeric AS liq,
                           NULL::text AS nome,
                           NULL::text AS funcao,
                           NULL::text AS id_notafiscal,
                           NULL::numeric AS quantidade,
                           NULL::numeric AS valor,
                           NULL::text AS id_pedido,
                           NULL::numeric AS customedio,
                           NULL::text AS xml,
                           NULL::integer AS status,
                           NULL::text AS obs,
                           ajuste.quantidadei,
                           ajuste.quantidade AS quantidade_final,
                           ajuste.customedioi,
                           ajuste.customedio AS customedio_final,
                           ajuste.precovendai,
                           ajuste.precovenda AS precovenda_final
                    FROM tbl_ajusteestoque ajuste
                    WHERE ajuste.id_produto = ? AND ajuste.status = 2
                ) historico
                ORDER BY datahora DESC NULLS LAST, origem_ordem ASC, ordem_id DESC
                LIMIT ? OFFSET ?
                """;

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idProduto);
            // The product id is bound twice, once for each branch of the union.
            ps.setInt(2, idProduto);
            // Same one-extra-row paging as carregarUltimaCompra, here raising the movements flag.
            ps.setInt(3, tamanhoPagina + 1);
            ps.setInt(4, calcularOffset(pagina, tamanhoPagina));

            try (ResultSet rs = ps.executeQuery()) {
                int quantidade = 0;
                while (rs.next()) {
                    if (quantidade++ == tamanhoPagina) {
                        detalhe.setTemMaisMovimentacoes(true);
                        break;
                    }

                    // Adjustment rows carry only before-and-after quantity, average cost and sale
                    // price, so they are built through the alteracaoCadastro factory. continue
                    // skips the stock-row mapping below, which would otherwise read the NULL
                    // padding columns.
                    if ("AJUSTE".equals(rs.getString("origem"))) {
                        detalhe.addListaMovimentoProduto(MovimentoProduto.alteracaoCadastro(
                                toLocalDateTime(rs.getTimestamp("datahora")),
                                rs.getBigDecimal("quantidadei"),
                                rs.getBigDecimal("quantidade_final"),
                                rs.getBigDecimal("customedioi"),
                                rs.getBigDecimal("customedio_final"),
                                rs.getBigDecimal("precovendai"),
                                rs.getBigDecimal("precovenda_final")));
                        continue;
                    }

                    MovimentoProduto movimento = new MovimentoProduto();
                    detalhe.addListaMovimentoProduto(movimento);
                    // Every stock row gets zero for custoMedido. The customedio column goes into
                    // valor instead, and the row's unit value goes into preco.
                    movimento.setCustoMedido(BigDecimal.ZERO);
                    movimento.setFuncao(rs.getString("funcao"));
                    movimento.setDatahora(toLocalDateTime(rs.getTimestamp("datahora")));
                    movimento.setIdNotaFiscal(rs.getString("id_notafiscal"));
                    movimento.setIdPedido(rs.getString("id_pedido"));
                    movimento.setLiq(rs.getBigDecimal("liq"));
                    movimento.setNome(rs.getString("nome"));
                    movimento.setPreco(rs.getBigDecimal("valor"));
                    movimento.setQuantidade(rs.getBigDecimal("quantidade"));
                    movimento.setValor(rs.getBigDecimal("customedio"));
                    movimento.setXml(rs.getString("xml"));
                    // getInt returns 0 for SQL NULL, so the column is first checked with getObject
                    // to keep a missing status as null rather than 0.
                    movimento.setStatus(rs.getObject("status") == null ? null : rs.getInt("status"));
                    movimento.setObs(rs.getString("obs"));
                }
            }
        }
    }

    /**
     * Null-safe conversion used for nullable timestamp columns, such as the datahora that the
     * movement query allows to be null.
     */
    private LocalDateTime toLocalDateTime(Timestamp timestamp) {
        return timestamp == null ? null : timestamp.toLocalDateTime();
    }

    /**
     * Summarises quantities since the latest approved adjustment. If one exists, its date and
     * final quantity are the baseline. Otherwise the date defaults to a fixed early start and the
     * initial quantity is worked back from the current quantity.
     */
    public void carregarResumoMovimentacao() throws SQLException {
        BigDecimal baixa = BigDecimal.ZERO;
        BigDecimal venda = BigDecimal.ZERO;
        BigDecimal obdeVia = BigDecimal.ZERO;
        BigDecimal entradaSaida = BigDecimal.ZERO;
        BigDecimal quantidadeInicial = BigDecimal.ZERO;
        Timestamp dataAjuste = Timestamp.valueOf(LocalDate.of(2010, 1, 1).atStartOfDay());
        boolean semAjuste = true;
        String parcialDesde = "";

        final String SQL_AJUSTE = """
                SELECT data, quantidade FROM tbl_ajusteestoque
                WHERE id_produto = ? AND tbl_ajusteestoque.status = 2 ORDER BY id_ajuste DESC LIMIT 1
                """;

        try (PreparedStatement ps = cx.prepareStatement(SQL_AJUSTE)) {
            ps.setInt(1, idProduto);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    Timestamp data = rs.getTimestamp("data");
                    // If the adjustment's date is null, the default start date stays in place, but
                    // the adjustment still counts: semAjuste becomes false and its quantity is
                    // used as the baseline.
                    if (data != null) {
                        dataAjuste = data;
                    }

                    quantidadeInicial = valorOuZero(rs.getBigDecimal("quantidade"));
                    semAjuste = false;
                    parcialDesde = Datas.dataHoraView(data);
                }
            }
        }

        // Splits movements four ways. Function 1 with an invoice goes to entrada_estoque and
        // without one to entrada_saida. Function 2 with an order goes to venda and without one to
        // baixa. The comparison is strictly greater than the start date, so rows stamped exactly
        // at the adjustment time are left out.
        final String SQL_MOVIMENTO = """
                SELECT
                    COALESCE(SUM(CASE WHEN funcao = 1 AND id_notafiscal IS NOT NULL
                        THEN quantidade ELSE 0 END), 0) AS entrada_estoque,
                    COALESCE(SUM(CASE WHEN funcao = 1 AND id_notafiscal IS NULL
                        THEN quantidade ELSE 0 END), 0) AS entrada_saida,
                    COALESCE(SUM(CASE WHEN funcao = 2 AND id_pedido IS NOT NULL
                        THEN quantidade ELSE 0 END), 0) AS venda,
                    COALESCE(SUM(CASE WHEN funcao = 2 AND id_pedido IS NULL
                        THEN quantidade ELSE 0 END), 0) AS baixa
                FROM tbl_estoque
                WHERE funcao IN (1, 2)
                AND id_produto = ? AND datahora > ?
                """;

        try (PreparedStatement ps = cx.prepareStatement(SQL_MOVIMENTO)) {
            ps.setInt(1, idProduto);
            ps.setTimestamp(2, dataAjuste);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    obdeVia = valorOuZero(rs.getBigDecimal("entrada_estoque"));
                    entradaSaida = valorOuZero(rs.getBigDecimal("entrada_saida"));
                    venda = valorOuZero(rs.getBigDecimal("venda"));
                    baixa = valorOuZero(rs.getBigDecimal("baixa"));
                }
            }
        }

        if (semAjuste) {
            // Without an adjustment, the initial quantity is derived from the totals. For example,
            // current 25 − entries 50 − 5 + sales 30 + write-offs 5 = 5.
            quantidadeInicial = quantidadeAtual.subtract(obdeVia).subtract(entradaSaida)
                    .add(venda).add(baixa);
        }

        // Entries and entrada_saida are stored as positive values, while sales and write-offs are
        // negated as outflows. For example, sales of 30 become -30.
        detalhe.setMovimentoEntrada(obdeVia);
        detalhe.setMovimentoVenda(venda.negate());
        detalhe.setMovimentoBaixa(baixa.negate());
        detalhe.setMovimentoEstorno(entradaSaida);
        detalhe.setMovimentoInicial(quantidadeInicial);
        // Stays an empty string when no adjustment exists.
        detalhe.setMovimentoParcialDesde(parcialDesde);
    }

    /**
     * Lists approved adjustments, highest id first, with the same one-extra-row paging. The inner
     * join on the employee drops any adjustment whose id_usuario matches no employee.
     */
    public void carregarAjuste(int pagina, int tamanhoPagina) throws SQLException {
        final String SQL = """
                SELECT customedioi, quantidadei, customedio, quantidade, precovendai, precovenda, nome, data
                FROM tbl_ajusteestoque
                INNER JOIN tbl_funcionario on tbl_funcionario.id_funcionario = tbl_ajusteestoque.id_usuario
                WHERE id_produto = ? AND tbl_ajusteestoque.status = 2
                ORDER BY id_ajuste DESC LIMIT ? OFFSET ?
                """;

        try (PreparedStatement ps = cx.prepareStatement(SQL)) {
            ps.setInt(1, idProduto);
            ps.setInt(2, tamanhoPagina + 1);
            ps.setInt(3, calcularOffset(pagina, tamanhoPagina));

            try (ResultSet rs = ps.executeQuery()) {
                int quantidade = 0;
                while (rs.next()) {
                    if (quantidade++ == tamanhoPagina) {
                        detalhe.setTemMaisAlteracoesCadastro(true);
                        break;
                    }

                    AlteracaoCadastroDto alteracao = new AlteracaoCadastroDto();
                    detalhe.addAlteracaoCadastro(alteracao);
                    alteracao.setCustoFinal(rs.getBigDecimal("customedio"));
                    alteracao.setCustoInicial(rs.getBigDecimal("customedioi"));
                    alteracao.setEstoqueFinal(rs.getBigDecimal("quantidade"));
                    alteracao.setEstoqueInicial(rs.getBigDecimal("quantidadei"));
                    alteracao.setNomeFuncionario(rs.getString("nome"));
                    alteracao.setPrecoFinal(rs.getBigDecimal("precovenda"));
                    alteracao.setPrecoInicial(rs.getBigDecimal("precovendai"));
                    alteracao.setDatahora(toLocalDateTime(rs.getTimestamp("data")));
                }
            }
        }
    }

    /**
     * Maps SQL NULL or a missing value to zero. It is used for the constructor's quantity and for
     * the summary sums.
     */
    private BigDecimal valorOuZero(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    /**
     * Lists lots with status 1, highest id first. The employee join is inner, so a lot needs a
     * matching employee to appear. The invoice and supplier joins are left joins, so lots without
     * an invoice still appear with a null invoice number and supplier.
     */
    public void carregarLote(int pagina, int tamanhoPagina) throws SQLException {
        final String SQL = """
                SELECT id_lote, lote, quantidade, quant, fabricacao, validade, notafiscal, fantasia, nome, salvo FROM tbl_lote
                INNER JOIN tbl_funcionario ON tbl_funcionario.id_funcionario = tbl_lote.id_funcionario
                LEFT JOIN tbl_notafiscal ON tbl_notafiscal.id_notafiscal = tbl_lote.id_notafiscal
                LEFT JOIN tbl_fornecedorpj ON tbl_notafiscal.id_fornecedor = tbl_fornecedorpj.id_fornecedorpj
                WHERE tbl_lote.status = 1 AND id_produto = ? ORDER BY id_lote DESC LIMIT ? OFFSET ?
                """;

        try (PreparedStatement ps = cx.prepareStatement(SQL)) {
            ps.setInt(1, idProduto);
            ps.setInt(2, tamanhoPagina + 1);
            ps.setInt(3, calcularOffset(pagina, tamanhoPagina));

            try (ResultSet rs = ps.executeQuery()) {
                int quantidade = 0;
                while (rs.next()) {
                    if (quantidade++ == tamanhoPagina) {
                        detalhe.setTemMaisLotes(true);
                        break;
                    }

                    LoteProdutoDto lote = new LoteProdutoDto();
                    detalhe.addLoteProduto(lote);
                    // Both date columns are nullable, so each is checked before toLocalDate is
                    // called.
                    lote.setFabricacao(rs.getDate("fabricacao") != null
                            ? rs.getDate("fabricacao").toLocalDate()
                            : null);
                    lote.setFornecedor(rs.getString("fantasia"));
                    lote.setFuncionario(rs.getString("nome"));
                    lote.setId(rs.getInt("id_lote"));
                    lote.setLote(rs.getString("lote"));
                    lote.setNotaFiscal(rs.getString("notafiscal"));
                    lote.setQuantInicial(rs.getBigDecimal("quantidade"));
                    lote.setQuantAtual(rs.getBigDecimal("quant"));
                    lote.setUltimaAtualizacao(toLocalDateTime(rs.getTimestamp("salvo")));
                    lote.setValidade(rs.getDate("validade") != null
                            ? rs.getDate("validade").toLocalDate()
                            : null);
                }
            }
        }
    }

    /**
     * A negative page is clamped to 0, but the page size is used as given. Page -1 with size 10
     * gives offset 0, and page 3 with size 10 gives 30.
     */
    private int calcularOffset(int pagina, int tamanhoPagina) {
        return Math.max(0, pagina) * tamanhoPagina;
    }

    /**
     * Closes the shared connection only if it is still open, so a second call does nothing. The
     * isClosed check itself can throw SQLException.
     */
    @Override
    public void close() throws SQLException {
        if (cx != null && !cx.isClosed()) {
            cx.close();
        }
    }
}
