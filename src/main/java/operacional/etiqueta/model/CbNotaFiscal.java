/*
 * Collects NotaFiscalCb entries in insertion order; getLista hands out the live list, not a copy.
 */
package operacional.etiqueta.model;

import java.util.ArrayList;

public class CbNotaFiscal {
    
    ArrayList <NotaFiscalCb> lista= new ArrayList<NotaFiscalCb>(); 
    
    
    public CbNotaFiscal() {
        
    }
    
    public void addLista(NotaFiscalCb notaFiscalcx) {
        this.lista.add(notaFiscalcx);
    }

    public ArrayList <NotaFiscalCb> getLista() {
        return lista;
    }
    
    
    
}
