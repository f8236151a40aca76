/*
 * Jackson-bound payment summary: prepaid and pending amounts plus the list of payment methods,
 * with unknown JSON keys skipped and toString giving an indented block.
 */
package ifood.model.order.payment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Payment {
    @JsonProperty("prepaid")
    private Double            prepaid;
    @JsonProperty("pending")
    private Double            pending;
    /**
     * Declared as ArrayList, so Jackson builds an ArrayList from the JSON array and keeps its
     * order. It is null if the key is absent.
     */
    @JsonProperty("methods")
    private ArrayList<Method> methods;

    public Double getPrepaid() {
        return prepaid;
    }

    public void setPrepaid(Double prepaid) {
        this.prepaid = prepaid;
    }

    public Double getPending() {
        return pending;
    }

    public void setPending(Double pending) {
        this.pending = pending;
    }

    public ArrayList<Method> getMethods() {
        return methods;
    }

    public void setMethods(ArrayList<Method> methods) {
        this.methods = methods;
    }

    @Override
    public String toString() {
        // The list prints through ArrayList.toString, giving [] when empty and null when unset.
        return "\n    prepaid: " + prepaid +
                "\n    pending: " + pending +
                "\n    methods: " + methods;
    }
}
