/*
 * Reads and edits a supplier's detail data with SQL: the products linked to it, its entry invoices
 * and their items, plus updates and deletes on the link rows. Every method opens its own
 * connection from ConexaoBD in a try-with-resources block, binds parameters to a PreparedStatement
 * and maps each row into a model object. A supplier-product link is one tbl_distribuidor row; its
 * id_distribuidor, returned by carregarProdutoFornecedor, is the key the update and delete methods
 * take. Any SQL error propagates to the caller unchanged.
 */
package cadastro.fornecedor.dao;

import norvotor.ui.metodos.Datas;

import cadastro.fornecedor.model.NotaEntrada;
import cadastro.fornecedor.model.NotaProdutoEntrada;
import cadastro.fornecedor.model.ProdutoFornecedor;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class DetalheFornecedorDAO {
    /**
     * The inner joins drop any link whose product has no tbl_produto or tbl_controleestoque row,
     * and rows come sorted by grupoproduto; an unknown supplier yields an empty list.
     */
    public List<ProdutoFornecedor> carregarProdutoFornecedor(int idFornecedor) throws Exception {
        List<ProdutoFornecedor> lista = new ArrayList<>();
        String SQL = """
                SELECT custoultimacompra,dataultimacompra,codigofornecedor,
                 id_distribuidor,codigobarra,grupoproduto,proporcao
                FROM tbl_distribuidor
                INNER JOIN tbl_produto
                    ON tbl_produto.id_produto = tbl_distribuidor.id_produto
                INNER JOIN tbl_controleestoque
                    ON tbl_controleestoque.id_produto = tbl_distribuidor.id_produto
                WHERE tbl_distribuidor.id_fornecedor = ?
                ORDER BY grupoproduto
                """;

        // The connection closes when the block ends, whether the loop finishes or a query throws.
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement(SQL);

            ps.setInt(1, idFornecedor);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                ProdutoFornecedor item = new ProdutoFornecedor();
                item.setCodFornecedor(rs.getString("codigofornecedor"));
                item.setCodBarras(rs.getString("codigobarra"));
                item.setProduto(rs.getString("grupoproduto"));
                BigDecimal proporcao = rs.getBigDecimal("proporcao");
                BigDecimal ultimoCusto = rs.getBigDecimal("custoultimacompra");
                Date dataUltimaCompra = rs.getDate("dataultimacompra");
                // toPlainString keeps the numbers out of scientific notation, e.g. a stored 1.5E+2
                // becomes "150"; a null column stays null rather than turning into text.
                item.setProporcao(proporcao != null ? proporcao.toPlainString() : null);
                item.setUltimoCusto(ultimoCusto != null ? ultimoCusto.toPlainString() : null);
                item.setUltimaCompra(dataUltimaCompra != null ? dataUltimaCompra.toLocalDate() : null);
                item.setId(rs.getInt("id_distribuidor"));
                lista.add(item);
            }
        }

        return lista;
    }

    /**
     * Returns the supplier's invoices whose datahora lies between the two bounds, both inclusive,
     * newest first, leaving out any invoice that has a row in tbl_estorno_entrada_estoque.
     */
    public List<NotaEntrada> carregarNotasFornecedor(int idFornecedor, LocalDate dataInicial, LocalDate dataFinal) throws Exception {
        List<NotaEntrada> lista = new ArrayList<>();
        String SQL = """
                SELECT *
                FROM tbl_notafiscal nf
                WHERE (datahora >= ? AND datahora <= ?)
                  AND id_fornecedor = ?
                  AND NOT EXISTS (
                      SELECT 1
                      FROM tbl_estorno_entrada_estoque estorno_entrada
                      WHERE estorno_entrada.id_notafiscal = nf.id_notafiscal
                  )
                ORDER BY datahora DESC
                """;

        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement(SQL);

            // Date.valueOf throws NullPointerException on a null LocalDate, so both dates are
            // required.
            ps.setTimestamp(1, Datas.dataHoraInicial(Date.valueOf(dataInicial)));
            ps.setTimestamp(2, Datas.dataHoraFinal(Date.valueOf(dataFinal)));
            ps.setInt(3, idFornecedor);

            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                NotaEntrada item = new NotaEntrada();
                item.setNota(rs.getString("notafiscal"));
                // The list shows the entry moment through dataHoraView, while the emission date
                // goes through dataView.
                item.setEntrada(Datas.dataHoraView(rs.getTimestamp("datahora")));
                item.setData(Datas.dataView(rs.getTimestamp("dataemissao")));
                item.setValor(rs.getBigDecimal("valornota"));
                item.setId(rs.getInt("id_notafiscal"));
                lista.add(item);
            }
        }

        return lista;
    }

    /**
     * Returns null when no invoice has that id; otherwise it fills number, value, emission date
     * and entry date, the latter read with getDate and formatted through dataView.
     */
    public NotaEntrada buscarCabecalhoNota(int idNota) throws Exception {
        String SQL = """
                SELECT *
                FROM tbl_notafiscal
                WHERE id_notafiscal = ?
                """;

        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement(SQL);

            ps.setInt(1, idNota);
            ResultSet rs = ps.executeQuery();

            if (!rs.next()) {
                return null;
            }

            NotaEntrada nota = new NotaEntrada();
            nota.setNota(rs.getString("notafiscal"));
            nota.setValor(rs.getBigDecimal("valornota"));
            nota.setData(Datas.dataView(rs.getDate("dataemissao")));
            nota.setEntrada(Datas.dataView(rs.getDate("datahora")));
            return nota;
        }
    }

    /**
     * custototal is computed in SQL as quantidade times valor, e.g. 3 units at 2.50 give 7.50. The
     * scalar subquery looks up the supplier code on the link between the invoice's supplier and
     * the product, and yields null when no such link exists.
     */
    public List<NotaProdutoEntrada> carregarProdutosNota(int idNota) throws Exception {
        List<NotaProdutoEntrada> lista = new ArrayList<>();
        String SQL = """
                SELECT
                codigobarra,grupoproduto,quantidade,
                valor,quantidade * valor AS custototal,
                (
                SELECT codigofornecedor
                FROM tbl_distribuidor
                WHERE tbl_distribuidor.id_fornecedor = tbl_estoque.id_fornecedor
                  AND id_produto = tbl_produto.id_produto
                ) AS codfornecedor
                FROM tbl_estoque
                INNER JOIN tbl_produto
                    ON tbl_produto.id_produto = tbl_estoque.id_produto
                WHERE id_notafiscal = ?
                """;

        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement(SQL);

            ps.setInt(1, idNota);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                NotaProdutoEntrada item = new NotaProdutoEntrada();
                item.setCodFornecedor(rs.getString("codfornecedor"));
                item.setCodBarras(rs.getString("codigobarra"));
                item.setProduto(rs.getString("grupoproduto"));
                item.setQuantidade(rs.getBigDecimal("quantidade"));
                item.setCustoUnitario(rs.getBigDecimal("valor"));
                item.setCustoTotal(rs.getBigDecimal("custototal"));
                lista.add(item);
            }
        }

        return lista;
    }

    /**
     * Stores the proportion exactly as passed; DetalheFornecedorService swaps null or non-positive
     * values for 1 before calling.
     */
    public void atualizarProporcao(int idDistribuidor, BigDecimal proporcao) throws Exception {
        String SQL = """
                UPDATE tbl_distribuidor
                SET proporcao = ?
                WHERE id_distribuidor = ?
                """;

        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement(SQL);

            ps.setBigDecimal(1, proporcao);
            ps.setInt(2, idDistribuidor);
            ps.execute();
        }
    }

    /**
     * Throws an Exception carrying the duplicate-code message when any link row of this supplier
     * matches the code; it returns normally when none matches.
     */
    public void validarCodigoFornecedorDuplicado(int idFornecedor, String codigoFornecedor) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {
            // The query text comes from sqlCodigoFornecedorDuplicado, which binds the supplier id
            // first and the code second.
            PreparedStatement ps = cx.prepareStatement(sqlCodigoFornecedorDuplicado());

            ps.setInt(1, idFornecedor);
            ps.setString(2, codigoFornecedor);
            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                throw new Exception("Duplicidade no código do fornecedor");
            }
        }
    }

    static String sqlCodigoFornecedorDuplicado() {
        return """
                SELECT 1
                FROM tbl_distribuidor
                WHERE id_fornecedor = ?
                  AND codigonf = ?
                """;
    }

    /**
     * The same code is written to both codigofornecedor and codigonf, so the duplicate check,
     * which reads codigonf, sees the new value afterwards.
     */
    public void atualizarCodigoFornecedor(int idDistribuidor, String novoCodigo) throws Exception {
        String SQL = """
                UPDATE tbl_distribuidor
                SET codigofornecedor = ?,
                codigonf = ?
                WHERE id_distribuidor = ?
                """;

        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement(SQL);

            ps.setString(1, novoCodigo);
            ps.setString(2, novoCodigo);
            ps.setInt(3, idDistribuidor);
            ps.execute();
        }
    }

    /**
     * Removes only the tbl_distribuidor link row identified by the id.
     */
    public void desvincularProdutoFornecedor(int idDistribuidor) throws Exception {
        String SQL = """
                DELETE FROM tbl_distribuidor
                WHERE id_distribuidor = ?
                """;

        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement(SQL);

            ps.setInt(1, idDistribuidor);
            ps.execute();
        }
    }
}
