/*
 * Holds a mutable list of ListProd items with add, indexed get and replace, and removal by
 * equality. getLista returns that same list, so changes made through it show up in size and get.
 */
package cadastro.os;

import core.carrinho.model.ListProd;

import java.util.ArrayList;
import java.util.List;

public class ProdutoVendSeraDeletado {

    private List<ListProd> lista = new ArrayList<>();

    public void addListaProdutoVend(ListProd lista) {
        this.lista.add(lista);
    }

    public ListProd get(int i) {
        return this.lista.get(i);
    }

    public void removeProdutoVend(ListProd x) {
        // Removes only the first element equal to x and does nothing when none matches.
        lista.remove(x);
    }

    public void substituir(int indice, ListProd list) {
        lista.set(indice, list);
    }

    public int size() {
        return this.lista.size();
    }

    public List<ListProd> getLista() {
        return lista;
    }

}
