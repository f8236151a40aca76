/*
 * Jackson maps the JSON text to a constant by its exact name, such as AVAILABLE.
 */
package ifood.model.catalog.catalog;

/**
 * Situação de venda de um item ou opção do catálogo.
 */
public enum Status {
    AVAILABLE, UNAVAILABLE
}
