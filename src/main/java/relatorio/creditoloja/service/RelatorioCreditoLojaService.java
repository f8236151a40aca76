/*
 * Sits between callers and RelatorioCreditoLojaDAO: it forwards balance queries, checks the date
 * range before listing movements, and sums already-loaded balances.
 */
package relatorio.creditoloja.service;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

import relatorio.creditoloja.dao.RelatorioCreditoLojaDAO;
import relatorio.creditoloja.model.RelatorioCreditoLojaMovimento;
import relatorio.creditoloja.model.RelatorioCreditoLojaSaldo;

public class RelatorioCreditoLojaService {

    private final RelatorioCreditoLojaDAO dao = new RelatorioCreditoLojaDAO();

    public List<RelatorioCreditoLojaSaldo> listarSaldos(String filtro, boolean somenteComCredito)
            throws SQLException {
        return dao.listarSaldos(filtro, somenteComCredito);
    }

    /**
     * Counts only strictly positive balances; zero and negative ones are ignored.
     */
    public static long quantidadeComCredito(List<RelatorioCreditoLojaSaldo> saldos) {
        return saldos.stream().filter(saldo -> saldo.saldo().signum() > 0).count();
    }

    /**
     * Only positive balances are added, so negatives do not lower the total: balances 100, -30 and
     * 0 give 100, with a count of 1 above.
     */
    public static BigDecimal totalDisponivel(List<RelatorioCreditoLojaSaldo> saldos) {
        return saldos.stream()
                .map(RelatorioCreditoLojaSaldo::saldo)
                .filter(valor -> valor.signum() > 0)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Validation failures are reported as SQLException before any query runs; equal start and end
     * dates are accepted.
     */
    public List<RelatorioCreditoLojaMovimento> listar(LocalDate dataInicial, LocalDate dataFinal, String filtro) throws SQLException {
        if (dataInicial == null || dataFinal == null) {
            throw new SQLException("Informe o período do relatório.");
        }
        if (dataInicial.isAfter(dataFinal)) {
            throw new SQLException("A data inicial não pode ser posterior à data final.");
        }
        return dao.listar(dataInicial, dataFinal, filtro);
    }
}
