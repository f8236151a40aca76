/*
 * Reads and writes the subproduct tables and the single options row of inf_versao keyed by 549816.
 * Groups live in tbl_subproduto, and their items live in tbl_subprodutoitem, which is joined with
 * tbl_produto for display. Each method opens its own ConexaoBD connection and closes it through
 * try-with-resources, so calls share no state. carregarConfiguracao creates the options row that
 * salvarOpcoes later updates.
 */
package cadastro.configurarsubproduto.dao;

import cadastro.configurarsubproduto.model.Grupo;
import cadastro.configurarsubproduto.model.InfVersaoConfiguracao;
import cadastro.configurarsubproduto.model.SubProdutoItem;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SubProdutoDAO {

    public ArrayList<Grupo> retornaGrupo() throws SQLException {
        ArrayList<Grupo> lista = new ArrayList<Grupo>();

        try (
                Connection cx = new ConexaoBD().conexao_2;){
            PreparedStatement ps;
            ps = cx.prepareStatement("select id_subproduto, sub from tbl_subproduto order by sub ");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Grupo grupo = new Grupo();
                lista.add(grupo);
                grupo.setIdGrupo(rs.getInt("id_subproduto"));
                grupo.setGrupo(rs.getString("sub"));
            }
        }
        return lista;
    }

    /**
     * When no row has the fixed key, the defaults of 0 and 0 are returned and a row holding 0 and
     * '0' is inserted, so the next salvarOpcoes update finds it.
     */
    public InfVersaoConfiguracao carregarConfiguracao() throws SQLException {
        InfVersaoConfiguracao config = new InfVersaoConfiguracao();
        config.setVersao(0);
        config.setInformacao(0);

        try (
                Connection cx = new ConexaoBD().conexao_2;){
            PreparedStatement ps;
            ResultSet rs;
            ps = cx.prepareStatement("select * from inf_versao where id_versao = 549816");
            rs = ps.executeQuery();
            if (rs.next()) {
                config.setVersao(rs.getInt("versao"));
                config.setInformacao(rs.getInt("informacao"));
            } else {
                String sql = "insert into inf_versao (id_versao, versao, informacao) values (549816, 0, '0')";
                PreparedStatement psInsert = cx.prepareStatement(sql);
                psInsert.execute();
            }
        }
        return config;
    }

    /**
     * The group is matched by name through a subquery, so an unknown name yields no rows. Any
     * exception is printed and the items read so far are returned, so an error looks like a short
     * or empty result.
     */
    public List<SubProdutoItem> carregarTabelaSubProdutos(String grupo, int status) throws SQLException {
        List<SubProdutoItem> itens = new ArrayList<SubProdutoItem>();
        // status is appended as text; rotinaSalvar writes 0 for final products and 1 for
        // subproducts.
        String sql = "select codigobarra, grupoproduto, proporcao, " +
                "tbl_subprodutoitem.id_produto as id from tbl_subprodutoitem " +
                "inner join tbl_produto on tbl_produto.id_produto = tbl_subprodutoitem.id_produto " +
                "where id_subproduto = (select id_subproduto from tbl_subproduto where sub = ?) and status = " + status;

        try (ConexaoBD cx = new ConexaoBD();){
            PreparedStatement ps = cx.conexao_2.prepareStatement(sql);
            ps.setString(1, grupo);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                SubProdutoItem spi = new SubProdutoItem();
                spi.setCodigoBarras(rs.getString("codigobarra"));
                spi.setProduto(rs.getString("grupoproduto"));
                spi.setProporcao(rs.getBigDecimal("proporcao"));
                spi.setIdProduto(rs.getInt("id"));
                itens.add(spi);
            }
        } catch (Exception e) {
            System.err.println(e);
        }
        return itens;
    }

    /**
     * Returns null for a null name or when no row matches; if several rows share the name, only
     * the first one read is used.
     */
    public Grupo buscarGrupoPorNome(String nome) throws SQLException {
        if (nome == null) {
            return null;
        }

        try (
                Connection cx = new ConexaoBD().conexao_2;){
            PreparedStatement ps;
            ResultSet rs;
            ps = cx.prepareStatement("select id_subproduto, sub from tbl_subproduto where sub = ?");
            ps.setString(1, nome);
            rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }

            Grupo grupo = new Grupo();
            grupo.setIdGrupo(rs.getInt("id_subproduto"));
            grupo.setGrupo(rs.getString("sub"));
            return grupo;
        }
    }

    /**
     * Values are concatenated into the SQL, so idProduto goes in unquoted and must be numeric text
     * such as "42". Errors are printed, not thrown, so a failed insert looks like success to the
     * caller.
     */
    public void inserirSubProdutoItem(int idSubProduto, String idProduto, BigDecimal proporcao, int status) {
        try (ConexaoBD cx = new ConexaoBD();){
            String sql = "insert into tbl_subprodutoitem (id_subproduto, id_produto, proporcao, status) values ("
                    + idSubProduto + "," + idProduto + "," + proporcao + "," + status + ")";
            cx.codSQL(sql);
        } catch (Exception e) {
            System.err.println(e);
        }
    }

    /**
     * Removes group rows by name from tbl_subproduto while their items in tbl_subprodutoitem stay;
     * errors are only printed.
     */
    public void deletarSubProdutoPorSub(String subProduto) {
        try (ConexaoBD cx = new ConexaoBD();){
            PreparedStatement ps = cx.conexao_2.prepareStatement("delete from tbl_subproduto where sub = ?");
            ps.setString(1, subProduto);
            ps.executeUpdate();
        } catch (Exception e) {
            System.err.println(e);
        }
    }

    /**
     * Removes every item row of group id from tbl_subprodutoitem but keeps the group row;
     * rotinaSalvar runs it first to clear a group.
     */
    public void deletarSubProdutoPorID(int id) {
        try (ConexaoBD cx = new ConexaoBD();){
            cx.codSQL("delete from tbl_subprodutoitem where id_subproduto = " + id);
        } catch (Exception e) {
            System.err.println(e);
        }
    }

    /**
     * Overwrites both options on the fixed row, writing informacao as quoted text; if that row is
     * missing, nothing changes. The catch takes every Exception and prints it, so none reaches the
     * caller.
     */
    public void salvarOpcoes(InfVersaoConfiguracao config) throws Exception {
        try (ConexaoBD cx = new ConexaoBD();){
            String sql = "update inf_versao set versao = " + config.getVersao()
                    + ", informacao = '" + config.getInformacao() + "' "
                    + " where id_versao = 549816";
            cx.codSQL(sql);
        } catch (Exception e) {
            System.err.println(e);
        }
    }

    /**
     * Yields one item per group row named subProduto, with the group's id held in idProduto and
     * nothing else set; no match or an error gives an empty list.
     */
    public List<SubProdutoItem> pegarSubprodutosComSub(String subProduto) throws SQLException {
        List<SubProdutoItem> itens = new ArrayList<SubProdutoItem>();
        try (ConexaoBD cx = new ConexaoBD();){
            PreparedStatement ps = cx.conexao_2.prepareStatement("select id_subproduto from tbl_subproduto where sub = ?");
            ps.setString(1, subProduto);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                SubProdutoItem spi = new SubProdutoItem();
                spi.setIdProduto(rs.getInt("id_subproduto"));
                itens.add(spi);
            }
        } catch (Exception e) {
            System.err.println(e);
        }
        return itens;
    }
}
