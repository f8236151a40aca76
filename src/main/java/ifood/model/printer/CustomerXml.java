/*
 * Plain mutable bean holding the customer's name and phone plus the delivery address split into
 * street, number, neighborhood, complement, city and postal code, all as text. It carries no
 * annotations, so its property names come only from the getter and setter names.
 */
package ifood.model.printer;

/**
 * Dados do cliente e da entrega que vão para o XML de impressão do pedido.
 */
public class CustomerXml {

    /**
     * The property is spelled custumerName in the field, getter and setter alike; code that binds
     * by property name must use that spelling, and renaming only one of the three splits the
     * property.
     */
    private String custumerName;
    private String customerPhone;
    /**
     * Address parts stay separate and as text, so a number such as 12A or an empty complement is
     * stored as given; nothing here checks or joins them.
     */
    private String deliveryStreet;
    private String deliveryNumber;
    private String deliveryNeighborhood;
    private String deliveryComplement;
    private String deliveryCity;
    private String deliveryPostalCode;

    public String getCustumerName() {
        return custumerName;
    }

    public void setCustumerName(String custumerName) {
        this.custumerName = custumerName;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    public String getDeliveryStreet() {
        return deliveryStreet;
    }

    public void setDeliveryStreet(String deliveryStreet) {
        this.deliveryStreet = deliveryStreet;
    }

    public String getDeliveryNumber() {
        return deliveryNumber;
    }

    public void setDeliveryNumber(String deliveryNumber) {
        this.deliveryNumber = deliveryNumber;
    }

    public String getDeliveryNeighborhood() {
        return deliveryNeighborhood;
    }

    public void setDeliveryNeighborhood(String deliveryNeighborhood) {
        this.deliveryNeighborhood = deliveryNeighborhood;
    }

    public String getDeliveryComplement() {
        return deliveryComplement;
    }

    public void setDeliveryComplement(String deliveryComplement) {
        this.deliveryComplement = deliveryComplement;
    }

    public String getDeliveryCity() {
        return deliveryCity;
    }

    public void setDeliveryCity(String deliveryCity) {
        this.deliveryCity = deliveryCity;
    }

    public String getDeliveryPostalCode() {
        return deliveryPostalCode;
    }

    public void setDeliveryPostalCode(String deliveryPostalCode) {
        this.deliveryPostalCode = deliveryPostalCode;
    }
}
