/*
 * A mutable bean for one panel row that the DAO fills and diagnosticar annotates. The four
 * BigDecimal fields start at ZERO, and their setters turn null into ZERO, so the service can call
 * signum and compareTo on them without null checks. Dates and strings may stay null. situacao and
 * detalhes stay null until RelatorioLoteAnaliseService.diagnosticar writes them, and the service's
 * filter and summary read detalhes afterwards.
 */
package relatorio.lotesvalidade.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Uma linha de produto/lote do painel.
 * As inconsistências ficam em detalhes, separadas da situação por datas.
 */
public class RelatorioLoteAnaliseObjeto {
    private int idProduto;
    private String codigoBarra;
    private String grupoProduto;
    private String categoria;
    /**
     * Kept as text here, while SolicitacaoSaneamentoLote holds the lot id as Integer; possuiLote
     * treats null or blank as no lot.
     */
    private String idLote;
    private String lote;
    /**
     * Read by diagnosticar as the lot's initial quantity; the balance in quant may not exceed it.
     */
    private BigDecimal quantidade = BigDecimal.ZERO;
    private LocalDateTime fabricacao;
    private LocalDateTime validade;
    /**
     * Read by diagnosticar as the lot's current balance.
     */
    private BigDecimal quant = BigDecimal.ZERO;
    /**
     * Product-wide stock; when controlaLote is 1 it must equal totalLotesAtivos or the row is
     * flagged.
     */
    private BigDecimal estoqueGlobal = BigDecimal.ZERO;
    private BigDecimal totalLotesAtivos = BigDecimal.ZERO;
    /**
     * The service only ever compares controlaLote and statusLote with 1; any other value turns the
     * lot checks off.
     */
    private int controlaLote;
    private int statusLote;
    private String fornecedor;
    private String notaFiscal;
    /**
     * Holds the expiry band label, prefixed with "Inconsistente - " when detalhes is non-empty.
     */
    private String situacao;
    /**
     * After diagnosticar this is never null: problems joined with "; ", or an empty string when
     * there are none.
     */
    private String detalhes;

    public int getIdProduto() {
        return idProduto;
    }

    public void setIdProduto(int idProduto) {
        this.idProduto = idProduto;
    }

    public LocalDateTime getValidade() {
        return validade;
    }

    public void setValidade(LocalDateTime validade) {
        this.validade = validade;
    }

    public String getCodigoBarra() {
        return codigoBarra;
    }

    public void setCodigoBarra(String codigoBarra) {
        this.codigoBarra = codigoBarra;
    }

    public String getGrupoProduto() {
        return grupoProduto;
    }

    public void setGrupoProduto(String grupoProduto) {
        this.grupoProduto = grupoProduto;
    }

    public String getCategoria() {
        return categoria;
    }

    public void setCategoria(String categoria) {
        this.categoria = categoria;
    }

    public String getIdLote() {
        return idLote;
    }

    public void setIdLote(String idLote) {
        this.idLote = idLote;
    }

    public String getLote() {
        return lote;
    }

    public void setLote(String lote) {
        this.lote = lote;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        // Null becomes ZERO, so getQuantidade never returns null.
        this.quantidade = quantidade == null ? BigDecimal.ZERO : quantidade;
    }

    public LocalDateTime getFabricacao() {
        return fabricacao;
    }

    public void setFabricacao(LocalDateTime fabricacao) {
        this.fabricacao = fabricacao;
    }

    public BigDecimal getQuant() {
        return quant;
    }

    public void setQuant(BigDecimal quant) {
        this.quant = quant == null ? BigDecimal.ZERO : quant;
    }

    public BigDecimal getEstoqueGlobal() {
        return estoqueGlobal;
    }

    public void setEstoqueGlobal(BigDecimal estoqueGlobal) {
        this.estoqueGlobal = estoqueGlobal == null ? BigDecimal.ZERO : estoqueGlobal;
    }

    public BigDecimal getTotalLotesAtivos() {
        return totalLotesAtivos;
    }

    public void setTotalLotesAtivos(BigDecimal totalLotesAtivos) {
        this.totalLotesAtivos = totalLotesAtivos == null ? BigDecimal.ZERO : totalLotesAtivos;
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

    public String getFornecedor() {
        return fornecedor;
    }

    public void setFornecedor(String fornecedor) {
        this.fornecedor = fornecedor;
    }

    public String getNotaFiscal() {
        return notaFiscal;
    }

    public void setNotaFiscal(String notaFiscal) {
        this.notaFiscal = notaFiscal;
    }

    public String getSituacao() {
        return situacao;
    }

    public void setSituacao(String situacao) {
        this.situacao = situacao;
    }

    public String getDetalhes() {
        return detalhes;
    }

    public void setDetalhes(String detalhes) {
        this.detalhes = detalhes;
    }

    /**
     * A blank id such as "  " counts as no lot, so resumir leaves the row out of every lot count.
     */
    public boolean possuiLote() {
        return idLote != null && !idLote.isBlank();
    }
}
