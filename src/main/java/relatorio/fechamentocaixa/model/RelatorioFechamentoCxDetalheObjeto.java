/*
 * Holds the money totals of one cash-closing record plus an XML string, as returned by the
 * service's detalheFechamento. The four BigDecimal totals start at zero, so reading them before
 * any setter yields zero rather than null. The xml field stays null until set. The setters store
 * whatever they receive, including null.
 */
package relatorio.fechamentocaixa.model;

import java.math.BigDecimal;

public class RelatorioFechamentoCxDetalheObjeto {
    private BigDecimal faturamento = BigDecimal.ZERO;
    private BigDecimal trocoNoCaixa = BigDecimal.ZERO;
    private BigDecimal recPosPago = BigDecimal.ZERO;
    private BigDecimal retiradaSuper = BigDecimal.ZERO;
    private String xml;


    //GETTERS e SETTERS
    public BigDecimal getFaturamento() {return faturamento;}

    public void setFaturamento(BigDecimal faturamento) {this.faturamento = faturamento;}

    public BigDecimal getTrocoNoCaixa() {return trocoNoCaixa;}

    public void setTrocoNoCaixa(BigDecimal trocoNoCaixa) {this.trocoNoCaixa = trocoNoCaixa;}

    public BigDecimal getRecPosPago() {return recPosPago;}

    public void setRecPosPago(BigDecimal recPosPago) {this.recPosPago = recPosPago;}

    public BigDecimal getRetiradaSuper() {return retiradaSuper;}

    public void setRetiradaSuper(BigDecimal retiradaSuper) {this.retiradaSuper = retiradaSuper;}


    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }
}
