/*
 * Mutable bean describing one order row, with identifiers and names as text and one BigDecimal
 * amount per payment form. It performs no calculation, so valorBruto and valorLiquido are whatever
 * the filler set. Unset fields read null, except idPedido, which reads 0.
 */
package relatorio.pedidorell.model;

import java.math.BigDecimal;

/**
 * Pedido listado no relatório de pedidos, com as formas de pagamento e os valores.
 */
public class RelatorioPedidoItemObjeto {
    private int idPedido;
    private String mesa;
    private String status;
    /**
     * dataHora is text, not a date type. Sorting or comparing rows by it follows string order,
     * which matches time order only when every value uses the same year-first layout.
     */
    private String dataHora;
    private String func1;
    private String func2;
    private String vendedor;
    private String cliente;
    private String cpfCnpj;
    private String placa;
    private String observacaoCancelamento;
    /**
     * xml holds a whole document as one string; the bean only carries it, so its size and content
     * are exactly what was stored.
     */
    private String xml;
    /**
     * Each payment-form amount (dinheiro, posPago, cheque, debito, credito, vaVr) is kept
     * separately. Nothing checks that they sum to valorLiquido, and a total built over them has to
     * treat a null field as zero itself, or BigDecimal.add will throw.
     */
    private BigDecimal dinheiro;
    private BigDecimal posPago;
    private BigDecimal cheque;
    private BigDecimal debito;
    private BigDecimal credito;
    private BigDecimal vaVr;
    /**
     * desconto and acrescimo are stored apart from valorBruto and valorLiquido; the bean never
     * derives one of these values from the others.
     */
    private BigDecimal desconto;
    private BigDecimal acrescimo;
    private BigDecimal valorBruto;
    private BigDecimal valorLiquido;

    //GETTERS e SETTERS
    public int getIdPedido() {return idPedido;}

    public void setIdPedido(int idPedido) {this.idPedido = idPedido;}

    public String getMesa() {return mesa;}

    public void setMesa(String mesa) {this.mesa = mesa;}

    public String getStatus() {return status;}

    public void setStatus(String status) {this.status = status;}

    public String getDataHora() {return dataHora;}

    public void setDataHora(String dataHora) {this.dataHora = dataHora;}

    public String getFunc1() {return func1;}

    public void setFunc1(String func1) {this.func1 = func1;}

    public String getFunc2() {return func2;}

    public void setFunc2(String func2) {this.func2 = func2;}

    public String getVendedor() {return vendedor;}

    public void setVendedor(String vendedor) {this.vendedor = vendedor;}

    public String getCliente() {return cliente;}

    public void setCliente(String cliente) {this.cliente = cliente;}

    public String getCpfCnpj() {return cpfCnpj;}

    public void setCpfCnpj(String cpfCnpj) {this.cpfCnpj = cpfCnpj;}

    public String getPlaca() {return placa;}

    public void setPlaca(String placa) {this.placa = placa;}

    public String getObservacaoCancelamento() {return observacaoCancelamento;}

    public void setObservacaoCancelamento(String observacaoCancelamento) {this.observacaoCancelamento = observacaoCancelamento;}

    public String getXml() {return xml;}

    public void setXml(String xml) {this.xml = xml;}

    public BigDecimal getDinheiro() {return dinheiro;}

    public void setDinheiro(BigDecimal dinheiro) {this.dinheiro = dinheiro;}

    public BigDecimal getPosPago() {return posPago;}

    public void setPosPago(BigDecimal posPago) {this.posPago = posPago;}

    public BigDecimal getCheque() {return cheque;}

    public void setCheque(BigDecimal cheque) {this.cheque = cheque;}

    public BigDecimal getDebito() {return debito;}

    public void setDebito(BigDecimal debito) {this.debito = debito;}

    public BigDecimal getCredito() {return credito;}

    public void setCredito(BigDecimal credito) {this.credito = credito;}

    public BigDecimal getVaVr() {return vaVr;}

    public void setVaVr(BigDecimal vaVr) {this.vaVr = vaVr;}

    public BigDecimal getDesconto() {return desconto;}

    public void setDesconto(BigDecimal desconto) {this.desconto = desconto;}

    public BigDecimal getAcrescimo() {return acrescimo;}

    public void setAcrescimo(BigDecimal acrescimo) {this.acrescimo = acrescimo;}

    public BigDecimal getValorBruto() {return valorBruto;}

    public void setValorBruto(BigDecimal valorBruto) {this.valorBruto = valorBruto;}

    public BigDecimal getValorLiquido() {return valorLiquido;}

    public void setValorLiquido(BigDecimal valorLiquido) {this.valorLiquido = valorLiquido;}
}
