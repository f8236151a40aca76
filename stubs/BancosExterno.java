/*
 * STAND-IN (not part of the program): the ERP server's bank APIs, in memory, which in the real
 * product talk to the banks. Every call needs the installation's sign-in token, and the module
 * answer ("moduloHabilitado") is "not released" unless a try released it (ServidorExterno).
 * - boletos/v1 (setting boletos.api.endereco): status, conexoes (credential upload: the X.509
 *   certificate sent gives certificadoValidoAte; testar activates it), boletos issued from the
 *   request sent (situacao EM_PROCESSAMENTO, then A_RECEBER with nosso numero and linha
 *   digitavel), query, list by seuNumero and period, cancel, a PDF of the boleto, atualizacoes
 *   (revision of the connection's boletos). For a try, POST .../boletos/{codigo}/pagar settles a
 *   boleto (situacao RECEBIDO) and credits the amount to the statement of the bank accounts with
 *   the same account number.
 * - bancos/v1 (setting bancos.api.endereco, HTTPS only): status, conexoes with their accounts
 *   (active at upload while the certificate is valid), statement pages (contas/{id}/extrato) and
 *   balance (contas/{id}/saldo) from the entries the stand-in holds; for a try, POST
 *   contas/{id}/extrato adds an entry.
 */
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class BancosExterno {

    private static final SecureRandom ALEATORIO = new SecureRandom();
    private static final ZoneId FUSO = ZoneId.of("America/Sao_Paulo");

    /** Connections of both APIs by id; each carries its installation id in "idSistema". */
    private final Map<String, Map<String, Object>> conexoes = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> boletos = new ConcurrentHashMap<>();
    /** Statement entries by account id. */
    private final Map<String, List<Map<String, Object>>> extratos = new ConcurrentHashMap<>();

    synchronized void atender(HttpExchange troca, String metodo, String caminho, Map<String, String> consulta,
            byte[] corpo) throws IOException {
        String api = caminho.startsWith("boletos/v1/") ? "boletos" : caminho.startsWith("bancos/v1/") ? "conciliacao" : null;
        String[] p = api == null ? new String[0] : caminho.substring(caminho.indexOf("/v1/") + 4).split("/");
        if (api != null && metodo.equals("POST") && p.length == 5 && p[2].equals("boletos") && p[4].equals("pagar")) {
            pagar(troca, p[3]);
            return;
        }
        if (api != null && metodo.equals("POST") && p.length == 3 && p[0].equals("contas") && p[2].equals("extrato")) {
            Map<String, Object> entrada = JsonExterno.objeto(new String(corpo, StandardCharsets.UTF_8));
            entrada.putIfAbsent("idOriginal", UUID.randomUUID().toString());
            extratos.computeIfAbsent(p[1], c -> new CopyOnWriteArrayList<>()).add(entrada);
            ServidorExterno.responder(troca, 201, JsonExterno.escrever(entrada));
            return;
        }
        String id = ServidorExterno.idDoToken(troca);
        if (api == null) {
            ServidorExterno.responder(troca, 404, "");
        } else if (id == null) {
            ServidorExterno.responder(troca, 401, "{\"codigo\":\"TOKEN_INVALIDO\"}");
        } else if (p[0].equals("status")) {
            ServidorExterno.responder(troca, 200, JsonExterno.escrever(JsonExterno.mapa("habilitado", true,
                    "moduloHabilitado", ServidorExterno.moduloLiberado(id, api), "configuracaoDisponivel", true)));
        } else if (!ServidorExterno.moduloLiberado(id, api)) {
            ServidorExterno.responder(troca, 403, "{\"codigo\":\"MODULO_NAO_LIBERADO\"}");
        } else if (p[0].equals("conexoes") && p.length == 1 && metodo.equals("GET")) {
            ServidorExterno.responder(troca, 200, JsonExterno.escrever(conexoes.values().stream()
                    .filter(c -> id.equals(c.get("idSistema")) && api.equals(c.get("api"))).map(BancosExterno::publica).toList()));
        } else if (p[0].equals("conexoes") && (p.length == 1 || p.length == 3 && p[2].equals("credenciais"))) {
            credenciais(troca, id, api, p.length == 1 ? null : p[1], corpo);
        } else if (p[0].equals("conexoes")) {
            conexao(troca, id, metodo, p, consulta, corpo);
        } else if (p[0].equals("contas") && p.length == 3 && conta(id, p[1]) != null) {
            List<Map<String, Object>> entradas = extratos.getOrDefault(p[1], List.of());
            if (p[2].equals("saldo")) {
                // The balance here is the sum of valor over every entry this stub holds for the
                // account, unlike the server, which gets the balance from the bank.
                BigDecimal saldo = entradas.stream().map(e -> (BigDecimal) e.get("valor")).reduce(BigDecimal.ZERO, BigDecimal::add);
                ServidorExterno.responder(troca, 200, JsonExterno.escrever(JsonExterno.mapa("disponivel", saldo,
                        "consultadoEm", Instant.now().toString())));
            } else {
                LocalDate inicio = LocalDate.parse(consulta.get("inicio"));
                LocalDate fim = LocalDate.parse(consulta.get("fim"));
                List<Map<String, Object>> periodo = entradas.stream().filter(e -> {
                    LocalDate dia = LocalDate.parse((String) e.get("data"));
                    return !dia.isBefore(inicio) && !dia.isAfter(fim);
                }).toList();
                ServidorExterno.responder(troca, 200, JsonExterno.escrever(pagina(periodo, consulta, "transacoes")));
            }
        } else {
            ServidorExterno.responder(troca, 404, "{\"codigo\":\"NAO_ENCONTRADO\"}");
        }
    }

    /** Registers a connection (id null) or renews its credentials, from the multipart upload. */
    private void credenciais(HttpExchange troca, String idSistema, String api, String idConexao, byte[] corpo)
            throws IOException {
        Map<String, byte[]> partes = partes(troca.getRequestHeaders().getFirst("Content-Type"), corpo);
        Map<String, Object> conexao = idConexao == null ? new LinkedHashMap<>() : conexoes.get(idConexao);
        if (conexao == null || !idSistema.equals(conexao.getOrDefault("idSistema", idSistema))) {
            ServidorExterno.responder(troca, 404, "{\"codigo\":\"NAO_ENCONTRADO\"}");
            return;
        }
        // Here the upload only needs some part to parse as an X.509 certificate and clientId and
        // clientSecret not to be blank; the secret is not stored and no bank is contacted, unlike
        // the server, which talks to the bank.
        LocalDate validade = validadeCertificado(partes);
        String prefixo = api.equals("boletos") ? "INTER" : texto(partes, "banco");
        if (validade == null || texto(partes, "clientId").isBlank() || texto(partes, "clientSecret").isBlank()) {
            ServidorExterno.responder(troca, 400, "{\"codigo\":\"" + prefixo + "_CERTIFICADO_INVALIDO\"}");
            return;
        }
        if (idConexao == null) {
            conexao.put("id", UUID.randomUUID().toString());
            conexao.put("idSistema", idSistema);
            conexao.put("api", api);
            conexao.put("banco", prefixo);
            for (String campo : new String[]{"ambiente", "descricao", "numeroConta"}) {
                conexao.put(campo, texto(partes, campo));
            }
            if (api.equals("conciliacao")) {
                conexao.put("contas", List.of(JsonExterno.mapa("id", UUID.randomUUID().toString(),
                        "agencia", texto(partes, "agencia"), "numeroConta", texto(partes, "numeroConta"),
                        "digitoConta", texto(partes, "digitoConta"), "descricao", texto(partes, "descricao"),
                        "ativa", true)));
            }
            conexao.put("revisao", 0L);
        }
        conexao.put("clientId", texto(partes, "clientId"));
        conexao.put("certificadoValidoAte", validade.toString());
        // The bank API validates the access at upload; a boleto connection waits for its test.
        conexao.put("status", api.equals("boletos") ? "PENDENTE"
                : validade.isBefore(LocalDate.now(FUSO)) ? "ERRO" : "ATIVA");
        conexoes.put((String) conexao.get("id"), conexao);
        ServidorExterno.responder(troca, 200, JsonExterno.escrever(publica(conexao)));
    }

    private void conexao(HttpExchange troca, String idSistema, String metodo, String[] p, Map<String, String> consulta,
            byte[] corpo) throws IOException {
        Map<String, Object> conexao = conexoes.get(p[1]);
        if (conexao == null || !idSistema.equals(conexao.get("idSistema"))) {
            ServidorExterno.responder(troca, 404, "{\"codigo\":\"NAO_ENCONTRADO\"}");
            return;
        }
        String acao = p.length > 2 ? p[2] : "";
        if (acao.equals("testar")) {
            // In this stub the test only compares the stored certificate expiry with today in São
            // Paulo time and calls no bank, unlike the server, whose connection test reaches the
            // bank.
            boolean valido = !LocalDate.parse((String) conexao.get("certificadoValidoAte")).isBefore(LocalDate.now(FUSO));
            conexao.put("status", valido ? "ATIVA" : "ERRO");
            ServidorExterno.responder(troca, 200, JsonExterno.escrever(JsonExterno.mapa("sucesso", valido,
                    "certificadoValidoAte", conexao.get("certificadoValidoAte"))));
        } else if (acao.equals("desativar")) {
            conexao.put("status", "DESATIVADA");
            ServidorExterno.responder(troca, 200, JsonExterno.escrever(publica(conexao)));
        } else if (acao.equals("atualizacoes")) {
            ServidorExterno.responder(troca, 200, "{\"revisao\":" + conexao.get("revisao") + "}");
        } else if (acao.equals("boletos") && p.length == 3 && metodo.equals("POST")) {
            emitir(troca, conexao, JsonExterno.objeto(new String(corpo, StandardCharsets.UTF_8)));
        } else if (acao.equals("boletos") && p.length == 3) {
            LocalDate inicio = LocalDate.parse(consulta.get("inicio"));
            LocalDate fim = LocalDate.parse(consulta.get("fim"));
            List<Map<String, Object>> achados = boletos.values().stream()
                    .filter(b -> b.get("conexaoId").equals(p[1]) && b.get("seuNumero").equals(consulta.get("seuNumero")))
                    .filter(b -> {
                        LocalDate emissao = LocalDate.parse((String) b.get("dataEmissao"));
                        return !emissao.isBefore(inicio) && !emissao.isAfter(fim);
                    }).map(this::situacao).toList();
            Map<String, String> paginacao = new LinkedHashMap<>(consulta);
            paginacao.put("tamanho", "50");
            ServidorExterno.responder(troca, 200, JsonExterno.escrever(pagina(achados, paginacao, "itens")));
        } else if (acao.equals("boletos")) {
            Map<String, Object> boleto = boletos.get(p[3]);
            if (boleto == null || !boleto.get("conexaoId").equals(p[1])) {
                ServidorExterno.responder(troca, 404, "{\"codigo\":\"INTER_NAO_ENCONTRADO\"}");
            } else if (p.length == 5 && p[4].equals("pdf")) {
                troca.getResponseHeaders().set("Content-Type", "application/pdf");
                ServidorExterno.responder(troca, 200, pdf(situacao(boleto)));
            } else if (p.length == 5 && p[4].equals("cancelar")) {
                if (boleto.containsKey("dataPagamento")) {
                    ServidorExterno.responder(troca, 422, "{\"codigo\":\"INTER_BOLETO_PAGO\"}");
                    return;
                }
                boleto.put("cancelado", true);
                boleto.put("motivoCancelamento", JsonExterno.objeto(new String(corpo, StandardCharsets.UTF_8))
                        .get("motivoCancelamento"));
                mudou(boleto);
                ServidorExterno.responder(troca, 200, JsonExterno.escrever(situacao(boleto)));
            } else {
                ServidorExterno.responder(troca, 200, JsonExterno.escrever(situacao(boleto)));
            }
        } else {
            ServidorExterno.responder(troca, 404, "{\"codigo\":\"NAO_ENCONTRADO\"}");
        }
    }

    private void emitir(HttpExchange troca, Map<String, Object> conexao, Map<String, Object> pedido) throws IOException {
        if (!"ATIVA".equals(conexao.get("status"))) {
            ServidorExterno.responder(troca, 422, "{\"codigo\":\"INTER_CONFIGURACAO_INVALIDA\"}");
            return;
        }
        Map<?, ?> pagador = (Map<?, ?>) pedido.get("pagador");
        BigDecimal valor = (BigDecimal) pedido.get("valorNominal");
        LocalDate vencimento = LocalDate.parse((String) pedido.get("vencimento"));
        if (pagador == null || valor == null || valor.compareTo(new BigDecimal("2.50")) < 0
                || vencimento.isBefore(LocalDate.now(FUSO)) || pedido.get("seuNumero") == null) {
            ServidorExterno.responder(troca, 400, "{\"codigo\":\"INTER_PARAMETROS_INVALIDOS\"}");
            return;
        }
        boolean repetido = boletos.values().stream().anyMatch(b -> b.get("conexaoId").equals(conexao.get("id"))
                && b.get("seuNumero").equals(pedido.get("seuNumero")));
        if (repetido) {
            ServidorExterno.responder(troca, 409, "{\"codigo\":\"INTER_SEU_NUMERO_REPETIDO\"}");
            return;
        }
        Map<String, Object> boleto = new LinkedHashMap<>(JsonExterno.mapa(
                "codigoSolicitacao", UUID.randomUUID().toString(), "seuNumero", pedido.get("seuNumero"),
                "conexaoId", conexao.get("id"), "situacao", "EM_PROCESSAMENTO", "valorNominal", valor,
                "vencimento", vencimento.toString(), "documentoPagador", pagador.get("cpfCnpj"),
                "nomePagador", pagador.get("nome"), "dataEmissao", LocalDate.now(FUSO).toString()));
        boletos.put((String) boleto.get("codigoSolicitacao"), boleto);
        mudou(boleto);
        ServidorExterno.responder(troca, 200, JsonExterno.escrever(boleto));
    }

    /** The boleto as the bank reports it now: registered at the first query after issue. */
    private Map<String, Object> situacao(Map<String, Object> boleto) {
        if ("EM_PROCESSAMENTO".equals(boleto.get("situacao"))) {
            // Here the nosso numero is eleven random digits, set on the first read after issue,
            // unlike the server, which gets the boleto's registration from the bank.
            boleto.put("nossoNumero", String.format("%011d", ALEATORIO.nextLong(100_000_000_000L)));
            boleto.put("linhaDigitavel", linhaDigitavel(boleto));
            boleto.put("situacao", "A_RECEBER");
            mudou(boleto);
        }
        Map<String, Object> copia = new LinkedHashMap<>(boleto);
        if (Boolean.TRUE.equals(boleto.get("cancelado"))) {
            copia.put("situacao", "CANCELADO");
        } else if (boleto.containsKey("dataPagamento")) {
            copia.put("situacao", "RECEBIDO");
        } else if (LocalDate.parse((String) boleto.get("vencimento")).isBefore(LocalDate.now(FUSO))) {
            copia.put("situacao", "ATRASADO");
        }
        copia.remove("cancelado");
        return copia;
    }

    private void pagar(HttpExchange troca, String codigo) throws IOException {
        Map<String, Object> boleto = boletos.get(codigo);
        if (boleto == null || Boolean.TRUE.equals(boleto.get("cancelado")) || boleto.containsKey("dataPagamento")) {
            ServidorExterno.responder(troca, boleto == null ? 404 : 409, "");
            return;
        }
        situacao(boleto);
        String hoje = LocalDate.now(FUSO).toString();
        boleto.put("dataPagamento", hoje);
        boleto.put("valorTotalRecebido", boleto.get("valorNominal"));
        mudou(boleto);
        Map<String, Object> conexao = conexoes.get(boleto.get("conexaoId"));
        for (Map<String, Object> banco : conexoes.values()) {
            if (banco.get("idSistema").equals(conexao.get("idSistema")) && banco.get("contas") instanceof List<?> contas) {
                for (Object conta : contas) {
                    if (((Map<?, ?>) conta).get("numeroConta").equals(conexao.get("numeroConta"))) {
                        extratos.computeIfAbsent((String) ((Map<?, ?>) conta).get("id"), c -> new CopyOnWriteArrayList<>())
                                .add(JsonExterno.mapa("idOriginal", UUID.randomUUID().toString(), "data", hoje,
                                        "valor", boleto.get("valorNominal"), "tipoOperacao", "C",
                                        "titulo", "Boleto recebido", "descricao", "Pagamento " + boleto.get("seuNumero")
                                                + " - " + boleto.get("nomePagador")));
                    }
                }
            }
        }
        ServidorExterno.responder(troca, 200, JsonExterno.escrever(situacao(boleto)));
    }

    private void mudou(Map<String, Object> boleto) {
        Map<String, Object> conexao = conexoes.get(boleto.get("conexaoId"));
        conexao.put("revisao", (Long) conexao.get("revisao") + 1);
    }

    /** One page of a list: pagina and tamanho from the query. */
    private static Map<String, Object> pagina(List<Map<String, Object>> todos, Map<String, String> consulta, String nome) {
        int pagina = Integer.parseInt(consulta.getOrDefault("pagina", "0"));
        int tamanho = Integer.parseInt(consulta.getOrDefault("tamanho", "50"));
        int paginas = (todos.size() + tamanho - 1) / tamanho;
        List<Map<String, Object>> itens = todos.subList(Math.min(todos.size(), pagina * tamanho),
                Math.min(todos.size(), (pagina + 1) * tamanho));
        return JsonExterno.mapa(nome, new ArrayList<>(itens), "pagina", pagina, "totalPaginas", paginas,
                "totalElementos", todos.size(), "ultimaPagina", pagina == Math.max(0, paginas - 1),
                "identificadoresCompletos", true);
    }

    private Map<String, Object> conta(String idSistema, String idConta) {
        for (Map<String, Object> c : conexoes.values()) {
            if (idSistema.equals(c.get("idSistema")) && c.get("contas") instanceof List<?> contas) {
                for (Object conta : contas) {
                    if (idConta.equals(((Map<?, ?>) conta).get("id"))) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> achada = (Map<String, Object>) conta;
                        return achada;
                    }
                }
            }
        }
        return null;
    }

    private static Map<String, Object> publica(Map<String, Object> conexao) {
        Map<String, Object> copia = new LinkedHashMap<>(conexao);
        copia.keySet().removeAll(List.of("idSistema", "api", "clientId", "revisao"));
        return copia;
    }

    /** Expiry date of the X.509 certificate sent alone or inside the zip; null if none parses. */
    private static LocalDate validadeCertificado(Map<String, byte[]> partes) throws IOException {
        List<byte[]> candidatos = new ArrayList<>();
        if (partes.containsKey("certificado")) {
            candidatos.add(partes.get("certificado"));
        }
        if (partes.containsKey("arquivoZip")) {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(partes.get("arquivoZip")))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    candidatos.add(zip.readAllBytes());
                }
            }
        }
        for (byte[] dados : candidatos) {
            try {
                X509Certificate certificado = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(dados));
                return certificado.getNotAfter().toInstant().atZone(FUSO).toLocalDate();
            } catch (Exception naoCertificado) {
                // the private key and other files of the zip are not certificates
            }
        }
        return null;
    }

    /** Parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> partes(String tipo, byte[] corpo) {
        Map<String, byte[]> partes = new LinkedHashMap<>();
        if (tipo == null || !tipo.contains("boundary=")) {
            return partes;
        }
        String fronteira = "--" + tipo.substring(tipo.indexOf("boundary=") + 9).trim();
        String bruto = new String(corpo, StandardCharsets.ISO_8859_1);
        for (String parte : bruto.split(java.util.regex.Pattern.quote(fronteira))) {
            int fimCabecalho = parte.indexOf("\r\n\r\n");
            int nome = parte.indexOf("name=\"");
            if (fimCabecalho < 0 || nome < 0 || nome > fimCabecalho) {
                continue;
            }
            String campo = parte.substring(nome + 6, parte.indexOf('"', nome + 6));
            String valor = parte.substring(fimCabecalho + 4, parte.endsWith("\r\n") ? parte.length() - 2 : parte.length());
            partes.put(campo, valor.getBytes(StandardCharsets.ISO_8859_1));
        }
        return partes;
    }

    private static String texto(Map<String, byte[]> partes, String campo) {
        return partes.containsKey(campo) ? new String(partes.get(campo), StandardCharsets.UTF_8).trim() : "";
    }

    /** FEBRABAN typeable line of the Inter (077) boleto: due factor, amount and free field. */
    private String linhaDigitavel(Map<String, Object> boleto) {
        LocalDate vencimento = LocalDate.parse((String) boleto.get("vencimento"));
        long fator = ChronoUnit.DAYS.between(LocalDate.of(2025, 2, 22), vencimento) + 1000;
        String valor = String.format("%010d", ((BigDecimal) boleto.get("valorNominal")).movePointRight(2).longValue());
        Map<String, Object> conexao = conexoes.get(boleto.get("conexaoId"));
        String conta = ((String) conexao.get("numeroConta")).replaceAll("\\D", "");
        String livre = "0001" + "112" + boleto.get("nossoNumero")
                + String.format("%7s", conta.length() > 7 ? conta.substring(conta.length() - 7) : conta).replace(' ', '0');
        String semDv = "0779" + fator + valor + livre;
        int soma = 0;
        for (int i = semDv.length() - 1, peso = 2; i >= 0; i--, peso = peso == 9 ? 2 : peso + 1) {
            soma += (semDv.charAt(i) - '0') * peso;
        }
        int dv = 11 - soma % 11;
        dv = dv == 0 || dv > 9 ? 1 : dv;
        String c1 = "0779" + livre.substring(0, 5);
        String c2 = livre.substring(5, 15);
        String c3 = livre.substring(15, 25);
        return c1.substring(0, 5) + "." + c1.substring(5) + modulo10(c1) + " " + c2.substring(0, 5) + "."
                + c2.substring(5) + modulo10(c2) + " " + c3.substring(0, 5) + "." + c3.substring(5) + modulo10(c3)
                + " " + dv + " " + fator + valor;
    }

    private static int modulo10(String numero) {
        int soma = 0;
        for (int i = numero.length() - 1, peso = 2; i >= 0; i--, peso = 3 - peso) {
            int produto = (numero.charAt(i) - '0') * peso;
            soma += produto / 10 + produto % 10;
        }
        return (10 - soma % 10) % 10;
    }

    /** A one-page PDF with the boleto's data in text (Helvetica, WinAnsi). */
    private static byte[] pdf(Map<String, Object> boleto) {
        StringBuilder texto = new StringBuilder("BT /F1 11 Tf 50 790 Td 16 TL");
        for (String linha : new String[]{"Boleto - Banco Inter (077)", "Pagador: " + boleto.get("nomePagador"),
                "Seu numero: " + boleto.get("seuNumero"), "Nosso numero: " + boleto.get("nossoNumero"),
                "Vencimento: " + boleto.get("vencimento"), "Valor: R$ " + boleto.get("valorNominal"),
                "Situacao: " + boleto.get("situacao"), "Linha digitavel: " + boleto.get("linhaDigitavel")}) {
            texto.append(" (").append(linha.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
        }
        texto.append(" ET");
        byte[] conteudo = texto.toString().getBytes(StandardCharsets.ISO_8859_1);
        String[] objetos = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + conteudo.length + " >>\nstream\n" + new String(conteudo, StandardCharsets.ISO_8859_1) + "\nendstream"};
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        List<Integer> posicoes = new ArrayList<>();
        escrever(saida, "%PDF-1.4\n");
        for (int i = 0; i < objetos.length; i++) {
            posicoes.add(saida.size());
            escrever(saida, (i + 1) + " 0 obj\n" + objetos[i] + "\nendobj\n");
        }
        int xref = saida.size();
        escrever(saida, "xref\n0 " + (objetos.length + 1) + "\n0000000000 65535 f \n");
        for (int posicao : posicoes) {
            escrever(saida, String.format("%010d 00000 n \n", posicao));
        }
        escrever(saida, "trailer\n<< /Size " + (objetos.length + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        return saida.toByteArray();
    }

    private static void escrever(ByteArrayOutputStream saida, String texto) {
        saida.writeBytes(texto.getBytes(StandardCharsets.ISO_8859_1));
    }
}
