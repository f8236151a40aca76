/*
 * Checks on a migrated database that ConciliacaoTransacaoDAO.conciliarAutomaticamente refuses to
 * link an income entry that is already linked, and leaves both rows exactly as they were.
 */
package financeiro.conciliacao.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import financeiro.BancoDeTeste;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Conciliação automática gravada num banco migrado. */
class ConciliacaoTransacaoDAOTest {

    private static BancoDeTeste banco;

    @BeforeAll
    static void criarBanco() throws SQLException {
        banco = new BancoDeTeste("conciliacao_teste");
        // Entry 3 already hangs under movement 1 through pai and appears in movement 1's id_mov
        // array; movement 2 has no links, so pairing 2 with 3 must be refused.
        banco.executar("INSERT INTO conc_movimentacao (id_movimentacao, escolha, valor, id_mov) VALUES (1, 1, 100, '{3}'), (2, 1, 100, NULL)",
                "INSERT INTO conc_movimentacao (id_movimentacao, escolha, valor, pai) VALUES (3, 2, 100, 1)");
    }

    @AfterAll
    static void apagarBanco() throws SQLException {
        banco.apagar();
    }

    @Test
    void recusaReceitaJaVinculadaSemAlterarVinculos() throws SQLException {
        ConciliacaoTransacaoDAO dao = new ConciliacaoTransacaoDAO(banco::abrir);
        // A null first argument is accepted here; only the link list matters for this case.
        assertThrows(IllegalStateException.class,
                () -> dao.conciliarAutomaticamente(null, List.of(new ConciliacaoTransacaoDAO.VinculoReceita(2, 3))));
        // The query joins entry 3's pai and movement 2's id_mov into one string, with - for null,
        // so 1/- proves neither row changed.
        try (Connection cx = banco.abrir();
             ResultSet rs = cx.createStatement().executeQuery(
                     "SELECT (SELECT pai FROM conc_movimentacao WHERE id_movimentacao = 3) || '/' "
                             + "|| coalesce((SELECT id_mov::text FROM conc_movimentacao WHERE id_movimentacao = 2), '-')")) {
            rs.next();
            assertEquals("1/-", rs.getString(1));
        }
    }
}
