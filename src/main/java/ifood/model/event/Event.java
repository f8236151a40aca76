/*
 * Binds one event record from JSON: its own id, a short code and a full code, the order and
 * merchant it refers to, and the creation time. Jackson turns createdAt into a java.util.Date, and
 * with its default settings it accepts epoch milliseconds or ISO-8601 text. Unknown keys are
 * ignored.
 */
package ifood.model.event;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * Evento de pedido devolvido pelo polling da API do iFood.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Event {

    /**
     * Identifies the event itself, apart from orderId, so several events may carry the same order.
     */
    @JsonProperty("id")
    private String id;
    @JsonProperty("code")
    private String code;
    @JsonProperty("fullCode")
    private String fullCode;
    @JsonProperty("orderId")
    private String orderId;
    @JsonProperty("merchantId")
    private String merchantId;
    /**
     * Date is mutable and the getter returns the stored instance, so a caller that changes it also
     * changes this event.
     */
    @JsonProperty("createdAt")
    private Date createdAt;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFullCode() {
        return fullCode;
    }

    public void setFullCode(String fullCode) {
        this.fullCode = fullCode;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public String toString() {
        return "Event{" +
                "id=" + id +
                ", code=" + code +
                ", fullCode=" + fullCode +
                ", orderId=" + orderId +
                ", merchantId=" + merchantId +
                ", createdAt=" + createdAt +
                '}';
    }
}
