/*
 * Loads refund report rows for a date range and cancels a return, passing both calls to one DAO
 * held for the object's lifetime. Cancelling first checks a permission flag, and without it the
 * call fails with an SQLException before the DAO is reached.
 */
package relatorio.estornoprodutovendido.service;

import core.permissao.Permissao;

import java.sql.SQLException;
import java.util.List;

import relatorio.estornoprodutovendido.dao.RelatorioEstornoProdutoVendidoDao;
import relatorio.estornoprodutovendido.model.RelatorioEstornoProdutoVendidoObjeto;

public class RelatorioEstornoProdutoVendidoService {

    private final RelatorioEstornoProdutoVendidoDao dao;

    public RelatorioEstornoProdutoVendidoService() {
        this(new RelatorioEstornoProdutoVendidoDao());
    }

    /**
     * Package-private constructor lets code in this package supply the DAO; the public constructor
     * builds a default instance and delegates here.
     */
    RelatorioEstornoProdutoVendidoService(RelatorioEstornoProdutoVendidoDao dao) {
        this.dao = dao;
    }

    public List<RelatorioEstornoProdutoVendidoObjeto> carregarTabelaEstorno(String dataInicial,
                                                                            String dataFinal) {
        return dao.carregarTabelaEstorno(dataInicial, dataFinal);
    }

    public void cancelarDevolucao(int idDevolucao, int idFuncionario,
                                  String justificativa) throws SQLException {
        if (Permissao.isPermConcluirDevolucao()) {
            dao.cancelarDevolucao(idDevolucao, idFuncionario, justificativa);
        } else {
            throw new SQLException("Usuário sem permissão para cancelar devoluções.");
        }
    }
}
