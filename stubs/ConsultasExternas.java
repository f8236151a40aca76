/*
 * STAND-IN (not part of the program): the look-up services that the program calls, answered from
 * the small data files beside this file (tab-separated, first column the key):
 * - viacep/{cep}/json/ (ViaCEP) from viacep.tsv; {"erro": true} for a CEP not in it;
 * - brasilapi/cnpj/v1/{cnpj} (BrasilAPI) from cnpj.tsv; 404 for a CNPJ not in it;
 * - ibpt/api/v1/produtos?token=&cnpj=&codigo=NCM&uf= (De olho no imposto) from ibpt.tsv, per NCM
 *   and UF, valid for the half-year of the look-up; {"erro": ...} without a token or for an NCM not in it;
 * - backend-erp/rtc/pacote/{idSistema}?versaoAtual=N (tax-reform rules, token of that id): the
 *   package of rtc-regras.tsv with its SHA-256 over the canonical JSON; 304 when versaoAtual or
 *   If-None-Match already names it.
 */
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ConsultasExternas {

    /** Components of a rule in the order the program hashes them; S text, N decimal, I integer, B boolean. */
    private static final String[][] CAMPOS_REGRA = {
            {"codigoRegra", "S"}, {"descricao", "S"}, {"prioridade", "I"}, {"ncm", "S"}, {"cest", "S"},
            {"codigoAnp", "S"}, {"uf", "S"}, {"crt", "S"}, {"cfop", "S"}, {"modeloDocumento", "S"},
            {"vigenciaInicio", "S"}, {"vigenciaFim", "S"}, {"tipoTributacao", "S"}, {"grupoMonofasico", "S"},
            {"modoBase", "S"}, {"cstIbsCbs", "S"}, {"cClassTribIbsCbs", "S"}, {"aliquotaIbsUf", "N"},
            {"aliquotaIbsMunicipio", "N"}, {"aliquotaCbs", "N"}, {"aliquotaAdRemIbs", "N"},
            {"aliquotaAdRemCbs", "N"}, {"percentualDiferimentoIbs", "N"}, {"percentualDiferimentoCbs", "N"},
            {"cstIs", "S"}, {"cClassTribIs", "S"}, {"aliquotaIs", "N"}, {"tratamentoTributario", "S"},
            {"tipoAliquota", "S"}, {"percentualReducaoIbsUf", "N"}, {"percentualReducaoIbsMunicipio", "N"},
            {"percentualReducaoCbs", "N"}, {"exigeGrupoDesoneracao", "B"}, {"permiteCreditoAdquirenteIbs", "B"},
            {"permiteCreditoAdquirenteCbs", "B"}, {"permiteCreditoPresumidoFornecedor", "B"},
            {"permiteCreditoPresumidoAdquirente", "B"}};

    private ConsultasExternas() {
    }

    static void atender(HttpExchange troca, String caminho, Map<String, String> consulta) throws IOException {
        if (caminho.startsWith("/viacep/")) {
            String cep = caminho.substring("/viacep/".length()).replace("/json/", "").replace("/json", "");
            if (!cep.matches("\\d{8}")) {
                ServidorExterno.responder(troca, 400, "");
                return;
            }
            Map<String, Object> achado = registro("viacep.tsv", cep);
            if (achado != null) {
                achado.put("cep", cep.substring(0, 5) + "-" + cep.substring(5));
            }
            ServidorExterno.responder(troca, 200, JsonExterno.escrever(achado != null ? achado
                    : JsonExterno.mapa("erro", true)));
        } else if (caminho.startsWith("/brasilapi/cnpj/v1/")) {
            String cnpj = caminho.substring("/brasilapi/cnpj/v1/".length()).replaceAll("\\D", "");
            if (cnpj.length() != 14) {
                ServidorExterno.responder(troca, 400, "{\"message\":\"CNPJ invalido\"}");
                return;
            }
            Map<String, Object> achado = registro("cnpj.tsv", cnpj);
            ServidorExterno.responder(troca, achado == null ? 404 : 200, JsonExterno.escrever(achado != null
                    ? achado : JsonExterno.mapa("message", "CNPJ " + cnpj + " nao encontrado.")));
        } else if (caminho.equals("/ibpt/api/v1/produtos")) {
            ibpt(troca, consulta);
        } else if (caminho.startsWith("/backend-erp/rtc/pacote/")) {
            rtc(troca, caminho.substring("/backend-erp/rtc/pacote/".length()), consulta);
        } else {
            ServidorExterno.responder(troca, 404, "");
        }
    }

    private static void ibpt(HttpExchange troca, Map<String, String> consulta) throws IOException {
        String token = consulta.getOrDefault("token", "").trim();
        String cnpj = consulta.getOrDefault("cnpj", "").replaceAll("\\D", "");
        // Any token that is not blank and is not the text null is accepted, and nothing ties it to
        // the CNPJ, unlike the IBPT service, which refuses a token not issued for that CNPJ.
        if (token.isEmpty() || token.equals("null") || cnpj.length() != 14) {
            ServidorExterno.responder(troca, 200, "{\"erro\":\"Token ou CNPJ nao informado.\"}");
            return;
        }
        String ncm = consulta.getOrDefault("codigo", "");
        String uf = consulta.getOrDefault("uf", "");
        List<String[]> linhas = linhas("ibpt.tsv");
        String[] cabecalho = linhas.get(0);
        Map<String, Object> resposta = null;
        for (String[] linha : linhas.subList(1, linhas.size())) {
            // Rows are picked only by NCM and UF; the ex value from the query is only echoed back
            // in EX and never selects a row, whereas the IBPT service answers for the exception
            // that was asked for.
            if (linha[0].equals(ncm) && (linha[1].equals(uf) || linha[1].equals("*") && resposta == null)) {
                resposta = new LinkedHashMap<>(JsonExterno.mapa("Codigo", ncm, "UF", uf,
                        "EX", new BigDecimal(consulta.getOrDefault("ex", "0"))));
                for (int i = 2; i < cabecalho.length; i++) {
                    String valor = i < linha.length ? linha[i] : "";
                    resposta.put(cabecalho[i], valor.matches("-?\\d+\\.\\d+") ? new BigDecimal(valor) : valor);
                }
                // The table in force: the half-year of the day of the look-up.
                LocalDate hoje = LocalDate.now();
                LocalDate inicio = LocalDate.of(hoje.getYear(), hoje.getMonthValue() <= 6 ? 1 : 7, 1);
                DateTimeFormatter formato = DateTimeFormatter.ofPattern("dd/MM/yyyy");
                resposta.put("VigenciaInicio", inicio.format(formato));
                resposta.put("VigenciaFim", inicio.plusMonths(6).minusDays(1).format(formato));
            }
        }
        ServidorExterno.responder(troca, 200, JsonExterno.escrever(resposta != null ? resposta
                : JsonExterno.mapa("erro", "NCM " + ncm + " nao encontrado na tabela.")));
    }

    private static void rtc(HttpExchange troca, String idSistema, Map<String, String> consulta) throws IOException {
        String id = ServidorExterno.idDoToken(troca);
        if (id == null) {
            ServidorExterno.responder(troca, 401, "{\"erro\":\"token ausente ou invalido\"}");
            return;
        }
        if (!id.equals(idSistema)) {
            ServidorExterno.responder(troca, 403, "{\"erro\":\"o token nao e desta instalacao\"}");
            return;
        }
        Map<String, String> pacote = new LinkedHashMap<>();
        List<Map<String, Object>> regras = new ArrayList<>();
        String[] cabecalho = null;
        for (String[] linha : linhas("rtc-regras.tsv")) {
            if (cabecalho == null && !linha[0].equals("codigoRegra")) {
                pacote.put(linha[0], linha.length > 1 ? linha[1] : "");
            } else if (cabecalho == null) {
                cabecalho = linha;
            } else {
                Map<String, Object> regra = new LinkedHashMap<>();
                for (String[] campo : CAMPOS_REGRA) {
                    int i = List.of(cabecalho).indexOf(campo[0]);
                    String valor = i >= 0 && i < linha.length ? linha[i] : "";
                    regra.put(campo[0], valor.isEmpty() ? null : switch (campo[1]) {
                        case "N", "I" -> new BigDecimal(valor);
                        case "B" -> Boolean.valueOf(valor);
                        default -> valor;
                    });
                }
                regras.add(regra);
            }
        }
        regras.sort((a, b) -> ((String) a.get("codigoRegra")).compareTo((String) b.get("codigoRegra")));
        long versao = Long.parseLong(pacote.get("versao"));
        String minima = pacote.getOrDefault("versaoMinimaAplicacao", "");
        // The hash covers the canonical JSON the program rebuilds: these fields in this order, with
        // publicadoEm as the program reads it back (in UTC).
        Map<String, Object> conteudo = JsonExterno.mapa("versao", versao,
                "schemaVersion", pacote.get("schemaVersion"),
                "publicadoEm", OffsetDateTime.parse(pacote.get("publicadoEm")).withOffsetSameInstant(ZoneOffset.UTC).toString(),
                "vigenciaInicio", pacote.get("vigenciaInicio"), "modo", pacote.get("modo"),
                "versaoMinimaAplicacao", minima.isEmpty() ? null : minima, "regras", regras);
        String sha256;
        try {
            sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(JsonExterno.escrever(conteudo).getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String etag = "\"rtc-" + versao + "-" + sha256.substring(0, 16) + "\"";
        troca.getResponseHeaders().set("ETag", etag);
        long atual = Long.parseLong(consulta.getOrDefault("versaoAtual", "0"));
        if (atual >= versao || etag.equals(troca.getRequestHeaders().getFirst("If-None-Match"))) {
            ServidorExterno.responder(troca, 304, new byte[0]);
            return;
        }
        Map<String, Object> resposta = new LinkedHashMap<>(conteudo);
        resposta.put("publicadoEm", pacote.get("publicadoEm"));
        resposta.remove("regras");
        resposta.put("sha256", sha256);
        resposta.put("regras", regras);
        ServidorExterno.responder(troca, 200, JsonExterno.escrever(resposta));
    }

    /** The row of a data file whose first column is the key, as field name to text; null if none. */
    private static Map<String, Object> registro(String arquivo, String chave) {
        List<String[]> linhas = linhas(arquivo);
        for (String[] linha : linhas.subList(1, linhas.size())) {
            if (linha[0].equals(chave)) {
                Map<String, Object> mapa = new LinkedHashMap<>();
                for (int i = 0; i < linhas.get(0).length; i++) {
                    mapa.put(linhas.get(0)[i], i < linha.length ? linha[i] : "");
                }
                return mapa;
            }
        }
        return null;
    }

    /** Lines of a data file beside this source, split on tabs, without blank and # lines. */
    static List<String[]> linhas(String arquivo) {
        Path pasta = Path.of(System.getProperty("jdk.launcher.sourcefile", "stubs/ServidorExterno.java"))
                .toAbsolutePath().getParent();
        try {
            return Files.readAllLines(pasta.resolve(arquivo), StandardCharsets.UTF_8).stream()
                    .filter(l -> !l.isBlank() && !l.startsWith("#")).map(l -> l.split("\t", -1)).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
