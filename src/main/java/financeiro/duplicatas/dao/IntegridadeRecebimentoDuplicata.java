/*
 * Static helpers shared by receipt and reversal code: PostgreSQL transaction-scoped advisory locks
 * per operator and per client, the rule that maps a client id to a column, and parsing of the
 * stored duplicate id list. Locks must be taken on the connection and inside the transaction they
 * protect.
 */
package financeiro.duplicatas.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Regras comuns a recebimentos e estornos de duplicatas: travas da transacao, coluna do cliente e
 * leitura da lista de duplicatas gravada no recebimento.
 */
final class IntegridadeRecebimentoDuplicata {

    /** Familias das travas consultivas do PostgreSQL, para caixa e cliente nao colidirem. */
    private static final int TRAVA_CAIXA = 1, TRAVA_CLIENTE = 2;

    private IntegridadeRecebimentoDuplicata() {
    }

    /** Serializa recebimentos e estornos do mesmo operador ate o fim da transacao. */
    static void bloquearCaixa(Connection cx, int operador) throws SQLException {
        // Ids of zero or below are rejected before any lock is requested.
        if (operador <= 0) throw new SQLException("Operador de caixa inválido.");
        travar(cx, TRAVA_CAIXA, operador);
    }

    /** Serializa recebimentos e estornos do mesmo cliente ate o fim da transacao. */
    static void bloquearCliente(Connection cx, int cliente) throws SQLException {
        // Called only to reject ids outside the PF and PJ ranges before locking; the column name
        // it returns is discarded here.
        colunaCliente(cliente);
        travar(cx, TRAVA_CLIENTE, cliente);
    }

    private static void travar(Connection cx, int familia, int chave) throws SQLException {
        // The two-int key (familia, chave) makes caixa 42 and cliente 42 different locks; the call
        // waits for the lock and holds it until the transaction ends, which under autocommit means
        // this statement.
        try (PreparedStatement ps = cx.prepareStatement("SELECT pg_advisory_xact_lock(?, ?)")) {
            ps.setInt(1, familia);
            ps.setInt(2, chave);
            ps.executeQuery().close();
        }
    }

    /** Clientes PF tem ids de 1000000 a 1999999 e PJ de 2000000 a 2999999. */
    static String colunaCliente(int cliente) throws SQLException {
        // Example: 1500000 gives id_clientepf, 2999999 gives id_clientepj, and 999999 or 3000000
        // throw.
        if (cliente >= 1000000 && cliente < 2000000) return "id_clientepf";
        if (cliente >= 2000000 && cliente < 3000000) return "id_clientepj";
        throw new SQLException("Cliente inválido para o recebimento: " + cliente + ".");
    }

    /**
     * Ids da lista gravada no recebimento ("10, 11, " ou "10,11,"), em ordem crescente. Lista
     * vazia, id invalido ou repetido falham.
     */
    static List<Integer> ids(String texto) throws SQLException {
        List<Integer> ids = new ArrayList<>();
        // Example: "11, 10, " splits into "11", " 10" and " "; the blank part is skipped and the
        // sorted result is [10, 11].
        for (String parte : texto == null ? new String[0] : texto.split(",")) {
            if (parte.isBlank()) continue;
            int id;
            try {
                id = Integer.parseInt(parte.trim());
            } catch (NumberFormatException e) {
                throw new SQLException("Lista de duplicatas do recebimento inválida: " + texto);
            }
            // Zero, negatives and repeats such as "10,10" reject the whole list.
            if (id <= 0 || ids.contains(id)) throw new SQLException("Lista de duplicatas do recebimento inválida: " + texto);
            ids.add(id);
        }
        // Null input, or input holding only separators such as ",", ends here.
        if (ids.isEmpty()) throw new SQLException("Recebimento sem duplicatas registradas.");
        ids.sort(null);
        return ids;
    }
}
