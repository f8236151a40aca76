/*
 * Jackson model of a catalog: its id, the list of context strings and a status string.
 * ignoreUnknown lets extra keys through without error. A missing context key leaves null rather
 * than an empty list, so callers should check before iterating.
 */
package ifood.model.catalog.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Catalog {

    @JsonProperty("catalogId")
    private String catalogId;
    @JsonProperty("context")
    private List<String> context;
    @JsonProperty("status")
    private String status;

    public String getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(String catalogId) {
        this.catalogId = catalogId;
    }

    public List<String> getContext() {
        return context;
    }

    public void setContext(List<String> context) {
        this.context = context;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "Catalog{" +
                "catalogId=" + catalogId +
                ", context=" + context +
                ", status=" + status +
                '}';
    }
}
