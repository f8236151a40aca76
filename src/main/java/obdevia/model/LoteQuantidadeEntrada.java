/*
 * Plain data holder for one product lot, with getters and setters only and no validation, so
 * callers keep the quantities and dates consistent. Both quantities start at BigDecimal.ZERO
 * rather than null, so a fresh instance can be summed or compared before any setter runs.
 */
package obdevia.model;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Lote de um produto (tbl_lote) com a quantidade de entrada e o saldo atual, e de onde veio:
 * nota fiscal, fornecedor, funcionário e última gravação. idLote 0 indica lote ainda não gravado.
 */
public class LoteQuantidadeEntrada {

    /**
     * Java initializes this to 0, and nothing here changes it until setIdLote runs.
     */
    private int idLote;
    private int idProduto;
    private String lote;
    /**
     * The zero default holds only until a setter runs; setters accept any value, including null.
     */
    private BigDecimal quantidadeInicial = BigDecimal.ZERO;
    /**
     * Nothing links this to quantidadeInicial: initial 10 with current 12 is accepted as is, so
     * any balance rule lives in the callers.
     */
    private BigDecimal quantidadeAtual = BigDecimal.ZERO;
    /**
     * Date-only values with no time zone; nothing checks that validade falls after fabricacao.
     */
    private LocalDate fabricacao;
    private LocalDate validade;
    /**
     * nota fiscal, fornecedor and funcionario are kept as text, not as numeric ids like idProduto.
     */
    private String notaFiscal;
    private String fornecedor;
    private String funcionario;
    /**
     * Null until setUltimaAtualizacao assigns it; the class never stamps the time itself.
     */
    private LocalDateTime ultimaAtualizacao;

    public int getIdLote() {
        return idLote;
    }

    public void setIdLote(int idLote) {
        this.idLote = idLote;
    }

    public int getIdProduto() {
        return idProduto;
    }

    public void setIdProduto(int idProduto) {
        this.idProduto = idProduto;
    }

    public String getLote() {
        return lote;
    }

    public void setLote(String lote) {
        this.lote = lote;
    }

    public BigDecimal getQuantidadeInicial() {
        return quantidadeInicial;
    }

    public void setQuantidadeInicial(BigDecimal quantidadeInicial) {
        this.quantidadeInicial = quantidadeInicial;
    }

    public BigDecimal getQuantidadeAtual() {
        return quantidadeAtual;
    }

    public void setQuantidadeAtual(BigDecimal quantidadeAtual) {
        this.quantidadeAtual = quantidadeAtual;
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
