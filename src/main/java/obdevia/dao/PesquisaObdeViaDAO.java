/*
 * Supports invoice entry against a PostgreSQL database: it reads a supplier's trade name and a
 * configured integer, checks for duplicate invoices, finds stock-entry reversals that can be
 * linked to a re-entry, links them, and searches suppliers. Every method except the supplier
 * search runs on the caller's Connection and so shares its transaction. The advisory locks are
 * transaction-scoped, so they only serialize concurrent entries of the same invoice when the
 * caller takes the lock first and then runs the existence check, the reversal lookup and its own
 * insert in that same transaction.
 */
package obdevia.dao;

import conexao.ConexaoBD;

import obdevia.model.FornecedorInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PesquisaObdeViaDAO {
    /**
     * Returns null when no supplier row has this id, so callers must handle a missing supplier.
     */
    public String carregarFantasiaFornecedor(Connection cx, int idFornecedor) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement("SELECT fantasia FROM tbl_fornecedorpj WHERE id_fornecedorpj = ?")) {
            ps.setInt(1, idFornecedor);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString("fantasia") : null;
            }
        }
    }

    /**
     * Reads one fixed row of inf_versao and returns its versao as an int, or 0 when that row is
     * absent.
     */
    public int carregarRegraDespesa(Connection cx) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement("SELECT versao FROM inf_versao WHERE id_versao = 507");
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt("versao") : 0;
        }
    }

    public void bloquearNotaFornecedor(Connection cx, String numeroNF, int idFornecedor) throws SQLException {
        // Uses the two-key form of the advisory lock, with a different first key from
        // bloquearChaveNfe, so a supplier-plus-number lock never collides with an NF-e key lock
        // that hashes to the same value. The lock is released only when the transaction ends.
        try (PreparedStatement ps = cx.prepareStatement("SELECT pg_advisory_xact_lock(450001, hashtext(?))")) {
            // The key text is the supplier id, a pipe and the trimmed number, e.g. supplier 12
            // with " 345 " gives "12|345".
            ps.setString(1, idFornecedor + "|" + numeroNF.trim());
            ps.execute();
        }
    }

    /**
     * Returns true as soon as one invoice row matches, so duplicates in the table don't change the
     * answer.
     */
    public boolean existeNotaFornecedor(Connection cx, String numeroNF, int idFornecedor) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement("SELECT 1 FROM tbl_notafiscal WHERE notafiscal = ? AND id_fornecedor = ?")) {
            ps.setString(1, numeroNF);
            ps.setInt(2, idFornecedor);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    public void bloquearChaveNfe(Connection cx, String chaveNfe) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement("SELECT pg_advisory_xact_lock(450002, hashtext(?))")) {
            ps.setString(1, chaveNfe.trim());
            ps.execute();
        }
    }

    public boolean existeChaveNfe(Connection cx, String chaveNfe) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement("SELECT 1 FROM tbl_notafiscal WHERE chnfe = ?")) {
            ps.setString(1, chaveNfe.trim());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Returns a reversal whose original invoice has this key and has no re-entry yet, but only
     * when every invoice carrying the key has a reversal. For example, key K on invoice 10 with
     * reversal 5 returns 5, but if invoice 11 also has key K and no reversal, the NOT EXISTS fails
     * and null is returned. FOR UPDATE OF ee locks the matched reversal rows until the transaction
     * ends. If several rows match, the first one returned is used.
     */
    public Long localizarEstornoReentradaPorChave(Connection cx, String chaveNfe) throws SQLException {
        String sql = """
            SELECT ee.id_estorno_entrada
              FROM tbl_estorno_entrada_estoque ee
              JOIN tbl_notafiscal original ON original.id_notafiscal = ee.id_notafiscal
             WHERE original.chnfe = ?
               AND ee.id_notafiscal_reentrada IS NULL
               AND NOT EXISTS (
                   SELECT 1
                     FROM tbl_notafiscal mesma_chave
                     LEFT JOIN tbl_estorno_entrada_estoque estorno_da_nota
                       ON estorno_da_nota.id_notafiscal = mesma_chave.id_notafiscal
                    WHERE mesma_chave.chnfe = ?
                      AND estorno_da_nota.id_estorno_entrada IS NULL
               )
             FOR UPDATE OF ee
            """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, chaveNfe.trim());
            ps.setString(2, chaveNfe.trim());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    /**
     * Same rule as the key lookup, matched on invoice number plus supplier instead of the NF-e
     * key.
     */
    public Long localizarEstornoReentradaPorNotaFornecedor(Connection cx, String numeroNF, int idFornecedor) throws SQLException {
        String sql = """
            SELECT ee.id_estorno_entrada
              FROM tbl_estorno_entrada_estoque ee
              JOIN tbl_notafiscal original ON original.id_notafiscal = ee.id_notafiscal
             WHERE original.notafiscal = ? AND original.id_fornecedor = ?
               AND ee.id_notafiscal_reentrada IS NULL
               AND NOT EXISTS (
                   SELECT 1
                     FROM tbl_notafiscal mesma_nota
                     LEFT JOIN tbl_estorno_entrada_estoque estorno_da_nota
                       ON estorno_da_nota.id_notafiscal = mesma_nota.id_notafiscal
                    WHERE mesma_nota.notafiscal = ? AND mesma_nota.id_fornecedor = ?
                      AND estorno_da_nota.id_estorno_entrada IS NULL
               )
             FOR UPDATE OF ee
            """;
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, numeroNF);
            ps.setInt(2, idFornecedor);
            ps.setString(3, numeroNF);
            ps.setInt(4, idFornecedor);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    /**
     * The IS NULL condition makes the link happen at most once. An update count other than one
     * means the reversal is already linked or the id doesn't exist, and both raise the
     * SQLException.
     */
    public void registrarReentradaEstornada(Connection cx, long idEstorno, int idNotaReentrada, int idFuncionario) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement("""
            UPDATE tbl_estorno_entrada_estoque
               SET id_notafiscal_reentrada = ?, id_funcionario_reentrada = ?, reentrado_em = now()
             WHERE id_estorno_entrada = ? AND id_notafiscal_reentrada IS NULL
            """)) {
            ps.setInt(1, idNotaReentrada);
            ps.setInt(2, idFuncionario);
            ps.setLong(3, idEstorno);
            if (ps.executeUpdate() != 1) {
                throw new SQLException("O estorno desta nota já possui uma reentrada vinculada.");
            }
        }
    }

    public List<FornecedorInfo> pesquisarFornecedores(String filtro) throws SQLException {
        // A null or blank filter becomes empty, which sets the first parameter to true and lists
        // all active suppliers, capped at 100 rows ordered by trade name.
        String filtroNormalizado = filtro == null ? "" : filtro.trim();
        boolean pesquisarTodos = filtroNormalizado.isEmpty();
        List<FornecedorInfo> fornecedores = new ArrayList<>();
        String sql = """
            SELECT id_fornecedorpj, fantasia, cnpj
            FROM tbl_fornecedorpj
            WHERE status = 1
              AND id_fornecedorpj <> 300000
              AND (
                    ? = true
                    OR UPPER(fantasia) LIKE UPPER(?)
                    OR UPPER(rsocial) LIKE UPPER(?)
                    OR cnpj LIKE ?
                    OR CAST(id_fornecedorpj AS TEXT) = ?
              )
            ORDER BY fantasia
            LIMIT 100
            """;

        // Opens its own connection instead of taking one as a parameter; try-with-resources closes
        // it.
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sql)) {
            // Trimmed filter "42" becomes "%42%", so it matches trade name or company name
            // case-insensitively, any CNPJ containing 42, or exactly supplier id 42.
            String filtroLike = "%" + filtroNormalizado + "%";
            ps.setBoolean(1, pesquisarTodos);
            ps.setString(2, filtroLike);
            ps.setString(3, filtroLike);
            ps.setString(4, filtroLike);
            ps.setString(5, filtroNormalizado);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    FornecedorInfo fornecedor = new FornecedorInfo();
                    fornecedor.setIdFornecedor(rs.getInt("id_fornecedorpj"));
                    fornecedor.setFantasia(rs.getString("fantasia"));
                    fornecedor.setCnpj(rs.getString("cnpj"));
                    fornecedores.add(fornecedor);
                }
            }
        }
        return fornecedores;
    }
}
