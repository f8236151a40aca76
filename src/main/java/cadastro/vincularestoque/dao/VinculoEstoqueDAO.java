/*
 * Reads and writes links between products in tbl_produto (id_referencia points at the main
 * product, quantreferencia holds the ratio) and stock quantities in tbl_controleestoque through
 * JDBC. primeiraNaPesquisa, pegarListaDeModels, deletarItem and devincular each open their own
 * connection from ConexaoBD and close it with try-with-resources. salvarConfiguracaoPrimeiroItem
 * and salvarConfiguracao instead run on a caller-supplied connection, so several updates share one
 * transaction. That connection comes from getConexao with auto-commit off and is finished by
 * commit. Null ids are bound as SQL NULL, and a NULL in "= ?" matches no rows.
 */
package cadastro.vincularestoque.dao;

import cadastro.vincularestoque.model.VinculoEstoqueModel;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class VinculoEstoqueDAO {

    private static final String SQL_EXISTE_REF = "select 1 from tbl_produto where id_referencia = ?";

    /**
     * The inner join leaves out linked products that have no row in tbl_controleestoque.
     */
    private static final String SQL_LISTAR_MODELS =
              "select p.id_produto,\n"
            + "       p.codigobarra,\n"
            + "       p.codigofabricante,\n"
            + "       p.grupoproduto,\n"
            + "       p.caracteristicaproduto,\n"
            + "       p.quantreferencia,\n"
            + "       p.preco,\n"
            + "       e.quantidade\n"
            + "  from tbl_produto p\n"
            + "  join tbl_controleestoque e on e.id_produto = p.id_produto\n"
            + " where p.id_referencia = ?\n";

    /**
     * Unlinks every product pointing at the given reference and resets its ratio to 1.
     */
    private static final String SQL_ZERAR_REF_POR_REF =
            "update tbl_produto set id_referencia = null, quantreferencia = 1 where id_referencia = ?";

    private static final String SQL_ZERAR_REF_POR_ID =
            "update tbl_produto set id_referencia = null, quantreferencia = 1 where id_produto = ?";

    private static final String SQL_ATUALIZAR_PRODUTO =
            "update tbl_produto set quantreferencia = ?, id_referencia = ? where id_produto = ?";

    private static final String SQL_ATUALIZAR_ESTOQUE =
            "update tbl_controleestoque set quantidade = ? where id_produto = ?";

    /**
     * Unlike the two reset statements, this leaves quantreferencia unchanged.
     */
    private static final String SQL_REMOVER_VINCULO =
            "update tbl_produto set id_referencia = null where id_referencia = ?";

    /**
     * These package-private accessors let code in the same package read the SQL text.
     */
    static String sqlExisteRef() {
        return SQL_EXISTE_REF;
    }

    static String sqlListarModels() {
        return SQL_LISTAR_MODELS;
    }

    static String sqlZerarRefPorRef() {
        return SQL_ZERAR_REF_POR_REF;
    }

    static String sqlZerarRefPorId() {
        return SQL_ZERAR_REF_POR_ID;
    }

    static String sqlAtualizarProduto() {
        return SQL_ATUALIZAR_PRODUTO;
    }

    static String sqlAtualizarEstoque() {
        return SQL_ATUALIZAR_ESTOQUE;
    }

    static String sqlRemoverVinculo() {
        return SQL_REMOVER_VINCULO;
    }

    /**
     * setInt takes a primitive, so unboxing a null Integer would throw; null is sent with setNull
     * typed as INTEGER.
     */
    private void setNullableInt(PreparedStatement ps, int index, Integer value) throws Exception {
        if (value == null) {
            ps.setNull(index, java.sql.Types.INTEGER);
        } else {
            ps.setInt(index, value);
        }
    }

    /**
     * Returns true when at least one product has id_referencia equal to the id, meaning the id
     * already acts as a main product. A null id yields false, because "= NULL" is never true.
     */
    public boolean primeiraNaPesquisa(Integer idProdutoReferencia) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(sqlExisteRef())) {

            setNullableInt(ps, 1, idProdutoReferencia);

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }


    /**
     * Builds one model per product linked to idReferencia, reading quantreferencia as the ratio
     * and the joined stock quantity. The list is empty when nothing is linked.
     */
    public List<VinculoEstoqueModel> pegarListaDeModels(Integer idReferencia) throws Exception {
        List<VinculoEstoqueModel> lista = new ArrayList<>();

        try (Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(sqlListarModels())) {

            setNullableInt(ps, 1, idReferencia);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    lista.add(criarModel(
                            rs.getInt("id_produto"),
                            rs.getString("codigobarra"),
                            rs.getString("codigofabricante"),
                            rs.getString("grupoproduto"),
                            rs.getString("caracteristicaproduto"),
                            rs.getBigDecimal("quantreferencia"),
                            rs.getBigDecimal("preco"),
                            rs.getBigDecimal("quantidade")
                    ));
                }
            }
        }
        return lista;
    }

    /**
     * Maps columns to the model: codigofabricante becomes codProduto and grupoproduto becomes
     * produto. A null id leaves the model's default id in place.
     */
    static VinculoEstoqueModel criarModel(
            Integer idProduto,
            String codBarras,
            String codProduto,
            String produto,
            String caracteristica,
            BigDecimal proporcao,
            BigDecimal preco,
            BigDecimal estoque
    ) {
        VinculoEstoqueModel m = new VinculoEstoqueModel();
        if (idProduto != null) {
            m.setIdProduto(idProduto);
        }
        m.setCodBarras(codBarras);
        m.setCodProduto(codProduto);
        m.setProduto(produto);
        m.setCaracteristica(caracteristica);
        m.setProporcao(proporcao);
        m.setPreco(preco);
        m.setEstoque(estoque);
        return m;
    }

    /**
     * The caller owns the returned connection and must commit or roll back, then close it, as
     * VinculoEstoqueService.rotinaSalvar does.
     */
    public Connection getConexao() throws Exception {
        Connection cx = new ConexaoBD().conexao_2;
        cx.setAutoCommit(false);
        return cx;
    }

    public void commit(Connection cx) throws SQLException {
        cx.commit();
    }

    /**
     * Runs inside the caller's transaction and commits nothing. It first unlinks every product
     * pointing at idRef, then clears the reference held by idRefProduto itself. This leaves a
     * clean slate before salvarConfiguracao rewrites the links.
     */
    public void salvarConfiguracaoPrimeiroItem(Connection cx, Integer idRef, Integer idRefProduto) throws Exception {
        try (PreparedStatement ps1 = cx.prepareStatement(sqlZerarRefPorRef());
             PreparedStatement ps2 = cx.prepareStatement(sqlZerarRefPorId())) {

            setNullableInt(ps1, 1, idRef);
            ps1.executeUpdate();

            setNullableInt(ps2, 1, idRefProduto);
            ps2.executeUpdate();
        }
    }

    /**
     * The signature takes stock before ratio, but the SQL binds the ratio first. The product row
     * is updated, then its stock quantity is overwritten with qtdEstoque.
     */
    public void salvarConfiguracao(
            Connection cx,
            Integer idRef,
            Integer idProduto,
            BigDecimal qtdEstoque,
            BigDecimal qtdReferencia
    ) throws Exception {

        try (PreparedStatement psProd = cx.prepareStatement(sqlAtualizarProduto());
             PreparedStatement psEst = cx.prepareStatement(sqlAtualizarEstoque())) {

            psProd.setBigDecimal(1, qtdReferencia);
            setNullableInt(psProd, 2, idRef);
            setNullableInt(psProd, 3, idProduto);
            psProd.executeUpdate();

            psEst.setBigDecimal(1, qtdEstoque);
            setNullableInt(psEst, 2, idProduto);
            psEst.executeUpdate();
        }
    }

    /**
     * Clears id_referencia on every product whose reference equals the given id, keeping their
     * ratios.
     */
    public void deletarItem(Integer idProdutoVinculado) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement(sqlRemoverVinculo())) {

            setNullableInt(ps, 1, idProdutoVinculado);
            ps.executeUpdate();
        }
    }

    /**
     * Uses the model's id for both updates: first all products linked to it lose the link, then
     * its own reference is cleared. Both updates are committed together.
     */
    public void devincular(VinculoEstoqueModel vem) throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {
            cx.setAutoCommit(false);

            try (PreparedStatement ps1 = cx.prepareStatement(sqlZerarRefPorRef());
                    PreparedStatement ps2 = cx.prepareStatement(sqlZerarRefPorId())) {

                setNullableInt(ps1, 1, vem.getIdProduto());
                ps1.executeUpdate();

                setNullableInt(ps2, 1, vem.getIdProduto());
                ps2.executeUpdate();

                cx.commit();

            } catch (SQLException e) {
                // A failed rollback is swallowed so that the original SQLException is the one
                // rethrown.
                try {
                    cx.rollback();
                } catch (SQLException ignored) {
                }
                throw e;
            }
        } catch (SQLException e) {
            // Also catches failures from opening or closing the connection, and wraps them with a
            // message naming the operation.
            throw new Exception("Erro ao desvincular produto: " + e.getMessage(), e);
        }
    }
}
