/*
 * Mutable holder for an order linked to a service order: its id, its value, its weight relative to
 * the order total, a payment object and an XML string. pgto starts as a new instance, so getPgto
 * is non-null until it is set to null.
 */
package cadastro.os.objeto;

import fiscal.xml.cupom.Pgto;

import java.math.BigDecimal;

public class PedidoOSObjeto {
    private String id;
    private BigDecimal valor;
    private BigDecimal pesoReferenteAoValorTotalOS;
    private Pgto pgto = new Pgto();
    private String xml;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public BigDecimal getPesoReferenteAoValorTotalOS() {
        return pesoReferenteAoValorTotalOS;
    }

    public void setPesoReferenteAoValorTotalOS(BigDecimal pesoReferenteAoValorTotalOS) {
        this.pesoReferenteAoValorTotalOS = pesoReferenteAoValorTotalOS;
    }

    public Pgto getPgto() {
        return pgto;
    }

    public void setPgto(Pgto pgto) {
        this.pgto = pgto;
    }

    /**
     * Replaces the current payment instead of adding to it, exactly as setPgto does.
     */
    public void addPgto(Pgto pgto) {
        this.pgto = pgto;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }
}
