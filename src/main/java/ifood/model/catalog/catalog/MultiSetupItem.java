/*
 * Groups one item with its products, option groups and options as four JSON sections, each mapped
 * to its own multi-setup type. It has no logic: Jackson fills it from JSON or writes it out, and
 * callers reach each part through the getters and setters.
 */
package ifood.model.catalog.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Extra keys are skipped on read, and any section missing from the JSON stays null rather than
 * becoming an empty list, so callers must check for null before iterating.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MultiSetupItem {

    @JsonProperty("item")
    private ItemMultiSetup item;

    @JsonProperty("products")
    private List<ProductMultiSetup> products;

    @JsonProperty("optionGroups")
    private List<OptionsGroupMultiSetup> optionGroups;

    @JsonProperty("options")
    private List<OptionsMultiSetup> options;

    public ItemMultiSetup getItem() {
        return item;
    }

    public void setItem(ItemMultiSetup item) {
        this.item = item;
    }

    public List<ProductMultiSetup> getProducts() {
        return products;
    }

    public void setProducts(List<ProductMultiSetup> products) {
        this.products = products;
    }

    public List<OptionsGroupMultiSetup> getOptionGroups() {
        return optionGroups;
    }

    public void setOptionGroups(List<OptionsGroupMultiSetup> optionGroups) {
        this.optionGroups = optionGroups;
    }

    public List<OptionsMultiSetup> getOptions() {
        return options;
    }

    public void setOptions(List<OptionsMultiSetup> options) {
        this.options = options;
    }
}
