/*
 * Runs KitMultilojaService.processarMultiloja against a throwaway database. Each test builds its
 * schema from stubs/welvivio-central.sql and inserts its own rows. It then sets the global
 * AdministrativoContext.idSistema to the store key used in rel_ultimate and checks the tables
 * after the run. The finally block restores idSistema and drops the database, so later tests see
 * neither change.
 */
package administrativo.atualizacaoAgendada.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import administrativo.AdministrativoContext;

import financeiro.BancoDeTeste;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class KitMultilojaServiceTest {

    /** Sem welvivio.banco, o banco central é o próprio banco local: recebe as tabelas rel_ do substituto. */
    @Test
    void colunaNulaDaLojaChegaNulaAoBancoCentral() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("multiloja_nulo");
        // idSistema is static and this test overwrites it, so the previous value is kept here and
        // put back in finally.
        String idSistema = AdministrativoContext.idSistema;
        try {
            banco.usarNoPrograma();
            String central = Files.readString(Path.of("stubs/welvivio-central.sql"));
            // Only the statements before "CREATE TABLE tbl_boleto" run. If that text were missing,
            // indexOf would return -1 and substring would throw. The rel_ultimate row uses the key
            // that idSistema is set to below, and the product and order rows leave ncm, cest,
            // datahora and obs unset.
            banco.executar(central.substring(0, central.indexOf("CREATE TABLE tbl_boleto")),
                    "insert into rel_ultimate (chave) values ('LOJA-TESTE')",
                    "insert into tbl_produto (id_produto, caracteristicaproduto, codigobarra, preco, estatistica)"
                            + " values (9001, 'PRODUTO SEM NCM', '7890000000001', 10, 1)",
                    "insert into tbl_pedido (status, xml, valorliq, valorbruto, datahora) values (1, '<p/>', 5, 5, NULL)");
            // Set only after setup, so the service finds the rel_ultimate row with this key.
            AdministrativoContext.idSistema = "LOJA-TESTE";

            new KitMultilojaService().processarMultiloja();

            try (Connection cx = banco.abrir()) {
                // The product was inserted with no ncm or cest, so both must arrive as SQL NULL
                // and not as empty text.
                ResultSet rs = cx.createStatement().executeQuery("select ncm, cest from rel_produto");
                assertTrue(rs.next());
                assertEquals(null, rs.getString("ncm"));
                assertEquals(null, rs.getString("cest"));
                // The order has datahora NULL; it must still be copied and keep NULL rather than
                // be skipped.
                rs = cx.createStatement().executeQuery("select datahora, obs from rel_pedido");
                assertTrue(rs.next(), "o pedido sem data não chegou ao banco central");
                assertEquals(null, rs.getString("datahora"));
                assertEquals(null, rs.getString("obs"));
            }
        } finally {
            AdministrativoContext.idSistema = idSistema;
            banco.apagar();
        }
    }

    /** O produto da matriz com id já cadastrado na loja atualiza esse produto, mesmo que outro produto da loja tenha o código de barras. */
    @Test
    void produtoDaMatrizComIdExistenteEOutroComMesmoCodigoBarraAtualizaPeloId() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("multiloja_codigo_barra");
        String idSistema = AdministrativoContext.idSistema;
        try {
            banco.usarNoPrograma();
            String central = Files.readString(Path.of("stubs/welvivio-central.sql"));
            // Row 1 is the matrix. Row 2 is this store; it points to the matrix through id_get and
            // has get_update_produto set. Products 9001 and 9002 share one barcode. The matrix's
            // rel_produto has 9001 at price 12, while the store has it at 10.
            banco.executar(central.substring(0, central.indexOf("CREATE TABLE tbl_boleto")),
                    "insert into rel_ultimate (id_ultimate, chave) values (1, 'MATRIZ')",
                    "insert into rel_ultimate (id_ultimate, chave, id_get, get_update_produto) values (2, 'LOJA-TESTE', 1, true)",
                    "insert into tbl_produto (id_produto, caracteristicaproduto, codigobarra, preco) values"
                            + " (9001, 'ARROZ', '7890000000001', 10), (9002, 'ARROZ 5KG', '7890000000001', 20)",
                    "insert into rel_produto (id_ultimate, id_produto, caracteristicaproduto, codigobarra, preco, tiposngpc, classesngpc,"
                            + " revisao_regra_lorlanex_pendente) values (1, 9001, 'ARROZ', '7890000000001', 12, 0, 0, false)");
            AdministrativoContext.idSistema = "LOJA-TESTE";

            new KitMultilojaService().processarMultiloja();

            try (Connection cx = banco.abrir()) {
                ResultSet rs = cx.createStatement().executeQuery(
                        "select (select preco from tbl_produto where id_produto = 9001) preco,"
                                + " (select id_get_controle_produto from rel_ultimate where id_ultimate = 2) controle");
                assertTrue(rs.next());
                // The price going from 10 to 12 on id 9001 shows the match was made by id, not by
                // the barcode that 9002 also has.
                assertEquals(12, rs.getInt("preco"));
                // getLong returns 0 for NULL, so a counter that was never written also fails this
                // check.
                assertTrue(rs.getLong("controle") > 0, "o controle da carga de produtos não avançou");
            }
        } finally {
            AdministrativoContext.idSistema = idSistema;
            banco.apagar();
        }
    }
}
