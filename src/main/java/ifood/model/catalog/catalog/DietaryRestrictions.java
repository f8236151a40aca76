/*
 * Lists dietary labels. Each constant pairs with a Portuguese display text, read through
 * getDescription, that adds the accents and spaces its name lacks.
 */
package ifood.model.catalog.catalog;

public enum DietaryRestrictions {
    VEGANO("VEGÂNO"),
    VEGETARIANO("VEGETARIANO"),
    ORGANICO("ORGÂNICO"),
    SEMGLUTEN("SEM GLÚTEM"),
    SEMACUCAR("SEM AÇÚCAR"),
    ZEROLACTOSE("ZERO LACTOSE");

    private final String description;

    private DietaryRestrictions(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
