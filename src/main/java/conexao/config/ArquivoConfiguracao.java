/*
 * Loads, saves and applies this terminal's database connection settings, then binds the terminal
 * to a row of tbl_maquina. The constructor picks a source in order: a one-shot cliente.txt, then a
 * one-shot conexao.conf, and otherwise the encrypted C:\temp\idPC.conf or a local default. The
 * one-shot files are deleted once used. Each path that completes normally ends in
 * aplicarBancoSelecionado, which pushes the static fields into DatabaseSettings. All settings are
 * static, so every instance and caller shares one configuration.
 */
package conexao.config;

import conexao.ConexaoBD;
import conexao.DatabaseSettings;
import conexao.DialogoSistema;

import core.diagnostico.DiagnosticoEncerramento;
import core.model.AppContext;
import core.permissao.AutenticacaoSuporte;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jasypt.util.text.BasicTextEncryptor;

public class ArquivoConfiguracao {

    /**
     * Handler for support commands typed when no terminal is free. It is null when the no-argument
     * constructor is used, and then only resetterminal can run without ending in the failure exit.
     */
    private final ComandosSuporte comandosSuporte;
    /**
     * Terminal identity stored in tbl_maquina.ip to bind this PC to a machine row.
     */
    private static String idPc;
    private static boolean bancoLocalHost;
    private static boolean idFixo;
    private static String ipServidor;
    private static String porta;
    private static String user;
    private static String senha;
    private static String dataBase;
    /**
     * Terminal number: it starts at 1 and is replaced from conexao.conf or by alocarMaquina, where
     * 0 means no terminal could be allocated.
     */
    private static int maquina = 1;
    /**
     * Password for both encrypting and decrypting idPC.conf; changing it makes existing files
     * undecryptable.
     */
    private static String chaveCryptor = "CHAVE_CRIPTOGRAFIA";

    /**
     * Keeps DatabaseSettings in step with the static fields; every setter that changes a
     * connection value calls this.
     */
    private static void sincronizarConfiguracaoBanco() {
        DatabaseSettings.configurar(ipServidor, porta, dataBase, user, senha);
        log("DatabaseSettings configurado: " + resumoBanco());
    }

    public ArquivoConfiguracao() throws FileNotFoundException, IOException {
        this(null);
    }

    public ArquivoConfiguracao(ComandosSuporte comandosSuporte) throws FileNotFoundException, IOException {
        this.comandosSuporte = comandosSuporte;
        log("Iniciando leitura de configuracao. localInstalacao=" + AppContext.localInstalacao);
        BasicTextEncryptor enc = new BasicTextEncryptor();
        enc.setPassword(chaveCryptor);
        Random gerador = new Random();
        // nextInt(999999) yields 0 to 999998, so a generated id has at most six digits, which
        // alocarMaquina relies on.
        int chavePC = (gerador.nextInt(999999));
        // Provisional id; it is replaced by the stored one when idPC.conf is read.
        idPc = String.valueOf(chavePC);

        //onde fica o id do computador
        File file = new File("C:\\temp");
        // C:\temp must exist before salvarArquivo opens its PrintWriter, or the write fails and is
        // only logged.
        if (file.exists() == false) {
            file.mkdir();
        }
        file = new File("C:\\temp\\idPC.conf");

        // File para o arquivo temporário do cliente_maquina        
        File fileCliente = new File("C:\\" + AppContext.localInstalacao + "\\cliente.txt");
        log("Arquivo cliente.txt existe=" + fileCliente.exists() + ", caminho=" + fileCliente.getAbsolutePath());

        //LÊ ARQUIVO DE CONFIGURAÇÃO DO CLIENTE SE EXISTIR
        if (fileCliente.exists() == true) {
            try (FileReader arq = new FileReader("C:\\" + AppContext.localInstalacao + "\\cliente.txt"); BufferedReader lerArq = new BufferedReader(arq)) {
                // Local defaults are applied first and only the host is replaced by the file's
                // first line, then saved so later starts read it from idPC.conf.
                setConfigLocalHost();
                ipServidor = lerArq.readLine();
                salvarArquivo();
                lerArq.close();
                // Deleted so this override applies only once.
                fileCliente.delete();
            }
        }

        // Arquivo de conexão: servidor na primeira linha, máquina na segunda
        File fileConexao = new File("C:\\" + AppContext.localInstalacao + "\\conexao.conf");
        log("Arquivo conexao.conf existe=" + fileConexao.exists() + ", caminho=" + fileConexao.getAbsolutePath());

        if (fileConexao.exists() == true) {
            try {
                try (FileReader arq = new FileReader("C:\\" + AppContext.localInstalacao + "\\conexao.conf"); BufferedReader lerArq = new BufferedReader(arq)) {
                    ipServidor = lerArq.readLine();
                    // A missing or non-numeric second line makes Integer.valueOf throw
                    // NumberFormatException, handled below; a line of "3" gives maquina 3.
                    maquina = Integer.valueOf(lerArq.readLine());
                    log("conexao.conf lido: ipServidor=" + ipServidor + ", maquina=" + maquina);
                    // The line only selects the mode: both config methods overwrite ipServidor
                    // with their own host, so any value other than exactly "localhost" selects web
                    // settings.
                    if (ipServidor.equals("localhost")) {
                        setConfigLocalHost();
                    } else {
                        setConfigWeb();
                    }
                }
                // Order matters: settings are saved and the selected database applied before idPc
                // is written into row maquina. The file is deleted last, so a failure leaves it in
                // place for the next start.
                salvarArquivo();
                aplicarBancoSelecionado();
                salvarNovoIDPC();
                fileConexao.delete();
            } catch (IOException | NumberFormatException e) {
                System.err.println("Erro ao ler arquivo de conexão.conf " + e.getMessage());
                throw new IOException("Configuracao de conexao invalida. Inicializacao interrompida.", e);
            }
        } else {
            // SE O ARQUIVO CONEXAO.CONF NÃO ESTIVER PRESENTE NA PASTA LOCAL
            if (file.exists() == true) {
                //SE O ID DO PC JÁ EXISTIR NA MÁQUINA
                log("Lendo configuracao criptografada em " + file.getAbsolutePath());
                FileReader arq = new FileReader("C:\\temp\\idPC.conf");
                BufferedReader lerArq = new BufferedReader(arq);

                // Lines are read in the exact order salvarArquivo writes them: id, host flag, id
                // flag, server, port, database, user, password.
                idPc = enc.decrypt(lerArq.readLine());
                String host = enc.decrypt(lerArq.readLine());
                // Mirrors salvarArquivo, which writes "1" or "2": only "2" means a non-local
                // database, and any other value counts as local.
                if (host.equals("2")) {
                    bancoLocalHost = false;
                } else {
                    bancoLocalHost = true;
                }

                String idF = enc.decrypt(lerArq.readLine());
                // Same scheme as the host flag: salvarArquivo writes "3" or "4", and only "4"
                // clears idFixo.
                if (idF.equals("4")) {
                    idFixo = false;
                } else {
                    idFixo = true;
                }

                ipServidor = enc.decrypt(lerArq.readLine());
                porta = enc.decrypt(lerArq.readLine());
                dataBase = enc.decrypt(lerArq.readLine());
                user = enc.decrypt(lerArq.readLine());
                senha = enc.decrypt(lerArq.readLine());

                lerArq.close();
                arq.close();

                //MODO ISASYSTEM: USA O BANCO WEB
                if (AppContext.isaSystem == true) {
                    // Overrides only the server fields read from the file; the flags stay as read
                    // and nothing is written back to disk here.
                    ipServidor = "db.empresa.example";
                    porta = "12329";
                    dataBase = "bd_web";
                    user = "webadmin";
                    senha = "SENHA_BANCO_WEB";
                    log("Modo isaSystem ativo. Banco web aplicado.");
                }
            } else {
                //CRIANDO UMA CONFIGURAÇÃO PADRÃO PARA O BANCO DE DADOS LOCAL
                log("Arquivo idPC.conf nao existe. Criando configuracao local padrao.");
                // A first start keeps the random id generated above and persists it with the local
                // defaults.
                idPc = String.valueOf(chavePC);
                setConfigLocalHost();
                salvarArquivo();
            }

            // In the idPC.conf path the fields were only assigned, so they reach DatabaseSettings
            // first here.
            aplicarBancoSelecionado();
            alocarMaquina();
        }

        log("Configuracao finalizada: " + resumoBanco() + ", maquina=" + maquina);
    }

    /**
     * A non-null store database name from AppContext replaces dataBase, and a blank one aborts.
     * With null, the current dataBase is kept, and either way the result is synchronised.
     */
    static void aplicarBancoSelecionado() {
        if (AppContext.nomeBancoWelvivio != null) {
            if (AppContext.nomeBancoWelvivio.isBlank()) {
                throw new IllegalStateException("Banco da loja selecionada vazio.");
            }
            dataBase = AppContext.nomeBancoWelvivio;
            log("Banco welvivio aplicado: " + dataBase);
        }
        sincronizarConfiguracaoBanco();
    }

    /**
     * Guards every write to tbl_maquina. A null connection raises SQLState 08003, "connection does
     * not exist". When a store database is set, the connection's catalog must equal it exactly.
     */
    public static void validarBancoConectado(Connection conexao1) throws SQLException {
        if (conexao1 == null) {
            throw new SQLException("Não foi possível conectar ao banco de dados.", "08003");
        }

        String esperado = AppContext.nomeBancoWelvivio;
        String conectado = conexao1.getCatalog();
        if (esperado != null && !esperado.equals(conectado)) {
            throw new SQLException("Banco conectado diferente da loja confirmada. Operacao interrompida.");
        }
        log("Banco conectado para identificar terminal=" + conectado);
    }

    private static String resumoBanco() {
        // Reports only whether a password is set, never its value, so the summary can be logged.
        return "host=" + ipServidor + ", porta=" + porta + ", database=" + dataBase
                + ", user=" + user + ", senhaPreenchida=" + (senha != null && !senha.isBlank());
    }

    /**
     * Writes a class-tagged, timestamped line to standard output.
     */
    private static void log(String mensagem) {
        System.out.println("[ArquivoConfiguracao][" + LocalDateTime.now() + "] " + mensagem);
    }

    /**
     * @return the dataBase
     */
    public static String getDataBase() {
        return dataBase;
    }

    /**
     * @return the bancoLocalHost
     */
    public static boolean getBancoLocalHost() {
        return bancoLocalHost;
    }

    /**
     * @return the idFixo
     */
    public static boolean getIdFixo() {
        return idFixo;
    }

    /**
     * @param dataBase the dataBase to set
     */
    public static void setDataBase(String dataBase) {
        ArquivoConfiguracao.dataBase = dataBase;
        sincronizarConfiguracaoBanco();
    }

    public static int getMaquina() {
        return maquina;
    }

    /**
     * Unlike the connection setters, this and the two flag setters do not resynchronise
     * DatabaseSettings, since it does not hold these values.
     */
    public static void setMaquina(int maquina) {
        ArquivoConfiguracao.maquina = maquina;
    }

    public static String getIdPc() {
        return idPc;
    }

    /**
     * Returns the same field as getBancoLocalHost.
     */
    public static boolean isBancoLocalHost() {
        return bancoLocalHost;
    }

    public static void setBancoLocalHost(boolean bancoLocalHost) {
        ArquivoConfiguracao.bancoLocalHost = bancoLocalHost;
    }

    public static boolean isIdFixo() {
        return idFixo;
    }

    public static void setIdFixo(boolean idFixo) {
        ArquivoConfiguracao.idFixo = idFixo;
    }

    public static String getIpServidor() {
        return ipServidor;
    }

    public static void setIpServidor(String ipServidor) {
        ArquivoConfiguracao.ipServidor = ipServidor;
        sincronizarConfiguracaoBanco();
    }

    public static String getPorta() {
        return porta;
    }

    public static void setPorta(String porta) {
        ArquivoConfiguracao.porta = porta;
        sincronizarConfiguracaoBanco();
    }

    public static String getUser() {
        return user;
    }

    public static void setUser(String user) {
        ArquivoConfiguracao.user = user;
        sincronizarConfiguracaoBanco();
    }

    public static String getSenha() {
        return senha;
    }

    public static void setSenha(String senha) {
        ArquivoConfiguracao.senha = senha;
        sincronizarConfiguracaoBanco();
    }

    /**
     * Finds or claims the tbl_maquina row for idPc. When none is free it offers support commands.
     * Every outcome except a found or claimed row, or test mode, ends the process.
     */
    private void alocarMaquina() {
        try {
            // The ConexaoBD connection is closed by try-with-resources on both the return and the
            // exception path.
            try (Connection cx = new ConexaoBD().conexao_2) {
                validarBancoConectado(cx);

                //Verifica se ja existe uma máquina alocada para o terminal
                try {
                    // A row already holding this idPc means the terminal was allocated on an
                    // earlier start.
                    PreparedStatement ps = cx.prepareStatement("SELECT id_maquina FROM tbl_maquina WHERE ip = ?");
                    ps.setString(1, idPc);
                    ResultSet rs = ps.executeQuery();

                    if (rs.next() == true) {
                        maquina = rs.getInt("id_maquina");
                        return;
                    }
                } catch (Exception e) {
                    DialogoSistema.mostrarMensagem("Não há tabelas no banco de dados!");
                    DiagnosticoEncerramento.registrarExcecao("BANCO_SEM_TABELAS", Thread.currentThread(), e);
                    DiagnosticoEncerramento.registrarSaida("BANCO_SEM_TABELAS", 0);
                    System.exit(0);
                }

                //Verifica se ja existe uma máquina disponivel para ser alocada
                PreparedStatement ps = cx.prepareStatement("SELECT id_maquina FROM tbl_maquina WHERE LENGTH(ip)>6 or ip isnull ORDER BY id_maquina ASC");
                ResultSet rs = ps.executeQuery();

                if (rs.next() == true) {
                    maquina = rs.getInt("id_maquina");

                    ps = cx.prepareStatement("UPDATE tbl_maquina SET ip = ? WHERE id_maquina = ? ");
                    ps.setString(1, idPc);
                    ps.setInt(2, maquina);
                    ps.execute();
                    return;

                } else {

                    // With terminalTest set, the constructor continues with terminal 0 instead of
                    // prompting.
                    maquina = 0;

                    if (!AppContext.terminalTest) {

                        // A cancelled prompt becomes "" and fails the allow-list, so cancelling
                        // exits.
                        String comando = normalizarComandoTerminal(DialogoSistema.pedirTexto("ERRO: Não há nenhum terminal disponível"));
                        if (!comandoTerminalPermitido(comando)) {
                            DiagnosticoEncerramento.registrarSaida("SEM_TERMINAL_COMANDO_CANCELADO", 0);
                            System.exit(0);
                            return;
                        }

                        if (!autenticarSuporte(() -> DialogoSistema.pedirSenha("Digite a senha de suporte"),
                                DialogoSistema::mostrarMensagem)) {
                            DiagnosticoEncerramento.registrarSaida("SEM_TERMINAL_AUTENTICACAO_CANCELADA", 0);
                            System.exit(0);
                            return;
                        }

                        // Clearing ip makes the row match the free-row query, so the next start
                        // can claim it.
                        if (comando.equals("resetterminal") == true) {
                            String terminal = DialogoSistema.pedirTexto("Digite o número do terminal");
                            if (terminal == null) {
                                DiagnosticoEncerramento.registrarSaida("SELECAO_TERMINAL_CANCELADA", 0);
                                System.exit(0);
                            }
                            // A non-numeric entry throws here and ends in the general failure exit
                            // below.
                            int terminalInt = Integer.parseInt(terminal);
                            //Verifica se o terminal existe
                            ps = cx.prepareStatement("SELECT * FROM tbl_maquina WHERE id_maquina = ? ");
                            ps.setInt(1, terminalInt);
                            rs = ps.executeQuery();
                            if (rs.next() == false) {
                                DialogoSistema.mostrarMensagem("Terminal não encontrado");
                                DiagnosticoEncerramento.registrarSaida("TERMINAL_NAO_ENCONTRADO", 0);
                                System.exit(0);
                            }

                            ps = cx.prepareStatement("UPDATE tbl_maquina SET ip = null WHERE id_maquina = ? ");
                            ps.setInt(1, terminalInt);
                            ps.execute();
                            DialogoSistema.mostrarMensagem("Terminal resetado com sucesso. Abra o sistema novamente para alocar o terminal.");
                            DiagnosticoEncerramento.registrarSaida("TERMINAL_RESETADO", 0);
                            System.exit(0);
                        } else {
                            if (comandosSuporte == null) {
                                throw new IllegalStateException("Comandos de suporte não configurados.");
                            }

                            if (comando.equals("delmaquina") == true) {
                                // Only a trimmed, case-insensitive "EXCLUIR" proceeds; anything
                                // else, or cancel, exits without running the command.
                                String confirmacao = DialogoSistema.pedirTexto("Excluir a máquina de maior número desta loja? O terminal 1 será preservado. Digite EXCLUIR para confirmar.");
                                if (confirmacao == null || !confirmacao.trim().equalsIgnoreCase("EXCLUIR")) {
                                    DiagnosticoEncerramento.registrarSaida("EXCLUSAO_TERMINAL_CANCELADA", 0);
                                    System.exit(0);
                                    return;
                                }
                            }

                            // The handler's returned text is shown to the user; an exception it
                            // throws reaches the catch below.
                            String resultado = comandosSuporte.executar(comando);
                            DialogoSistema.mostrarMensagem(resultado + "\n\nAbra o sistema novamente para continuar.");
                            DiagnosticoEncerramento.registrarSaida("COMANDO_SUPORTE_TERMINAL_EXECUTADO", 0);
                            System.exit(0);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in allocation, including SQL errors and the missing-handler exception,
            // is logged, recorded and ends the process.
            System.err.println("Erro ao fazer as configurações do banco de dados: \n " + e.getMessage());
            DiagnosticoEncerramento.registrarExcecao("FALHA_CONFIGURACAO_BANCO", Thread.currentThread(), e);
            DialogoSistema.mostrarMensagem("Não foi possível concluir a configuração do banco de dados.\nA inicialização será interrompida. Consulte o log para mais detalhes.");
            DiagnosticoEncerramento.registrarSaida("FALHA_CONFIGURACAO_BANCO", 0);
            System.exit(0);
        }
    }

    /**
     * Re-prompts until a password passes AutenticacaoSuporte or the prompt returns null, which
     * means cancel and gives false. The prompt and the warning are passed in as functions.
     */
    static boolean autenticarSuporte(Supplier<String> pedirSenha,
            Consumer<String> avisar) {
        while (true) {
            String senha = pedirSenha.get();
            if (senha == null) {
                return false;
            }
            if (AutenticacaoSuporte.validar(senha)) {
                return true;
            }
            avisar.accept("Senha incorreta. Tente novamente ou cancele.");
        }
    }

    static String normalizarComandoTerminal(String comando) {
        // Null becomes "", otherwise the text is trimmed and lower-cased with Locale.ROOT, so "
        // ResetTerminal " becomes "resetterminal" whatever the default locale.
        return comando == null ? "" : comando.trim().toLowerCase(Locale.ROOT);
    }

    @FunctionalInterface
    public interface ComandosSuporte {
        String executar(String comando) throws Exception;
    }

    static boolean comandoTerminalPermitido(String comando) {
        // Exact membership test on the normalised text; four commands are accepted.
        return Set.of("resetterminal", "addmaquina", "delmaquina", "versaosistema").contains(comando);
    }

    /**
     * Overwrites idPC.conf with eight encrypted lines in the order the constructor reads them,
     * encoding the flags as "1" or "2" and "3" or "4".
     */
    public static void salvarArquivo() {
        BasicTextEncryptor enc = new BasicTextEncryptor();
        enc.setPassword(chaveCryptor);

        try (PrintWriter ps = new PrintWriter("C:\\temp\\idPC.conf")) {
            ps.println(enc.encrypt(idPc));

            if (bancoLocalHost == true) {
                ps.println(enc.encrypt("1"));
            } else {
                ps.println(enc.encrypt("2"));
            }

            if (idFixo == true) {
                ps.println(enc.encrypt("3"));
            } else {
                ps.println(enc.encrypt("4"));
            }

            ps.println(enc.encrypt(ipServidor));
            ps.println(enc.encrypt(porta));
            ps.println(enc.encrypt(dataBase));
            ps.println(enc.encrypt(user));
            ps.println(enc.encrypt(senha));
        } catch (FileNotFoundException e) {
            System.err.println("Erro ao salvar arquivo idPc.conf " + e.getMessage());
        }
    }

    /**
     * Writes idPc into the row numbered maquina, which comes from conexao.conf. Any failure is
     * rethrown as IllegalStateException so startup stops.
     */
    private void salvarNovoIDPC() {
        try {
            try (Connection cx = new ConexaoBD().conexao_2) {
                validarBancoConectado(cx);
                PreparedStatement ps = cx.prepareStatement("UPDATE tbl_maquina SET ip = ? WHERE id_maquina = ?");
                ps.setString(1, idPc);
                ps.setInt(2, maquina);
                ps.execute();
            }
        } catch (Exception e) {
            System.err.println("Erro ao salvar novo IDPC " + e.getMessage());
            throw new IllegalStateException("Nao foi possivel identificar o terminal no banco selecionado.", e);
        }
    }

    /**
     * Sets every connection field, including dataBase, and marks the configuration local and fixed
     * before synchronising.
     */
    private void setConfigLocalHost() {
        bancoLocalHost = true;
        idFixo = true;
        ipServidor = "localhost";
        porta = "15432";
        user = "postgres";
        senha = "SENHA_BANCO_LOCAL";
        dataBase = "bd_isa";
        sincronizarConfiguracaoBanco();
    }

    /**
     * Leaves dataBase unchanged, so the database name comes from earlier state or from
     * aplicarBancoSelecionado.
     */
    public void setConfigWeb() {
        bancoLocalHost = false;
        idFixo = false;
        ipServidor = "node-banco.empresa.example";
        porta = "12329";
        user = "webadmin";
        senha = "SENHA_BANCO_WEB";
        sincronizarConfiguracaoBanco();
    }

}
