package financeiro.boleto.api;

import financeiro.conciliacao.api.AutenticacaoApiBancaria;

/**
 * Autenticacao da instalacao na API de boletos. O login e o mesmo do servidor da API
 * bancaria; cada instancia guarda o seu proprio token de sessao.
 */
public final class AutenticacaoApiBoletos {
    private final AutenticacaoApiBancaria login = new AutenticacaoApiBancaria();

    public String obter(String usuario, String senha, boolean renovar) throws Exception {
        return login.obter(usuario, senha, renovar);
    }
}
