/*
 * Supplies the JDBC connection that the customer import opens and uses.
 */
package administrativo.importaDados.importaPf.dao;

import java.sql.Connection;
import java.sql.SQLException;

interface ImportaPfConnectionProvider {
    Connection getConnection() throws SQLException;
}
