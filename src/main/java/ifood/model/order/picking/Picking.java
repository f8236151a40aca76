/*
 * Jackson-bound picking details of an order: two text fields read from JSON with other keys
 * ignored, and a one-line toString.
 */
package ifood.model.order.picking;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Picking {
    @JsonProperty("picker")
    private String picker;
    /**
     * Held as one String, so the JSON value here is expected to be a scalar, not an object or
     * array.
     */
    @JsonProperty("replacementOptions")
    private String replacementOptions;

    public String getPicker() {
        return picker;
    }

    public void setPicker(String picker) {
        this.picker = picker;
    }

    public String getReplacementOptions() {
        return replacementOptions;
    }

    public void setReplacementOptions(String replacementOptions) {
        this.replacementOptions = replacementOptions;
    }

    @Override
    public String toString() {
        return "Picking{" +
                "picker='" + picker + '\'' +
                ", replacementOptions='" + replacementOptions + '\'' +
                '}';
    }
}
