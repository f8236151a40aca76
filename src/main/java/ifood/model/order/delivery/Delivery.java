/*
 * Jackson-bound delivery details of an order: the mode, who delivers, when, free-text observations
 * and a nested address object. Keys not declared here are skipped when reading JSON, and toString
 * renders the fields as an indented block with Portuguese labels.
 */
package ifood.model.order.delivery;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Delivery {
    @JsonProperty("mode")
    private String          mode;
    @JsonProperty("deliveredBy")
    private String          deliveredBy;
    /**
     * Read with Jackson's default Date handling, and toString prints it through Date.toString in
     * the JVM's default time zone.
     */
    @JsonProperty("deliveryDateTime")
    private Date            deliveryDateTime;
    @JsonProperty("observations")
    private String          observations;
    @JsonProperty("deliveryAddress")
    private DeliveryAddress deliveryAddress;

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getDeliveredBy() {
        return deliveredBy;
    }

    public void setDeliveredBy(String deliveredBy) {
        this.deliveredBy = deliveredBy;
    }

    public Date getDeliveryDateTime() {
        return deliveryDateTime;
    }

    public void setDeliveryDateTime(Date deliveryDateTime) {
        this.deliveryDateTime = deliveryDateTime;
    }

    public String getObservations() {
        return observations;
    }

    public void setObservations(String observations) {
        this.observations = observations;
    }

    public DeliveryAddress getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(DeliveryAddress deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    @Override
    public String toString() {
        // Each field starts on a new line indented four spaces, so the text can follow a parent
        // heading. The address is appended through its own toString, and a null field shows as
        // null.
        return "\n    modo: " + mode + "\n    resposável pela entrega: " + deliveredBy + "\n    data e horário de entrega: "
                + deliveryDateTime + "\n    observações: " + observations + "\n    endereço: " + deliveryAddress;
    }
}
