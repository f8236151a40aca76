/*
 * Aggregates an order report: the issuer, the list of PedidoObjeto orders, two date strings,
 * per-status amounts for open, quoted and invoiced orders including cancelled ones, several other
 * status totals and per-payment-type sums. The list is created in the constructor and grown with
 * addListaPedidos, while all amounts are assigned from outside; nothing here sums the orders
 * itself.
 */
package relatorio.objeto;

import java.math.BigDecimal;
import java.util.ArrayList;

public class RelatorioPedidoObjeto {

    /**
     * Issuer data is null until setEmissor is called.
     */
    private EmitObjeto emissor;
    private ArrayList<PedidoObjeto> listaPedidos;
    /**
     * Status and summary amounts have no default and read null until set, unlike the payment-type
     * sums below, which start at zero.
     */
    private BigDecimal pedidoAberto;
    private BigDecimal orcamento;
    private BigDecimal pedidoFaturado;
    private BigDecimal pedidoAbertoCancelado;
    private BigDecimal orcamentoCancelado;
    private BigDecimal pedidoFaturadoCancelado;
    /**
     * Dates are stored as plain Strings with no parsing or validation.
     */
    private String data01;
    private String data02;
    private BigDecimal totalFoiNegociado;
    private BigDecimal totalVencido;
    private BigDecimal totalDeletado;
    private BigDecimal totalRec;
    private BigDecimal totalPendente;
    private BigDecimal totalPago;


    //Somas totais dos pedidos
    private BigDecimal valorBrutoTotal=BigDecimal.ZERO;
    /**
     * These sums start at zero, as does valorBrutoTotal above, so a caller can accumulate with
     * setX(getX().add(value)) without a null check; for example orders paying 40 and 60 in cash
     * give dinheiroTotal 100. Nothing keeps them consistent with listaPedidos.
     */
    private BigDecimal dinheiroTotal=BigDecimal.ZERO;
    private BigDecimal debitoTotal=BigDecimal.ZERO;
    private BigDecimal creditoTotal=BigDecimal.ZERO;
    private BigDecimal vrvaTotal=BigDecimal.ZERO;
    private BigDecimal bancoTotal=BigDecimal.ZERO;
    private BigDecimal crediarioTotal=BigDecimal.ZERO;
    /**
     * Defaults to 0 when never set.
     */
    private int idCliente;

    /**
     * Creating the list here means addListaPedidos works on a fresh object without any prior
     * setListaPedidos call.
     */
    public RelatorioPedidoObjeto() {
        this.listaPedidos = new ArrayList<>();
    }

    /**
     * Appends to whatever list is current, including one installed by setListaPedidos; duplicates
     * are kept and order follows call order.
     */
    public void addListaPedidos(PedidoObjeto pedido) {
        listaPedidos.add(pedido);
    }

    public BigDecimal getPedidoAberto() {
        return pedidoAberto;
    }

    public void setPedidoAberto(BigDecimal pedidoAberto) {
        this.pedidoAberto = pedidoAberto;
    }

    public BigDecimal getOrcamento() {
        return orcamento;
    }

    public void setOrcamento(BigDecimal orcamento) {
        this.orcamento = orcamento;
    }

    public BigDecimal getPedidoFaturado() {
        return pedidoFaturado;
    }

    public void setPedidoFaturado(BigDecimal pedidoFaturado) {
        this.pedidoFaturado = pedidoFaturado;
    }

    public BigDecimal getPedidoAbertoCancelado() {
        return pedidoAbertoCancelado;
    }

    public void setPedidoAbertoCancelado(BigDecimal pedidoAbertoCancelado) {
        this.pedidoAbertoCancelado = pedidoAbertoCancelado;
    }

    public BigDecimal getOrcamentoCancelado() {
        return orcamentoCancelado;
    }

    public void setOrcamentoCancelado(BigDecimal orcamentoCancelado) {
        this.orcamentoCancelado = orcamentoCancelado;
    }

    public BigDecimal getPedidoFaturadoCancelado() {
        return pedidoFaturadoCancelado;
    }

    public void setPedidoFaturadoCancelado(BigDecimal pedidoFaturadoCancelado) {
        this.pedidoFaturadoCancelado = pedidoFaturadoCancelado;
    }

    public String getData01() {
        return data01;
    }

    public void setData01(String data01) {
        this.data01 = data01;
    }

    public String getData02() {
        return data02;
    }

    public void setData02(String data02) {
        this.data02 = data02;
    }

    public BigDecimal getTotalFoiNegociado() {
        return totalFoiNegociado;
    }

    public void setTotalFoiNegociado(BigDecimal totalFoiNegociado) {
        this.totalFoiNegociado = totalFoiNegociado;
    }

    public BigDecimal getTotalVencido() {
        return totalVencido;
    }

    public void setTotalVencido(BigDecimal totalVencido) {
        this.totalVencido = totalVencido;
    }

    public BigDecimal getTotalDeletado() {
        return totalDeletado;
    }

    public void setTotalDeletado(BigDecimal totalDeletado) {
        this.totalDeletado = totalDeletado;
    }

    public BigDecimal getTotalRec() {
        return totalRec;
    }

    public void setTotalRec(BigDecimal totalRec) {
        this.totalRec = totalRec;
    }

    public BigDecimal getTotalPendente() {
        return totalPendente;
    }

    public void setTotalPendente(BigDecimal totalPendente) {
        this.totalPendente = totalPendente;
    }

    public BigDecimal getTotalPago() {
        return totalPago;
    }

    public void setTotalPago(BigDecimal totalPago) {
        this.totalPago = totalPago;
    }

    /**
     * Returns the live list, so changes a caller makes to it show up in this report.
     */
    public ArrayList<PedidoObjeto> getListaPedidos() {
        return listaPedidos;
    }

    /**
     * Replaces the list reference outright; passing null makes a later addListaPedidos throw
     * NullPointerException.
     */
    public void setListaPedidos(ArrayList<PedidoObjeto> listaPedidos) {
        this.listaPedidos = listaPedidos;
    }

    public int getIdCliente() {
        return idCliente;
    }

    public void setIdCliente(int idCliente) {
        this.idCliente = idCliente;
    }

    /**
     * Returns zero, not null, on a report where the total was never set.
     */
    public BigDecimal getValorBrutoTotal() {
        return valorBrutoTotal;
    }

    public void setValorBrutoTotal(BigDecimal valorBrutoTotal) {
        this.valorBrutoTotal = valorBrutoTotal;
    }

    public BigDecimal getDinheiroTotal() {
        return dinheiroTotal;
    }

    public void setDinheiroTotal(BigDecimal dinheiroTotal) {
        this.dinheiroTotal = dinheiroTotal;
    }

    public BigDecimal getDebitoTotal() {
        return debitoTotal;
    }

    public void setDebitoTotal(BigDecimal debitoTotal) {
        this.debitoTotal = debitoTotal;
    }

    public BigDecimal getCreditoTotal() {
        return creditoTotal;
    }

    public void setCreditoTotal(BigDecimal creditoTotal) {
        this.creditoTotal = creditoTotal;
    }

    public BigDecimal getVrvaTotal() {
        return vrvaTotal;
    }

    public void setVrvaTotal(BigDecimal vrvaTotal) {
        this.vrvaTotal = vrvaTotal;
    }

    public BigDecimal getBancoTotal() {
        return bancoTotal;
    }

    public void setBancoTotal(BigDecimal bancoTotal) {
        this.bancoTotal = bancoTotal;
    }

    public BigDecimal getCrediarioTotal() {
        return crediarioTotal;
    }

    public void setCrediarioTotal(BigDecimal crediarioTotal) {
        this.crediarioTotal = crediarioTotal;
    }

    public EmitObjeto getEmissor() {
        return emissor;
    }

    public void setEmissor(EmitObjeto emissor) {
        this.emissor = emissor;
    }
}
