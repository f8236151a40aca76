/*
 * Lists the three states of a return's status, which starts at INICIADA.
 */
package operacional.estornoProdutoVendido.model;

public enum DevolucaoSituacao {
    INICIADA,
    CONCLUIDA,
    CANCELADA
}
