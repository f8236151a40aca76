/*
 * Collects kitchen items in an insertion-ordered list. addItensCozinha appends each item as given,
 * keeping duplicates and nulls.
 */
package pdv.cozinha;

import java.util.ArrayList;
import java.util.List;

/**
 * Pedido para a cozinha: os itens lançados na venda, na ordem em que entraram.
 */
public class Cozinha {

    private final List<ItensCozinha> itensCozinha = new ArrayList<>();

    public void addItensCozinha(ItensCozinha item) {
        itensCozinha.add(item);
    }
}
