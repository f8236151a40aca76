/*
 * An empty type used as the element type of the unsellablePizzaItems list in
 * CategoriesUnsellableItem.
 */
package ifood.model.catalog.catalog;

public class UnsellablePizzaItem {
}
