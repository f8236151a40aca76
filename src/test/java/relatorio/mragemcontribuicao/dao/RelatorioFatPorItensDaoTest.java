/*
 * Seeds a throwaway BancoDeTeste database with one product, one pedido in status 3 and one stock
 * row. It then asks RelatorioFatPorItensDao for today's summary and for the detail of barcode 789,
 * and both must report the same margin.
 */
package relatorio.mragemcontribuicao.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import financeiro.BancoDeTeste;

import java.math.BigDecimal;
import java.sql.Connection;
import java.time.LocalDate;
import java.util.List;

import relatorio.mragemcontribuicao.model.RelatorioFatPorItensDetalhesObjeto;

import org.junit.jupiter.api.Test;

class RelatorioFatPorItensDaoTest {

    /** 2 arroz vendidos por 50,00 sem custo médio gravado: a listagem conta 0,01 por unidade, e o detalhe também. */
    @Test
    void detalheDeVendaSemCustoMedioTemAMargemDaListagem() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("margem_detalhe_sem_custo");
        // The connection closes through try-with-resources, and the finally block drops the test
        // database even when an assertion fails.
        try (Connection cx = banco.abrir()) {
            // The report must count this row: funcao 2 on pedido 100, quantity 2, total 50 and no
            // discount.
            banco.executar("INSERT INTO tbl_produto (id_produto, grupoproduto, codigobarra) VALUES (1, 'ARROZ', '789')",
                    "INSERT INTO tbl_pedido (id_pedido, status, id_funcionario) VALUES (100, 3, 1)",
                    "INSERT INTO tbl_estoque (funcao, id_produto, quantidade, id_pedido, precototal, descontoreal) "
                            + "VALUES (2, 1, 2, 100, 50, 0)");
            String hoje = LocalDate.now().toString();
            RelatorioFatPorItensDao dao = new RelatorioFatPorItensDao();
            // The detail is narrowed to barcode 789, the product's codigobarra, and the trailing
            // empty string is passed to both calls alike.
            List<RelatorioFatPorItensDetalhesObjeto> detalhes = dao.carregarEstoqueDetalhes(cx, hoje, hoje, "789", "");
            assertEquals(1, detalhes.size());
            assertEquals(new BigDecimal("49.98"), dao.carregarEstoque(cx, hoje, hoje, "").getMargemTotal());
            assertEquals(new BigDecimal("49.98"), detalhes.get(0).getMargem());
        } finally {
            banco.apagar();
        }
    }
}
