/*
 * Binds one benefit with its value and what it applies to: target is a free string and targetId is
 * the id of that target. Neither string is checked against known values here, and missing keys
 * leave nulls.
 */
package ifood.model.order.benefit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Benefit {

    /**
     * Boxed Double that is null when the key is absent, so it must be checked before arithmetic.
     */
    @JsonProperty("value")
    private Double value;
    @JsonProperty("target")
    private String target;
    @JsonProperty("targetId")
    private String targetId;

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    @Override
    public String toString() {
        return "Benefit{" +
                "value=" + value +
                ", target=" + target +
                ", targetId=" + targetId +
                '}';
    }
}
