/*
 * Contract for the local record of which RTC package version and ETag are in force, with one
 * operation for each query outcome: apply, unchanged, disabled or error.
 */
package administrativo.atualizacaoAgendada.rtc;

public interface ArmazenamentoPacoteRtc {

    Estado estado() throws Exception;

    void aplicar(PacoteRtcRemoto pacote, String etag) throws Exception;

    void registrarSemAlteracao(String etag) throws Exception;

    void desativar() throws Exception;

    void registrarErro(String mensagem) throws Exception;

    record Estado(long versao, String etag) {
        public Estado {
            if (versao < 0) {
                throw new IllegalArgumentException("Versao RTC local nao pode ser negativa.");
            }
        }
    }
}
