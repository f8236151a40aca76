/*
 * Summarises a list of orders into counts and a summed net value.
 */
package welvivio.ultimate.pedido.model;

import java.math.BigDecimal;
import java.util.List;

public record PedidoRelatorioResumo(int pedidos, int faturados, int cancelados, BigDecimal valorLiquido) {

    /**
     * A null list counts as empty. pedidos counts every entry, nulls included; statuses 3 or 6
     * count as faturados and 4, 5 or 7 as cancelados, and values are summed. Statuses 3, 4 and 1
     * with values 10, null and 5 give (3, 1, 1, 15).
     */
    public static PedidoRelatorioResumo calcular(List<PedidoRelatorioObjeto> pedidos) {
        List<PedidoRelatorioObjeto> lista = pedidos == null ? List.of() : pedidos;
        int faturados = 0;
        int cancelados = 0;
        BigDecimal valor = BigDecimal.ZERO;
        for (PedidoRelatorioObjeto pedido : lista) {
            if (pedido == null) continue;
            Integer status = pedido.getStatus();
            if (Integer.valueOf(3).equals(status) || Integer.valueOf(6).equals(status)) faturados++;
            if (Integer.valueOf(4).equals(status)
                    || Integer.valueOf(5).equals(status)
                    || Integer.valueOf(7).equals(status)) cancelados++;
            if (pedido.getValorliq() != null) valor = valor.add(pedido.getValorliq());
        }
        return new PedidoRelatorioResumo(lista.size(), faturados, cancelados, valor);
    }
}
