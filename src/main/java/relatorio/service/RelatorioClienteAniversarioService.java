/*
 * Forwards client queries, with a sort order and a month, to one RelatorioClienteAniversarioDao
 * held for the service's lifetime. That DAO is either built by the public constructor or passed to
 * the package-private one, and no argument is checked here.
 */
package relatorio.service;

import java.util.List;

import relatorio.dao.RelatorioClienteAniversarioDao;
import relatorio.model.RelatorioClienteAniversarioObjeto;

public class RelatorioClienteAniversarioService {
    private final RelatorioClienteAniversarioDao dao;

    public RelatorioClienteAniversarioService() {
        this(new RelatorioClienteAniversarioDao());
    }

    RelatorioClienteAniversarioService(RelatorioClienteAniversarioDao dao) {
        this.dao = dao;
    }

    public List<RelatorioClienteAniversarioObjeto> carregarClientes(String orderBy, int mes) {
        return dao.carregarClientes(orderBy, mes);
    }
}
