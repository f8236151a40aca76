/*
 * Holds one seller choice, with getters only. The no-argument constructor leaves id and nome null,
 * while the other constructor sets both as given.
 */
package pdv.vendendorPg.model;

/**
 * Vendedor escolhido no PDV. Sem id e nome, quer dizer tirar o vendedor da venda.
 */
public class Vendedorpg {

    private Integer id;
    private String nome;

    public Vendedorpg() {
    }

    public Vendedorpg(Integer id, String nome) {
        this.id = id;
        this.nome = nome;
    }

    public Integer getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }
}
