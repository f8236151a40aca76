/*
 * Checks that a failed write of products reaches the caller as an exception. The test creates a
 * scratch database, makes it read-only, and then asks ProductDataBase to save one product.
 */
package ifood.repository;

import static org.junit.jupiter.api.Assertions.assertThrows;

import financeiro.BancoDeTeste;

import ifood.model.catalog.category.Weight;
import ifood.model.catalog.product.Product;

import java.util.List;

import org.junit.jupiter.api.Test;

class ProductDataBaseTest {

    /** A falha ao gravar os produtos chega ao chamador, que não os dá por salvos. */
    @Test
    void falhaAoGravarProdutosChegaAoChamador() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("ifood_produtos_falha");
        try {
            banco.usarNoPrograma();
            // ALTER DATABASE cannot take current_database() directly as its name, so a DO block
            // builds the statement with format and %I. Every later transaction on this database
            // then defaults to read-only.
            banco.executar("DO $$ BEGIN EXECUTE format('ALTER DATABASE %I SET default_transaction_read_only = on', current_database()); END $$");
            Product produto = new Product();
            produto.setId("prod-1");
            produto.setName("Refrigerante");
            produto.setWeight(new Weight());

            // assertThrows accepts any Exception subtype, so the test does not fix which failure
            // type is raised.
            assertThrows(Exception.class, () -> new ProductDataBase().salvarProductListNoBd(List.of(produto)));
        } finally {
            // The database is dropped even when the assertion fails.
            banco.apagar();
        }
    }
}
