/*
 * The label formats; the DAO stores each as its constant name.
 */
package operacional.etiqueta.model;

public enum FormatoEtiqueta {
    CONTINUO,
    A4,
    CARTAO
}
