/*
 * Forwards PF and PJ client-order queries to one RelatorioClientePedidoDao, each bounded by
 * initial and final date strings and carrying a sort order. The public constructor creates that
 * DAO, and the package-private constructor accepts one already built. No argument is checked or
 * altered here.
 */
package relatorio.service;

import java.util.List;

import relatorio.dao.RelatorioClientePedidoDao;
import relatorio.model.RelatorioClientePedidoObjeto;

public class RelatorioClientePedidoService {
    private final RelatorioClientePedidoDao dao;

    public RelatorioClientePedidoService() {
        this(new RelatorioClientePedidoDao());
    }

    RelatorioClientePedidoService(RelatorioClientePedidoDao dao) {
        this.dao = dao;
    }

    public List<RelatorioClientePedidoObjeto> retornarPedidoPorClientePF(String dataInicial, String dataFinal, String orderBy) {
        return dao.retornarPedidoPorClientePF(dataInicial, dataFinal, orderBy);
    }

    public List<RelatorioClientePedidoObjeto> retornarPedidoPorClientePJ(String dataInicial, String dataFinal, String orderBy) {
        return dao.retornarPedidoPorClientePJ(dataInicial, dataFinal, orderBy);
    }
}
