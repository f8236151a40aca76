/*
 * Holds the install folder name under C:\ and builds file paths inside it; the setter ignores null
 * or blank names, so a folder name is always set.
 */
package ajuste.balanca.legacy;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class BalancaSettings {

    private static String localInstalacao = "LuccarSystem";

    private BalancaSettings() {
    }

    public static synchronized void configurarLocalInstalacao(String novoLocalInstalacao) {
        if (novoLocalInstalacao == null || novoLocalInstalacao.isBlank()) {
            return;
        }
        localInstalacao = novoLocalInstalacao;
    }

    public static synchronized String getLocalInstalacao() {
        return localInstalacao;
    }

    public static Path resolverNoDiretorioInstalacao(String nomeArquivo) {
        // E.g. "ACBrLib.ini" resolves to C:\<folder>\ACBrLib.ini.
        return Paths.get("C:\\", getLocalInstalacao(), nomeArquivo);
    }
}
