/*
 * Mutable holder for one inventory row, filled through setters and read through getters, with no
 * logic of its own. Reference fields and the BigDecimal balances stay null until set, while the
 * int fields default to 0. A row built without a given int column therefore cannot be told apart
 * from one whose value is 0.
 */
package lorlanex.inventarioLorlanex.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Linha do inventário LORLANEX: um lote ativo (ou o produto sem lote) de medicamento ou insumo
 * controlado, com os saldos usados no diagnóstico de divergência. idLote null indica produto sem lote.
 */
public class InventarioLorlanexObj {

    /**
     * Primitive, so a row always has a product id, 0 when never set.
     */
    private int idProduto;
    /**
     * Boxed so it can hold null for a product without lots; unboxing it into an int throws
     * NullPointerException in that case.
     */
    private Integer idLote;
    private String tipo;
    private String classeTerapeutica;
    private String produto;
    /**
     * codigoProduto and codigoBarras are separate strings, and nothing here checks the format of
     * either.
     */
    private String codigoProduto;
    private String codigoBarras;
    private String unidadeComercial;
    private String lote;
    /**
     * The four balances are BigDecimal, so compare them with compareTo: equals also compares scale
     * and treats 1.0 and 1.00 as different.
     */
    private BigDecimal quantidade;
    private BigDecimal quantidadeInicial;
    private BigDecimal estoqueGlobal;
    private BigDecimal totalLotesAtivos;
    /**
     * Stored as plain ints copied in by the caller; this class gives their values no meaning and
     * checks no range.
     */
    private int controlaLote;
    private int statusLote;
    private String cnpjFornecedor;
    private LocalDateTime dataCadastro;
    /**
     * LocalDateTime carries no time zone, so these dates hold whatever local time the loader
     * supplied.
     */
    private LocalDateTime fabricacao;
    private LocalDateTime validade;
    /**
     * Text result of the divergence check, set from outside and null until then.
     */
    private String diagnostico;

    public int getIdProduto() {
        return idProduto;
    }

    public void setIdProduto(int idProduto) {
        this.idProduto = idProduto;
    }

    public Integer getIdLote() {
        return idLote;
    }

    public void setIdLote(Integer idLote) {
        this.idLote = idLote;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getClasseTerapeutica() {
        return classeTerapeutica;
    }

    public void setClasseTerapeutica(String classeTerapeutica) {
        this.classeTerapeutica = classeTerapeutica;
    }

    public String getProduto() {
        return produto;
    }

    public void setProduto(String produto) {
        this.produto = produto;
    }

    public String getCodigoProduto() {
        return codigoProduto;
    }

    public void setCodigoProduto(String codigoProduto) {
        this.codigoProduto = codigoProduto;
    }

    public String getCodigoBarras() {
        return codigoBarras;
    }

    public void setCodigoBarras(String codigoBarras) {
        this.codigoBarras = codigoBarras;
    }

    public String getUnidadeComercial() {
        return unidadeComercial;
    }

    public void setUnidadeComercial(String unidadeComercial) {
        this.unidadeComercial = unidadeComercial;
    }

    public String getLote() {
        return lote;
    }

    public void setLote(String lote) {
        this.lote = lote;
    }

    /**
     * May return null when no quantity was set.
     */
    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

    public BigDecimal getQuantidadeInicial() {
        return quantidadeInicial;
    }

    public void setQuantidadeInicial(BigDecimal quantidadeInicial) {
        this.quantidadeInicial = quantidadeInicial;
    }

    public BigDecimal getEstoqueGlobal() {
        return estoqueGlobal;
    }

    public void setEstoqueGlobal(BigDecimal estoqueGlobal) {
        this.estoqueGlobal = estoqueGlobal;
    }

    public BigDecimal getTotalLotesAtivos() {
        return totalLotesAtivos;
    }

    public void setTotalLotesAtivos(BigDecimal totalLotesAtivos) {
        this.totalLotesAtivos = totalLotesAtivos;
    }

    public int getControlaLote() {
        return controlaLote;
    }

    public void setControlaLote(int controlaLote) {
        this.controlaLote = controlaLote;
    }

    public int getStatusLote() {
        return statusLote;
    }

    public void setStatusLote(int statusLote) {
        this.statusLote = statusLote;
    }

    public String getCnpjFornecedor() {
        return cnpjFornecedor;
    }

    public void setCnpjFornecedor(String cnpjFornecedor) {
        this.cnpjFornecedor = cnpjFornecedor;
    }

    public void setDataCadastro(LocalDateTime dataCadastro) {
        this.dataCadastro = dataCadastro;
    }

    public LocalDateTime getFabricacao() {
        return fabricacao;
    }

    public void setFabricacao(LocalDateTime fabricacao) {
        this.fabricacao = fabricacao;
    }

    public LocalDateTime getValidade() {
        return validade;
    }

    public void setValidade(LocalDateTime validade) {
        this.validade = validade;
    }

    public String getDiagnostico() {
        return diagnostico;
    }

    public void setDiagnostico(String diagnostico) {
        this.diagnostico = diagnostico;
    }
}
