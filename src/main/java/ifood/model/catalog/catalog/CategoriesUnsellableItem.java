/*
 * Holds one category entry from a catalog's unsellable-items data, read from JSON by Jackson. It
 * has an id, a status and a template as plain strings, a list of restriction strings, and two
 * lists of unsellable entries: one of UnsellableItem and one of UnsellablePizzaItem. Jackson or
 * callers fill it through the setters and read it back through the getters, and toString renders a
 * multi-line summary in Portuguese.
 */
package ifood.model.catalog.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * Keys in the JSON that match no field are skipped rather than failing the read, so extra fields
 * in the payload do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CategoriesUnsellableItem {

    @JsonProperty("id")
    private String id;

    @JsonProperty("status")
    private String status;

    @JsonProperty("template")
    private String template;

    @JsonProperty("restrictions")
    private ArrayList<String> restrictions;

    /**
     * The JSON key starts with a capital U and must match the payload exactly; the field keeps
     * that capitalised name, while its accessors use the usual getUnsellableItems and
     * setUnsellableItems form.
     */
    @JsonProperty("UnsellableItems")
    private ArrayList<UnsellableItem> UnsellableItems;

    /**
     * A separate list from UnsellableItems, so pizza entries and other entries never share one
     * collection.
     */
    @JsonProperty("unsellablePizzaItems")
    private ArrayList<UnsellablePizzaItem> unsellablePizzaItems;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public ArrayList<String> getRestrictions() {
        return restrictions;
    }

    public void setRestrictions(ArrayList<String> restrictions) {
        this.restrictions = restrictions;
    }

    public ArrayList<UnsellableItem> getUnsellableItems() {
        return UnsellableItems;
    }

    public void setUnsellableItems(ArrayList<UnsellableItem> unsellableItems) {
        UnsellableItems = unsellableItems;
    }

    public ArrayList<UnsellablePizzaItem> getUnsellablePizzaItems() {
        return unsellablePizzaItems;
    }

    public void setUnsellablePizzaItems(ArrayList<UnsellablePizzaItem> unsellablePizzaItems) {
        this.unsellablePizzaItems = unsellablePizzaItems;
    }

    @Override
    public String toString() {
        // A null field or list prints as the word null; each list prints through its own toString,
        // so every element's toString decides how entries look.
        return "Itens não disponíveis para venda:" +
            "\nId: " + id +
            "\nStatus: " + status +
            "\nTemplate: " + template +
            "\nRestrições: " + restrictions +
            "\nItens não disponíveis: " + UnsellableItems +
            "\nItens não disponíveis (pizzaria): " + unsellablePizzaItems + "\n";
    }
}
