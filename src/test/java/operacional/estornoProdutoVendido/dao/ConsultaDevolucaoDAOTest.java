/*
 * Tests returns of sold products. Pure calculations cover the net unit price, the return value and
 * the negative stock price. Database scenarios return one of four units and read the margin report
 * back, cancel that return, and list returnable orders with their quantities. The last test checks
 * which order statuses allow a return.
 */
package operacional.estornoProdutoVendido.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import core.model.StatusPedido;

import financeiro.BancoDeTeste;

import java.math.BigDecimal;
import java.sql.Connection;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import operacional.estornoProdutoVendido.model.EstoqueModel;
import operacional.estornoProdutoVendido.model.ItemEstorno;
import operacional.estornoProdutoVendido.model.TipoRessarcimento;

import relatorio.consulta.ConsultaMargem;
import relatorio.consulta.ConsultasMargemLocal;
import relatorio.estornoprodutovendido.dao.RelatorioEstornoProdutoVendidoDao;
import relatorio.mragemcontribuicao.dao.MargemPaginaDao;

import org.junit.jupiter.api.Test;

class ConsultaDevolucaoDAOTest {

    @Test
    void valorDaDevolucaoVemDoPrecoLiquidoDaVenda() {
        // 3 vendidos por 90,00 com 10,00 de desconto: unitário 33,333333.
        BigDecimal unitario = ConsultaDevolucaoDAO.precoUnitarioLiquido(
                new BigDecimal("3"), new BigDecimal("90"), new BigDecimal("10"));
        // 33.333333 is 100 / 3 at six places: total and discount together, divided by the
        // quantity.
        assertEquals(new BigDecimal("33.333333"), unitario);
        // 33.333333 x 2 = 66.666666, rounded to 66.67.
        assertEquals(new BigDecimal("66.67"), ConsultaDevolucaoDAO.valorDevolucao(unitario, new BigDecimal("2")));
        // A zero quantity yields zero instead of dividing, and a null discount is accepted.
        assertEquals(BigDecimal.ZERO, ConsultaDevolucaoDAO.precoUnitarioLiquido(BigDecimal.ZERO, BigDecimal.TEN, null));

        ItemEstorno item = new ItemEstorno();
        item.setPrecoTotal(new BigDecimal("66.67"));
        // The returned item goes into stock with its total price negated.
        assertEquals(new BigDecimal("-66.67"), EstornoProdutoVendidoDAO.precoEstoqueParaInsercao(item));
        // With no product code set, the XML code is two spaces.
        assertEquals("  ", EstornoProdutoVendidoDAO.codigoProdutoXml(item));
    }

    @Test
    void devolucaoTiraDaMargemOCustoDaUnidadeVendida() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("margem_devolucao");
        try {
            devolverUmArroz(banco);
            // After returning 1 of 4, revenue is 80 - 20 = 60 and cost is 60 - 15 = 45. The cost
            // uses the sale's unit cost of 15, not the current 18, leaving a margin of 15.
            assertMargem(banco, "45", "60", "15");
        } finally {
            banco.apagar();
        }
    }

    @Test
    void cancelarDevolucaoVoltaAMargemAoCustoDaVenda() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("margem_cancelamento");
        try {
            devolverUmArroz(banco);
            new RelatorioEstornoProdutoVendidoDao().cancelarDevolucao(1, 1, "engano");
            // Cancelling restores the sale figures: cost 4 x 15 = 60, revenue 80, margin 20.
            assertMargem(banco, "60", "80", "20");
        } finally {
            banco.apagar();
        }
    }

    @Test
    void listaDePedidosMostraAQuantidadeVendidaSemArredondar() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("devolucao_quantidade");
        try {
            banco.executar("INSERT INTO tbl_produto (id_produto, grupoproduto) VALUES (1, 'QUEIJO'), (2, 'ARROZ')",
                    "INSERT INTO tbl_pedido (id_pedido, status, id_funcionario) VALUES (100, 3, 1)",
                    "INSERT INTO tbl_estoque (id_estoque, funcao, id_produto, quantidade, id_pedido, precototal) "
                            + "VALUES (100, 2, 1, 2.5, 100, 50), (101, 2, 2, 3, 100, 60)");
            banco.usarNoPrograma();
            // 2.5 keeps its decimal, while 3 shows without trailing zeros.
            assertEquals("2.5x QUEIJO, 3x ARROZ", new ConsultaDevolucaoDAO()
                    .listarPedidosDisponiveis(LocalDate.now(), LocalDate.now(), 10, 0).get(0).getProdutos());
        } finally {
            banco.apagar();
        }
    }

    /** 4 arroz vendidos por 80,00 ao custo de 15,00; depois o custo médio passou a 18,00; 1 devolvido. */
    private static void devolverUmArroz(BancoDeTeste banco) throws Exception {
        banco.executar("INSERT INTO tbl_produto (id_produto, grupoproduto) VALUES (1, 'ARROZ')",
                "INSERT INTO tbl_pedido (id_pedido, status, id_funcionario) VALUES (100, 3, 1)",
                "INSERT INTO tbl_estoque (id_estoque, funcao, id_produto, quantidade, id_pedido, precototal, "
                        + "descontoreal, customedio) VALUES (100, 2, 1, 4, 100, 80, 0, 15)",
                "UPDATE tbl_controleestoque SET customedio = 18, quantidade = 10");
        banco.usarNoPrograma();
        ItemEstorno item = new ItemEstorno();
        item.setIdEstoqueOriginal(100);
        item.setIdProduto(1);
        item.setProduto("ARROZ");
        item.setQuantidade(BigDecimal.ONE);
        EstoqueModel devolucao = new EstoqueModel();
        devolucao.setIdPedidoOriginal(100);
        devolucao.setIdFuncionario(1);
        devolucao.setJustificativa("avariado");
        devolucao.setTipoRessarcimento(TipoRessarcimento.DINHEIRO);
        devolucao.setLista(new ArrayList<>(List.of(item)));
        // Returns one unit from order 100, refunded in cash.
        new EstornoProdutoVendidoDAO().estornar(devolucao);
    }

    /**
     * Reads today's margin summary with zero filters and compares cost, revenue and margin by
     * value, ignoring scale.
     */
    private static void assertMargem(BancoDeTeste banco, String custo, String faturamento, String valor) throws Exception {
        try (Connection cx = banco.abrir()) {
            ConsultasMargemLocal.Resumo margem = new MargemPaginaDao().resumo(cx, new ConsultasMargemLocal.Parametros(
                    new ConsultaMargem.Parametros(LocalDate.now(), LocalDate.now(), new ConsultaMargem.Filtros(0, 0, 0)),
                    "", ConsultasMargemLocal.Ordem.PRODUTO, 0, 50));
            assertEquals(0, new BigDecimal(custo).compareTo(margem.custo()), margem.custo().toPlainString());
            assertEquals(0, new BigDecimal(faturamento).compareTo(margem.faturamento()));
            assertEquals(0, new BigDecimal(valor).compareTo(margem.margem()));
        }
    }

    @Test
    void somenteFaturadoOuFinalizadoPodeSerDevolvido() {
        assertTrue(ConsultaDevolucaoDAO.statusPermiteDevolucao(StatusPedido.FATURADO));
        assertFalse(ConsultaDevolucaoDAO.statusPermiteDevolucao(StatusPedido.ABERTO));
        // The message for a disallowed status tells the user to finish the sale.
        assertTrue(ConsultaDevolucaoDAO.mensagemStatusInvalido(7, StatusPedido.ABERTO)
                .contains("Finalize a venda"));
    }
}
