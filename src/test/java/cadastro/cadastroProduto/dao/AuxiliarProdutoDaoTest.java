package cadastro.cadastroProduto.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cadastro.cadastroProduto.model.ProdutoModel;

import conexao.DatabaseSettings;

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
        String[] anterior = {DatabaseSettings.getIpServidor(), DatabaseSettings.getPorta(),
                DatabaseSettings.getDataBase(), DatabaseSettings.getUser(), DatabaseSettings.getSenha()};
        try {
            banco.executar("INSERT INTO tbl_produto (id_produto, codigobarra, estatistica) VALUES (1, '7891000999990', 1)",
                    "INSERT INTO tbl_produto (id_produto, codigobarra, estatistica) VALUES (2, '7891000888880', 0)");
            DatabaseSettings.configurar("localhost", "15432", "codigo_barra_" + ProcessHandle.current().pid(),
                    "postgres", "SENHA_BANCO_LOCAL");
            AuxiliarProdutoDao dao = new AuxiliarProdutoDao();

            Exception erro = assertThrows(Exception.class, () -> dao.validarCodigoBarraCadastro(produto(null, "7891000999990")));
            assertEquals("Já existe registro com o CÓDIGO DE BARRAS informado!", erro.getMessage());
            assertTrue(dao.validarCodigoBarraCadastro(produto(1, "7891000999990")));
            assertFalse(dao.validarCodigoBarraCadastro(produto(null, "7891000888880")));
            assertTrue(dao.validarCodigoBarraCadastro(produto(null, "7891000777770")));
        } finally {
            DatabaseSettings.configurar(anterior[0], anterior[1], anterior[2], anterior[3], anterior[4]);
            banco.apagar();
        }
    }
}
