/*
 * Stores, lists, updates and deletes registered services (name and price) in
 * tbl_servicocadastrado. Each write method opens its own connection, binds parameters into a
 * prepared statement and lets SQLException reach the caller. listar instead catches every failure
 * and returns whatever rows it had read, and each row is turned into a ServicoCAD through
 * criarModel.
 */
package cadastro.os.CadastroServico.dao;

import cadastro.os.CadastroServico.model.ServicoCAD;

import conexao.ConexaoBD;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CadastroServicoDAO {

    /**
     * Rows come back sorted by service name, so callers get an alphabetical list without sorting
     * it themselves.
     */
    private static final String SQL_LISTAR =
            "SELECT id_servicocadastrado, servico, preco\n"
            + "  FROM tbl_servicocadastrado\n"
            + " ORDER BY servico\n";

    private static final String SQL_INSERIR =
            "INSERT INTO tbl_servicocadastrado (servico, preco) VALUES (?, ?)";

    private static final String SQL_ATUALIZAR =
            "UPDATE tbl_servicocadastrado SET servico = ?, preco = ? WHERE id_servicocadastrado = ?";

    private static final String SQL_EXCLUIR =
            "DELETE FROM tbl_servicocadastrado WHERE id_servicocadastrado = ?";

    /**
     * These package-private accessors return the exact SQL constants, so code in the same package
     * can read the statements the methods run.
     */
    static String sqlListar() {
        return SQL_LISTAR;
    }

    static String sqlInserir() {
        return SQL_INSERIR;
    }

    static String sqlAtualizar() {
        return SQL_ATUALIZAR;
    }

    static String sqlExcluir() {
        return SQL_EXCLUIR;
    }

    /**
     * Never returns null: if the connection or query fails, the stack trace is printed and the
     * list holds only the rows read before the failure, or none at all.
     */
    public List<ServicoCAD> listar() {
        List<ServicoCAD> servicos = new ArrayList<>();
        // The ConexaoBD is closed by try-with-resources; codSQL runs the query and leaves the rows
        // in cx.rs, which the loop below reads.
        try (ConexaoBD cx = new ConexaoBD()) {
            cx.codSQL(SQL_LISTAR);
            while (cx.rs.next()) {
                servicos.add(criarModel(
                        cx.rs.getInt("id_servicocadastrado"),
                        cx.rs.getString("servico"),
                        cx.rs.getBigDecimal("preco")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return servicos;
    }

    /**
     * The key column is not in the insert list, so the database has to supply
     * id_servicocadastrado; SQL errors are not caught here.
     */
    public void inserir(String servico, BigDecimal preco) throws SQLException {
        // Only the Connection from conexao_2 and the statement are declared as resources, so those
        // two are closed when the block ends.
        try (Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(SQL_INSERIR)) {
            ps.setString(1, servico);
            ps.setBigDecimal(2, preco);
            ps.executeUpdate();
        }
    }

    /**
     * If no row has idServico, executeUpdate changes zero rows and nothing is reported; idServico
     * must be non-null or unboxing in setInt throws.
     */
    public void atualizar(Integer idServico, String servico, BigDecimal preco) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(SQL_ATUALIZAR)) {
            ps.setString(1, servico);
            ps.setBigDecimal(2, preco);
            ps.setInt(3, idServico);
            ps.executeUpdate();
        }
    }

    /**
     * Like atualizar, deleting a missing id changes nothing and raises no error.
     */
    public void excluir(Integer idServico) throws SQLException {
        try (Connection cx = new ConexaoBD().conexao_2;
                PreparedStatement ps = cx.prepareStatement(SQL_EXCLUIR)) {
            ps.setInt(1, idServico);
            ps.executeUpdate();
        }
    }

    /**
     * Builds a ServicoCAD from one row's three columns through its setters.
     */
    static ServicoCAD criarModel(Integer idServico, String servico, BigDecimal preco) {
        ServicoCAD model = new ServicoCAD();
        model.setIdServico(idServico);
        model.setServico(servico);
        model.setPreco(preco);
        return model;
    }
}
