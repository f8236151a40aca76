package core.carrinho.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Uma parcela a prazo (duplicata do pós-pago): parcela no formato "1/3", valor, vencimento e
 * observação.
 */
public class ListDup implements Cloneable {

    private String parcela;
    private BigDecimal valor;
    private Date vencimento;
    private String obs;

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

    public Date getVencimento() {
        return vencimento;
    }

    public void setVencimento(Date vencimento) {
        this.vencimento = vencimento;
    }

    public String getObs() {
        return obs;
    }

    public void setObs(String obs) {
        this.obs = obs;
    }

    /**
     * Cópia independente: as datas, mutáveis, são copiadas; os demais valores são imutáveis.
     */
    @Override
    public ListDup clone() {
        try {
            ListDup copia = (ListDup) super.clone();
            copia.vencimento = vencimento == null ? null : (Date) vencimento.clone();
            return copia;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
