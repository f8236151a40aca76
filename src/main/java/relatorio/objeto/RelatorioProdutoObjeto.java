/*
 * Holds a per-product report: the issuer, product codes and texts, sold quantity, total cost,
 * margin and revenue, two date strings, an employee text, an emission date and an int registro,
 * plus a list of DetalhesProdutoObjeto rows. The list is created with the object and only grows
 * through addDetalhesProdutoObjeto; every other field is set and read through plain accessors.
 */
package relatorio.objeto;

import java.math.BigDecimal;
import java.util.ArrayList;

public class RelatorioProdutoObjeto {
    private EmitObjeto emit;
    /**
     * Initialised at declaration, so adding details never needs a prior setup call; entries keep
     * insertion order and duplicates are allowed.
     */
    private ArrayList<DetalhesProdutoObjeto> listDetalhes = new ArrayList<DetalhesProdutoObjeto>();
    /**
     * Numeric amounts default to null here, unlike the zero defaults of the report models, so
     * callers must set them before doing arithmetic.
     */
    private BigDecimal quantVendida;
    private String codigoBarras;
    private String codigoProduto;
    private String produto;
    private String caracteristica;
    private BigDecimal custoTotal;
    private BigDecimal margem;
    private BigDecimal totalFaturado;
    private String data01;
    private String data02;
    private String funcionario;
    /**
     * The emission date is a String, held apart from data01 and data02 and never derived from
     * them.
     */
    private String dataEmissao;
    /**
     * Primitive int, so getRegistro returns 0 when never set.
     */
    private int registro;

    public String getFuncionario() {
        return funcionario;
    }

    public void setFuncionario(String funcionario) {
        this.funcionario = funcionario;
    }

    public String getDataEmissao() {
        return dataEmissao;
    }

    public void setDataEmissao(String dataEmissao) {
        this.dataEmissao = dataEmissao;
    }

    public int getRegistro() {
        return registro;
    }

    public void setRegistro(int registro) {
        this.registro = registro;
    }

    public BigDecimal getTotalFaturado() {
        return totalFaturado;
    }

    public void setTotalFaturado(BigDecimal totalFaturado) {
        this.totalFaturado = totalFaturado;
    }

    public BigDecimal getQuantVendida() {
        return quantVendida;
    }

    public void setQuantVendida(BigDecimal quantVendida) {
        this.quantVendida = quantVendida;
    }

    public String getCodigoBarras() {
        return codigoBarras;
    }

    public void setCodigoBarras(String codigoBarras) {
        this.codigoBarras = codigoBarras;
    }

    public String getCodigoProduto() {
        return codigoProduto;
    }

    public void setCodigoProduto(String codigoProduto) {
        this.codigoProduto = codigoProduto;
    }

    public String getProduto() {
        return produto;
    }

    public void setProduto(String produto) {
        this.produto = produto;
    }

    public String getCaracteristica() {
        return caracteristica;
    }

    public void setCaracteristica(String caracteristica) {
        this.caracteristica = caracteristica;
    }

    public BigDecimal getCustoTotal() {
        return custoTotal;
    }

    public void setCustoTotal(BigDecimal custoTotal) {
        this.custoTotal = custoTotal;
    }

    public BigDecimal getMargem() {
        return margem;
    }

    public void setMargem(BigDecimal margem) {
        this.margem = margem;
    }

    /**
     * Appends the given object as is, including null, since ArrayList accepts null elements.
     */
    public void addDetalhesProdutoObjeto(DetalhesProdutoObjeto detalhesProdutoObjeto) {
        listDetalhes.add(detalhesProdutoObjeto);
    }

    public EmitObjeto getEmit() {
        return emit;
    }

    public void setEmit(EmitObjeto emit) {
        this.emit = emit;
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
}
