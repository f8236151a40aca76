/*
 * Thin service over RelatorioFaturamentoMesaMesDao: each public method passes its arguments to the
 * dao method of the same name and returns its result unchanged. No grouping, checks or error
 * handling happen here, so the dao's results and exceptions reach the caller as they are.
 */
package relatorio.faturamento.service;

import java.util.List;

import relatorio.faturamento.dao.RelatorioFaturamentoMesaMesDao;
import relatorio.faturamento.model.RelatorioFaturamentoMesaMesObjetoTotalPedido;

public class RelatorioFaturamentoMesaMesService {

    private final RelatorioFaturamentoMesaMesDao dao;

    public RelatorioFaturamentoMesaMesService() {
        this(new RelatorioFaturamentoMesaMesDao());
    }

    /**
     * Package-private so code in the same package can supply its own dao instead of the default
     * one.
     */
    RelatorioFaturamentoMesaMesService(RelatorioFaturamentoMesaMesDao dao) {
        this.dao = dao;
    }

    public List<String> carregarCategoria() {
        return dao.carregarCategoria();
    }

    public String carregarCategoriaPorCategoria(String categoria) {
        return dao.carregarCategoriaPorCategoria(categoria);
    }

    public String carregarFuncionarioPorNome(String nome) {
        return dao.carregarFuncionarioPorNome(nome);
    }

    public List<String> carregarFuncionario() {
        return dao.carregarFuncionario();
    }

    public RelatorioFaturamentoMesaMesObjetoTotalPedido carregarPedidoPorFiltros(String dataInicial, String dataFinal, String filtro) {
        return dao.carregarPedidoPorFiltros(dataInicial, dataFinal, filtro);
    }
}
