/*
 * Jackson-bound line item of an order, carrying identifiers, quantity and unit, several price
 * figures, an optional scale-price table and option entries. Reading JSON fills each field from
 * the key of the same name and skips any other key. Nothing here computes the prices or checks
 * them against each other; they hold whatever the JSON sent. toString produces an indented block
 * closed by a dashed rule, so items printed one after another stay apart.
 */
package ifood.model.order.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Item {
    /**
     * Every field uses a boxed type, so an absent or null JSON key stays null instead of becoming
     * zero. Unboxing a getter result into a primitive then throws NullPointerException.
     */
    @JsonProperty("index")
    private Integer     index;
    @JsonProperty("id")
    private String      id;
    @JsonProperty("uniqueId")
    private String      uniqueId;
    @JsonProperty("name")
    private String      name;
    @JsonProperty("imageUrl")
    private String      imageUrl;
    @JsonProperty("externalCode")
    private String      externalCode;
    @JsonProperty("ean")
    private String      ean;
    /**
     * A Double, so fractional quantities such as 1.5 are kept as sent, though binary floating
     * point may hold values like 0.1 inexactly.
     */
    @JsonProperty("quantity")
    private Double      quantity;
    @JsonProperty("unit")
    private String      unit;
    /**
     * Only stored, never multiplied by quantity here, so a caller wanting a line total must read
     * totalPrice or compute it.
     */
    @JsonProperty("unitPrice")
    private Double      unitPrice;
    @JsonProperty("addition")
    private Double      addition;
    @JsonProperty("price")
    private Double      price;
    /**
     * Mapped to one ScalePrice object, not an array, so the JSON value under this key must be an
     * object or null.
     */
    @JsonProperty("scalePrices")
    private ScalePrice scalePrices;
    @JsonProperty("optionsPrice")
    private Double      optionsPrice;
    @JsonProperty("totalPrice")
    private Double      totalPrice;
    @JsonProperty("observations")
    private String      observations;
    /**
     * Keeps the order of the JSON array. The getter hands out this same array, so writes through
     * it change this item.
     */
    @JsonProperty("options")
    private Option[]    options;

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getExternalCode() {
        return externalCode;
    }

    public void setExternalCode(String externalCode) {
        this.externalCode = externalCode;
    }

    public String getEan() {
        return ean;
    }

    public void setEan(String ean) {
        this.ean = ean;
    }

    public Double getQuantity() {
        return quantity;
    }

    public void setQuantity(Double quantity) {
        this.quantity = quantity;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public Double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(Double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public Double getAddition() {
        return addition;
    }

    public void setAddition(Double addition) {
        this.addition = addition;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public ScalePrice getScalePrices() {
        return scalePrices;
    }

    public void setScalePrices(ScalePrice scalePrices) {
        this.scalePrices = scalePrices;
    }

    public Double getOptionsPrice() {
        return optionsPrice;
    }

    public void setOptionsPrice(Double optionsPrice) {
        this.optionsPrice = optionsPrice;
    }

    public Double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(Double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public String getObservations() {
        return observations;
    }

    public void setObservations(String observations) {
        this.observations = observations;
    }

    public Option[] getOptions() {
        return options;
    }

    public void setOptions(Option[] options) {
        this.options = options;
    }

    @Override
    public String toString() {
        // Options go through Arrays.toString, which prints null for a missing array, [] for an
        // empty one, and [a, b] for two entries using each Option's toString. The other fields are
        // joined by string concatenation, with null shown as null.
        return "\n    index: " + index +
                "\n    id: " + id +
                "\n    uniqueId: " + uniqueId +
                "\n    name: " + name +
                "\n    imageUrl: " + imageUrl +
                "\n    externalCode: " + externalCode +
                "\n    ean: " + ean +
                "\n    quantity: " + quantity +
                "\n    unit: " + unit +
                "\n    unitPrice: " + unitPrice +
                "\n    addition: " + addition +
                "\n    price: " + price +
                "\n    scalePrices: " + scalePrices +
                "\n    optionsPrice: " + optionsPrice +
                "\n    totalPrice: " + totalPrice +
                "\n    observations: " + observations +
                "\n    options: " + Arrays.toString(options) +
                "\n - - - - - - - - - - - - - - " ;
    }
}
