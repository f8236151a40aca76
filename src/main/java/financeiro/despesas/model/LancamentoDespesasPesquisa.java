/*
 * Immutable search result that carries the listing rows and the three period totals.
 */
package financeiro.despesas.model;

import java.math.BigDecimal;
import java.util.List;

/** Resultado da pesquisa de despesas pronto para a tela, com os totais do periodo. */
public record LancamentoDespesasPesquisa(List<LancamentoDespesaItem> itens, BigDecimal vencidas,
                                         BigDecimal aVencer, BigDecimal pago) {

    /** Vencidas, a vencer e pagas somadas. */
    public BigDecimal total() {
        // Example: vencidas 10, aVencer 20 and pago 5 give 35; any null total throws
        // NullPointerException.
        return vencidas.add(aVencer).add(pago);
    }
}
