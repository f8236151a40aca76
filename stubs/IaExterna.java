/*
 * STAND-IN (not part of the program): the AI service of Relatorios > Assistente IA, under
 * backend-erp/ia/v1 (setting norvotor.backend.url). No model is rebuilt: it takes the calls in the
 * order the assistant makes them and answers in the form it parses. For a question it picks the
 * offered query whose description shares most words with the question, fills the parameters from
 * the query's schema (dates: first day of the month to today; optional filters: null), asks the
 * program to run it on its own database, and answers with a plain summary of the result the program
 * posted back, citing it as the source. Needs the installation's sign-in token, and answers 403
 * unless a try released the "ia" module (ServidorExterno).
 */
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.Normalizer;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class IaExterna {

    private static final Map<String, Object> MOTOR = JsonExterno.mapa("provedor", "substituto-local",
            "modelo", "sem-modelo", "versaoPrompt", "1");

    private final Map<String, Map<String, Object>> execucoes = new ConcurrentHashMap<>();

    void atender(HttpExchange troca, String metodo, String caminho, String texto) throws IOException {
        String id = ServidorExterno.idDoToken(troca);
        if (id == null) {
            ServidorExterno.responder(troca, 401, "");
            return;
        }
        if (!ServidorExterno.moduloLiberado(id, "ia")) {
            ServidorExterno.responder(troca, 403, "");
            return;
        }
        String[] p = caminho.split("/");
        if (caminho.equals("configuracao")) {
            ServidorExterno.responder(troca, 200, JsonExterno.escrever(JsonExterno.mapa("versaoContrato", "1", "motor", MOTOR)));
        } else if (caminho.equals("execucoes") && metodo.equals("POST")) {
            iniciar(troca, JsonExterno.objeto(texto));
        } else if (p[0].equals("execucoes") && p.length >= 2 && execucoes.containsKey(p[1])) {
            Map<String, Object> execucao = execucoes.get(p[1]);
            if (metodo.equals("DELETE")) {
                execucao.put("estado", "CANCELADA");
                ServidorExterno.responder(troca, 204, "");
            } else if (p.length == 3 && p[2].equals("resultados") && "AGUARDANDO_CONSULTA".equals(execucao.get("estado"))) {
                concluir(execucao, JsonExterno.objeto(texto));
                ServidorExterno.responder(troca, 200, JsonExterno.escrever(estado(execucao)));
            } else if (p.length == 2) {
                ServidorExterno.responder(troca, 200, JsonExterno.escrever(estado(execucao)));
            } else {
                ServidorExterno.responder(troca, 409, "");
            }
        } else {
            ServidorExterno.responder(troca, 404, "");
        }
    }

    @SuppressWarnings("unchecked")
    private void iniciar(HttpExchange troca, Map<String, Object> pedido) throws IOException {
        Map<String, Object> pergunta = (Map<String, Object>) pedido.get("pergunta");
        String questao = (String) pergunta.get("texto");
        LocalDate hoje = LocalDate.parse((String) pergunta.get("hoje"));
        Map<String, Object> escolhida = null;
        int melhor = -1;
        for (Object f : (List<?>) pedido.get("ferramentas")) {
            Map<String, Object> ferramenta = (Map<String, Object>) f;
            int pontos = 0;
            String descricao = simples((String) ferramenta.get("descricao"));
            for (String palavra : simples(questao).split("[^a-z0-9]+")) {
                if (palavra.length() >= 4 && descricao.contains(palavra)) {
                    pontos++;
                }
            }
            if (pontos > melhor) {
                melhor = pontos;
                escolhida = ferramenta;
            }
        }
        Map<String, Object> execucao = new ConcurrentHashMap<>(JsonExterno.mapa("execucao", UUID.randomUUID().toString()));
        if (escolhida == null) {
            execucao.put("estado", "CONCLUIDA");
            execucao.put("resposta", JsonExterno.mapa("texto", "Nenhuma consulta esta disponivel para responder a pergunta.",
                    "graficos", List.of(), "fontes", List.of()));
        } else {
            execucao.put("estado", "AGUARDANDO_CONSULTA");
            execucao.put("ferramenta", escolhida);
            execucao.put("consulta", JsonExterno.mapa("id", UUID.randomUUID().toString(), "nome", escolhida.get("nome"),
                    "consulta", escolhida.get("consulta"),
                    "parametros", valor("", (Map<String, Object>) escolhida.get("parametros"), hoje)));
        }
        execucoes.put((String) execucao.get("execucao"), execucao);
        ServidorExterno.responder(troca, 200, JsonExterno.escrever(estado(execucao)));
    }

    /** Answers from the result the program ran and posted back, citing it. */
    @SuppressWarnings("unchecked")
    private void concluir(Map<String, Object> execucao, Map<String, Object> entrega) {
        Map<String, Object> resultado = (Map<String, Object>) entrega.get("resultado");
        Map<String, Object> conteudo = (Map<String, Object>) resultado.get("conteudo");
        String descricao = (String) ((Map<String, Object>) execucao.get("ferramenta")).get("descricao");
        StringBuilder texto = new StringBuilder("Consulta usada: ")
                .append(descricao.contains(". Retorno") ? descricao.substring(0, descricao.indexOf(". Retorno")) : descricao)
                .append(".\nFiltros: ").append(JsonExterno.escrever(conteudo.get("filtros"))).append('\n');
        if (Boolean.TRUE.equals(conteudo.get("sucesso"))) {
            texto.append("Resultado:");
            resumir("", conteudo.get("dados"), texto);
        } else {
            texto.append("A consulta nao retornou dados (").append(conteudo.get("erro")).append(").");
        }
        if (conteudo.get("aviso") != null) {
            texto.append('\n').append(conteudo.get("aviso"));
        }
        execucao.put("estado", "CONCLUIDA");
        execucao.remove("consulta");
        execucao.put("resposta", JsonExterno.mapa("texto", texto.toString(), "graficos", List.of(),
                "fontes", List.of(JsonExterno.mapa("referencia", resultado.get("referencia"),
                        "consulta", resultado.get("consulta"), "filtros", conteudo.get("filtros"),
                        "parcial", Boolean.TRUE.equals(conteudo.get("parcial"))))));
    }

    /** Scalar fields as "name: value" lines and lists by their size. */
    private static void resumir(String nome, Object valor, StringBuilder texto) {
        if (valor instanceof Map<?, ?> mapa) {
            mapa.forEach((k, v) -> resumir(nome.isEmpty() ? (String) k : nome + "." + k, v, texto));
        } else if (valor instanceof List<?> lista) {
            texto.append("\n- ").append(nome).append(": ").append(lista.size()).append(" registro(s)");
        } else {
            texto.append("\n- ").append(nome).append(": ").append(valor);
        }
    }

    private static Map<String, Object> estado(Map<String, Object> execucao) {
        Map<String, Object> estado = new LinkedHashMap<>(JsonExterno.mapa("execucao", execucao.get("execucao"),
                "motor", MOTOR, "estado", execucao.get("estado")));
        for (String campo : new String[]{"consulta", "resposta"}) {
            if (execucao.containsKey(campo)) {
                estado.put(campo, execucao.get(campo));
            }
        }
        return estado;
    }

    /** A value for a parameter schema: objects field by field, optional values null. */
    @SuppressWarnings("unchecked")
    private static Object valor(String nome, Map<String, Object> esquema, LocalDate hoje) {
        if (esquema.containsKey("anyOf")) {
            return null;
        }
        if (esquema.get("enum") instanceof List<?> valores) {
            return valores.get(0);
        }
        String n = simples(nome);
        String descricao = simples(String.valueOf(esquema.get("description")));
        return switch (String.valueOf(esquema.get("type"))) {
            case "object" -> {
                Map<String, Object> objeto = new LinkedHashMap<>();
                ((Map<String, Object>) esquema.get("properties")).forEach((k, v) -> objeto.put(k, valor(k, (Map<String, Object>) v, hoje)));
                yield objeto;
            }
            case "integer" -> n.equals("ano") ? BigDecimal.valueOf(hoje.getYear()) : n.equals("mes")
                    ? BigDecimal.valueOf(hoje.getMonthValue()) : n.equals("tamanho") || n.equals("limite")
                    ? BigDecimal.valueOf(20) : BigDecimal.ZERO;
            case "boolean" -> false;
            case "string" -> n.contains("inicio") || n.contains("fim") || n.startsWith("data") || descricao.contains("iso")
                    ? (n.contains("fim") || n.contains("final") ? hoje : hoje.withDayOfMonth(1)).toString()
                    + (descricao.contains("localdatetime") ? "T00:00:00" : "") : "";
            default -> null;
        };
    }

    private static String simples(String texto) {
        return Normalizer.normalize(texto == null ? "" : texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT);
    }
}
