package core.pdv.pagamento;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Uma parcela do pós-pago (crediário): número, vencimento e valor.
 */
public class ParcelaPospago {

    private Integer parcela;
    private LocalDate vencimento;
    private BigDecimal valor;

    public Integer getParcela() {
        return parcela;
    }

    public void setParcela(Integer parcela) {
        this.parcela = parcela;
    }

    public LocalDate getVencimento() {
        return vencimento;
    }

    public void setVencimento(LocalDate vencimento) {
        this.vencimento = vencimento;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }
}
