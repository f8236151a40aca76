/*
 * Bean for one returned product line in the reversal report. It holds the return, the product
 * codes and quantity, the reversed value and the order. It also holds the return's status and
 * refund type and, when set, the cancellation time and reason. The accessors store and return
 * values as given, with no validation.
 */
package relatorio.estornoprodutovendido.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Produto vendido e estornado numa devolução, com a situação e o eventual cancelamento da devolução.
 */
public class RelatorioEstornoProdutoVendidoObjeto {
    /**
     * This is a primitive int, so an unset return id reads as 0.
     */
    private int idDevolucao;
    private BigDecimal quantidade;
    private String codigoFabricante;
    private String codigoBarra;
    private String grupoProduto;
    private String caracteristicaProduto;
    /**
     * valorEstorno is stored as set and is not computed from quantidade.
     */
    private BigDecimal valorEstorno;
    /**
     * The order id is text here, unlike the integer idDevolucao, so comparing it with numeric ids
     * needs conversion.
     */
    private String idPedido;
    /**
     * The field is named horaData, and its accessors use that same word order.
     */
    private LocalDateTime horaData;
    private String nome;
    private String justificativa;
    /**
     * situacao is free text, and no set of allowed values is enforced here.
     */
    private String situacao;
    /**
     * tipoRessarcimento is also plain text with no checked values.
     */
    private String tipoRessarcimento;
    /**
     * The cancellation fields stay null until set. Nothing here ties them to situacao.
     */
    private LocalDateTime dataHoraCancelamento;
    private String justificativaCancelamento;

    //GETTERS e SETTERS
    public int getIdDevolucao() {return idDevolucao;}

    public void setIdDevolucao(int idDevolucao) {this.idDevolucao = idDevolucao;}

    public BigDecimal getQuantidade() {return quantidade;}

    public void setQuantidade(BigDecimal quantidade) {this.quantidade = quantidade;}

    public String getCodigoFabricante() {return codigoFabricante;}

    public void setCodigoFabricante(String codigoFabricante) {this.codigoFabricante = codigoFabricante;}

    public String getCodigoBarra() {return codigoBarra;}

    public void setCodigoBarra(String codigoBarra) {this.codigoBarra = codigoBarra;}

    public String getGrupoProduto() {return grupoProduto;}

    public void setGrupoProduto(String grupoProduto) {this.grupoProduto = grupoProduto;}

    public String getCaracteristicaProduto() {return caracteristicaProduto;}

    public void setCaracteristicaProduto(String caracteristicaProduto) {this.caracteristicaProduto = caracteristicaProduto;}

    public BigDecimal getValorEstorno() {return valorEstorno;}

    public void setValorEstorno(BigDecimal valorEstorno) {this.valorEstorno = valorEstorno;}

    public String getIdPedido() {return idPedido;}

    public void setIdPedido(String idPedido) {this.idPedido = idPedido;}

    public LocalDateTime getHoraData() {return horaData;}

    public void setHoraData(LocalDateTime horaData) {this.horaData = horaData;}

    public String getNome() {return nome;}

    public void setNome(String nome) {this.nome = nome;}

    public String getJustificativa() {return justificativa;}

    public void setJustificativa(String justificativa) {this.justificativa = justificativa;}

    public String getSituacao() {return situacao;}

    public void setSituacao(String situacao) {this.situacao = situacao;}

    public String getTipoRessarcimento() {return tipoRessarcimento;}

    public void setTipoRessarcimento(String tipoRessarcimento) {this.tipoRessarcimento = tipoRessarcimento;}

    public LocalDateTime getDataHoraCancelamento() {return dataHoraCancelamento;}

    public void setDataHoraCancelamento(LocalDateTime dataHoraCancelamento) {this.dataHoraCancelamento = dataHoraCancelamento;}

    public String getJustificativaCancelamento() {return justificativaCancelamento;}

    public void setJustificativaCancelamento(String justificativaCancelamento) {this.justificativaCancelamento = justificativaCancelamento;}
}
