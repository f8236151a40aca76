/*
 * Mutable holder for one stock movement row. The screen and MovimentacaoExportService read it
 * through its getters, and ConflitoEstornoLorlanexException reads it to decide whether an estorno
 * can be reverted. Apart from getPedidoNotaFiscal every member just stores or returns one field;
 * boxed fields stay null when unset and primitives default to 0 or false.
 */
package lorlanex.movimentacaoLorlanex.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Movimento de medicamento ou insumo controlado no período LORLANEX: entrada por nota fiscal, saída por
 * venda, perda ou estorno, com o produto, o lote e as referências da origem.
 */
public class MovimentacaoLorlanexObj {

    /**
     * Compared case-insensitively with ESTORNO in ConflitoEstornoLorlanexException and shown as
     * the Movimento column of the export.
     */
    private String status;
    private String tipo;
    private String classeTerapeutica;
    private int idProduto;
    private String produto;
    private String codigoProduto;
    private String codigoBarras;
    private String unidadeComercial;
    private String lote;
    /**
     * Unlike idLote in the inventory row this is a primitive int, so a movement without a lot
     * reads as 0, never null.
     */
    private int idLote;
    /**
     * The export writes it as a number in the spreadsheet and as plain text in the PDF; null gives
     * an empty cell.
     */
    private BigDecimal quantidade;
    private String cnpjFornecedor;
    /**
     * Exports show it as dd/MM/yyyy HH:mm, so seconds are dropped; null gives an empty cell.
     */
    private LocalDateTime dataCadastro;
    private String pedido;
    /**
     * Readable only through getPedidoNotaFiscal, since it has no getter of its own.
     */
    private String numeroNotaFiscal;
    private String idEntrada;
    private String idLorlanex;
    /**
     * Must be greater than 0 for an estorno to be revertible.
     */
    private int idEstoque;
    /**
     * Boxed, so null means no loss reason was recorded; this class gives the code no meaning.
     */
    private Integer motivoPerda;
    private String referenciaEstorno;
    private String operacaoEstornada;
    /**
     * Boxed so null can mark that no origin stock id is known; a reversal also needs it above 0.
     */
    private Integer idEstoqueOrigemEstorno;
    private LocalDateTime dataMovimentoOriginal;
    /**
     * false by default, and the reversal check requires it to be true.
     */
    private boolean movimentoOriginalEmPeriodoEnviado;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public int getIdProduto() {
        return idProduto;
    }

    public void setIdProduto(int idProduto) {
        this.idProduto = idProduto;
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

    public int getIdLote() {
        return idLote;
    }

    public void setIdLote(int idLote) {
        this.idLote = idLote;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

    public String getCnpjFornecedor() {
        return cnpjFornecedor;
    }

    public void setCnpjFornecedor(String cnpjFornecedor) {
        this.cnpjFornecedor = cnpjFornecedor;
    }

    public LocalDateTime getDataCadastro() {
        return dataCadastro;
    }

    public void setDataCadastro(LocalDateTime dataCadastro) {
        this.dataCadastro = dataCadastro;
    }

    public String getPedido() {
        return pedido;
    }

    public void setPedido(String pedido) {
        this.pedido = pedido;
    }

    /** Coluna "Pedido / NF": o número da nota fiscal de uma entrada, ou o pedido de uma saída. */
    public String getPedidoNotaFiscal() {
        // Any non-null note number wins, even an empty string. With numeroNotaFiscal "1234" and
        // pedido "55" the result is "1234", with a null note number it is "55", and with "" it is
        // "", which hides the order.
        return numeroNotaFiscal != null ? numeroNotaFiscal : pedido;
    }

    public void setNumeroNotaFiscal(String numeroNotaFiscal) {
        this.numeroNotaFiscal = numeroNotaFiscal;
    }

    public String getIdEntrada() {
        return idEntrada;
    }

    public void setIdEntrada(String idEntrada) {
        this.idEntrada = idEntrada;
    }

    public String getIdLorlanex() {
        return idLorlanex;
    }

    public void setIdLorlanex(String idLorlanex) {
        this.idLorlanex = idLorlanex;
    }

    public int getIdEstoque() {
        return idEstoque;
    }

    public void setIdEstoque(int idEstoque) {
        this.idEstoque = idEstoque;
    }

    public Integer getMotivoPerda() {
        return motivoPerda;
    }

    public void setMotivoPerda(Integer motivoPerda) {
        this.motivoPerda = motivoPerda;
    }

    public String getReferenciaEstorno() {
        return referenciaEstorno;
    }

    public void setReferenciaEstorno(String referenciaEstorno) {
        this.referenciaEstorno = referenciaEstorno;
    }

    public String getOperacaoEstornada() {
        return operacaoEstornada;
    }

    public void setOperacaoEstornada(String operacaoEstornada) {
        this.operacaoEstornada = operacaoEstornada;
    }

    public Integer getIdEstoqueOrigemEstorno() {
        return idEstoqueOrigemEstorno;
    }

    public void setIdEstoqueOrigemEstorno(Integer idEstoqueOrigemEstorno) {
        this.idEstoqueOrigemEstorno = idEstoqueOrigemEstorno;
    }

    public LocalDateTime getDataMovimentoOriginal() {
        return dataMovimentoOriginal;
    }

    public void setDataMovimentoOriginal(LocalDateTime dataMovimentoOriginal) {
        this.dataMovimentoOriginal = dataMovimentoOriginal;
    }

    public boolean isMovimentoOriginalEmPeriodoEnviado() {
        return movimentoOriginalEmPeriodoEnviado;
    }

    public void setMovimentoOriginalEmPeriodoEnviado(boolean movimentoOriginalEmPeriodoEnviado) {
        this.movimentoOriginalEmPeriodoEnviado = movimentoOriginalEmPeriodoEnviado;
    }
}
