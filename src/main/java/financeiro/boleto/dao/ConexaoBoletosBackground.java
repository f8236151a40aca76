/*
 * Builds PostgreSQL JDBC connections for boleto synchronization. The constructor fixes the URL,
 * credentials and timeouts once, and abrir opens a fresh connection from them each time.
 */
package financeiro.boleto.dao;

import conexao.DatabaseSettings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/// Conexão dedicada à sincronização, com tempos limite próprios.
public final class ConexaoBoletosBackground implements BoletosDao.Conexoes {
    private final String url;
    private final Properties propriedades = new Properties();

    public ConexaoBoletosBackground() {
        // Reading all five settings inside one block on DatabaseSettings.class keeps them
        // consistent with any writer that locks the same class. Later changes to the settings do
        // not reach this instance.
        synchronized (DatabaseSettings.class) {
            url = "jdbc:postgresql://" + DatabaseSettings.getIpServidor() + ":"
                    + DatabaseSettings.getPorta() + "/" + DatabaseSettings.getDataBase();
            propriedades.setProperty("user", DatabaseSettings.getUser());
            propriedades.setProperty("password", DatabaseSettings.getSenha());
        }
        // pgjdbc reads connectTimeout and socketTimeout in seconds. The server options stop a
        // statement after 20000 ms and a lock wait after 5000 ms.
        propriedades.setProperty("connectTimeout", "10");
        propriedades.setProperty("socketTimeout", "30");
        propriedades.setProperty("tcpKeepAlive", "true");
        propriedades.setProperty("ApplicationName", "norvotor-boletos-sync");
        propriedades.setProperty("options", "-c statement_timeout=20000 -c lock_timeout=5000");
    }

    @Override
    public Connection abrir() throws SQLException {
        // Each call returns a new connection, and the caller must close it.
        return DriverManager.getConnection(url, propriedades);
    }
}
