/*
 * Contract for queueing an outbox event about an imported PF client, PJ client or supplier, using
 * the caller's open connection.
 */
package administrativo.importaDados.welvivio;

import java.sql.Connection;
import java.sql.SQLException;

public interface ImportacaoPessoaOutbox {

    void enfileirarClientePf(Connection cx, int idCliente, String tipoEvento) throws SQLException;

    void enfileirarClientePj(Connection cx, int idCliente, String tipoEvento) throws SQLException;

    void enfileirarFornecedor(Connection cx, int idFornecedor, String tipoEvento) throws SQLException;
}
