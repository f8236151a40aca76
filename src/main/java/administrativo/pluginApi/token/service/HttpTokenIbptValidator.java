/*
 * Checks a token against the tax-data API by fetching one fixed NCM with it. validar returns
 * normally only when the JSON reply lacks "erro" and carries a non-null "Descricao"; in every
 * other case it throws.
 */
package administrativo.pluginApi.token.service;

import administrativo.apiolhoimposto.ApiOlhoImposto;

import norvotor.ui.metodos.WebService;

import org.json.JSONObject;

/**
 * Confere o token na API De Olho no Imposto (IBPT) com a consulta de um NCM: resposta com "erro"
 * ou sem "Descricao" recusa o token.
 */
class HttpTokenIbptValidator implements TokenIbptValidator {

    /** NCM usado só para conferir o token (água mineral, presente em toda tabela IBPT). */
    private static final String NCM_TESTE = "22011000";

    @Override
    public void validar(String token) throws Exception {
        if (token == null || token.isBlank()) {
            throw new Exception("Informe o token IBPT");
        }
        JSONObject resposta = new JSONObject(WebService.getHttpGET(
                ApiOlhoImposto.geraUrlParaApiOlhoNoTributo(NCM_TESTE, token.trim())));
        if (resposta.has("erro")) {
            throw new Exception("Token IBPT recusado: " + resposta.get("erro"));
        }
        // isNull is true both for a missing key and for a JSON null, so either case rejects the
        // token.
        if (resposta.isNull("Descricao")) {
            throw new Exception("Token IBPT recusado: resposta sem descrição do NCM");
        }
    }
}
