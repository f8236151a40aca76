/*
 * Binds one page of a product listing: a count, a page number and the products as Product objects.
 * Both numbers are boxed Integers and are null when missing. The class doesn't check that count
 * matches the size of elements.
 */
package ifood.model.catalog.product;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductList {

    @JsonProperty("count")
    private Integer count;
    @JsonProperty("page")
    private Integer page;
    /**
     * Each element is deserialized with Product's mappings.
     */
    @JsonProperty("elements")
    private List<Product> elements;

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public List<Product> getElements() {
        return elements;
    }

    public void setElements(List<Product> elements) {
        this.elements = elements;
    }

    @Override
    public String toString() {
        return "ProductList{" +
                "count=" + count +
                ", page=" + page +
                ", elements=" + elements +
                '}';
    }
}
