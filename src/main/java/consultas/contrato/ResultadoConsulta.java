/*
 * Models a query outcome as exactly one of two records, Sucesso with data or Falha with a code,
 * each with shared metadata. The interface is sealed, so a value that is not Sucesso is always
 * Falha. Failure messages come only from fixed texts in CodigoErro.
 */
package consultas.contrato;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public sealed interface ResultadoConsulta<R> permits ResultadoConsulta.Sucesso, ResultadoConsulta.Falha {

    Metadados metadados();

    record Metadados(
            String consulta,
            java.util.UUID correlacao,
            Instant geradoEm,
            long duracaoNanos,
            Long quantidadeRegistros,
            String abrangencia) {}

    record Sucesso<R>(R dados, Metadados metadados) implements ResultadoConsulta<R> {
        public Sucesso {
            Objects.requireNonNull(dados);
            Objects.requireNonNull(metadados);
        }
    }

    record Falha<R>(CodigoErro codigo, Metadados metadados) implements ResultadoConsulta<R> {
        public Falha {
            Objects.requireNonNull(codigo);
            Objects.requireNonNull(metadados);
        }
        /**
         * Returns the enum's fixed text, never exception details.
         */
        public String mensagem() { return codigo.mensagem; }
    }

    enum CodigoErro {
        PARAMETROS_INVALIDOS("Parâmetros inválidos para a consulta."),
        ACESSO_NEGADO("Acesso bloqueado pelo administrador ou sessão não identificada."),
        CONSULTA_NAO_REGISTRADA("Consulta não disponível."),
        TEMPO_ESGOTADO("A consulta excedeu o tempo permitido. Tente novamente."),
        CONEXAO_INDISPONIVEL("Não foi possível conectar ao banco de dados. Tente novamente."),
        FALHA_TECNICA("Não foi possível consultar. Tente novamente.");
        private final String mensagem;
        CodigoErro(String mensagem) { this.mensagem = mensagem; }
    }
}
