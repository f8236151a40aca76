/*
 * Thin service layer for the commission report. Each public method forwards its arguments
 * unchanged to a RelatorioComissaoDao and returns that DAO's result, with no logic, caching or
 * error handling of its own. The public constructor creates a fresh DAO for each service, while
 * the package-private one lets code in the same package supply the DAO.
 */
package relatorio.comissao.service;

import java.math.BigDecimal;
import java.util.List;

import relatorio.comissao.dao.RelatorioComissaoDao;
import relatorio.model.RelatorioComissaoEstoqueObjeto;
import relatorio.model.RelatorioComissaoPedidoObjeto;

public class RelatorioComissaoService {

    /**
     * Final, so one service talks to the same DAO for its whole life.
     */
    private final RelatorioComissaoDao dao;

    public RelatorioComissaoService() {
        this(new RelatorioComissaoDao());
    }

    RelatorioComissaoService(RelatorioComissaoDao dao) {
        this.dao = dao;
    }

    public List<String> carregarVendedores() {
        return dao.carregarVendedores();
    }

    public String retornarNomeFuncionario(int id) {
        return dao.retornarNomeFuncionario(id);
    }

    public List<RelatorioComissaoPedidoObjeto> carregarSomatoriaPedidos(String di, String df) {
        return dao.carregarSomatoriaPedidos(di, df);
    }

    public List<RelatorioComissaoPedidoObjeto> carregarPedidos(String di, String df, int idFuncionario) {
        return dao.carregarPedidos(di, df, idFuncionario);
    }

    /**
     * The commission rate is only passed through here; any use of it to compute values happens in
     * the DAO.
     */
    public List<RelatorioComissaoEstoqueObjeto> carregarEstoquePorPedido(int idPedido, BigDecimal taxaComissao) {
        return dao.carregarEstoquePorPedido(idPedido, taxaComissao);
    }

    public List<RelatorioComissaoEstoqueObjeto> carregarEstoquePorVendedor(String di, String df, int idFuncionario, BigDecimal taxaComissao) {
        return dao.carregarEstoquePorVendedor(di, df, idFuncionario, taxaComissao);
    }

    public List<RelatorioComissaoEstoqueObjeto> carregarEstoquePorPedidos(List<Integer> idsPedido,
            BigDecimal taxaComissao) {
        return dao.carregarEstoquePorPedidos(idsPedido, taxaComissao);
    }

    public BigDecimal retornarComissao() {
        return dao.retornarComissao();
    }
}
