/*
 * Plain carrier for one product registration change: an employee name, before and after values for
 * stock, cost and price, and the moment of the change. It has no logic of its own.
 * DetalhesProdutoDto collects these objects in its list of registration changes.
 */
package cadastro.cadastroProduto.model.detalhe;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public class AlteracaoCadastroDto {

    private String nomeFuncionario;
    /**
     * Each Inicial/Final pair is a before and after value. All fields start null, and nothing
     * checks that both sides of a pair are set.
     */
    private BigDecimal estoqueInicial;
    private BigDecimal estoqueFinal;
    private BigDecimal custoInicial;
    private BigDecimal custoFinal;
    private BigDecimal precoInicial;
    private BigDecimal precoFinal;
    /**
     * Local date and time with no zone, so its meaning depends on the zone the caller used.
     */
    private LocalDateTime datahora;

    

    public String getNomeFuncionario() {
        return nomeFuncionario;
    }

    public void setNomeFuncionario(String nomeFuncionario) {
        this.nomeFuncionario = nomeFuncionario;
    }

    public BigDecimal getEstoqueInicial() {
        return estoqueInicial;
    }

    public void setEstoqueInicial(BigDecimal estoqueInicial) {
        this.estoqueInicial = estoqueInicial;
    }

    public BigDecimal getEstoqueFinal() {
        return estoqueFinal;
    }

    public void setEstoqueFinal(BigDecimal estoqueFinal) {
        this.estoqueFinal = estoqueFinal;
    }

    public BigDecimal getCustoInicial() {
        return custoInicial;
    }

    public void setCustoInicial(BigDecimal custoInicial) {
        this.custoInicial = custoInicial;
    }

    public BigDecimal getCustoFinal() {
        return custoFinal;
    }

    public void setCustoFinal(BigDecimal custoFinal) {
        this.custoFinal = custoFinal;
    }

    public BigDecimal getPrecoInicial() {
        return precoInicial;
    }

    public void setPrecoInicial(BigDecimal precoInicial) {
        this.precoInicial = precoInicial;
    }

    public BigDecimal getPrecoFinal() {
        return precoFinal;
    }

    public void setPrecoFinal(BigDecimal precoFinal) {
        this.precoFinal = precoFinal;
    }

    public LocalDateTime getDatahora() {
        return datahora;
    }

    public void setDatahora(LocalDateTime datahora) {
        this.datahora = datahora;
    }

}
