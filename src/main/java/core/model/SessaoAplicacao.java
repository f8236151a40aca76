/*
 * Holds the current employee and permission string in public statics, and runs one callback after
 * each change. The configurarFuncionario, atualizarPermissao and acrescentarPermissao methods
 * assign their fields first and then notify, so the callback reads the new values. Direct field
 * writes do not notify.
 */
package core.model;

public final class SessaoAplicacao {

    public static String idFuncionario = "1";
    /**
     * Kept matching the string idFuncionario only by configurarFuncionario.
     */
    public static int idFunc = 1;
    public static String nomeFuncionario = "";
    public static String permissao = "";

    private static Runnable sessaoUpdater = () -> {
    };

    private SessaoAplicacao() {
    }

    /**
     * Null installs a no-op, so notificarAtualizacao can always call run.
     */
    public static void configurarSessaoUpdater(Runnable updater) {
        sessaoUpdater = updater != null ? updater : () -> {
        };
    }

    public static void configurarFuncionario(int idFuncionarioAtual, String nomeFuncionarioAtual, String permissaoAtual) {
        idFunc = idFuncionarioAtual;
        idFuncionario = String.valueOf(idFuncionarioAtual);
        nomeFuncionario = valorSeguro(nomeFuncionarioAtual);
        permissao = valorSeguro(permissaoAtual);
        notificarAtualizacao();
    }

    public static void atualizarPermissao(String novaPermissao) {
        permissao = valorSeguro(novaPermissao);
        notificarAtualizacao();
    }

    public static void acrescentarPermissao(String complemento) {
        // Appends to the current text, so repeated calls accumulate and duplicates are kept. Null
        // on either side counts as "".
        permissao = valorSeguro(permissao) + valorSeguro(complemento);
        notificarAtualizacao();
    }

    public static void notificarAtualizacao() {
        sessaoUpdater.run();
    }

    private static String valorSeguro(String valor) {
        return valor != null ? valor : "";
    }
}
