/*
 * Mutable bean for one row of the commission report that computes nothing itself: each setter
 * keeps the given value and each getter returns it. Amounts are BigDecimal, so exact decimal
 * values pass through unrounded. Any field left unset reads null, except idPedido, which reads 0.
 */
package relatorio.model;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Linha do relatório de comissões: o resumo de um vendedor ou um pedido com o valor e a comissão calculados dos itens.
 */
public class RelatorioComissaoPedidoObjeto {
    private String nome;
    /**
     * valorBruto, the payment-form amounts, acresc, desc, valor and comissao are all filled by the
     * caller. This class never checks that they add up, so changing one leaves the others as they
     * were.
     */
    private BigDecimal valorBruto;
    private BigDecimal dinheiro;
    private BigDecimal cartao;
    private BigDecimal cheque;
    private BigDecimal pospago;
    private BigDecimal acresc;
    private BigDecimal desc;
    private BigDecimal valor;
    private BigDecimal comissao;
    private int idPedido;
    private String cliente;
    private String cpf;
    /**
     * dataHora is a java.sql.Timestamp, which is mutable and carries nanosecond precision. The
     * getter hands back the same instance that was set.
     */
    private Timestamp dataHora;

    //GETTERS e SETTERS
    public String getNome() {return nome;}

    public void setNome(String nome) {this.nome = nome;}

    public BigDecimal getValorBruto() {return valorBruto;}

    public void setValorBruto(BigDecimal valorBruto) {this.valorBruto = valorBruto;}

    public BigDecimal getDinheiro() {return dinheiro;}

    public void setDinheiro(BigDecimal dinheiro) {this.dinheiro = dinheiro;}

    public BigDecimal getCartao() {return cartao;}

    public void setCartao(BigDecimal cartao) {this.cartao = cartao;}

    public BigDecimal getCheque() {return cheque;}

    public void setCheque(BigDecimal cheque) {this.cheque = cheque;}

    public BigDecimal getPospago() {return pospago;}

    public void setPospago(BigDecimal pospago) {this.pospago = pospago;}

    public BigDecimal getAcresc() {return acresc;}

    public void setAcresc(BigDecimal acresc) {this.acresc = acresc;}

    public BigDecimal getDesc() {return desc;}

    public void setDesc(BigDecimal desc) {this.desc = desc;}

    public BigDecimal getValor() {return valor;}

    public void setValor(BigDecimal valor) {this.valor = valor;}

    public BigDecimal getComissao() {return comissao;}

    public void setComissao(BigDecimal comissao) {this.comissao = comissao;}

    public int getIdPedido() {return idPedido;}

    public void setIdPedido(int idPedido) {this.idPedido = idPedido;}

    public String getCliente() {return cliente;}

    public void setCliente(String cliente) {this.cliente = cliente;}

    public String getCpf() {return cpf;}

    public void setCpf(String cpf) {this.cpf = cpf;}

    public Timestamp getDataHora() {return dataHora;}

    public void setDataHora(Timestamp dataHora) {this.dataHora = dataHora;}
}
