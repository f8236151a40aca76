/*
 * Manages yearly inventory snapshots in tbl_inventariofechamentoanual. It seeds a first snapshot
 * from current stock, lists stored years and versions, loads one version with item and overall
 * cost and price totals, saves edited items as a new version of a year, and reads the company's
 * CNPJ, IE and UF. Every method opens and closes its own connection through the FornecedorConexao
 * supplier. That supplier defaults to ConexaoBD and can be replaced through the package-private
 * constructor. The two writing methods each run in one transaction and, on PostgreSQL, first lock
 * the table, so two writers running at once are serialized.
 */
package relatorio.dao;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import relatorio.model.RelatorioInventarioAnualDadosEmpresaObjeto;
import relatorio.model.RelatorioInventarioAnualItemObjeto;
import relatorio.model.RelatorioInventarioAnualTotalObjeto;

public class RelatorioInventarioAnualDao {

    /**
     * Gives a new connection on each call; each method closes the connection it opened.
     */
    private final FornecedorConexao conexoes;

    public RelatorioInventarioAnualDao() {
        this(() -> new ConexaoBD().conexao_2);
    }

    RelatorioInventarioAnualDao(FornecedorConexao conexoes) {
        this.conexoes = conexoes;
    }

    /**
     * Unlike a plain Supplier, this interface lets opening a connection throw SQLException.
     */
    @FunctionalInterface
    interface FornecedorConexao {

        Connection abrir() throws SQLException;

    }

    /**
     * Maps each allowed sort choice to a fixed column, so carregarInventario only ever places one
     * of these four names into its ORDER BY.
     */
    public enum Ordem {
        PRODUTO("produto.grupoproduto"),
        QUANTIDADE("inventario.quantidade"),
        CUSTO("inventario.customedio"),
        PRECO("inventario.preco");

        private final String coluna;

        Ordem(String coluna) {
            this.coluna = coluna;
        }

    }

    /**
     * Creates version 1 of the given year from current stock, but only when the snapshot table is
     * completely empty. It returns the number of rows inserted, or 0 without writing anything if
     * any row exists. The year must be exactly four digits: a value like "24", or null, throws
     * IllegalArgumentException before any connection is opened.
     */
    public int garantirFotografiaInicial(String ano) throws SQLException {
        if (ano == null || !ano.matches("\\d{4}")) {
            throw new IllegalArgumentException("Ano inválido para a fotografia inicial.");
        }

        // The check finds any row of any year, so once any snapshot exists this method seeds
        // nothing, whatever year is passed.
        String verificarSql = "SELECT 1 FROM tbl_inventariofechamentoanual LIMIT 1";
        // The joins keep only stocked products that have a product row and an existing category
        // row. Every inserted row gets the given year and version 1.
        String inserirSql = "INSERT INTO tbl_inventariofechamentoanual\n"
                + "    (id_produto, quantidade, preco, customedio, ano, versao)\n"
                + "SELECT produto.id_produto, estoque.quantidade, produto.preco,\n"
                + "       estoque.customedio, ?, 1\n"
                + "FROM tbl_controleestoque estoque\n"
                + "INNER JOIN tbl_produto produto ON produto.id_produto = estoque.id_produto\n"
                + "INNER JOIN tbl_categoria categoria ON categoria.id_categoria = produto.id_categoria\n";

        try (Connection cx = conexoes.abrir()) {
            // Autocommit is turned off so the lock, the emptiness check and the insert form one
            // transaction, and the lock is held until commit or rollback.
            cx.setAutoCommit(false);
            try {
                bloquearTabelaInventario(cx);
                try (PreparedStatement ps = cx.prepareStatement(verificarSql);
                     ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // The transaction is committed even when nothing is inserted, which ends
                        // it and releases the lock.
                        cx.commit();
                        return 0;
                    }
                }

                int inseridos;
                try (PreparedStatement ps = cx.prepareStatement(inserirSql)) {
                    ps.setString(1, ano);
                    inseridos = ps.executeUpdate();
                }
                cx.commit();
                return inseridos;
            } catch (SQLException | RuntimeException e) {
                try {
                    cx.rollback();
                } catch (SQLException rollback) {
                    e.addSuppressed(rollback);
                }
                throw e;
            }
        }
    }

    /**
     * Returns the distinct non-null years, highest first, or an empty list when no snapshot
     * exists.
     */
    public List<String> carregarAnoInventario() throws SQLException {
        String sql = "SELECT DISTINCT ano FROM tbl_inventariofechamentoanual "
                + "WHERE ano IS NOT NULL ORDER BY ano DESC";
        List<String> anos = new ArrayList<>();
        try (Connection cx = conexoes.abrir();
             PreparedStatement ps = cx.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                anos.add(rs.getString("ano"));
            }
        }
        return anos;
    }

    public List<Integer> carregarVersoesInventario(String ano) throws SQLException {
        // A null or blank year lists versions across all years, so a version number used by
        // several years appears only once.
        boolean filtrarAno = ano != null && !ano.isBlank();
        String sql = "SELECT DISTINCT versao FROM tbl_inventariofechamentoanual "
                + (filtrarAno ? "WHERE ano = ? " : "")
                + "ORDER BY versao DESC";
        List<Integer> versoes = new ArrayList<>();
        try (Connection cx = conexoes.abrir();
             PreparedStatement ps = cx.prepareStatement(sql)) {
            if (filtrarAno) {
                ps.setString(1, ano);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    versoes.add(rs.getInt("versao"));
                }
            }
        }
        return versoes;
    }

    /**
     * Loads one version's rows, optionally limited to a year and to items with positive quantity.
     * It sums every item's cost and price totals into the returned object together with the item
     * list. A null ordem throws IllegalArgumentException before any query runs.
     */
    public RelatorioInventarioAnualTotalObjeto carregarInventario(String ano, int versao,
            boolean somentePositivos, Ordem ordem) throws SQLException {
        if (ordem == null) {
            throw new IllegalArgumentException("Ordenação obrigatória.");
        }

        boolean filtrarAno = ano != null && !ano.isBlank();
        // The year filter is inserted only when a year is given, which shifts the positional
        // parameters. With a year they are versao 1, ano 2, somentePositivos 3; without one,
        // somentePositivos becomes 2. "NOT ? OR quantidade > 0" keeps all rows for false and only
        // positive quantities for true. id_produto breaks ties for a repeatable order.
        String sql = """
                SELECT inventario.customedio, inventario.preco, produto.codigobarra,
                       inventario.quantidade, inventario.ano, produto.grupoproduto,
                       inventario.versao, inventario.id_produto
                FROM tbl_inventariofechamentoanual inventario
                INNER JOIN tbl_produto produto ON produto.id_produto = inventario.id_produto
                WHERE inventario.versao = ?
                %s
                  AND (NOT ? OR inventario.quantidade > 0)
                ORDER BY %s, inventario.id_produto
                """.formatted(filtrarAno ? "  AND inventario.ano = ?" : "",
                ordem.coluna);

        RelatorioInventarioAnualTotalObjeto total = new RelatorioInventarioAnualTotalObjeto();
        List<RelatorioInventarioAnualItemObjeto> itens = new ArrayList<>();

        try (Connection cx = conexoes.abrir();
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setInt(1, versao);
            int indice = 2;
            if (filtrarAno) {
                ps.setString(indice++, ano);
            }
            ps.setBoolean(indice, somentePositivos);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    RelatorioInventarioAnualItemObjeto item = new RelatorioInventarioAnualItemObjeto();
                    item.setGrupoProduto(rs.getString("grupoproduto"));
                    // Null numeric columns become zero before recalcularTotais runs and before the
                    // running sums are updated.
                    item.setQuantidade(zero(rs.getBigDecimal("quantidade")));
                    item.setPreco(zero(rs.getBigDecimal("preco")));
                    item.setCustoMedio(zero(rs.getBigDecimal("customedio")));
                    item.setVersao(rs.getInt("versao"));
                    item.setIdProduto(rs.getInt("id_produto"));
                    item.setAno(rs.getString("ano"));
                    item.setCodigoBarra(rs.getString("codigobarra"));
                    item.recalcularTotais();

                    // The running sums add each item's totals derived by recalcularTotais just
                    // above, so that call must stay before these lines.
                    total.setCustoTotal(total.getCustoTotal().add(item.getCustoTotal()));
                    total.setPrecoTotal(total.getPrecoTotal().add(item.getPrecoTotal()));
                    itens.add(item);
                }
            }
        }
        total.setListaItem(itens);
        return total;
    }

    /**
     * Stores the given items as the next version of the year in one transaction and returns that
     * version number. A blank year or an empty list throws before any connection opens. The
     * version is the year's current maximum plus one: a year holding versions 1 and 2 gets 3, and
     * a year with no rows gets 1 through COALESCE.
     */
    public int salvarNovaVersao(String ano, List<RelatorioInventarioAnualItemObjeto> itens)
            throws SQLException {
        if (ano == null || ano.isBlank()) {
            throw new IllegalArgumentException("Selecione um ano para salvar a nova versão.");
        }
        if (itens == null || itens.isEmpty()) {
            throw new IllegalArgumentException("Não há itens para salvar.");
        }

        String proximaVersaoSql =
                "SELECT COALESCE(MAX(versao), 0) + 1 AS versao "
                + "FROM tbl_inventariofechamentoanual WHERE ano = ?";
        String inserirSql =
                "INSERT INTO tbl_inventariofechamentoanual\n"
                + "    (id_produto, quantidade, preco, customedio, ano, versao)\n"
                + "VALUES (?, ?, ?, ?, ?, ?)\n";

        try (Connection cx = conexoes.abrir()) {
            cx.setAutoCommit(false);
            try {
                // The lock comes before reading the maximum, so a second save must wait until this
                // transaction ends and then sees the new version. No lock is taken on other
                // databases.
                bloquearTabelaInventario(cx);
                int novaVersao;
                try (PreparedStatement ps = cx.prepareStatement(proximaVersaoSql)) {
                    ps.setString(1, ano);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (!rs.next()) {
                            throw new SQLException("Não foi possível calcular a próxima versão do inventário.");
                        }
                        novaVersao = rs.getInt("versao");
                    }
                }

                // All rows go in one batch. Null amounts are stored as zero, and each row gets the
                // target year and the new version instead of the item's own values.
                try (PreparedStatement ps = cx.prepareStatement(inserirSql)) {
                    for (RelatorioInventarioAnualItemObjeto item : itens) {
                        ps.setInt(1, item.getIdProduto());
                        ps.setBigDecimal(2, zero(item.getQuantidade()));
                        ps.setBigDecimal(3, zero(item.getPreco()));
                        ps.setBigDecimal(4, zero(item.getCustoMedio()));
                        ps.setString(5, ano);
                        ps.setInt(6, novaVersao);
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
                cx.commit();
                return novaVersao;
            } catch (SQLException | RuntimeException e) {
                try {
                    cx.rollback();
                } catch (SQLException rollback) {
                    e.addSuppressed(rollback);
                }
                throw e;
            }
        }
    }

    /**
     * Reads one row of company data and throws SQLException when the table is empty, rather than
     * returning null. Without ORDER BY, the row LIMIT 1 picks is not fixed when several exist.
     */
    public RelatorioInventarioAnualDadosEmpresaObjeto carregarDadosEmpresa() throws SQLException {
        String sql = "SELECT cnpj, ie, uf FROM tbl_dadosdaempresa LIMIT 1";
        try (Connection cx = conexoes.abrir();
             PreparedStatement ps = cx.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) {
                throw new SQLException("Dados da empresa não encontrados.");
            }
            RelatorioInventarioAnualDadosEmpresaObjeto dados =
                    new RelatorioInventarioAnualDadosEmpresaObjeto();
            dados.setCnpj(rs.getString("cnpj"));
            dados.setIe(rs.getString("ie"));
            dados.setUf(rs.getString("uf"));
            return dados;
        }
    }

    /**
     * Turns null into BigDecimal.ZERO and returns any other value unchanged.
     */
    private static BigDecimal zero(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    /**
     * Locks only when the driver's product name contains "postgresql", ignoring case. SHARE ROW
     * EXCLUSIVE conflicts with itself and with row changes, so a concurrent seed or save waits
     * until the holding transaction commits or rolls back.
     */
    private static void bloquearTabelaInventario(Connection cx) throws SQLException {
        if (!cx.getMetaData().getDatabaseProductName().toLowerCase().contains("postgresql")) {
            return;
        }
        try (PreparedStatement lock = cx.prepareStatement(
                "LOCK TABLE tbl_inventariofechamentoanual IN SHARE ROW EXCLUSIVE MODE")) {
            lock.execute();
        }
    }

}
