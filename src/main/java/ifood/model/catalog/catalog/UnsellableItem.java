/*
 * Binds one catalog item that can't be sold: its id, the product it points to and a list of
 * restriction strings. Fields stay null when their keys are missing, and unknown keys are ignored.
 */
package ifood.model.catalog.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UnsellableItem {

    @JsonProperty("id")
    private String id;
    @JsonProperty("productId")
    private String productId;
    /**
     * Null when the key is absent and empty when the JSON array is empty. The setter stores the
     * list it is given and the getter returns that same list.
     */
    @JsonProperty("restrictions")
    private List<String> restrictions;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public List<String> getRestrictions() {
        return restrictions;
    }

    public void setRestrictions(List<String> restrictions) {
        this.restrictions = restrictions;
    }

    @Override
    public String toString() {
        return "UnsellableItem{" +
                "id=" + id +
                ", productId=" + productId +
                ", restrictions=" + restrictions +
                '}';
    }
}
