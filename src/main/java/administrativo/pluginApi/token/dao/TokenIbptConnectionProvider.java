/*
 * Supplies the JDBC connection the token DAO opens and closes on each call.
 */
package administrativo.pluginApi.token.dao;

import java.sql.Connection;
import java.sql.SQLException;

interface TokenIbptConnectionProvider {
    Connection getConnection() throws SQLException;
}
