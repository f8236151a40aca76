/*
 * Flattens an Order into a row of plain strings, doubles and option ids. orderParaOrderDto reads
 * the nested order and copies selected values, using "" or 0.0 when a top-level part is missing.
 * The object starts empty, and orderParaOrderDto must be called before the getters return data.
 * eventType is not touched by that method and is set only through setEventType. toString prints
 * the flattened values but not optionIds.
 */
package ifood.model.order;

import ifood.model.order.item.Option;

import java.util.ArrayList;

public class OrderDto {

    private String id;
    private String eventType;
    private String displayId;
    private String orderType;
    private String customerName;
    private String customerDocument;
    private String createdAt;
    private Double subTotal;
    private Double deliveryFee;
    private Double benefits;
    private Double additionalFees;
    private Double orderAmount;
    /**
     * Holds only the ids of the order-level options, in the same order as the order's own list.
     */
    private ArrayList<String> optionIds;

    /**
     * order must be non-null because it is dereferenced at once. Only the top-level parts are
     * null-checked: if a customer exists, its name and document number are copied as they are and
     * may still be null. One check on getTotal guards all five amounts, and each is turned into a
     * double with doubleValue, so a subTotal of 12.50 is stored as 12.5.
     */
    public void orderParaOrderDto(Order order){

            this.id                 = (order.getId()                    !=null) ? order.getId()                 : "";
            this.displayId          = (order.getDisplayId()             !=null) ? order.getDisplayId()          : "";
            // Stores the enum's description text rather than its constant name, so the row shows
            // whatever getDescription returns.
            this.orderType          = (order.getOrderType()             !=null) ? order.getOrderType().getDescription()          : "";
            this.customerName       = (order.getCustomer()              !=null) ? order.getCustomer().getName() : "";
            this.customerDocument   = (order.getCustomer()              !=null) ? order.getCustomer().getDocumentNumber(): "";
            // The text is produced by Date.toString in the JVM's default time zone, not in an
            // ISO-8601 format.
            this.createdAt          = (order.getCreatedAt()             !=null) ? order.getCreatedAt().toString()        : "";
            this.subTotal           = (order.getTotal()                 !=null) ? order.getTotal().getSubTotal().doubleValue(): 0.0;
            this.deliveryFee        = (order.getTotal()                 !=null) ? order.getTotal().getDeliveryFee().doubleValue() : 0.0;
            this.benefits           = (order.getTotal()                 !=null) ? order.getTotal().getBenefits().doubleValue() : 0.0;
            this.additionalFees     = (order.getTotal()                 !=null) ? order.getTotal().getAdditionalFees().doubleValue() : 0.0;
            this.orderAmount        = (order.getTotal()                 !=null) ? order.getTotal().getOrderAmount().doubleValue() : 0.0;
            // A new list is created on every call, so calling the method again on the same DTO
            // replaces the ids instead of adding to them. When the order has no options, the list
            // stays empty rather than null; options with ids A and B give ["A", "B"].
            this.optionIds          = new ArrayList<>();
                                    if(order.getOptions()               !=null) {
                                        for (Option option :
                                                order.getOptions()) {
                                            this.optionIds.add(option.getId());
                                        }
                                    }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getDisplayId() {
        return displayId;
    }

    public void setDisplayId(String displayId) {
        this.displayId = displayId;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerDocument() {
        return customerDocument;
    }

    public void setCustomerDocument(String customerDocument) {
        this.customerDocument = customerDocument;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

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

    public ArrayList<String> getOptionIds() {
        return optionIds;
    }

    public void setOptionIds(ArrayList<String> optionIds) {
        this.optionIds = optionIds;
    }

    @Override
    public String toString() {
        // Leaves out optionIds, so two rows that differ only in their options print the same text.
        return "Pedido Tabela: "+'\n'+
                "    id: " + id +'\n'+
                "    tipo de evento: " + eventType +'\n'+
                "    display id: " + displayId +'\n'+
                "    tipo do pedido: " + orderType +'\n'+
                "    nome do cliente: " + customerName +'\n'+
                "    cpf do cliente: " + customerDocument +'\n'+
                "    pedido criado: " + createdAt +'\n'+
                "    valor itens: " + subTotal +'\n'+
                "    taxa de entrega: " + deliveryFee +'\n'+
                "    cupons de desconto: " + benefits +'\n'+
                "    taxas adicionais: " + additionalFees +'\n'+
                "    total pedido: " + orderAmount +'\n';
    }
}
