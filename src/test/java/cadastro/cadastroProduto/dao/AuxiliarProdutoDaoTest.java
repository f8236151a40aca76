/*
 * Checks AuxiliarProdutoDao.validarCodigoBarraCadastro against one active product and one inactive
 * one (estatistica 1 and 0). The method either throws, returns true, or returns false depending on
 * who already holds the barcode. The helper builds a ProdutoModel with only an id and a barcode,
 * and a null id stands for a product not yet saved.
 */
package cadastro.cadastroProduto.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cadastro.cadastroProduto.model.ProdutoModel;

import financeiro.BancoDeTeste;

import org.junit.jupiter.api.Test;

/** Código de barras de um cadastro novo ou regravado, contra produtos ativos e inativos. */
class AuxiliarProdutoDaoTest {

    private static ProdutoModel produto(Integer id, String codigoBarra) {
        ProdutoModel p = new ProdutoModel();
        p.setIdProduto(id);
        p.setCodigoBarra(codigoBarra);
        return p;
    }

    @Test
    void codigoDeProdutoAtivoRecusaCadastroNovoEInativoOfereceReativar() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("codigo_barra");
        try {
            // Product 1 holds its barcode as an active record and product 2 as an inactive one, so
            // both lookup branches have data.
            banco.executar("INSERT INTO tbl_produto (id_produto, codigobarra, estatistica) VALUES (1, '7891000999990', 1)",
                    "INSERT INTO tbl_produto (id_produto, codigobarra, estatistica) VALUES (2, '7891000888880', 0)");
            banco.usarNoPrograma();
            AuxiliarProdutoDao dao = new AuxiliarProdutoDao();

            // A new product that reuses an active product's barcode is rejected with this exact
            // message.
            Exception erro = assertThrows(Exception.class, () -> dao.validarCodigoBarraCadastro(produto(null, "7891000999990")));
            assertEquals("Já existe registro com o CÓDIGO DE BARRAS informado!", erro.getMessage());
            // Product 1 saving its own barcode again is allowed.
            assertTrue(dao.validarCodigoBarraCadastro(produto(1, "7891000999990")));
            // A new product that reuses the inactive product's barcode gets false instead of an
            // exception, which the class comment calls offering reactivation.
            assertFalse(dao.validarCodigoBarraCadastro(produto(null, "7891000888880")));
            // A barcode that no product uses passes.
            assertTrue(dao.validarCodigoBarraCadastro(produto(null, "7891000777770")));
        } finally {
            banco.apagar();
        }
    }
}
