/*
 * Four fixed constants naming client-screen actions; no fields or methods.
 */
package cadastro.clientepf.model;

public enum ClienteEnum {
    FINALIZAR_PEDIDO,
    IMPRIMIR_ORCAMENTO,
    BOTAO_ORCAMENTO,
    ENTRADA_ESTOQUE
}
