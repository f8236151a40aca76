/*
 * Turns polled events into stored orders and user-facing notices, and leaves the reaction to each
 * event to a subclass through interagir. PLC events are handled as new orders: their details are
 * fetched and rendered as XML, then passed to interagir. Each is then confirmed or cancelled
 * through the actions API, based on what interagir set, and saved. Other events have their order,
 * customer and products saved, and only cancellation, conclusion and customer cancellation
 * requests reach interagir. Each flow acknowledges its events in one call after its loop, so a
 * thrown exception leaves that batch pending for the next poll.
 */
package ifood.service.order;

import ifood.endpoint.order.ActionsEndpoint;
import ifood.endpoint.order.DetailsEndpoint;
import ifood.endpoint.order.EventsEndpoint;
import ifood.funcao.Credenciais;
import ifood.funcao.EventoPedido;
import ifood.funcao.ImpressoraXml;
import ifood.funcao.InteragirComEvento;
import ifood.model.catalog.product.Product;
import ifood.model.event.Event;
import ifood.model.order.Order;
import ifood.model.order.OrderDto;
import ifood.model.order.customer.CustomerDto;
import ifood.model.printer.OrderXmlModel;
import ifood.repository.CustomerDataBase;
import ifood.repository.OrderDataBase;
import ifood.repository.ProductDataBase;
import ifood.service.event.EventGeneralService;
import ifood.service.event.EventPlcService;
import ifood.service.product.ProductService;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class OrderService extends ImpressoraXml {

	/**
	 * Every endpoint and service built in this class is created fresh from these credentials.
	 */
	private final Credenciais credenciais;
    
    public OrderService(Credenciais credenciais) {
    	this.credenciais = credenciais;
	}

	/**
	 * Called once per handled event, with the order, its XML and a text summary already set. In
	 * the PLC flow, the retorno the subclass leaves on the argument is read right after this call
	 * and decides between confirming and cancelling.
	 */
	public abstract void interagir(InteragirComEvento interagirComEvento);

    /**
     * Does nothing when no PLC event is selected. The endpoints and helpers are built once before
     * the loop and reused for every event.
     */
    public void mapearEventosComCodigoPLC() throws SQLException, ParseException, Exception {
        EventPlcService eventPlcService = new EventPlcService(credenciais);
        List<Event> eventList = eventPlcService.buscarEventosPlc();
        if (!eventList.isEmpty()) {
            OrderDataBase orderDataBase = new OrderDataBase();
            DetailsEndpoint detailsEndpoint = new DetailsEndpoint(credenciais);
            EventGeneralService eventGeneralService = new EventGeneralService(credenciais);
            EventsEndpoint eventsEndpoint = new EventsEndpoint(credenciais);
            ImpressoraXml impressoraXml = new ImpressoraXml();
            // Collects every processed id, confirmed or refused alike, for the single
            // acknowledgment after the loop.
            List<String> eventIds = new ArrayList<>();
            for (Event event : eventList) {
            	eventIds.add(event.getId());
            	Order order = new Order();
                order = detailsEndpoint.detalharOrdemPorId(event.getOrderId());
                InteragirComEvento interagirComEvento = new InteragirComEvento();
                // The identifiers come from the fetched order, not from the event.
                interagirComEvento.setIdPedidoIfood(order.getId());
        		interagirComEvento.setIdPedidoIfoodDisplay(order.getDisplayId());
        		interagirComEvento.setEventoPedido(EventoPedido.CONFIRMACAO);
        		// The XML is built through a separate ImpressoraXml instance rather than through
        		// the methods this class inherits.
        		OrderXmlModel ordemXML = impressoraXml.novaOrderXmlModelAtravesDeUmaOrder(order);
        		interagirComEvento.setXml(impressoraXml.gerarOrderXml(ordemXML));
            	interagirComEvento.setMensagem(obterStringComDetalhesDoPedido(order));
                interagirComEvento.setOrder(order);
                interagir(interagirComEvento);
                ActionsEndpoint actionsEndpoint = new ActionsEndpoint(credenciais);
                if(interagirComEvento.getRetornoParaAPI().isConfirmar()) {
                	actionsEndpoint.confirmarOrdemComId(interagirComEvento.getIdPedidoIfood());
                	System.out.println("O pedido com id "+interagirComEvento.getIdPedidoIfood()+" foi aceito");
                } else {
                    // On refusal, the cancellation code set on the same retorno is sent with the
                    // request.
                    actionsEndpoint.solicitarCancelamentoDePedido(interagirComEvento.getIdPedidoIfood(), interagirComEvento.getRetornoParaAPI().getCancellationCode());
                    System.out.println("O pedido com id "+interagirComEvento.getIdPedidoIfood()+" foi recusado");
                }
                OrderDto orderDto = new OrderDto();
                // Fills the dto from the order before the event type is set on it.
                orderDto.orderParaOrderDto(order);
                // Polls again after the confirm or cancel call, so the stored type comes from a
                // later poll than the one that selected the event, or from this event when that poll
                // has none. A null fullCode is stored as " ERRO ".
                String typeEvent = Objects.requireNonNullElse(eventGeneralService.buscarEventoMaisRecentePorOrderId(event.getOrderId()), event).getFullCode();
                orderDto.setEventType(typeEvent != null? typeEvent : " ERRO ");
                // Saves or updates the order row whichever branch ran above.
                orderDataBase.salvarOuAtualizarOrdemNoBancoDeDados(orderDto);
            }
            // Reached only when the loop finished without an exception.
            eventsEndpoint.realizarAcknowledgePorEventId(eventIds);
        }
    }

    /**
     * Handles every non-PLC event that buscarEventosNaoPlc kept as the newest for its order.
     */
    public void mapearEventosNaoPlc() throws SQLException, ParseException, Exception {
        EventGeneralService eventGeneralService = new EventGeneralService(credenciais);
        List<Event> eventList = eventGeneralService.buscarEventosNaoPlc();
        List<String> eventsId = new ArrayList<>();
        if (!eventList.isEmpty()) {
            DetailsEndpoint detailsEndpoint = new DetailsEndpoint(credenciais);
            String accessToken = credenciais.getAccessToken();
            // Only the first merchant and the first catalog are used. An empty list throws
            // IndexOutOfBoundsException here, before any event is handled.
            String merchantId = credenciais.getMerchantsId().get(0);
            // Removes every brace from the catalog id, so "{abc}" becomes "abc".
            String catalogId = credenciais.getCatalogsId().get(0).replace("{", "").replace("}", "");
            String catalogContext = credenciais.getCatalogContext();
            for (Event event : eventList) {
                Order currentOrder = detailsEndpoint.detalharOrdemPorId(event.getOrderId());
                OrderDto orderDto = new OrderDto();
                orderDto.orderParaOrderDto(currentOrder);
                // The stored type comes from the order's newest event in a fresh poll (this event
                // when it has none) and can differ from event.getFullCode, which drives the checks below.
                String typeEvent = Objects.requireNonNullElse(eventGeneralService.buscarEventoMaisRecentePorOrderId(event.getOrderId()), event).getFullCode();
                orderDto.setEventType(typeEvent);
                CustomerDto customerDto = new CustomerDto();
                customerDto.customerParaCustomerDto(currentOrder.getCustomer());
                ProductService productService = new ProductService();
                List<Product> productList = productService.listarProdutosDeUmPedido(accessToken, merchantId, catalogId, catalogContext, currentOrder);
                // Saving comes before the code check, so the order of every selected event is
                // stored, not only the orders passed to interagir.
                salvandoNoBanco(orderDto, customerDto, productList);
                // The id is recorded before the continue below, so events that skip interagir are
                // still acknowledged.
                eventsId.add(event.getId());
                // Only these three codes go on to interagir; any other code ends the iteration
                // here.
                if (!event.getFullCode().equals("CANCELLED") && !event.getFullCode().equals("CONCLUDED") && !event.getFullCode().equals("CONSUMER_CANCELLATION_REQUESTED")) {
                    continue;
                }
                InteragirComEvento interagirComEvento = new InteragirComEvento();
                ImpressoraXml impressoraXml = new ImpressoraXml();
                OrderXmlModel ordemXml = impressoraXml.novaOrderXmlModelAtravesDeUmaOrder(currentOrder);
                interagirComEvento.setIdPedidoIfood(currentOrder.getId());
                interagirComEvento.setIdPedidoIfoodDisplay(currentOrder.getDisplayId());
                interagirComEvento.setXml(impressoraXml.gerarOrderXml(ordemXml));
                interagirComEvento.setMensagem(obterStringComDetalhesDoPedido(currentOrder));
                interagirComEvento.setOrder(currentOrder);
                // The check above lets only these three codes through, so every case that reaches
                // here is matched.
                switch (event.getFullCode()) {
                    case "CANCELLED":
                        interagirComEvento.setEventoPedido(EventoPedido.CANCELAMENTO);
                        break;
                    case "CONCLUDED":
                        interagirComEvento.setEventoPedido(EventoPedido.FINALIZADO);
                        break;
                    case "CONSUMER_CANCELLATION_REQUESTED":
                        interagirComEvento.setEventoPedido(EventoPedido.CLIENTE_CANCELAMENTO);
                        break;
                }
                interagir(interagirComEvento);
            }
            EventsEndpoint eventsEndpoint = new EventsEndpoint(credenciais);
            eventsEndpoint.realizarAcknowledgePorEventId(eventsId);
        }
    }

    /**
     * Writes the order, then the customer, then the products. An exception in one write stops the
     * later writes and propagates to the mapping loop.
     */
    private void salvandoNoBanco(OrderDto orderDto, CustomerDto customerDto, List<Product> productList) throws SQLException, ParseException {
        OrderDataBase orderDataBase = new OrderDataBase();
        orderDataBase.salvarOuAtualizarOrdemNoBancoDeDados(orderDto);
        CustomerDataBase customerDataBase = new CustomerDataBase();
        customerDataBase.salvarOuAtualizarClientesNaTabelaIfoodClientes(customerDto);
        ProductDataBase productDataBase = new ProductDataBase();
        productDataBase.salvarProductListNoBd(productList);
    }

    /**
     * Builds one "label: value" line per order field from each value's toString; a null field is
     * written as the text null.
     */
    private String obterStringComDetalhesDoPedido(Order order) {
        StringBuilder message = new StringBuilder();
        message.append("ID: ").append(order.getId()).append("\n");
        message.append("Display ID: ").append(order.getDisplayId()).append("\n");
        message.append("Order Type: ").append(order.getOrderType()).append("\n");
        message.append("Order Timing: ").append(order.getOrderTiming()).append("\n");
        message.append("Sales Channel: ").append(order.getSalesChannel()).append("\n");
        message.append("Delivery: ").append(order.getDelivery()).append("\n");
        message.append("Delivery Address: ").append(order.getDeliveryAddress()).append("\n");
        message.append("Created At: ").append(order.getCreatedAt()).append("\n");
        message.append("Preparation Start Date/Time: ").append(order.getPreparationStartDateTime()).append("\n");
        message.append("Is Test: ").append(order.isTest()).append("\n");
        message.append("Extra Info: ").append(order.getExtraInfo()).append("\n");
        message.append("Merchant: ").append(order.getMerchant()).append("\n");
        message.append("Customer: ").append(order.getCustomer()).append("\n");
        message.append("Items: ").append(order.getItems()).append("\n");
        message.append("Options: ").append(order.getOptions()).append("\n");
        message.append("Benefits: ").append(order.getBenefits()).append("\n");
        message.append("Additional Fees: ").append(order.getAdditionalFees()).append("\n");
        message.append("Total: ").append(order.getTotal()).append("\n");
        message.append("Payments: ").append(order.getPayments()).append("\n");
        message.append("Picking: ").append(order.getPicking()).append("\n");
        message.append("Takeout: ").append(order.getTakeout()).append("\n");
        message.append("Indoor: ").append(order.getIndoor()).append("\n");
        message.append("Schedule: ").append(order.getSchedule()).append("\n");
        message.append("Additional Info: ").append(order.getAdditionalInfo()).append("\n");
        return message.toString();
    }
}
