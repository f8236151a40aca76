/*
 * Represents one order for reporting: customer, seller and staff texts, status and timestamp as
 * strings, and money amounts split by payment type. Every field is set through its setter except
 * cartao, which has no setter and is filled only by somarCartaDebitoCreditoVAVR from vrva, debito
 * and credito. Callers must therefore set those three before calling it.
 */
package relatorio.objeto;

import java.math.BigDecimal;

public class PedidoObjeto {
    private String placa;
    private String observacaoCancelamento;
    /**
     * Unlike the report models, no amount here has a default, so every BigDecimal field is null
     * until its setter runs.
     */
    private BigDecimal descontor;
    private BigDecimal acrescimor;
    private BigDecimal valorBruto;
    private BigDecimal mesa;
    private String cliente;
    private String cpf;
    /**
     * Derived field: it has no setter and is assigned only in somarCartaDebitoCreditoVAVR.
     */
    private BigDecimal cartao;
    private BigDecimal dinheiro1;
    private BigDecimal crediario;
    private BigDecimal banco;
    /**
     * Timestamp is held as a String, so any formatting or parsing is the caller's job.
     */
    private String dataHora;
    private String vendedor;
    private String status;
    /**
     * Order id uses BigDecimal, so comparisons should use compareTo rather than equals when scales
     * may differ, since equals treats 1 and 1.0 as different.
     */
    private BigDecimal idPedido;
    private String func1;
    /**
     * Xml content is kept as one raw String; this class neither parses nor validates it.
     */
    private String xml;
    private BigDecimal valorliq;
    private String func2;
    private String comanda;
    private String responsavel;
    private BigDecimal debito;
    private BigDecimal credito;
    private BigDecimal vrva;
    //O cartão consiste em {debito} + {credito} + {vrva}

    public String getPlaca() {
        return placa;
    }

    public void setPlaca(String placa) {
        this.placa = placa;
    }

    public String getObservacaoCancelamento() {
        return observacaoCancelamento;
    }

    public void setObservacaoCancelamento(String observacaoCancelamento) {
        this.observacaoCancelamento = observacaoCancelamento;
    }

    public BigDecimal getDescontor() {
        return descontor;
    }

    public void setDescontor(BigDecimal descontor) {
        this.descontor = descontor;
    }

    public BigDecimal getAcrescimor() {
        return acrescimor;
    }

    public void setAcrescimor(BigDecimal acrescimor) {
        this.acrescimor = acrescimor;
    }

    public BigDecimal getValorBruto() {
        return valorBruto;
    }

    public void setValorBruto(BigDecimal valorBruto) {
        this.valorBruto = valorBruto;
    }

    public BigDecimal getMesa() {
        return mesa;
    }

    public void setMesa(BigDecimal mesa) {
        this.mesa = mesa;
    }

    public String getCliente() {
        return cliente;
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    /**
     * Returns null unless somarCartaDebitoCreditoVAVR has been called.
     */
    public BigDecimal getCartao() {
        return cartao;
    }

    /**
     * Adds vrva, debito and credito with BigDecimal.add, whose result scale is the larger of the
     * operands'; for example 5.00 + 10 + 20.5 gives 35.50. Any of the three left null throws
     * NullPointerException, and the sum is not refreshed when a component setter runs later, so
     * call this after all three setters.
     */
    public void somarCartaDebitoCreditoVAVR() {
        this.cartao = vrva.add(debito).add(credito);
    }

    public BigDecimal getDinheiro1() {
        return dinheiro1;
    }

    public void setDinheiro1(BigDecimal dinheiro1) {
        this.dinheiro1 = dinheiro1;
    }

    public BigDecimal getCrediario() {
        return crediario;
    }

    public void setCrediario(BigDecimal crediario) {
        this.crediario = crediario;
    }

    public BigDecimal getBanco() {
        return banco;
    }

    public void setBanco(BigDecimal banco) {
        this.banco = banco;
    }

    public String getDataHora() {
        return dataHora;
    }

    public void setDataHora(String dataHora) {
        this.dataHora = dataHora;
    }

    public String getVendedor() {
        return vendedor;
    }

    public void setVendedor(String vendedor) {
        this.vendedor = vendedor;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public BigDecimal getIdPedido() {
        return idPedido;
    }

    public void setIdPedido(BigDecimal idPedido) {
        this.idPedido = idPedido;
    }

    public String getFunc1() {
        return func1;
    }

    public void setFunc1(String func1) {
        this.func1 = func1;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    public BigDecimal getValorliq() {
        return valorliq;
    }

    public void setValorliq(BigDecimal valorliq) {
        this.valorliq = valorliq;
    }

    public String getFunc2() {
        return func2;
    }

    public void setFunc2(String func2) {
        this.func2 = func2;
    }

    public String getComanda() {
        return comanda;
    }

    public void setComanda(String comanda) {
        this.comanda = comanda;
    }

    public String getResponsavel() {
        return responsavel;
    }

    public void setResponsavel(String responsavel) {
        this.responsavel = responsavel;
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

    public BigDecimal getVrva() {
        return vrva;
    }

    public void setVrva(BigDecimal vrva) {
        this.vrva = vrva;
    }
}
