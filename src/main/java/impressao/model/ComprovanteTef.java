/*
 * Supplies the store copy and the customer copy as ready text.
 */
package impressao.model;

/**
 * Vias de um comprovante TEF a imprimir.
 */
public interface ComprovanteTef {

    String getImpressaoLoja();

    String getImpressaoCliente();
}
