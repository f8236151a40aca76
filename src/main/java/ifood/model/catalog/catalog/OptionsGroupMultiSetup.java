/*
 * Option group shape used in a multisetup payload: id, name, status, externalCode and the ids of
 * its options. Unlike ItemOptionGroup it refers to options only by id, so each id must match an
 * option defined elsewhere in the same payload. ignoreUnknown skips extra keys.
 */
package ifood.model.catalog.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OptionsGroupMultiSetup {

    @JsonProperty("id")
    private String id;
    @JsonProperty("name")
    private String name;
    /**
     * Same Status type that items use, so one value set fits both.
     */
    @JsonProperty("status")
    private Status status;
    @JsonProperty("externalCode")
    private String externalCode;
    /**
     * Plain id strings; order and duplicates are kept as given.
     */
    @JsonProperty("optionIds")
    private List<String> optionIds;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getExternalCode() {
        return externalCode;
    }

    public void setExternalCode(String externalCode) {
        this.externalCode = externalCode;
    }

    public List<String> getOptionIds() {
        return optionIds;
    }

    public void setOptionIds(List<String> optionIds) {
        this.optionIds = optionIds;
    }

    @Override
    public String toString() {
        return "OptionsGroupMultiSetup{" +
                "id=" + id +
                ", name=" + name +
                ", status=" + status +
                ", externalCode=" + externalCode +
                ", optionIds=" + optionIds +
                '}';
    }
}
