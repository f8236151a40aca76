/*
 * Passes permission checks from the UI to PermissaoDAO unchanged. The TipoPermissao overloads
 * reduce the type to its numeric code and defer to the int overloads, so both entry styles reach
 * the same query.
 */
package norvotor.ui.permissao.service;

import norvotor.ui.permissao.dao.PermissaoDAO;

import core.model.TipoPermissao;

public class PermissaoService {
    /**
     * The DAO keeps no state between checks, so this one instance serves every call.
     */
    PermissaoDAO dao = new PermissaoDAO();

    public int verificarCodigoBarra(String codigoBarra, TipoPermissao tipoPermissao)
            throws Exception {
        return verificarCodigoBarra(codigoBarra, tipoPermissao.getCodigo());
    }

    public int verificarCodigoBarra(String codigoBarra, int codigoPermissao) throws Exception {
        return dao.verificarCodigoBarra(codigoBarra, codigoPermissao);
    }

    public int verificarLoginSenha(String login, String senha, TipoPermissao tipoPermissao)
            throws Exception {
        return verificarLoginSenha(login, senha, tipoPermissao.getCodigo());
    }

    public int verificarLoginSenha(String login, String senha, int codigoPermissao)
            throws Exception {
        return dao.verificarLoginSenha(login, senha, codigoPermissao);
    }

}
