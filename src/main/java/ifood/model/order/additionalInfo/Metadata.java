/*
 * Holds no fields, so Jackson discards every property it is given, and toString prints a constant.
 */
package ifood.model.order.additionalInfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Metadata<T, T1> {

    @Override
    public String toString() {
        return "Metadata{}";
    }
}
