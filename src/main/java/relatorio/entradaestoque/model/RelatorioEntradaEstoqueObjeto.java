/*
 * Plain bean for the stock-entry report. Each instance carries the invoice fields and, when
 * filled, the received item's codes, group, quantity and values. The getters and setters store and
 * return values as given.
 */
package relatorio.entradaestoque.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Entrada de estoque por nota fiscal: a nota, o fornecedor e, no detalhe, o item recebido.
 */
public class RelatorioEntradaEstoqueObjeto {
    /**
     * This is a primitive int, so an unset invoice id reads as 0.
     */
    private int idNotaFiscal;
    /**
     * Holds the date and the time together, as a LocalDateTime.
     */
    private LocalDateTime dataHora;
    private String fantasia;
    /**
     * The invoice number is text and is kept separate from the numeric idNotaFiscal.
     */
    private String notaFiscal;
    private String codigoBarra;
    private String codigoFabricante;
    private String grupoProduto;
    /**
     * Quantity, valor and custoTotal are BigDecimal and may be null.
     */
    private BigDecimal quantidade;
    private BigDecimal valor;
    /**
     * custoTotal is stored as set and is not derived here from quantidade and valor.
     */
    private BigDecimal custoTotal;
    private String nome;

    //GETTERS e SETTERS
    public int getIdNotaFiscal() {return idNotaFiscal;}

    public void setIdNotaFiscal(int idNotaFiscal) {this.idNotaFiscal = idNotaFiscal;}

    public LocalDateTime getDataHora() {return dataHora;}

    public void setDataHora(LocalDateTime dataHora) {this.dataHora = dataHora;}

    public String getFantasia() {return fantasia;}

    public void setFantasia(String fantasia) {this.fantasia = fantasia;}

    public String getNotaFiscal() {return notaFiscal;}

    public void setNotaFiscal(String notaFiscal) {this.notaFiscal = notaFiscal;}

    public String getCodigoBarra() {return codigoBarra;}

    public void setCodigoBarra(String codigoBarra) {this.codigoBarra = codigoBarra;}

    public String getCodigoFabricante() {return codigoFabricante;}

    public void setCodigoFabricante(String codigoFabricante) {this.codigoFabricante = codigoFabricante;}

    public String getGrupoProduto() {return grupoProduto;}

    public void setGrupoProduto(String grupoProduto) {this.grupoProduto = grupoProduto;}

    public BigDecimal getQuantidade() {return quantidade;}

    public void setQuantidade(BigDecimal quantidade) {this.quantidade = quantidade;}

    public BigDecimal getValor() {return valor;}

    public void setValor(BigDecimal valor) {this.valor = valor;}

    public BigDecimal getCustoTotal() {return custoTotal;}

    public void setCustoTotal(BigDecimal custoTotal) {this.custoTotal = custoTotal;}

    public String getNome() {return nome;}

    public void setNome(String nome) {this.nome = nome;}
}
