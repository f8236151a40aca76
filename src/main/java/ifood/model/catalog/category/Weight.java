/*
 * Binds a numeric quantity and a unit string from JSON. Quantity is a boxed Double, so a missing
 * key gives null rather than 0, and callers must check it before unboxing. The unit text isn't
 * validated.
 */
package ifood.model.catalog.category;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Weight {

    @JsonProperty("quantity")
    private Double quantity;
    @JsonProperty("unit")
    private String unit;

    public Double getQuantity() {
        return quantity;
    }

    public void setQuantity(Double quantity) {
        this.quantity = quantity;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public String toString() {
        return "Weight{" +
                "quantity=" + quantity +
                ", unit=" + unit +
                '}';
    }
}
