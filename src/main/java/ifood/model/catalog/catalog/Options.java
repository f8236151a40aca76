/*
 * Jackson model of one option inside an option group: id, name, externalCode, description, logo
 * URL list, packaging, quantity with its unit, and a nested Price. Each field maps to the JSON key
 * named in its JsonProperty, so renaming a Java field is safe but changing the annotation changes
 * the wire format. ignoreUnknown skips extra keys, and a missing key leaves null.
 */
package ifood.model.catalog.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Options {

    @JsonProperty("optionId")
    private String optionId;
    @JsonProperty("name")
    private String name;
    @JsonProperty("externalCode")
    private String externalCode;
    @JsonProperty("description")
    private String description;
    /**
     * The key is exactly logosUrls; a list of URL strings, null when absent.
     */
    @JsonProperty("logosUrls")
    private List<String> logosUrls;
    @JsonProperty("packaging")
    private String packaging;
    /**
     * Integer, so an absent quantity is null rather than 0; unit is a separate string and is not
     * checked against it.
     */
    @JsonProperty("quantity")
    private Integer quantity;
    @JsonProperty("unit")
    private String unit;
    /**
     * Nested object built by the Price class, as items also use it.
     */
    @JsonProperty("price")
    private Price price;

    public String getOptionId() {
        return optionId;
    }

    public void setOptionId(String optionId) {
        this.optionId = optionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExternalCode() {
        return externalCode;
    }

    public void setExternalCode(String externalCode) {
        this.externalCode = externalCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getLogosUrls() {
        return logosUrls;
    }

    public void setLogosUrls(List<String> logosUrls) {
        this.logosUrls = logosUrls;
    }

    public String getPackaging() {
        return packaging;
    }

    public void setPackaging(String packaging) {
        this.packaging = packaging;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public Price getPrice() {
        return price;
    }

    public void setPrice(Price price) {
        this.price = price;
    }

    @Override
    public String toString() {
        // Lists and price print through their own toString, so a null field shows as null.
        return "Options{" +
                "optionId=" + optionId +
                ", name=" + name +
                ", externalCode=" + externalCode +
                ", description=" + description +
                ", logosUrls=" + logosUrls +
                ", packaging=" + packaging +
                ", quantity=" + quantity +
                ", unit=" + unit +
                ", price=" + price +
                '}';
    }
}
