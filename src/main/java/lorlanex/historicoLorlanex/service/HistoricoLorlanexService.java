/*
 * Loads the LORLANEX history and records the outcome for one item by handing each call to a single
 * HistoricoLorlanexDAO.
 */
package lorlanex.historicoLorlanex.service;

import lorlanex.historicoLorlanex.dao.HistoricoLorlanexDAO;
import lorlanex.historicoLorlanex.model.HistoricoLorlanexResult;
import lorlanex.historicoLorlanex.model.LorlanexObject;
import lorlanex.service.ResultadoOperacaoLorlanex;

/**
 * Thin pass-through to HistoricoLorlanexDAO; exceptions from atualizarConsulta reach the caller
 * unchanged.
 */
public class HistoricoLorlanexService {
    /**
     * Created along with the service and reused by both methods, so each service instance has its
     * own DAO.
     */
    HistoricoLorlanexDAO dao = new HistoricoLorlanexDAO();
    public HistoricoLorlanexResult carregar(){
        return dao.carregar();
    }
    public void atualizarConsulta(LorlanexObject item, ResultadoOperacaoLorlanex resultado) throws Exception {
        dao.atualizarConsulta(item, resultado);
    }
}
