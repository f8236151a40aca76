/*
 * Deserializes a JSON array of three orders with a plain Jackson ObjectMapper. It checks the
 * per-payment getters and status text of PedidoRelatorioObjeto and the totals from
 * PedidoRelatorioResumo.calcular.
 */
package welvivio.ultimate.pedido.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Pedidos lidos do JSON da API Welvivio: valores por forma de pagamento e resumo do relatório.
 */
class PedidoRelatorioObjetoTest {

    /**
     * The unknown campoNovo must not make reading fail. The payments mix a creditos entry with
     * parcelas but no valor, and a debit entry whose valor is null.
     */
    private static final String JSON = """
            [{"idMultiPedido": 10, "numeroPedido": 5, "status": 3, "valorliq": 100.50, "campoNovo": "x",
              "formasPagamento": [{"tipo": "dinheiro", "valor": 40.25}, {"tipo": "cartaoVr", "valor": 10},
                                  {"tipo": "cartaoVa", "valor": 5.5}, {"tipo": "creditos", "parcelas": [1, 2]},
                                  {"tipo": "cartaoDebito", "valor": null}]},
             {"idMultiPedido": 11, "status": 7, "valorliq": 20},
             {"idMultiPedido": 12, "status": 6, "valorliq": 1}]
            """;

    @Test
    void somaFormasDePagamentoEResume() throws Exception {
        List<PedidoRelatorioObjeto> pedidos = new ObjectMapper().readValue(JSON, new TypeReference<>() {
        });

        PedidoRelatorioObjeto pedido = pedidos.get(0);
        // dinheiro gives 40.25, and cartaoVr 10 plus cartaoVa 5.5 sum to 15.5 in one getter. A
        // null debit valor and an order with no formasPagamento both give zero.
        assertEquals(new BigDecimal("40.25"), pedido.getValorDinheiro());
        assertEquals(new BigDecimal("15.5"), pedido.getValorVrVa());
        assertEquals(BigDecimal.ZERO, pedido.getValorDebito());
        assertEquals(BigDecimal.ZERO, pedidos.get(1).getValorCredito());
        assertEquals("PEDIDO FATURADO", pedido.getStatusDescricao());
        assertEquals("PEDIDO ABERTO CANC", pedidos.get(1).getStatusDescricao());

        // Status 7 is the one cancellation, and statuses 3 and 6 count as faturados. valorLiquido
        // is 100.50 + 20 + 1 = 121.50, so the cancelled order is included.
        PedidoRelatorioResumo resumo = PedidoRelatorioResumo.calcular(pedidos);
        assertEquals(3, resumo.pedidos());
        assertEquals(2, resumo.faturados());
        assertEquals(1, resumo.cancelados());
        assertEquals(new BigDecimal("121.50"), resumo.valorLiquido());
    }
}
