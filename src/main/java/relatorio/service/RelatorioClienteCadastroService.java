/*
 * Forwards the PF and PJ client-list requests to one RelatorioClienteCadastroDao, each with a sort
 * order passed on unchanged. The DAO is created by the public constructor or supplied through the
 * package-private one.
 */
package relatorio.service;

import java.util.List;

import relatorio.dao.RelatorioClienteCadastroDao;
import relatorio.model.RelatorioClienteCadastroObjeto;

public class RelatorioClienteCadastroService {
    private final RelatorioClienteCadastroDao dao;

    public RelatorioClienteCadastroService() {
        this(new RelatorioClienteCadastroDao());
    }

    RelatorioClienteCadastroService(RelatorioClienteCadastroDao dao) {
        this.dao = dao;
    }

    public List<RelatorioClienteCadastroObjeto> carregarClientePF(String orderBy) {
        return dao.carregarClientePF(orderBy);
    }

    public List<RelatorioClienteCadastroObjeto> carregarClientePJ(String orderBy) {
        return dao.carregarClientePJ(orderBy);
    }
}
