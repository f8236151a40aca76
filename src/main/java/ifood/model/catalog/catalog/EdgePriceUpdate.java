/*
 * Describes a price change for one edge, keyed by its external code, with an optional id and a
 * Price. Jackson builds it through the implicit no-argument constructor and the setters, and skips
 * unknown keys.
 */
package ifood.model.catalog.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EdgePriceUpdate {

    @JsonProperty("id")
    private String id;

    @JsonProperty("edgeExternalCode")
    private String edgeExternalCode;

    @JsonProperty("price")
    private Price price;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEdgeExternalCode() {
        return edgeExternalCode;
    }

    public void setEdgeExternalCode(String edgeExternalCode) {
        this.edgeExternalCode = edgeExternalCode;
    }

    public Price getPrice() {
        return price;
    }

    public void setPrice(Price price) {
        this.price = price;
    }
}
