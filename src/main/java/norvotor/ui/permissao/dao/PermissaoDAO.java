/*
 * Looks up an employee in tbl_funcionario by barcode, or by login and password, checks the
 * employee's permission string against a numeric permission code, and returns the employee id.
 * Both public paths open their own connection, bind their parameters and hand off to auxiliarDAO.
 * That method reads the first row and tests the permission. On success it records which method was
 * used, both in the inf_versao row with id_versao 6 and in AppContext.senhaCodigoBarra. Failures
 * surface as plain Exceptions whose messages the UI shows.
 */
package norvotor.ui.permissao.dao;

import conexao.ConexaoBD;

import core.model.AppContext;
import core.model.TipoPermissao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PermissaoDAO {
    /**
     * Appended to every stored string, so a code past the end of the stored text reads as granted
     * for 160 more positions. For "010", code 1 is true, code 2 is false, code 5 falls in the
     * padding and is true, and code 163 or higher is false.
     */
    private static final String COMPLEMENTO_PERMISSOES = "1".repeat(160);

    public int verificarCodigoBarra(String codigoBarra, TipoPermissao tipoPermissao)
            throws Exception {
        return verificarCodigoBarra(codigoBarra, tipoPermissao.getCodigo());
    }

    public int verificarCodigoBarra(String codigoBarra, int codigoPermissao) throws Exception {
        // try-with-resources closes the connection only after auxiliarDAO returns or throws, so
        // the inf_versao update runs on the still-open connection.
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT id_funcionario, permissao "
                    + "FROM tbl_funcionario  WHERE codigobarra = ?");
            ps.setString(1, codigoBarra);
            return auxiliarDAO(cx, ps, true, codigoPermissao);
        }
    }

    public int verificarLoginSenha(String login, String senha, TipoPermissao tipoPermissao)
            throws Exception {
        return verificarLoginSenha(login, senha, tipoPermissao.getCodigo());
    }

    public int verificarLoginSenha(String login, String senha, int codigoPermissao)
            throws Exception {
        try (Connection cx = new ConexaoBD().conexao_2) {
            PreparedStatement ps = cx.prepareStatement("SELECT id_funcionario, permissao "
                    + "FROM tbl_funcionario  WHERE login = ? AND senha = ?");
            ps.setString(1, login);
            ps.setString(2, senha);
            return auxiliarDAO(cx, ps, false, codigoPermissao);
        }
    }

    private int auxiliarDAO(Connection cx, PreparedStatement ps, boolean codigoBarra,
                            int codigoPermissao) throws Exception {
        ResultSet rs = ps.executeQuery();
        // Only the first matching row is used; no row produces "Login ou senha inválida" on both
        // paths, including the barcode path.
        if (rs.next()) {
            int idFuncionarioResponsavel = rs.getInt("id_funcionario");
            boolean fechamentocxsuper = possuiPermissao(rs.getString("permissao"),
                    codigoPermissao, !codigoBarra);
            if (fechamentocxsuper) {
                padraoInicializacaoCodigoBarra(cx, codigoBarra);
                return idFuncionarioResponsavel;
            }
            throw new Exception("Usuário sem permissão");
        }
        throw new Exception("Login ou senha inválida");
    }

    /**
     * Applies the login-style rule, with code 0 always granted.
     */
    static boolean temPermissao(String permissao, int codigoPermissao) {
        return possuiPermissao(permissao, codigoPermissao, true);
    }

    private static boolean possuiPermissao(String permissao, int codigoPermissao,
                                           boolean liberarPermissaoZero) {
        if (liberarPermissaoZero && codigoPermissao == 0) {
            return true;
        }
        if (codigoPermissao < 0) {
            return false;
        }
        String permissoes = (permissao == null ? "" : permissao)
                + COMPLEMENTO_PERMISSOES;
        return permissoes.length() > codigoPermissao
                && permissoes.charAt(codigoPermissao) == '1';
    }

    /**
     * Writes 1 after a barcode check and 0 after a login check, to the database row and to the
     * in-memory flag that PermissaoController uses to pick its starting tab. This runs only after
     * the permission test has passed.
     */
    private void padraoInicializacaoCodigoBarra(Connection cx, boolean senhaCodigoBarra) throws SQLException {
        int informacao = senhaCodigoBarra ? 1 : 0;
        PreparedStatement ps = cx.prepareStatement("update inf_versao set informacao = ? "
                + "where id_versao = 6");
        ps.setInt(1, informacao);
        ps.execute();
        AppContext.senhaCodigoBarra = senhaCodigoBarra;
    }
}
