/*
 * Carries an order's money totals and its campaign, filled by Jackson from JSON keys named after
 * each field while unknown keys are ignored. All amounts are boxed Double, so a key absent from
 * the JSON leaves null rather than zero, and callers doing arithmetic must check for that first.
 */
package ifood.model.order.total;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Total {
    @JsonProperty("subTotal")
    private Double subTotal;
    @JsonProperty("deliveryFee")
    private Double deliveryFee;
    @JsonProperty("benefits")
    private Double benefits;
    @JsonProperty("additionalFees")
    private Double additionalFees;
    @JsonProperty("orderAmount")
    private Double orderAmount;
    @JsonProperty("campaign")
    private Campaign campaign;

    public Double getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(Double subTotal) {
        this.subTotal = subTotal;
    }

    public Double getDeliveryFee() {
        return deliveryFee;
    }

    public void setDeliveryFee(Double deliveryFee) {
        this.deliveryFee = deliveryFee;
    }

    public Double getBenefits() {
        return benefits;
    }

    public void setBenefits(Double benefits) {
        this.benefits = benefits;
    }

    public Double getAdditionalFees() {
        return additionalFees;
    }

    public void setAdditionalFees(Double additionalFees) {
        this.additionalFees = additionalFees;
    }

    public Double getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(Double orderAmount) {
        this.orderAmount = orderAmount;
    }

    public Campaign getCampaign() {
        return campaign;
    }

    public void setCampaign(Campaign campaign) {
        this.campaign = campaign;
    }

    @Override
    public String toString() {
        // Builds an indented block meant to follow a label. It opens with a newline and puts each
        // value on its own line, so nulls print as the word null and the campaign appears through
        // its own toString, with no trailing newline.
        return "\n" +
                "    subTotal: "+subTotal+"\n" +
                "    deliveryFee: "+deliveryFee+ "\n" +
                "    benefits: "+benefits+ "\n" +
                "    additionalFees: "+additionalFees+ "\n" +
                "    orderAmount: "+orderAmount+ "\n" +
                "    campaign: "+campaign;
    }
}
