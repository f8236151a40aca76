/*
 * Gives a test class its own PostgreSQL database: the constructor drops any leftover copy, creates
 * it and runs the program's Flyway migrations, abrir and executar work on it, and apagar drops it.
 * usarNoPrograma points the program's global DatabaseSettings at it and must be followed by
 * apagar, which restores the saved settings before the drop.
 */
package financeiro;

import conexao.DatabaseSettings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.flywaydb.core.Flyway;

/** Banco novo no PostgreSQL local (porta 15432), migrado pelo Flyway do programa e apagado no fim. */
public final class BancoDeTeste {

    private static final String SERVIDOR = "jdbc:postgresql://localhost:15432/";
    private final String nome;
    private String[] anterior;

    public BancoDeTeste(String prefixo) throws SQLException {
        // The process id in the name keeps separate test runs apart; the prefix must be a valid
        // unquoted identifier, because the name is concatenated straight into the SQL.
        nome = prefixo + "_" + ProcessHandle.current().pid();
        noServidor("DROP DATABASE IF EXISTS " + nome);
        noServidor("CREATE DATABASE " + nome);
        Flyway.configure().dataSource(SERVIDOR + nome, "postgres", "SENHA_BANCO_LOCAL")
                .locations("classpath:db/migration").load().migrate();
    }

    public Connection abrir() throws SQLException {
        return DriverManager.getConnection(SERVIDOR + nome, "postgres", "SENHA_BANCO_LOCAL");
    }

    public void executar(String... comandos) throws SQLException {
        // Each call opens a new connection and runs the commands in order; under JDBC's default
        // auto-commit a failing command stops the rest while earlier ones stay applied.
        try (Connection cx = abrir(); Statement st = cx.createStatement()) {
            for (String sql : comandos) st.execute(sql);
        }
    }

    /** Aponta o programa (DatabaseSettings) para este banco; apagar() devolve a configuração de antes. */
    public void usarNoPrograma() {
        // Saves the five current settings in the order configurar expects, so apagar can hand them
        // back one by one.
        anterior = new String[] {DatabaseSettings.getIpServidor(), DatabaseSettings.getPorta(),
                DatabaseSettings.getDataBase(), DatabaseSettings.getUser(), DatabaseSettings.getSenha()};
        DatabaseSettings.configurar("localhost", "15432", nome, "postgres", "SENHA_BANCO_LOCAL");
    }

    public void apagar() throws SQLException {
        // Null when usarNoPrograma was never called, and then the program's settings are left
        // alone.
        if (anterior != null) {
            DatabaseSettings.configurar(anterior[0], anterior[1], anterior[2], anterior[3], anterior[4]);
        }
        // FORCE ends sessions still connected to the database, which would otherwise block the
        // drop.
        noServidor("DROP DATABASE IF EXISTS " + nome + " WITH (FORCE)");
    }

    private static void noServidor(String sql) throws SQLException {
        // Create and drop go through the postgres maintenance database, because a database cannot
        // be dropped from a connection to itself.
        try (Connection cx = DriverManager.getConnection(SERVIDOR + "postgres", "postgres", "SENHA_BANCO_LOCAL");
             Statement st = cx.createStatement()) {
            st.execute(sql);
        }
    }
}
