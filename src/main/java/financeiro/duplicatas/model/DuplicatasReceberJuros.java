/*
 * Pairs an interest amount and a fine amount. Both start at zero, and both setters turn null into
 * zero, so neither getter returns null.
 */
package financeiro.duplicatas.model;

import java.math.BigDecimal;

public class DuplicatasReceberJuros {
    private BigDecimal juros = BigDecimal.ZERO;
    private BigDecimal multa = BigDecimal.ZERO;

    public BigDecimal getJuros() {
        return juros;
    }

    public void setJuros(BigDecimal juros) {
        this.juros = juros == null ? BigDecimal.ZERO : juros;
    }

    public BigDecimal getMulta() {
        return multa;
    }

    public void setMulta(BigDecimal multa) {
        this.multa = multa == null ? BigDecimal.ZERO : multa;
    }
}
