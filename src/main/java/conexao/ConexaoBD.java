/*
 * Opens a PostgreSQL connection and one shared Statement from the values in DatabaseSettings, then
 * runs SQL through that statement. It keeps the last ResultSet in rs and the last error message in
 * erro. The default constructor calls conectar, which loops on verificarServiço until a connection
 * and a statement exist. Each failed connection attempt is closed, logged through
 * DiagnosticoEncerramento and followed by a DialogoSistema prompt to retry; cancelling ends the
 * process. A refused connection to localhost on the configured port first triggers a pg_ctl
 * restart of the local Windows PostgreSQL service. The SQL methods reconnect and retry after two
 * driver messages for a lost connection, and treat the driver's "no results" message as success.
 */
package conexao;

import conexao.diagnostico.DiagnosticoInicializacao;

import core.diagnostico.DiagnosticoEncerramento;

import java.awt.Component;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Classe Conexão
 *
 * Objetivo: Realizar a Conexao com banco de dados
 *
 */
public class ConexaoBD implements AutoCloseable{

    /**
     * Current connection. It is replaced by each opening attempt and set to null by
     * limparConexaoFalha after a failure.
     */
    public Connection conexao_2 = null;
    /**
     * The single Statement used by every SQL method. Because it is shared, each new query replaces
     * the previous ResultSet held in rs.
     */
    private Statement stm = null;
    public ResultSet rs;
    /**
     * Message of the last SQLException seen by the SQL methods. It stays set until
     * setErroNullCodSQL clears it.
     */
    private String erro = null;
    /**
     * Set only by the Component constructor, after this() has already connected.
     */
    private Component grid;

    public ConexaoBD() {
        this(true);
    }

    /**
     * Package-private so an instance can be built without touching the database. The public
     * constructor always passes true.
     */
    ConexaoBD(boolean conectarInicialmente) {
        if (conectarInicialmente) {
            conectar();
        }
    }
  
    // Verificar se O Serviço está ativo 
    public boolean verificarServiço(boolean fechar) {
        // Loops until a connection opens or the user cancels. Each pass may show a retry dialog,
        // so the call can block indefinitely.
        while (true) {
            try {
                abrirEPrepararConexao(fechar);
                return true;
            } //Error Connection
            catch (ClassNotFoundException | SQLException e) {
                // Closes whatever was half opened, so the next attempt starts from null fields.
                limparConexaoFalha(e);
                // The restart is tried only for this exact driver message, built with the
                // configured port (for example "Connection to localhost:15432 refused. ..." with
                // the default port) and only when pg_ctl exits with 0. Any other message goes
                // straight to the user prompt.
                if (("Connection to localhost:" + DatabaseSettings.getPorta()
                                + " refused. Check that the hostname and port are correct and that the postmaster is accepting TCP/IP connections.")
                        .equals(e.getMessage())
                        && reniciarServiçox86()) {
                    try {
                        abrirEPrepararConexao(fechar);
                        return true;
                    } catch (ClassNotFoundException | SQLException recuperacao) {
                        // A failed retry after the restart is attached to the first exception, so
                        // the log records both.
                        e.addSuppressed(recuperacao);
                        limparConexaoFalha(e);
                    }
                }

                if (!solicitarNovaTentativa(e)) {
                    // Reached only if encerrarPorCancelamento returns instead of ending the JVM.
                    return false;
                }
            }
        }
    }
   
    public ConexaoBD(Component grid) {
        this();
        this.grid = grid;
    }
    

    /**
     * verificarServiço(false) leaves conexao_2 and stm open. The loop then confirms the connection
     * is still open and only creates a statement if none exists. Returns false only when the user
     * declines a retry.
     */
    boolean conectar() {
        while (verificarServiço(false)) {
            try {
                validarConexaoAberta();
                if (stm == null) {
                    stm = conexao_2.createStatement();
                }
                return true;
            } catch (SQLException e) {
                limparConexaoFalha(e);
                if (!solicitarNovaTentativa(e)) {
                    return false;
                }
            }
        }
        return false;
    }

    Connection abrirConexao() throws ClassNotFoundException, SQLException {
        Class.forName("org.postgresql.Driver");
        return DiagnosticoInicializacao.abrirConexao(
                "jdbc:postgresql://" + DatabaseSettings.getIpServidor() + ":"
                        + DatabaseSettings.getPorta() + "/" + DatabaseSettings.getDataBase(),
                DatabaseSettings.getUser(), DatabaseSettings.getSenha());
    }

    /**
     * The order matters: validarConexaoAberta must pass before createStatement, and the connection
     * is closed only after the statement exists.
     */
    private void abrirEPrepararConexao(boolean fechar)
            throws ClassNotFoundException, SQLException {
        conexao_2 = abrirConexao();
        validarConexaoAberta();
        stm = conexao_2.createStatement();
        if (fechar) {
            conexao_2.close();
        }
    }

    private void validarConexaoAberta() throws SQLException {
        if (conexao_2 == null || conexao_2.isClosed()) {
            // Uses SQLSTATE 08003, the standard code for a connection that does not exist, so
            // callers can tell this case from a driver error.
            throw new SQLException(
                    "Não foi possível obter uma conexão aberta com o banco de dados.",
                    "08003");
        }
    }

    /**
     * Closes the statement before its connection. Close failures are added as suppressed
     * exceptions to causa, and the finally blocks null both fields even when close throws.
     */
    private void limparConexaoFalha(Exception causa) {
        try {
            if (stm != null) {
                stm.close();
            }
        } catch (SQLException e) {
            causa.addSuppressed(e);
        } finally {
            stm = null;
        }
        try {
            if (conexao_2 != null) {
                conexao_2.close();
            }
        } catch (SQLException e) {
            causa.addSuppressed(e);
        } finally {
            conexao_2 = null;
        }
    }

    private boolean solicitarNovaTentativa(Exception causa) {
        // Every failure is logged under this tag before the user is asked, including when the user
        // then cancels.
        DiagnosticoEncerramento.registrarExcecao("FALHA_CONEXAO_BANCO", Thread.currentThread(), causa);
        if (confirmarReconexao() == DialogoSistema.OK_OPTION) {
            return true;
        }
        encerrarPorCancelamento();
        return false;
    }

    /**
     * Returns DialogoSistema.OK_OPTION only for "Tentar novamente". Closing the dialog or
     * cancelling yields CANCEL_OPTION.
     */
    int confirmarReconexao() {
        return DialogoSistema.confirmar(
                "Falha na conexão com o banco de dados.\n"
                        + "Não foi possível conectar ao servidor " + DatabaseSettings.getIpServidor()
                        + ", porta " + DatabaseSettings.getPorta() + ".\n"
                        + "Verifique se o PostgreSQL está em execução e se os dados de conexão estão corretos.\n"
                        + "Deseja tentar novamente?");
    }

    /**
     * Logs exit code 0 and then terminates the JVM, so callers of solicitarNovaTentativa normally
     * never see false.
     */
    void encerrarPorCancelamento() {
        DiagnosticoEncerramento.registrarSaida("USUARIO_CANCELOU_RECONECTAR_BANCO", 0);
        System.exit(0);
    }

    /**
     * Método reniciarServiço
     *
     * Reniciar o Serviço postgresql
     */
    boolean reniciarServiçox86() {
        // Example: with only C:\Program Files\PostgreSQL\15\bin present, versao is "15" and pasta
        // is "". The command becomes "C:\Program Files\PostgreSQL\15\bin\pg_ctl.exe" restart -N
        // "postgresql-15" -D "C:/Program Files/PostgreSQL/15/data" -w.
        InstalacaoPostgres instalacao = detectarInstalacaoPostgres(
                new File("C:\\Program Files (x86)"),
                new File("C:\\Program Files"));
        String versao = instalacao.versao();
        String pasta = instalacao.pastaProgramFiles();

        try {
            Process exec = Runtime.getRuntime().exec(
                    "\"C:\\Program Files" + pasta + "\\PostgreSQL\\" + versao
                            + "\\bin\\pg_ctl.exe\" restart  -N \"postgresql-"
                            + versao + "\" -D \"C:/Program Files" + pasta
                            + "/PostgreSQL/" + versao + "/data\" -w");
            // pg_ctl's -w makes it wait for the restart to finish, so the exit code reflects the
            // outcome. Only 0 counts as success.
            int waitFor = exec.waitFor();
            if (waitFor == 0) {
                System.err.println("Comando ligar o serviço postgresql manualmente");
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any failure to start or wait for the process is printed and reported as false, so
            // verificarServiço falls back to the user prompt.
            System.err.println(e);
        }
        return false;
    }

    /**
     * Checks the x86 folder first, trying versions from newest to oldest, then the plain Program
     * Files folder. The first existing bin directory wins. If none is found it falls back to 9.3
     * under (x86).
     */
    static InstalacaoPostgres detectarInstalacaoPostgres(File programFilesX86, File programFiles) {
        String[] versoes = {"16", "15", "14", "13", "12", "11", "10", "9.3"};

        for (String versao : versoes) {
            if (new File(programFilesX86, "PostgreSQL/" + versao + "/bin").isDirectory()) {
                return new InstalacaoPostgres(versao, " (x86)");
            }
        }

        for (String versao : versoes) {
            if (new File(programFiles, "PostgreSQL/" + versao + "/bin").isDirectory()) {
                return new InstalacaoPostgres(versao, "");
            }
        }

        return new InstalacaoPostgres("9.3", " (x86)");
    }

    record InstalacaoPostgres(String versao, String pastaProgramFiles) {
    }

    /**
     * Método isConectado
     *
     * A conexão está ou não conectado
     */
    public boolean isConectado() {
        // Returns false both for a closed connection and for any exception from the check,
        // including when conexao_2 is null.
        try {
            if (conexao_2.isClosed()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            System.err.println();
            return false;
        }
    }

    /**
     * Método closeConexao Encerrar a conexão quando finalizar as operações de
     * SQL
     */
    public void closeConexao() {
        // Errors from closing are printed and swallowed, so callers never see them.
        try {
            this.fechandocx();
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Método codSQLMulti
     *
     * Executar um código SQL
     */
    public void codSQLMulti(String codSQL, int contador) throws SQLException {
        // Runs a script that may produce several results and leaves rs on the contador-th one. For
        // example, contador 3 advances twice. With contador 1 or less, rs is the first result.
        boolean go = true;
        while (go) {
            try {
                DiagnosticoInicializacao.executarSql(stm, codSQL);
                for (int i = 1; i < contador; i++) {
                    stm.getMoreResults();
                }
                rs = stm.getResultSet();
                go = false;
            } catch (SQLException e) {
                erro = e.getMessage();
                // These two driver messages mean the connection dropped: the loop reconnects and
                // runs the same SQL again. Any other error ends the loop.
                if (erro.equals("An I/O error occurred while sending to the backend.")
                        || erro.equals("This connection has been closed.")) {
                    this.conectar();
                } else {
                    go = false;
                    System.err.println(erro);
                    // The driver's "no results" message is printed but not thrown, and rs keeps
                    // whatever it held before.
                    if (!ehErroSemResultado(erro)) {
                        throw new SQLException(erro);
                    }
                }
            }
        }
    }

    /**
     * Código SQL
     *
     * Executar um código SQL
     */
    public boolean codSQL(String codSQL) {
        boolean go = true;
        while (go) {
            try {
                rs = DiagnosticoInicializacao.consultar(stm, codSQL);
                go = false;
            } catch (Exception e) {
                erro = e.getMessage();
                if (erro.equals("An I/O error occurred while sending to the backend.")
                        || erro.equals("This connection has been closed.")) {
                    this.conectar();
                } else {
                    go = false;
                    if (ehErroSemResultado(erro)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Método codSQLExepion
     *
     * Executar um código SQL Jogar Exception se ocorrer algum Erro
     */
    public void codSQLExepion(String codSQL) throws SQLException {
        boolean go = true;
        while (go) {
            try {
                rs = DiagnosticoInicializacao.consultar(stm, codSQL);
                go = false;
            } catch (SQLException e) {
                erro = e.getMessage();
                if (erro.equals("An I/O error occurred while sending to the backend.")
                        || erro.equals("This connection has been closed.")) {
                    this.conectar();
                } else {
                    go = false;
                    System.err.println(erro);
                    if (!ehErroSemResultado(erro)) {
                        throw new SQLException(erro);
                    }
                }
            }
        }
    }
   
    /**
     * Matches the driver's "no results" message in Portuguese, English and French, so the check
     * works under any of those locales.
     */
    private boolean ehErroSemResultado(String erro) {
        if ((erro.equals("Nenhum resultado foi retornado pela consulta."))
                || (erro.equals("No results were returned by the query."))
                || (erro.equals("Aucun résultat retourné par la requête."))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Método getErroCodSQL
     *
     * Retornar um erro encontrado no código SQL
     */
    public String getErroCodSQL() {
        return erro;
    }

    /**
     * Método setErroNullCodSQL
     *
     * Apaga o Erro e deixa a variavel erro null
     */
    public void setErroNullCodSQL() {
        erro = null;
    }

    /**
     * Método getResultado
     *
     * Recuperar o resultado da execução do código SQL que está armazenado na
     * variavel RS
     */
    public ResultSet getResultado() {
        return rs;
    }

    /**
     * Método Fechando
     *
     * Encerrar a conexão
     */
    private void fechandocx() throws Exception {
        // Closes the connection before the statement. Throws if either field is null.
        conexao_2.close();
        stm.close();
    }

    /**
     * Método Close
     *
     * OVERRIDE Encerrar a conexão
     */
    @Override
    public void close() throws Exception {
            fechandocx();
    }
    
    
    public PreparedStatement prepareStatement(String SQL) {
       throw new UnsupportedOperationException("Not supported yet.");
    }

}
