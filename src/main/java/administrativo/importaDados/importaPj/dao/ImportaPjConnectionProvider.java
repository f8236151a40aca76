/*
 * Supplies the JDBC connection the PJ import DAO opens and closes on each call.
 */
package administrativo.importaDados.importaPj.dao;

import java.sql.Connection;
import java.sql.SQLException;

interface ImportaPjConnectionProvider {

    Connection getConnection() throws SQLException;
}
