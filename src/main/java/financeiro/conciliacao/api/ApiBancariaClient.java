/*
 * Wraps a bank-integration HTTPS API: it reads service status, connections, balances and paged
 * statements, and uploads or renews credentials as multipart bodies. Every call goes through
 * executar, which gets a bearer token from tokens, sends the request through the Transporte seam,
 * maps non-2xx codes to Falha messages and parses the JSON reply. Statement reads go through
 * paginaInter, which calls esperaInter before each page and retries only rate-limit failures that
 * carry a wait hint. Falha.envioIncerto tells callers that an upload or deactivation may have
 * reached the server, so status should be refreshed before resending. Byte arrays holding request
 * and response bodies are zero-filled once they are no longer needed.
 */
package financeiro.conciliacao.api;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;

public final class ApiBancariaClient {
    public static final String ENDERECO_PRODUCAO =
            "https://app.erp-exemplo.example/servicos-erp/bancos/v1";
    /**
     * Combined cap, in bytes, for all files in one upload. arquivo subtracts each file already
     * written from it, so the certificate and key share this single budget.
     */
    public static final int LIMITE_ARQUIVOS = 1_048_576;
    /**
     * Response cap of 2 MiB. RespostaLimitada enforces it while streaming, and executar checks it
     * again before parsing.
     */
    private static final int LIMITE_RESPOSTA = 2 * 1_048_576;
    /**
     * USE_BIG_DECIMAL_FOR_FLOATS makes JSON decimals parse as BigDecimal, so decimalValue()
     * returns the exact amount sent instead of one rounded through a double.
     */
    private static final com.fasterxml.jackson.databind.ObjectMapper JSON =
            new com.fasterxml.jackson.databind.ObjectMapper()
                    .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
    private final URI endereco;
    private final SessaoApiBancaria.FornecedorToken tokens;
    private final Transporte transporte;
    /**
     * Static, so every instance built with the public constructor shares the same pacing object
     * for statement pages.
     */
    private static final RitmoConsultasInter RITMO_INTER = new RitmoConsultasInter();
    /**
     * Called before each statement page request with the account and the minimum wait in
     * milliseconds. The package constructor without this argument installs a no-op.
     */
    private final EsperaInter esperaInter;

    @FunctionalInterface
    interface EsperaInter {
        /**
         * An InterruptedException thrown here makes paginaInter restore the interrupt flag and
         * fail the batch.
         */
        void aguardar(UUID conta, long minimoMs) throws InterruptedException;
    }

    /**
     * The three flags from /status. All three must be true before connections can be configured.
     */
    public record Status(
            boolean habilitado, boolean moduloHabilitado, boolean configuracaoDisponivel) {
        public boolean podeConfigurar() {
            return habilitado && moduloHabilitado && configuracaoDisponivel;
        }

        /**
         * Checks the flags in a fixed order, and the first false one chooses the message. For
         * example, habilitado=false reports that the service is disabled, whatever the other two
         * flags are.
         */
        public String mensagem() {
            if (!habilitado)
                return "O serviço de integração bancária ainda não foi habilitado no servidor.";
            if (!moduloHabilitado)
                return "A conciliação bancária ainda não está liberada para esta instalação.";
            if (!configuracaoDisponivel)
                return "O servidor ainda não está pronto para receber certificados. Contate o " + "suporte.";
            return "Serviço disponível. As conexões desta instalação podem ser configuradas.";
        }
    }

    public record Teste(boolean sucesso, LocalDate certificadoValidoAte) {}

    /**
     * retryAfter holds the raw Retry-After header, or null when it is absent or the two-argument
     * constructor is used.
     */
    record Resposta(int status, byte[] corpo, String retryAfter) {
        Resposta(int status, byte[] corpo) {
            this(status, corpo, null);
        }
    }

    @FunctionalInterface
    interface Transporte {
        Resposta enviar(HttpRequest pedido) throws Exception;
    }

    public static final class Falha extends Exception {
        private final boolean envioIncerto;
        /**
         * Wait hint in milliseconds, or -1 when the failure should not be retried. executar sets
         * it only for a 429 with one of the two rate-limit codes, and paginaInter reads it.
         */
        private long repetirInterEm = -1;

        Falha(String mensagem, boolean envioIncerto) {
            super(mensagem);
            this.envioIncerto = envioIncerto;
        }

        /**
         * True when the server may have received an upload or deactivation even though no
         * confirmation came back.
         */
        public boolean envioIncerto() {
            return envioIncerto;
        }
    }

    public ApiBancariaClient() {
        // The system property bancos.api.endereco replaces the default endpoint. The same
        // validation as any other address still applies.
        this(URI.create(System.getProperty("bancos.api.endereco", ENDERECO_PRODUCAO)), SessaoApiBancaria::token, transportePadrao(),
                RITMO_INTER::aguardar);
    }

    ApiBancariaClient(URI endereco, SessaoApiBancaria.FornecedorToken tokens,
                      Transporte transporte) {
        this(endereco, tokens, transporte, (_c, _m) -> {
        });
    }

    ApiBancariaClient(URI endereco, SessaoApiBancaria.FornecedorToken tokens, Transporte transporte,
                      EsperaInter esperaInter) {
        // Only an absolute https URI with a host is accepted. User info, a query or a fragment is
        // rejected, because request paths are appended to this base as plain text.
        if (!"https".equalsIgnoreCase(endereco.getScheme()) || endereco.getHost() == null
                || endereco.getUserInfo() != null || endereco.getQuery() != null
                || endereco.getFragment() != null) {
            throw new IllegalArgumentException("A API bancária exige um endereço HTTPS válido.");
        }
        // Trailing slashes are stripped so that appending a path such as "/status" gives a single
        // slash. For example, ".../v1//" becomes ".../v1".
        this.endereco = URI.create(endereco.toString().replaceAll("/+$", ""));
        this.tokens = tokens;
        this.transporte = transporte;
        this.esperaInter = esperaInter;
    }

    public Status status() throws Falha {
        JsonNode n = executar("GET", "/status", null, null, false);
        // Each flag must be a JSON boolean. A string such as "true" counts as invalid rather than
        // being coerced.
        if (!n.path("habilitado").isBoolean() || !n.path("moduloHabilitado").isBoolean()
                || !n.path("configuracaoDisponivel").isBoolean()) {
            throw respostaInvalida();
        }
        return new Status(n.path("habilitado").asBoolean(), n.path("moduloHabilitado").asBoolean(),
                n.path("configuracaoDisponivel").asBoolean());
    }

    public List<ConexaoBancaria> conexoes() throws Falha {
        JsonNode n = executar("GET", "/conexoes", null, null, false);
        if (!n.isArray())
            throw respostaInvalida();
        List<ConexaoBancaria> resultado = new ArrayList<>();
        // A malformed item, such as a missing or non-UUID id, makes conexao throw a
        // RuntimeException, and the whole list is rejected as incompatible.
        try {
            for (JsonNode item : n)
                resultado.add(conexao(item));
        } catch (RuntimeException _inválida) {
            throw respostaInvalida();
        }
        return List.copyOf(resultado);
    }

    public List<MovimentoImportado> extratoInter(UUID conta, LocalDate inicio, LocalDate fim)
            throws Falha {
        return lerExtrato(conta, inicio, fim, false);
    }

    /**
     * Reads the whole range twice and compares the results after SnapshotSantander.identificar.
     * Any difference means the data changed between passes, so nothing is returned.
     */
    public List<MovimentoImportado> extratoSantander(UUID conta, LocalDate inicio, LocalDate fim)
            throws Falha {
        List<MovimentoImportado> primeiro =
                SnapshotSantander.identificar(lerExtrato(conta, inicio, fim, true));
        List<MovimentoImportado> segundo =
                SnapshotSantander.identificar(lerExtrato(conta, inicio, fim, true));
        if (!primeiro.equals(segundo)) {
            throw new Falha("O extrato Santander mudou durante a consulta. Tente novamente; "
                    + "nenhum movimento deste lote foi importado.", false);
        }
        return segundo;
    }

    private List<MovimentoImportado> lerExtrato(UUID conta, LocalDate inicio, LocalDate fim,
                                                boolean santander) throws Falha {
        // DAYS.between counts the days between the two dates, so a limit of 30 allows 31 calendar
        // days counting both ends. A null argument or a reversed range gets the same message.
        if (conta == null || inicio == null || fim == null || inicio.isAfter(fim)
                || ChronoUnit.DAYS.between(inicio, fim) > 30) {
            throw new Falha("Selecione um período de até 31 dias.", false);
        }
        List<MovimentoImportado> todos = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        int paginas = -1;
        long total = -1;
        try {
            // Hard stop at 1000 pages. If the loop ends without reaching the last page, it falls
            // through to the throw after the try.
            for (int pagina = 0; pagina < 1_000; pagina++) {
                if (Thread.currentThread().isInterrupted())
                    throw respostaInvalida();
                // Page size is 50 when santander is true and 1000 otherwise. The per-page item
                // check below uses the same numbers.
                JsonNode n = paginaInter(conta, "/contas/" + conta + "/extrato?inicio=" + inicio
                        + "&fim=" + fim + "&pagina=" + pagina + "&tamanho="
                        + (santander ? 50 : 1000));
                // The reply must echo the requested page number and carry typed paging fields.
                // When santander is false, identificadoresCompletos must also be true.
                if (!n.path("pagina").isIntegralNumber() || n.path("pagina").asInt() != pagina
                        || !n.path("totalPaginas").isIntegralNumber()
                        || !n.path("totalElementos").isIntegralNumber()
                        || !n.path("ultimaPagina").isBoolean() || !n.path("transacoes").isArray()
                        || (!santander && !n.path("identificadoresCompletos").asBoolean(false))) {
                    throw respostaInvalida();
                }
                int p = n.path("totalPaginas").asInt();
                long t = n.path("totalElementos").asLong();
                // Totals must stay within 1000 pages and 100000 items. After page 0 they must
                // match the first page exactly, so a listing that shifts mid-read is rejected.
                if (p < 0 || p > 1_000 || t < 0 || t > 100_000
                        || (pagina > 0 && (p != paginas || t != total))) {
                    throw respostaInvalida();
                }
                paginas = p;
                total = t;
                if (n.path("transacoes").size() > (santander ? 50 : 1000))
                    throw respostaInvalida();
                for (JsonNode item : n.path("transacoes")) {
                    // When santander is false, every item needs a textual idOriginal. When it is
                    // true, the id is optional.
                    if ((!santander && !item.path("idOriginal").isTextual())
                            || !item.path("valor").isNumber() || !item.path("data").isTextual()) {
                        throw respostaInvalida();
                    }
                    String id = item.path("idOriginal").asText();
                    LocalDate dia = LocalDate.parse(item.path("data").asText());
                    BigDecimal valor = item.path("valor").decimalValue();
                    String tipo = item.path("tipoOperacao").asText();
                    // For the santander read, an item with no id or a blank id skips the duplicate
                    // check. Every other id must be new to the set, or the page is rejected.
                    boolean temId = item.path("idOriginal").isTextual() && !id.isBlank();
                    // Each movement must fall inside the requested range and use type C or D. A C
                    // must not be negative and a D must not be positive, though zero passes for
                    // both.
                    if (!((santander && !temId) || ids.add(id)) || dia.isBefore(inicio)
                            || dia.isAfter(fim) || !("C".equals(tipo) || "D".equals(tipo))
                            || ("C".equals(tipo) && valor.signum() < 0) || ("D".equals(tipo)
                            && valor.signum() > 0)) {
                        throw respostaInvalida();
                    }
                    // In the santander read, the key is a signature built from the item's fields
                    // and the description joins title and text with a newline. Otherwise the key
                    // is the bank id and the join uses a space.
                    todos.add(new MovimentoImportado(santander ? SnapshotSantander.assinatura(dia,
                            valor, tipo, item.path("titulo").asText(""), item.path("descricao").asText(""))
                            : id, dia, valor, item.path("titulo").asText("") + (santander
                            ? "\n"
                            : " ") + item.path("descricao").asText("")));
                }
                boolean ultima = n.path("ultimaPagina").asBoolean();
                // The last-page flag must match the expected index. With totalPaginas 3, only page
                // 2 may be last; with totalPaginas 0, page 0 must be last, and the check below
                // then requires totalElementos to be 0.
                if (ultima != (pagina == Math.max(0, paginas - 1)) || todos.size() > total)
                    throw respostaInvalida();
                if (ultima) {
                    if (todos.size() != total || (total > 0 && paginas == 0))
                        throw respostaInvalida();
                    return List.copyOf(todos);
                }
            }
        } catch (RuntimeException _i) {
            throw respostaInvalida();
        }
        throw respostaInvalida();
    }

    /**
     * Available balance together with the moment the server says it was read.
     */
    public record Saldo(BigDecimal disponivel, Instant consultadoEm) {
    }

    /**
     * Up to three attempts. Each attempt first waits for the pacing step, with no minimum wait on
     * the first attempt.
     */
    private JsonNode paginaInter(UUID conta, String caminho) throws Falha {
        long espera = 0;
        for (int tentativa = 0; ; tentativa++) {
            try {
                esperaInter.aguardar(conta, espera);
            } catch (InterruptedException _i) {
                Thread.currentThread().interrupt();
                throw new Falha("A sincronização foi interrompida; o lote não foi confirmado.",
                        false);
            }
            try {
                return executar("GET", caminho, null, null, false);
            } catch (Falha e) {
                // Retries only failures that carry a wait hint of at most five minutes, and never
                // after the third attempt. Every other Falha is rethrown as it is.
                if (e.repetirInterEm < 0 || e.repetirInterEm > 300_000L
                        || tentativa >= 2)
                    throw e;
                // The next wait is the larger of the server hint and 60 s times the attempt count.
                // For example, a 5 s hint after the first failure gives max(5000, 60000) = 60000
                // ms, and after the second failure the floor is 120000 ms.
                espera = Math.max(e.repetirInterEm,
                        60_000L * ((long) tentativa + 1));
            }
        }
    }

    public Saldo saldoInter(UUID conta) throws Falha {
        if (conta == null)
            throw respostaInvalida();
        JsonNode n = executar("GET", "/contas/" + conta + "/saldo", null, null, false);
        try {
            // disponivel must be a JSON number and consultadoEm must be an ISO-8601 instant, or
            // Instant.parse throws and the reply is rejected.
            if (!n.path("disponivel").isNumber() || !n.path("consultadoEm").isTextual())
                throw respostaInvalida();
            return new Saldo(n.path("disponivel").decimalValue(),
                    Instant.parse(n.path("consultadoEm").asText()));
        } catch (RuntimeException _inválida) {
            throw respostaInvalida();
        }
    }

    public ConexaoBancaria enviar(EnvioCredenciaisBancarias dados, UUID renovar) throws Falha {
        // renovar != null marks a renewal. In that case validation and the multipart body cover
        // only the client credentials and the files.
        dados.validar(renovar != null);
        // A random boundary makes it unlikely that the separator appears inside an uploaded file.
        String boundary = "fronteira-" + UUID.randomUUID();
        byte[] corpo = multipart(dados, boundary, renovar != null);
        try {
            String caminho = renovar == null ? "/conexoes" : "/conexoes/" + renovar + "/credenciais";
            // New connections are POSTed to /conexoes, and renewals are PUT to
            // /conexoes/{id}/credenciais. Both use the upload flag, so transport failures are
            // reported as uncertain delivery.
            JsonNode n = executar(renovar == null ? "POST" : "PUT", caminho, corpo,
                    "multipart/form-data; boundary=" + boundary, true);
            try {
                return conexao(n);
            } catch (RuntimeException _inválida) {
                // The request succeeded at the HTTP level, so an unreadable reply still means the
                // credentials may be stored. The failure is therefore marked uncertain.
                throw new Falha("O envio foi recebido, mas a resposta não pôde ser confirmada. "
                        + "Atualize o status antes de reenviar.", true);
            }
        } finally {
            // The body copy holds the client secret and the key, and it is wiped whether the call
            // succeeds or fails.
            Arrays.fill(corpo, (byte) 0);
        }
    }

    public Teste testar(UUID conexao) throws Falha {
        JsonNode n = executar("POST", "/conexoes/" + conexao + "/testar", new byte[0],
                "application/json", false);
        try {
            // A missing sucesso reads as false. A blank or missing certificadoValidoAte gives a
            // null date.
            return new Teste(n.path("sucesso").asBoolean(),
                    data(n.path("certificadoValidoAte").asText("")));
        } catch (RuntimeException _inválida) {
            throw respostaInvalida();
        }
    }

    public ConexaoBancaria desativar(UUID conexao) throws Falha {
        // Marked as upload so that a transport or 5xx failure comes back with envioIncerto set.
        JsonNode n = executar("POST", "/conexoes/" + conexao + "/desativar", new byte[0],
                "application/json", true);
        try {
            return conexao(n);
        } catch (RuntimeException _inválida) {
            throw new Falha("A desativação foi recebida. Atualize o status para confirmar a situação "
                    + "da conexão.", true);
        }
    }

    private JsonNode executar(String metodo, String caminho, byte[] corpo, String tipo,
                              boolean upload) throws Falha {
        String token;
        try {
            // The upload flag is passed on to the token supplier. Any failure to get a token
            // becomes a generic authentication Falha.
            token = tokens.obter(upload);
        } catch (Exception _f) {
            throw new Falha("Não foi possível autenticar o sistema no servidor. Verifique sua conexão "
                    + "e tente atualizar o status.", false);
        }
        // At most two sends. The second happens only after a 401 on a GET, so POST and PUT bodies
        // are never sent twice here.
        for (int tentativa = 0; tentativa < 2; tentativa++) {
            // The token goes into a header, so a CR or LF in it is rejected before any request is
            // built.
            if (token == null || token.isBlank() || token.equals("SEM TOKEN")
                    || token.indexOf('\r') >= 0 || token.indexOf('\n') >= 0) {
                throw new Falha("A sessão do sistema não está disponível. Atualize o status para "
                        + "autenticar novamente.", false);
            }
            HttpRequest.Builder pedido =
                    HttpRequest.newBuilder(URI.create(endereco + caminho)).timeout(
                            Duration.ofSeconds(upload ? 75 : 45)).header("Authorization",
                            "Bearer " + token).header("Accept", "application/json").header("Cache"
                            + "-Control", "no-store").method(metodo, corpo == null
                            ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofByteArray(corpo));
            if (tipo != null)
                pedido.header("Content-Type", tipo);
            final Resposta resposta;
            try {
                resposta = transporte.enviar(pedido.build());
            } catch (InterruptedException _i) {
                Thread.currentThread().interrupt();
                throw new Falha(upload ? envioSemConfirmacao() : "A consulta foi " + "interrompida.",
                        upload);
            } catch (Exception _f) {
                throw new Falha(upload ? envioSemConfirmacao() : "Não foi possível consultar o servidor. "
                        + "Verifique a conexão e tente novamente.", upload);
            }
            // A 401 on the first GET refreshes the token with obter(true) and loops once. If the
            // refresh fails, the 401 message is used.
            if (resposta.status == 401 && metodo.equals("GET") && tentativa == 0) {
                Arrays.fill(resposta.corpo, (byte) 0);
                try {
                    token = tokens.obter(true);
                } catch (Exception _f) {
                    throw erroHttp(401, false);
                }
                continue;
            }
            if (resposta.status < 200 || resposta.status >= 300) {
                // erroHttp supplies the default message. For GET requests the block below may
                // replace it with a message based on the bank error code.
                Falha falha = erroHttp(resposta.status, upload);
                // Em consultas, troca a mensagem genérica pela do código de erro do banco, quando houver.
                if (metodo.equals("GET")) {
                    try {
                        String codigo = JSON.readTree(resposta.corpo).path("codigo").asText();
                        String detalhe = mensagemBanco(codigo);
                        if (detalhe != null) {
                            falha = new Falha(detalhe, false);
                            java.util.logging.Logger.getLogger(ApiBancariaClient.class.getName())
                                    .warning("API bancaria: HTTP " + resposta.status + ", codigo="
                                            + codigo);
                        }
                        // Only this path sets repetirInterEm, so paginaInter retries rate-limit
                        // replies with one of these two codes and nothing else.
                        if (resposta.status == 429 && ("INTER_LIMITE_CONSULTAS".equals(codigo)
                                || "SANTANDER_LIMITE_CONSULTAS".equals(codigo))) {
                            falha = new Falha("O banco manteve o limite de consultas. Aguarde antes "
                                    + "de sincronizar novamente; o lote não foi importado.", false);
                            falha.repetirInterEm = esperaInformada(resposta.retryAfter);
                        } else if ("CONSULTAS_OCUPADAS".equals(codigo)) {
                            falha = new Falha("O servidor está ocupado com outras consultas bancárias. "
                                    + "Tente novamente em instantes.", false);
                        }
                    } catch (Exception _semCorpo) {
                    }
                }
                Arrays.fill(resposta.corpo, (byte) 0);
                throw falha;
            }
            try {
                // A 204 carries no body, so an empty object is returned and callers read every
                // field as missing.
                if (resposta.status == 204)
                    return JSON.createObjectNode();
                if (resposta.corpo.length > LIMITE_RESPOSTA)
                    throw new java.io.IOException();
                JsonNode json = JSON.readTree(resposta.corpo);
                if (json == null)
                    throw new java.io.IOException();
                return json;
            } catch (java.io.IOException _inválida) {
                // For an upload, an unreadable 2xx body still means the server accepted the
                // request, so the failure is marked uncertain.
                throw upload ? new Falha(envioSemConfirmacao(), true) : respostaInvalida();
            } finally {
                Arrays.fill(resposta.corpo, (byte) 0);
            }
        }
        // Every path through the second attempt already returns or throws, so this line is reached
        // only if the loop ends another way.
        throw erroHttp(401, false);
    }

    private static String envioSemConfirmacao() {
        return "Envio sem confirmação do servidor. Atualize o status e confira as conexões "
                + "antes de reenviar os arquivos.";
    }

    /**
     * Traduz o código de erro devolvido pela API em uma mensagem para o usuario. O codigo tem o
     * formato FORNECEDOR_MOTIVO.
     */
    static String mensagemBanco(String codigo) {
        // The part before the first underscore chooses one of three bank names. Any other prefix
        // returns null, and the caller keeps its own message.
        String banco = codigo.startsWith("SANTANDER_") ? "Santander"
                : codigo.startsWith("INTER_") ? "Inter"
                : codigo.startsWith("BB_") ? "Banco do Brasil" : null;
        if (banco == null)
            return null;
        // For example, "INTER_LIMITE_CONSULTAS" gives the reason "LIMITE_CONSULTAS". A reason not
        // listed below also returns null.
        String motivo = codigo.substring(codigo.indexOf('_') + 1);
        return switch (motivo) {
            case "AUTENTICACAO_RECUSADA" -> "O " + banco + " recusou a autenticação. Confira as "
                    + "credenciais da conexão.";
            case "PERMISSAO_RECUSADA" -> "A conexão não tem permissão para consultar estes "
                    + "dados no " + banco + ".";
            case "RESPOSTA_INVALIDA" -> "O " + banco + " retornou dados em formato inesperado. "
                    + "Solicite a verificação ao suporte.";
            case "RESPOSTA_MUITO_GRANDE" -> "A resposta do " + banco + " excedeu o tamanho "
                    + "permitido. Solicite a verificação ao suporte.";
            case "PARAMETROS_INVALIDOS" -> "O " + banco + " não aceitou o período, a conta ou a "
                    + "paginação solicitada.";
            case "CERTIFICADO_INVALIDO" -> "Confira a validade e a configuração do certificado da "
                    + "conexão " + banco + ".";
            case "CONFIGURACAO_INVALIDA" -> "A configuração da conexão " + banco + " precisa ser "
                    + "revisada.";
            case "TEMPO_ESGOTADO" -> "O " + banco + " não respondeu a tempo. Tente sincronizar "
                    + "novamente mais tarde.";
            case "INDISPONIVEL" -> "O " + banco + " não permitiu concluir a consulta neste momento.";
            case "LIMITE_CONSULTAS" -> "O " + banco + " limitou as consultas. Aguarde antes de "
                    + "tentar novamente.";
            default -> null;
        };
    }

    /**
     * Turns a Retry-After value into milliseconds. Missing or unreadable input gives 60000.
     */
    static long esperaInformada(String valor) {
        if (valor == null || valor.isBlank())
            return 60_000L;
        try {
            // A number of seconds: "5" gives 5000, and a negative value gives 0. On overflow
            // multiplyExact throws, and the date format below is tried.
            return Math.multiplyExact(Math.max(0L, Long.parseLong(valor.trim())), 1000L);
        } catch (RuntimeException _segundos) {
            try {
                // An HTTP date gives the time left until that date. A date in the past gives 0.
                return Math.max(0L, Duration
                        .between(Instant.now(), ZonedDateTime
                                .parse(valor, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant())
                        .toMillis());
            } catch (RuntimeException _inválido) {
                return 60_000L;
            }
        }
    }

    private static Falha respostaInvalida() {
        return new Falha("O servidor retornou uma resposta incompatível. Contate o suporte.", false);
    }

    private static Falha erroHttp(int status, boolean upload) {
        String mensagem = switch (status) {
            case 400, 422 -> "O servidor não aceitou os dados. Confira a conta, as credenciais, o "
                    + "certificado e a chave privada da mesma integração.";
            case 401 -> "A sessão expirou. Atualize o status e confira a autenticação antes de "
                    + "tentar novamente.";
            case 403 -> "Esta instalação não tem autorização para configurar ou consultar esta conta.";
            case 404 -> "A conexão ou o serviço bancário não está disponível para esta instalação.";
            case 409 -> "Já existe uma configuração para esta conta ou ela foi alterada. Atualize "
                    + "as conexões antes de continuar.";
            case 413 -> "Os arquivos excedem o limite de 1 MB. Selecione apenas o certificado "
                    + "e a chave privada.";
            case 429 -> "O limite de consultas foi atingido. Aguarde antes de tentar novamente.";
            case 502, 503, 504 -> upload ? envioSemConfirmacao() : "O serviço bancário está "
                    + "indisponível no momento. Tente novamente mais tarde.";
            default -> upload ? envioSemConfirmacao() : "Não foi possível concluir a consulta. "
                    + "Contate o suporte se o problema continuar.";
        };
        // Only an upload that gets a 5xx is marked uncertain. Any 4xx means the server rejected
        // the request.
        return new Falha(mensagem, upload && status >= 500);
    }

    /**
     * A missing contas node iterates as empty. A missing or invalid id makes UUID.fromString
     * throw, and callers map that to their own Falha.
     */
    private static ConexaoBancaria conexao(JsonNode n) {
        List<ConexaoBancaria.Conta> contas = new ArrayList<>();
        for (JsonNode c : n.path("contas")) {
            contas.add(new ConexaoBancaria.Conta(UUID.fromString(c.path("id").asText()),
                    c.path("agencia").asText(""), c.path("numeroConta").asText(""),
                    c.path("digitoConta").asText(""), c.path("descricao").asText(""),
                    c.path("ativa").asBoolean()));
        }
        return new ConexaoBancaria(UUID.fromString(n.path("id").asText()),
                n.path("banco").asText(""), n.path("ambiente").asText(""),
                n.path("descricao").asText(""), n.path("status").asText(""),
                data(n.path("certificadoValidoAte").asText("")), contas);
    }

    private static LocalDate data(String valor) {
        // Keeps only the first ten characters, so a timestamp with a time part becomes its date. A
        // shorter non-blank value throws.
        return valor.isBlank() ? null : LocalDate.parse(valor.substring(0, 10));
    }

    static byte[] multipart(EnvioCredenciaisBancarias dados, String boundary, boolean renovacao)
            throws Falha {
        // Closing CorpoTemporario wipes its buffer after toByteArray has made the copy that is
        // returned.
        try (var saida = new CorpoTemporario()) {
            if (!renovacao) {
                campo(saida, boundary, "banco", dados.banco());
                campo(saida, boundary, "ambiente", dados.ambiente());
                campo(saida, boundary, "descricao", dados.descricao());
                campo(saida, boundary, "agencia", dados.agencia());
                campo(saida, boundary, "numeroConta", dados.numeroConta());
                campo(saida, boundary, "digitoConta", dados.digitoConta());
            }
            campo(saida, boundary, "clientId", dados.clientId());
            // The secret is converted to a String and written like any other text field. campo
            // wipes its own byte copy afterwards.
            campo(saida, boundary, "clientSecret", new String(dados.clientSecret()));
            long total = 0;
            // Sends either one zip or a certificate plus key. The running total makes both files
            // share LIMITE_ARQUIVOS; for example, a 600000-byte certificate leaves 448576 bytes
            // for the key.
            if (dados.arquivoZip() != null) {
                total =
                        arquivo(saida, boundary, "arquivoZip", "integracao.zip", dados.arquivoZip(),
                                total);
            } else {
                total = arquivo(saida, boundary, "certificado", "certificado.crt",
                        dados.certificado(), total);
                arquivo(saida, boundary, "chavePrivada", "chave.key", dados.chavePrivada(), total);
            }
            // The closing boundary ends with "--", which marks the end of the multipart body.
            saida.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return saida.toByteArray();
        } catch (java.io.IOException _inválido) {
            throw new Falha("Não foi possível ler os arquivos selecionados. Selecione o certificado "
                    + "novamente.", false);
        }
    }

    private static void campo(ByteArrayOutputStream saida, String boundary, String nome,
                              String valor) throws java.io.IOException {
        saida.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + nome + "\""
                + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // The encoded value is wiped right after it is copied into the stream.
        byte[] bytes = valor.getBytes(StandardCharsets.UTF_8);
        try {
            saida.write(bytes);
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
        saida.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    private static long arquivo(ByteArrayOutputStream saida, String boundary, String nome,
                                String nomeSeguro, Path arquivo, long total)
            throws java.io.IOException, Falha {
        if (arquivo == null || !Files.isRegularFile(arquivo) || !Files.isReadable(arquivo)) {
            throw new Falha("Selecione arquivos válidos e acessíveis.", false);
        }
        // An empty file or one larger than the remaining budget is rejected with the 413 message,
        // without the uncertain flag.
        if (Files.size(arquivo) == 0 || Files.size(arquivo) > LIMITE_ARQUIVOS - total)
            throw erroHttp(413, false);
        byte[] bytes;
        try (var in = Files.newInputStream(arquivo)) {
            // Lê no máximo o limite restante + 1 byte, para detectar arquivos que cresceram.
            bytes = in.readNBytes((int) (LIMITE_ARQUIVOS - total + 1));
        }
        try {
            // The size is checked again on the bytes actually read. A file that shrank to zero or
            // grew past the budget since Files.size is rejected here.
            if (bytes.length == 0 || bytes.length > LIMITE_ARQUIVOS - total)
                throw erroHttp(413, false);
            saida.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + nome
                    + "\"; filename=\"" + nomeSeguro + "\"\r\nContent-Type: " + "application/octet"
                    + "-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            saida.write(bytes);
            saida.write("\r\n".getBytes(StandardCharsets.UTF_8));
            // Returns the new running total, which the next file subtracts from LIMITE_ARQUIVOS.
            return total + bytes.length;
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * close() clears the whole internal buffer, including any unused capacity, and then resets the
     * count. After that, toByteArray returns an empty array, so callers must copy the data before
     * closing.
     */
    private static final class CorpoTemporario extends ByteArrayOutputStream {
        @Override
        public void close() {
            Arrays.fill(buf, (byte) 0);
            reset();
        }
    }

    static Transporte transportePadrao() {
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NEVER).build();
        return pedido -> {
            CompletableFuture<HttpResponse<byte[]>> futuro =
                    client.sendAsync(pedido, _info -> new RespostaLimitada());
            try {
                // Waits for the request's own timeout, 45 or 75 s as set by executar, or 45 s if
                // none is set. Failures inside the future surface as ExecutionException, which
                // executar maps to a generic Falha.
                HttpResponse<byte[]> resposta = futuro.get(pedido.timeout().orElse(Duration.ofSeconds(45))
                        .toMillis(), TimeUnit.MILLISECONDS);
                return new Resposta(resposta.statusCode(), resposta.body(),
                        resposta.headers().firstValue("Retry-After").orElse(null));
            } catch (InterruptedException | java.util.concurrent.TimeoutException e) {
                // Cancels the pending exchange before rethrowing, so it does not keep running
                // after the caller has given up.
                futuro.cancel(true);
                throw e;
            }
        };
    }

    /**
     * Collects the body one batch at a time and fails the response once the total would pass
     * LIMITE_RESPOSTA.
     */
    private static final class RespostaLimitada
            implements HttpResponse.BodySubscriber<byte[]> {
        private final CompletableFuture<byte[]> resultado = new CompletableFuture<>();
        private final CorpoTemporario conteudo = new CorpoTemporario();
        private Flow.Subscription assinatura;

        @Override
        public CompletionStage<byte[]> getBody() {
            return resultado;
        }

        @Override
        public void onSubscribe(Flow.Subscription subscription) {
            assinatura = subscription;
            // Asks for one batch at a time. onNext requests the next batch only after the current
            // one has been copied.
            subscription.request(1);
        }

        @Override
        public void onNext(List<ByteBuffer> blocos) {
            for (ByteBuffer bloco : blocos) {
                // Compares against the space left so that the running size cannot pass the limit.
                // On overflow it stops the upstream and fails the body future.
                if (bloco.remaining() > LIMITE_RESPOSTA - conteudo.size()) {
                    assinatura.cancel();
                    onError(new java.io.IOException("Resposta acima do limite."));
                    return;
                }
                byte[] bytes = new byte[bloco.remaining()];
                bloco.get(bytes);
                try {
                    conteudo.writeBytes(bytes);
                } finally {
                    Arrays.fill(bytes, (byte) 0);
                }
            }
            assinatura.request(1);
        }

        @Override
        public void onError(Throwable erro) {
            conteudo.close();
            resultado.completeExceptionally(erro);
        }

        @Override
        public void onComplete() {
            // Copies the bytes before close() wipes the buffer. Reversing the two lines would
            // return an empty body.
            resultado.complete(conteudo.toByteArray());
            conteudo.close();
        }
    }
}
