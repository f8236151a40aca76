/*
 * Holds the rows of an inventory report plus cost and price sums. Rows are appended one at a time,
 * and each add method replaces its total with the new sum.
 */
package relatorio.inventariorel.model;

import java.math.BigDecimal;
import java.util.ArrayList;

import relatorio.model.RegistroInventarioObjeto;

/**
 * DTO que transporta o resultado do relatório de inventário —
 * a lista de registros e os totais de custo/preço.
 */
public class RelatorioInventarioTotalObjeto {
    
    private final ArrayList<RegistroInventarioObjeto> lista = new ArrayList<>();
    private BigDecimal custoTotal = BigDecimal.ZERO;
    private BigDecimal precoTotal = BigDecimal.ZERO;

    /**
     * Returns the internal list itself, so changes made through it alter this object.
     */
    public ArrayList<RegistroInventarioObjeto> getLista() {
        return lista;
    }
    
    public BigDecimal getCustoTotal() {
        return custoTotal;
    }

    public BigDecimal getPrecoTotal() {
        return precoTotal;
    }
    
    public void addlista(RegistroInventarioObjeto inventarioo){
         lista.add(inventarioo);
    }

    /**
     * BigDecimal is immutable, so the field is reassigned: adding 2.25 to 10.50 gives 12.75.
     */
    public void addcustototal(BigDecimal custo){
            custoTotal = custoTotal.add(custo);
    }
    public void addprecototal(BigDecimal preco){
            precoTotal = precoTotal.add(preco);
    }

}
