/*
 * Loads the supplier and segment pick lists, lists stocked products as display-ready rows, and
 * writes edited rows back to the product and stock tables. listarProdutos turns each database row
 * into an AlterarProdutoTabelaItem whose numbers are formatted text. salvar later parses that text
 * back to numbers with numero. salvar runs as a single transaction: for each changed row it locks
 * and reads the stored values, queues a product update and a stock update, and queues an
 * adjustment record when price, quantity or average cost differ. Each public method opens its own
 * connection and closes it before returning.
 */
package cadastro.alterarProddutoTabela.dao;

import norvotor.ui.metodos.FormatGeral;

import cadastro.alterarProddutoTabela.model.AlterarProdutoTabelaItem;
import cadastro.alterarProddutoTabela.model.ProdutoTabelaOriginal;

import conexao.ConexaoBD;

import core.produto.FuncaoMargem;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AlterarProdutoTabelaDao {

    public List<String> listarFornecedores() throws SQLException {
        List<String> fornecedores = new ArrayList<>();
        fornecedores.add("TODOS");
        String sql = "SELECT fantasia FROM tbl_fornecedorpj WHERE status = 1 ORDER BY fantasia";
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                fornecedores.add(rs.getString("fantasia"));
            }
        }
        return fornecedores;
    }

    public List<String> listarSegmentos() throws SQLException {
        List<String> segmentos = new ArrayList<>();
        segmentos.add("TODOS");
        String sql = "SELECT categoria FROM tbl_categoria ORDER BY categoria";
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                segmentos.add(rs.getString("categoria"));
            }
        }
        return segmentos;
    }

    /**
     * Filters match by name through a subquery. If a name is not found, the subquery returns NULL,
     * the comparison matches nothing, and the list comes back empty. ordenacaoSql is pasted
     * verbatim after ORDER BY, so the caller must pass a ready SQL sort expression.
     */
    public List<AlterarProdutoTabelaItem> listarProdutos(
            String fornecedor,
            String segmento,
            String ordenacaoSql) throws SQLException {
        List<AlterarProdutoTabelaItem> itens = new ArrayList<>();
        StringBuilder sql = new StringBuilder("""
                SELECT tbl_produto.id_produto, origem, cst, icmsaliq, icmsredbc, icmsaliqst,
                       icmsredbcst, icmsmvast, grupopis, pisaliq, grupocofins, cofinsaliq,
                       customedio, preco, codigobarra, codigofabricante, grupoproduto,
                       caracteristicaproduto, quantidade, cfop, ncm, cest, ucom, lote, id_grupo,
                       cst_ibs_cbs, cclasstrib_ibs_cbs
                FROM tbl_controleestoque
                INNER JOIN tbl_produto ON tbl_controleestoque.id_produto = tbl_produto.id_produto
                WHERE estatistica <> 0
                """);

        boolean filtrarSegmento = filtroAtivo(segmento);
        boolean filtrarFornecedor = filtroAtivo(fornecedor);

        if (filtrarSegmento) {
            sql.append(" AND id_categoria = (\n     SELECT id_categoria FROM tbl_categoria WHERE categoria = ? LIMIT 1\n )\n");
        }
        if (filtrarFornecedor) {
            sql.append(" AND id_fornecedor = (\n     SELECT id_fornecedorpj FROM tbl_fornecedorpj WHERE fantasia = ? LIMIT 1\n )\n");
        }
        // Only the filter values are bound as parameters; the sort text becomes part of the
        // statement itself.
        sql.append(" ORDER BY ").append(ordenacaoSql);

        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql.toString())) {
            // Placeholders are numbered in the order the conditions were appended, segment before
            // supplier. With both filters active, segment is parameter 1 and supplier is parameter
            // 2; with only the supplier filter, the supplier is parameter 1.
            int i = 1;
            if (filtrarSegmento) {
                ps.setString(i++, segmento);
            }
            if (filtrarFornecedor) {
                ps.setString(i++, fornecedor);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    itens.add(mapearItem(rs));
                }
            }
        }
        return itens;
    }

    /**
     * Opens a separate connection just for this read. The row locks taken by the private overload
     * matter only inside salvar's transaction, where they are kept until commit or rollback.
     */
    public ProdutoTabelaOriginal buscarOriginal(int idProduto) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            return buscarOriginal(cx, idProduto);
        }
    }

    /**
     * Excludes the product's own id, so a product that keeps its current barcode is not reported
     * as a duplicate.
     */
    public boolean codigoBarrasExiste(String codigoBarras, int idProduto) throws SQLException {
        String sql = "SELECT 1 FROM tbl_produto WHERE codigobarra = ? AND id_produto <> ? LIMIT 1";
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, codigoBarras);
            ps.setInt(2, idProduto);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Only lots with status 1 are summed.
     */
    public BigDecimal somarLotes(int idProduto) throws SQLException {
        String sql = "SELECT SUM(quant) AS estoque FROM tbl_lote WHERE id_produto = ? AND status = 1";
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idProduto);
            try (ResultSet rs = ps.executeQuery()) {
                // SUM yields NULL when no lot rows match, so that case falls through and returns
                // zero instead of null.
                if (rs.next() && rs.getBigDecimal("estoque") != null) {
                    return rs.getBigDecimal("estoque");
                }
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Only rows flagged by isLinhaAlterada are written. Either every queued statement is
     * committed, or the whole batch is rolled back.
     */
    public void salvar(List<AlterarProdutoTabelaItem> itens, int idFuncionario) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            // With auto-commit off, the FOR UPDATE locks taken in buscarOriginal last until
            // commit. This means the values used for the adjustment record cannot be changed by
            // others before the rows are written.
            cx.setAutoCommit(false);
            try (PreparedStatement psProduto = cx.prepareStatement(sqlAtualizarProduto());
                 PreparedStatement psEstoque = cx.prepareStatement(sqlAtualizarEstoque());
                 PreparedStatement psAjuste = cx.prepareStatement(sqlInserirAjuste())) {
                for (AlterarProdutoTabelaItem item : itens) {
                    if (!item.isLinhaAlterada()) {
                        continue;
                    }

                    // Reads on the same connection so the rows are locked inside this transaction.
                    // A missing product throws and rolls back the entire save.
                    ProdutoTabelaOriginal original = buscarOriginal(cx, item.getIdProduto());
                    // Turning lot control off while also changing the quantity is rejected. For
                    // example, a stored quantity of 10 with lot on, and an edited row with lot off
                    // and quantity "12,000", aborts the whole save.
                    if (original.isLote() && !item.isLote()
                            && numero(item.getQuantidade()).compareTo(original.getQuantidade()) != 0) {
                        throw new SQLException("Desative lote/validade sem alterar a quantidade do produto "
                                + item.getProduto() + " na mesma gravacao.");
                    }
                    preencherProduto(psProduto, item, idFuncionario);
                    preencherEstoque(psEstoque, item);
                    preencherAjuste(psAjuste, item, original, idFuncionario);
                }

                // The batches run in this order: product updates, then stock updates, then
                // adjustment inserts. The adjustment batch only contains rows for which
                // deveRegistrarAjuste returned true.
                psProduto.executeBatch();
                psEstoque.executeBatch();
                psAjuste.executeBatch();
                cx.commit();
            } catch (SQLException | RuntimeException e) {
                cx.rollback();
                throw e;
            } finally {
                // Auto-commit is restored before try-with-resources closes the connection.
                cx.setAutoCommit(true);
            }
        }
    }

    /**
     * Joins product with stock control and locks both rows. Numeric columns are stored as read, so
     * they may be null; valorDiferente treats null as zero.
     */
    private ProdutoTabelaOriginal buscarOriginal(Connection cx, int idProduto) throws SQLException {
        String sql = """
                SELECT codigobarra, codigofabricante, grupoproduto, caracteristicaproduto,
                       ucom, quantidade, customedio, preco, lote
                FROM tbl_produto
                INNER JOIN tbl_controleestoque ON tbl_controleestoque.id_produto = tbl_produto.id_produto
                WHERE tbl_produto.id_produto = ?
                FOR UPDATE OF tbl_produto, tbl_controleestoque
                """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, idProduto);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("Produto nao encontrado: " + idProduto);
                }
                ProdutoTabelaOriginal original = new ProdutoTabelaOriginal();
                original.setIdProduto(idProduto);
                original.setCodigoBarra(rs.getString("codigobarra"));
                original.setCodigoProduto(rs.getString("codigofabricante"));
                original.setProduto(rs.getString("grupoproduto"));
                original.setCaracteristica(rs.getString("caracteristicaproduto"));
                original.setUnCom(rs.getString("ucom"));
                original.setQuantidade(rs.getBigDecimal("quantidade"));
                original.setCusto(rs.getBigDecimal("customedio"));
                original.setPreco(rs.getBigDecimal("preco"));
                // A NULL lote column reads as 0 through getInt, so it counts as lot control off.
                original.setLote(rs.getInt("lote") == 1);
                return original;
            }
        }
    }

    private AlterarProdutoTabelaItem mapearItem(ResultSet rs) throws SQLException {
        AlterarProdutoTabelaItem item = new AlterarProdutoTabelaItem();
        item.setIdProduto(rs.getInt("id_produto"));
        // Rows start unflagged, so salvar skips them until the caller marks them as edited.
        item.setLinhaAlterada(false);
        item.setCodigoBarras(rs.getString("codigobarra"));
        item.setCodigoProduto(rs.getString("codigofabricante"));
        item.setProduto(rs.getString("grupoproduto"));
        item.setCaracteristica(rs.getString("caracteristicaproduto"));
        item.setUnCom(rs.getString("ucom"));
        // Quantity is loaded for every group, because salvar writes it back to stock.
        item.setQuantidade(FormatGeral.format3CasasVirgula(nulo(rs.getBigDecimal("quantidade"))));
        item.setCustoMedio(FormatGeral.formatDinheiro().format(nulo(rs.getBigDecimal("customedio"))));
        item.setPreco(FormatGeral.formatDinheiro().format(nulo(rs.getBigDecimal("preco"))));
        // Margin is derived from price and average cost; a null price or cost counts as zero.
        item.setMargem(calcularMargem(nulo(rs.getBigDecimal("preco")), nulo(rs.getBigDecimal("customedio"))));
        item.setNcm(rs.getString("ncm"));
        item.setCest(rs.getString("cest"));
        // This field gets a fixed text; it is not read from the row.
        item.setCfopEntrada("CFOP entrada");
        item.setCfopSaida(rs.getString("cfop"));
        item.setOrigemMercadoria(rs.getString("origem"));
        item.setLote(rs.getInt("lote") == 1);
        // The CST, PIS and COFINS defaults apply only to NULL. The IBS/CBS fields go through
        // valorPadrao, which also replaces blank text.
        item.setCst(rs.getString("cst") == null ? "00" : rs.getString("cst"));
        item.setIcms(formatarPercentual(rs.getBigDecimal("icmsaliq")));
        item.setRedBc(formatarPercentual(rs.getBigDecimal("icmsredbc")));
        item.setIcmsSt(formatarPercentual(rs.getBigDecimal("icmsaliqst")));
        item.setRedBcSt(formatarPercentual(rs.getBigDecimal("icmsredbcst")));
        item.setAdicBcSt(formatarPercentual(rs.getBigDecimal("icmsmvast")));
        item.setCstPis(rs.getString("grupopis") == null ? "01" : rs.getString("grupopis"));
        item.setPis(formatarPercentual(rs.getBigDecimal("pisaliq")));
        item.setCstCofins(rs.getString("grupocofins") == null ? "01" : rs.getString("grupocofins"));
        item.setCofins(formatarPercentual(rs.getBigDecimal("cofinsaliq")));
        item.setCstIbsCbs(valorPadrao(rs.getString("cst_ibs_cbs"), "000"));
        item.setCclassTribIbsCbs(valorPadrao(rs.getString("cclasstrib_ibs_cbs"), "000001"));
        return item;
    }

    /**
     * Sets 25 parameters in the exact order of the placeholders in sqlAtualizarProduto, with
     * id_produto last for the WHERE clause. Adding a column means inserting its setter at the
     * matching position.
     */
    private void preencherProduto(PreparedStatement ps, AlterarProdutoTabelaItem item, int idFuncionario)
            throws SQLException {
        int i = 1;
        ps.setString(i++, item.getCodigoBarras());
        ps.setString(i++, item.getCodigoProduto());
        ps.setString(i++, item.getProduto());
        ps.setString(i++, item.getCaracteristica());
        ps.setString(i++, item.getUnCom());
        ps.setBigDecimal(i++, numero(item.getPreco()));
        ps.setString(i++, item.getNcm());
        // A null CEST is stored as an empty string rather than NULL.
        ps.setString(i++, textoNulo(item.getCest()));
        ps.setString(i++, item.getCfopSaida());
        // Origin text is parsed and truncated to an int, so "0" becomes 0 and blank text becomes
        // 0.
        ps.setInt(i++, inteiro(item.getOrigemMercadoria()));
        ps.setString(i++, item.getCst());
        ps.setBigDecimal(i++, numero(item.getIcms()));
        ps.setBigDecimal(i++, numero(item.getRedBc()));
        ps.setBigDecimal(i++, numero(item.getIcmsSt()));
        ps.setBigDecimal(i++, numero(item.getRedBcSt()));
        ps.setBigDecimal(i++, numero(item.getAdicBcSt()));
        ps.setString(i++, item.getCstPis());
        ps.setBigDecimal(i++, numero(item.getPis()));
        ps.setString(i++, item.getCstCofins());
        ps.setBigDecimal(i++, numero(item.getCofins()));
        ps.setString(i++, item.getCstIbsCbs());
        ps.setString(i++, item.getCclassTribIbsCbs());
        ps.setInt(i++, idFuncionario);
        ps.setInt(i++, item.isLote() ? 1 : 0);
        ps.setInt(i++, item.getIdProduto());
        ps.addBatch();
    }

    private void preencherEstoque(PreparedStatement ps, AlterarProdutoTabelaItem item) throws SQLException {
        ps.setBigDecimal(1, numero(item.getQuantidade()));
        ps.setBigDecimal(2, numero(item.getCustoMedio()));
        ps.setInt(3, item.getIdProduto());
        ps.addBatch();
    }

    /**
     * The first four parameters are the stored values before the edit: price, quantity and cost.
     * The remaining ones are the edited price, quantity and cost, followed by the user and status
     * columns.
     */
    private void preencherAjuste(
            PreparedStatement ps,
            AlterarProdutoTabelaItem item,
            ProdutoTabelaOriginal original,
            int idFuncionario) throws SQLException {
        if (!deveRegistrarAjuste(item, original)) {
            return;
        }
        ps.setBigDecimal(1, original.getPreco());
        ps.setBigDecimal(2, numero(item.getPreco()));
        ps.setBigDecimal(3, original.getQuantidade());
        ps.setBigDecimal(4, original.getCusto());
        ps.setInt(5, item.getIdProduto());
        ps.setBigDecimal(6, numero(item.getQuantidade()));
        ps.setBigDecimal(7, numero(item.getCustoMedio()));
        ps.setInt(8, idFuncionario);
        // The status column always receives the constant 2 here.
        ps.setInt(9, 2);
        ps.addBatch();
    }

    /**
     * compareTo ignores scale, so a stored 10.00 and an edited "10,0" count as equal and produce
     * no adjustment record. Package-private and static so the decision can be called without a
     * database.
     */
    static boolean deveRegistrarAjuste(
            AlterarProdutoTabelaItem item,
            ProdutoTabelaOriginal original) {
        return valorDiferente(original.getPreco(), numero(item.getPreco()))
                || valorDiferente(original.getQuantidade(), numero(item.getQuantidade()))
                || valorDiferente(original.getCusto(), numero(item.getCustoMedio()));
    }

    private static boolean valorDiferente(BigDecimal anterior, BigDecimal atual) {
        return nulo(anterior).compareTo(nulo(atual)) != 0;
    }

    private static String sqlAtualizarProduto() {
        return """
                UPDATE tbl_produto SET
                    codigobarra = ?, codigofabricante = ?, grupoproduto = ?,
                    caracteristicaproduto = ?, ucom = ?, preco = ?, ncm = ?, cest = ?,
                    cfop = ?, origem = ?, cst = ?, icmsaliq = ?, icmsredbc = ?,
                    icmsaliqst = ?, icmsredbcst = ?, icmsmvast = ?, grupopis = ?,
                    pisaliq = ?, grupocofins = ?, cofinsaliq = ?, cst_ibs_cbs = ?,
                    cclasstrib_ibs_cbs = ?, id_funcionario = ?, lote = ?, atualizacao = now()
                WHERE id_produto = ?
                """;
    }

    private static String sqlAtualizarEstoque() {
        return "UPDATE tbl_controleestoque SET quantidade = ?, customedio = ? WHERE id_produto = ?";
    }

    private static String sqlInserirAjuste() {
        return """
                INSERT INTO tbl_ajusteestoque
                    (precovendai, precovenda, quantidadei, customedioi, id_produto,
                     quantidade, customedio, id_usuario, status)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;
    }

    private static boolean filtroAtivo(String filtro) {
        return filtro != null && !filtro.isBlank() && !"TODOS".equalsIgnoreCase(filtro);
    }

    private static BigDecimal nulo(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    /**
     * BigDecimal division by 100 always terminates, so it cannot throw. A stored 18 is handed to
     * formatPorcentagem as 0.18.
     */
    private static String formatarPercentual(BigDecimal valor) {
        if (valor == null) {
            return "0,00%";
        }
        return FormatGeral.formatPorcentagem(valor.divide(new BigDecimal("100")));
    }

    static String calcularMargem(BigDecimal preco, BigDecimal custo) {
        return FormatGeral.formatPorcentagem(
                FuncaoMargem.margemProdutoAtravesPrecoCusto(preco, custo));
    }

    /**
     * Parses display text in Brazilian format. For example, "R$ 1.234,56" loses "R$", becomes
     * "1.234,56", drops the thousands dots because a comma is present, and becomes 1234.56.
     * "18,00%" becomes 18.00. Text without a comma keeps its dot as the decimal point, so "1.234"
     * parses as 1.234.
     */
    private static BigDecimal numero(String texto) {
        if (texto == null || texto.isBlank()) {
            return BigDecimal.ZERO;
        }
        String normalizado = texto.replace("R$", "").replace("%", "").trim();
        if (normalizado.contains(",")) {
            normalizado = normalizado.replace(".", "").replace(",", ".");
        }
        // Removes any other characters, such as spaces or letters. A lone "-" or empty leftover
        // text yields zero. Malformed leftovers such as "1.2.3" make the BigDecimal constructor
        // throw NumberFormatException.
        normalizado = normalizado.replaceAll("[^0-9.-]", "");
        if (normalizado.isBlank() || "-".equals(normalizado)) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(normalizado);
    }

    private static int inteiro(String texto) {
        return numero(texto).intValue();
    }

    private static String textoNulo(String texto) {
        return texto == null ? "" : texto;
    }

    /**
     * Returns the default for both null and blank text.
     */
    private static String valorPadrao(String texto, String padrao) {
        return (texto == null || texto.isBlank()) ? padrao : texto;
    }
}
