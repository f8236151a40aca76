/*
 * Constants follow the numbering, so CUPOM_71 stays last despite its width.
 */
package impressao.model;

/**
 * Largura da folha: 0 57mm, 1 80mm, 2 A4, 3 71mm.
 */
public enum FormatoFolha {
    CUPOM_57,
    CUPOM_80,
    A4,
    CUPOM_71
}
