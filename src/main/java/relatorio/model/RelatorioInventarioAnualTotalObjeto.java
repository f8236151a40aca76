/*
 * Mutable container pairing a list of RelatorioInventarioAnualItemObjeto with two totals that
 * start at zero. Nothing here sums the list, so callers must keep the totals in step.
 */
package relatorio.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class RelatorioInventarioAnualTotalObjeto {

    private BigDecimal custoTotal = BigDecimal.ZERO;
    private BigDecimal precoTotal = BigDecimal.ZERO;
    private List<RelatorioInventarioAnualItemObjeto> listaItem = new ArrayList<>();

    public BigDecimal getCustoTotal() {
        return custoTotal;
    }

    public void setCustoTotal(BigDecimal custoTotal) {
        this.custoTotal = custoTotal;
    }

    public BigDecimal getPrecoTotal() {
        return precoTotal;
    }

    public void setPrecoTotal(BigDecimal precoTotal) {
        this.precoTotal = precoTotal;
    }

    /**
     * Returns the live list, so items added through it are stored directly in this object.
     */
    public List<RelatorioInventarioAnualItemObjeto> getListaItem() {
        return listaItem;
    }

    public void setListaItem(List<RelatorioInventarioAnualItemObjeto> listaItem) {
        this.listaItem = listaItem;
    }

}
