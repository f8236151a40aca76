/*
 * Pairs a crust id with its single PricePizzaSaleParameters price for JSON binding, ignoring
 * unknown keys. There is no toString override, so printing it inside a list shows the default
 * class name and hash.
 */
package ifood.model.catalog.pizza;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CrustPizzaSaleParameters {

    @JsonProperty("id")
    private String id;
    @JsonProperty("price")
    private PricePizzaSaleParameters price;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public PricePizzaSaleParameters getPrice() {
        return price;
    }

    public void setPrice(PricePizzaSaleParameters price) {
        this.price = price;
    }
}
