/*
 * Obtains a fresh session token by sending AdministrativoContext's idSistema and password to
 * LoginEndpoint and storing the reply back into AdministrativoContext. The string "SEM TOKEN" is
 * the no-token marker that hasToken and the other services check against. The diagnostic log
 * reports lengths, surrounding whitespace and whether the password equals idSistema, but never the
 * password itself.
 */
package administrativo.atualizacaoAgendada.service;

import administrativo.AdministrativoContext;
import administrativo.atualizacaoAgendada.endpoint.LoginEndpoint;
import administrativo.atualizacaoAgendada.objetos.LoginObjeto;
import administrativo.atualizacaoAgendada.objetos.TokenObjeto;

public class TokenService {

    private final LoginEndpoint loginEndpoint;

    public TokenService() {
        this(new LoginEndpoint());
    }

    /**
     * Package-private so code in this package can supply its own LoginEndpoint, while the public
     * constructor uses a new default one.
     */
    TokenService(LoginEndpoint loginEndpoint) {
        this.loginEndpoint = loginEndpoint;
    }

    public void atualizarToken() throws Exception {
    	LoginObjeto loginObjeto = new LoginObjeto(AdministrativoContext.idSistema, AdministrativoContext.password);

        System.out.println("[TokenService] Atualizando token. idSistema=" + mascarar(AdministrativoContext.idSistema)
                + ", idSistemaTamanho=" + tamanho(AdministrativoContext.idSistema)
                + ", idSistemaEspacosLaterais=" + possuiEspacosLaterais(AdministrativoContext.idSistema)
                + ", senhaPreenchida=" + (AdministrativoContext.password != null && !AdministrativoContext.password.isBlank())
                + ", senhaTamanho=" + tamanho(AdministrativoContext.password)
                + ", senhaEspacosLaterais=" + possuiEspacosLaterais(AdministrativoContext.password)
                + ", senhaIgualIdSistema=" + credenciaisIguais());

        TokenObjeto tokenObjeto = loginEndpoint.getToken(loginObjeto);
        // The old token is cleared only after getToken returns. If that call throws, the previous
        // token stays, but a null or empty reply leaves the context at "SEM TOKEN" when the
        // exception below is thrown.
        AdministrativoContext.atualizarToken("SEM TOKEN");

        if (tokenObjeto == null || tokenObjeto.getToken() == null || tokenObjeto.getToken().isEmpty()) {
            System.out.println("[TokenService] Endpoint nao retornou token valido.");
            throw new Exception("Sem token");
        }

        AdministrativoContext.atualizarToken(tokenObjeto.getToken());
        System.out.println("[TokenService] Token atualizado com sucesso.");
    }

    public boolean hasToken() {
        // Only null and the marker count as missing here, so an empty or blank token still reports
        // true.
        return AdministrativoContext.token != null && !"SEM TOKEN".equals(AdministrativoContext.token);
    }

    private String mascarar(String valor) {
        if (valor == null || valor.isBlank()) {
            return "vazio";
        }
        if (valor.length() <= 4) {
            return "****";
        }
        return "****" + valor.substring(valor.length() - 4);
    }

    private int tamanho(String valor) {
        return valor == null ? 0 : valor.length();
    }

    private boolean possuiEspacosLaterais(String valor) {
        // True when trimming changes the value, e.g. " abc" or "abc\n"; null gives false.
        return valor != null && !valor.equals(valor.trim());
    }

    private boolean credenciaisIguais() {
        return AdministrativoContext.idSistema != null
                && !AdministrativoContext.idSistema.isBlank()
                && AdministrativoContext.idSistema.equals(AdministrativoContext.password);
    }
}
