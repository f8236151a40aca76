/*
 * Lists three states, PENDENTE, UTILIZADA and CANCELADA, with no behavior attached.
 */
package operacional.estornoProdutoVendido.model;

public enum SituacaoTroca {
    PENDENTE,
    UTILIZADA,
    CANCELADA
}
