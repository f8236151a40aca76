/*
 * Holds one duplicata as a mutable bean, with its number, status, pedido, dates, parcela and valor
 * each read and written through a plain getter/setter pair and no checks between them.
 */
package financeiro.duplicata.objeto;

import java.math.BigDecimal;

public class DuplicataObjeto {

    private String nDuplicata;

    public String getnDuplicata() {
        return nDuplicata;
    }

    /**
     * Status is free text, and the class defines no set of allowed values for it.
     */
    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setnDuplicata(String nDuplicata) {
        this.nDuplicata = nDuplicata;
    }

    public String getPedido() {
        return pedido;
    }

    public void setPedido(String pedido) {
        this.pedido = pedido;
    }

    public String getVencimento() {
        return vencimento;
    }

    public void setVencimento(String vencimento) {
        this.vencimento = vencimento;
    }

    public String getDataPG() {
        return dataPG;
    }

    public void setDataPG(String dataPG) {
        this.dataPG = dataPG;
    }

    public String getEmissao() {
        return emissao;
    }

    public void setEmissao(String emissao) {
        this.emissao = emissao;
    }

    public String getParcela() {
        return parcela;
    }

    public void setParcela(String parcela) {
        this.parcela = parcela;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    /**
     * The dates and parcela are raw strings, so any format check or date comparison is left to the
     * caller. Every field starts null until its setter runs.
     */
    private String pedido;
    private String vencimento;
    private String dataPG;
    private String emissao;
    private String parcela;

    private BigDecimal valor;

}
