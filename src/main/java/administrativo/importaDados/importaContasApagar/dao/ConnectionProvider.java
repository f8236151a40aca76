/*
 * Supplies a JDBC connection when asked, so the DAO's database source can be swapped.
 */
package administrativo.importaDados.importaContasApagar.dao;

import java.sql.Connection;
import java.sql.SQLException;

@FunctionalInterface
interface ConnectionProvider {
  Connection getConnection() throws SQLException;
}
