/*
 * Binds one option of an order item, where quantity, unitPrice, addition and price arrive as
 * separate boxed Doubles. The class never derives one from the others, so price is taken as sent
 * and need not equal quantity times unitPrice plus addition. Any of these is null when its key is
 * missing, and unknown keys are ignored.
 */
package ifood.model.order.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Option {

    /**
     * A boxed Integer position from the payload. It is null when absent, and no order or
     * uniqueness among options is checked here.
     */
    @JsonProperty("index")
    private Integer index;
    @JsonProperty("id")
    private String id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("externalCode")
    private String externalCode;
    /**
     * The unit text is read as sent and isn't matched to quantity in any way.
     */
    @JsonProperty("unit")
    private String unit;
    @JsonProperty("quantity")
    private Double quantity;
    @JsonProperty("unitPrice")
    private Double unitPrice;
    @JsonProperty("addition")
    private Double addition;
    /**
     * Binary doubles can't hold most cent amounts exactly, so comparing price with a sum of the
     * other fields needs a tolerance.
     */
    @JsonProperty("price")
    private Double price;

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

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public Double getQuantity() {
        return quantity;
    }

    public void setQuantity(Double quantity) {
        this.quantity = quantity;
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

    @Override
    public String toString() {
        return "Option{" +
                "index=" + index +
                ", id=" + id +
                ", name=" + name +
                ", externalCode=" + externalCode +
                ", unit=" + unit +
                ", quantity=" + quantity +
                ", unitPrice=" + unitPrice +
                ", addition=" + addition +
                ", price=" + price +
                '}';
    }
}
