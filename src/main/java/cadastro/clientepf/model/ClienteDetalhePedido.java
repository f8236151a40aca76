/*
 * Accumulates a client's order summary: addFat, addOrc and addAber each add an amount to a running
 * BigDecimal total and bump the matching counter, while addListaDetalhe appends rows to the list
 * given at construction, so totals and rows are built together in one pass over query results.
 */
package cadastro.clientepf.model;

import java.math.BigDecimal;

import javafx.collections.ObservableList;

public class ClienteDetalhePedido {
    /**
     * Incremented once per addOrc call; p follows addAber and f follows addFat.
     */
    private int o = 0;
    private int p = 0;
    private int f = 0;
    private BigDecimal fat = BigDecimal.ZERO;
    private BigDecimal orc = BigDecimal.ZERO;
    private BigDecimal aber = BigDecimal.ZERO;

    /**
     * Holds the caller's list itself, not a copy, so rows added here appear in the caller's list.
     */
    private ObservableList<ClienteDetalheListaPedido> dadosPedido;

    public ClienteDetalhePedido(ObservableList<ClienteDetalheListaPedido> dadosPedido) {
        this.dadosPedido = dadosPedido;
    }

    public void addListaDetalhe(ClienteDetalheListaPedido clienteD) {
        dadosPedido.add(clienteD);
    }


    public void addFat(BigDecimal fat) {
        this.fat = this.fat.add(fat);
        f++;
    }

    public void addOrc(BigDecimal orc) {
        this.orc = this.orc.add(orc);
        o++;
    }


    public void addAber(BigDecimal aber) {
        this.aber = this.aber.add(aber);
        p++;
    }


    public int getO() {
        return o;
    }

    public void setO(int o) {
        this.o = o;
    }

    public int getP() {
        return p;
    }

    public void setP(int p) {
        this.p = p;
    }

    public int getF() {
        return f;
    }

    public void setF(int f) {
        this.f = f;
    }

    public BigDecimal getFat() {
        return fat;
    }

    public void setFat(BigDecimal fat) {
        this.fat = fat;
    }

    public BigDecimal getOrc() {
        return orc;
    }

    public void setOrc(BigDecimal orc) {
        this.orc = orc;
    }

    public BigDecimal getAber() {
        return aber;
    }

    public void setAber(BigDecimal aber) {
        this.aber = aber;
    }
}
