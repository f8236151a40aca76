/*
 * Gives the cash-closing reports one entry point to their data layer. Each public method passes
 * its arguments straight to the matching RelatorioFechamentoCaixaDao method and returns that
 * result unchanged. There is no caching, validation or conversion here. Only
 * carregarFechamentoCaixa declares SQLException, which reaches the caller untouched. The other
 * methods expose whatever the dao itself returns or throws.
 */
package relatorio.fechamentocaixa.service;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import relatorio.fechamentocaixa.dao.RelatorioFechamentoCaixaDao;
import relatorio.fechamentocaixa.model.RelatorioFechamentoCxDetalheObjeto;
import relatorio.fechamentocaixa.model.RelatorioFechamentoCxObjeto;
import relatorio.fechamentocaixa.model.RelatorioFechamentoCxPedidoObjeto;

public class RelatorioFechamentoCaixaService {

    /**
     * Final and set once in the constructor; every method delegates to this one instance.
     */
    private final RelatorioFechamentoCaixaDao dao;

    public RelatorioFechamentoCaixaService() {
        this(new RelatorioFechamentoCaixaDao());
    }

    /**
     * Package-private, so only code in this package can supply its own dao; the public constructor
     * creates a default one.
     */
    RelatorioFechamentoCaixaService(RelatorioFechamentoCaixaDao dao) {
        this.dao = dao;
    }

    public List<String> carregarFuncionario() {
        return dao.carregarFuncionario();
    }

    public String idFuncionarioPorNome(String nome) {
        return dao.idFuncionarioPorNome(nome);
    }

    /**
     * The Timestamp bounds and the filter text are passed as given; how they are applied is
     * decided by the dao.
     */
    public List<RelatorioFechamentoCxObjeto> carregarFechamentoCaixa(Timestamp dataInicial, Timestamp dataFinal,
                                                                     String filtro) throws SQLException {
        return dao.carregarFechamentoCaixa(dataInicial, dataFinal, filtro);
    }

    public RelatorioFechamentoCxDetalheObjeto detalheFechamento(int idFechamento) {
        return dao.detalheFechamento(idFechamento);
    }

    public List<RelatorioFechamentoCxPedidoObjeto> carregarPedidosSomaValor(int idFechamento) {
        return dao.carregarPedidosSomaValor(idFechamento);
    }

    public List<RelatorioFechamentoCxPedidoObjeto> carregarPedidosStatus(int status, int idFechamento) {
        return dao.carregarPedidosStatus(status, idFechamento);
    }

    public Integer indexCartaoCredito(int idCartaoCredito) {
        return dao.indexCartaoCredito(idCartaoCredito);
    }

    public String getXmlPorIdPedido(int idPedido) {
        return dao.getXmlPorIdPedido(idPedido);
    }


}
