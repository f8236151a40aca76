/*
 * Create, read, update and delete access to the three expense category tables: groups in
 * tbl_grupo_despesa, subgroups in tbl_caixadespesas pointing to a group, and descriptions in
 * tbl_descricaodespesa pointing to a subgroup. Each method opens its own connection from ConexaoBD
 * and closes it together with the statement. Read methods print an SQLException to standard error
 * and return whatever they collected, possibly an empty list or map. Insert, update and delete
 * methods pass the SQLException on to the caller. Rows become GrupoDespesaItem,
 * SubGrupoDespesaItem and DescricaoDespesaItem objects, or name-to-id maps for selection lists.
 */
package financeiro.despesa.dao;

import conexao.ConexaoBD;

import financeiro.despesa.model.DescricaoDespesaItem;
import financeiro.despesa.model.GrupoDespesaItem;
import financeiro.despesa.model.SubGrupoDespesaItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ConfiguracaoDespesaDAO {

    /**
     * Returns the groups sorted by name; on a database error the list holds only the rows read
     * before the failure.
     */
    public List<GrupoDespesaItem> listarGrupos() {
        List<GrupoDespesaItem> grupos = new ArrayList<>();
        String sql = "SELECT id_grupo_despesa, nome FROM tbl_grupo_despesa ORDER BY nome";

        try (Connection conn = new ConexaoBD().conexao_2;
                PreparedStatement stmt = conn.prepareStatement(sql);
                ResultSet rs = stmt.executeQuery()) {

            while (rs.next()) {
                grupos.add(new GrupoDespesaItem(
                        rs.getInt("id_grupo_despesa"),
                        rs.getString("nome")));
            }

        } catch (SQLException e) {
            System.err.println("Erro ao listar grupos de despesa: " + e.getMessage());
        }

        return grupos;
    }

    /**
     * Turns listarGrupos into a name-to-id map that keeps alphabetical order. If two groups share
     * a name, the later id replaces the earlier one while the key keeps its first position, so one
     * of the two groups is missing from the map.
     */
    public LinkedHashMap<String, Integer> carregarGrupoDespesa() {
        LinkedHashMap<String, Integer> grupos = new LinkedHashMap<>();

        for (GrupoDespesaItem item : listarGrupos()) {
            grupos.put(item.getNome(), item.getId());
        }

        return grupos;
    }

    /**
     * Stores the name exactly as given, without the duplicate check, trimming and upper-casing
     * that CategoriaDespesaDAO.cadastrarGrupo applies.
     */
    public void inserirGrupo(String nome) throws SQLException {
        String sql = "INSERT INTO tbl_grupo_despesa (nome) VALUES (?)";

        try (Connection conn = new ConexaoBD().conexao_2;
                PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, nome);
            stmt.executeUpdate();
        }
    }

    public void atualizarGrupo(int idGrupo, String nome) throws SQLException {
        String sql = "UPDATE tbl_grupo_despesa SET nome = ? WHERE id_grupo_despesa = ?";

        try (Connection conn = new ConexaoBD().conexao_2;
                PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, nome);
            stmt.setInt(2, idGrupo);
            stmt.executeUpdate();
        }
    }

    /**
     * Deletes by id only; an id that matches no row completes without error, as with every delete
     * here.
     */
    public void deletarGrupo(int idGrupo) throws SQLException {
        String sql = "DELETE FROM tbl_grupo_despesa WHERE id_grupo_despesa = ?";

        try (Connection conn = new ConexaoBD().conexao_2;
                PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setInt(1, idGrupo);
            stmt.executeUpdate();
        }
    }

    /**
     * The inner join drops subgroups whose group row is missing. Here nome is the group name, so
     * rows come sorted by group name and then by subgroup name.
     */
    public List<SubGrupoDespesaItem> listarSubGrupos() {
        List<SubGrupoDespesaItem> subGrupos = new ArrayList<>();
        String sql = """
                SELECT id_caixadespesa, tbl_caixadespesas.id_grupo_despesa, nome, despesa
                FROM tbl_caixadespesas
                INNER JOIN tbl_grupo_despesa ON tbl_grupo_despesa.id_grupo_despesa = tbl_caixadespesas.id_grupo_despesa
                ORDER BY nome, despesa
                """;

        try (Connection conn = new ConexaoBD().conexao_2;
                PreparedStatement stmt = conn.prepareStatement(sql);
                ResultSet rs = stmt.executeQuery()) {

            while (rs.next()) {
                subGrupos.add(new SubGrupoDespesaItem(
                        rs.getInt("id_caixadespesa"),
                        rs.getInt("id_grupo_despesa"),
                        rs.getString("nome"),
                        rs.getString("despesa")));
            }

        } catch (SQLException e) {
            System.err.println("Erro ao listar subgrupos de despesa: " + e.getMessage());
        }

        return subGrupos;
    }

    /**
     * Maps subgroup name to id for one group, in name order. Duplicate names collapse to one entry
     * holding the last id, and an unknown group gives an empty map.
     */
    public LinkedHashMap<String, Integer> carregarSubGrupoPorGrupo(int idGrupo) {
        LinkedHashMap<String, Integer> subGrupos = new LinkedHashMap<>();
        String sql = """
                SELECT id_caixadespesa, despesa
                FROM tbl_caixadespesas
                WHERE id_grupo_despesa = ?
                ORDER BY despesa
                """;

        try (Connection conn = new ConexaoBD().conexao_2;
                PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setInt(1, idGrupo);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    subGrupos.put(rs.getString("despesa"), rs.getInt("id_caixadespesa"));
                }
            }

        } catch (SQLException e) {
            System.err.println("Erro ao carregar subgrupos por grupo: " + e.getMessage());
        }

        return subGrupos;
    }

    /**
     * Takes the subgroup name first and the group id second, matching the column order of the
     * insert.
     */
    public void inserirSubGrupo(String subGrupo, int idGrupo) throws SQLException {
        String sql = "INSERT INTO tbl_caixadespesas (despesa, id_grupo_despesa) VALUES (?, ?)";

        try (Connection conn = new ConexaoBD().conexao_2;
                PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, subGrupo);
            stmt.setInt(2, idGrupo);
            stmt.executeUpdate();
        }
    }

    /**
     * Also sets the parent group, so the same call renames a subgroup and can move it to another
     * group.
     */
    public void atualizarSubGrupo(int idSubGrupo, String subGrupo, int idGrupo) throws SQLException {
        String sql = "UPDATE tbl_caixadespesas SET despesa = ?, id_grupo_despesa = ? WHERE id_caixadespesa = ?";

        try (Connection conn = new ConexaoBD().conexao_2;
                PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, subGrupo);
            stmt.setInt(2, idGrupo);
            stmt.setInt(3, idSubGrupo);
            stmt.executeUpdate();
        }
    }

    public void deletarSubGrupo(int idSubGrupo) throws SQLException {
        String sql = "DELETE FROM tbl_caixadespesas WHERE id_caixadespesa = ?";

        try (Connection conn = new ConexaoBD().conexao_2;
                PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setInt(1, idSubGrupo);
            stmt.executeUpdate();
        }
    }

    /**
     * Lists one subgroup's descriptions in text order; a failure yields only the descriptions read
     * so far.
     */
    public List<DescricaoDespesaItem> listarDespesas(int idSubGrupo) {
        List<DescricaoDespesaItem> despesas = new ArrayList<>();
        String sql = """
                SELECT id_descricaodespesa, id_caixadespesa, descricao
                FROM tbl_descricaodespesa
                WHERE id_caixadespesa = ?
                ORDER BY descricao
                """;

        try (Connection conn = new ConexaoBD().conexao_2;
                PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setInt(1, idSubGrupo);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    despesas.add(new DescricaoDespesaItem(
                            rs.getInt("id_descricaodespesa"),
                            rs.getInt("id_caixadespesa"),
                            rs.getString("descricao")));
                }
            }

        } catch (SQLException e) {
            System.err.println("Erro ao listar despesas: " + e.getMessage());
        }

        return despesas;
    }

    /**
     * The subgroup id comes first and the text second, the reverse of the argument order in
     * inserirSubGrupo.
     */
    public void inserirDespesa(int idSubGrupo, String descricao) throws SQLException {
        String sql = "INSERT INTO tbl_descricaodespesa (id_caixadespesa, descricao) VALUES (?, ?)";

        try (Connection conn = new ConexaoBD().conexao_2;
                PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setInt(1, idSubGrupo);
            stmt.setString(2, descricao);
            stmt.executeUpdate();
        }
    }

    /**
     * Changes only the text; the description stays under its current subgroup.
     */
    public void atualizarDespesa(int idDespesa, String descricao) throws SQLException {
        String sql = "UPDATE tbl_descricaodespesa SET descricao = ? WHERE id_descricaodespesa = ?";

        try (Connection conn = new ConexaoBD().conexao_2;
                PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, descricao);
            stmt.setInt(2, idDespesa);
            stmt.executeUpdate();
        }
    }

    public void deletarDespesa(int idDespesa) throws SQLException {
        String sql = "DELETE FROM tbl_descricaodespesa WHERE id_descricaodespesa = ?";

        try (Connection conn = new ConexaoBD().conexao_2;
                PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setInt(1, idDespesa);
            stmt.executeUpdate();
        }
    }
}
