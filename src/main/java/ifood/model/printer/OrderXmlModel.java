/*
 * Flattens an Order into the shape used for printing. orderParaOrderXml copies header values into
 * strings, builds a CustomerXml with the customer's name, phone and delivery address, copies the
 * item list, and keeps the order's total and payment objects. The fields stay null until that
 * method runs, so it must be called before the getters, and calling it again overwrites every
 * field from the new order. The setters let a caller adjust single values afterwards.
 */
package ifood.model.printer;

import ifood.model.order.Order;
import ifood.model.order.item.Item;
import ifood.model.order.payment.Payment;
import ifood.model.order.total.Total;

import java.util.ArrayList;

public class OrderXmlModel {

    private String displayId;
    private String localizador;
    private String nomeLoja;
    private String criadoEm;
    private String observacoesEntrega;

    private CustomerXml clienteXml;

    private ArrayList<Item> itens;

    private Total total;

    private Payment payment;

    /**
     * Missing parents become empty strings, but a parent that is present with a null child passes
     * that null through; for example, a merchant with no name leaves nomeLoja null.
     */
    public void orderParaOrderXml(Order order) {

        this.displayId = order.getDisplayId() != null ? order.getDisplayId() : "";
        // The localizer comes from the customer's phone, so both customer and phone must be
        // present for it to be read.
        this.localizador = order.getCustomer() != null && order.getCustomer().getPhone() != null ? order.getCustomer().getPhone().getLocalizer() : "";
        this.nomeLoja = order.getMerchant() != null ? order.getMerchant().getName() : "";
        // The creation time is stored in its toString form, not reformatted.
        this.criadoEm = order.getCreatedAt() != null ? order.getCreatedAt().toString() : "";
        this.observacoesEntrega = order.getDelivery() != null ? order.getDelivery().getObservations() : "";

        // A fresh CustomerXml is built on every call, so one returned earlier is not changed by a
        // later call.
        this.clienteXml = new CustomerXml();
        this.clienteXml.setCustumerName(order.getCustomer() != null && order.getCustomer().getName() != null ? order.getCustomer().getName() : "");
        this.clienteXml.setCustomerPhone(order.getCustomer() != null && order.getCustomer().getPhone() != null ? order.getCustomer().getPhone().getNumber() : "");
        this.clienteXml.setDeliveryStreet(order.getDelivery() != null ? order.getDelivery().getDeliveryAddress().getStreetName() : "");
        this.clienteXml.setDeliveryNumber(order.getDelivery() != null ? order.getDelivery().getDeliveryAddress().getStreetNumber() : "");
        this.clienteXml.setDeliveryNeighborhood(order.getDelivery() != null ? order.getDelivery().getDeliveryAddress().getNeighborhood() : "");
        this.clienteXml.setDeliveryComplement(order.getDelivery() != null ? order.getDelivery().getDeliveryAddress().getComplement() : "");
        this.clienteXml.setDeliveryCity(order.getDelivery() != null ? order.getDelivery().getDeliveryAddress().getCity() : "");
        this.clienteXml.setDeliveryPostalCode(order.getDelivery() != null? order.getDelivery().getDeliveryAddress().getPostalCode() : "");

        // The list is new but holds the same Item objects as the order, so changes to an item show
        // in both; with no items it stays empty rather than null.
        this.itens = new ArrayList<Item>();
        if (order.getItems() != null) {
            for (Item item : order.getItems()) {
                this.itens.add(item);
            }
        }

        // Total and payment are shared references, not copies, and are null when the order lacks
        // them.
        this.total = order.getTotal() != null ? order.getTotal() : null;

        this.payment = order.getPayments() != null? order.getPayments() : null;

    }

    public String getDisplayId() {
        return displayId;
    }

    public void setDisplayId(String displayId) {
        this.displayId = displayId;
    }

    public String getLocalizador() {
        return localizador;
    }

    public void setLocalizador(String localizador) {
        this.localizador = localizador;
    }

    public String getNomeLoja() {
        return nomeLoja;
    }

    public void setNomeLoja(String nomeLoja) {
        this.nomeLoja = nomeLoja;
    }

    public String getCriadoEm() {
        return criadoEm;
    }

    public void setCriadoEm(String criadoEm) {
        this.criadoEm = criadoEm;
    }

    public String getObservacoesEntrega() {
        return observacoesEntrega;
    }

    public void setObservacoesEntrega(String observacoesEntrega) {
        this.observacoesEntrega = observacoesEntrega;
    }

    public CustomerXml getClienteXml() {
        return clienteXml;
    }

    public void setClienteXml(CustomerXml clienteXml) {
        this.clienteXml = clienteXml;
    }

    public ArrayList<Item> getItens() {
        return itens;
    }

    public void setItens(ArrayList<Item> itens) {
        this.itens = itens;
    }

    public Total getTotal() {
        return total;
    }

    public void setTotal(Total total) {
        this.total = total;
    }

    public Payment getPayment() {
        return payment;
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }
}
