/*
 * Forwards each call unchanged to a single RelatorioPedidoDao and returns whatever it returns,
 * adding no checks, state or logic of its own.
 */
package relatorio.pedidorell.service;

import java.util.List;

import relatorio.objeto.EmitObjeto;
import relatorio.pedidorell.dao.RelatorioPedidoDao;
import relatorio.pedidorell.model.RelatorioPedidoTotalObjeto;

public class RelatorioPedidoService {

    private final RelatorioPedidoDao dao;

    public RelatorioPedidoService() {
        this(new RelatorioPedidoDao());
    }

    /**
     * Package-private constructor that takes the DAO from the caller, so code in the same package
     * can supply a different instance instead of a new one.
     */
    RelatorioPedidoService(RelatorioPedidoDao dao) {
        this.dao = dao;
    }

    public List<String> carregarNomesFuncionarios() {
        return dao.carregarNomesFuncionarios();
    }

    public String carregarIdFuncionario(String nome) {
        return dao.carregarIdFuncionario(nome);
    }

    public void zerarPedidoCancelado(String dataInicial, String dataFinal) {
        dao.zerarPedidoCancelado(dataInicial, dataFinal);
    }

    public RelatorioPedidoTotalObjeto carregarRelatorioPedido(
            String dataInicial,
            String dataFinal,
            String id,
            String orderBy
    ) {
        return dao.carregarRelatorioPedido(dataInicial, dataFinal, id, orderBy);
    }

    public EmitObjeto carregarEmitente() {
        return dao.carregarEmitente();
    }
}
