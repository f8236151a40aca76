/*
 * Top-level deserialization target for an order payload. Jackson binds each JSON key named in
 * @JsonProperty to the matching field and skips keys it does not know. Nested objects such as
 * merchant, customer, items and totals are bound into their own model classes. The class does no
 * computation: getters and setters expose the fields, OrderDto.orderParaOrderDto reads them to
 * build a flattened summary, and toString produces a labelled, multi-line report.
 */
package ifood.model.order;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import ifood.model.order.additionalFee.AdditionalFee;
import ifood.model.order.additionalInfo.AdditionalInfo;
import ifood.model.order.benefit.Benefit;
import ifood.model.order.customer.Customer;
import ifood.model.order.delivery.Delivery;
import ifood.model.order.delivery.DeliveryAddress;
import ifood.model.order.enums.OrderTiming;
import ifood.model.order.enums.OrderType;
import ifood.model.order.indoor.Indoor;
import ifood.model.order.item.Item;
import ifood.model.order.item.Option;
import ifood.model.order.merchant.Merchant;
import ifood.model.order.payment.Payment;
import ifood.model.order.picking.Picking;
import ifood.model.order.schedule.Schedule;
import ifood.model.order.takeout.Takeout;
import ifood.model.order.total.Total;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;

/**
 * With ignoreUnknown set, a payload can carry keys that have no field here without the whole order
 * failing to deserialize.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Order {

    @JsonProperty("id")               private String id;
    @JsonProperty("displayId")        private String displayId;
    /**
     * OrderType is an enum. Jackson maps the JSON string to a constant by name unless the enum
     * declares its own mapping, and OrderDto keeps only its getDescription text.
     */
    @JsonProperty("orderType")        private OrderType orderType;
    @JsonProperty("orderTiming")      private OrderTiming orderTiming;
    @JsonProperty("salesChannel")     private String salesChannel;
    @JsonProperty("delivery")         private Delivery delivery;
    @JsonProperty("deliveryAddress")  private DeliveryAddress deliveryAddress;
    /**
     * createdAt is a java.util.Date while preparationStartDateTime is a LocalDateTime. Core
     * Jackson handles Date, but LocalDateTime needs the Java time module registered on the
     * ObjectMapper, or binding that field fails.
     */
    @JsonProperty("createdAt")        private Date createdAt;
    @JsonProperty("preparationStartDateTime") private LocalDateTime preparationStartDateTime;
    /**
     * Primitive boolean, so an absent "isTest" key leaves it false rather than null.
     */
    @JsonProperty("isTest")           private boolean isTest;
    @JsonProperty("extraInfo")        private String extraInfo;
    @JsonProperty("merchant")         private Merchant merchant;
    @JsonProperty("customer")         private Customer customer;
    /**
     * items, options, benefits and additionalFees are declared as concrete ArrayList, so Jackson
     * creates ArrayList instances for them. A missing key leaves the field null, which is why
     * OrderDto checks options for null before iterating.
     */
    @JsonProperty("items")            private ArrayList<Item> items;
    @JsonProperty("options")          private ArrayList<Option> options;
    @JsonProperty("benefits")         private ArrayList<Benefit> benefits;
    @JsonProperty("additionalFees")   private ArrayList<AdditionalFee> additionalFees;
    @JsonProperty("total")            private Total total;
    /**
     * Holds one Payment object, not a list, bound from the "payments" key.
     */
    @JsonProperty("payments")         private Payment payments;
    /**
     * picking, takeout, indoor, schedule and additionalInfo are objects that stay null when the
     * payload leaves out their key, so readers must null-check before using them.
     */
    @JsonProperty("picking")          private Picking picking;
    @JsonProperty("takeout")          private Takeout takeout;
    @JsonProperty("indoor")           private Indoor indoor;
    @JsonProperty("schedule")         private Schedule schedule;
    @JsonProperty("additionalInfo")         private AdditionalInfo additionalInfo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayId() {
        return displayId;
    }

    public void setDisplayId(String displayId) {
        this.displayId = displayId;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }

    public OrderTiming getOrderTiming() {
        return orderTiming;
    }

    public void setOrderTiming(OrderTiming orderTiming) {
        this.orderTiming = orderTiming;
    }

    public String getSalesChannel() {
        return salesChannel;
    }

    public void setSalesChannel(String salesChannel) {
        this.salesChannel = salesChannel;
    }

    public Delivery getDelivery() {
        return delivery;
    }

    public void setDelivery(Delivery delivery) {
        this.delivery = delivery;
    }

    public DeliveryAddress getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(DeliveryAddress deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public LocalDateTime getPreparationStartDateTime() {
        return preparationStartDateTime;
    }

    public void setPreparationStartDateTime(LocalDateTime preparationStartDateTime) {
        this.preparationStartDateTime = preparationStartDateTime;
    }

    public boolean isTest() {
        return isTest;
    }

    public void setTest(boolean test) {
        isTest = test;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public Merchant getMerchant() {
        return merchant;
    }

    public void setMerchant(Merchant merchant) {
        this.merchant = merchant;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    public void setItems(ArrayList<Item> items) {
        this.items = items;
    }

    public ArrayList<Option> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<Option> options) {
        this.options = options;
    }

    public ArrayList<Benefit> getBenefits() {
        return benefits;
    }

    public void setBenefits(ArrayList<Benefit> benefits) {
        this.benefits = benefits;
    }

    public ArrayList<AdditionalFee> getAdditionalFees() {
        return additionalFees;
    }

    public void setAdditionalFees(ArrayList<AdditionalFee> additionalFees) {
        this.additionalFees = additionalFees;
    }

    public Total getTotal() {
        return total;
    }

    public void setTotal(Total total) {
        this.total = total;
    }

    public Payment getPayments() {
        return payments;
    }

    public void setPayments(Payment payments) {
        this.payments = payments;
    }

    public Picking getPicking() {
        return picking;
    }

    public void setPicking(Picking picking) {
        this.picking = picking;
    }

    public Takeout getTakeout() {
        return takeout;
    }

    public void setTakeout(Takeout takeout) {
        this.takeout = takeout;
    }

    public Indoor getIndoor() {
        return indoor;
    }

    public void setIndoor(Indoor indoor) {
        this.indoor = indoor;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    public AdditionalInfo getAdditionalInfo() {
        return additionalInfo;
    }

    public void setAdditionalInfo(AdditionalInfo additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    @Override
    public String toString() {
        // Prints the fields in report order rather than declaration order, with each nested object
        // rendered by its own toString and nulls shown as "null". The closing line of '='
        // characters separates one order from the next when several are printed together.
        return " **** - - - - - - - - - - - - - - - - - - >> PEDIDO << - - - - - - - - - - - - - - - - - - **** "+'\n'+
                "ID: " + id +'\n'+
                "Momento de entrega: " + orderTiming +'\n'+
                "Tipo: " + orderType +'\n'+
                "Canal de venda: " + salesChannel +'\n'+
                "Agendamento: " + schedule +'\n'+
                "Delivery: " + delivery +'\n'+
                "Modo de retirada: " + takeout +'\n'+
                "Display Id: " + displayId +'\n'+
                "Data do pedido: " + createdAt +'\n'+
                "Recomendação para iniciar preparo: " + preparationStartDateTime +'\n'+
                "Loja: " + merchant +'\n'+
                "Cliente: " + customer +'\n'+
                "Itens: " + items +'\n'+
                "Complementos do pedido: " + options +'\n'+
                "Cupons: " + benefits +'\n'+
                "Taxas adicionais: " + additionalFees +'\n'+
                "Total: " + total +'\n'+
                "Detalhes dos valores: " + payments +'\n'+
                "Picking: " + picking +'\n'+
                "Teste: " + isTest +'\n'+
                "Informações adicionadas pelo lojista:  " + additionalInfo +'\n'+
                "Informações adicionais: " + extraInfo +'\n'+
                "Indoor: " + indoor +'\n'+
                "============================================================================================";
    }
}
