/*
 * Describes an order's tracking state: the delivery and pickup estimates, the expected delivery
 * time, the current coordinates and when they were recorded. Jackson fills it from JSON keys
 * matching the field names and skips unknown keys, and toString renders it as a Portuguese
 * multi-line report.
 */
package ifood.model.orderSupport;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeliveryLocation {

    @JsonProperty("deliveryEtaEnd")
    private String deliveryEtaEnd;

    /**
     * Jackson can only read LocalDateTime values when the mapper has the Java time module
     * registered; without it, deserializing this class fails.
     */
    @JsonProperty("expectedDelivery")
    private LocalDateTime expectedDelivery;

    @JsonProperty("latitude")
    private Double latitude;

    @JsonProperty("longitude")
    private Double longitude;

    /**
     * Unlike deliveryEtaEnd, which is kept as text, this estimate is read as a number.
     */
    @JsonProperty("pickupEtaStart")
    private Double pickupEtaStart;

    @JsonProperty("trackDate")
    private LocalDateTime trackDate;

    public String getDeliveryEtaEnd() {
        return deliveryEtaEnd;
    }

    public void setDeliveryEtaEnd(String deliveryEtaEnd) {
        this.deliveryEtaEnd = deliveryEtaEnd;
    }

    public LocalDateTime getExpectedDelivery() {
        return expectedDelivery;
    }

    public void setExpectedDelivery(LocalDateTime expectedDelivery) {
        this.expectedDelivery = expectedDelivery;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getPickupEtaStart() {
        return pickupEtaStart;
    }

    public void setPickupEtaStart(Double pickupEtaStart) {
        this.pickupEtaStart = pickupEtaStart;
    }

    public LocalDateTime getTrackDate() {
        return trackDate;
    }

    public void setTrackDate(LocalDateTime trackDate) {
        this.trackDate = trackDate;
    }

    @Override
    public String toString() {
        // Each label starts a new line and the report ends with one, so several reports printed
        // back to back stay separated; null fields print as null.
        return "Rastreamento do pedido: "+
                "\nEstimativa de chegada: "+ deliveryEtaEnd +
                "\nData e hora esperada para entrega: " + expectedDelivery +
                "\nLatitude: " + latitude +
                "\nLongitude: " + longitude +
                "\nEstimativa para a coleta do pedido: " + pickupEtaStart +
                "\nRastreamento feito: " + trackDate+"\n";
    }
}
