/*
 * A mutable bean describing one batch, with its id, batch code, quantity and expiry date, exposed
 * through plain getters and setters with no logic.
 */
package operacional.prodDefeituoso.model;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Lote do produto com saldo, para a escolha na baixa de produto defeituoso.
 */
public class LoteModel {

    /**
     * 0 until set.
     */
    private int idLote;
    private String lote;
    private BigDecimal quantidade;
    /**
     * A date without time or zone. It is null until set.
     */
    private LocalDate validade;

    public int getIdLote() {
        return idLote;
    }

    public void setIdLote(int idLote) {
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
        this.quantidade = quantidade;
    }

    public LocalDate getValidade() {
        return validade;
    }

    public void setValidade(LocalDate validade) {
        this.validade = validade;
    }
}
