/*
 * Turns an Order into a flat OrderXmlModel and serializes it to XML with XStream.
 * novaOrderXmlModelAtravesDeUmaOrder copies order fields with empty-string fallbacks and
 * translates payment method codes into Portuguese labels. gerarOrderXml then writes the model, and
 * its class aliases set the element names. The model shares the order's item, total and payment
 * objects rather than copying them.
 */
package ifood.funcao;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import ifood.model.order.Order;
import ifood.model.order.item.Item;
import ifood.model.order.payment.Method;
import ifood.model.order.payment.Payment;
import ifood.model.order.total.Total;
import ifood.model.printer.CustomerXml;
import ifood.model.printer.OrderXmlModel;

import java.util.ArrayList;

public class ImpressoraXml {
	
	
	
	
	public String gerarOrderXml(OrderXmlModel orderXmlModel) {
        // A new XStream is configured on every call, and the StAX driver writes the XML text.
        XStream xStream = new XStream(new StaxDriver());

        
        xStream.autodetectAnnotations(true);

        
        // Aliases replace the fully qualified class names used as element names by default, so the
        // root element becomes <Order>.
        xStream.alias("Order", OrderXmlModel.class);
        xStream.alias("Customer", CustomerXml.class);
        xStream.alias("Item", Item.class);        
        xStream.alias("Total", Total.class);
        xStream.alias("Payment", Payment.class);
        xStream.alias("Method", Method.class);

        
        return xStream.toXML(orderXmlModel);
    }
	
	/**
	 * Text fields fall back to "" when their parent is null, but the payments are read unchecked
	 * below, so they must be present.
	 */
	public OrderXmlModel novaOrderXmlModelAtravesDeUmaOrder(Order order) {
		
		OrderXmlModel orderXmlModel = new OrderXmlModel();
		orderXmlModel.setDisplayId(order.getDisplayId() != null ? order.getDisplayId() : "");
		// The check covers both the customer and its phone; if either is missing the
		// locator is left empty.
		orderXmlModel.setLocalizador(order.getCustomer() != null && order.getCustomer().getPhone() != null ? order.getCustomer().getPhone().getLocalizer() : "");
		orderXmlModel.setNomeLoja(order.getMerchant() != null ? order.getMerchant().getName() : "");
		orderXmlModel.setCriadoEm(order.getCreatedAt() != null ? order.getCreatedAt().toString() : "");
		orderXmlModel.setObservacoesEntrega(order.getDelivery() != null ? order.getDelivery().getObservations() : "");
		orderXmlModel.setClienteXml(new CustomerXml());
		orderXmlModel.getClienteXml().setCustumerName(order.getCustomer() != null && order.getCustomer().getName() != null ? order.getCustomer().getName() : "");
		orderXmlModel.getClienteXml().setCustomerPhone(order.getCustomer() != null && order.getCustomer().getPhone() != null ? order.getCustomer().getPhone().getNumber() : "");
		// When delivery is present, its address is read without a null check.
		orderXmlModel.getClienteXml().setDeliveryStreet(order.getDelivery() != null ? order.getDelivery().getDeliveryAddress().getStreetName() : "");
		orderXmlModel.getClienteXml().setDeliveryNumber(order.getDelivery() != null ? order.getDelivery().getDeliveryAddress().getStreetNumber() : "");
		orderXmlModel.getClienteXml().setDeliveryNeighborhood(order.getDelivery() != null ? order.getDelivery().getDeliveryAddress().getNeighborhood() : "");
		orderXmlModel.getClienteXml().setDeliveryComplement(order.getDelivery() != null ? order.getDelivery().getDeliveryAddress().getComplement() : "");
		orderXmlModel.getClienteXml().setDeliveryCity(order.getDelivery() != null ? order.getDelivery().getDeliveryAddress().getCity() : "");
		orderXmlModel.getClienteXml().setDeliveryPostalCode(order.getDelivery() != null ? order.getDelivery().getDeliveryAddress().getPostalCode() : "");
		
		ArrayList<Item> orderItems = order.getItems();
		if (orderItems != null) {
			// The list is new but holds the same Item instances as the order. When the items are
			// null, the model's item list is left unset.
			ArrayList<Item> itemsOrderXmlModel = new ArrayList<>();
			for (Item item : orderItems) {
				itemsOrderXmlModel.add(item);
			}
			orderXmlModel.setItens(itemsOrderXmlModel);
		}
		
		
		orderXmlModel.setTotal(order.getTotal() != null ? order.getTotal() : null);
		orderXmlModel.setPayment(order.getPayments() != null ? order.getPayments() : null);
		
		// The methods belong to the same payment object the model now holds, so the translation
		// also changes the Order. A second pass leaves the labels as they are: DEBIT becomes
		// DEBITO, and DEBITO then falls to the default case unchanged.
		for (Method method : order.getPayments().getMethods()) {
			method.setMethod(retornarTipoPagamentoemPortugues(method.getMethod()));
		}
		
		return orderXmlModel;
	}
	
	/**
	 * Maps the known payment codes to Portuguese labels. PIX maps to itself and unknown codes are
	 * returned unchanged.
	 */
	private String retornarTipoPagamentoemPortugues (String paymentMethod) {
		switch (paymentMethod) {
		case "MEAL_VOUCHER":
			return "VALE_ALIMENTAÇÃO";
		case "FOOD_VOUCHER":
			return "VALE_REFEIÇÃO";
		case "DEBIT":
			return "DEBITO";
		case "CREDIT":
			return "CREDITO";
		case "PIX":
			return "PIX";
		case "CASH":
			return "DINHEIRO";
		default:
			return paymentMethod;
		}
	}
	
}
