/*
 * Accumulates five running sums: paid, pending, overdue, deleted and negotiated. They change only
 * through the add methods; there are no setters and no reset, so each computation needs a fresh
 * instance. Every add treats null as zero.
 */
package financeiro.duplicatas.model;

import java.math.BigDecimal;

public class DuplicatasReceberTotais {
    private BigDecimal totalPago = BigDecimal.ZERO;
    private BigDecimal totalPendente = BigDecimal.ZERO;
    private BigDecimal totalVencido = BigDecimal.ZERO;
    private BigDecimal totalDeletado = BigDecimal.ZERO;
    private BigDecimal totalFoiNegociado = BigDecimal.ZERO;

    public BigDecimal getTotalPago() {
        return totalPago;
    }

    /**
     * Example: from zero, addTotalPago(10.50) followed by addTotalPago(null) leaves totalPago at
     * 10.50; BigDecimal.add keeps the larger scale of the two operands.
     */
    public void addTotalPago(BigDecimal valor) {
        totalPago = totalPago.add(nuloZero(valor));
    }

    public BigDecimal getTotalPendente() {
        return totalPendente;
    }

    public void addTotalPendente(BigDecimal valor) {
        totalPendente = totalPendente.add(nuloZero(valor));
    }

    public BigDecimal getTotalVencido() {
        return totalVencido;
    }

    public void addTotalVencido(BigDecimal valor) {
        totalVencido = totalVencido.add(nuloZero(valor));
    }

    public BigDecimal getTotalDeletado() {
        return totalDeletado;
    }

    public void addTotalDeletado(BigDecimal valor) {
        totalDeletado = totalDeletado.add(nuloZero(valor));
    }

    public BigDecimal getTotalFoiNegociado() {
        return totalFoiNegociado;
    }

    public void addTotalFoiNegociado(BigDecimal valor) {
        totalFoiNegociado = totalFoiNegociado.add(nuloZero(valor));
    }

    private static BigDecimal nuloZero(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }
}
