/*
 * Applies two product events with the same barcode to a throwaway database from BancoDeTeste. The
 * second event carries only the barcode and a later timestamp. aplicarProduto must return 1 both
 * times, and the stored datahora must equal the second event's timestamp, so the second event
 * updates the row the first one wrote.
 */
package administrativo.atualizacaoAgendada.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import administrativo.atualizacaoAgendada.objetos.OutboxObjeto;

import com.google.gson.JsonParser;

import financeiro.BancoDeTeste;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class OutboxAplicacaoDaoTest {

    @Test
    void eventoComDataHoraGravaProdutoNovoEAtualiza() throws Exception {
        BancoDeTeste banco = new BancoDeTeste("outbox_produto");
        try {
            banco.usarNoPrograma();
            OutboxAplicacaoDao dao = new OutboxAplicacaoDao();
            OutboxObjeto outbox = new OutboxObjeto();
            outbox.setDadosEvento(JsonParser.parseString(
                    "{\"codigoBarra\":\"7891000999990\",\"grupoProduto\":\"CANETA\",\"dataHora\":\"2026-01-02 10:30:00\"}"));
            assertEquals(1, dao.aplicarProduto(outbox));
            outbox.setDadosEvento(JsonParser.parseString(
                    "{\"codigoBarra\":\"7891000999990\",\"dataHora\":\"2026-02-03 11:00:00\"}"));
            assertEquals(1, dao.aplicarProduto(outbox));

            try (Connection cx = banco.abrir();
                 ResultSet rs = cx.createStatement().executeQuery("SELECT datahora FROM tbl_produto")) {
                rs.next();
                assertEquals(Timestamp.valueOf("2026-02-03 11:00:00"), rs.getTimestamp(1));
            }
        } finally {
            // Runs even when an assertion fails, so no test database is left on the server.
            banco.apagar();
        }
    }
}
