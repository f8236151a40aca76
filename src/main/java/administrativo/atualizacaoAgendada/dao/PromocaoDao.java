/*
 * Schedules price promotions stored in tbl_precopromocao. Status moves from 0 (pending) to 1
 * (active) to 2 (finished). The two find methods return promotions whose start or end date has
 * been reached. ativarPromocao writes the promotional price to tbl_produto, and finalizarPromocao
 * writes the original price back. Each promotion's status change and price write are committed
 * together in one transaction.
 */
package administrativo.atualizacaoAgendada.dao;

import administrativo.atualizacaoAgendada.model.PromocaoModel;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class PromocaoDao {
    /**
     * The comparison with CURRENT_DATE is inclusive, so promotions whose date passed while nothing
     * ran are still picked up.
     */
    private static final String SQL_BUSCAR_PROMOCOES_ATIVAR = """
            SELECT id_produto, id_promocao, promocao
            FROM tbl_precopromocao
            WHERE data1 <= CURRENT_DATE AND status = 0
            """;
    private static final String SQL_BUSCAR_PROMOCOES_FINALIZAR = """
            SELECT id_produto, id_promocao, preco
            FROM tbl_precopromocao
            WHERE data2 <= CURRENT_DATE AND status = 1
            """;

    /**
     * These return the same text the query methods run, and are visible only inside the package.
     */
    static String sqlBuscarPromocoesAtivar() {
        return SQL_BUSCAR_PROMOCOES_ATIVAR;
    }

    static String sqlBuscarPromocoesFinalizar() {
        return SQL_BUSCAR_PROMOCOES_FINALIZAR;
    }

    public List<PromocaoModel> buscarPromocoesAtivar() throws Exception {
        List<PromocaoModel> lista = new ArrayList<>();

        try (ConexaoBD db = new ConexaoBD();
             Connection cx = db.conexao_2;
             PreparedStatement ps = cx.prepareStatement(SQL_BUSCAR_PROMOCOES_ATIVAR);
             ResultSet rs = ps.executeQuery()) {

            while (rs.next()) {
                PromocaoModel p = new PromocaoModel();
                // getInt and getDouble return 0 for NULL columns.
                p.setIdProduto(rs.getInt("id_produto"));
                p.setIdPromocao(rs.getInt("id_promocao"));
                // Only the promotional price is filled here. precoOriginal keeps its default, so
                // these objects belong with ativarPromocao.
                p.setPrecoPromocional(rs.getDouble("promocao"));

                lista.add(p);
            }
        }

        return lista;
    }

    public List<PromocaoModel> buscarPromocoesFinalizar() throws Exception {
        List<PromocaoModel> lista = new ArrayList<>();

        try (ConexaoBD db = new ConexaoBD();
             Connection cx = db.conexao_2;
             PreparedStatement ps = cx.prepareStatement(SQL_BUSCAR_PROMOCOES_FINALIZAR);
             ResultSet rs = ps.executeQuery()) {

            while (rs.next()) {
                PromocaoModel p = new PromocaoModel();
                p.setIdProduto(rs.getInt("id_produto"));
                p.setIdPromocao(rs.getInt("id_promocao"));
                // Only the original price is filled here, which is the value finalizarPromocao
                // writes back.
                p.setPrecoOriginal(rs.getDouble("preco"));

                lista.add(p);
            }
        }

        return lista;
    }

    public void ativarPromocao(PromocaoModel p) throws Exception {
        String sqlPromocao = "UPDATE tbl_precopromocao SET status = 1 WHERE id_promocao = ?";
        String sqlProduto = "UPDATE tbl_produto SET preco = ? WHERE id_produto = ?";

        try (ConexaoBD db = new ConexaoBD();
             Connection cx = db.conexao_2;
             PreparedStatement ps1 = cx.prepareStatement(sqlPromocao);
             PreparedStatement ps2 = cx.prepareStatement(sqlProduto)) {

            // The autocommit setting is saved so the finally block can leave the connection as it
            // found it.
            boolean oldAuto = cx.getAutoCommit();
            cx.setAutoCommit(false);

            try {
                ps1.setInt(1, p.getIdPromocao());
                ps1.executeUpdate();

                ps2.setDouble(1, p.getPrecoPromocional());
                ps2.setInt(2, p.getIdProduto());
                ps2.executeUpdate();

                // An id that matches no row updates nothing and is still committed, without any
                // error.
                cx.commit();
            } catch (Exception e) {
                // Rolling back keeps status and price together: either both updates persist or
                // neither does.
                cx.rollback();
                throw e;
            } finally {
                cx.setAutoCommit(oldAuto);
            }
        }
    }

    /**
     * Mirrors ativarPromocao, except that status becomes 2 and the product price is restored from
     * precoOriginal.
     */
    public void finalizarPromocao(PromocaoModel p) throws Exception {
        String sqlPromocao = "UPDATE tbl_precopromocao SET status = 2 WHERE id_promocao = ?";

        String sqlProduto = "UPDATE tbl_produto SET preco = ? WHERE id_produto = ?";

        try (ConexaoBD db = new ConexaoBD(); Connection cx = db.conexao_2;

             PreparedStatement ps1 = cx.prepareStatement(sqlPromocao); PreparedStatement ps2 = cx.prepareStatement(sqlProduto)) {

            boolean oldAuto = cx.getAutoCommit();

            cx.setAutoCommit(false);

            try {
                ps1.setInt(1, p.getIdPromocao());

                ps1.executeUpdate();

                ps2.setDouble(1, p.getPrecoOriginal());

                ps2.setInt(2, p.getIdProduto());

                ps2.executeUpdate();

                cx.commit();

            } catch (Exception e) {
                cx.rollback();

                throw e;
            } finally {
                cx.setAutoCommit(oldAuto);
            }
        }
    }
}
