/*
 * Process-wide static settings: the install folder and test flag set together by configurar, a
 * separately set habilitado flag, and arquivoInstalacao, which builds a file path under that
 * folder on drive C.
 */
package br.com.velmeno;

public final class VelmeNoConfiguracao {

    private static String localInstalacao = "";
    private static boolean testeTef;
    private static boolean habilitado;

    private VelmeNoConfiguracao() {
    }

    public static void configurar(String localInstalacao, boolean testeTef) {
        VelmeNoConfiguracao.localInstalacao = localInstalacao == null ? "" : localInstalacao;
        VelmeNoConfiguracao.testeTef = testeTef;
    }

    public static String getLocalInstalacao() {
        return localInstalacao;
    }

    public static boolean isTesteTef() {
        return testeTef;
    }

    public static boolean isHabilitado() {
        return habilitado;
    }

    public static void setHabilitado(boolean habilitado) {
        VelmeNoConfiguracao.habilitado = habilitado;
    }

    public static String arquivoInstalacao(String nomeArquivo) {
        // With folder tef and file a.ini this gives C:\tef\a.ini; an empty folder gives C:\\a.ini.
        return "C:\\" + localInstalacao + "\\" + nomeArquivo;
    }
}
