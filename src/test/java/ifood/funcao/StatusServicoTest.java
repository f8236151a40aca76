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
            banco.executar("INSERT INTO tbl_pedido (id_pedido, status, id_ifood_pedidos, valorbruto) VALUES (700, 22, 'p-pix', 30.50)");
            InteragirComEvento evento = new InteragirComEvento();
            evento.setIdPedidoIfood("p-pix");
            evento.setOrder(new ObjectMapper().readValue("""
                    {"id": "p-pix", "total": {"subTotal": 25.50, "deliveryFee": 5, "benefits": 0, "additionalFees": 0, "orderAmount": 30.50},
                     "payments": {"prepaid": 30.50, "pending": 0, "methods": [{"value": 30.50, "method": "PIX", "type": "ONLINE"}]}}
                    """, Order.class));

            try (Connection cx = banco.abrir()) {
                new StatusServico().gravarPedidoFinalizado(evento, cx, "finalizado");
                ResultSet rs = cx.createStatement().executeQuery(
                        "SELECT f.id_opcaopg, f.valor, p.status FROM tbl_fluxocx f JOIN tbl_pedido p USING (id_pedido)");
                rs.next();
                assertEquals(6, rs.getInt("id_opcaopg"));
                assertEquals(0, new BigDecimal("30.50").compareTo(rs.getBigDecimal("valor")));
                assertEquals(29, rs.getInt("status"));
                assertFalse(rs.next());
            }
        } finally {
            banco.apagar();
        }
    }
}
