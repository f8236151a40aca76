/*
 * Validates a CNPJ, fetches its registration record as JSON over HTTP and turns the reply into a
 * DadosEmpresaCnpj. consultar normalizes the input first, so a bad number fails with
 * IllegalArgumentException before any request is sent. The response status and body then go to
 * interpretar. Every failure after validation surfaces as an IOException carrying a user-facing
 * message.
 */
package cadastro.cnpj.service;

import static cadastro.cnpj.service.DadosEmpresaCnpj.textoComparavel;

import cadastro.cnpj.service.DadosEmpresaCnpj.Campo;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.EnumMap;
import java.util.Set;

public class ConsultaCnpjService {
    /**
     * The client is shared by all instances and sets only the 8-second connect limit; the
     * whole-request limit comes from each instance's timeout.
     */
    private static final HttpClient CLIENTE = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .build();
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * A uf value outside these 27 codes drops both UF and MUNICIPIO from the result.
     */
    private static final Set<String> UFS = Set.of(
            "AC", "AL", "AP", "AM", "BA", "CE", "DF", "ES", "GO", "MA", "MT", "MS",
            "MG", "PA", "PB", "PR", "PE", "PI", "RJ", "RN", "RS", "RO", "RR", "SC",
            "SP", "SE", "TO");

    private final URI base;
    private final Duration timeout;

    public ConsultaCnpjService() {
        // The base URI is resolved against the bare CNPJ, so it needs a trailing slash; otherwise
        // URI resolution replaces its last path segment.
        this(URI.create(System.getProperty("brasilapi.url", "https://brasilapi.com.br/api/cnpj/v1/")), Duration.ofSeconds(15));
    }

    ConsultaCnpjService(URI base, Duration timeout) {
        this.base = base;
        this.timeout = timeout;
    }

    public DadosEmpresaCnpj consultar(String entrada) throws IOException, InterruptedException {
        String cnpj = normalizar(entrada);
        HttpRequest request = HttpRequest.newBuilder(base.resolve(cnpj))
                .timeout(timeout)
                .header("Accept", "application/json")
                .GET()
                .build();
        HttpResponse<String> resposta;
        // HttpTimeoutException is a subclass of IOException, so it must be caught first to get its
        // own message; InterruptedException passes through unchanged.
        try {
            resposta = CLIENTE.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (HttpTimeoutException e) {
            throw new IOException("A consulta demorou mais que o esperado. "
                    + "Tente novamente ou preencha manualmente.", e);
        } catch (IOException e) {
            throw new IOException("Não foi possível consultar o CNPJ. "
                    + "Verifique a conexão ou preencha manualmente.", e);
        }
        return interpretar(cnpj, resposta.statusCode(), resposta.body());
    }

    public static String normalizar(String entrada) {
        // A null input becomes empty and fails the 14-digit test. The distinct check rejects
        // repeated digits such as all zeros, whose check digits compute to 0 and would otherwise
        // pass.
        String cnpj = entrada == null ? "" : entrada.replaceAll("[.\\-/\\s]", "");
        if (!cnpj.matches("[0-9]{14}")
                || cnpj.chars().distinct().count() == 1
                || digito(cnpj.substring(0, 12)) != cnpj.charAt(12) - '0'
                || digito(cnpj.substring(0, 13)) != cnpj.charAt(13) - '0') {
            throw new IllegalArgumentException("Informe um CNPJ válido com 14 dígitos para consultar.");
        }
        return cnpj;
    }

    /**
     * Weights run from 2 to 9 starting at the rightmost digit, then wrap back to 2. For base
     * 000000000001, soma = 2, resto 2, digit 9. For 0000000000019, soma = 9*2 + 1*3 = 21, resto
     * 10, digit 1, which gives 00000000000191.
     */
    private static int digito(String base) {
        int soma = 0;
        int peso = 2;
        for (int i = base.length() - 1; i >= 0; i--) {
            soma += (base.charAt(i) - '0') * peso;
            peso = peso == 9 ? 2 : peso + 1;
        }
        int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }

    static DadosEmpresaCnpj interpretar(String cnpj, int status, String corpo) throws IOException {
        if (status != 200) {
            throw new IOException(switch (status) {
                case 400 -> "O serviço recusou o CNPJ informado. Confira o número.";
                case 404 -> "CNPJ não encontrado na base consultada. Você pode preencher o cadastro manualmente.";
                case 429 -> "Limite de consultas atingido. Aguarde um pouco antes de tentar novamente.";
                default -> "O serviço de consulta de CNPJ está indisponível. Tente novamente mais tarde.";
            });
        }

        JsonNode json;
        try {
            json = JSON.readTree(corpo);
            // Normalizing the echoed cnpj checks its format and confirms that the body describes
            // the requested number; its IllegalArgumentException is caught below, like the
            // explicit one.
            if (json == null || !json.isObject()
                    || !cnpj.equals(normalizar(texto(json, "cnpj")))
                    || texto(json, "razao_social").isBlank()) {
                throw new IllegalArgumentException();
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new IOException("O serviço retornou dados inválidos para este CNPJ. "
                    + "Nenhum dado foi preenchido.", e);
        }

        EnumMap<Campo, String> campos = new EnumMap<>(Campo.class);
        campos.put(Campo.RAZAO_SOCIAL, texto(json, "razao_social"));
        campos.put(Campo.FANTASIA, texto(json, "nome_fantasia"));
        // Only the digits of the CEP are kept, and it is emptied unless exactly eight remain.
        campos.put(Campo.CEP, digitosValidos(texto(json, "cep"), 8, 8));

        String endereco = texto(json, "logradouro");
        String tipo = texto(json, "descricao_tipo_de_logradouro");
        // The street type is added unless the name already starts with it, ignoring accents and
        // case: Rua plus das Flores gives Rua das Flores, while RUA DAS FLORES stays unchanged.
        if (!endereco.isBlank() && !tipo.isBlank()
                && !textoComparavel(endereco).startsWith(textoComparavel(tipo) + " ")) {
            endereco = tipo + " " + endereco;
        }
        campos.put(Campo.ENDERECO, endereco);
        campos.put(Campo.NUMERO, texto(json, "numero"));
        campos.put(Campo.COMPLEMENTO, texto(json, "complemento"));
        campos.put(Campo.BAIRRO, texto(json, "bairro"));

        // The code is upper-cased before the lookup, so sp is accepted and stored as SP.
        String uf = textoComparavel(texto(json, "uf"));
        String municipio = texto(json, "municipio");
        if (UFS.contains(uf) && !municipio.isBlank()) {
            campos.put(Campo.UF, uf);
            campos.put(Campo.MUNICIPIO, municipio);
        }
        return new DadosEmpresaCnpj(cnpj, campos);
    }

    /**
     * Absent keys, JSON null and non-text values such as numbers all read as an empty string.
     */
    private static String texto(JsonNode json, String campo) {
        JsonNode valor = json.get(campo);
        return valor != null && valor.isTextual() ? valor.asText().strip() : "";
    }

    private static String digitosValidos(String valor, int min, int max) {
        String digitos = valor.replaceAll("[^0-9]", "");
        return digitos.length() >= min && digitos.length() <= max ? digitos : "";
    }
}
