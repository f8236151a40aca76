/*
 * Contract with one method that receives a searched item and a count.
 */
package norvotor.ui.util.etiqueta;

import norvotor.ui.util.pesquisa.model.ItemPesquisado;

public interface EtiquetaProdutoInicializavel {

    void imprimirProduto(ItemPesquisado item, int quantidade);
}
