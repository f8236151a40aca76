/*
 * Runs AdministrativoContext.processarContingenciaSeNecessario and turns a normal return into
 * true, or any exception into false with its message logged.
 */
package administrativo.atualizacaoAgendada.service;

import administrativo.AdministrativoContext;

public class ContingenciaService {

    public boolean processarSeNecessario() {
        try {
            AdministrativoContext.processarContingenciaSeNecessario();
            return true;
        } catch (Exception e) {
            System.err.println("ContingenciaService: " + e.getMessage());
            return false;
        }
    }
}
