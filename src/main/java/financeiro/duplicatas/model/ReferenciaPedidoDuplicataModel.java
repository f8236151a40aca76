/*
 * Pairs an order number with that order's coupon XML.
 */
package financeiro.duplicatas.model;

import lombok.Getter;
import lombok.Setter;

/** Pedido de origem de uma duplicata e o XML do seu cupom. */
@Getter
@Setter
public class ReferenciaPedidoDuplicataModel {
    private int pedido;
    private String xml;

    /** A duplicata veio de um pedido cujo XML foi encontrado. */
    public boolean temReferencia() {
        // An order of 0 or below, a null XML or a whitespace-only XML all give false.
        return pedido > 0 && xml != null && !xml.isBlank();
    }
}
