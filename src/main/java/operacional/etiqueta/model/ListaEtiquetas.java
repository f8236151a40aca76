/*
 * Collects EtiquetaItem entries in order; getLista exposes the live list itself.
 */
package operacional.etiqueta.model;

import java.util.ArrayList;

public class ListaEtiquetas {

    private ArrayList<EtiquetaItem> lista = new ArrayList<>();

    public ListaEtiquetas() {
    }

    public void addLista(EtiquetaItem etiqueta) {
        this.lista.add(etiqueta);
    }

    public ArrayList<EtiquetaItem> getLista() {
        return lista;
    }
}
