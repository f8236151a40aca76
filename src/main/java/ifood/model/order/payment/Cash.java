/*
 * Jackson-bound cash payment detail holding the single changeFor amount, read from JSON with
 * unknown keys ignored.
 */
package ifood.model.order.payment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Cash{
    /**
     * A boxed Double, so a missing key leaves it null rather than 0.0.
     */
    @JsonProperty("changeFor")
    private Double changeFor;

    public Double getChangeFor() {
        return changeFor;
    }

    public void setChangeFor(Double changeFor) {
        this.changeFor = changeFor;
    }

    @Override
    public String toString() {
        return "Cash{" +
                "changeFor=" + changeFor +
                '}';
    }
}
