/*
 * Generic list of items with a running total. addItem appends the item and adds its value,
 * counting null as zero. The total stays in step only if items go through addItem.
 */
package financeiro.duplicatas.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class TotalListaResultado<T> {
    private final List<T> itens = new ArrayList<>();
    private BigDecimal total = BigDecimal.ZERO;

    public List<T> getItens() {
        return itens;
    }

    public void addItem(T item, BigDecimal valor) {
        itens.add(item);
        total = total.add(valor == null ? BigDecimal.ZERO : valor);
    }

    public BigDecimal getTotal() {
        return total;
    }
}
