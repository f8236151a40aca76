/*
 * Reads sub-product execution history from the database through JDBC. One query lists executions
 * in a period, with an optional free-text filter. The other lists the stock movements tied to one
 * execution through its internal note id. Each method gets its connection from novaConexao and
 * closes it, along with the statement and result set, through try-with-resources, returning a
 * plain list of model records.
 */
package cadastro.executarsubproduto.historico.dao;

import cadastro.executarsubproduto.historico.model.HistoricoExecucao;
import cadastro.executarsubproduto.historico.model.HistoricoExecucaoItem;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HistoricoExecucaoSubprodutoDAO {

    /**
     * Both dates are required, since atStartOfDay is called on them. The period is half-open, from
     * the start of inicio up to but excluding the start of the day after fim, so inicio equal to
     * fim covers that whole day.
     */
    public List<HistoricoExecucao> listar(LocalDate inicio, LocalDate fim,
                                          String pesquisa) throws SQLException {
        // The term is normalised once and reused for the empty check and for every LIKE pattern.
        final String termo = normalizarPesquisa(pesquisa);
        // An empty term makes the third placeholder true and disables text filtering. Otherwise a
        // row matches when the term occurs in the configuration name, the employee name, the note
        // id as text, or any linked product's group, characteristic, barcode or manufacturer code.
        // Missing employees show as Funcionário # plus the id, and total_itens counts every stock
        // row sharing the execution's note. Results come newest first, with ties broken by
        // descending execution id.
        final String sql =
                "   SELECT historico.id_execucao,\n" +
                "          historico.executado_em,\n" +
                "          historico.id_notafiscal,\n" +
                "          historico.nome_configuracao,\n" +
                "          historico.quantidade_base,\n" +
                "          historico.id_funcionario,\n" +
                "          COALESCE(funcionario.nome,\n" +
                "                   concat('Funcionário #', historico.id_funcionario)) AS funcionario,\n" +
                "          historico.origem,\n" +
                "          (SELECT count(*)\n" +
                "             FROM tbl_estoque movimento\n" +
                "            WHERE movimento.id_notafiscal = historico.id_notafiscal) AS total_itens\n" +
                "     FROM tbl_subproduto_execucao historico\n" +
                "LEFT JOIN tbl_funcionario funcionario\n" +
                "       ON funcionario.id_funcionario = historico.id_funcionario\n" +
                "    WHERE historico.executado_em >= ?\n" +
                "      AND historico.executado_em < ?\n" +
                "      AND (\n" +
                "          ? = ''\n" +
                "          OR lower(historico.nome_configuracao) LIKE ?\n" +
                "          OR lower(COALESCE(funcionario.nome, '')) LIKE ?\n" +
                "          OR CAST(historico.id_notafiscal AS text) LIKE ?\n" +
                "          OR EXISTS (\n" +
                "              SELECT 1\n" +
                "                FROM tbl_estoque movimento\n" +
                "                JOIN tbl_produto produto\n" +
                "                  ON produto.id_produto = movimento.id_produto\n" +
                "               WHERE movimento.id_notafiscal = historico.id_notafiscal\n" +
                "                 AND (\n" +
                "                     lower(COALESCE(produto.grupoproduto, '')) LIKE ?\n" +
                "                     OR lower(COALESCE(produto.caracteristicaproduto, '')) LIKE ?\n" +
                "                     OR lower(COALESCE(produto.codigobarra, '')) LIKE ?\n" +
                "                     OR lower(COALESCE(produto.codigofabricante, '')) LIKE ?\n" +
                "                 )\n" +
                "          )\n" +
                "      )\n" +
                " ORDER BY historico.executado_em DESC, historico.id_execucao DESC\n";

        List<HistoricoExecucao> historicos = new ArrayList<>();
        try (Connection cx = novaConexao();
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setTimestamp(1, Timestamp.valueOf(inicio.atStartOfDay()));
            ps.setTimestamp(2, Timestamp.valueOf(fim.plusDays(1).atStartOfDay()));
            ps.setString(3, termo);
            // Placeholders 4 to 10 are the seven LIKE conditions, all given the same contains
            // pattern: searching abc binds %abc% to each.
            String curinga = "%" + termo + "%";
            for (int indice = 4; indice <= 10; indice++) {
                ps.setString(indice, curinga);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Under JDBC, getInt yields 0 for a NULL note, employee or count column.
                    historicos.add(new HistoricoExecucao(
                            rs.getLong("id_execucao"),
                            rs.getTimestamp("executado_em").toLocalDateTime(),
                            rs.getInt("id_notafiscal"),
                            rs.getString("nome_configuracao"),
                            rs.getBigDecimal("quantidade_base"),
                            rs.getInt("id_funcionario"),
                            rs.getString("funcionario"),
                            rs.getString("origem"),
                            rs.getInt("total_itens")));
                }
            }
        }
        return historicos;
    }

    /**
     * Joins the execution to its stock rows by note id and then to products. These are inner
     * joins, so an unknown execution id, or movements whose product row is missing, give no rows.
     * The result can be empty but never null, and rows follow stock id order.
     */
    public List<HistoricoExecucaoItem> listarItens(long idExecucao) throws SQLException {
        // Function code 1 reads as Entrada and 2 as Saída, while any other code reads as Operação
        // followed by the code. A NULL unit value counts as zero, so custo_total is quantity times
        // value (2.5 × 4.00 gives 10), and a NULL quantity gives a NULL total.
        final String sql =
                "  SELECT produto.id_produto,\n" +
                "         CASE movimento.funcao\n" +
                "             WHEN 1 THEN 'Entrada'\n" +
                "             WHEN 2 THEN 'Saída'\n" +
                "             ELSE concat('Operação ', movimento.funcao)\n" +
                "         END AS operacao,\n" +
                "         movimento.quantidade,\n" +
                "         COALESCE(movimento.valor, 0) AS custo_unitario,\n" +
                "         movimento.quantidade * COALESCE(movimento.valor, 0) AS custo_total,\n" +
                "         produto.codigobarra,\n" +
                "         produto.codigofabricante,\n" +
                "         produto.grupoproduto,\n" +
                "         produto.caracteristicaproduto\n" +
                "    FROM tbl_subproduto_execucao historico\n" +
                "    JOIN tbl_estoque movimento\n" +
                "      ON movimento.id_notafiscal = historico.id_notafiscal\n" +
                "    JOIN tbl_produto produto\n" +
                "      ON produto.id_produto = movimento.id_produto\n" +
                "   WHERE historico.id_execucao = ?\n" +
                "ORDER BY movimento.id_estoque\n";

        List<HistoricoExecucaoItem> itens = new ArrayList<>();
        try (Connection cx = novaConexao();
             PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setLong(1, idExecucao);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    BigDecimal custoUnitario = rs.getBigDecimal("custo_unitario");
                    itens.add(new HistoricoExecucaoItem(
                            rs.getInt("id_produto"),
                            rs.getString("operacao"),
                            rs.getBigDecimal("quantidade"),
                            custoUnitario,
                            rs.getBigDecimal("custo_total"),
                            rs.getString("codigobarra"),
                            rs.getString("codigofabricante"),
                            rs.getString("grupoproduto"),
                            rs.getString("caracteristicaproduto")));
                }
            }
        }
        return itens;
    }

    /**
     * A new ConexaoBD is built on every call and its conexao_2 field is used. A null or already
     * closed connection fails here with a SQLException rather than later inside prepareStatement.
     * The caller owns and closes the returned connection.
     */
    private Connection novaConexao() throws SQLException {
        Connection cx = new ConexaoBD().conexao_2;
        if (cx == null || cx.isClosed()) {
            throw new SQLException("Não foi possível abrir a conexão com o banco de dados.");
        }
        return cx;
    }

    /**
     * Null becomes empty text; otherwise the term is trimmed and lowercased with Locale.ROOT, so
     * the result does not vary with the default locale. For example, ' Filtro ' becomes filtro,
     * matching the lower() applied to the compared columns in SQL.
     */
    private String normalizarPesquisa(String pesquisa) {
        return pesquisa == null ? "" : pesquisa.trim().toLowerCase(Locale.ROOT);
    }
}
