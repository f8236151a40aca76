/*
 * Bean that pairs a moment with a revenue amount. Both fields may be null and are stored exactly
 * as set.
 */
package relatorio.faturamento.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Faturamento de um pedido ou de um mês: a data e o valor líquido.
 */
public class RegistroFaturamento {
    /**
     * A row that covers a whole month still uses a LocalDateTime.
     */
    private LocalDateTime data;
    private BigDecimal faturamento;

    //GETTERS e SETTERS
    public LocalDateTime getData() {return data;}

    public void setData(LocalDateTime data) {this.data = data;}

    public BigDecimal getFaturamento() {return faturamento;}

    public void setFaturamento(BigDecimal faturamento) {this.faturamento = faturamento;}
}
