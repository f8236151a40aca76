/*
 * A card terminal with a name and an ordered list of Tipo payment options. Options keep the order
 * in which addTipo was called, and getTodosTipos returns their labels in that same order.
 */
package fiscal.squemas.tipo_pagamento;

import java.math.BigDecimal;
import java.util.ArrayList;

public class Maquininha {

    private String nomeMaquininha;
    private ArrayList<Tipo> tipos;

    public Maquininha(String nomeMaquininha) {
        this.nomeMaquininha = nomeMaquininha;
        tipos = new ArrayList<>();
    }

    /**
     * Returns the internal list itself, so changes made by a caller change this terminal's
     * options.
     */
    public ArrayList<Tipo> getTipos() {
        return tipos;
    }

    public ArrayList<String> getTodosTipos() {
        ArrayList<String> todos = new ArrayList<>();
        // Builds a new list on each call, so editing the result leaves the stored options as they
        // are.
        tipos.forEach((e) -> {
            todos.add(e.getTipo());
        });
        return todos;
    }

    public String getNomeMaquininha() {
        return nomeMaquininha;
    }

    public void addTipo(String tipo, int dia, int unificarParcela, String id_cartaocredito, BigDecimal taxa, String id_grupocartao) {
        tipos.add(new Tipo(tipo, dia, unificarParcela, id_cartaocredito, taxa, id_grupocartao));
    }

}
