/*
 * Manages expense groups in tbl_grupo_despesa by their name: lookup of the id, insert, rename,
 * delete and a full name-to-id load. Each method opens and closes its own connection. All methods
 * but retornarId catch SQLException, print it and return a fallback. Names are written trimmed and
 * uppercased, while lookups compare names more loosely, so callers should pass the stored form.
 */
package financeiro.despesa.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

public class FuncaoGrupo {

    /**
     * Returns 0 when no group has exactly this name. Unlike the other methods, an SQLException
     * propagates to the caller. The name is compared untrimmed and in its original case.
     */
    public int retornarId(String grupo) throws SQLException {
        final String sql = "SELECT id_grupo_despesa FROM tbl_grupo_despesa WHERE nome = ?";
        try (Connection conn = new ConexaoBD().conexao_2) {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, grupo);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt("id_grupo_despesa");
                    }
                }
            }
        }
        return 0;
    }

    public boolean cadastrar(String nome) {
        final String sql = "INSERT INTO tbl_grupo_despesa (nome) VALUES (?)";
        try (Connection conn = new ConexaoBD().conexao_2;
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // The name is trimmed and uppercased in Java with the default locale. A null name
            // raises NullPointerException, which the catch does not handle.
            stmt.setString(1, nome.trim().toUpperCase());
            return stmt.executeUpdate() > 0;
        } catch (SQLException e) {
            System.err.println("Erro ao cadastrar grupo: " + e.getMessage());
            return false;
        }
    }

    public boolean atualizar(String novoNome, String nomeAntigo) {
        final String sql = "UPDATE tbl_grupo_despesa SET nome = ? WHERE nome = ?";
        try (Connection conn = new ConexaoBD().conexao_2;
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, novoNome.trim().toUpperCase());
            // The old name is only trimmed, not uppercased, so it must match the stored uppercase
            // text to hit a row.
            stmt.setString(2, nomeAntigo.trim());
            return stmt.executeUpdate() > 0;
        } catch (SQLException e) {
            System.err.println("Erro ao atualizar grupo: " + e.getMessage());
            return false;
        }
    }

    public boolean deletar(String nome) {
        final String sql = "DELETE FROM tbl_grupo_despesa WHERE nome = ?";
        try (Connection conn = new ConexaoBD().conexao_2;
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, nome.trim());
            // True when at least one row was removed. An unknown name gives false.
            return stmt.executeUpdate() > 0;
        } catch (SQLException e) {
            System.err.println("Erro ao deletar grupo: " + e.getMessage());
            return false;
        }
    }

    /**
     * Maps each group name to its id. A HashMap does not keep the query's alphabetical order, so
     * iteration order is arbitrary. The map is empty when the query fails.
     */
    public HashMap<String, Integer> carregarGrupoDespesa() {
        final HashMap<String, Integer> listGrupo = new HashMap<>();
        final String sql = "SELECT id_grupo_despesa, nome FROM tbl_grupo_despesa ORDER BY nome";

        try (Connection conn = new ConexaoBD().conexao_2;
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {

            while (rs.next()) {
                listGrupo.put(rs.getString("nome"), rs.getInt("id_grupo_despesa"));
            }
        } catch (SQLException e) {
            System.err.println("Erro ao carregar grupos: " + e.getMessage());
        }

        return listGrupo;
    }
}
