/*
 * Checks that ClientePedidoDAO returns one row per order in the date range, carrying the client id
 * and the order id in separate fields.
 */
package relatorio.clientepedido.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import financeiro.BancoDeTeste;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import relatorio.clientepedido.model.ClientePedido;

class ClientePedidoDAOTest {

    /** Cada linha traz o cliente (pessoa física ou jurídica) e o número do pedido, cada um no seu campo. */
    @Test
    void linhaTrazClienteEPedido() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("cliente_pedido");
        try {
            // Order 101 has individual client 7 with company id 0; order 102 has company client 9
            // with individual id 0. Both have status 3 on the same day.
            banco.executar("INSERT INTO tbl_clientepf (id_clientepf, nome) VALUES (7, 'ANA')",
                    "INSERT INTO tbl_clientepj (id_clientepj, fantasia) VALUES (9, 'LOJA')",
                    "INSERT INTO tbl_pedido (id_pedido, id_clientepf, id_clientepj, status, datahora, valorliq) VALUES "
                            + "(101, 7, 0, 3, '2026-03-10 10:00', 50), (102, 0, 9, 3, '2026-03-10 11:00', 80)");
            // Rows are inserted first, and only then is the database switched into use by the DAO.
            banco.usarNoPrograma();
            LocalDate dia = LocalDate.of(2026, 3, 10);
            // The same date is passed as start and end, so the range covers only that day.
            List<ClientePedido> lista = new ClientePedidoDAO().retornarClientePedido("nome", dia, dia);
            assertEquals(2, lista.size());
            // Rows come back in order 101 then 102, and idcliente takes whichever of the two
            // client ids is set on each order.
            assertEquals(7, lista.get(0).getIdcliente());
            assertEquals(101, lista.get(0).getIdpedido());
            assertEquals(9, lista.get(1).getIdcliente());
            assertEquals(102, lista.get(1).getIdpedido());
        } finally {
            banco.apagar();
        }
    }
}
