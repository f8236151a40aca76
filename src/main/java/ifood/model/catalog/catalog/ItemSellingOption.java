/*
 * Holds the selling rules SellableItem reads under itemSellingOption: a minimum amount, an
 * increment step and the list of unit names offered. All three are boxed, so an absent key stays
 * null instead of becoming zero.
 */
package ifood.model.catalog.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemSellingOption {

    @JsonProperty("minimum")
    private Double minimum;

    @JsonProperty("incremental")
    private Double incremental;

    @JsonProperty("availableUnits")
    private List<String> availableUnits;

    public Double getMinimum() {
        return minimum;
    }

    public void setMinimum(Double minimum) {
        this.minimum = minimum;
    }

    public Double getIncremental() {
        return incremental;
    }

    public void setIncremental(Double incremental) {
        this.incremental = incremental;
    }

    public List<String> getAvailableUnits() {
        return availableUnits;
    }

    public void setAvailableUnits(List<String> availableUnits) {
        this.availableUnits = availableUnits;
    }

    @Override
    public String toString() {
        // Each line starts on a new line with a four-space indent so it nests under the
        // itemSellingOption label; for minimum 0.5 and incremental 0.25 it prints minimum=0.5 and
        // incremental=0.25 on separate lines, then the units list.
        return "\n" +
            "    minimum=" + minimum +
            "\n    incremental=" + incremental +
            "\n    availableUnits=" + availableUnits;
    }
}
