/*
 * Jackson-bound price table for an item: a default price and an array of scale entries, read from
 * JSON with unknown keys ignored.
 */
package ifood.model.order.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ScalePrice {
    @JsonProperty("defaultPrice")
    private Double defaultPrice;
    /**
     * Null when the key is absent. toString prints it with Arrays.toString, for example [] for an
     * empty array.
     */
    @JsonProperty("scales")
    private Scale[]   scales;

    public Double getDefaultPrice() {
        return defaultPrice;
    }

    public void setDefaultPrice(Double defaultPrice) {
        this.defaultPrice = defaultPrice;
    }

    public Scale[] getScales() {
        return scales;
    }

    public void setScales(Scale[] scales) {
        this.scales = scales;
    }

    @Override
    public String toString() {
        return "ScalePrice{" +
                "defaultPrice=" + defaultPrice +
                ", scales=" + Arrays.toString(scales) +
                '}';
    }
}
