/*
 * Holds one price read from JSON: a single Double value plus a list of ScalePrice entries, with
 * unknown keys skipped so extra fields in the payload do not make deserialization fail. Either
 * field stays null when its key is absent. toString starts with a newline and indents both fields
 * so they nest inside a parent object's printout.
 */
package ifood.model.catalog.category;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import ifood.model.catalog.catalog.ScalePrice;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CategoryPrice {

    @JsonProperty("value")
    private Double value;      //   Preco normal.
    @JsonProperty("scalePrices")
    private List<ScalePrice> scalePrices;

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public List<ScalePrice> getScalePrices() {
        return scalePrices;
    }

    public void setScalePrices(List<ScalePrice> scalePrices) {
        this.scalePrices = scalePrices;
    }

    @Override
    public String toString() {
        return '\n' +
                "             value=" + value +
                '\n' +
                "             scalePrices=" + scalePrices;
    }
}
