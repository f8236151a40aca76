/*
 * Holds a seller's id and name. isIdVendedor counts the seller as set only when the id is
 * non-null, whatever the name; dellVendedor returns both fields to that unset state, and clone
 * copies both into a new instance.
 */
package core.carrinho.model;

public class Vendedor implements Cloneable{
    private String nomeVendedor;
    private Integer idVendedor;

    public String getNomeVendedor() {
        return nomeVendedor;
    }

    public void setNomeVendedor(String nomeVendedor) {
        this.nomeVendedor = nomeVendedor;
    }
    
    public Integer getIdVendedor() {
        return idVendedor;
    }

    public void setIdVendedor(Integer idVendedor) {
        this.idVendedor = idVendedor;
    }
    
    public boolean isIdVendedor(){
        return this.idVendedor != null;
    }
    
    public void dellVendedor() {
        this.idVendedor = null;
        this.nomeVendedor = null;
    }
    
    @Override
    public Vendedor clone() {
        Vendedor copia = new Vendedor();
        copia.setIdVendedor(this.idVendedor);
        copia.setNomeVendedor(this.nomeVendedor);
        return copia;
    }
}
