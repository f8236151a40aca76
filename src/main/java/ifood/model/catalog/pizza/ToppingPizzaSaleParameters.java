/*
 * Holds a topping id with a map of prices, each value a PricePizzaSaleParameters, bound from a
 * JSON "prices" object whose member names become the map keys. toString prints the map as
 * key=value pairs.
 */
package ifood.model.catalog.pizza;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ToppingPizzaSaleParameters {

    @JsonProperty("id")
    private String id;
    /**
     * Left null when the "prices" key is missing, rather than set to an empty map.
     */
    @JsonProperty("prices")
    private Map<String,PricePizzaSaleParameters> prices;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String,PricePizzaSaleParameters> getPrices() {
        return prices;
    }

    public void setPrices(Map<String,PricePizzaSaleParameters> prices) {
        this.prices = prices;
    }

    @Override
    public String toString() {
        return '\n'+ "    ToppingPizzaSaleParameters: " +'\n'+
                "    id: " + id +'\n'+
                "    prices: " + prices;
    }
}
