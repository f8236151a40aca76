/*
 * Offers separate database helpers for entry items, each opening and closing its own ConexaoBD
 * connection: a supplier code lookup, a stock quantity and cost read, a price update with its
 * audit row, a CFOP list, a CEST lookup by NCM and a tax field update. Only
 * atualizarPrecoERegistrarAjuste spans more than one statement in a transaction. It records
 * whatever prior price, quantity and cost it is given rather than reading them, and
 * buscarQuantidadeECustoMedio returns quantity and cost in the form it takes.
 */
package obdevia.dao;

import conexao.ConexaoBD;

import obdevia.model.ItemObdeVia;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class AtualizarTributoDAO {
    /**
     * Null inputs become zero, so the getters never return null.
     */
    public static class QuantidadeCusto {
        private final BigDecimal quantidade;
        private final BigDecimal custoMedio;

        public QuantidadeCusto(BigDecimal quantidade, BigDecimal custoMedio) {
            this.quantidade = quantidade == null ? BigDecimal.ZERO : quantidade;
            this.custoMedio = custoMedio == null ? BigDecimal.ZERO : custoMedio;
        }

        public BigDecimal getQuantidade() { return quantidade; }
        public BigDecimal getCustoMedio() { return custoMedio; }
    }

    /**
     * Queries only when idFornecedor equals 300000; for any other id it opens and closes a
     * connection and leaves the item untouched. It sets the code from the first matching row, and
     * the item is unchanged when no row matches.
     */
    public void carregarDadosFornecedor(ItemObdeVia item, int idFornecedor) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {
            if (idFornecedor == 300000) {
                try (PreparedStatement ps = cx.prepareStatement(
                        "select codigofornecedor from tbl_distribuidor where id_fornecedor = ? and id_produto = ?")) {
                    ps.setInt(1, idFornecedor);
                    ps.setInt(2, item.getIdProduto());
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) item.setCodigoFornecedor(rs.getString("codigofornecedor"));
                    }
                }
            }
        }
    }

    /**
     * A missing stock row and null columns both yield zero, through the QuantidadeCusto
     * constructor.
     */
    public QuantidadeCusto buscarQuantidadeECustoMedio(int idProduto) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(
                     "select quantidade, customedio from tbl_controleestoque where id_produto = ?")) {
            ps.setInt(1, idProduto);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return new QuantidadeCusto(BigDecimal.ZERO, BigDecimal.ZERO);
                return new QuantidadeCusto(rs.getBigDecimal("quantidade"), rs.getBigDecimal("customedio"));
            }
        }
    }

    /**
     * Both statements must affect exactly one row. On any failure the transaction is rolled back,
     * and a rollback error is attached as suppressed so the original exception is the one thrown.
     */
    public void atualizarPrecoERegistrarAjuste(int idProduto, BigDecimal novoPreco, int idFuncionario,
            BigDecimal precoAnterior, BigDecimal quantidadeAtual, BigDecimal custoMedioAtual) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {
            cx.setAutoCommit(false);
            try {
                try (PreparedStatement ps = cx.prepareStatement(
                        "update tbl_produto set preco = ?, id_funcionario = ?, atualizacao = now() where id_produto = ?")) {
                    ps.setBigDecimal(1, novoPreco);
                    ps.setInt(2, idFuncionario);
                    ps.setInt(3, idProduto);
                    exigirUmaLinha(ps.executeUpdate(), "preco do produto");
                }
                try (PreparedStatement ps = cx.prepareStatement("""
                        insert into tbl_ajusteestoque
                        (precovendai, precovenda, quantidadei, customedioi, id_produto, quantidade, customedio, id_usuario, status)
                        values (?,?,?,?,?,?,?,?,2)
                        """)) {
                    ps.setBigDecimal(1, precoAnterior);
                    ps.setBigDecimal(2, novoPreco);
                    ps.setBigDecimal(3, quantidadeAtual);
                    ps.setBigDecimal(4, custoMedioAtual);
                    ps.setInt(5, idProduto);
                    ps.setBigDecimal(6, quantidadeAtual);
                    ps.setBigDecimal(7, custoMedioAtual);
                    ps.setInt(8, idFuncionario);
                    exigirUmaLinha(ps.executeUpdate(), "auditoria do preco do produto");
                }
                cx.commit();
            } catch (Exception e) {
                try {
                    cx.rollback();
                } catch (SQLException rollbackError) {
                    e.addSuppressed(rollbackError);
                }
                throw e;
            }
        }
    }

    private void exigirUmaLinha(int quantidade, String operacao) throws SQLException {
        if (quantidade != 1) {
            throw new SQLException("Falha ao atualizar " + operacao + ".");
        }
    }

    /**
     * UNION merges the three CFOP columns of active rows without duplicates. The regex keeps
     * four-digit codes starting with 5, 6 or 7, and ORDER BY sorts them as text, so "5102" is kept
     * and "1102" dropped. The Java check also drops nulls.
     */
    public ArrayList<String> carregarCfop() throws Exception {
        ArrayList<String> listaCFOP = new ArrayList<>();
        String sql = "SELECT cfop FROM ("
                + "SELECT cfop5 AS cfop FROM tbl_cfop WHERE status = '1' "
                + "UNION SELECT cfop6 AS cfop FROM tbl_cfop WHERE status = '1' "
                + "UNION SELECT cfop7 AS cfop FROM tbl_cfop WHERE status = '1') origem "
                + "WHERE cfop ~ '^[567][0-9]{3}$' ORDER BY cfop";
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String cfop = rs.getString("cfop");
                if (cfop != null && cfop.length() == 4) listaCFOP.add(cfop);
            }
        }
        return listaCFOP;
    }

    /**
     * Returns the first row's CEST, or null when the NCM has none; with several rows and no ORDER
     * BY, which row comes first is unspecified.
     */
    public String buscarCestPorNcm(String ncm) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("select cest from tbl_cest where ncm = ?")) {
            ps.setString(1, ncm);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getString("cest");
                return null;
            }
        }
    }

    /**
     * Runs as a single autocommitted statement and ignores the row count, so an unknown id updates
     * nothing and raises no error.
     */
    public void atualizarTributosProduto(int idProduto, String ncm, String cest, String cfop, int origem) throws Exception {
        String sql = "update tbl_produto set ncm = ?, cest = ?, cfop = ?, origem = ? where id_produto = ?";
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, ncm);
            ps.setString(2, cest);
            ps.setString(3, cfop);
            ps.setInt(4, origem);
            ps.setInt(5, idProduto);
            ps.executeUpdate();
        }
    }
}
