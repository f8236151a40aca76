/*
 * Opens fixed web addresses and starts a remote-support program, passing every call to a swappable
 * ExternalActions held in a static field. The public methods send their address or command through
 * abrirSite or executarComando on that field. The field starts out as the desktop implementation,
 * and configurarExternalActions and restaurarExternalActions replace or reset it. The desktop
 * implementation hands addresses to the system browser and commands to Runtime.exec.
 */
package ajuda;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public final class AjudaActions {

    private static final String SITE = "https://empresa.example/";
    private static final String MANUAL = "https://www.empresa.example/manual";
    private static final String YOUTUBE = "https://www.youtube.com/channel/CHANNEL_ID";
    private static final ExternalActions DEFAULT_EXTERNAL_ACTIONS = new DesktopExternalActions();
    /**
     * Never null, because both setters assign either a non-null argument or the default.
     */
    private static ExternalActions externalActions = DEFAULT_EXTERNAL_ACTIONS;

    private AjudaActions() {
    }

    interface ExternalActions {

        void abrirSite(String site) throws IOException, URISyntaxException;

        void executarComando(String comando) throws IOException;
    }

    private static final class DesktopExternalActions implements ExternalActions {

        @Override
        public void abrirSite(String site) throws IOException, URISyntaxException {
            // Desktop.getDesktop throws UnsupportedOperationException where no desktop is
            // available, and new URI rejects malformed addresses. browse runs on its own thread,
            // as in Imprimir.abrirArquivo, so the JavaFX thread never waits for the browser.
            URI uri = new URI(site);
            Desktop desktop = Desktop.getDesktop();
            new Thread(() -> {
                try {
                    desktop.browse(uri);
                } catch (Exception e) {
                    System.err.println("Erro ao abrir " + site + ": " + e.getMessage());
                }
            }).start();
        }

        @Override
        public void executarComando(String comando) throws IOException {
            // The returned Process is discarded, so the call returns as soon as the command is
            // launched; exec(String) splits the text on whitespace into program and arguments.
            Runtime.getRuntime().exec(comando);
        }
    }

    static void configurarExternalActions(ExternalActions externalActions) {
        AjudaActions.externalActions = externalActions == null ? DEFAULT_EXTERNAL_ACTIONS : externalActions;
    }

    static void restaurarExternalActions() {
        externalActions = DEFAULT_EXTERNAL_ACTIONS;
    }

    public static void abrirNossoSite() throws IOException, URISyntaxException {
        abrirSite(SITE);
    }

    public static void abrirManualSistema() throws IOException, URISyntaxException {
        abrirSite(MANUAL);
    }

    public static void abrirCanalYoutube() throws IOException, URISyntaxException {
        abrirSite(YOUTUBE);
    }

    public static void solicitarSuporteRemoto(String localInstalacao) throws IOException {
        externalActions.executarComando(montarComandoSuporteRemoto(localInstalacao));
    }

    public static void abrirWhatsappCertificado() throws IOException, URISyntaxException {
        abrirSite("https://api.whatsapp.com/send?phone=550000000000");
    }

    static String montarComandoSuporteRemoto(String localInstalacao) {
        // With AjudaContext's default localInstalacao, EmpresaExemplo, the command starts the
        // executable under C:\EmpresaExemplo\; the value is inserted as is, so it has to be a bare
        // folder name.
        return "cmd.exe /C start C:\\"+localInstalacao+"\\TeamViewerQS.exe";
    }

    private static void abrirSite(String site) throws URISyntaxException, IOException {
        externalActions.abrirSite(site);
    }
}
