/*
 * Wraps a growable list of searched items; the getter returns the live list, so changes made
 * through it show up here, and addLista accepts duplicates and null.
 */
package norvotor.ui.util.pesquisa.model;

import java.util.ArrayList;

public class ListaItemPesquisado {

    ArrayList<ItemPesquisado> listaItemPesquisado = new ArrayList<>();

    public ArrayList<ItemPesquisado> getListaItemPesquisado() {
        return listaItemPesquisado;
    }

    public void addLista(ItemPesquisado itemPesquisado) {
        listaItemPesquisado.add(itemPesquisado);
    }
}
