/*
 * Holds an item's current value, its original value and a single ScalePrice object, the shape
 * SellableItem reads under its itemPrice key. Unlike Price, scalePrices here is one object, not a
 * list.
 */
package ifood.model.catalog.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemPrice {

    @JsonProperty("value")
    private Double value;

    @JsonProperty("originalValue")
    private Double originalValue;

    @JsonProperty("scalePrices")
    private ScalePrice scalePrices;

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public Double getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(Double originalValue) {
        this.originalValue = originalValue;
    }

    public ScalePrice getScalePrices() {
        return scalePrices;
    }

    public void setScalePrices(ScalePrice scalePrices) {
        this.scalePrices = scalePrices;
    }

    @Override
    public String toString() {
        // The lines are indented eight spaces so they nest under the itemPrice label in
        // SellableItem.toString; a missing value prints as null.
        return "\n" +
            "        value=" + value +
            "\n        originalValue=" + originalValue +
            "\n        scalePrices=" + scalePrices;
    }
}
