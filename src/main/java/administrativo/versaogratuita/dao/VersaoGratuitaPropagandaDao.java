/*
 * Stores advertising media files in PostgreSQL, grouped by version and sorted by ordem. Before
 * every read or write, garantirTabela creates the table and index if they are missing, using its
 * own connection. Saving replaces a version's rows inside one transaction. Both public methods
 * catch SQLException and print it to stderr instead of throwing, so callers see an empty or
 * partial list, or a silent no-op.
 */
package administrativo.versaogratuita.dao;

import administrativo.versaogratuita.model.PropagandaArquivoBanco;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class VersaoGratuitaPropagandaDao {

    /**
     * The unique constraint on (versao, ordem, url) makes a duplicate in one save fail the batch,
     * which rolls back the whole replacement.
     */
    private static final String SQL_CRIAR_TABELA = """
            CREATE TABLE IF NOT EXISTS public.tbl_versao_gratuita_propaganda (
                id_versao_gratuita_propaganda serial PRIMARY KEY,
                versao integer NOT NULL,
                ordem integer NOT NULL,
                url text NOT NULL,
                nome_arquivo character varying(255),
                tipo_midia character varying(20) NOT NULL,
                content_type character varying(100),
                conteudo bytea NOT NULL,
                criado_em timestamp without time zone NOT NULL DEFAULT now(),
                CONSTRAINT uk_versao_gratuita_propaganda UNIQUE (versao, ordem, url)
            )
            """;

    /**
     * Index on (versao, ordem) matches the WHERE and ORDER BY of SQL_LISTAR.
     */
    private static final String SQL_CRIAR_INDEX = """
            CREATE INDEX IF NOT EXISTS idx_versao_gratuita_propaganda_versao
            ON public.tbl_versao_gratuita_propaganda (versao, ordem)
            """;

    private static final String SQL_LISTAR = """
            SELECT versao, ordem, url, nome_arquivo, tipo_midia, content_type, conteudo
            FROM public.tbl_versao_gratuita_propaganda
            WHERE versao = ?
            ORDER BY ordem
            """;

    private static final String SQL_EXCLUIR_VERSAO = """
            DELETE FROM public.tbl_versao_gratuita_propaganda WHERE versao = ?""";

    private static final String SQL_INSERIR = """
            INSERT INTO public.tbl_versao_gratuita_propaganda
                (versao, ordem, url, nome_arquivo, tipo_midia, content_type, conteudo)
            VALUES (?, ?, ?, ?, ?, ?, ?)
            """;

    public List<PropagandaArquivoBanco> listarPorVersao(int versao) {
        // Table creation runs on a separate connection; if it fails, the error is only logged and
        // the query still runs.
        garantirTabela();
        List<PropagandaArquivoBanco> propagandas = new ArrayList<>();
        try (Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(SQL_LISTAR)) {
            ps.setInt(1, versao);
            try (ResultSet rs = ps.executeQuery()) {
                // Rows arrive sorted by ordem, so list position follows display order.
                while (rs.next()) {
                    propagandas.add(preencher(rs));
                }
            }
        } catch (SQLException e) {
            // On failure the rows read so far are returned, which can be an empty list.
            System.err.println("[VersaoGratuita] Erro ao carregar propagandas do banco: " + e.getMessage());
        }
        return propagandas;
    }

    public void salvarVersao(int versao, List<PropagandaArquivoBanco> propagandas) {
        garantirTabela();
        try (Connection cx = new ConexaoBD().conexao_2) {
            // The connection's original auto-commit mode is saved so the finally block can restore
            // it whether the transaction commits or rolls back.
            boolean autoCommit = cx.getAutoCommit();
            cx.setAutoCommit(false);
            try {
                // Delete then insert in one transaction: readers never see a version half
                // replaced, and an empty or null list commits a version with no rows.
                excluirVersao(cx, versao);
                inserirPropagandas(cx, propagandas);
                cx.commit();
            } catch (SQLException e) {
                // Rollback undoes the delete too, so a failed insert keeps the previous rows; the
                // exception is rethrown so the outer catch logs it.
                cx.rollback();
                throw e;
            } finally {
                cx.setAutoCommit(autoCommit);
            }
        } catch (SQLException e) {
            System.err.println("[VersaoGratuita] Erro ao salvar propagandas no banco: " + e.getMessage());
        }
    }

    private void garantirTabela() {
        try (Connection cx = new ConexaoBD().conexao_2;
                Statement st = cx.createStatement()) {
            st.execute(SQL_CRIAR_TABELA);
            st.execute(SQL_CRIAR_INDEX);
        } catch (SQLException e) {
            System.err.println("[VersaoGratuita] Erro ao garantir tabela de propagandas: " + e.getMessage());
        }
    }

    private void excluirVersao(Connection cx, int versao) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(SQL_EXCLUIR_VERSAO)) {
            ps.setInt(1, versao);
            ps.executeUpdate();
        }
    }

    private void inserirPropagandas(Connection cx, List<PropagandaArquivoBanco> propagandas) throws SQLException {
        if (propagandas == null || propagandas.isEmpty()) {
            return;
        }
        try (PreparedStatement ps = cx.prepareStatement(SQL_INSERIR)) {
            for (PropagandaArquivoBanco propaganda : propagandas) {
                // Each row's versao comes from the item itself, not from the versao argument used
                // for the delete.
                ps.setInt(1, propaganda.getVersao());
                ps.setInt(2, propaganda.getOrdem());
                ps.setString(3, propaganda.getUrl());
                ps.setString(4, propaganda.getNomeArquivo());
                ps.setString(5, propaganda.getTipoMidia());
                ps.setString(6, propaganda.getContentType());
                ps.setBytes(7, propaganda.getConteudo());
                // All rows are queued and sent in one executeBatch round trip.
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    /**
     * Maps one row to a new object; nullable text columns, such as nome_arquivo and content_type,
     * may come back null.
     */
    private PropagandaArquivoBanco preencher(ResultSet rs) throws SQLException {
        PropagandaArquivoBanco propaganda = new PropagandaArquivoBanco();
        propaganda.setVersao(rs.getInt("versao"));
        propaganda.setOrdem(rs.getInt("ordem"));
        propaganda.setUrl(rs.getString("url"));
        propaganda.setNomeArquivo(rs.getString("nome_arquivo"));
        propaganda.setTipoMidia(rs.getString("tipo_midia"));
        propaganda.setContentType(rs.getString("content_type"));
        propaganda.setConteudo(rs.getBytes("conteudo"));
        return propaganda;
    }
}
