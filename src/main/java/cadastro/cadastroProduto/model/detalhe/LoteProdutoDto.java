/*
 * Carries one product lot's data from the query that lists a product's lots to the product detail
 * view. It has no logic beyond getters and setters. Quantities are BigDecimal, so fractional stock
 * keeps its exact scale. Supplier, employee and invoice arrive as display text, not ids.
 */
package cadastro.cadastroProduto.model.detalhe;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Lote ativo de um produto, mostrado no detalhe do cadastro.
 */
public class LoteProdutoDto {

    /**
     * Defaults to 0 until set. The reference fields stay null until set, so a view must handle
     * missing values.
     */
    private int id;
    private String lote;
    /**
     * Quantity when the lot was created; quantAtual below holds what remains. Nothing here checks
     * that quantAtual stays at or under it.
     */
    private BigDecimal quantInicial;
    private BigDecimal quantAtual;
    /**
     * Dates without a time of day; only ultimaAtualizacao below also keeps the time.
     */
    private LocalDate fabricacao;
    private LocalDate validade;
    private String notaFiscal;
    private String fornecedor;
    private String funcionario;
    private LocalDateTime ultimaAtualizacao;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLote() {
        return lote;
    }

    public void setLote(String lote) {
        this.lote = lote;
    }

    public BigDecimal getQuantInicial() {
        return quantInicial;
    }

    public void setQuantInicial(BigDecimal quantInicial) {
        this.quantInicial = quantInicial;
    }

    public BigDecimal getQuantAtual() {
        return quantAtual;
    }

    public void setQuantAtual(BigDecimal quantAtual) {
        this.quantAtual = quantAtual;
    }

    public LocalDate getFabricacao() {
        return fabricacao;
    }

    public void setFabricacao(LocalDate fabricacao) {
        this.fabricacao = fabricacao;
    }

    public LocalDate getValidade() {
        return validade;
    }

    public void setValidade(LocalDate validade) {
        this.validade = validade;
    }

    public String getNotaFiscal() {
        return notaFiscal;
    }

    public void setNotaFiscal(String notaFiscal) {
        this.notaFiscal = notaFiscal;
    }

    public String getFornecedor() {
        return fornecedor;
    }

    public void setFornecedor(String fornecedor) {
        this.fornecedor = fornecedor;
    }

    public String getFuncionario() {
        return funcionario;
    }

    public void setFuncionario(String funcionario) {
        this.funcionario = funcionario;
    }

    public LocalDateTime getUltimaAtualizacao() {
        return ultimaAtualizacao;
    }

    public void setUltimaAtualizacao(LocalDateTime ultimaAtualizacao) {
        this.ultimaAtualizacao = ultimaAtualizacao;
    }
}
