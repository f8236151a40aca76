/*
 * Extends ItemDtoSend so that Jackson reads the inherited id, status, price, externalCode and
 * index together with type, categoryId and productId from the same JSON object. toString nests the
 * parent's text inside its own, so fields added to ItemDtoSend also appear here.
 */
package ifood.model.catalog.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Catalog item as the API returns it: the fields sent when creating it plus its type, category
 * and product.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Item extends ItemDtoSend {

    @JsonProperty("type")
    private String type;
    @JsonProperty("categoryId")
    private String categoryId;
    @JsonProperty("productId")
    private String productId;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    @Override
    public String toString() {
        return "Item{" + super.toString() + ", type=" + type + ", categoryId=" + categoryId + ", productId=" + productId + '}';
    }
}
