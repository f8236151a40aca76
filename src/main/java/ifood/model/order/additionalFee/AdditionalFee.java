/*
 * Binds one extra fee: a type string, a boxed Double value and a description. A missing value key
 * gives null, not 0, so sums over fees must guard before unboxing. Unknown keys are ignored.
 */
package ifood.model.order.additionalFee;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AdditionalFee {

    @JsonProperty("type")
    private String type;
    /**
     * Stored as a binary double, so amounts such as 0.1 aren't exact and sums can show small
     * rounding errors.
     */
    @JsonProperty("value")
    private Double value;
    @JsonProperty("description")
    private String description;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "AdditionalFee{" +
                "type=" + type +
                ", value=" + value +
                ", description=" + description +
                '}';
    }
}
