/*
 * Lists the two status values, ABERTO and FECHADO, that AberturaDeCaixaStatus holds.
 */
package operacional.caixa.model;

public enum StatusCaixa {
    ABERTO,
    FECHADO
}
