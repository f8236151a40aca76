/*
 * Jackson model of a catalog item: id, externalCode, index and the nested status and price
 * objects, each mapped by its own class. Item inherits everything here, so a field added or
 * renamed in this class changes Item's JSON and toString too. ignoreUnknown skips extra keys, and
 * a missing key leaves null.
 */
package ifood.model.catalog.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemDtoSend {

    @JsonProperty("id")
    private String id;
    @JsonProperty("status")
    private Status status;
    @JsonProperty("price")
    private Price price;
    @JsonProperty("externalCode")
    private String externalCode;
    /**
     * Integer rather than int, so an absent index stays null instead of becoming 0.
     */
    @JsonProperty("index")
    private Integer index;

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

    public String getExternalCode() {
        return externalCode;
    }

    public void setExternalCode(String externalCode) {
        this.externalCode = externalCode;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    @Override
    public String toString() {
        return "ItemDtoSend{" +
                "id=" + id +
                ", status=" + status +
                ", price=" + price +
                ", externalCode=" + externalCode +
                ", index=" + index +
                '}';
    }
}
