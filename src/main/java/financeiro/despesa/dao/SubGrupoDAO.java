/*
 * Stores and reads the subgroup rows of tbl_caixadespesas. Each subgroup belongs to a group in
 * tbl_grupo_despesa and is the parent of description rows in tbl_descricaodespesa. Every method
 * opens its own connection from a new ConexaoBD and closes it through try-with-resources, so calls
 * share no state. Lookups match names case-insensitively, and inserts store names trimmed and
 * upper-cased. Failures are logged to stderr and turned into false, 0 or an empty collection
 * instead of being thrown; the only exception is the group delete, which shows an alert.
 */
package financeiro.despesa.dao;

import norvotor.ui.util.Alerta;

import conexao.ConexaoBD;

import financeiro.despesa.model.GrupoObjeto;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SubGrupoDAO {

    /**
     * Returns the first matching id, or 0 when no row matches or the query fails, so callers
     * cannot tell those two cases apart. The name is trimmed before binding, and a null name
     * throws a NullPointerException that is not caught here.
     */
    public int retornarID(String subGrupo) {
        String sql = "SELECT id_caixadespesa FROM tbl_caixadespesas WHERE UPPER(despesa) = UPPER(?)";
        try (Connection conn = new ConexaoBD().conexao_2; PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, subGrupo.trim());
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt("id_caixadespesa");
            }
        } catch (SQLException e) {
            System.err.println("Erro ao buscar ID do subgrupo: " + e.getMessage());
        }
        return 0;
    }

    /**
     * The duplicate check runs on its own connection before the insert, so false means either that
     * the name already exists in that group or that the insert failed.
     */
    public boolean cadastrar(String subGrupo, int idGrupo) {
        if (existeSubGrupo(subGrupo, idGrupo)) {
            return false;
        }
        // UPPER(TRIM(?)) normalizes the name in SQL, so " aluguel " is stored as "ALUGUEL" and the
        // case-insensitive lookups elsewhere in this class find it.
        String sql = "INSERT INTO tbl_caixadespesas (despesa, id_grupo_despesa) VALUES (UPPER(TRIM(?)), ?)";
        try (Connection conn = new ConexaoBD().conexao_2; PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, subGrupo);
            stmt.setInt(2, idGrupo);
            stmt.executeUpdate();
            return true;
        } catch (SQLException e) {
            System.err.println("Erro ao cadastrar subgrupo: " + e.getMessage());
            return false;
        }
    }

    /**
     * Changes both the name and the parent group by id, and returns true even when no row has that
     * id, since the update count is not checked.
     */
    public boolean alterar(String subGrupo, int idSubGrupo, int idGrupo) {
        String sql = "UPDATE tbl_caixadespesas SET despesa = UPPER(TRIM(?)), id_grupo_despesa = ? WHERE id_caixadespesa = ?";
        try (Connection conn = new ConexaoBD().conexao_2; PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, subGrupo);
            stmt.setInt(2, idGrupo);
            stmt.setInt(3, idSubGrupo);
            stmt.executeUpdate();
            return true;
        } catch (SQLException e) {
            System.err.println("Erro ao alterar subgrupo: " + e.getMessage());
            return false;
        }
    }

    /**
     * Removes every subgroup whose name matches regardless of case, across all groups, and leaves
     * description rows untouched, unlike deletarSubGrupoDAO.
     */
    public boolean deletar(String subGrupo) {
        String sql = "DELETE FROM tbl_caixadespesas WHERE UPPER(despesa) = UPPER(?)";
        try (Connection conn = new ConexaoBD().conexao_2; PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, subGrupo);
            stmt.executeUpdate();
            return true;
        } catch (SQLException e) {
            System.err.println("Erro ao deletar subgrupo: " + e.getMessage());
            return false;
        }
    }

    // Deleção em cascata: descrições, subgrupos e o próprio grupo, numa única transação.
    public void deleteGrupoDAO(String nomeGrupo) {
        // Order matters: both child deletes find the group through its name, and the description
        // delete finds subgroups through tbl_caixadespesas. The group row must therefore go last
        // and the subgroups after their descriptions, or the subqueries would match nothing. The
        // group name is compared exactly, without UPPER.
        String sqlDescricao = "DELETE FROM tbl_descricaodespesa WHERE id_caixadespesa IN (SELECT id_caixadespesa FROM tbl_caixadespesas WHERE id_grupo_despesa = (SELECT id_grupo_despesa FROM tbl_grupo_despesa WHERE nome = ?))";
        String sqlCaixa = "DELETE FROM tbl_caixadespesas WHERE id_grupo_despesa = (SELECT id_grupo_despesa FROM tbl_grupo_despesa WHERE nome = ?)";
        String sqlGrupo = "DELETE FROM tbl_grupo_despesa WHERE nome = ?";
        try (Connection conn = new ConexaoBD().conexao_2) {
            // With auto-commit off, the three deletes form one unit that is committed together or
            // rolled back together.
            conn.setAutoCommit(false);
            try (PreparedStatement stmt1 = conn.prepareStatement(sqlDescricao);
                 PreparedStatement stmt2 = conn.prepareStatement(sqlCaixa);
                 PreparedStatement stmt3 = conn.prepareStatement(sqlGrupo)) {
                stmt1.setString(1, nomeGrupo);
                stmt1.executeUpdate();
                stmt2.setString(1, nomeGrupo);
                stmt2.executeUpdate();
                stmt3.setString(1, nomeGrupo);
                stmt3.executeUpdate();
                conn.commit();
            } catch (Exception e) {
                // Any exception from the statements undoes all three deletes; because the method
                // returns void, the failure reaches the user only through the alert.
                conn.rollback();
                System.err.println("Erro ao deletar grupo: " + e.getMessage());
                Alerta.mostrarAlerta(null, "Erro ao deletar grupo.");
            }
        } catch (Exception e) {
            // Reached when the connection cannot be opened or when setAutoCommit or rollback
            // itself throws.
            System.err.println("Erro na conexão: " + e.getMessage());
            Alerta.mostrarAlerta(null, "Erro na conexão ao deletar grupo.");
        }
    }

    /**
     * Returns true after the commit even when no name matched, since update counts are not
     * checked.
     */
    public boolean deletarSubGrupoDAO(String subGrupo) {
        // Descriptions are deleted first because their subquery still needs the subgroup row in
        // order to find its id.
        String sqlDespesas = "DELETE FROM tbl_descricaodespesa WHERE id_caixadespesa = (SELECT id_caixadespesa FROM tbl_caixadespesas WHERE UPPER(despesa) = UPPER(?))";
        String sqlSubGrupo = "DELETE FROM tbl_caixadespesas WHERE UPPER(despesa) = UPPER(?)";
        try (Connection conn = new ConexaoBD().conexao_2) {
            conn.setAutoCommit(false);
            try (PreparedStatement stmt1 = conn.prepareStatement(sqlDespesas);
                 PreparedStatement stmt2 = conn.prepareStatement(sqlSubGrupo)) {
                stmt1.setString(1, subGrupo.trim());
                stmt1.executeUpdate();
                stmt2.setString(1, subGrupo.trim());
                stmt2.executeUpdate();
                conn.commit();
                return true;
            } catch (SQLException e) {
                // If the subgroup delete fails, the rollback restores the descriptions that the
                // first statement already removed.
                conn.rollback();
                System.err.println("Erro ao deletar subgrupo com despesas: " + e.getMessage());
                return false;
            }
        } catch (SQLException e) {
            System.err.println("Erro na conexão ao deletar subgrupo: " + e.getMessage());
            return false;
        }
    }

    // Verifica se o subgrupo já existe no grupo informado
    public boolean existeSubGrupo(String subGrupo, int idGrupo) {
        // COUNT(*) always yields one row, so rs.next() succeeds whenever the query runs; a count
        // above zero means the trimmed name already exists in that group, regardless of case. A
        // SQL error returns false, which cadastrar treats as not present.
        String sql = "SELECT COUNT(*) FROM tbl_caixadespesas WHERE UPPER(despesa) = UPPER(?) AND id_grupo_despesa = ?";
        try (Connection conn = new ConexaoBD().conexao_2; PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, subGrupo.trim());
            stmt.setInt(2, idGrupo);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            System.err.println("Erro ao verificar existência de subgrupo: " + e.getMessage());
        }
        return false;
    }

    public List<GrupoObjeto> retornarSubGrupoComGrupo() {
        List<GrupoObjeto> listGrupo = new ArrayList<>();
        // The inner join leaves out subgroups whose group id has no matching group row. Each
        // remaining row becomes one GrupoObjeto that pairs the group name with the subgroup name.
        String sql = "SELECT nome, despesa FROM tbl_caixadespesas INNER JOIN tbl_grupo_despesa ON tbl_grupo_despesa.id_grupo_despesa = tbl_caixadespesas.id_grupo_despesa";
        try (Connection conn = new ConexaoBD().conexao_2; PreparedStatement stmt = conn.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                GrupoObjeto grupo = new GrupoObjeto();
                grupo.setGrupo(rs.getString("nome"));
                grupo.setSubGrupo(rs.getString("despesa"));
                listGrupo.add(grupo);
            }
        } catch (SQLException e) {
            System.err.println("Erro ao carregar subgrupos: " + e.getMessage());
        }
        return listGrupo;
    }

    /**
     * Maps subgroup name to id; if two subgroups in the group share a name, put keeps only the id
     * read last. The map is empty when nothing matches or the query fails.
     */
    public HashMap<String, Integer> retornarSubGrupoByIdGrupo(int idGrupo) {
        HashMap<String, Integer> listSubGrupo = new HashMap<>();
        String sql = "SELECT id_caixadespesa, despesa FROM tbl_caixadespesas WHERE id_grupo_despesa = ? ORDER BY despesa";
        try (Connection conn = new ConexaoBD().conexao_2; PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, idGrupo);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                listSubGrupo.put(rs.getString("despesa"), rs.getInt("id_caixadespesa"));
            }
        } catch (SQLException e) {
            System.err.println("Erro ao buscar subgrupos por grupo: " + e.getMessage());
        }
        return listSubGrupo;
    }
}
