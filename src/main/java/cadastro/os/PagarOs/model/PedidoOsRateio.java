/*
 * Immutable record of one linked order: its id, its value and its weight in the gross amount, with
 * null amounts stored as zero. PagarOsService.calcularRateioPedidos sets the weight, and
 * valorRateadoPedido multiplies a payment by it.
 */
package cadastro.os.PagarOs.model;

import java.math.BigDecimal;

public class PedidoOsRateio {
    private final String idPedido;
    private final BigDecimal valorPedido;
    private final BigDecimal peso;

    public PedidoOsRateio(String idPedido, BigDecimal valorPedido, BigDecimal peso) {
        this.idPedido = idPedido;
        this.valorPedido = valor(valorPedido);
        this.peso = valor(peso);
    }

    public String getIdPedido() {
        return idPedido;
    }

    public BigDecimal getValorPedido() {
        return valorPedido;
    }

    public BigDecimal getPeso() {
        return peso;
    }

    private static BigDecimal valor(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }
}
