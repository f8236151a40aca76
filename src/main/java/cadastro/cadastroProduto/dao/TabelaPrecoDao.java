/*
 * Manages product price tables in PostgreSQL: the default table tbl_preco plus any number of
 * tbl_preco_<slug> tables, one per named price list. tabelaPorNomeExibicao turns a display name
 * into a table name and nomeExibicao turns it back into a readable label. Saving goes through
 * salvarPrecos, which routes default prices to PrecoProdutoPadrao and, for each other table,
 * creates it if missing, seeds it from tbl_preco, then updates or inserts the product's row. Table
 * names cannot be bound as parameters, so every one that reaches SQL text first passes tabelaSql's
 * pattern check.
 */
package cadastro.cadastroProduto.dao;

import cadastro.cadastroProduto.model.TabelaPrecoItem;
import cadastro.cadastroProduto.service.ProdutoMapper;

import conexao.ConexaoBD;

import core.produto.PrecoProdutoPadrao;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public class TabelaPrecoDao {

    public static final String TABELA_PADRAO = "tbl_preco";
    private static final String PREFIXO_TABELA_PRECO = "tbl_preco_";

    /**
     * Returns the default table first and the rest alphabetically; tbl_preco is added at the front
     * even when the catalog does not list it.
     */
    public List<String> listarTabelasPreco() throws SQLException {
        String sql = """
            SELECT tablename
            FROM pg_catalog.pg_tables
            WHERE schemaname = 'public'
              AND (tablename = 'tbl_preco' OR tablename LIKE 'tbl_preco_%')
            ORDER BY
                CASE WHEN tablename = 'tbl_preco' THEN 0 ELSE 1 END,
                tablename
            """;

        List<String> tabelas = new ArrayList<>();
        ConexaoBD banco = new ConexaoBD();

        try (
                PreparedStatement ps = banco.conexao_2.prepareStatement(sql);
                ResultSet rs = ps.executeQuery()
        ) {
            while (rs.next()) {
                String tabela = rs.getString("tablename");

                // In LIKE the underscore matches any character, so the query can return names such
                // as tbl_precoX; this regex check drops them.
                if (nomeTabelaValido(tabela)) {
                    tabelas.add(tabela);
                }
            }

        } finally {
            fechar(banco);
        }

        if (!tabelas.contains(TABELA_PADRAO)) {
            tabelas.add(0, TABELA_PADRAO);
        }

        return tabelas;
    }

    /**
     * Returns empty for a null id, for no matching row, or for a row whose preco is NULL; LIMIT 1
     * takes one row even if the table lacks the unique constraint.
     */
    public Optional<BigDecimal> buscarPreco(String tabela, Integer idProduto) throws SQLException {
        if (idProduto == null) {
            return Optional.empty();
        }

        String sql = "SELECT preco FROM " + tabelaSql(tabela) + " WHERE id_produto = ? LIMIT 1";
        ConexaoBD banco = new ConexaoBD();

        try (PreparedStatement ps = banco.conexao_2.prepareStatement(sql)) {
            ps.setInt(1, idProduto);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return Optional.ofNullable(rs.getBigDecimal("preco"));
                }
            }

        } finally {
            fechar(banco);
        }

        return Optional.empty();
    }

    /**
     * Opens its own connection and runs all items in one transaction, so a failure on any item
     * undoes the items already written.
     */
    public void salvarPrecos(Integer idProduto, List<TabelaPrecoItem> itens) throws SQLException {
        if (idProduto == null) {
            throw new SQLException("Produto sem ID para salvar tabelas de preco.");
        }

        ConexaoBD banco = new ConexaoBD();
        Connection cx = banco.conexao_2;

        try {
            cx.setAutoCommit(false);
            salvarPrecos(cx, idProduto, itens);
            cx.commit();

        } catch (Exception e) {
            rollback(cx);

            // Non-SQL failures, such as the IllegalArgumentException from a bad table name, are
            // wrapped so callers handle a single exception type.
            if (e instanceof SQLException sqlException) {
                throw sqlException;
            }

            throw new SQLException(e);

        } finally {
            fechar(banco);
        }
    }

    /**
     * Runs on the caller's connection and leaves commit and rollback to the caller. Null items and
     * blank names are skipped, and a null list saves nothing.
     */
    public void salvarPrecos(Connection cx, Integer idProduto, List<TabelaPrecoItem> itens) throws SQLException {
        if (cx == null) {
            throw new SQLException("Conexao indisponivel para salvar tabelas de preco.");
        }

        if (idProduto == null) {
            throw new SQLException("Produto sem ID para salvar tabelas de preco.");
        }

        if (itens == null) {
            return;
        }

        for (TabelaPrecoItem item : itens) {
            if (item == null) {
                continue;
            }

            String nome = item.getNome() == null ? "" : item.getNome().trim();
            if (nome.isBlank()) {
                continue;
            }

            String tabela = item.isPadrao()
                    ? TABELA_PADRAO
                    : tabelaPorNomeExibicao(nome);
            BigDecimal preco = ProdutoMapper.retornarValor(item.getPreco());

            // A non-default item whose name slugs to "padrao" (for example "Padrão") also ends up
            // here.
            if (TABELA_PADRAO.equals(tabela)) {
                PrecoProdutoPadrao.garantir(cx, idProduto, preco);
                continue;
            }

            // Create, then seed, then upsert: the seed copies the default prices of products the
            // new table lacks, and the upsert then overwrites this product's row with the given
            // price.
            criarTabelaPreco(cx, tabela);
            copiarRegistrosPadrao(cx, tabela, nome);
            atualizarOuInserirPreco(cx, tabela, idProduto, nome, preco);
        }
    }

    /**
     * Example: "Preço Atacado!" becomes "Preco Atacado!" after removing accents, "preco_atacado_"
     * after lowercasing and replacing runs of other characters with "_", and "preco_atacado" after
     * trimming the underscores. The result is "tbl_preco_preco_atacado".
     */
    public String tabelaPorNomeExibicao(String nome) {
        String nomeNormalizado = Normalizer.normalize(nome == null ? "" : nome.trim(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        String slug = nomeNormalizado
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "_")
                .replaceAll("^_+|_+$", "");

        if (slug.isBlank()) {
            throw new IllegalArgumentException("Informe o nome da tabela de preco.");
        }

        if ("padrao".equals(slug)) {
            return TABELA_PADRAO;
        }

        return PREFIXO_TABELA_PRECO + slug;
    }

    /**
     * Inverts the slug only loosely, because accents are already gone: "tbl_preco_preco_atacado"
     * gives "Preco Atacado". If nothing remains after the prefix, the raw table name is returned.
     */
    public String nomeExibicao(String tabela) {
        if (TABELA_PADRAO.equals(tabela)) {
            return "Padrão";
        }

        String nome = tabela;

        if (nome.startsWith(PREFIXO_TABELA_PRECO)) {
            nome = nome.substring(PREFIXO_TABELA_PRECO.length());
        }

        nome = nome.replace('_', ' ').trim();
        if (nome.isEmpty()) {
            return tabela;
        }

        // Trimming first means the split yields no empty leading part, so substring(0, 1) always
        // has a character. Runs of spaces from repeated underscores collapse into one separator.
        String[] partes = nome.split("\\s+");
        StringBuilder exibicao = new StringBuilder();

        for (String parte : partes) {
            if (exibicao.length() > 0) {
                exibicao.append(' ');
            }

            exibicao.append(parte.substring(0, 1).toUpperCase(Locale.ROOT));

            if (parte.length() > 1) {
                exibicao.append(parte.substring(1));
            }
        }

        return exibicao.toString();
    }

    private void criarTabelaPreco(Connection cx, String tabela) throws SQLException {
        // IF NOT EXISTS lets this run on every save. The UNIQUE on id_produto keeps one price per
        // product, which the update-then-insert below relies on.
        String sql = """
            CREATE TABLE IF NOT EXISTS %s (
                id_preco bigserial NOT NULL,
                id_produto integer NOT NULL,
                nome character varying NOT NULL,
                preco numeric(10,2) NOT NULL DEFAULT 0.00,
                status integer DEFAULT 1,
                datahora timestamp without time zone DEFAULT now(),
                CONSTRAINT %s_pkey PRIMARY KEY (id_preco),
                CONSTRAINT %s_id_produto_uk UNIQUE (id_produto),
                CONSTRAINT %s_id_produto_fk FOREIGN KEY (id_produto)
                    REFERENCES public.tbl_produto (id_produto)
                    ON UPDATE NO ACTION
                    ON DELETE NO ACTION
            )
            """.formatted(tabelaSql(tabela), tabela, tabela, tabela);

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.executeUpdate();
        }
    }

    private void copiarRegistrosPadrao(Connection cx, String tabela, String nome) throws SQLException {
        // NOT EXISTS copies only products not yet present, so repeated calls neither duplicate
        // rows nor overwrite edited prices. Every copied row gets the display name bound as the
        // parameter.
        String sql = """
            INSERT INTO %s (id_produto, nome, preco, status, datahora)
            SELECT id_produto, ?, preco, COALESCE(status, 1), now()
            FROM public.tbl_preco origem
            WHERE NOT EXISTS (
                SELECT 1
                FROM %s destino
                WHERE destino.id_produto = origem.id_produto
            )
            """.formatted(tabelaSql(tabela), tabelaSql(tabela));

        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, nome);
            ps.executeUpdate();
        }
    }

    private void atualizarOuInserirPreco(Connection cx, String tabela, Integer idProduto, String nome, BigDecimal preco)
            throws SQLException {
        String update = "UPDATE "
                + tabelaSql(tabela)
                + " SET nome = ?, preco = ?, status = 1, datahora = now() WHERE id_produto = ?";

        try (PreparedStatement ps = cx.prepareStatement(update)) {
            ps.setString(1, nome);
            ps.setBigDecimal(2, preco);
            ps.setInt(3, idProduto);

            // A count above zero means the row existed; otherwise the product is new to this table
            // and is inserted.
            if (ps.executeUpdate() > 0) {
                return;
            }
        }

        String insert = "INSERT INTO "
                + tabelaSql(tabela)
                + " (id_produto, nome, preco, status, datahora) VALUES (?, ?, ?, 1, now())";

        try (PreparedStatement ps = cx.prepareStatement(insert)) {
            ps.setInt(1, idProduto);
            ps.setString(2, nome);
            ps.setBigDecimal(3, preco);
            ps.executeUpdate();
        }
    }

    private String tabelaSql(String tabela) {
        if (!nomeTabelaValido(tabela)) {
            throw new IllegalArgumentException("Tabela de preco invalida: " + tabela);
        }

        return "public." + tabela;
    }

    private boolean nomeTabelaValido(String tabela) {
        // Allows only lowercase letters, digits and underscores after the prefix; nomeExibicao's
        // output, for instance, would fail this check.
        return tabela != null && tabela.matches("tbl_preco(_[a-z0-9_]+)?");
    }

    /**
     * Errors during rollback are swallowed so the exception that caused the rollback is the one
     * that propagates.
     */
    private void rollback(Connection cx) {
        try {
            if (cx != null && !cx.isClosed()) {
                cx.rollback();
            }
        } catch (SQLException ignored) {
        }
    }

    private void fechar(ConexaoBD banco) {
        try {
            if (banco != null) {
                banco.close();
            }
        } catch (Exception ignored) {
        }
    }
}
