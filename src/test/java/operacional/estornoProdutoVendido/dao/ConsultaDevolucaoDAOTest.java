package operacional.estornoProdutoVendido.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import core.model.StatusPedido;

import java.math.BigDecimal;

import operacional.estornoProdutoVendido.model.ItemEstorno;

import org.junit.jupiter.api.Test;

class ConsultaDevolucaoDAOTest {

    @Test
    void valorDaDevolucaoVemDoPrecoLiquidoDaVenda() {
        // 3 vendidos por 90,00 com 10,00 de desconto: unitário 33,333333.
        BigDecimal unitario = ConsultaDevolucaoDAO.precoUnitarioLiquido(
                new BigDecimal("3"), new BigDecimal("90"), new BigDecimal("10"));
        assertEquals(new BigDecimal("33.333333"), unitario);
        assertEquals(new BigDecimal("66.67"), ConsultaDevolucaoDAO.valorDevolucao(unitario, new BigDecimal("2")));
        assertEquals(BigDecimal.ZERO, ConsultaDevolucaoDAO.precoUnitarioLiquido(BigDecimal.ZERO, BigDecimal.TEN, null));

        ItemEstorno item = new ItemEstorno();
        item.setPrecoTotal(new BigDecimal("66.67"));
        assertEquals(new BigDecimal("-66.67"), EstornoProdutoVendidoDAO.precoEstoqueParaInsercao(item));
        assertEquals("  ", EstornoProdutoVendidoDAO.codigoProdutoXml(item));
    }

    @Test
    void somenteFaturadoOuFinalizadoPodeSerDevolvido() {
        assertTrue(ConsultaDevolucaoDAO.statusPermiteDevolucao(StatusPedido.FATURADO));
        assertFalse(ConsultaDevolucaoDAO.statusPermiteDevolucao(StatusPedido.ABERTO));
        assertTrue(ConsultaDevolucaoDAO.mensagemStatusInvalido(7, StatusPedido.ABERTO)
                .contains("Finalize a venda"));
    }
}
