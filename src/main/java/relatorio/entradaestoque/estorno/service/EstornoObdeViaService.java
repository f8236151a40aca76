/*
 * Rejects a missing or inverted date period before the DAO is queried, then returns the DAO's
 * listing; reversal requests go straight to the same DAO instance.
 */
package relatorio.entradaestoque.estorno.service;

import java.time.LocalDate;
import java.util.List;

import relatorio.entradaestoque.estorno.dao.EstornoObdeViaDao;
import relatorio.entradaestoque.estorno.model.NotaEntradaEstorno;

/** Valida o período antes de delegar a listagem ao DAO. */
public final class EstornoObdeViaService {
    private final EstornoObdeViaDao dao = new EstornoObdeViaDao();

    public List<NotaEntradaEstorno> listar(LocalDate inicio, LocalDate fim, String filtro) throws Exception {
        // A period whose start equals its end is accepted; only an end strictly before the start
        // is rejected.
        if (inicio == null || fim == null || fim.isBefore(inicio)) {
            throw new IllegalArgumentException("Informe um período válido.");
        }
        return dao.listar(inicio, fim, filtro);
    }

    public void estornar(int idNota, int idFuncionario, String justificativa) throws Exception {
        dao.estornar(idNota, idFuncionario, justificativa);
    }
}
