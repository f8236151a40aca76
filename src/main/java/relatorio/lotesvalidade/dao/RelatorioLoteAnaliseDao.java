/*
 * Loads the lot-review panel: one row per active lot with a non-zero balance, for products with
 * estatistica = 1 and lot control = 1. It also emits a single row with empty lot fields for a
 * product that has non-zero global stock but no such lot. For example, a product with stock 5 and
 * no qualifying lot gives one row with a null id_lote, while a product with stock 0 and two
 * qualifying lots gives two rows. Each row is mapped to a RelatorioLoteAnaliseObjeto, with missing
 * numbers read as zero and timestamps turned into LocalDateTime.
 */
package relatorio.lotesvalidade.dao;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import relatorio.lotesvalidade.model.RelatorioLoteAnaliseObjeto;

/**
 * Consulta somente leitura para análise de produtos com controle de lote.
 *
 * <p>Esta classe não insere, atualiza, apaga, desativa ou corrige dados; apenas
 * organiza o resultado para a tela de revisão.</p>
 */
public class RelatorioLoteAnaliseDao {

    /** Traz somente produtos marcados para controle de lote com estoque ou lote ativo. */
    static final String SQL_PAINEL = """
            WITH saldo_lotes AS (
                SELECT id_produto,
                       COALESCE(SUM(CASE WHEN status = 1
                                         THEN COALESCE(quant, 0)
                                         ELSE 0 END), 0) AS total_lotes_ativos
                  FROM tbl_lote
                 GROUP BY id_produto
            )
            SELECT p.id_produto,
                   p.codigobarra,
                   p.grupoproduto,
                   COALESCE(c.categoria, '') AS categoria,
                   COALESCE(p.lote, 0) AS controla_lote,
                   COALESCE(ce.quantidade, 0) AS estoque_global,
                   COALESCE(sl.total_lotes_ativos, 0) AS total_lotes_ativos,
                   l.id_lote,
                   l.lote,
                   COALESCE(l.quantidade, 0) AS quantidade_inicial,
                   COALESCE(l.quant, 0) AS saldo_lote,
                   COALESCE(l.status, 0) AS status_lote,
                   l.fabricacao,
                   l.validade,
                   COALESCE(f.fantasia, '') AS fornecedor,
                   COALESCE(n.notafiscal, '') AS nota_fiscal
              FROM tbl_produto p
              JOIN tbl_controleestoque ce ON ce.id_produto = p.id_produto
              LEFT JOIN saldo_lotes sl ON sl.id_produto = p.id_produto
              LEFT JOIN tbl_lote l
                     ON l.id_produto = p.id_produto
                    AND l.status = 1
                    AND COALESCE(l.quant, 0) <> 0
              LEFT JOIN tbl_notafiscal n ON n.id_notafiscal = l.id_notafiscal
              LEFT JOIN tbl_fornecedorpj f ON f.id_fornecedorpj = n.id_fornecedor
              LEFT JOIN tbl_categoria c ON c.id_categoria = p.id_categoria
             WHERE p.estatistica = 1
               AND COALESCE(p.lote, 0) = 1
               AND (COALESCE(ce.quantidade, 0) <> 0 OR l.id_lote IS NOT NULL)
             ORDER BY p.grupoproduto, l.validade NULLS FIRST, l.id_lote
            """;

    /**
     * Takes conexao_2 from a new ConexaoBD and closes it after delegating, so each call opens and
     * releases its own connection.
     */
    public List<RelatorioLoteAnaliseObjeto> carregarPainel() throws SQLException {
        try (Connection conexao = new ConexaoBD().conexao_2) {
            return carregarPainel(conexao);
        }
    }

    /**
     * Runs SQL_PAINEL with no parameters and keeps the rows in the query's order (product group,
     * then earliest validity with nulls first). The result is an empty list when nothing
     * qualifies. The caller keeps ownership of the connection, which is not closed here.
     */
    public List<RelatorioLoteAnaliseObjeto> carregarPainel(Connection conexao) throws SQLException {
        List<RelatorioLoteAnaliseObjeto> itens = new ArrayList<>();
        try (PreparedStatement ps = conexao.prepareStatement(SQL_PAINEL);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                itens.add(mapear(rs));
            }
        }
        return itens;
    }

    private RelatorioLoteAnaliseObjeto mapear(ResultSet rs) throws SQLException {
        RelatorioLoteAnaliseObjeto item = new RelatorioLoteAnaliseObjeto();
        item.setIdProduto(rs.getInt("id_produto"));
        item.setCodigoBarra(rs.getString("codigobarra"));
        item.setGrupoProduto(rs.getString("grupoproduto"));
        item.setCategoria(rs.getString("categoria"));
        item.setControlaLote(rs.getInt("controla_lote"));
        item.setEstoqueGlobal(valor(rs, "estoque_global"));
        item.setTotalLotesAtivos(valor(rs, "total_lotes_ativos"));
        // id_lote is null when the LEFT JOIN found no active lot with a balance. getObject keeps
        // that null, whereas getInt would turn it into 0 and look like a real lot.
        Object idLote = rs.getObject("id_lote");
        item.setIdLote(idLote == null ? null : idLote.toString());
        item.setLote(rs.getString("lote"));
        item.setQuantidade(valor(rs, "quantidade_inicial"));
        item.setQuant(valor(rs, "saldo_lote"));
        // The query coalesces status_lote, so it reads 0 for a row without a lot.
        item.setStatusLote(rs.getInt("status_lote"));
        item.setFabricacao(dataHora(rs.getTimestamp("fabricacao")));
        item.setValidade(dataHora(rs.getTimestamp("validade")));
        item.setFornecedor(rs.getString("fornecedor"));
        item.setNotaFiscal(rs.getString("nota_fiscal"));
        return item;
    }

    /**
     * Turns a SQL NULL into BigDecimal.ZERO, so the model never receives a null amount even if a
     * column escapes COALESCE.
     */
    private BigDecimal valor(ResultSet rs, String coluna) throws SQLException {
        BigDecimal valor = rs.getBigDecimal(coluna);
        return valor == null ? BigDecimal.ZERO : valor;
    }

    /**
     * A null timestamp, such as on a row with no lot, stays null instead of raising an error.
     */
    private LocalDateTime dataHora(Timestamp valor) {
        return valor == null ? null : valor.toLocalDateTime();
    }
}
