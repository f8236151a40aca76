package financeiro.relatorioordemcompra.dao;

import conexao.ConexaoBD;

import financeiro.relatorioordemcompra.model.OrdemCompraDetalhesItemModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the product items of a purchase order.
 */
public class OrdemCompraDAO {

    /**
     * Carrega os itens de uma ordem de compra.
     *
     * @param idOrdem Id
     * @return lista de itens da ordem de compra
     * @throws SQLException se algum erro acontecer
     * durante a consulta
     */
    public List<OrdemCompraDetalhesItemModel>
    listarItens(int idOrdem)
            throws SQLException {

        // This overload opens its own connection and closes it on return. The overload taking a
        // connection leaves it open for the caller.
        try (Connection cx =
                     new ConexaoBD().conexao_2) {
            return listarItens(cx, idOrdem);
        }
    }

    /**
     * Carrega os itens de uma ordem de compra.
     *
     * @param cx conexão
     * @param idOrdem Id
     * @return lista de itens da ordem de compra
     * @throws SQLException se algum erro acontecer
     * durante a consulta
     */
    public List<OrdemCompraDetalhesItemModel>
    listarItens(
            Connection cx,
            int idOrdem)
            throws SQLException {

        List<OrdemCompraDetalhesItemModel> lista =
                new ArrayList<>();

        // The inner join drops items whose product row is missing from tbl_produto.
        PreparedStatement ps =
                cx.prepareStatement("""
                        SELECT *
                        FROM tbl_produtoordemcompra
                        INNER JOIN tbl_produto
                            ON tbl_produto.id_produto = tbl_produtoordemcompra.id_produto
                        WHERE id_ordemcompra = ?
                        """);

        ps.setInt(1, idOrdem);

        ResultSet rs = ps.executeQuery();

        // An order with no matching items yields an empty list, not null.
        while (rs.next()) {

            OrdemCompraDetalhesItemModel item =
                    new OrdemCompraDetalhesItemModel();

            item.setCodBarras(
                    rs.getString("codigobarra"));

            item.setCodProduto(
                    rs.getString("codigofabricante"));

            // The product text is read from the "grupoproduto" column of the joined row.
            item.setProduto(
                    rs.getString("grupoproduto"));

            item.setQuantidade(
                    rs.getBigDecimal("quantidade"));

            item.setValor(
                    rs.getBigDecimal("custofornecedor"));

            item.setValorTotal(
                    rs.getBigDecimal("custototal"));

            lista.add(item);
        }

        return lista;
    }
}
