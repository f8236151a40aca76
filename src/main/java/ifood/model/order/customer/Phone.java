/*
 * Jackson-bound phone record for a customer: a number, a localizer string and its expiry time,
 * filled from matching JSON keys while any other key is ignored.
 */
package ifood.model.order.customer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Phone {
    @JsonProperty("number")
    private String number;
    @JsonProperty("localizer")
    private String localizer;
    /**
     * Parsed by Jackson's default Date handling, which accepts epoch milliseconds or ISO-8601
     * style text unless the mapper is configured otherwise.
     */
    @JsonProperty("localizerExpiration")
    private Date   localizerExpiration;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLocalizer() {
        return localizer;
    }

    public void setLocalizer(String localizer) {
        this.localizer = localizer;
    }

    public Date getLocalizerExpiration() {
        return localizerExpiration;
    }

    public void setLocalizerExpiration(Date localizerExpiration) {
        this.localizerExpiration = localizerExpiration;
    }

    @Override
    public String toString() {
        // A null string field prints inside the quotes, for example number='null'.
        return "Phone{" +
                "number='" + number + '\'' +
                ", localizer='" + localizer + '\'' +
                ", localizerExpiration=" + localizerExpiration +
                '}';
    }
}
