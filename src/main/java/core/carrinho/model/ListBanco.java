/*
 * Plain data holder for one bank payment: amount, bank, date and note. It implements Cloneable so
 * a payment list can be copied without the copies sharing a mutable Date.
 */
package core.carrinho.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Um pagamento em banco (transferência, PIX, cheque): valor, banco, data e observação.
 */
public class ListBanco implements Cloneable {

    private BigDecimal valor;
    private String banco;
    /**
     * java.util.Date is mutable, which is why clone copies this field.
     */
    private Date data;
    private String obs;

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public String getBanco() {
        return banco;
    }

    public void setBanco(String banco) {
        this.banco = banco;
    }

    public Date getData() {
        return data;
    }

    public void setData(Date data) {
        // Stores the caller's Date object itself, so later changes to that object show up here.
        this.data = data;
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
    public ListBanco clone() {
        try {
            // Object.clone makes a field-by-field shallow copy. Only the Date then needs
            // replacing.
            ListBanco copia = (ListBanco) super.clone();
            copia.data = data == null ? null : (Date) data.clone();
            return copia;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable, so reaching it is treated as
            // a broken assumption.
            throw new AssertionError(e);
        }
    }
}
