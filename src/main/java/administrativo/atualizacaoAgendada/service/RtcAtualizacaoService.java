/*
 * Runs one RTC package synchronization for the current system. atualizar reads idSistema, token
 * and versao from AdministrativoContext and refuses to go on when the id is blank or the token is
 * empty or the "SEM TOKEN" marker. It then builds a SincronizadorPacoteRtc over an HTTP endpoint,
 * a JDBC store on conexao_2 and a validator, and returns its Resultado.
 */
package administrativo.atualizacaoAgendada.service;

import administrativo.AdministrativoContext;
import administrativo.atualizacaoAgendada.rtc.HttpPacoteRtcEndpoint;
import administrativo.atualizacaoAgendada.rtc.JdbcArmazenamentoPacoteRtc;
import administrativo.atualizacaoAgendada.rtc.SincronizadorPacoteRtc;
import administrativo.atualizacaoAgendada.rtc.ValidadorPacoteRtc;

import conexao.ConexaoBD;

public final class RtcAtualizacaoService {

    public SincronizadorPacoteRtc.Resultado atualizar() throws Exception {
        String idSistema = AdministrativoContext.idSistema;
        String token = AdministrativoContext.token;
        System.out.println("[RTC] atualizacao.inicio | idSistema=" + mascarar(idSistema)
                + " tokenPreenchido=" + (token != null && !token.isBlank() && !"SEM TOKEN".equals(token))
                + " versaoAplicacao=" + AdministrativoContext.versao);
        if (idSistema == null || idSistema.isBlank()) {
            throw new IllegalStateException("idSistema nao carregado para atualizar a RTC.");
        }
        if (token == null || token.isBlank() || "SEM TOKEN".equals(token)) {
            throw new IllegalStateException("Token ainda nao disponivel para atualizar a RTC.");
        }

        // try-with-resources closes ConexaoBD as soon as sincronizar returns or throws, so the
        // JDBC store built on it is only usable inside this block.
        try (ConexaoBD banco = new ConexaoBD()) {
            SincronizadorPacoteRtc sincronizador = new SincronizadorPacoteRtc(
                    new HttpPacoteRtcEndpoint(),
                    new JdbcArmazenamentoPacoteRtc(banco.conexao_2),
                    new ValidadorPacoteRtc()
            );
            return sincronizador.sincronizar(idSistema, token, String.valueOf(AdministrativoContext.versao));
        }
    }

    private static String mascarar(String valor) {
        // Trims first and keeps up to the last four characters, e.g. " 123456 " gives "****3456"
        // and "ab" gives "****ab".
        if (valor == null || valor.isBlank()) return "vazio";
        String limpo = valor.trim();
        int manter = Math.min(4, limpo.length());
        return "****" + limpo.substring(limpo.length() - manter);
    }
}
