/*
 * Copies a Customer into plain fields that hold no nulls. The class has no setters, so
 * customerParaCustomerDto is the only way to fill it.
 */
package ifood.model.order.customer;

/**
 * A flat view of a Customer for the ifood_clientes table. Missing text becomes "" and a missing
 * order count 0.
 */
public class CustomerDto {

    private String id;
    private String name;
    private String documentNumber;
    private int ordersCountOnMerchant;
    private String phoneNumber;

    /**
     * Call this before any getter; until then the strings are null and the count is 0. A null
     * customer throws NullPointerException, and calling it again overwrites every field.
     */
    public void customerParaCustomerDto(Customer customer) {
        this.id = customer.getId() != null ? customer.getId() : "";
        this.name = customer.getName() != null ? customer.getName() : "";
        this.documentNumber = customer.getDocumentNumber() != null ? customer.getDocumentNumber() : "";
        this.ordersCountOnMerchant = customer.getOrdersCountOnMerchant() != null ? customer.getOrdersCountOnMerchant() : 0;
        // A customer with no Phone gives "" here, and so does one whose Phone has a null number.
        this.phoneNumber = customer.getPhone() != null && customer.getPhone().getNumber() != null ? customer.getPhone().getNumber() : "";
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public int getOrdersCountOnMerchant() {
        return ordersCountOnMerchant;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
