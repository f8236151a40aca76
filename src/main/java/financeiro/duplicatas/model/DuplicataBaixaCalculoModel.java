/*
 * Stores the figures of a settlement calculation over a set of duplicatas: their total, then fine,
 * interest and discount, each as a percentage and as an amount, and the resulting net value. The
 * class only stores these values and derives none from another. Setting a percentage does not
 * update its matching amount, and valorLiquido is not recomputed, so the caller must keep them
 * consistent. Every field starts at zero and every setter replaces null with zero, so no getter
 * returns null.
 */
package financeiro.duplicatas.model;

import java.math.BigDecimal;

public class DuplicataBaixaCalculoModel {
    private BigDecimal totalDuplicatas = BigDecimal.ZERO;
    private BigDecimal multaPorc = BigDecimal.ZERO;
    private BigDecimal multaValor = BigDecimal.ZERO;
    private BigDecimal jurosPorc = BigDecimal.ZERO;
    private BigDecimal jurosValor = BigDecimal.ZERO;
    private BigDecimal descontoPorc = BigDecimal.ZERO;
    private BigDecimal descontoValor = BigDecimal.ZERO;
    private BigDecimal valorLiquido = BigDecimal.ZERO;

    public BigDecimal getTotalDuplicatas() {
        return totalDuplicatas;
    }

    public void setTotalDuplicatas(BigDecimal totalDuplicatas) {
        this.totalDuplicatas = valor(totalDuplicatas);
    }

    public BigDecimal getMultaPorc() {
        return multaPorc;
    }

    public void setMultaPorc(BigDecimal multaPorc) {
        this.multaPorc = valor(multaPorc);
    }

    public BigDecimal getMultaValor() {
        return multaValor;
    }

    public void setMultaValor(BigDecimal multaValor) {
        this.multaValor = valor(multaValor);
    }

    public BigDecimal getJurosPorc() {
        return jurosPorc;
    }

    public void setJurosPorc(BigDecimal jurosPorc) {
        this.jurosPorc = valor(jurosPorc);
    }

    public BigDecimal getJurosValor() {
        return jurosValor;
    }

    public void setJurosValor(BigDecimal jurosValor) {
        this.jurosValor = valor(jurosValor);
    }

    public BigDecimal getDescontoPorc() {
        return descontoPorc;
    }

    public void setDescontoPorc(BigDecimal descontoPorc) {
        this.descontoPorc = valor(descontoPorc);
    }

    public BigDecimal getDescontoValor() {
        return descontoValor;
    }

    public void setDescontoValor(BigDecimal descontoValor) {
        this.descontoValor = valor(descontoValor);
    }

    public BigDecimal getValorLiquido() {
        return valorLiquido;
    }

    public void setValorLiquido(BigDecimal valorLiquido) {
        this.valorLiquido = valor(valorLiquido);
    }

    /**
     * Null becomes BigDecimal.ZERO; any other value, including a negative one, is kept exactly as
     * given.
     */
    private BigDecimal valor(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }
}
