/*
 * Holds the process-wide database address and credentials in static fields that start with
 * built-in defaults. configurar replaces all five at once under the class lock, which
 * ConexaoConsulta.abrirAtual also takes to read a consistent set. The getters are not
 * synchronized, so separate getter calls can see values from different configurations.
 */
package conexao;

/**
 * Guarda as credenciais ativas sem gravar a senha em arquivos.
 */
public final class DatabaseSettings {

    private static String ipServidor = "localhost";
    private static String porta = "15432";
    private static String dataBase = "bd_isa";
    private static String user = "postgres";
    private static String senha = "<SENHA_BANCO>";

    private DatabaseSettings() {
    }

    /**
     * static synchronized locks DatabaseSettings.class, the same monitor
     * ConexaoConsulta.abrirAtual holds while reading.
     */
    public static synchronized void configurar(
            String ipServidor,
            String porta,
            String dataBase,
            String user,
            String senha) {
        DatabaseSettings.ipServidor = ipServidor;
        DatabaseSettings.porta = porta;
        DatabaseSettings.dataBase = dataBase;
        DatabaseSettings.user = user;
        DatabaseSettings.senha = senha;
    }

    public static String getIpServidor() {
        return ipServidor;
    }

    public static String getPorta() {
        return porta;
    }

    public static String getDataBase() {
        return dataBase;
    }

    public static String getUser() {
        return user;
    }

    public static String getSenha() {
        return senha;
    }
}
