/*
 * Holds the balance rows together with the count and available total, which the service computes
 * from the same rows.
 */
package relatorio.creditoloja.consulta;

import java.math.BigDecimal;
import java.util.List;

import relatorio.creditoloja.model.RelatorioCreditoLojaSaldo;
import relatorio.creditoloja.service.RelatorioCreditoLojaService;

public record SaldosCreditoResultado(List<RelatorioCreditoLojaSaldo> saldos, long quantidadeComCredito,
        BigDecimal totalDisponivel) {
    public SaldosCreditoResultado { saldos = List.copyOf(saldos); }
    public static SaldosCreditoResultado de(List<RelatorioCreditoLojaSaldo> saldos) {
        // The rows are copied once, so both service calculations and the stored list work from
        // identical data even if the caller's list changes afterwards.
        List<RelatorioCreditoLojaSaldo> copia = List.copyOf(saldos);
        return new SaldosCreditoResultado(copia,
                RelatorioCreditoLojaService.quantidadeComCredito(copia),
                RelatorioCreditoLojaService.totalDisponivel(copia));
    }
}
