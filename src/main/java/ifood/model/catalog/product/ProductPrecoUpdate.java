/*
 * Carries a price change for one product, identified by both a product id and an external code,
 * together with a Price and a list of resource enums. There are no Jackson annotations and no
 * no-argument constructor, so instances come only from the four-argument constructor. A bean-based
 * serializer would find the fields through the public getters.
 */
package ifood.model.catalog.product;

import ifood.model.catalog.catalog.Price;

import java.util.List;

public class ProductPrecoUpdate {

    private String productId;
    private String externalCode;
    private Price price;
    /**
     * Typed with the raw Enum base class, so constants from different enum classes can be mixed in
     * one list, and no type check applies when adding them.
     */
    private List<Enum> resources;

    public ProductPrecoUpdate(String productId, String externalCode, Price price, List<Enum> resources) {
        this.productId = productId;
        this.externalCode = externalCode;
        this.price = price;
        this.resources = resources;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getExternalCode() {
        return externalCode;
    }

    public void setExternalCode(String externalCode) {
        this.externalCode = externalCode;
    }

    public Price getPrice() {
        return price;
    }

    public void setPrice(Price price) {
        this.price = price;
    }

    public List<Enum> getResources() {
        return resources;
    }

    public void setResources(List<Enum> resources) {
        this.resources = resources;
    }

    @Override
    public String toString() {
        return "ProductPrecoUpdate " + '\n' +
                "        productId: " + productId + '\n' +
                "        externalCode: " + externalCode + '\n' +
                "        price: " + price + '\n' +
                "        resources: " + resources;
    }


}
