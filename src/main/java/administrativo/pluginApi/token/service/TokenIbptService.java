/*
 * Sits between the controller and the DAO. Loading is delegated unchanged. Saving runs validation,
 * persistence and the application-context update in that order. It also maps the numeric status to
 * display text.
 */
package administrativo.pluginApi.token.service;

import administrativo.AdministrativoContext;
import administrativo.apiolhoimposto.StatusDeOlhoImposto;
import administrativo.pluginApi.token.dao.TokenIbptDAO;
import administrativo.pluginApi.token.model.TokenIbptInfo;

public class TokenIbptService {

    private final TokenIbptDAO dao;
    private final TokenIbptValidator validator;

    public TokenIbptService() {
        // Default wiring pairs the database DAO with an HTTP-based validator; the package-private
        // constructor accepts substitutes.
        this(new TokenIbptDAO(), new HttpTokenIbptValidator());
    }

    TokenIbptService(TokenIbptDAO dao, TokenIbptValidator validator) {
        this.dao = dao;
        this.validator = validator;
    }

    public TokenIbptInfo carregarInformacao() throws Exception {
        return dao.carregarInformacao();
    }

    public void salvar(String token) throws Exception {
        // Validation runs first, so an invalid token is never written. The context is updated only
        // after the database write succeeds, so a failed write leaves the in-memory token
        // unchanged.
        validator.validar(token);
        dao.salvarToken(token);
        AdministrativoContext.atualizarTokenDeOlhoImposto(token);
    }

    public String retornoStatus(int status) {
        if (status == 0) {
            return StatusDeOlhoImposto.DESATUALIZADO.getStatusString();
        }
        if (status == 1) {
            return StatusDeOlhoImposto.ATUALIZADO.getStatusString();
        }
        if (status == 2) {
            return StatusDeOlhoImposto.ATUALIZACAO_CONCLUIDA.getStatusString();
        }
        // Any value other than 0, 1 or 2, for example 3 or -1, falls through to this fixed text.
        return "Erro nao listado";
    }
}
