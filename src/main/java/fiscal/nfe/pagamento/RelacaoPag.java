/*
 * Ordered list of PagamentoList entries with a separate counter that add keeps in step, plus a
 * troco string that is set and read independently of the list.
 */
package fiscal.nfe.pagamento;

import java.util.ArrayList;
import java.util.List;

public class RelacaoPag {
    private List<PagamentoList> relacaoPag;
    /**
     * Only add changes this counter, and add also appends to relacaoPag, so it always equals the
     * list's size.
     */
    private int tamanho;
    private String troco;

    public RelacaoPag() {
        relacaoPag = new ArrayList<>();
        tamanho = 0;
    }

    public void add(PagamentoList pagamentoList) {
        relacaoPag.add(pagamentoList);
        tamanho++;
    }
    public int size() {
        return tamanho;
    }
    public PagamentoList get(int i) {
        return relacaoPag.get(i);
    }
    public String getTroco() {
        return troco;
    }

    public void setTroco(String troco) {
        this.troco = troco;
    }
}
