/*
 * Stores grade attributes in tbl_atributo_grade and each attribute's list of values in
 * tbl_atributo_variavel, linked by id_atributo. Each public method opens its own connection from
 * ConexaoBD.conexao_2 and closes it through try-with-resources. salvarAtributo is the only
 * multi-step write. It finds the attribute's id by name, inserting the attribute when the name is
 * absent, and then replaces the whole value list, all in one transaction. The private helpers take
 * the caller's connection so their statements join that transaction. The SQL text comes from
 * package-level static methods that the DAO methods call.
 */
package cadastro.cadastroProduto.dao;

import cadastro.cadastroProduto.model.grade.AtributoGradeItem;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AtributoGradeDao {
    
    static String sqlListarAtributos() {
        return "SELECT id_atributo, atributo FROM tbl_atributo_grade";
    }
    
    /**
     * Values are matched through the attribute's name, not its id, and come back sorted
     * alphabetically; a name with no attribute or no values yields no rows.
     */
    static String sqlListarVariaveis() {
        return """
               SELECT variavel
               FROM tbl_atributo_grade
               INNER JOIN tbl_atributo_variavel
                       ON tbl_atributo_grade.id_atributo = tbl_atributo_variavel.id_atributo
               WHERE atributo = ?
               ORDER BY variavel
               """;
    }
    
    static String sqlBuscarIdAtributo() {
        return "SELECT id_atributo FROM tbl_atributo_grade WHERE atributo = ?";
    }
    
    static String sqlInserirAtributo() {
        // RETURNING turns the insert into a statement that yields a row, which is why
        // inserirAtributo runs it with executeQuery and reads the generated id from the result
        // set.
        return "INSERT INTO tbl_atributo_grade (atributo) VALUES (?) RETURNING id_atributo";
    }
    
    static String sqlDeletarVariaveis() {
        return "DELETE FROM tbl_atributo_variavel WHERE id_atributo = ?";
    }
    
    static String sqlInserirVariavel() {
        return "INSERT INTO tbl_atributo_variavel (id_atributo, variavel) VALUES (?, ?)";
    }
    
    static String sqlDeletarAtributo() {
        // Matches by name and deletes only the tbl_atributo_grade row; this statement itself
        // issues no delete on tbl_atributo_variavel.
        return "DELETE FROM tbl_atributo_grade WHERE atributo = ?";
    }
    
    //<editor-fold defaultstate="collapsed" desc="CRUD">
    public List<AtributoGradeItem> listarAtributos() throws SQLException {
        // No ORDER BY is used, so attributes arrive in database order; an empty table gives an
        // empty list, never null.
        List<AtributoGradeItem> atributos = new ArrayList<>();
        try (
                Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(sqlListarAtributos());
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                atributos.add(new AtributoGradeItem(rs.getInt("id_atributo"), rs.getString("atributo")));
            }
        }
        return atributos;
    }
    
    /**
     * Returns an empty list, not null, when the attribute has no values or does not exist.
     */
    public List<String> listarVariaveis(String atributo) throws SQLException {
        List<String> variaveis = new ArrayList<>();
        try (
                Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(sqlListarVariaveis())) {
            ps.setString(1, atributo);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    variaveis.add(rs.getString("variavel"));
                }
            }
        }
        return variaveis;
    }
    
    public void salvarAtributo(String atributo, List<String> variaveis) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2) {
            // Remembers the connection's auto-commit mode so the finally block can restore it
            // after the transaction, whether it committed or rolled back.
            boolean autoCommit = cx.getAutoCommit();
            cx.setAutoCommit(false);
            try {
                // Lookup and insert run on the same connection cx, so a newly inserted attribute
                // row is still inside the uncommitted transaction when its values are written.
                Integer idAtributo = buscarIdAtributo(cx, atributo);
                
                if (idAtributo == null) {
                    idAtributo = inserirAtributo(cx, atributo);
                }
                
                // Replace semantics: every stored value is deleted before the new list is
                // inserted. Example: stored values P and M, list passed M and G, result M and G.
                // An empty list leaves the attribute with no values.
                deletarVariaveis(cx, idAtributo);
                inserirVariaveis(cx, idAtributo, variaveis);
                
                cx.commit();
            } catch (SQLException e) {
                cx.rollback();
                throw e;
            } finally {
                cx.setAutoCommit(autoCommit);
            }
        }
    }
    
    public void deletarAtributo(String atributo) throws SQLException {
        try (
                Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(sqlDeletarAtributo())) {
            ps.setString(1, atributo);
            // A name that matches nothing deletes zero rows without any error, since the update
            // count is ignored.
            ps.executeUpdate();
        }
    }
    
    /**
     * Returns Integer so a missing attribute can be reported as null, which salvarAtributo uses to
     * decide whether to insert.
     */
    private Integer buscarIdAtributo(Connection cx, String atributo) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(sqlBuscarIdAtributo())) {
            ps.setString(1, atributo);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("id_atributo");
                }
            }
        }
        return null;
    }
    
    private Integer inserirAtributo(Connection cx, String atributo) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(sqlInserirAtributo())) {
            ps.setString(1, atributo);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt("id_atributo");
                }
            }
        }
        // Reached only when the insert produced no row, so salvarAtributo's catch block rolls the
        // transaction back.
        throw new SQLException("Nao retornou o id_atributo.");
    }
    
    private void deletarVariaveis(Connection cx, int idAtributo) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(sqlDeletarVariaveis())) {
            ps.setInt(1, idAtributo);
            ps.executeUpdate();
        }
    }
    
    private void inserirVariaveis(Connection cx, int idAtributo, List<String> variaveis) throws SQLException {
        try (PreparedStatement ps = cx.prepareStatement(sqlInserirVariavel())) {
            // All values go in one batch on one prepared statement. Duplicate strings in the list
            // are sent as separate rows, and a null list fails at this for-each loop.
            for (String variavel : variaveis) {
                ps.setInt(1, idAtributo);
                ps.setString(2, variavel);
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }
    //</editor-fold>
}
