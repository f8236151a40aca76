/*
 * Validates query arguments for the execution history and then delegates to the DAO for the
 * execution list and the item list. Nothing is read when validation fails.
 */
package cadastro.executarsubproduto.historico.service;

import cadastro.executarsubproduto.historico.dao.HistoricoExecucaoSubprodutoDAO;
import cadastro.executarsubproduto.historico.model.HistoricoExecucao;
import cadastro.executarsubproduto.historico.model.HistoricoExecucaoItem;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

public class HistoricoExecucaoSubprodutoService {

    private final HistoricoExecucaoSubprodutoDAO dao;

    public HistoricoExecucaoSubprodutoService() {
        this(new HistoricoExecucaoSubprodutoDAO());
    }

    /**
     * Package-private so a different DAO can be supplied; the public constructor builds the
     * default one.
     */
    HistoricoExecucaoSubprodutoService(HistoricoExecucaoSubprodutoDAO dao) {
        this.dao = dao;
    }

    /**
     * The period is checked before the DAO is called, so a null or reversed range throws
     * IllegalArgumentException and no query runs; pesquisa goes to the DAO unchecked.
     */
    public List<HistoricoExecucao> listar(LocalDate inicio, LocalDate fim, String pesquisa) throws SQLException {
        validarPeriodo(inicio, fim);
        return dao.listar(inicio, fim, pesquisa);
    }

    /**
     * Zero and negative ids are rejected here, so the DAO only ever receives positive ids.
     */
    public List<HistoricoExecucaoItem> listarItens(long idExecucao) throws SQLException {
        if (idExecucao <= 0) {
            throw new IllegalArgumentException("Execução inválida.");
        }
        return dao.listarItens(idExecucao);
    }

    /**
     * Equal dates are accepted, so a single-day period such as 2 to 2 passes; only a start after
     * the end, or a missing date, throws.
     */
    static void validarPeriodo(LocalDate inicio, LocalDate fim) {
        if (inicio == null || fim == null) {
            throw new IllegalArgumentException("Informe as datas inicial e final.");
        }
        if (inicio.isAfter(fim)) {
            throw new IllegalArgumentException("A data inicial não pode ser posterior à data final.");
        }
    }
}
