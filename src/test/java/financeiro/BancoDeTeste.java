package financeiro;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.flywaydb.core.Flyway;

/** Banco novo no PostgreSQL local (porta 15432), migrado pelo Flyway do programa e apagado no fim. */
public final class BancoDeTeste {

    private static final String SERVIDOR = "jdbc:postgresql://localhost:15432/";
    private final String nome;

    public BancoDeTeste(String prefixo) throws SQLException {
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
        try (Connection cx = abrir(); Statement st = cx.createStatement()) {
            for (String sql : comandos) st.execute(sql);
        }
    }

    public void apagar() throws SQLException {
        noServidor("DROP DATABASE IF EXISTS " + nome + " WITH (FORCE)");
    }

    private static void noServidor(String sql) throws SQLException {
        try (Connection cx = DriverManager.getConnection(SERVIDOR + "postgres", "postgres", "SENHA_BANCO_LOCAL");
             Statement st = cx.createStatement()) {
            st.execute(sql);
        }
    }
}
