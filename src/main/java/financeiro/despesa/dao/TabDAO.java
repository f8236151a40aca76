/*
 * Makes sure a group, subgroup and description chain exists by inserting only the levels that are
 * missing. regra1 passes one connection through three steps in order: the group id keys the
 * subgroup lookup, and the subgroup id keys the description lookup. Each step selects first and
 * inserts only when nothing matches. Names are compared exactly as given, without the trimming or
 * upper-casing used in SubGrupoDAO. This class does not change auto-commit.
 */
package financeiro.despesa.dao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class TabDAO {
    // Inserir caso não existam registros com base nas tabelas relacionadas
    public void regra1(String grupo, String subGrupo, String fantasia) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {

            // VERIFICAR SE GRUPO JÁ EXISTE
            int idGrupo = getOrInsertGrupo(cx, grupo);

            // VERIFICAR SE SUBGRUPO JÁ EXISTE
            int idSubGrupo = getOrInsertSubGrupo(cx, subGrupo, idGrupo);

            // VERIFICA SE DESCRIÇÃO JÁ EXISTE
            insertDescricaoSeNaoExistir(cx, fantasia, idSubGrupo);

        } catch (SQLException e) {
            // Any SQL failure from the three steps is rethrown as a new SQLException whose message
            // carries the step's error text behind a prefix.
            throw new SQLException("Erro ao executar regra1: " + e.getMessage());
        }
    }

    // VERIFICAR SE GRUPO JÁ EXISTE
    private int getOrInsertGrupo(Connection cx, String grupo) throws SQLException {
        String sqlSelect = "SELECT id_grupo_despesa FROM tbl_grupo_despesa WHERE nome = ?";
        // RETURNING makes the insert produce the new id as a result row, which is why it runs
        // through executeQuery instead of executeUpdate.
        String sqlInsert = "INSERT INTO tbl_grupo_despesa (nome) VALUES (?) RETURNING id_grupo_despesa";

        try (PreparedStatement ps = cx.prepareStatement(sqlSelect)) {
            ps.setString(1, grupo);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
                return rs.getInt("id_grupo_despesa");
        }

        try (PreparedStatement ps = cx.prepareStatement(sqlInsert)) {
            ps.setString(1, grupo);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
                return rs.getInt("id_grupo_despesa");
        }

        // Reached only when the insert produced no row.
        throw new SQLException("Erro ao inserir grupo: " + grupo);
    }

    // VERIFICAR SE SUBGRUPO EXISTE
    private int getOrInsertSubGrupo(Connection cx, String subGrupo, int idGrupo) throws SQLException {
        // Both the name and the group must match, so the same subgroup name under a different
        // group gets its own row.
        String sqlSelect = "SELECT id_caixadespesa FROM tbl_caixadespesas WHERE despesa = ? AND id_grupo_despesa = ?";
        String sqlInsert = "INSERT INTO tbl_caixadespesas (id_grupo_despesa, despesa) VALUES (?, ?) RETURNING id_caixadespesa";

        try (PreparedStatement ps = cx.prepareStatement(sqlSelect)) {
            ps.setString(1, subGrupo);
            ps.setInt(2, idGrupo);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
                return rs.getInt("id_caixadespesa");
        }

        try (PreparedStatement ps = cx.prepareStatement(sqlInsert)) {
            ps.setInt(1, idGrupo);
            ps.setString(2, subGrupo);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
                return rs.getInt("id_caixadespesa");
        }

        throw new SQLException("Erro ao inserir subgrupo: " + subGrupo);
    }

    // VERIFICAR SE DESCRIÇÃO EXISTE
    private void insertDescricaoSeNaoExistir(Connection cx, String fantasia, int idSubGrupo) throws SQLException {
        // SELECT 1 only tests whether a row exists; on a match the method returns early, so
        // calling regra1 twice with the same values adds no rows.
        String sqlSelect = "SELECT 1 FROM tbl_descricaodespesa WHERE descricao = ? AND id_caixadespesa = ?";
        String sqlInsert = "INSERT INTO tbl_descricaodespesa (id_caixadespesa, descricao) VALUES (?, ?)";

        try (PreparedStatement ps = cx.prepareStatement(sqlSelect)) {
            ps.setString(1, fantasia);
            ps.setInt(2, idSubGrupo);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
                return; // já existe
        }

        try (PreparedStatement ps = cx.prepareStatement(sqlInsert)) {
            ps.setInt(1, idSubGrupo);
            ps.setString(2, fantasia);
            ps.executeUpdate();
        }
    }

}
