/*
 * Carries one card configuration row between the DAO and its callers. In maps from
 * carregarDetalhes, the entry under key -1 reuses status to hold the group's TEF flag and leaves
 * the other fields at their defaults.
 */
package financeiro.configuracartao.model;

import java.math.BigDecimal;

public class CartaoCreditoDTO {

    private int dias;
    private BigDecimal taxa;
    private boolean parcelaUnificar;
    private boolean status;

    public int getDias() {
        return dias;
    }

    public void setDias(int dias) {
        this.dias = dias;
    }

    public BigDecimal getTaxa() {
        return taxa;
    }

    public void setTaxa(BigDecimal taxa) {
        this.taxa = taxa;
    }

    public boolean isParcelaUnificar() {
        return parcelaUnificar;
    }

    public void setParcelaUnificar(boolean parcelaUnificar) {
        this.parcelaUnificar = parcelaUnificar;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
