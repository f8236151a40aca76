/*
 * Checks whether the automatic send of notes to the accountant is due, using the e-mail and
 * next-send date read through ContadorDao, and triggers it through AdministrativoContext.
 */
package administrativo.atualizacaoAgendada.service;

import administrativo.AdministrativoContext;
import administrativo.atualizacaoAgendada.dao.ContadorDao;

import java.util.Date;

public class ContadorService {

    private final ContadorDao dao = new ContadorDao();

    public boolean processar() {
        try {
            String[] emailAssunto = dao.obterEmailEAssunto();
            final String email = emailAssunto[0] != null ? emailAssunto[0] : "";

            Date dataBanco = dao.obterProximoEnvioAPartirDaBase();
            // With no stored date the base is initialised with today and nothing is sent on this
            // run. An e-mail shorter than five characters, including the empty fallback for null,
            // also skips sending but still returns true.
            if (dataBanco == null) {
                dao.inicializarBaseComHoje();
                return true;
            }

            if (email.length() < 5) return true;

            Date dataSistema = new Date();
            if (dataSistema.compareTo(dataBanco) > 0) {
                AdministrativoContext.enviarNotasContadorAutomatico();
            }
            return true;
        } catch (Exception e) {
            System.err.println("ContadorService: " + e.getMessage());
            return false;
        }
    }
}
