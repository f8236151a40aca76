/*
 * Has the same shape as the crust entry: an edge id with one PricePizzaSaleParameters price, bound
 * from JSON with unknown keys ignored. With no toString override, lists of it print default object
 * identities.
 */
package ifood.model.catalog.pizza;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EdgePizzaSaleParameters {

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
