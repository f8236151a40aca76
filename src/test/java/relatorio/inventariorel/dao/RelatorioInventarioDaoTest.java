/*
 * Checks that RelatorioInventarioDao lists all products while summing cost and price totals only
 * over stock that is not negative.
 */
package relatorio.inventariorel.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import financeiro.BancoDeTeste;

import java.math.BigDecimal;
import java.sql.Connection;

import relatorio.inventariorel.model.RelatorioInventarioTotalObjeto;

import org.junit.jupiter.api.Test;

class RelatorioInventarioDaoTest {

    /** 4 arroz (custo 18,50, preço 25,00) e 10 feijão (6,00 e 9,00) somam; o óleo com estoque -2 fica fora, como na tela. */
    @Test
    void inventarioSomaCustoEPrecoDosItens() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("inventario_totais");
        try (Connection cx = banco.abrir()) {
            // Stock rows are changed with UPDATE, not INSERT, so the test relies on
            // tbl_controleestoque already holding rows for ids 1 to 3 once the products exist.
            banco.executar("INSERT INTO tbl_produto (id_produto, grupoproduto, codigobarra, preco, id_categoria, estatistica) "
                            + "VALUES (1, 'ARROZ', '789001', 25.00, 1, 1), (2, 'FEIJAO', '789002', 9.00, 1, 1), "
                            + "(3, 'OLEO', '789003', 8.00, 1, 1)",
                    "UPDATE tbl_controleestoque SET quantidade = 4, customedio = 18.50 WHERE id_produto = 1",
                    "UPDATE tbl_controleestoque SET quantidade = 10, customedio = 6.00 WHERE id_produto = 2",
                    "UPDATE tbl_controleestoque SET quantidade = -2, customedio = 5.00 WHERE id_produto = 3");
            // Every product has estatistica 1, so the " estatistica <> 10" filter removes none.
            // The other filters are empty and rows are ordered by grupoproduto.
            RelatorioInventarioTotalObjeto total = new RelatorioInventarioDao()
                    .carregarInventario(cx, "", "", "", " estatistica <> 10", " ", "grupoproduto");
            // All three products are listed, including the oil with stock -2, even though it is
            // left out of the totals.
            assertEquals(3, total.getLista().size());
            // Cost: 4 × 18.50 = 74.00 plus 10 × 6.00 = 60.00 gives 134.00. Price: 4 × 25.00 =
            // 100.00 plus 10 × 9.00 = 90.00 gives 190.00.
            assertEquals(new BigDecimal("134.00"), total.getCustoTotal());
            assertEquals(new BigDecimal("190.00"), total.getPrecoTotal());
        } finally {
            // The try-with-resources has already closed cx when this runs, so the database is
            // dropped with no connection of the test still open.
            banco.apagar();
        }
    }
}
