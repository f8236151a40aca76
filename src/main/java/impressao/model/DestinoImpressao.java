/*
 * The constant order matches the numbering, so reordering changes ordinals.
 */
package impressao.model;

/**
 * Para onde vai o documento: 0 impressora direta, 1 diálogo do sistema, 2 PDF, 3 não imprimir.
 */
public enum DestinoImpressao {
    DIRETA,
    DIALOGO_SISTEMA,
    PDF,
    NAO_IMPRIMIR
}
