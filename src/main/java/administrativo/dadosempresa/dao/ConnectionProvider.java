/*
 * Lets the DAO obtain a JDBC connection through one replaceable call.
 */
package administrativo.dadosempresa.dao;

import java.sql.Connection;
import java.sql.SQLException;

@FunctionalInterface
interface ConnectionProvider {

    Connection getConnection() throws SQLException;
}
