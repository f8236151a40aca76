/*
 * Binds a delivery address from JSON as ten independent strings. formattedAddress is stored beside
 * the separate parts, and nothing here builds it from them or checks that they agree. A change to
 * streetName therefore leaves formattedAddress as it was. All fields are null when their keys are
 * missing, and unknown keys are ignored.
 */
package ifood.model.order.delivery;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeliveryAddress {

    @JsonProperty("streetName")
    private String streetName;
    /**
     * A string rather than a number, so values with letters, or none at all, pass through
     * unchanged.
     */
    @JsonProperty("streetNumber")
    private String streetNumber;
    @JsonProperty("formattedAddress")
    private String formattedAddress;
    @JsonProperty("neighborhood")
    private String neighborhood;
    @JsonProperty("complement")
    private String complement;
    /**
     * Kept as text with no format check, so separators or leading zeros stay as sent.
     */
    @JsonProperty("postalCode")
    private String postalCode;
    @JsonProperty("city")
    private String city;
    /**
     * Free text; no list of allowed values is enforced.
     */
    @JsonProperty("state")
    private String state;
    @JsonProperty("country")
    private String country;
    @JsonProperty("reference")
    private String reference;

    public String getStreetName() {
        return streetName;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    /**
     * Returns the stored text only; it isn't rebuilt from the separate fields.
     */
    public String getFormattedAddress() {
        return formattedAddress;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public String getComplement() {
        return complement;
    }

    public void setComplement(String complement) {
        this.complement = complement;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    @Override
    public String toString() {
        // Prints every part, with null shown as the text null, which makes missing parts easy to
        // spot.
        return "DeliveryAddress{" +
                "streetName=" + streetName +
                ", streetNumber=" + streetNumber +
                ", formattedAddress=" + formattedAddress +
                ", neighborhood=" + neighborhood +
                ", complement=" + complement +
                ", postalCode=" + postalCode +
                ", city=" + city +
                ", state=" + state +
                ", country=" + country +
                ", reference=" + reference +
                '}';
    }
}
