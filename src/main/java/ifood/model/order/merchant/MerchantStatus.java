/*
 * Binds an operation, a sales channel, an availability flag and a state as Jackson reads them from
 * JSON. The state string and the flag are stored apart, and nothing here keeps them consistent.
 * Unknown keys are ignored.
 */
package ifood.model.order.merchant;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MerchantStatus {

    @JsonProperty("operation")
    private String operation;
    @JsonProperty("salesChannel")
    private String salesChannel;
    /**
     * A boxed Boolean, so it has three possible values: true, false, and null when the key is
     * missing. Unboxing a null into a boolean throws NullPointerException.
     */
    @JsonProperty("available")
    private Boolean available;
    @JsonProperty("state")
    private String state;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getSalesChannel() {
        return salesChannel;
    }

    public void setSalesChannel(String salesChannel) {
        this.salesChannel = salesChannel;
    }

    public Boolean getAvailable() {
        return available;
    }

    public void setAvailable(Boolean available) {
        this.available = available;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "MerchantStatus{" +
                "operation=" + operation +
                ", salesChannel=" + salesChannel +
                ", available=" + available +
                ", state=" + state +
                '}';
    }
}
