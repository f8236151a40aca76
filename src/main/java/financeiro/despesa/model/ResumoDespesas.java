/*
 * Adds up a list of payables by status into overdue, upcoming and paid totals. It also works out
 * the difference between what was paid and the original amounts of those paid entries. Only
 * calcular sets the fields, and it does so on a new instance each time.
 */
package financeiro.despesa.model;

import java.math.BigDecimal;
import java.util.List;

public class ResumoDespesas {
    private BigDecimal vencidas = BigDecimal.ZERO;
    private BigDecimal aVencer = BigDecimal.ZERO;
    private BigDecimal pago = BigDecimal.ZERO;
    private BigDecimal desconto = BigDecimal.ZERO;

    public static ResumoDespesas calcular(List<ContasPGObjeto> lista) {
        var resumo = new ResumoDespesas();
        var valorOriginalAntesPG = BigDecimal.ZERO;

        for (var conta : lista) {
            switch (conta.getStatus()) {
                case VENCIDO -> resumo.vencidas = resumo.vencidas.add(conta.getValor());
                case AVENCER -> resumo.aVencer = resumo.aVencer.add(conta.getValor());
                case PAGO -> {
                    // A PAGO entry with no paid amount is left out entirely, counting neither in
                    // pago nor in the original amounts used for desconto.
                    if (conta.getValorPg() != null) {
                        resumo.pago = resumo.pago.add(conta.getValorPg());
                        valorOriginalAntesPG = valorOriginalAntesPG.add(conta.getValor());
                    }
                }
            }
        }

        // For example, an entry of 100 paid as 95 gives desconto -5, so a negative value means
        // less was paid than owed.
        resumo.desconto = resumo.pago.subtract(valorOriginalAntesPG);
        return resumo;
    }

    public BigDecimal getVencidas() {
        return vencidas;
    }

    public BigDecimal getAVencer() {
        return aVencer;
    }

    public BigDecimal getPago() {
        return pago;
    }

    /**
     * Paid entries count at their paid amount here, not their original amount.
     */
    public BigDecimal getTotal() {
        return vencidas.add(aVencer).add(pago);
    }

    public BigDecimal getaVencer() {
        return aVencer;
    }

    public BigDecimal getDesconto() {
        return desconto;
    }
}
