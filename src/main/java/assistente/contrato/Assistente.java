/*
 * Contract between the application and an assistant. responder receives a question with its
 * history and a Consultas object through which it lists and runs tools, then returns text with
 * charts and source references. Pergunta, Serie, Grafico and Resposta copy their lists with
 * List.copyOf, so the stored lists are unmodifiable and null lists or elements are rejected.
 */
package assistente.contrato;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public interface Assistente {
    Resposta responder(Pergunta pergunta, Consultas consultas) throws Exception;

    /**
     * By default it only checks that the session context is still valid.
     */
    default void preparar(Consultas consultas) throws Exception {
        consultas.verificarContexto();
    }

    /**
     * Placeholder values used when an implementation does not report its provider, model and
     * prompt version.
     */
    default Identificacao identificacao() {
        return new Identificacao("nao_informado", "nao_informado", "1");
    }

    record Identificacao(String provedor, String modelo, String versaoPrompt) {
    }

    record Mensagem(String papel, String texto) {
    }

    record Pergunta(String texto, List<Mensagem> historico, LocalDate hoje) {
        public Pergunta {
            historico = List.copyOf(historico);
        }
    }

    record Ferramenta(String nome, String consulta, String descricao, JsonNode parametros) {
    }

    record Resultado(String referencia, String consulta, JsonNode conteudo) {
    }

    interface Consultas {
        List<Ferramenta> ferramentas();

        Resultado executar(String referencia, JsonNode argumentos) throws Exception;

        void verificarContexto();
    }

    /**
     * Links an answer to the Resultado reference and filters it used, and records whether that
     * data was partial.
     */
    record Fonte(String referencia, String consulta, JsonNode filtros, boolean parcial) {
    }

    record Ponto(String rotulo, BigDecimal valor) {
    }

    enum Unidade {NUMERO, BRL, PERCENTUAL}

    /** Proveniência de uma série: a consulta e os filtros que a originaram. */
    record OrigemSerie(
            String referencia, String consulta, JsonNode filtros,
            String campoValor, Unidade unidade, BigDecimal totalPeriodo,
            java.time.LocalDate inicio, java.time.LocalDate fim,
            java.time.LocalDate dataConsulta, String agrupamento) {
    }

    record Serie(String nome, List<Ponto> pontos, OrigemSerie origem) {
        public Serie {
            pontos = List.copyOf(pontos);
        }

        /** Série simples, sem proveniência. */
        public Serie(String nome, List<Ponto> pontos) {
            this(nome, pontos, null);
        }
    }

    enum TipoGrafico {BARRAS, LINHAS}

    record Grafico(TipoGrafico tipo, String titulo, String eixoX, String eixoY, List<Serie> series) {
        public Grafico {
            series = List.copyOf(series);
        }
    }

    record Resposta(String texto, List<Grafico> graficos, List<Fonte> fontes) {
        public Resposta {
            graficos = List.copyOf(graficos);
            fontes = List.copyOf(fontes);
        }
    }
}
