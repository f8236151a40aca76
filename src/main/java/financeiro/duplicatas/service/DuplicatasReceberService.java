/*
 * Thin facade for the duplicatas-receivable screens. Every public method forwards its arguments
 * unchanged to one DuplicatasReceberDao method and returns that method's result or exception,
 * adding no caching, validation or state of its own. Summaries, searches, payment, renegotiation
 * and deletion histories, defaulters, delete and restore, and customer lookups all share the
 * single dao held in the final field.
 */
package financeiro.duplicatas.service;

import financeiro.duplicatas.dao.DuplicatasReceberDao;
import financeiro.duplicatas.model.ClienteInadimplenteModel;
import financeiro.duplicatas.model.DadosClienteDuplicataModel;
import financeiro.duplicatas.model.DuplicataDeletadaModel;
import financeiro.duplicatas.model.DuplicataReceberModel;
import financeiro.duplicatas.model.DuplicatasPesquisaResultado;
import financeiro.duplicatas.model.DuplicatasReceberJuros;
import financeiro.duplicatas.model.DuplicatasResumoResultado;
import financeiro.duplicatas.model.PagamentosDuplicataResultado;
import financeiro.duplicatas.model.ReferenciaPedidoDuplicataModel;
import financeiro.duplicatas.model.RenegociacaoDuplicataModel;
import financeiro.duplicatas.model.TotalListaResultado;

import java.sql.Timestamp;
import java.util.Date;

public class DuplicatasReceberService {

    private final DuplicatasReceberDao dao;

    /**
     * The public constructor creates its own dao. The package-private one lets code in the same
     * package supply a different DuplicatasReceberDao.
     */
    public DuplicatasReceberService() {
        this(new DuplicatasReceberDao());
    }

    DuplicatasReceberService(DuplicatasReceberDao dao) {
        this.dao = dao;
    }

    public DuplicatasReceberJuros carregarJuros() throws Exception {
        return dao.carregarJuros();
    }

    public DuplicatasResumoResultado carregarResumoCompleto() throws Exception {
        return dao.carregarResumoCompleto();
    }

    public DuplicatasResumoResultado carregarResumoSimples() throws Exception {
        return dao.carregarResumoSimples();
    }

    /**
     * filtroSql is forwarded as given, and hoje is the reference date the dao uses for the search.
     */
    public DuplicatasPesquisaResultado pesquisarDuplicatasPorCliente(int idCliente, String filtroSql, Date hoje) throws Exception {
        return dao.pesquisarDuplicatasPorCliente(idCliente, filtroSql, hoje);
    }

    /**
     * Same as the per-client search but with no customer restriction, so the filter and date carry
     * all the narrowing.
     */
    public DuplicatasPesquisaResultado pesquisarDuplicatasTodosClientes(String filtroSql, Date hoje) throws Exception {
        return dao.pesquisarDuplicatasTodosClientes(filtroSql, hoje);
    }

    /**
     * The Timestamp bounds are passed straight through. Whether they are inclusive is decided by
     * the dao.
     */
    public PagamentosDuplicataResultado carregarPagamentos(Timestamp inicio, Timestamp fim) throws Exception {
        return dao.carregarPagamentos(inicio, fim);
    }

    public TotalListaResultado<RenegociacaoDuplicataModel> carregarRenegociacoes(Timestamp inicio, Timestamp fim) throws Exception {
        return dao.carregarRenegociacoes(inicio, fim);
    }

    public TotalListaResultado<DuplicataDeletadaModel> carregarDeletadas(Timestamp inicio, Timestamp fim) throws Exception {
        return dao.carregarDeletadas(inicio, fim);
    }

    public TotalListaResultado<ClienteInadimplenteModel> carregarInadimplentes() throws Exception {
        return dao.carregarInadimplentes();
    }

    /**
     * idFuncionario goes with the deletion so the dao can record who deleted it.
     * restaurarDuplicata takes the DuplicataDeletadaModel that carregarDeletadas returned.
     */
    public void deletarDuplicata(DuplicataReceberModel duplicata, int idFuncionario) throws Exception {
        dao.deletarDuplicata(duplicata, idFuncionario);
    }

    public void restaurarDuplicata(DuplicataDeletadaModel duplicata) throws Exception {
        dao.restaurarDuplicata(duplicata);
    }

    public String buscarXmlDuplicata(int idDuplicata) throws Exception {
        return dao.buscarXmlDuplicata(idDuplicata);
    }

    public ReferenciaPedidoDuplicataModel buscarReferenciaPedido(int idDuplicata) throws Exception {
        return dao.buscarReferenciaPedido(idDuplicata);
    }

    public String buscarTelefoneCliente(int idCliente) throws Exception {
        return dao.buscarTelefoneCliente(idCliente);
    }

    public DadosClienteDuplicataModel buscarDadosCliente(int idCliente) throws Exception {
        return dao.buscarDadosCliente(idCliente);
    }
}
