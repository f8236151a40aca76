/*
 * Jackson-bound holder for an order's "metadata" object. Unknown JSON properties are skipped, and
 * toString wraps the nested value's own text.
 */
package ifood.model.order.additionalInfo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AdditionalInfo {
    /**
     * Left null when the JSON has no "metadata" key, and toString then prints metadata=null.
     */
    @JsonProperty("metadata")
    private Metadata<String, String> metadata;

    public Metadata<String, String> getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata<String, String> metadata) {
        this.metadata = metadata;
    }

    @Override
    public String toString() {
        return "AdditionalInfo{" +
                "metadata=" + metadata +
                '}';
    }
}
