/*
 * Mutable holder for one stock line: ids, product text, quantity and monetary amounts. It only
 * stores values. Nothing here multiplies quantidade by a price or derives comissao, precoTotal or
 * descontoReal, so those must be set already computed.
 */
package relatorio.model;

import java.math.BigDecimal;

public class RelatorioComissaoEstoqueObjeto {

    /**
     * A primitive long, so an unset idEstoque reads as 0 and cannot be told apart from a real id
     * of 0.
     */
    private long idEstoque;

    public long getIdEstoque() {
        return idEstoque;
    }

    public void setIdEstoque(long idEstoque) {
        this.idEstoque = idEstoque;
    }

    private String codigoBarra;

    /**
     * idPedido is an Integer and stays null until set, so unboxing it into an int before then
     * throws NullPointerException.
     */
    private Integer idPedido;
    private String codigoFabricante;

    private BigDecimal precoLiq = BigDecimal.ZERO;
    
    private String produto;
    private String caracteristicaProduto;

    /**
     * Unlike the other amounts, taxa has no initializer. It is null on a new instance, so
     * arithmetic on it needs a null check or a prior setTaxa.
     */
    private BigDecimal taxa;

    public BigDecimal getTaxa() {
        return taxa;
    }

    public void setTaxa(BigDecimal taxa) {
        this.taxa = taxa;
    }

    public BigDecimal getPrecoLiq() {
        return precoLiq;
    }

    public void setPrecoLiq(BigDecimal precoLiquido) {
        this.precoLiq = precoLiquido;
    }

    public Integer getIdPedido() {
        return idPedido;
    }

    public void setIdPedido(Integer idPedido) {
        this.idPedido = idPedido;
    }

    private BigDecimal comissao = BigDecimal.ZERO;

    public BigDecimal getComissao() {
        return comissao;
    }

    public void setComissao(BigDecimal comissao) {
        this.comissao = comissao;
    }


    public String getCodigoBarra() {
        return codigoBarra;
    }

    public void setCodigoBarra(String codigoBarra) {
        this.codigoBarra = codigoBarra;
    }

    public String getCodigoFabricante() {
        return codigoFabricante;
    }

    public void setCodigoFabricante(String codigoFabricante) {
        this.codigoFabricante = codigoFabricante;
    }

    public String getProduto() {
        return produto;
    }

    public void setProduto(String grupoProduto) {
        this.produto = grupoProduto;
    }

    public String getCaracteristicaProduto() {
        return caracteristicaProduto;
    }

    public void setCaracteristicaProduto(String caracteristicaProduto) {
        this.caracteristicaProduto = caracteristicaProduto;
    }
    
    /**
     * Stored as given. No method here checks it against quantidade times precoLiq or against
     * descontoReal.
     */
    private BigDecimal precoTotal = BigDecimal.ZERO;

    public BigDecimal getPrecoTotal() {
        return precoTotal;
    }

    public void setPrecoTotal(BigDecimal precoTotal) {
        this.precoTotal = precoTotal;
    }

    private BigDecimal descontoReal = BigDecimal.ZERO;

    public BigDecimal getDescontoReal() {
        return descontoReal;
    }

    public void setDescontoReal(BigDecimal descontoReal) {
        this.descontoReal = descontoReal;
    }
    /**
     * Quantity is a BigDecimal, so fractional amounts such as 1.5 are kept exactly. Like most
     * amounts here, it starts at zero.
     */
    private BigDecimal quantidade = BigDecimal.ZERO;

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

    
    
}
