/*
 * Binds a minimum quantity and a price as boxed Doubles, each null when missing. ScalePrice
 * extends this class without adding fields. The class holds one pair only and has no logic to pick
 * a pair for a given quantity.
 */
package ifood.model.order.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Scale {

    @JsonProperty("minQuantity")
    private Double minQuantity;
    @JsonProperty("price")
    private Double price;

    public Double getMinQuantity() {
        return minQuantity;
    }

    public void setMinQuantity(Double minQuantity) {
        this.minQuantity = minQuantity;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    @Override
    public String toString() {
        return "Scale{" +
                "minQuantity=" + minQuantity +
                ", price=" + price +
                '}';
    }
}
