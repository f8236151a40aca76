/*
 * Checks the starting quantity that CadastroProdutoDetalheDao.carregarResumoMovimentacao works out
 * when no confirmed stock adjustment exists. Four stock rows are written, the DAO is run inside
 * try-with-resources, and the result is read back from the DTO it filled.
 */
package cadastro.cadastroProduto.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cadastro.cadastroProduto.model.detalhe.DetalhesProdutoDto;

import financeiro.BancoDeTeste;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** Resumo da movimentação de um produto sem ajuste de estoque confirmado. */
class CadastroProdutoDetalheDaoTest {

    @Test
    void quantidadeInicialSemAjusteEhOEstoqueAtualMenosEntradasMaisSaidas() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("detalhe_produto");
        try {
            // Two rows have funcao 1 (50 and 5) and two have funcao 2 (30 and 5). One row of each
            // kind is tied to a document and one is not, so both kinds count.
            banco.executar("INSERT INTO tbl_estoque (id_produto, quantidade, funcao, id_notafiscal) VALUES (1, 50, 1, 9)",
                    "INSERT INTO tbl_estoque (id_produto, quantidade, funcao) VALUES (1, 5, 1)",
                    "INSERT INTO tbl_estoque (id_produto, quantidade, funcao, id_pedido) VALUES (1, 30, 2, 7)",
                    "INSERT INTO tbl_estoque (id_produto, quantidade, funcao) VALUES (1, 5, 2)");
            banco.usarNoPrograma();
            DetalhesProdutoDto detalhe = new DetalhesProdutoDto(null, null, null, null);
            // The DAO writes its results into the DTO passed in. Closing it before the assert
            // keeps the connection from staying open.
            try (CadastroProdutoDetalheDao dao = new CadastroProdutoDetalheDao(detalhe, 1, BigDecimal.TEN, new BigDecimal("25"))) {
                dao.carregarResumoMovimentacao();
            }

            // The expected 5 equals the fourth constructor argument minus all funcao 1 rows plus
            // all funcao 2 rows: 25 - (50 + 5) + (30 + 5) = 5.
            assertEquals(new BigDecimal("5"), detalhe.getMovimentoInicial());
        } finally {
            banco.apagar();
        }
    }
}
