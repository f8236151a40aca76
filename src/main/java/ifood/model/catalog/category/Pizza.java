/*
 * Deserialization target for a pizza definition: an id plus lists of Topping, Size, Crust, Edge
 * and Shift objects. Because the class has no getters or setters, Jackson binds each list straight
 * to its private field through @JsonProperty. Unknown keys are ignored, and toString prints each
 * list on its own indented line.
 */
package ifood.model.catalog.category;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Pizza {

    @JsonProperty("id")
    private String id;
    @JsonProperty("toppings")
    private List<Topping> toppings;
    @JsonProperty("sizes")
    private List<Size> sizes;
    @JsonProperty("crusts")
    private List<Crust> crusts;
    @JsonProperty("edges")
    private List<Edge> edges;
    @JsonProperty("shifts")
    private List<Shift> shifts;

    @Override
    public String toString() {
        return '\n' +
                "    id='" + id +
                '\n' +
                "    toppings=" + toppings +
                '\n' +
                "    sizes=" + sizes +
                '\n' +
                "    crusts=" + crusts +
                '\n' +
                "    edges=" + edges +
                '\n' +
                "    shifts=" + shifts +
                '\n';
    }
}
