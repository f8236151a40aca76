/*
 * Supplies a JDBC connection on demand and lets any SQLException propagate.
 */
package administrativo.funcionario.dao;

import java.sql.Connection;
import java.sql.SQLException;

@FunctionalInterface
interface ConnectionProvider {
    Connection getConnection() throws SQLException;
}
