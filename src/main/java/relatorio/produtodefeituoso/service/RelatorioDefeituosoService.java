/*
 * Passes day-range report requests to RelatorioDefeituosoDao without changes. The public
 * constructor creates its own DAO, and the package-private one accepts a given instance.
 */
package relatorio.produtodefeituoso.service;

import java.util.List;

import relatorio.produtodefeituoso.dao.RelatorioDefeituosoDao;
import relatorio.produtodefeituoso.model.RelatorioDefeituosoObjeto;

public class RelatorioDefeituosoService {
    private final RelatorioDefeituosoDao dao;

    public RelatorioDefeituosoService() {
        this(new RelatorioDefeituosoDao());
    }

    RelatorioDefeituosoService(RelatorioDefeituosoDao dao) {
        this.dao = dao;
    }

    /**
     * Failures arrive here as an empty list, not as an exception.
     */
    public List<RelatorioDefeituosoObjeto> carregarTabelaProdVicio(String dataInicial, String dataFinal) {
        return dao.carregarTabelaProdVicio(dataInicial, dataFinal);
    }
}
