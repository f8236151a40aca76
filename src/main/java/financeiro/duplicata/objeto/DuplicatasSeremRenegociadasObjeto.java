/*
 * Gathers the duplicatas chosen for renegotiation together with a client's id, name and cfp, and
 * derives sums and number lists from that collection. Items enter through addListaDuplicatas, and
 * each derived method walks the list in insertion order.
 */
package financeiro.duplicata.objeto;

import java.math.BigDecimal;
import java.util.ArrayList;

public class DuplicatasSeremRenegociadasObjeto {

    /**
     * The list starts empty. getListaDuplicatas hands out this same instance, so any change made
     * through it shows up in every sum and string method.
     */
    private ArrayList<DuplicatasRenegociadasObjeto> listaDuplicatas = new ArrayList<>();
    private String cfp;

    

    /**
     * Returns zero for an empty list. An element whose getValor is null makes add throw
     * NullPointerException. Gives the same result as somatoriaValorDuplicata.
     */
    public BigDecimal retornoSomaDuplicatas() {
        BigDecimal valor = BigDecimal.ZERO;
        for (DuplicatasRenegociadasObjeto listaDuplicata : listaDuplicatas) {
            valor = valor.add(listaDuplicata.getValor());
        }

        return valor;

    }

    public ArrayList<DuplicatasRenegociadasObjeto> getListaDuplicatas() {
        return listaDuplicatas;
    }

    public int getIdCliente() {
        return idCliente;
    }

    public void setIdCliente(int idCliente) {
        this.idCliente = idCliente;
    }

    private String nome;

    public void addListaDuplicatas(DuplicatasRenegociadasObjeto duplicata) {
        listaDuplicatas.add(duplicata);
    }

    /**
     * Each number is followed by ", " and the last separator is kept, so items "10" and "11" give
     * "10, 11, ". An empty list gives "".
     */
    public String retornaListaDuplicatas() {
        String lista = "";
        for (DuplicatasRenegociadasObjeto listaDuplicata : listaDuplicatas) {
            lista = lista + listaDuplicata.getDuplicata() + ", ";
        }
        return lista;
    }

    /**
     * Same walk as retornaListaDuplicatas but with a bare comma, giving "10,11,".
     */
    public String todasDuplicatasRenegociadas() {
        String dup = "";
        for (DuplicatasRenegociadasObjeto listaDuplicata : listaDuplicatas) {
            dup = dup + listaDuplicata.getDuplicata() + ",";
        }
        return dup;
    }

    public BigDecimal somatoriaValorDuplicata() {
        BigDecimal soma = BigDecimal.ZERO;
        for (DuplicatasRenegociadasObjeto listaDuplicata : listaDuplicatas) {
            soma = soma.add(listaDuplicata.getValor());

        }

        return soma;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCfp() {
        return cfp;
    }

    public void setCfp(String cfp) {
        this.cfp = cfp;
    }
    private int idCliente;

}
