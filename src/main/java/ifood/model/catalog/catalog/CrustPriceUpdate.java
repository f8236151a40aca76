/*
 * Describes a price change for one crust, keyed by the crust's external code, with an optional id
 * and a Price. Jackson builds it with the no-argument constructor and the setters, while code can
 * build one directly from an external code and a Price.
 */
package ifood.model.catalog.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CrustPriceUpdate {

    @JsonProperty("id")
    private String id;

    @JsonProperty("crustExternalCode")
    private String crustExternalCode;

    @JsonProperty("price")
    private Price price;

    /**
     * Jackson needs this to create the object empty before it sets the fields.
     */
    public CrustPriceUpdate() {
    }

    /**
     * Leaves id null; call setId if the id is needed.
     */
    public CrustPriceUpdate(String crustExternalCode, Price price) {
        this.crustExternalCode = crustExternalCode;
        this.price = price;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCrustExternalCode() {
        return crustExternalCode;
    }

    public void setCrustExternalCode(String crustExternalCode) {
        this.crustExternalCode = crustExternalCode;
    }

    public Price getPrice() {
        return price;
    }

    public void setPrice(Price price) {
        this.price = price;
    }
}
