/*
 * Collects the sale parameters of a pizza for one catalog: crust and edge entries that each carry
 * one price, and topping entries whose prices are keyed by string. An instance can be created
 * empty for Jackson, or directly from the three lists, with or without a catalog id. toString
 * labels the block and embeds each list, leaving the detail to the element types' own toString.
 */
package ifood.model.catalog.pizza;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PizzaSaleParameters {

    @JsonProperty("catalogId")
    private String catalogId;
    @JsonProperty("crusts")
    private List<CrustPizzaSaleParameters> crusts;
    @JsonProperty("edges")
    private List<EdgePizzaSaleParameters> edges;
    @JsonProperty("toppings")
    private List<ToppingPizzaSaleParameters> toppings;

    /**
     * Jackson needs this no-argument constructor to create the object before filling the annotated
     * fields; the other constructors alone would make deserialization fail.
     */
    public PizzaSaleParameters() {
    }

    /**
     * Leaves catalogId null. The lists are stored by reference, so later changes to the caller's
     * lists are visible here.
     */
    public PizzaSaleParameters(List<CrustPizzaSaleParameters> crusts, List<EdgePizzaSaleParameters> edges, List<ToppingPizzaSaleParameters> toppings) {
        this.crusts = crusts;
        this.edges = edges;
        this.toppings = toppings;
    }

    /**
     * Sets all four fields, including catalogId, again storing the list references as given.
     */
    public PizzaSaleParameters(String catalogId, List<CrustPizzaSaleParameters> crusts, List<EdgePizzaSaleParameters> edges, List<ToppingPizzaSaleParameters> toppings) {
        this.catalogId = catalogId;
        this.crusts = crusts;
        this.edges = edges;
        this.toppings = toppings;
    }


    @Override
    public String toString() {
        // The crust and edge entries have no toString of their own, so their part of this output
        // shows only class names and hashes; the toppings print their id and prices.
        return '\n' +
                "PizzaSaleParameters: "+'\n' +
                "    catalogId: " + catalogId +'\n' +
                "    crusts: " + crusts +'\n' +
                "    edges: " + edges +'\n' +
                "    toppings: " + toppings;
    }

    public String getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(String catalogId) {
        this.catalogId = catalogId;
    }

    public List<CrustPizzaSaleParameters> getCrusts() {
        return crusts;
    }

    public void setCrusts(List<CrustPizzaSaleParameters> crusts) {
        this.crusts = crusts;
    }

    public List<EdgePizzaSaleParameters> getEdges() {
        return edges;
    }

    public void setEdges(List<EdgePizzaSaleParameters> edges) {
        this.edges = edges;
    }

    public List<ToppingPizzaSaleParameters> getToppings() {
        return toppings;
    }

    public void setToppings(List<ToppingPizzaSaleParameters> toppings) {
        this.toppings = toppings;
    }
}
