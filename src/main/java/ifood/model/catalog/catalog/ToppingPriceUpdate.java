/*
 * Describes a price change for one topping at one size, keyed by the topping's external code and
 * the size's external code, with an optional id. It carries two independent Price objects under
 * the keys price and prices. Jackson fills whichever one the JSON provides and leaves the other
 * null.
 */
package ifood.model.catalog.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ToppingPriceUpdate {

    @JsonProperty("id")
    private String id;

    @JsonProperty("toppingExternalCode")
    private String toppingExternalCode;

    @JsonProperty("sizeExternalCode")
    private String sizeExternalCode;

    @JsonProperty("price")
    private Price price;

    /**
     * Despite the plural key this holds one Price object, not a list; per-scale values live in
     * that Price's own scalePrices list.
     */
    @JsonProperty("prices")
    private Price prices;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToppingExternalCode() {
        return toppingExternalCode;
    }

    public void setToppingExternalCode(String toppingExternalCode) {
        this.toppingExternalCode = toppingExternalCode;
    }

    public String getSizeExternalCode() {
        return sizeExternalCode;
    }

    public void setSizeExternalCode(String sizeExternalCode) {
        this.sizeExternalCode = sizeExternalCode;
    }

    public Price getPrice() {
        return price;
    }

    public void setPrice(Price price) {
        this.price = price;
    }

    public Price getPrices() {
        return prices;
    }

    public void setPrices(Price prices) {
        this.prices = prices;
    }
}
