/*
 * Maintains the group names in tbl_subproduto by counting, listing by name, inserting, renaming
 * and deleting them. Each method opens its own ConexaoBD and closes it with closeConexao in a
 * finally block, so no connection is shared between calls. Any failure is rethrown as an unchecked
 * RuntimeException that wraps the cause.
 */
package cadastro.configurarsubproduto.service;

import cadastro.configurarsubproduto.model.Grupo;

import conexao.ConexaoBD;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

public class GrupoService {

    /**
     * The count is read from cx.rs after codSQL runs the select; the method returns true only when
     * at least one group row exists.
     */
    public boolean existeAlgumGrupo() {
        ConexaoBD cx = new ConexaoBD();
        try{
            cx.codSQL("select count(*) as qt from tbl_subproduto");
            if(!cx.rs.next()){
                return false;
            }
            return cx.rs.getInt("qt") > 0;
        }catch(Exception e){
            throw new RuntimeException(e);
        }finally {
            cx.closeConexao();
        }
    }

    public void inserir(String nome) {
        ConexaoBD cx = new ConexaoBD();
        try{
            PreparedStatement ps = cx.conexao_2.prepareStatement("insert into tbl_subproduto (sub) values (?)");
            ps.setString(1, nome);
            ps.executeUpdate();
        }catch(Exception e){
            throw new RuntimeException(e);
        }finally {
            cx.closeConexao();
        }
    }

    /**
     * Only the name column is copied into each Grupo, and the id is not read, so callers that need
     * idGrupo must look the group up another way.
     */
    public List<Grupo> buscarTodosOrdenadoPorNome() {
        List<Grupo> lista = new ArrayList<Grupo>();

        ConexaoBD cx = new ConexaoBD();
        try{
            cx.codSQL("select * from tbl_subproduto order by sub");
            while(cx.rs.next()){
                Grupo g = new Grupo();
                g.setGrupo(cx.rs.getString("sub"));
                lista.add(g);
            }
        }catch(Exception e){
            throw new RuntimeException(e);
        }finally {
            cx.closeConexao();
        }

        return lista;
    }

    /**
     * Renames every row whose name equals antigo; when nothing matches, nothing is updated and no
     * error is raised.
     */
    public void atualizarNome(String antigo, String novo) {
        ConexaoBD cx = new ConexaoBD();
        try{
            PreparedStatement ps = cx.conexao_2.prepareStatement("update tbl_subproduto set sub = ? where sub = ?");
            ps.setString(1, novo);
            ps.setString(2, antigo);
            ps.executeUpdate();
        }catch(Exception e){
            throw new RuntimeException(e);
        }finally {
            cx.closeConexao();
        }
    }

    /**
     * Deletes only group rows by name; this statement does not touch items in tbl_subprodutoitem.
     */
    public void deletarPorNome(String nome) {
        ConexaoBD cx = new ConexaoBD();
        try{
            PreparedStatement ps = cx.conexao_2.prepareStatement("delete from tbl_subproduto where sub = ?");
            ps.setString(1, nome);
            ps.executeUpdate();
        }catch(Exception e){
            throw new RuntimeException(e);
        }finally {
            cx.closeConexao();
        }
    }
}
