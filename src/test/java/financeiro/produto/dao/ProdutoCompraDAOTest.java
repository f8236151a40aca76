/*
 * Checks that ProdutoCompraDAO.atualizarProduto lets a database error reach its caller when a
 * product update is refused.
 */
package financeiro.produto.dao;

import static org.junit.jupiter.api.Assertions.assertThrows;

import financeiro.BancoDeTeste;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class ProdutoCompraDAOTest {

    /** O banco que recusa a gravação não pode passar por produto salvo: a tela precisa saber. */
    @Test
    void falhaAoAtualizarProdutoChegaAoChamador() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("produto_compra_falha");
        try {
            banco.usarNoPrograma();
            banco.executar("insert into tbl_produto (id_produto, descricao) values (9001, 'PRODUTO')",
                    "DO $$ BEGIN EXECUTE format('ALTER DATABASE %I SET default_transaction_read_only = on', current_database()); END $$");

            // Any exception passes. The test fails only if the DAO returns normally.
            assertThrows(Exception.class, () -> new ProdutoCompraDAO()
                    .atualizarProduto(9001, BigDecimal.ONE, BigDecimal.TEN, 300001));
        } finally {
            banco.apagar();
        }
    }
}
