/*
 * Holds one payment entry of an order as Jackson maps it from JSON: amount, currency, method and
 * type text, a prepaid flag and an optional nested Cash object. Jackson fills it through the
 * annotated fields and the setters, and toString prints every field, nested Cash included.
 */
package ifood.model.order.payment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON keys are skipped, so extra fields in the payload do not fail deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Method {

    /**
     * Boxed types keep absent keys as null rather than 0 or false.
     */
    @JsonProperty("value")
    private Double value;
    @JsonProperty("currency")
    private String currency;
    @JsonProperty("method")
    private String method;
    @JsonProperty("type")
    private String type;
    @JsonProperty("prepaid")
    private Boolean prepaid;
    @JsonProperty("cash")
    private Cash cash;

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getPrepaid() {
        return prepaid;
    }

    public void setPrepaid(Boolean prepaid) {
        this.prepaid = prepaid;
    }

    public Cash getCash() {
        return cash;
    }

    public void setCash(Cash cash) {
        this.cash = cash;
    }

    @Override
    public String toString() {
        return "Method{" +
                "value=" + value +
                ", currency=" + currency +
                ", method=" + method +
                ", type=" + type +
                ", prepaid=" + prepaid +
                ", cash=" + cash +
                '}';
    }
}
