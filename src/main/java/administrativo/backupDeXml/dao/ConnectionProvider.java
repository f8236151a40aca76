/*
 * Supplies a JDBC connection to BackupXmlDao, which closes each one it receives.
 */
package administrativo.backupDeXml.dao;

import java.sql.Connection;

@FunctionalInterface
interface ConnectionProvider {
    Connection getConnection() throws Exception;
}
