/*
 * Merges a secondary product (S, the origin) into a principal product (P, the destination) inside
 * one database transaction. mesclar first locks both product rows, both stock-control rows and
 * their lots with SELECT ... FOR UPDATE, each query ordered by id. It then checks that, under lot
 * control, the chosen final quantity equals the sum of active lot balances. Next it repoints the
 * origin's dependent rows, lots and prices to the destination, deletes the origin and writes the
 * merged fields. Any failure rolls everything back and reaches the caller as an SQLException. The
 * package-private static methods build the SQL text so it can be used apart from a connection.
 */
package cadastro.mesclarproduto.dao;

import cadastro.mesclarproduto.model.MesclarModelo;

import conexao.ConexaoBD;

import core.produto.PrecoProdutoPadrao;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MesclarCadastroProdutoDAO {

    /**
     * The order of steps matters: every lock and check runs before any write, and every origin row
     * is repointed or cleared before the origin product row is deleted.
     */
    public void mesclar(MesclarModelo item) throws SQLException {
        if (item == null || item.getIdP() == null || item.getIdS() == null) {
            throw new IllegalArgumentException("Ids de destino (P) e origem (S) sao obrigatorios.");
        }
        if (item.getIdP().equals(item.getIdS())) {
            throw new IllegalArgumentException("Destino e origem devem ser diferentes.");
        }

        // The try-with-resources closes the connection taken from ConexaoBD.conexao_2 whether the
        // merge commits or rolls back.
        try (Connection cx = new ConexaoBD().conexao_2) {
            // The incoming autocommit mode is saved so the finally block can restore it whatever
            // the outcome.
            boolean autoCommit = cx.getAutoCommit();
            try {
                cx.setAutoCommit(false);

                // Locks are taken in a fixed sequence: products, then stock rows, then lots.
                boolean controleLote = bloquearProdutosEConsultarControleLote(
                        cx, item.getIdP(), item.getIdS());
                bloquearEstoques(cx, item.getIdP(), item.getIdS());
                SaldoLotes saldoLotes = bloquearLotesEConsultarSaldo(cx, item.getIdP(), item.getIdS());
                // Lot validation applies when either product has lote = 1 or any active lot
                // exists. For example, active lots of 3 and 2 with a final quantity of 5 pass, but
                // a final quantity of 4 aborts.
                validarSaldoLotes(controleLote || saldoLotes.quantidadeAtiva() > 0,
                        saldoLotes.saldoAtivo(), item.getQuantidade());

                atualizarTabelas(cx, item.getIdP(), item.getIdS());
                transferirLotes(cx, item.getIdP(), item.getIdS());
                atualizarReferenciaProduto(cx, item.getIdS());
                mesclarQuantidadeCusto(cx, item);
                mesclarTabelasPreco(cx, item);
                excluirProdutoBD(cx, item.getIdS());
                atualizarCadastroProduto(cx, item);
                // This uses the same condition as the validation, so the destination ends up
                // lot-controlled whenever lots were checked.
                if (controleLote || saldoLotes.quantidadeAtiva() > 0) {
                    ativarControleLote(cx, item.getIdP());
                }
                cx.commit();
            } catch (Exception e) {
                try {
                    cx.rollback();
                } catch (SQLException se) {
                    e.addSuppressed(se);
                }
                if (e instanceof SQLException) {
                    throw (SQLException) e;
                }
                throw new SQLException(e);
            } finally {
                try {
                    cx.setAutoCommit(autoCommit);
                } catch (SQLException ignored) {
                }
            }
        }
    }

    /**
     * These tables have an id_produto column that is simply moved from the origin to the
     * destination, with no conflict handling.
     */
    static List<String> tabelasAtualizarIdProduto() {
        return List.of(
                "tbl_distribuidor",
                "tbl_estoque",
                "tbl_ajusteestoque",
                "tbl_produtovicio",
                "tbl_produtoequivalente",
                "tbl_inventariofechamentoanual",
                "tbl_produtodeletado",
                "tbl_prod_entrada_estoque",
                "tbl_precopromocao");
    }

    /**
     * The table name is concatenated into the SQL; it is only called with names from
     * tabelasAtualizarIdProduto.
     */
    static String sqlAtualizarIdProduto(String nomeTabela) {
        return "UPDATE " + nomeTabela + " SET id_produto = ? WHERE id_produto = ?";
    }

    static String sqlExcluirProduto() {
        return "DELETE FROM tbl_produto WHERE id_produto = ?";
    }

    /**
     * Products whose id_referencia points to the origin lose that reference rather than pointing
     * to the deleted row.
     */
    static String sqlAtualizarReferenciaProduto() {
        return "UPDATE tbl_produto SET id_referencia = NULL WHERE id_referencia = ?";
    }

    static String sqlTransferirLotes() {
        return "UPDATE public.tbl_lote SET id_produto = ? WHERE id_produto = ?";
    }

    static String sqlMesclarQuantidadeCusto() {
        return "UPDATE tbl_controleestoque SET customedio = ?, quantidade = ? WHERE id_produto = ?";
    }

    static String sqlAtualizarCadastroProduto() {
        return "UPDATE tbl_produto SET codigobarra = ?, codigofabricante = ?, grupoproduto = ?, preco = ? WHERE id_produto = ?";
    }

    /**
     * Only public tables named exactly tbl_preco, or tbl_preco_ followed by lowercase letters,
     * digits or underscores, are matched. Sorting makes the processing order repeatable.
     */
    static String sqlListarTabelasPreco() {
        return "SELECT tablename FROM pg_catalog.pg_tables "
                + "WHERE schemaname = 'public' AND tablename ~ '^tbl_preco(_[a-z0-9_]+)?$' "
                + "ORDER BY tablename";
    }

    // Remove da origem os precos que ja existem no destino (em tbl_preco, pelo mesmo nome)
    static String sqlExcluirPrecoDaOrigemComConflito(String tabela) {
        String nomeTabela = tabelaPrecoSql(tabela);
        // Parameter 1 is the origin and parameter 2 is the destination. For tbl_preco, an origin
        // row is dropped only when the destination has a row with the same nome. For any other
        // price table, every origin row is dropped as soon as the destination has at least one
        // row.
        String mesmoPreco = "tbl_preco".equals(tabela) ? " AND destino.nome = origem.nome" : "";
        return "DELETE FROM " + nomeTabela + " origem "
                + "WHERE origem.id_produto = ? AND EXISTS ("
                + "SELECT 1 FROM " + nomeTabela + " destino "
                + "WHERE destino.id_produto = ?" + mesmoPreco
                + ")";
    }

    /**
     * This runs after the conflict delete, so only origin rows that survived are moved to the
     * destination.
     */
    static String sqlTransferirPrecoDaOrigem(String tabela) {
        return "UPDATE " + tabelaPrecoSql(tabela) + " SET id_produto = ? WHERE id_produto = ?";
    }

    // Aceita apenas nomes de tabela de preco validos, pois o nome e concatenado no SQL
    private static String tabelaPrecoSql(String tabela) {
        // String.matches requires the whole name to match, using the same pattern as the catalog
        // query; null is rejected too.
        if (tabela == null || !tabela.matches("tbl_preco(_[a-z0-9_]+)?")) {
            throw new IllegalArgumentException("Tabela de preco invalida: " + tabela);
        }
        return "public." + tabela;
    }

    /**
     * intId1 is the destination and intId2 is the origin, matching setIdProdBD's parameter order.
     */
    private void atualizarTabelas(Connection cx, int intId1, int intId2) throws SQLException {
        for (String tabela : tabelasAtualizarIdProduto()) {
            setIdProdBD(cx, intId1, intId2, tabela);
        }
    }

    /**
     * mesclar has already checked that the ids differ, so exactly two rows means both products
     * exist. lote = 1 on either product turns lot control on.
     */
    private boolean bloquearProdutosEConsultarControleLote(
            Connection cx, int destino, int origem) throws SQLException {
        boolean controleLote = false;
        int encontrados = 0;
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT id_produto, lote FROM public.tbl_produto "
                        + "WHERE id_produto IN (?, ?) ORDER BY id_produto FOR UPDATE")) {
            ps.setInt(1, destino);
            ps.setInt(2, origem);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    encontrados++;
                    controleLote |= rs.getInt("lote") == 1;
                }
            }
        }
        if (encontrados != 2) {
            throw new SQLException("Um dos cadastros nao existe mais. Recarregue os produtos antes de unir.");
        }
        return controleLote;
    }

    /**
     * Lots of both products are locked, but only status 1 lots are counted and summed. An active
     * lot with a null or negative quant aborts the merge.
     */
    private SaldoLotes bloquearLotesEConsultarSaldo(Connection cx, int destino, int origem)
            throws SQLException {
        BigDecimal saldoAtivo = BigDecimal.ZERO;
        int quantidadeAtiva = 0;
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT id_lote, status, quant FROM public.tbl_lote "
                        + "WHERE id_produto IN (?, ?) ORDER BY id_lote FOR UPDATE")) {
            ps.setInt(1, destino);
            ps.setInt(2, origem);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    if (rs.getInt("status") != 1) {
                        continue;
                    }
                    quantidadeAtiva++;
                    BigDecimal saldo = rs.getBigDecimal("quant");
                    if (saldo == null || saldo.signum() < 0) {
                        throw new SQLException("Existe lote ativo com saldo invalido. "
                                + "Corrija-o antes de unir os cadastros.");
                    }
                    saldoAtivo = saldoAtivo.add(saldo);
                }
            }
        }
        return new SaldoLotes(saldoAtivo, quantidadeAtiva);
    }

    /**
     * Both products must have a tbl_controleestoque row; the locked rows are then counted.
     */
    private void bloquearEstoques(Connection cx, int destino, int origem) throws SQLException {
        int encontrados = 0;
        try (PreparedStatement ps = cx.prepareStatement(
                "SELECT id_produto FROM public.tbl_controleestoque "
                        + "WHERE id_produto IN (?, ?) ORDER BY id_produto FOR UPDATE")) {
            ps.setInt(1, destino);
            ps.setInt(2, origem);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    encontrados++;
                }
            }
        }
        if (encontrados != 2) {
            throw new SQLException("Estoque de um dos cadastros nao foi encontrado. "
                    + "Recarregue os produtos antes de unir.");
        }
    }

    /**
     * When lot control is off, any final quantity is accepted. Otherwise a null final quantity
     * fails. compareTo ignores scale, so 5.0 matches 5.00.
     */
    static void validarSaldoLotes(boolean controleLote, BigDecimal saldoLotes,
            BigDecimal estoqueFinal)
            throws SQLException {
        if (!controleLote) {
            return;
        }
        if (estoqueFinal == null || saldoLotes.compareTo(estoqueFinal) != 0) {
            throw new SQLException("Nao foi possivel unir: o estoque final escolhido ("
                    + estoqueFinal + ") difere da soma dos lotes ativos (" + saldoLotes
                    + "). Ajuste os lotes/estoque antes da uniao, sem apagar o historico.");
        }
    }

    private record SaldoLotes(BigDecimal saldoAtivo, int quantidadeAtiva) {
    }

    /**
     * Every lot moves, including inactive ones, so lot history stays with the destination.
     */
    private void transferirLotes(Connection cx, int destino, int origem) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(sqlTransferirLotes())) {
            ps.setInt(1, destino);
            ps.setInt(2, origem);
            ps.executeUpdate();
        }
    }

    /**
     * IS DISTINCT FROM 1 also updates rows where lote is NULL, and skips rows already set to 1.
     */
    private void ativarControleLote(Connection cx, int destino) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(
                "UPDATE public.tbl_produto SET lote = 1 "
                        + "WHERE id_produto = ? AND lote IS DISTINCT FROM 1")) {
            ps.setInt(1, destino);
            ps.executeUpdate();
        }
    }

    /**
     * The table list is fully read and its ResultSet closed before any update runs. Each table
     * gets its conflict delete and then the transfer, and PrecoProdutoPadrao.garantir runs only
     * when tbl_preco itself exists.
     */
    private void mesclarTabelasPreco(Connection cx, MesclarModelo item) throws SQLException {
        List<String> tabelas = new ArrayList<>();
        try (PreparedStatement ps = cx.prepareStatement(sqlListarTabelasPreco());
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                tabelas.add(rs.getString("tablename"));
            }
        }

        for (String tabela : tabelas) {
            try (PreparedStatement ps = cx.prepareStatement(
                    sqlExcluirPrecoDaOrigemComConflito(tabela))) {
                ps.setInt(1, item.getIdS());
                ps.setInt(2, item.getIdP());
                ps.executeUpdate();
            }
            try (PreparedStatement ps = cx.prepareStatement(sqlTransferirPrecoDaOrigem(tabela))) {
                ps.setInt(1, item.getIdP());
                ps.setInt(2, item.getIdS());
                ps.executeUpdate();
            }
        }

        if (tabelas.contains("tbl_preco")) {
            PrecoProdutoPadrao.garantir(cx, item.getIdP(), item.getPreco());
        }
    }

    /**
     * This runs after all references, lots and prices have left the origin.
     */
    private void excluirProdutoBD(Connection cx, int intId2) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(sqlExcluirProduto())) {
            ps.setInt(1, intId2);
            ps.executeUpdate();
        }
    }

    private void atualizarReferenciaProduto(Connection cx, int id2) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(sqlAtualizarReferenciaProduto())) {
            ps.setInt(1, id2);
            ps.executeUpdate();
        }
    }

    /**
     * The destination's cost and quantity are overwritten with the values from the item, not
     * added. This is the same quantity that was compared against the lot balance.
     */
    private void mesclarQuantidadeCusto(Connection cx, MesclarModelo item) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(sqlMesclarQuantidadeCusto())) {
            ps.setBigDecimal(1, item.getCusto());
            ps.setBigDecimal(2, item.getQuantidade());
            ps.setInt(3, item.getIdP());
            ps.executeUpdate();
        }
    }

    private void setIdProdBD(Connection cx, int id1, int id2, String nomeTabela) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(sqlAtualizarIdProduto(nomeTabela))) {
            ps.setInt(1, id1);
            ps.setInt(2, id2);
            ps.executeUpdate();
        }
    }

    /**
     * The destination's columns are overwritten from the item: the barcode, the manufacturer code,
     * getProduto into grupoproduto, and the price.
     */
    private void atualizarCadastroProduto(Connection cx, MesclarModelo item) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(sqlAtualizarCadastroProduto())) {
            ps.setString(1, item.getCodBarras());
            ps.setString(2, item.getCodProduto());
            ps.setString(3, item.getProduto());
            ps.setBigDecimal(4, item.getPreco());
            ps.setInt(5, item.getIdP());
            ps.executeUpdate();
        }
    }

}
