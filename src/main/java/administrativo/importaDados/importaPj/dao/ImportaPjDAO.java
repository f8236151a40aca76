/*
 * Writes imported PJ clients to tbl_clientepj in one transaction. A client is inserted when no row
 * has its CNPJ, and the matching row is updated otherwise. Each client runs under its own
 * savepoint, so a failing client is rolled back alone, counted and its message collected while the
 * others continue. After each successful write, the outbox receives the same connection, the
 * client id and an event type of NOVO or ATUALIZADO. The connection comes from the provider per
 * call and is closed at the end, and its auto-commit setting is restored even on failure.
 */
package administrativo.importaDados.importaPj.dao;

import administrativo.excel.objetos.ClientePjObject;
import administrativo.importaDados.welvivio.ImportacaoPessoaOutbox;
import administrativo.importaDados.welvivio.ImportacaoPessoaOutboxDao;

import conexao.ConexaoBD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;

public class ImportaPjDAO {

    private final ImportaPjConnectionProvider connectionProvider;
    private final ImportacaoPessoaOutbox pessoaOutbox;

    public ImportaPjDAO() {
        // Default wiring: each getConnection call takes conexao_2 from a new ConexaoBD, and a new
        // ImportacaoPessoaOutboxDao serves as the outbox.
        this(() -> new ConexaoBD().conexao_2, new ImportacaoPessoaOutboxDao());
    }

    ImportaPjDAO(ImportaPjConnectionProvider connectionProvider) {
        this(connectionProvider, new ImportacaoPessoaOutboxDao());
    }

    /**
     * Neither argument is checked for null, so a null provider or outbox fails only when
     * salvarClientesPj runs.
     */
    ImportaPjDAO(ImportaPjConnectionProvider connectionProvider, ImportacaoPessoaOutbox pessoaOutbox) {
        this.connectionProvider = connectionProvider;
        this.pessoaOutbox = pessoaOutbox;
    }

    //metodo que salva os clientes importados
    public void salvarClientesPj(ArrayList<ClientePjObject> clientesPj)
            throws SQLException {
        // The failed-client count and messages are reported only after the successful clients are
        // committed.
        int erro = 0;
        StringBuilder mensagemErro = new StringBuilder();
        // On insert, null fields become empty strings, except cnpj, which is stored as given and
        // may be null.
        String insertSql = "INSERT INTO tbl_clientepj (rsocial, fantasia, cnpj, ie, logadouro, bairro, cidade, uf, cep, tel1, tel2, email, obs, numero, complemento)"
                + " VALUES (COALESCE(?, ''), COALESCE(?, ''), ?, COALESCE(?, ''), COALESCE(?, ''), COALESCE(?, ''), COALESCE(?, ''), COALESCE(?, ''), COALESCE(?, ''), COALESCE(?, ''), COALESCE(?, ''), COALESCE(?, ''), COALESCE(?, ''), COALESCE(?, ''), COALESCE(?, ''))";
        // On update, a null field keeps the stored value while an empty string overwrites it.
        // atualizacao is always stamped, and cnpj is both the 15th parameter and the match key.
        String updateSql = "UPDATE tbl_clientepj SET rsocial = COALESCE(?, rsocial), fantasia = COALESCE(?, fantasia), ie = COALESCE(?, ie), logadouro = COALESCE(?, logadouro), "
                + "bairro = COALESCE(?, bairro), cidade = COALESCE(?, cidade), uf = COALESCE(?, uf), cep = COALESCE(?, cep), tel1 = COALESCE(?, tel1), tel2 = COALESCE(?, tel2), "
                + "email = COALESCE(?, email), obs = COALESCE(?, obs), numero = COALESCE(?, numero), complemento = COALESCE(?, complemento), atualizacao = now() WHERE cnpj = ?";
        try (Connection cx = connectionProvider.getConnection()) {
            // Saved so the finally block can restore it before the connection is closed.
            boolean autoCommitOriginal = cx.getAutoCommit();
            cx.setAutoCommit(false);
            // Both statements are prepared once and reused for every client, and
            // RETURN_GENERATED_KEYS lets idGerado read the new id.
            try (PreparedStatement psi = cx.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS);
                    PreparedStatement psu = cx.prepareStatement(updateSql)) {
                for (ClientePjObject cliente : clientesPj) {
                    // The savepoint covers this client's lookup, write and outbox entry. Rolling
                    // back to it undoes only those, and earlier clients stay pending in the
                    // transaction.
                    Savepoint savepoint = cx.setSavepoint();
                    try {
                        // A null CNPJ matches no row, since cnpj = NULL is never true in SQL, so
                        // such clients are always inserted.
                        Integer idCliente = buscarIdPorCnpj(cliente.getCpnj(), cx);
                        String tipoEvento;
                        if (idCliente == null) {
                            preencherInsert(psi, cliente);
                            psi.executeUpdate();
                            // If no key comes back, idGerado throws and the insert is rolled back
                            // with the savepoint.
                            idCliente = idGerado(psi, "cliente PJ");
                            tipoEvento = "NOVO";
                        } else {
                            preencherUpdate(psu, cliente);
                            psu.executeUpdate();
                            tipoEvento = "ATUALIZADO";
                        }
                        // Runs inside the savepoint, so an outbox failure also undoes this
                        // client's insert or update.
                        pessoaOutbox.enfileirarClientePj(cx, idCliente, tipoEvento);
                        cx.releaseSavepoint(savepoint);
                    } catch (Exception e) {
                        cx.rollback(savepoint);
                        erro++;
                        mensagemErro.append(e.getMessage()).append("\n");
                    }
                }
                // Commits every client that succeeded, even when some failed. An empty list
                // commits nothing and returns normally.
                cx.commit();
            } catch (Exception e) {
                // Reached when preparing, rolling back to a savepoint or committing fails. The
                // whole transaction is undone, including clients already written.
                cx.rollback();
                throw e;
            } finally {
                cx.setAutoCommit(autoCommitOriginal);
            }
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            // Non-SQL exceptions, such as a runtime error from the block above, are wrapped so
            // callers only ever see SQLException.
            throw new SQLException(e.getMessage(), e);
        }
        if (erro > 0) {
            // Thrown after the commit, so the caller gets it even though the successful clients
            // are already saved. For example, 2 failures give "Atencao, 2 registros apresentaram
            // erros:" followed by both messages.
            throw new SQLException("Atencao, " + erro + " registros apresentaram erros:\n" + mensagemErro);
        }
    }

    /**
     * Parameter order follows the INSERT column list, with cnpj as the third value.
     */
    private void preencherInsert(PreparedStatement ps, ClientePjObject cliente) throws SQLException {
        ps.setString(1, cliente.getRazaoSocial());
        ps.setString(2, cliente.getNomeFantasia());
        ps.setString(3, cliente.getCpnj());
        ps.setString(4, cliente.getInscricaoEstadual());
        ps.setString(5, cliente.getRua());
        ps.setString(6, cliente.getBairro());
        ps.setString(7, cliente.getCidade());
        ps.setString(8, cliente.getUf());
        ps.setString(9, cliente.getCep());
        ps.setString(10, cliente.getTelefone1());
        ps.setString(11, cliente.getTelefone2());
        ps.setString(12, cliente.getEmail());
        ps.setString(13, cliente.getObservação());
        ps.setString(14, cliente.getNumero());
        ps.setString(15, cliente.getComplemento());
    }

    /**
     * Same fields as the insert without the leading cnpj, which moves to position 15 for the WHERE
     * clause.
     */
    private void preencherUpdate(PreparedStatement ps, ClientePjObject cliente) throws SQLException {
        ps.setString(1, cliente.getRazaoSocial());
        ps.setString(2, cliente.getNomeFantasia());
        ps.setString(3, cliente.getInscricaoEstadual());
        ps.setString(4, cliente.getRua());
        ps.setString(5, cliente.getBairro());
        ps.setString(6, cliente.getCidade());
        ps.setString(7, cliente.getUf());
        ps.setString(8, cliente.getCep());
        ps.setString(9, cliente.getTelefone1());
        ps.setString(10, cliente.getTelefone2());
        ps.setString(11, cliente.getEmail());
        ps.setString(12, cliente.getObservação());
        ps.setString(13, cliente.getNumero());
        ps.setString(14, cliente.getComplemento());
        ps.setString(15, cliente.getCpnj());
    }

    /**
     * Queries on the transaction's own connection, so rows inserted earlier in this import are
     * found and a repeated CNPJ becomes an update. Returns the first matching id, or null when
     * there is none.
     */
    private Integer buscarIdPorCnpj(String cnpj, Connection cx) throws SQLException {
        String sql = "SELECT id_clientepj FROM tbl_clientepj WHERE cnpj = ?";
        try (PreparedStatement ps = cx.prepareStatement(sql)) {
            ps.setString(1, cnpj);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getInt("id_clientepj") : null;
        }
    }

    /**
     * Reads the first generated-key column from the last executeUpdate on ps. tipo only fills the
     * error text.
     */
    private int idGerado(PreparedStatement ps, String tipo) throws SQLException {
        try (ResultSet rs = ps.getGeneratedKeys()) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        }
        throw new SQLException("ID do " + tipo + " importado nao foi retornado");
    }
}
