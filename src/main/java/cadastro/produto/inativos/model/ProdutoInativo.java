/*
 * Plain data holder for one inactivated product row: codes, name, characteristic, cost, quantity
 * and price, two timestamps and an employee name. It has no logic. Every field stays null, or 0
 * for idProduto, until its setter runs, and getters return the stored references unchanged.
 */
package cadastro.produto.inativos.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Produto inativado, listado na tela de cadastros inativos.
 */
public class ProdutoInativo {

    /**
     * A primitive int, so a record that was never filled reads as 0 rather than null.
     */
    private int idProduto;
    private String codBarra;
    private String codigoProduto;
    private String nome;
    private String caracteristica;
    /**
     * Cost, quantity and price are BigDecimal, so quantities can be fractional. A getter can still
     * return null when its setter was never called.
     */
    private BigDecimal custo;
    private BigDecimal quant;
    private BigDecimal preco;
    /**
     * datahora and excluido are two separate timestamps. excluido holds a date and time rather
     * than a true/false flag.
     */
    private LocalDateTime datahora;
    private LocalDateTime excluido;
    /**
     * The employee is kept as a plain string, not as a numeric id.
     */
    private String funcionario;

    public int getIdProduto() {
        return idProduto;
    }

    public void setIdProduto(int idProduto) {
        this.idProduto = idProduto;
    }

    public String getCodBarra() {
        return codBarra;
    }

    public void setCodBarra(String codBarra) {
        this.codBarra = codBarra;
    }

    public String getCodigoProduto() {
        return codigoProduto;
    }

    public void setCodigoProduto(String codigoProduto) {
        this.codigoProduto = codigoProduto;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCaracteristica() {
        return caracteristica;
    }

    public void setCaracteristica(String caracteristica) {
        this.caracteristica = caracteristica;
    }

    public BigDecimal getCusto() {
        return custo;
    }

    public void setCusto(BigDecimal custo) {
        this.custo = custo;
    }

    public BigDecimal getQuant() {
        return quant;
    }

    public void setQuant(BigDecimal quant) {
        this.quant = quant;
    }

    public BigDecimal getPreco() {
        return preco;
    }

    public void setPreco(BigDecimal preco) {
        this.preco = preco;
    }

    public LocalDateTime getDatahora() {
        return datahora;
    }

    public void setDatahora(LocalDateTime datahora) {
        this.datahora = datahora;
    }

    public LocalDateTime getExcluido() {
        return excluido;
    }

    public void setExcluido(LocalDateTime excluido) {
        this.excluido = excluido;
    }

    public String getFuncionario() {
        return funcionario;
    }

    public void setFuncionario(String funcionario) {
        this.funcionario = funcionario;
    }
}
