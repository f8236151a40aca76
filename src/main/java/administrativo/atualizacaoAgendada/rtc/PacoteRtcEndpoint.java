/*
 * Contract for asking the remote side whether a newer RTC package exists for a system, given the
 * local version and ETag. Consulta carries the outcome, and a NOVO_PACOTE result must include the
 * package.
 */
package administrativo.atualizacaoAgendada.rtc;

public interface PacoteRtcEndpoint {

    enum Status {
        NOVO_PACOTE,
        SEM_ALTERACAO,
        DESATIVADO
    }

    Consulta consultar(String idSistema, String token, long versaoAtual, String etag) throws Exception;

    record Consulta(
            Status status,
            PacoteRtcRemoto pacote,
            String etag
    ) {
        public Consulta {
            if (status == Status.NOVO_PACOTE && pacote == null) {
                throw new IllegalArgumentException("Pacote RTC nao informado.");
            }
        }
    }
}
