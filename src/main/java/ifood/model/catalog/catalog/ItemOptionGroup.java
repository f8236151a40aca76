/*
 * Jackson model of an option group on an item: its id and name, the minimum and maximum quantity,
 * its position, and the Options it contains. The numeric fields are Integer, so a missing key
 * stays null rather than 0. Nothing here checks that minQuantity is at most maxQuantity or that
 * the option count fits those limits.
 */
package ifood.model.catalog.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemOptionGroup {

    @JsonProperty("optionGroupId")
    private String optionGroupId;
    @JsonProperty("name")
    private String name;
    /**
     * Null when the key is absent; callers treating null as zero must do so themselves.
     */
    @JsonProperty("minQuantity")
    private Integer minQuantity;
    @JsonProperty("maxQuantity")
    private Integer maxQuantity;
    /**
     * Position of the group, kept as sent with no check against the other groups for gaps or
     * duplicates.
     */
    @JsonProperty("optionGroupIndex")
    private Integer optionGroupIndex;
    /**
     * Options are embedded whole here, each with its own price, unlike the multisetup group, which
     * lists only option ids.
     */
    @JsonProperty("options")
    private List<Options> options;

    public String getOptionGroupId() {
        return optionGroupId;
    }

    public void setOptionGroupId(String optionGroupId) {
        this.optionGroupId = optionGroupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getMinQuantity() {
        return minQuantity;
    }

    public void setMinQuantity(Integer minQuantity) {
        this.minQuantity = minQuantity;
    }

    public Integer getMaxQuantity() {
        return maxQuantity;
    }

    public void setMaxQuantity(Integer maxQuantity) {
        this.maxQuantity = maxQuantity;
    }

    public Integer getOptionGroupIndex() {
        return optionGroupIndex;
    }

    public void setOptionGroupIndex(Integer optionGroupIndex) {
        this.optionGroupIndex = optionGroupIndex;
    }

    public List<Options> getOptions() {
        return options;
    }

    public void setOptions(List<Options> options) {
        this.options = options;
    }

    @Override
    public String toString() {
        return "ItemOptionGroup{" +
                "optionGroupId=" + optionGroupId +
                ", name=" + name +
                ", minQuantity=" + minQuantity +
                ", maxQuantity=" + maxQuantity +
                ", optionGroupIndex=" + optionGroupIndex +
                ", options=" + options +
                '}';
    }
}
