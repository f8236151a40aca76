/*
 * Holds the result of the order report: per-status counts and value sums, per-payment-method sums,
 * and the list of item rows. Every BigDecimal starts at ZERO and the list starts empty, so a new
 * object reports zero everywhere. That holds for the one returned on failure too, and it lets code
 * add to any total without a null check first. The report fills it in one pass, reading each total
 * through its getter and writing the sum back through the setter. Setters store the reference they
 * are given.
 */
package relatorio.pedidorell.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class RelatorioPedidoTotalObjeto {
    /**
     * Each counter goes up by one per order of its status: orcamento 1, orcamentoCanc 5,
     * pedidoAberto 2, pedidoAbertoCanc 7, pedidoFaturado 3, pedidoFaturadoCanc 4.
     */
    private int qtOrcamento;
    private int qtOrcamentoCanc;
    private int qtPedidoAberto;
    private int qtPedidoAbertoCanc;
    private int qtPedidoFaturado;
    private int qtPedidoFaturadoCanc;
    /**
     * The b-prefixed fields add up valorliq per status. The faturado sum also takes status 6, so a
     * status-3 order of 10 and a status-6 order of 5 give bPedidoFaturado 15 with qtPedidoFaturado
     * 1.
     */
    private BigDecimal bOrcamento = BigDecimal.ZERO;
    private BigDecimal bOrcamentoCanc = BigDecimal.ZERO;
    private BigDecimal bPedidoAberto = BigDecimal.ZERO;
    private BigDecimal bPedidoAbertoCanc = BigDecimal.ZERO;
    private BigDecimal bPedidoFaturado = BigDecimal.ZERO;
    private BigDecimal bPedidoFaturadoCanc = BigDecimal.ZERO;
    /**
     * Payment sums over all rows, whatever their status: dinheiro from dinheiro1, debito from
     * cartaodebito, credito from the twelve credit columns, vaVr from cartaova plus cartaovr,
     * banco from cheque1 and crediario from fiado.
     */
    private BigDecimal dinheiro = BigDecimal.ZERO;
    private BigDecimal debito = BigDecimal.ZERO;
    private BigDecimal credito =BigDecimal.ZERO;
    private BigDecimal vaVr = BigDecimal.ZERO;
    private BigDecimal banco = BigDecimal.ZERO;
    private BigDecimal crediario = BigDecimal.ZERO;
    /**
     * setListaItem replaces this list with the caller's own list object.
     */
    private List<RelatorioPedidoItemObjeto> listaItem = new ArrayList<>();

    public int getQtOrcamento() {
        return qtOrcamento;
    }

    public void setQtOrcamento(int qtOrcamento) {
        this.qtOrcamento = qtOrcamento;
    }

    public int getQtOrcamentoCanc() {
        return qtOrcamentoCanc;
    }

    public void setQtOrcamentoCanc(int qtOrcamentoCanc) {
        this.qtOrcamentoCanc = qtOrcamentoCanc;
    }

    public int getQtPedidoAberto() {
        return qtPedidoAberto;
    }

    public void setQtPedidoAberto(int qtPedidoAberto) {
        this.qtPedidoAberto = qtPedidoAberto;
    }

    public int getQtPedidoAbertoCanc() {
        return qtPedidoAbertoCanc;
    }

    public void setQtPedidoAbertoCanc(int qtPedidoAbertoCanc) {
        this.qtPedidoAbertoCanc = qtPedidoAbertoCanc;
    }

    public int getQtPedidoFaturado() {
        return qtPedidoFaturado;
    }

    public void setQtPedidoFaturado(int qtPedidoFaturado) {
        this.qtPedidoFaturado = qtPedidoFaturado;
    }
    
    public int getQtPedidoFaturadoCanc() {
        return qtPedidoFaturadoCanc;
    }

    public void setQtPedidoFaturadoCanc(int qtPedidoFaturadoCanc) {
        this.qtPedidoFaturadoCanc = qtPedidoFaturadoCanc;
    }

    public BigDecimal getbOrcamento() {
        return bOrcamento;
    }

    /**
     * No null check: a null stored in any b or payment field makes the report's next add on it
     * throw NullPointerException.
     */
    public void setbOrcamento(BigDecimal bOrcamento) {
        this.bOrcamento = bOrcamento;
    }

    public BigDecimal getbOrcamentoCanc() {
        return bOrcamentoCanc;
    }

    public void setbOrcamentoCanc(BigDecimal bOrcamentoCanc) {
        this.bOrcamentoCanc = bOrcamentoCanc;
    }

    public BigDecimal getbPedidoAberto() {
        return bPedidoAberto;
    }

    public void setbPedidoAberto(BigDecimal bPedidoAberto) {
        this.bPedidoAberto = bPedidoAberto;
    }

    public BigDecimal getbPedidoAbertoCanc() {
        return bPedidoAbertoCanc;
    }

    public void setbPedidoAbertoCanc(BigDecimal bPedidoAbertoCanc) {
        this.bPedidoAbertoCanc = bPedidoAbertoCanc;
    }

    public BigDecimal getbPedidoFaturado() {
        return bPedidoFaturado;
    }

    public void setbPedidoFaturado(BigDecimal bPedidoFaturado) {
        this.bPedidoFaturado = bPedidoFaturado;
    }
    
    public BigDecimal getbPedidoFaturadoCanc() {
        return bPedidoFaturadoCanc;
    }

    public void setbPedidoFaturadoCanc(BigDecimal bPedidoFaturadoCanc) {
        this.bPedidoFaturadoCanc = bPedidoFaturadoCanc;
    }

    public BigDecimal getDinheiro() {
        return dinheiro;
    }

    public void setDinheiro(BigDecimal dinheiro) {
        this.dinheiro = dinheiro;
    }

    public BigDecimal getDebito() {
        return debito;
    }

    public void setDebito(BigDecimal debito) {
        this.debito = debito;
    }

    public BigDecimal getCredito() {
        return credito;
    }

    public void setCredito(BigDecimal credito) {
        this.credito = credito;
    }

    public BigDecimal getVaVr() {
        return vaVr;
    }

    public void setVaVr(BigDecimal vaVr) {
        this.vaVr = vaVr;
    }

    public BigDecimal getBanco() {
        return banco;
    }

    /**
     * The parameter is called cheque because the report feeds it the cheque1 sum, which is stored
     * as banco.
     */
    public void setBanco(BigDecimal cheque) {
        this.banco = cheque;
    }

    public BigDecimal getCrediario() {
        return crediario;
    }

    public void setCrediario(BigDecimal crediario) {
        this.crediario = crediario;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in this object.
     */
    public List<RelatorioPedidoItemObjeto> getListaItem() {
        return listaItem;
    }

    public void setListaItem(List<RelatorioPedidoItemObjeto> listaItem) {
        this.listaItem = listaItem;
    }
}
