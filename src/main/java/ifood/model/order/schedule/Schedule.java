/*
 * Jackson-bound scheduled delivery window with start and end times, read from JSON with unknown
 * keys ignored and printed with Portuguese labels.
 */
package ifood.model.order.schedule;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Schedule {
    /**
     * LocalDateTime carries no zone or offset, and Jackson reads it only when the JSR-310 time
     * module is registered on the mapper.
     */
    @JsonProperty("deliveryDateTimeStart")
    private LocalDateTime deliveryDateTimeStart;
    @JsonProperty("deliveryDateTimeEnd")
    private LocalDateTime deliveryDateTimeEnd;

    public LocalDateTime getDeliveryDateTimeStart() {
        return deliveryDateTimeStart;
    }

    public void setDeliveryDateTimeStart(LocalDateTime deliveryDateTimeStart) {
        this.deliveryDateTimeStart = deliveryDateTimeStart;
    }

    public LocalDateTime getDeliveryDateTimeEnd() {
        return deliveryDateTimeEnd;
    }

    public void setDeliveryDateTimeEnd(LocalDateTime deliveryDateTimeEnd) {
        this.deliveryDateTimeEnd = deliveryDateTimeEnd;
    }

    @Override
    public String toString() {
        // Nothing here checks that the start comes before the end. Each value prints in
        // LocalDateTime's ISO form, or as null.
        return "\n    início do horário agendado: " + deliveryDateTimeStart + "\n    fim do horário agendado: "
        + deliveryDateTimeEnd;
    }
}
