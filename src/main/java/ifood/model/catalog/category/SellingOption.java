/*
 * Describes how a product may be sold by quantity, bound from JSON: a minimum, an increment step,
 * the allowed unit names and an average unit. Every field is a boxed or reference type that stays
 * null when its key is absent. The getters and setters are plain field access and do not check the
 * values against one another.
 */
package ifood.model.catalog.category;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SellingOption {

    /**
     * Integer rather than int, so a missing key stays null and can be told apart from an explicit
     * zero.
     */
    @JsonProperty("minimum")
    private Integer minimum;
    @JsonProperty("incremental")
    private Integer incremental;
    @JsonProperty("availableUnits")
    private List<String> availableUnits;
    @JsonProperty("averageUnit")
    private Integer averageUnit;

    public Integer getMinimum() {
        return minimum;
    }

    public void setMinimum(Integer minimum) {
        this.minimum = minimum;
    }

    public Integer getIncremental() {
        return incremental;
    }

    public void setIncremental(Integer incremental) {
        this.incremental = incremental;
    }

    public List<String> getAvailableUnits() {
        return availableUnits;
    }

    public void setAvailableUnits(List<String> availableUnits) {
        this.availableUnits = availableUnits;
    }

    public Integer getAverageUnit() {
        return averageUnit;
    }

    public void setAverageUnit(Integer averageUnit) {
        this.averageUnit = averageUnit;
    }

    @Override
    public String toString() {
        // Starts with a newline and uses deep indentation so the block nests under a parent's
        // printout; any null field prints as the text "null".
        return  '\n'+
                "            minimum: "+ minimum +'\n'+
                "            incremental: "+ incremental +'\n'+
                "            availableUnits: "+ availableUnits +'\n'+
                "            averageUnit: "+ averageUnit;
    }
}
