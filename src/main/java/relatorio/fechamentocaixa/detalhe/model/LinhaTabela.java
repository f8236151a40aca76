/*
 * Immutable row for a cash-closing detail table. Its three final fields are set once in the
 * constructor and read through getters.
 */
package relatorio.fechamentocaixa.detalhe.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * One row of a cash-closing detail: the order (or a description), when it happened and its value.
 * The getter names are the property names the detail table binds to.
 */
public class LinhaTabela {
    private final String pedido;
    private final LocalDateTime data;
    private final BigDecimal valor;

    /**
     * There are no checks, so any argument, including null, is stored as is.
     */
    public LinhaTabela(String pedido, LocalDateTime data, BigDecimal valor) {
        this.pedido = pedido;
        this.data = data;
        this.valor = valor;
    }

    public String getPedido() {return pedido;}

    public LocalDateTime getData() {return data;}

    public BigDecimal getValor() {return valor;}
}
