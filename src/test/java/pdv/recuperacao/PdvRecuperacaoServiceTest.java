/*
 * Saves a one-item cart through PdvRecuperacaoService into a JSON file and loads it back. The
 * first item of the recovered sale must still carry the product's barcode.
 */
package pdv.recuperacao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import core.carrinho.model.Carrinho;
import core.carrinho.model.ListProd;

import java.math.BigDecimal;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdvRecuperacaoServiceTest {

    @Test
    void vendaRecuperadaGuardaCodigoDeBarrasDoItem(@TempDir Path pasta) throws Exception {
        ListProd prod = new ListProd();
        prod.setIdProduto(1);
        prod.setCodBarras("7890000000017");
        prod.setProduto("CAFETEIRA TESTE");
        prod.setQuantidade(BigDecimal.ONE);
        prod.setPrecoUni(new BigDecimal("1234.56"));
        Carrinho carrinho = new Carrinho();
        carrinho.addListaProdutoVend(prod);
        // The file sits in the @TempDir folder, which JUnit deletes after the test, so no recovery
        // state carries over between runs.
        PdvRecuperacaoService recuperacao = new PdvRecuperacaoService(pasta.resolve("loja-terminal-1.json"));

        recuperacao.salvar(carrinho);

        // carregar gives an Optional, and orElseThrow fails the test when nothing comes back.
        assertEquals("7890000000017", recuperacao.carregar().orElseThrow().itens().get(0).codBarras());
    }
}
