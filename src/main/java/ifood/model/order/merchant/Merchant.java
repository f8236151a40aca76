/*
 * Binds an id, a name and a corporate name from JSON, all strings. Nothing here requires them to
 * differ or to be present: a missing key leaves null and unknown keys are ignored.
 */
package ifood.model.order.merchant;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Merchant {

    @JsonProperty("id")
    private String id;
    @JsonProperty("name")
    private String name;
    /**
     * Separate from name; both are kept as sent.
     */
    @JsonProperty("corporateName")
    private String corporateName;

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

    public String getCorporateName() {
        return corporateName;
    }

    public void setCorporateName(String corporateName) {
        this.corporateName = corporateName;
    }

    @Override
    public String toString() {
        return "Merchant{" +
                "id=" + id +
                ", name=" + name +
                ", corporateName=" + corporateName +
                '}';
    }
}
