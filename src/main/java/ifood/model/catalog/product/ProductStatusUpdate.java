/*
 * Carries a status change for one product, keyed by product id and external code, with a new
 * status and a list of resources, both typed as raw Enum. Instances come only from the
 * four-argument constructor and can be changed afterwards through the setters. toString gives an
 * indented, multi-line summary.
 */
package ifood.model.catalog.product;

import java.util.List;

public class ProductStatusUpdate {

    private String productId;
    private String externalCode;
    /**
     * Typed as the Enum base class, so any enum constant is accepted here, and its own toString is
     * what the summary prints.
     */
    private Enum status;
    private List<Enum> resources;

    public ProductStatusUpdate(String productId, String externalCode, Enum status, List<Enum> resources) {
        this.productId = productId;
        this.externalCode = externalCode;
        this.status = status;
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

    public Enum getStatus() {
        return status;
    }

    public void setStatus(Enum status) {
        this.status = status;
    }

    public List<Enum> getResources() {
        return resources;
    }

    public void setResources(List<Enum> resources) {
        this.resources = resources;
    }

    @Override
    public String toString() {
        return "Product Update " + '\n' +
                "    productId: " + productId + '\n' +
                "    externalCode: " + externalCode + '\n' +
                "    status: " + status + '\n' +
                "    resources: " + resources;
    }

}
