/*
 * Runs HistoricoJdbc against a migrated test database from BancoDeTeste: iniciar records a run,
 * finalizar closes it, and one row is read straight from tbl_ia_execucao.
 */
package assistente.historico;

import static org.junit.jupiter.api.Assertions.assertEquals;

import assistente.contrato.Assistente;
import financeiro.BancoDeTeste;

import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Assistente IA: a pergunta abre a execução no histórico do banco migrado e a resposta a conclui. */
class HistoricoJdbcBancoTest {

    @Test
    void execucaoComVersoesDoMotorEDoSistemaFicaNoHistorico() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("ia_historico");
        try {
            // banco::abrir supplies a fresh connection on each call. The last argument, "3.2.1",
            // is the value later expected in versao_sistema.
            HistoricoJdbc historico = new HistoricoJdbc(banco::abrir, () -> { }, 1, Set.of(), "3.2.1");
            RepositorioHistorico.Registro registro = historico.iniciar(null, null,
                    new Assistente.Pergunta("Qual o faturamento do mes?", List.of(), LocalDate.of(2026, 12, 14)),
                    new Assistente.Identificacao("substituto-local", "sem-modelo", "1"));
            // finalizar receives the Registro that iniciar returned, so the two calls must run in
            // this order on the same object.
            historico.finalizar(registro, "CONCLUIDA", new Assistente.Resposta("Resumo", List.of(), List.of()), null);

            try (Connection cx = banco.abrir(); ResultSet rs = cx.createStatement().executeQuery(
                    "SELECT status, versao_prompt, versao_sistema FROM tbl_ia_execucao")) {
                // Only the first row is checked, since this fresh database holds just the one run.
                rs.next();
                assertEquals("CONCLUIDA", rs.getString(1));
                assertEquals("1", rs.getString(2));
                assertEquals("3.2.1", rs.getString(3));
            }
        } finally {
            // apagar sits in finally, so the test database is removed even when an assertion
            // fails.
            banco.apagar();
        }
    }
}
