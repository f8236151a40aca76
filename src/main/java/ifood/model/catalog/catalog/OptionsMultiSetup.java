/*
 * Holds one option entry of a multisetup catalog payload as Jackson binds it. Each field is filled
 * from the JSON key named in its annotation, and a key that is absent leaves its field null.
 * Status is an enum of this package, and Price is a nested type resolved from the same package.
 */
package ifood.model.catalog.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown properties are ignored, so extra keys in the payload don't make deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OptionsMultiSetup {

    @JsonProperty("id")
    private String id;
    @JsonProperty("status")
    private Status status;
    @JsonProperty("price")
    private Price price;
    @JsonProperty("productId")
    private String productId;
    @JsonProperty("externalCode")
    private String externalCode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Price getPrice() {
        return price;
    }

    public void setPrice(Price price) {
        this.price = price;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getExternalCode() {
        return externalCode;
    }

    public void setExternalCode(String externalCode) {
        this.externalCode = externalCode;
    }

    @Override
    public String toString() {
        // Null fields print as the text null, and status prints its constant name.
        return "OptionsMultiSetup{" +
                "id=" + id +
                ", status=" + status +
                ", price=" + price +
                ", productId=" + productId +
                ", externalCode=" + externalCode +
                '}';
    }
}
