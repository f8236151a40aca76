/*
 * Substituto pequeno do cliente ViaCEP de fora do projeto (nenhum repositório o serve): só os
 * membros que as telas chamam. Faz a consulta real por HTTP ao serviço de CEP, no endereço da
 * propriedade de sistema "viacep.url" (padrão: o serviço público https://viacep.com.br/ws/).
 */
package br.com.parg.viacep;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

public class ViaCEP {
    /**
     * One client is shared by all instances. The 8 s limit covers only connecting, while each
     * request sets its own 15 s total limit.
     */
    private static final HttpClient CLIENTE = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .build();
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * These fields hold the result of the last successful buscar; a call that throws leaves the
     * earlier values untouched.
     */
    private String logradouro;
    private String bairro;
    private String localidade;
    private String uf;

    public void buscar(String cep) throws IOException, InterruptedException {
        // Non-digits are stripped first, so "01001-000" and "01001000" both pass. Anything that is
        // not exactly 8 digits, including null, throws IllegalArgumentException before any network
        // call.
        String digitos = cep == null ? "" : cep.replaceAll("\\D", "");
        if (digitos.length() != 8) {
            throw new IllegalArgumentException("CEP inválido: " + cep);
        }
        String base = System.getProperty("viacep.url", "https://viacep.com.br/ws/");
        // A trailing slash is ensured before resolve, because resolving against a base without one
        // would replace its last path segment. Example: base .../ws with 01001000 gives
        // .../ws/01001000/json/.
        URI uri = URI.create(base.endsWith("/") ? base : base + "/").resolve(digitos + "/json/");
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(15))
                .header("Accept", "application/json")
                .GET()
                .build();
        HttpResponse<String> resposta = CLIENTE.send(request, HttpResponse.BodyHandlers.ofString());
        // Only 200 is accepted. The default HttpClient does not follow redirects, so a 3xx reply
        // also fails here.
        if (resposta.statusCode() != 200) {
            throw new IOException("Consulta de CEP falhou: HTTP " + resposta.statusCode());
        }
        JsonNode json = JSON.readTree(resposta.body());
        // O serviço responde {"erro": true} quando o CEP não existe.
        if (json == null || !json.isObject() || json.path("erro").asBoolean(false)) {
            throw new IOException("CEP não encontrado: " + digitos);
        }
        logradouro = texto(json, "logradouro");
        bairro = texto(json, "bairro");
        localidade = texto(json, "localidade");
        uf = texto(json, "uf");
    }

    private static String texto(JsonNode json, String campo) {
        JsonNode valor = json.get(campo);
        // A missing, null or non-text value becomes null, so a numeric field is never turned into
        // text.
        return valor != null && valor.isTextual() ? valor.asText() : null;
    }

    public String getLogradouro() {
        return logradouro;
    }

    public String getBairro() {
        return bairro;
    }

    public String getLocalidade() {
        return localidade;
    }

    public String getUf() {
        return uf;
    }
}
