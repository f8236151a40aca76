/*
 * Bundles a list of product rows with four report-wide totals: margin, cost sum, revenue and
 * quantity. The totals and the list are set separately, so nothing here recalculates the sums from
 * listaRelatorio.
 */
package relatorio.mragemcontribuicao.model;

import java.math.BigDecimal;
import java.util.List;

public class RelatorioFatPorItensTotalObjeto {
    /**
     * Totals start at zero and have package-private access, so same-package code can read or
     * assign them without the accessors.
     */
    BigDecimal margemTotal=BigDecimal.ZERO;
    BigDecimal somatoriaCusto=BigDecimal.ZERO;
    BigDecimal faturamentoTotal=BigDecimal.ZERO;
    BigDecimal quantidadeTotal=BigDecimal.ZERO;
    /**
     * Null until setListaRelatorio is called; the getter returns the stored reference itself.
     */
    List<RelatorioFatPorItensObjeto> listaRelatorio;


    public BigDecimal getMargemTotal() {
        return margemTotal;
    }

    public void setMargemTotal(BigDecimal margemTotal) {
        this.margemTotal = margemTotal;
    }

    public BigDecimal getSomatoriaCusto() {
        return somatoriaCusto;
    }

    public void setSomatoriaCusto(BigDecimal somatoriaCusto) {
        this.somatoriaCusto = somatoriaCusto;
    }

    public BigDecimal getFaturamentoTotal() {
        return faturamentoTotal;
    }

    public void setFaturamentoTotal(BigDecimal faturamentoTotal) {
        this.faturamentoTotal = faturamentoTotal;
    }

    public BigDecimal getQuantidadeTotal() {
        return quantidadeTotal;
    }

    public void setQuantidadeTotal(BigDecimal quantidadeTotal) {
        this.quantidadeTotal = quantidadeTotal;
    }

    public List<RelatorioFatPorItensObjeto> getListaRelatorio() {
        return listaRelatorio;
    }

    public void setListaRelatorio(List<RelatorioFatPorItensObjeto> listaRelatorio) {
        this.listaRelatorio = listaRelatorio;
    }
}
