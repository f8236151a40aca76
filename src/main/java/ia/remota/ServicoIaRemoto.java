/*
 * Answers an assistant question through a remote HTTP service as a polled execution. preparar
 * checks the contract version and stores the engine identification. responder starts an execution
 * and then follows the returned states, running only the permitted queries the server asks for and
 * posting their results back until a validated answer arrives. Every call goes through requisicao,
 * which logs in lazily, keeps the JWT in token and retries once on 401, and then through enviar
 * and interpretar, which cap sizes and turn failure statuses into FalhaAssistente messages.
 */
package ia.remota;

import assistente.contrato.Assistente;
import assistente.contrato.FalhaAssistente;
import assistente.contrato.JsonAssistente;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ServicoIaRemoto implements Assistente {
    /**
     * The only destination accepted other than a loopback HTTP address. The trailing slash makes
     * resolve add paths beneath it instead of replacing its last segment.
     */
    private static final URI PRODUCAO = URI.create("https://app.erp-backend.example/backend-erp/");
    private final URI base;
    private final String sistema;
    private final String senha;
    private final HttpClient http;
    private final ObjectMapper json = JsonAssistente.criar();
    /**
     * Cleared by requisicao after a 401 so the next attempt logs in again.
     */
    private String token;
    private Identificacao identificacao;

    public ServicoIaRemoto(String sistema, String senha) {
        // The property default plus the appended slash equals PRODUCAO, so the check in the other
        // constructor passes without the property set.
        this(URI.create(System.getProperty("norvotor.backend.url", "https://app.erp-backend.example/backend-erp") + "/"), sistema, senha);
    }

    ServicoIaRemoto(URI base, String sistema, String senha) {
        if (!PRODUCAO.equals(base) && (!"http".equals(base.getScheme())
                || !"127.0.0.1".equals(base.getHost())
                || base.getUserInfo() != null || base.getQuery() != null
                || base.getFragment() != null)) {
            throw new IllegalArgumentException("Destino do Assistente não autorizado.");
        }
        if (sistema == null || sistema.isBlank() || senha == null || senha.isBlank()) {
            throw new IllegalArgumentException("O sistema ainda não possui credenciais para o Assistente remoto.");
        }
        this.base = base;
        this.sistema = sistema;
        this.senha = senha;
        // Because redirects are never followed, a 3xx status reaches interpretar and gets the
        // default message.
        this.http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NEVER).build();
    }

    @Override
    public void preparar(Consultas consultas) throws Exception {
        consultas.verificarContexto();
        JsonNode configuracao = requisicao("GET", "ia/v1/configuracao", null);
        consultas.verificarContexto();
        // The contract version must be the text "1" exactly. A missing field reads as empty text
        // and fails here.
        if (!"1".equals(configuracao.path("versaoContrato").asText())) {
            throw falha("Atualize o VEGA para usar este serviço.");
        }
        identificacao = json.treeToValue(configuracao.path("motor"), Identificacao.class);
        if (identificacao == null || identificacao.modelo() == null || identificacao.versaoPrompt() == null) {
            throw falha("A identificação do serviço está incompleta.");
        }
    }

    @Override public Identificacao identificacao() {
        if (identificacao == null) throw new IllegalStateException("Prepare o serviço antes de registrar a análise.");
        return identificacao;
    }

    @Override
    public Resposta responder(Pergunta pergunta, Consultas consultas) throws Exception {
        consultas.verificarContexto();
        // Lazy preparation means identificacao is set before each state's engine is compared with
        // it.
        if (identificacao == null) preparar(consultas);
        Map<String, Ferramenta> permitidas = new HashMap<>();
        // Keyed by tool name: a later tool with the same name replaces an earlier one.
        for (Ferramenta ferramenta : consultas.ferramentas()) permitidas.put(ferramenta.nome(), ferramenta);
        ObjectNode inicio = json.createObjectNode().put("versaoContrato", "1")
                .put("requisicao", UUID.randomUUID().toString());
        inicio.set("pergunta", json.valueToTree(pergunta));
        inicio.set("ferramentas", json.valueToTree(consultas.ferramentas()));
        // These two values decide whether the finally block cancels the execution on the server.
        UUID execucao = null;
        boolean concluida = false;
        try {
            consultas.verificarContexto();
            JsonNode estado = requisicao("POST", "ia/v1/execucoes", inicio);
            execucao = UUID.fromString(estado.path("execucao").asText());
            Map<UUID, Resultado> resultados = new HashMap<>();
            Map<String, Resultado> origens = new HashMap<>();
            // nanoTime is monotonic, so clock changes can't stretch the five-minute limit. It is
            // checked only at the top of the loop, so a request already under way may end after
            // it.
            long limite = System.nanoTime() + Duration.ofMinutes(5).toNanos();
            while (System.nanoTime() < limite) {
                consultas.verificarContexto();
                // Every state must echo the execution id and the engine identification from
                // preparar. This rejects a reply for another run or from a changed engine.
                if (!execucao.toString().equals(estado.path("execucao").asText())) {
                    throw falha("Resposta de outra análise rejeitada.");
                }
                Identificacao motor = json.treeToValue(estado.path("motor"), Identificacao.class);
                if (!identificacao.equals(motor)) throw falha("A versão do serviço mudou. Tente novamente.");
                String situacao = estado.path("estado").asText();
                if ("CONCLUIDA".equals(situacao)) {
                    Resposta resposta = json.treeToValue(estado.path("resposta"), Resposta.class);
                    // Done before marking the run complete. A failed validation therefore still
                    // cancels it on the server.
                    validarResposta(resposta, origens);
                    consultas.verificarContexto();
                    concluida = true;
                    return resposta;
                }
                if ("AGUARDANDO_CONSULTA".equals(situacao)) {
                    JsonNode consultaJson = estado.path("consulta");
                    UUID id = UUID.fromString(consultaJson.path("id").asText());
                    String nome = consultaJson.path("nome").asText();
                    Ferramenta ferramenta = permitidas.get(nome);
                    // The server must name a permitted tool and repeat that tool's exact query
                    // text. Any other request is refused without running anything.
                    if (ferramenta == null || !ferramenta.consulta().equals(
                            consultaJson.path("consulta").asText())) {
                        throw falha("O servidor pediu uma consulta não autorizada.");
                    }
                    // Results are cached by request id. A repeated id resends the stored result
                    // without running the query again and doesn't count toward the limit of 8. The
                    // ninth new id fails.
                    Resultado resultado = resultados.get(id);
                    if (resultado == null) {
                        if (resultados.size() >= 8) throw falha("Limite de consultas por pergunta atingido.");
                        resultado = consultas.executar(nome, consultaJson.path("parametros"));
                        consultas.verificarContexto();
                        if (!ferramenta.consulta().equals(resultado.consulta())) {
                            throw falha("Resultado incompatível com a consulta.");
                        }
                        resultados.put(id, resultado);
                        // Indexed by reference so validarResposta can check that every cited
                        // source and chart series came from this run.
                        origens.put(resultado.referencia(), resultado);
                    }
                    ObjectNode entrega = json.createObjectNode().put("consulta", id.toString());
                    entrega.set("resultado", json.valueToTree(resultado));
                    consultas.verificarContexto();
                    estado = requisicao("POST", "ia/v1/execucoes/" + execucao + "/resultados", entrega);
                } else if ("PROCESSANDO".equals(situacao)) {
                    // Sleeps 800 ms between status polls while the server works.
                    Thread.sleep(800);
                    consultas.verificarContexto();
                    estado = requisicao("GET", "ia/v1/execucoes/" + execucao, null);
                } else if (Set.of("FALHOU", "CANCELADA", "EXPIRADA").contains(situacao)) {
                    throw falha("A análise não foi concluída. Tente novamente ou consulte o suporte.");
                } else {
                    throw falha("Estado desconhecido retornado pelo serviço.");
                }
            }
            throw falha("A análise atingiu o tempo limite.");
        } finally {
            // Cancela no servidor a execução que não chegou ao fim, preservando o estado de interrupção.
            if (execucao != null && !concluida) {
                // interrupted() clears the flag so the blocking DELETE isn't cut short by it, and
                // the flag is restored afterwards. A failed DELETE is ignored so it doesn't
                // replace the exception already under way.
                boolean interrompido = Thread.interrupted();
                try { requisicao("DELETE", "ia/v1/execucoes/" + execucao, null); }
                catch (Exception ignorada) {}
                finally { if (interrompido) Thread.currentThread().interrupt(); }
            }
        }
    }

    private void validarResposta(Resposta resposta, Map<String, Resultado> origens) throws FalhaAssistente {
        // Rejects a missing answer, text over 20000 characters, or more than 8 charts.
        if (resposta == null || resposta.texto() == null || resposta.texto().length() > 20000
                || resposta.graficos().size() > 8) {
            throw falha("Resposta remota inválida.");
        }
        for (Fonte fonte : resposta.fontes()) {
            Resultado resultado = origens.get(fonte.referencia());
            // A source counts only if its reference was produced in this run with the same query
            // and its filtros equal the result content's filtros node. JsonNode equality compares
            // the trees field by field.
            if (resultado == null || !resultado.consulta().equals(fonte.consulta())
                    || !resultado.conteudo().path("filtros").equals(fonte.filtros())) {
                throw falha("A resposta cita dados que não foram consultados nesta análise.");
            }
        }
        for (Grafico grafico : resposta.graficos()) {
            for (Serie serie : grafico.series()) {
                OrigemSerie origemSerie = serie.origem();
                // A series without an origin is treated like an unknown reference and rejected.
                Resultado resultado = origemSerie == null ? null : origens.get(origemSerie.referencia());
                if (resultado == null || !resultado.consulta().equals(origemSerie.consulta())) {
                    throw falha("Gráfico sem origem confirmada.");
                }
            }
        }
    }

    private JsonNode requisicao(String metodo, String caminho, JsonNode corpo) throws Exception {
        for (int tentativa = 0; tentativa < 2; tentativa++) {
            if (token == null) autenticar();
            HttpResponse<byte[]> retorno = enviar(metodo, caminho, corpo, token);
            // Only the first 401 clears the token and retries after a new login. A second 401 goes
            // to interpretar and becomes the credentials message.
            if (retorno.statusCode() == 401 && tentativa == 0) { token = null; continue; }
            return interpretar(retorno);
        }
        throw falha("A autenticação do sistema expirou. Reabra o assistente.");
    }

    private void autenticar() throws Exception {
        ObjectNode dados = json.createObjectNode().put("username", sistema).put("password", senha);
        JsonNode retorno = interpretar(enviar("POST", "auth/login", dados, null));
        String jwt = retorno.path("jwt").asText();
        // An empty or missing jwt field, or one over 10000 characters, is refused and token stays
        // null.
        if (jwt.isBlank() || jwt.length() > 10000) throw falha("Não foi possível autenticar o sistema.");
        token = jwt;
    }

    private HttpResponse<byte[]> enviar(String metodo, String caminho, JsonNode corpo, String jwt)
            throws Exception {
        byte[] bytes = corpo == null ? new byte[0] : json.writeValueAsBytes(corpo);
        // The serialized body size is checked before anything is sent. A null body becomes zero
        // bytes and is sent with noBody.
        if (bytes.length > 180000) {
            throw falha("Solicitação extensa. Inicie uma nova conversa ou restrinja a consulta.");
        }
        HttpRequest.Builder builder = HttpRequest.newBuilder(base.resolve(caminho))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json");
        if (jwt != null) builder.header("Authorization", "Bearer " + jwt);
        builder.method(metodo, bytes.length == 0 ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofByteArray(bytes));
        try {
            // Each response body is capped at 500000 bytes by CorpoLimitado. An IOException from
            // send, which includes timeouts, is reported as a connection failure.
            return http.send(builder.build(), info -> new CorpoLimitado(500000));
        } catch (IOException e) {
            throw falha("Não foi possível conectar ao Assistente VEGA. Confira sua conexão.");
        }
    }

    private JsonNode interpretar(HttpResponse<byte[]> resposta) throws Exception {
        if (resposta.statusCode() >= 200 && resposta.statusCode() < 300) {
            try { return json.readTree(resposta.body()); }
            catch (IOException e) { throw falha("O servidor retornou uma resposta inválida."); }
        }
        // Status codes outside 2xx map to fixed messages. Codes not listed, including redirects,
        // fall to the default.
        String mensagem = switch (resposta.statusCode()) {
            case 401 -> "As credenciais deste sistema não foram autorizadas pelo servidor.";
            case 403 -> "O módulo Assistente VEGA não está liberado para este sistema no CRM.";
            case 404 -> "Serviço ou análise indisponível. Confirme a atualização do servidor.";
            case 409 -> "A análise está em um estado diferente. Inicie uma nova pergunta.";
            case 413 -> "A consulta excedeu o volume permitido. Restrinja os filtros.";
            case 429 -> "O serviço está ocupado ou atingiu o limite de perguntas. Aguarde.";
            case 503 -> "O Assistente VEGA ainda não está disponível ou a liberação não pôde ser confirmada.";
            default -> "O servidor não conseguiu atender a solicitação.";
        };
        throw falha(mensagem);
    }

    private static FalhaAssistente falha(String texto) { return new FalhaAssistente(texto); }
}
