/*
 * Forwards each report call unchanged to a RelatorioCartaoDao and returns its result as is; the
 * no-argument constructor builds its own DAO.
 */
package relatorio.fluxocartao.service;

import java.util.List;

import relatorio.fluxocartao.dao.RelatorioCartaoDao;
import relatorio.model.RelatorioCartaoTotalObjeto;

public class RelatorioCartaoService {
    private final RelatorioCartaoDao dao;

    public RelatorioCartaoService() {
        this(new RelatorioCartaoDao());
    }

    /**
     * Package-private so code in the same package can pass in a different DAO instance.
     */
    RelatorioCartaoService(RelatorioCartaoDao dao) {
        this.dao = dao;
    }

    public RelatorioCartaoTotalObjeto carregarFluxoCartao(String filtroData, String filtroGrupoCartao) {
        return dao.carregarFluxoCartao(filtroData, filtroGrupoCartao);
    }

    public List<String> carregarGrupoCartao() {
        return dao.carregarGrupoCartao();
    }

    public void updateFluxoCartao(int idFluxo) {
        dao.updateFluxoCartao(idFluxo);
    }
}
