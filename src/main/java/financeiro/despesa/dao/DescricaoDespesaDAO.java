/*
 * Stores and reads the specific expense descriptions that belong to a subgroup, keyed by
 * id_caixadespesa in tbl_descricaodespesa. Each method opens its own connection from a new
 * ConexaoBD, runs one parameterized statement and closes the connection through
 * try-with-resources. Write methods report an SQLException as false after printing it to stderr.
 * List loads fall back to an empty list and lookups fall back to null. retornarContasPG resolves a
 * description by walking from description to subgroup to group by name.
 */
package financeiro.despesa.dao;

import conexao.ConexaoBD;

import financeiro.despesa.model.ContasPGObjeto;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * DAO da descrição específica da despesa.
 * Cadastro, alteração, exclusão e carregamento das despesas do subgrupo.
 */
public class DescricaoDespesaDAO {

    /**
     * The database applies UPPER(TRIM(...)) to the description, so stored values are always
     * trimmed uppercase whatever the caller sends. That form is what alterar and deletar must
     * later match exactly.
     */
    public boolean cadastrar(int idCaixaDespesa, String descricao) {
        final String sql = "INSERT INTO tbl_descricaodespesa (id_caixadespesa, descricao) VALUES (?, UPPER(TRIM(?)))";

        try (Connection conn = new ConexaoBD().conexao_2;
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setInt(1, idCaixaDespesa);
            stmt.setString(2, descricao);
            // The update count is not inspected, so true here means only that no SQLException was
            // raised.
            stmt.executeUpdate();
            return true;

        } catch (SQLException e) {
            System.err.println("Erro ao cadastrar descrição: " + e.getMessage());
            return false;
        }
    }

    /**
     * Only the new value is normalized, so descricaoAntiga must match the stored uppercase form
     * exactly. Only the rows of the given subgroup are renamed, as in deletar.
     */
    public boolean alterar(int subGrupo, String novaDescricao, String descricaoAntiga) {
        final String sql = "UPDATE tbl_descricaodespesa SET descricao = UPPER(TRIM(?)) WHERE id_caixadespesa = ? AND descricao = ?";

        try (Connection conn = new ConexaoBD().conexao_2;
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setString(1, novaDescricao);
            stmt.setInt(2, subGrupo);
            stmt.setString(3, descricaoAntiga);
            // The row count is ignored, so a call whose old description matches no row still
            // returns true.
            stmt.executeUpdate();
            return true;

        } catch (SQLException e) {
            System.err.println("Erro ao alterar descrição: " + e.getMessage());
            return false;
        }
    }

    /**
     * The description is compared as given, with no trimming or case change, so callers must pass
     * the stored uppercase text.
     */
    public boolean deletar(int subGrupo, String descricao) {
        final String sql = "DELETE FROM tbl_descricaodespesa WHERE id_caixadespesa = ? AND descricao = ?";

        try (Connection conn = new ConexaoBD().conexao_2;
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setInt(1, subGrupo);
            stmt.setString(2, descricao);
            stmt.executeUpdate();
            return true;

        } catch (SQLException e) {
            System.err.println("Erro ao deletar descrição: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns the subgroup's descriptions sorted by the database. The list is empty, never null,
     * when the subgroup has none or the query fails.
     */
    public List<String> retornarListaDespesaBySubGrupo(int idSubGrupo) {
        final List<String> listaDespesas = new ArrayList<>();
        final String sql = "SELECT descricao FROM tbl_descricaodespesa WHERE id_caixadespesa = ? ORDER BY descricao";

        try (Connection conn = new ConexaoBD().conexao_2;
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            stmt.setInt(1, idSubGrupo);

            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                listaDespesas.add(rs.getString("descricao"));
            }

        } catch (SQLException e) {
            System.err.println("Erro ao retornar lista de despesas: " + e.getMessage());
        }

        return listaDespesas;
    }

    /**
     * Finds a description by three names: its group name, its subgroup name
     * (tbl_caixadespesas.despesa) and its own text. The returned object carries the description id
     * plus the three names echoed from the arguments. It is null when nothing matches or the query
     * fails.
     */
    public ContasPGObjeto retornarContasPG(String grupo, String subGrupo, String despesa) {
        final String sql = """
                     SELECT id_descricaodespesa, tbl_descricaodespesa.id_caixadespesa
                FROM tbl_descricaodespesa
                INNER JOIN tbl_caixadespesas ON tbl_descricaodespesa.id_caixadespesa = tbl_caixadespesas.id_caixadespesa
                INNER JOIN tbl_grupo_despesa ON tbl_grupo_despesa.id_grupo_despesa = tbl_caixadespesas.id_grupo_despesa
                WHERE tbl_caixadespesas.despesa = ? AND tbl_descricaodespesa.descricao = ? AND tbl_grupo_despesa.nome = ?
                """;

        try (Connection conn = new ConexaoBD().conexao_2;
             PreparedStatement stmt = conn.prepareStatement(sql)) {

            // Binding follows the placeholder order in the WHERE clause (subgroup, description,
            // group), not the order of the method's parameters.
            stmt.setString(1, subGrupo);
            stmt.setString(2, despesa);
            stmt.setString(3, grupo);

            ResultSet rs = stmt.executeQuery();
            // Only the first matching row is used, and with no ORDER BY which row comes first is
            // up to the database.
            if (rs.next()) {
                ContasPGObjeto obj = new ContasPGObjeto();
                obj.setIdDespesa(rs.getInt("id_descricaodespesa"));
                obj.setGrupo(grupo);
                obj.setSubGrupo(subGrupo);
                obj.setDespesa(despesa);
                return obj;
            }

        } catch (SQLException e) {
            System.err.println("Erro ao retornar contas PG: " + e.getMessage());
        }

        return null;
    }
}
