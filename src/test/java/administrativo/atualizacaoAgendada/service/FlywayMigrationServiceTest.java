/*
 * Integration tests that create an empty PostgreSQL database named after the test process and
 * point the static DatabaseSettings at it for the whole class. Each test runs migrar() itself, so
 * tests do not depend on their order, and runs after the first find nothing pending. The tests
 * then call DAOs against the migrated schema and its initial rows. After all tests the previous
 * settings are restored and the database is dropped.
 */
package administrativo.atualizacaoAgendada.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import administrativo.backupDeXml.dao.BackupXmlDao;
import administrativo.boletolicenca.dao.BoletoLicensaDao;
import administrativo.funcionario.dao.FuncionarioDao;
import administrativo.model.FuncionarioObjeto;
import cadastro.cfop.dao.CfopConfiguracaoDAO;
import cadastro.cfop.model.CfopGrupo;
import cadastro.clientepf.dao.ClientePfDAO;
import cadastro.clientepf.model.ClientePF;
import cadastro.clientepf.model.ClientePJObjeto;
import cadastro.clientepf.model.FornecedorObjeto;
import cadastro.clientepj.dao.ClientePjDAO;
import cadastro.fornecedor.dao.CadastrarFornecedorDAO;
import cadastro.informarcliente.dao.InformarClienteDAO;
import cadastro.informarcliente.model.InformaCliente;
import conexao.DatabaseSettings;
import core.model.SessaoAplicacao;
import core.permissao.Modulos;
import financeiro.sped.util.FuncaoSped;
import main.dao.LoginDao;
import obdevia.dao.ObdeViaDAO;
import obdevia.service.ParametrosAutomacaoFornecedorDespesa;
import relatorio.fechamentocaixa.dao.RelatorioFechamentoCaixaDao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;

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
    /**
     * The process id in the name keeps runs on the same server from sharing or dropping each
     * other's database.
     */
    private static final String BANCO = "flyway_teste_" + ProcessHandle.current().pid();

    /**
     * Holds the settings in force before the class so apagarBanco can restore them.
     * DatabaseSettings is static and affects every other test in the JVM.
     */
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
        // Removes any leftover with the same name first. Both commands go through the postgres
        // maintenance database, because a database cannot be created or dropped from a connection
        // to itself.
        executarNoServidor("DROP DATABASE IF EXISTS " + BANCO);
        executarNoServidor("CREATE DATABASE " + BANCO);
        // From here on, every DAO that reads DatabaseSettings uses the new database.
        DatabaseSettings.configurar(IP, PORTA, BANCO, USUARIO, SENHA);
    }

    @AfterAll
    static void apagarBanco() throws Exception {
        // Settings are restored before the drop. WITH (FORCE) makes PostgreSQL end sessions still
        // connected to the database, so the drop does not fail.
        DatabaseSettings.configurar(ipAnterior, portaAnterior, bancoAnterior, usuarioAnterior, senhaAnterior);
        executarNoServidor("DROP DATABASE IF EXISTS " + BANCO + " WITH (FORCE)");
    }

    @Test
    void migraBancoVazioESegundaExecucaoNaoTemPendentes() {
        FlywayMigrationService servico = new FlywayMigrationService();

        assertTrue(servico.migrar());
        // A second run on an up-to-date schema must also report success.
        assertTrue(servico.migrar());

        // A separate Flyway instance reads the schema history directly, so this check does not
        // rely on what the service reports.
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

        // A freshly migrated database accepts blank credentials and sets the session name to
        // ADMINISTRADOR; any other pair must throw.
        login.acessar("", "");
        assertEquals("ADMINISTRADOR", SessaoAplicacao.nomeFuncionario);

        assertThrows(Exception.class, () -> login.acessar("outro", "senha"));
    }

    @Test
    void cadastrosNovosFicamAtivosNaFaixaDeIdQueOCodigoLe() throws Exception {
        assertTrue(new FlywayMigrationService().migrar());
        ClientePF pf = new ClientePF();
        pf.setNome("CLIENTE PF");
        pf.setCpf("52998224725");
        new ClientePfDAO().cadCliPF(pf, 1, List.of());
        ClientePJObjeto pj = new ClientePJObjeto();
        pj.setFantasia("CLIENTE PJ");
        pj.setCnpj("11444777000161");
        new ClientePjDAO().cadCliPJ(pj);
        FornecedorObjeto fornecedor = new FornecedorObjeto();
        fornecedor.setFantasia("FORNECEDOR");
        new CadastrarFornecedorDAO().cadastrar(fornecedor);

        // Collectors.toMap throws on a duplicate key, so this also fails if two of the new
        // registrations share an id.
        Map<Integer, String> ativos = new InformarClienteDAO().retornodoLista(false).stream()
                .collect(Collectors.toMap(InformaCliente::getIdCliente, InformaCliente::getNome));
        assertEquals("CLIENTE PF", ativos.get(pf.getIdCliente()));
        assertEquals("CLIENTE PJ", ativos.get(pj.getIdCliente()));
        assertEquals("FORNECEDOR", ativos.get(fornecedor.getId()));
        // Each kind of registration must get an id in its own range: PF above 1000000 and below
        // 2000000, PJ above 2000000 and below 3000000, supplier at least 3000000.
        assertTrue(pf.getIdCliente() > 1000000 && pf.getIdCliente() < 2000000);
        assertTrue(pj.getIdCliente() > 2000000 && pj.getIdCliente() < 3000000);
        assertTrue(fornecedor.getId() >= 3000000);
    }

    @Test
    void entradaDeEstoqueEEnderecosTemAsLinhasIniciais() throws Exception {
        assertTrue(new FlywayMigrationService().migrar());
        try (ObdeViaDAO dao = new ObdeViaDAO()) {
            // The lookup must find a row that the migration seeded. try-with-resources closes the
            // dao.
            assertEquals("1102", dao.buscarCfopEntrada("5102"));
        }
        CfopConfiguracaoDAO cfop = new CfopConfiguracaoDAO();
        List<CfopGrupo> grupos = cfop.listar();
        // The last group is disabled, saved and read again by the same index, which assumes listar
        // returns the groups in a stable order.
        grupos.get(grupos.size() - 1).habilitadoProperty().set(false);
        cfop.salvar(grupos);
        assertFalse(cfop.listar().get(grupos.size() - 1).isHabilitado());

        // These lookups return the expected values only if the migration inserted the initial
        // rows.
        assertEquals("FORNECEDOR", new ParametrosAutomacaoFornecedorDespesa().getNomeSubGrupo());
        assertEquals("3550308", FuncaoSped.getCodMun("SP", "SÃO PAULO"));
        assertEquals("1200013", FuncaoSped.getCodMun("AC", "ACRELÂNDIA"));
        // No result is checked; the call only has to run against the migrated schema without
        // throwing.
        new BackupXmlDao().resetarEnvio("backup1");
    }

    @Test
    void administrativoLeModulosBoletosFuncionariosEFechamentos() throws Exception {
        assertTrue(new FlywayMigrationService().migrar());
        LoginDao login = new LoginDao();
        assertFalse(login.isAtivo("SISTEMA ATIVO"));
        assertFalse(login.isAtivo("EMISSAO DE BOLETOS"));
        login.ativarSistemaPrimeiraInstalacao();
        // The static flag is forced to false first, so the assertion shows that setModulos read
        // the activation just written.
        Modulos.setSISTEMAATIVO(false);
        login.setModulos();
        assertTrue(Modulos.isSISTEMAATIVO());

        // Rows are inserted through a direct connection, bypassing the DAOs. The boleto query then
        // filters by the same id_sistema, passed as text.
        executarNoBanco("INSERT INTO tbl_boleto (id_sistema, nome) VALUES (14122026865093, 'LICENCA')",
                "INSERT INTO tbl_fechamentocx (faturamento, id_funcionario) VALUES (0, 1)");
        assertEquals(1, new BoletoLicensaDao().carregarBoletos("14122026865093", "").size());
        // The wide time window covers the inserted row whatever timestamp it holds.
        assertEquals("FECHAMENTO CX", new RelatorioFechamentoCaixaDao().carregarFechamentoCaixa(
                Timestamp.valueOf("2000-01-01 00:00:00"), Timestamp.valueOf("2100-01-01 00:00:00"), " ")
                .get(0).getStatus());

        FuncionarioDao funcionarios = new FuncionarioDao(FXCollections.observableArrayList());
        assertTrue(funcionarios.insertFuncionario(funcionario("11144477735", "MARIA")));
        // A repeated CPF with another login, or a repeated login with another CPF, must both be
        // refused with false.
        assertFalse(funcionarios.insertFuncionario(funcionario("11144477735", "OUTRA")));
        assertFalse(funcionarios.insertFuncionario(funcionario("52998224725", "MARIA")));
    }

    private static FuncionarioObjeto funcionario(String cpf, String login) {
        FuncionarioObjeto funcionario = new FuncionarioObjeto();
        funcionario.setNome(login);
        funcionario.setCpf(cpf);
        funcionario.setLogin(login);
        return funcionario;
    }

    /**
     * Opens a new connection for each call and runs the statements in order on one Statement. JDBC
     * auto-commit is on by default, so each statement commits at once.
     */
    private static void executarNoBanco(String... comandos) throws Exception {
        try (Connection conexao = DriverManager.getConnection(
                "jdbc:postgresql://" + IP + ":" + PORTA + "/" + BANCO, USUARIO, SENHA);
             Statement statement = conexao.createStatement()) {
            for (String sql : comandos) {
                statement.execute(sql);
            }
        }
    }

    private static void executarNoServidor(String sql) throws Exception {
        try (Connection conexao = DriverManager.getConnection(
                "jdbc:postgresql://" + IP + ":" + PORTA + "/postgres", USUARIO, SENHA);
             Statement statement = conexao.createStatement()) {
            statement.execute(sql);
        }
    }
}
