/*
 * Gives FornecedorDAO a JDBC connection, which the DAO closes after each batch.
 */
package administrativo.importaDados.importaFornecedor.dao;

import java.sql.Connection;
import java.sql.SQLException;

interface FornecedorConnectionProvider {
    Connection getConnection() throws SQLException;
}
