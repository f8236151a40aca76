/*
 * Runs gravarPedidoFinalizado on a throwaway database that holds one tbl_pedido row linked to an
 * order id, then checks the cash-flow rows it writes and the order's new status. Order of steps
 * matters: the database is installed for the program before InteragirComEvento is built. The print
 * model is generated from the Order before the event receives it, because that step rewrites the
 * payment method names the service reads. The database is deleted in finally whether or not the
 * asserts pass.
 */
package ifood.funcao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.ObjectMapper;

import financeiro.BancoDeTeste;

import ifood.model.order.Order;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * O pedido iFood concluído grava no fluxo de caixa o valor e a forma de pagamento do pedido.
 */
class StatusServicoTest {

    @Test
    void pedidoConcluidoGravaValorEFormaDePagamentoNoFluxoDeCaixa() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("ifood_status");
        try {
            // O serviço aberto pelo construtor lê ifood_autenticador vazio e termina sem consultar o iFood.
            banco.usarNoPrograma();
            // Row 700 starts at status 22 and holds the gross value 30.50, which equals 20.00 plus
            // 10.50 from the two payment methods.
            banco.executar("INSERT INTO tbl_pedido (id_pedido, status, id_ifood_pedidos, valorbruto) VALUES (700, 22, 'p-misto', 30.50)");
            InteragirComEvento evento = new InteragirComEvento();
            evento.setIdPedidoIfood("p-misto");
            // Two methods, 20.00 DEBIT and 10.50 CASH, so one cash-flow row per method is
            // expected.
            Order pedido = new ObjectMapper().readValue("""
                    {"id": "p-misto", "customer": {"name": "Ana", "phone": {"number": "0800", "localizer": "123"}},
                     "total": {"subTotal": 25.50, "deliveryFee": 5, "benefits": 0, "additionalFees": 0, "orderAmount": 30.50},
                     "payments": {"prepaid": 0, "pending": 30.50, "methods": [{"value": 20.00, "method": "DEBIT", "type": "OFFLINE"},
                                                                             {"value": 10.50, "method": "CASH", "type": "OFFLINE"}]}}
                    """, Order.class);
            // Como em OrderService: o XML de impressão traduz os nomes das formas no próprio pedido antes do evento.
            new ImpressoraXml().novaOrderXmlModelAtravesDeUmaOrder(pedido);
            evento.setOrder(pedido);

            // The service is handed the caller's connection, and the check query then runs on that
            // same connection.
            try (Connection cx = banco.abrir()) {
                new StatusServico().gravarPedidoFinalizado(evento, cx, "finalizado");
                ResultSet rs = cx.createStatement().executeQuery(
                        "SELECT f.id_opcaopg, f.valor, p.status FROM tbl_fluxocx f JOIN tbl_pedido p USING (id_pedido) ORDER BY f.valor DESC");
                rs.next();
                // The debit row is expected with option id 4; the cash row below is expected with
                // id 1.
                assertEquals(4, rs.getInt("id_opcaopg"));
                assertEquals(0, new BigDecimal("20.00").compareTo(rs.getBigDecimal("valor")));
                rs.next();
                assertEquals(1, rs.getInt("id_opcaopg"));
                assertEquals(0, new BigDecimal("10.50").compareTo(rs.getBigDecimal("valor")));
                // The order row's status is expected to move from 22 to 29 once the order is
                // finalised.
                assertEquals(29, rs.getInt("status"));
                // Exactly two rows, with no extra row written for the order total.
                assertFalse(rs.next());
            }
        } finally {
            banco.apagar();
        }
    }
}
