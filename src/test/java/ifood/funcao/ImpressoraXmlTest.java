/*
 * Reads one fixed order JSON with a Jackson mapper that has the Java time module registered, then
 * checks three conversions of the same Order: the print XML built by
 * novaOrderXmlModelAtravesDeUmaOrder and then gerarOrderXml, the OrderDto filled by
 * orderParaOrderDto, and the CustomerDto filled from the order's customer. A second test removes
 * the phone and then the whole customer from the Order. It checks that the print model then falls
 * back to empty strings instead of failing.
 */
package ifood.funcao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import ifood.model.order.Order;
import ifood.model.order.OrderDto;
import ifood.model.order.customer.CustomerDto;

import org.junit.jupiter.api.Test;

/**
 * Um pedido do iFood, lido do JSON como o DetailsEndpoint o lê, vira o XML de impressão e as
 * linhas gravadas no banco.
 */
class ImpressoraXmlTest {

    /**
     * createdAt carries a Z offset while preparationStartDateTime has none, so both timestamp
     * forms must parse. The single payment is CASH with changeFor, which the XML must show
     * translated.
     */
    private static final String PEDIDO = """
            {"id": "p-1", "displayId": "A12", "orderType": "DELIVERY", "orderTiming": "IMMEDIATE",
             "createdAt": "2024-05-10T15:00:00.000Z", "preparationStartDateTime": "2024-05-10T12:00:00",
             "merchant": {"id": "m-1", "name": "Loja Teste"},
             "customer": {"id": "c-1", "name": "Maria", "documentNumber": "12345678900", "ordersCountOnMerchant": 3,
                          "phone": {"number": "0800", "localizer": "9999"}},
             "delivery": {"mode": "DEFAULT", "observations": "Portão azul",
                          "deliveryAddress": {"streetName": "Rua A", "streetNumber": "10", "neighborhood": "Centro",
                                              "city": "Santos", "postalCode": "11000000", "coordinates": {"latitude": 1}}},
             "items": [{"index": 1, "id": "i-1", "name": "Pizza", "quantity": 1, "unitPrice": 50, "totalPrice": 50}],
             "options": [{"id": "o-1", "name": "Borda"}],
             "total": {"subTotal": 50, "deliveryFee": 5, "benefits": 0, "additionalFees": 0, "orderAmount": 55},
             "payments": {"prepaid": 0, "pending": 55, "methods": [{"value": 55, "method": "CASH", "type": "OFFLINE",
                          "cash": {"changeFor": 100}}]}}
            """;

    @Test
    void pedidoViraXmlDeImpressaoEDadosDoBanco() throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new JavaTimeModule());
        Order order = objectMapper.readValue(PEDIDO, Order.class);

        ImpressoraXml impressoraXml = new ImpressoraXml();
        // The model is built first and serialised in a separate call; the asserts match
        // substrings, so element order and whitespace in the output do not matter.
        String xml = impressoraXml.gerarOrderXml(impressoraXml.novaOrderXmlModelAtravesDeUmaOrder(order));

        // custumerName is the element name as the XML actually writes it, and the asserted tag
        // must match that spelling exactly.
        assertTrue(xml.contains("<custumerName>Maria</custumerName>"), xml);
        assertTrue(xml.contains("<deliveryStreet>Rua A</deliveryStreet>"), xml);
        // CASH comes out as DINHEIRO, so the payment method name is translated while the model is
        // built.
        assertTrue(xml.contains("<method>DINHEIRO</method>"), xml);
        assertTrue(xml.contains("<nomeLoja>Loja Teste</nomeLoja>"), xml);

        OrderDto orderDto = new OrderDto();
        orderDto.orderParaOrderDto(order);
        // The orderType DELIVERY is rendered as Entrega in the DTO.
        assertEquals("Entrega", orderDto.getOrderType());
        assertEquals("12345678900", orderDto.getCustomerDocument());

        CustomerDto customerDto = new CustomerDto();
        customerDto.customerParaCustomerDto(order.getCustomer());
        // ordersCountOnMerchant and the phone number are copied from the nested customer objects.
        assertEquals(3, customerDto.getOrdersCountOnMerchant());
        assertEquals("0800", customerDto.getPhoneNumber());
    }

    @Test
    void pedidoSemTelefoneOuSemClienteViraXmlDeImpressao() throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new JavaTimeModule());
        Order order = objectMapper.readValue(PEDIDO, Order.class);
        ImpressoraXml impressoraXml = new ImpressoraXml();

        // With the phone set to null, the localizer becomes an empty string rather than raising an
        // error.
        order.getCustomer().setPhone(null);
        assertEquals("", impressoraXml.novaOrderXmlModelAtravesDeUmaOrder(order).getLocalizador());

        // The same Order is reused: once the customer is removed entirely, the client name in the
        // model is empty.
        order.setCustomer(null);
        assertEquals("", impressoraXml.novaOrderXmlModelAtravesDeUmaOrder(order).getClienteXml().getCustumerName());
    }
}
