/*
 * Binds a current value and an original value, both boxed Doubles read from JSON. The class
 * doesn't compare them or derive a discount from them, and either is null when its key is missing.
 */
package ifood.model.catalog.pizza;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PricePizzaSaleParameters {

    @JsonProperty("value")
    private Double value;
    @JsonProperty("originalValue")
    private Double originalValue;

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

    @Override
    public String toString() {
        return "PricePizzaSaleParameters{" +
                "value=" + value +
                ", originalValue=" + originalValue +
                '}';
    }
}
