/*
 * Reuses ConexaoBD's connect flow but overrides the hooks that open the connection, ask about
 * reconnecting, end on cancel and restart the service. Each setting is read in this order: system
 * property, then environment variable, then the local DatabaseSettings value. After every
 * connection attempt, the parent's conexao_2 is copied into the public field conexao.
 */
package conexao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Conexão com o banco central das multilojas (welvivio). Usa os mesmos comandos da ConexaoBD
 * (codSQL, codSQLExepion, rs) e expõe a conexão JDBC em conexao.
 *
 * O servidor vem das propriedades welvivio.host, welvivio.porta, welvivio.banco, welvivio.usuario
 * e welvivio.senha (ou das variáveis WELVIVIO_HOST ...). Sem elas, o banco central é o próprio banco
 * local desta máquina (mesma porta, banco e usuário da ConexaoBD).
 *
 * Ao contrário da ConexaoBD, uma falha não pergunta nem encerra o programa: o construtor lança
 * IllegalStateException e quem chamou segue sem o banco central.
 */
public class conexaoWelviVio extends ConexaoBD {

    public Connection conexao;

    public conexaoWelviVio() {
        // The parent is constructed with false, and then conectar is called explicitly so that the
        // overridden hooks below apply.
        super(false);
        conectar();
    }

    @Override
    boolean conectar() {
        boolean conectado = super.conectar();
        // conexao is reassigned after every attempt, so it always mirrors conexao_2 from the
        // latest call.
        conexao = conexao_2;
        return conectado;
    }

    @Override
    Connection abrirConexao() throws ClassNotFoundException, SQLException {
        Class.forName("org.postgresql.Driver");
        return DriverManager.getConnection(
                "jdbc:postgresql://" + getHost() + ":" + getPorta() + "/" + getBanco(),
                configuracao("welvivio.usuario", DatabaseSettings.getUser()),
                configuracao("welvivio.senha", DatabaseSettings.getSenha()));
    }

    @Override
    int confirmarReconexao() {
        // Always answers cancel, so the parent's flow never asks to reconnect and goes straight to
        // encerrarPorCancelamento.
        return DialogoSistema.CANCEL_OPTION;
    }

    @Override
    void encerrarPorCancelamento() {
        // The exception message names the host, port and database that were tried.
        throw new IllegalStateException("Sem conexão com o banco central " + getHost() + ":" + getPorta()
                + "/" + getBanco() + ".");
    }

    @Override
    boolean reniciarServiçox86() {
        // Always returns false, so no attempt is made to restart a database service for the
        // central server.
        return false;
    }

    private static String getHost() {
        return configuracao("welvivio.host", DatabaseSettings.getIpServidor());
    }

    private static String getPorta() {
        return configuracao("welvivio.porta", DatabaseSettings.getPorta());
    }

    private static String getBanco() {
        return configuracao("welvivio.banco", DatabaseSettings.getDataBase());
    }

    /**
     * The system property wins. Otherwise the environment variable is the name in upper case with
     * '.' turned into '_', so welvivio.porta becomes WELVIVIO_PORTA. A blank value counts as
     * missing, so an empty property still lets the environment or the default apply.
     */
    private static String configuracao(String propriedade, String padrao) {
        String valor = System.getProperty(propriedade);
        if (valor == null || valor.isBlank()) {
            valor = System.getenv(propriedade.toUpperCase().replace('.', '_'));
        }
        return valor == null || valor.isBlank() ? padrao : valor;
    }
}
