/*
 * Holds the takeout part of an order as read from JSON by Jackson. Each field is bound to the JSON
 * key of the same name, and unknown keys are skipped rather than failing the read.
 */
package ifood.model.order.takeout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Takeout {
    @JsonProperty("mode")
    private String mode;

    @JsonProperty("takeoutDateTime")
    private Date takeoutDateTime;

    @JsonProperty("observations")
    private String observations;

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public Date getTakeoutDateTime() {
        return takeoutDateTime;
    }

    public void setTakeoutDateTime(Date takeoutDateTime) {
        this.takeoutDateTime = takeoutDateTime;
    }

    public String getObservations() {
        return observations;
    }

    public void setObservations(String observations) {
        this.observations = observations;
    }

    @Override
    public String toString() {
        // Wraps the two text fields in single quotes, so an empty value shows as '' and a missing
        // one as 'null'.
        return "Takeout{" +
                "mode='" + mode + '\'' +
                ", takeoutDateTime=" + takeoutDateTime +
                ", observations='" + observations + '\'' +
                '}';
    }
}
