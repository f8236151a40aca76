/*
 * Holds one line of a defective-product write-off: product identity, price and cost, quantity,
 * batch text, the LORLANEX record and its loss reason. It is a mutable bean with no logic. Each
 * getter returns exactly what its setter stored, so nothing is computed, checked or converted
 * here. The int ids stay 0 and the object fields stay null until something sets them.
 */
package operacional.prodDefeituoso.model;

import java.math.BigDecimal;

/**
 * Item da baixa de produto defeituoso (perda), com o lote escolhido e o motivo informado ao LORLANEX.
 */
public class BaixarProdDefeituosoModel {

    /**
     * Free text. Nothing in this class ties it to idProduto or codProduto.
     */
    private String codigo;
    private int idProduto;
    private String codProduto;
    private String codBarras;
    private String produto;
    /**
     * Stock is held as text, so no numeric checks happen on it here.
     */
    private String estoque;
    private BigDecimal preco;
    private BigDecimal custo;
    /**
     * Not derived from custo and quantidade in this class. Whoever fills the bean must keep the
     * three values consistent, for example custo 2.50 and quantidade 4 giving 10.00.
     */
    private BigDecimal custoTotal;
    private BigDecimal quantidade;
    private String lote;
    /**
     * The expiry date is kept as text, unlike LoteModel, which holds a LocalDate. No date parsing
     * or checking happens on this value.
     */
    private String validade;
    private String ocorrencia;
    /**
     * 0 until set, as for every int id in this bean.
     */
    private int idLorlanex;
    /**
     * Null until set. Nothing here requires it before the item is used.
     */
    private MotivoPerdaLorlanex motivoPerdaLorlanex;
    /**
     * The batch picked by the user and the batch recorded by the trigger are separate fields. This
     * class never copies one into the other, and both stay 0 until set.
     */
    private int idLoteEscolhidoUsuario;
    private int idLoteBaixadoPeloGatilho;

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public int getIdProduto() {
        return idProduto;
    }

    public void setIdProduto(int idProduto) {
        this.idProduto = idProduto;
    }

    public String getCodProduto() {
        return codProduto;
    }

    public void setCodProduto(String codProduto) {
        this.codProduto = codProduto;
    }

    public String getCodBarras() {
        return codBarras;
    }

    public void setCodBarras(String codBarras) {
        this.codBarras = codBarras;
    }

    public String getProduto() {
        return produto;
    }

    public void setProduto(String produto) {
        this.produto = produto;
    }

    public String getEstoque() {
        return estoque;
    }

    public void setEstoque(String estoque) {
        this.estoque = estoque;
    }

    public BigDecimal getPreco() {
        return preco;
    }

    public void setPreco(BigDecimal preco) {
        this.preco = preco;
    }

    public BigDecimal getCusto() {
        return custo;
    }

    public void setCusto(BigDecimal custo) {
        this.custo = custo;
    }

    public BigDecimal getCustoTotal() {
        return custoTotal;
    }

    public void setCustoTotal(BigDecimal custoTotal) {
        this.custoTotal = custoTotal;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

    public String getLote() {
        return lote;
    }

    public void setLote(String lote) {
        this.lote = lote;
    }

    public String getValidade() {
        return validade;
    }

    public void setValidade(String validade) {
        this.validade = validade;
    }

    public String getOcorrencia() {
        return ocorrencia;
    }

    public void setOcorrencia(String ocorrencia) {
        this.ocorrencia = ocorrencia;
    }

    public int getIdLorlanex() {
        return idLorlanex;
    }

    public void setIdLorlanex(int idLorlanex) {
        this.idLorlanex = idLorlanex;
    }

    public MotivoPerdaLorlanex getMotivoPerdaLorlanex() {
        return motivoPerdaLorlanex;
    }

    public void setMotivoPerdaLorlanex(MotivoPerdaLorlanex motivoPerdaLorlanex) {
        this.motivoPerdaLorlanex = motivoPerdaLorlanex;
    }

    public int getIdLoteEscolhidoUsuario() {
        return idLoteEscolhidoUsuario;
    }

    public void setIdLoteEscolhidoUsuario(int idLoteEscolhidoUsuario) {
        this.idLoteEscolhidoUsuario = idLoteEscolhidoUsuario;
    }

    public int getIdLoteBaixadoPeloGatilho() {
        return idLoteBaixadoPeloGatilho;
    }

    public void setIdLoteBaixadoPeloGatilho(int idLoteBaixadoPeloGatilho) {
        this.idLoteBaixadoPeloGatilho = idLoteBaixadoPeloGatilho;
    }
}
