/*
 * Opens a separate read-only connection for queries, at repeatable-read isolation with auto-commit
 * off, so the reads of one transaction see a consistent snapshot. abrirAtual reads URL and
 * credentials under the same class lock that DatabaseSettings.configurar uses, so the five values
 * come from one configuration. preparar applies the settings to any connection an Abertura
 * supplies. If a setting fails, it closes the connection and rethrows the error.
 */
package conexao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public final class ConexaoConsulta {

    private ConexaoConsulta() {
    }

    public static Connection abrirAtual() throws SQLException {
        final String url;
        final Properties propriedades = new Properties();

        // Holding the DatabaseSettings class monitor blocks a concurrent configurar, so the URL
        // and credentials can't mix an old and a new configuration.
        synchronized (DatabaseSettings.class) {
            url = "jdbc:postgresql://" + DatabaseSettings.getIpServidor()
                    + ":" + DatabaseSettings.getPorta() + "/"
                    + DatabaseSettings.getDataBase();
            propriedades.setProperty("user", DatabaseSettings.getUser());
            propriedades.setProperty("password", DatabaseSettings.getSenha());
        }

        return preparar(() -> DriverManager.getConnection(url, propriedades));
    }

    static Connection preparar(Abertura abertura) throws SQLException {
        Connection cx = abertura.abrir();
        // The caller owns the returned connection. Because auto-commit is off, the caller must end
        // each transaction with commit or rollback.
        try {
            cx.setReadOnly(true);
            cx.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
            cx.setAutoCommit(false);
            return cx;
        } catch (SQLException | RuntimeException e) {
            try {
                cx.close();
            } catch (SQLException fechamento) {
                e.addSuppressed(fechamento);
            }
            throw e;
        }
    }

    @FunctionalInterface
    public interface Abertura {

        Connection abrir() throws SQLException;
    }
}
