/*
 * Reads and updates supplier and product purchase data through SQL on tbl_fornecedorpj,
 * tbl_produto and tbl_distribuidor. listarFornecedores supplies supplier trade names, and
 * buscarIdFornecedor turns one of those names back into its id by matching the same fantasia
 * column. The two update methods change existing rows only and insert nothing.
 */
package financeiro.produto.dao;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Each method opens its own connection from ConexaoBD().conexao_2, which try-with-resources closes
 * on exit. Errors are printed; the reads swallow them, so callers see an empty list or null, and
 * the updates rethrow them to the caller.
 */
public class ProdutoCompraDAO {

    // LISTAR FORNECEDORES
    public List<String> listarFornecedores() {
        List<String> lista = new ArrayList<>();

        // Only suppliers with an id above 300000 and a non-null trade name are returned, sorted
        // alphabetically by the database.
        String sql = """
                SELECT fantasia
                FROM tbl_fornecedorpj
                WHERE id_fornecedorpj > 300000
                  AND fantasia IS NOT NULL
                ORDER BY fantasia
                """;

        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                // Duplicate trade names are not merged, so each appears once per matching row.
                lista.add(rs.getString("fantasia"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // If reading fails partway, the list still holds the names read before the error; it is
        // not cleared.
        return lista;
    }

    // ATUALIZAR PRODUTO (tbl_produto)
    public void atualizarProduto(
            int idProduto,
            BigDecimal estMin,
            BigDecimal estMax,
            int idFornecedor
    ) throws Exception {

        String sql = """
                UPDATE tbl_produto
                SET estmin = ?,
                    estmax = ?,
                    id_fornecedor = ?
                WHERE id_produto = ?
                """;

        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement(sql);

            ps.setBigDecimal(1, estMin);
            ps.setBigDecimal(2, estMax);
            ps.setInt(3, idFornecedor);
            ps.setInt(4, idProduto);

            // The affected row count is ignored, so an idProduto that matches no row changes
            // nothing and still returns normally.
            ps.executeUpdate();

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    // ATUALIZAR CUSTO COMPRA (tbl_distribuidor)
    public void atualizarCustoFornecedor(
            int idFornecedor,
            int idProduto,
            BigDecimal custo
    ) throws Exception {

        // valorsalvo takes the database clock through NOW(), not a Java time. The row for the
        // supplier and product pair must already exist, because nothing is inserted when it is
        // missing.
        String sql = """
                UPDATE tbl_distribuidor
                SET custocompra = ?,
                    valorsalvo = NOW()
                WHERE id_fornecedor = ?
                  AND id_produto = ?
                """;

        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement(sql);

            ps.setBigDecimal(1, custo);
            ps.setInt(2, idFornecedor);
            ps.setInt(3, idProduto);

            ps.executeUpdate();

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    // BUSCAR ID DO FORNECEDOR PELO NOME
    public Integer buscarIdFornecedor(String fornecedor) {

        // A null or blank name returns null before any connection is opened.
        if (fornecedor == null || fornecedor.isBlank()) return null;

        String sql = """
                SELECT id_fornecedorpj
                FROM tbl_fornecedorpj
                WHERE fantasia = ?
                """;

        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement(sql);

            ps.setString(1, fornecedor);

            ResultSet rs = ps.executeQuery();

            // Only the first matching row is used. With no ORDER BY, which id wins when two
            // suppliers share a trade name depends on the database.
            if (rs.next()) {
                return rs.getInt("id_fornecedorpj");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null stands for both "no supplier with that name" and "query failed", so callers cannot
        // tell the two apart.
        return null;
    }
}
