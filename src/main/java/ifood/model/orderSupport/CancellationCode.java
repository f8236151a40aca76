/*
 * Maps one cancellation option from JSON with Jackson: the code and its text, ignoring any other
 * keys.
 */
package ifood.model.orderSupport;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Motivo de cancelamento aceito pelo iFood para um pedido.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CancellationCode {

    /**
     * The code is kept as text, exactly as it appears in the JSON.
     */
    @JsonProperty("cancelCodeId")
    private String cancelCodeId;
    @JsonProperty("description")
    private String description;

    public String getCancelCodeId() {
        return cancelCodeId;
    }

    public void setCancelCodeId(String cancelCodeId) {
        this.cancelCodeId = cancelCodeId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The output is not JSON; values are printed raw, null included.
     */
    @Override
    public String toString() {
        return "CancellationCode{" +
                "cancelCodeId=" + cancelCodeId +
                ", description=" + description +
                '}';
    }
}
