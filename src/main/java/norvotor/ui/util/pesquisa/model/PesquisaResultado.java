/*
 * Immutable page of search results: it holds the items, the page number and limit, and flags for
 * neighbouring pages. The previous-page flag is derived from the page, while the next-page flag
 * must come from the caller.
 */
package norvotor.ui.util.pesquisa.model;

public class PesquisaResultado {

    private final ListaItemPesquisado lista;
    private final int pagina;
    private final int limite;
    private final boolean temAnterior;
    private final boolean temProxima;

    public PesquisaResultado(
            ListaItemPesquisado lista,
            int pagina,
            int limite,
            boolean temProxima
    ) {
        this.lista = lista;
        // Negative pages are clamped, so -2 is stored as 0 and temAnterior becomes false.
        this.pagina = Math.max(0, pagina);
        this.limite = limite;
        this.temAnterior = this.pagina > 0;
        this.temProxima = temProxima;
    }

    public ListaItemPesquisado getLista() {
        return lista;
    }

    public int getPagina() {
        return pagina;
    }

    public int getLimite() {
        return limite;
    }

    public boolean isTemAnterior() {
        return temAnterior;
    }

    public boolean isTemProxima() {
        return temProxima;
    }

    /**
     * Counts items on this page; it returns 0 rather than throwing when either list is null.
     */
    public int getQuantidadePagina() {
        if (lista == null || lista.getListaItemPesquisado() == null) {
            return 0;
        }

        return lista.getListaItemPesquisado().size();
    }
}
