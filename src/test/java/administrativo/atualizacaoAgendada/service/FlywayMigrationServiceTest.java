package administrativo.atualizacaoAgendada.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import conexao.DatabaseSettings;
import core.model.SessaoAplicacao;
import main.dao.LoginDao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.flywaydb.core.Flyway;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Migra um banco vazio criado no servidor local do perfil localhost (porta 15432) e apagado no fim.
 */
class FlywayMigrationServiceTest {

    private static final String IP = "localhost";
    private static final String PORTA = "15432";
    private static final String USUARIO = "postgres";
    private static final String SENHA = "SENHA_BANCO_LOCAL";
    private static final String BANCO = "flyway_teste_" + ProcessHandle.current().pid();

    private static String ipAnterior;
    private static String portaAnterior;
    private static String bancoAnterior;
    private static String usuarioAnterior;
    private static String senhaAnterior;

    @BeforeAll
    static void criarBancoVazio() throws Exception {
        ipAnterior = DatabaseSettings.getIpServidor();
        portaAnterior = DatabaseSettings.getPorta();
        bancoAnterior = DatabaseSettings.getDataBase();
        usuarioAnterior = DatabaseSettings.getUser();
        senhaAnterior = DatabaseSettings.getSenha();
        executarNoServidor("DROP DATABASE IF EXISTS " + BANCO);
        executarNoServidor("CREATE DATABASE " + BANCO);
        DatabaseSettings.configurar(IP, PORTA, BANCO, USUARIO, SENHA);
    }

    @AfterAll
    static void apagarBanco() throws Exception {
        DatabaseSettings.configurar(ipAnterior, portaAnterior, bancoAnterior, usuarioAnterior, senhaAnterior);
        executarNoServidor("DROP DATABASE IF EXISTS " + BANCO + " WITH (FORCE)");
    }

    @Test
    void migraBancoVazioESegundaExecucaoNaoTemPendentes() {
        FlywayMigrationService servico = new FlywayMigrationService();

        assertTrue(servico.migrar());
        assertTrue(servico.migrar());

        Flyway flyway = Flyway.configure()
                .dataSource("jdbc:postgresql://" + IP + ":" + PORTA + "/" + BANCO, USUARIO, SENHA)
                .locations("classpath:db/migration")
                .load();
        assertEquals(0, flyway.info().pending().length);
        assertTrue(flyway.info().applied().length > 0);
    }

    @Test
    void bancoNovoAceitaLoginEmBrancoERecusaOutro() throws Exception {
        assertTrue(new FlywayMigrationService().migrar());
        LoginDao login = new LoginDao();

        login.acessar("", "");
        assertEquals("ADMINISTRADOR", SessaoAplicacao.nomeFuncionario);

        assertThrows(Exception.class, () -> login.acessar("outro", "senha"));
    }

    private static void executarNoServidor(String sql) throws Exception {
        try (Connection conexao = DriverManager.getConnection(
                "jdbc:postgresql://" + IP + ":" + PORTA + "/postgres", USUARIO, SENHA);
             Statement statement = conexao.createStatement()) {
            statement.execute(sql);
        }
    }
}
