/*
 * Splits an order line's sold quantity into returned, taken by the client and sent for delivery,
 * plus how much of the delivery share was delivered. The constructor turns nulls into zero and
 * checks that each part fits in its balance, so neither saldo method can return a negative value.
 */
package operacional.entrega.model;

import java.math.BigDecimal;

public record EntregaQuantidade(
        BigDecimal vendida,
        BigDecimal devolvida,
        BigDecimal retiradaCliente,
        BigDecimal paraEntrega,
        BigDecimal entregue) {

    public EntregaQuantidade {
        vendida = valor(vendida);
        devolvida = valor(devolvida);
        retiradaCliente = valor(retiradaCliente);
        paraEntrega = valor(paraEntrega);
        entregue = valor(entregue);
        // A null vendida becomes zero and fails here, so a positive sold quantity is required.
        if (vendida.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("A quantidade vendida deve ser maior que zero.");
        }
        if (devolvida.signum() < 0 || retiradaCliente.signum() < 0
                || paraEntrega.signum() < 0 || entregue.signum() < 0) {
            throw new IllegalArgumentException("As quantidades da entrega não podem ser negativas.");
        }
        if (devolvida.compareTo(vendida) > 0) {
            throw new IllegalArgumentException("A quantidade devolvida excede a quantidade vendida.");
        }

        BigDecimal disponivel = vendida.subtract(devolvida);
        // For example, vendida 10 and devolvida 2 leave 8 available, so retirada 3 plus
        // paraEntrega 6 (9) throws.
        if (retiradaCliente.add(paraEntrega).compareTo(disponivel) > 0) {
            throw new IllegalArgumentException(
                    "A soma retirada pelo cliente e destinada à entrega excede o saldo vendido.");
        }
        if (entregue.compareTo(paraEntrega) > 0) {
            throw new IllegalArgumentException(
                    "A quantidade entregue excede a quantidade programada.");
        }
    }

    public BigDecimal saldoSemDestino() {
        return vendida.subtract(devolvida).subtract(retiradaCliente).subtract(paraEntrega);
    }

    public BigDecimal saldoParaEntregar() {
        return paraEntrega.subtract(entregue);
    }

    private static BigDecimal valor(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }
}
