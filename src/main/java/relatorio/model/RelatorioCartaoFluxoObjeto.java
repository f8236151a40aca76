/*
 * Mutable holder for one entry: text identifiers for the entry and for the records it points to,
 * two dates, a timestamp and three monetary amounts. It only stores values and computes or checks
 * nothing, so any relation between valor, taxa and valorLiquido is up to the code that fills it.
 * RelatorioCartaoTotalObjeto keeps instances of it in listaClientes.
 */
package relatorio.model;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

public class RelatorioCartaoFluxoObjeto {

    /**
     * Every identifier is a String, so no numeric format is checked and ids compare as text.
     */
    private String forma; 

    private String idFluxoCartao;

    private LocalDate vencimento;

    /**
     * These accessors use fields declared further down. Java resolves fields across the whole
     * class, so moving the declarations does not change behavior.
     */
    public LocalDate getVencimento() {
        return vencimento;
    }

    public void setVencimento(LocalDate vencimento) {
        this.vencimento = vencimento;
    }

    public LocalDate getLancamento() {
        return lancamento;
    }

    public void setLancamento(LocalDate lancamento) {
        this.lancamento = lancamento;
    }

    public LocalDateTime getDataHora() {
        return dataHora;
    }

    public void setDataHora(LocalDateTime dataHora) {
        this.dataHora = dataHora;
    }

    private String grupo;
    private LocalDate lancamento;
    private String idPedido;

    private String idOs;

    private String idDuplicata;

    private LocalDateTime dataHora;

    public String getForma() {
        return forma;
    }

    public void setForma(String forma) {
        this.forma = forma;
    }

    public String getIdFluxoCartao() {
        return idFluxoCartao;
    }

    public void setIdFluxoCartao(String idFluxoCartao) {
        this.idFluxoCartao = idFluxoCartao;
    }

    public String getGrupo() {
        return grupo;
    }

    public void setGrupo(String grupo) {
        this.grupo = grupo;
    }

    public String getIdPedido() {
        return idPedido;
    }

    public void setIdPedido(String idPedido) {
        this.idPedido = idPedido;
    }

    public String getIdOs() {
        return idOs;
    }

    public void setIdOs(String idOs) {
        this.idOs = idOs;
    }

    public String getIdDuplicata() {
        return idDuplicata;
    }

    public void setIdDuplicata(String idDuplicata) {
        this.idDuplicata = idDuplicata;
    }

    /**
     * The amounts start at BigDecimal.ZERO so a fresh instance can be summed without null checks.
     * The setters store any argument unchanged, so passing null removes that default.
     */
    private BigDecimal taxa = BigDecimal.ZERO;

    private BigDecimal valorLiquido = BigDecimal.ZERO;
    
    private BigDecimal valor = BigDecimal.ZERO;
    

    public BigDecimal getTaxa() {
        return taxa;
    }

    public void setTaxa(BigDecimal taxa) {
        this.taxa = taxa;
    }

    public BigDecimal getValorLiquido() {
        return valorLiquido;
    }

    public void setValorLiquido(BigDecimal valorLiquido) {
        this.valorLiquido = valorLiquido;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }
}
