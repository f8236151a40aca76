/*
 * Request body for changing pizza prices in one catalog: a catalog id plus separate lists of
 * crust, edge and topping price updates, whose element types come from the catalog.catalog
 * package. Jackson fills the fields through @JsonProperty and drops unknown keys. Each list is
 * null when its key is absent, so code reading one must check every list on its own rather than
 * assume all three are present.
 */
package ifood.model.catalog.pizza;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import ifood.model.catalog.catalog.CrustPriceUpdate;
import ifood.model.catalog.catalog.EdgePriceUpdate;
import ifood.model.catalog.catalog.ToppingPriceUpdate;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PizzaPriceUpdate {

    @JsonProperty("catalogId")
    private String catalogId;
    @JsonProperty("crusts")
    private List<CrustPriceUpdate> crusts;
    @JsonProperty("edges")
    private List<EdgePriceUpdate> edges;
    @JsonProperty("toppings")
    private List<ToppingPriceUpdate> toppings;

    public String getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(String catalogId) {
        this.catalogId = catalogId;
    }

    public List<CrustPriceUpdate> getCrusts() {
        return crusts;
    }

    public void setCrusts(List<CrustPriceUpdate> crusts) {
        this.crusts = crusts;
    }

    public List<EdgePriceUpdate> getEdges() {
        return edges;
    }

    public void setEdges(List<EdgePriceUpdate> edges) {
        this.edges = edges;
    }

    public List<ToppingPriceUpdate> getToppings() {
        return toppings;
    }

    public void setToppings(List<ToppingPriceUpdate> toppings) {
        this.toppings = toppings;
    }
}
