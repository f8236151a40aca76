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
        String idSistema = AdministrativoContext.idSistema;
        try {
            banco.usarNoPrograma();
            String central = Files.readString(Path.of("stubs/welvivio-central.sql"));
            banco.executar(central.substring(0, central.indexOf("CREATE TABLE tbl_boleto")),
                    "insert into rel_ultimate (chave) values ('LOJA-TESTE')",
                    "insert into tbl_produto (id_produto, caracteristicaproduto, codigobarra, preco, estatistica)"
                            + " values (9001, 'PRODUTO SEM NCM', '7890000000001', 10, 1)",
                    "insert into tbl_pedido (status, xml, valorliq, valorbruto, datahora) values (1, '<p/>', 5, 5, NULL)");
            AdministrativoContext.idSistema = "LOJA-TESTE";

            new KitMultilojaService().processarMultiloja();

            try (Connection cx = banco.abrir()) {
                ResultSet rs = cx.createStatement().executeQuery("select ncm, cest from rel_produto");
                assertTrue(rs.next());
                assertEquals(null, rs.getString("ncm"));
                assertEquals(null, rs.getString("cest"));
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
}
