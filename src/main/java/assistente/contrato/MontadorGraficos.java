/*
 * Builds chart models from requested chart specs in JSON, reading each series' points from query
 * results already fetched and keyed by reference. Every spec, series and point is validated in
 * turn, and any violation throws `IllegalArgumentException`, so the caller gets either all charts
 * or none. Each series also receives its origin from `DadosGrafico.origem`, and a chart is
 * rejected when its series units differ.
 */
package assistente.contrato;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class MontadorGraficos {
    private MontadorGraficos() {}

    /**
     * At most 3 charts, each with 1 to 4 series. An unknown chart type also throws from `valueOf`.
     */
    public static List<Assistente.Grafico> montar(
            JsonNode pedidos, Map<String, Assistente.Resultado> resultados) {
        if (!pedidos.isArray() || pedidos.size() > 3) {
            throw new IllegalArgumentException("Formato de gráfico inválido.");
        }
        ArrayList<Assistente.Grafico> graficos = new ArrayList<>();
        for (JsonNode pedido : pedidos) {
            Assistente.TipoGrafico tipo = Assistente.TipoGrafico.valueOf(
                    texto(pedido, "tipo", 20));
            ArrayList<Assistente.Serie> series = new ArrayList<>();
            JsonNode solicitadas = pedido.path("series");
            if (!solicitadas.isArray() || solicitadas.isEmpty() || solicitadas.size() > 4) {
                throw new IllegalArgumentException("Séries inválidas.");
            }
            for (JsonNode s : solicitadas) {
                Assistente.Resultado resultado = resultados.get(texto(s, "referencia", 30));
                // A series may only use a result that was fetched, succeeded and is not flagged
                // partial.
                if (resultado == null || !resultado.conteudo().path("sucesso").asBoolean()) {
                    throw new IllegalArgumentException("Fonte do gráfico não consultada.");
                }
                if (resultado.conteudo().path("parcial").asBoolean()) {
                    throw new IllegalArgumentException(
                            "Não é possível desenhar um gráfico completo com dados parciais.");
                }
                JsonNode itens = resultado.conteudo().path("dados");
                String caminho = texto(s, "caminho", 160);
                // The path is a dotted list of identifiers walked from `dados`, so "a.b" reads
                // `dados.a.b`. An empty path uses `dados` itself. A missing step yields a missing
                // node, which the array check rejects.
                if (!caminho.isEmpty()) {
                    if (!caminho.matches("[a-zA-Z0-9_]+(\\.[a-zA-Z0-9_]+)*")) {
                        throw new IllegalArgumentException("Caminho do gráfico inválido.");
                    }
                    for (String campo : caminho.split("\\.")) itens = itens.path(campo);
                }
                // A series needs between 1 and 200 points.
                if (!itens.isArray() || itens.size() > 200 || itens.isEmpty()) {
                    throw new IllegalArgumentException("A fonte não contém uma série desenhável.");
                }
                String rotulo = texto(s, "rotulo", 80);
                String valor = texto(s, "valor", 80);
                ArrayList<Assistente.Ponto> pontos = new ArrayList<>();
                HashSet<String> vistos = new HashSet<>();
                for (JsonNode item : itens) {
                    JsonNode x = item.path(rotulo);
                    JsonNode y = item.path(valor);
                    if (!x.isValueNode() || x.isNull() || !y.isNumber()) {
                        throw new IllegalArgumentException(
                                "Campos do gráfico não correspondem aos dados.");
                    }
                    String legenda = x.asText();
                    // Labels must be unique within a series and at most 160 characters. Repeats
                    // indicate ungrouped rows.
                    if (legenda.length() > 160 || !vistos.add(legenda)) {
                        throw new IllegalArgumentException(
                                "Rótulos repetidos ou extensos; consulte dados agrupados.");
                    }
                    // A huge decimal can overflow to infinity as a double. The stored value uses
                    // the exact `decimalValue`.
                    if (!Double.isFinite(y.doubleValue())) {
                        throw new IllegalArgumentException("Valor gráfico fora do limite.");
                    }
                    pontos.add(new Assistente.Ponto(legenda, y.decimalValue()));
                }
                series.add(new Assistente.Serie(
                        texto(s, "nome", 120), pontos,
                        DadosGrafico.origem(resultado, caminho, valor)));
            }
            // Units come from the origins just built, so every series in one chart must share a
            // single unit.
            if (series.stream().map(DadosGrafico::unidade).distinct().count() > 1) {
                throw new IllegalArgumentException(
                        "Unidades diferentes devem usar gráficos separados.");
            }
            graficos.add(new Assistente.Grafico(tipo, texto(pedido, "titulo", 160),
                    texto(pedido, "eixoX", 100), texto(pedido, "eixoY", 100), series));
        }
        // The returned list is immutable.
        return List.copyOf(graficos);
    }

    /**
     * The field must be a JSON string of at most `max` characters. A missing, null or non-string
     * field throws, while an empty string is accepted.
     */
    private static String texto(JsonNode node, String campo, int max) {
        JsonNode valor = node.path(campo);
        if (!valor.isTextual() || valor.textValue().length() > max) {
            throw new IllegalArgumentException("Texto gráfico inválido.");
        }
        return valor.textValue();
    }
}
