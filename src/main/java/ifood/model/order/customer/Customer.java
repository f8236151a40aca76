/*
 * Binds a customer from an order payload, with a nested Phone. CustomerDto reads this object
 * through its getters and turns each null into an empty string or 0. Values here may be null and
 * are kept as received. Unknown keys are ignored.
 */
package ifood.model.order.customer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Customer {

    @JsonProperty("id")
    private String id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("documentNumber")
    private String documentNumber;
    /**
     * A boxed Integer, so an absent count stays null; CustomerDto maps that null to 0.
     */
    @JsonProperty("ordersCountOnMerchant")
    private Integer ordersCountOnMerchant;
    /**
     * Null when the key is missing. CustomerDto checks both this and its number before reading it.
     */
    @JsonProperty("phone")
    private Phone phone;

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

    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public Integer getOrdersCountOnMerchant() {
        return ordersCountOnMerchant;
    }

    public void setOrdersCountOnMerchant(Integer ordersCountOnMerchant) {
        this.ordersCountOnMerchant = ordersCountOnMerchant;
    }

    public Phone getPhone() {
        return phone;
    }

    public void setPhone(Phone phone) {
        this.phone = phone;
    }

    @Override
    public String toString() {
        return "Customer{" +
                "id=" + id +
                ", name=" + name +
                ", documentNumber=" + documentNumber +
                ", ordersCountOnMerchant=" + ordersCountOnMerchant +
                ", phone=" + phone +
                '}';
    }
}
