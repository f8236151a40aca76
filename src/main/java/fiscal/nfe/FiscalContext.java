/*
 * Holds process-wide static state for the fiscal code: installation folder, employee id, emitter
 * data, current certificate and main window. Other modules register callbacks through the
 * configurar methods. Each of these replaces null with a no-op, so the atualizar, obter and
 * restaurar methods call them without checks. atualizarDadosEmitente and atualizarCertificado
 * store the value first and then notify the registered consumer.
 */
package fiscal.nfe;

import fiscal.certificado.Certificado;

import java.awt.Component;
import java.util.function.Consumer;

public final class FiscalContext {
    public static String localInstalacao = "NorteGestao";
    public static String idFuncionario = "1";
    public static String complementoNFe = "";
    public static int versao;
    public static ListDadosEmitente listDadosEmitente;
    /**
     * Declared volatile so that a certificate stored on one thread is visible to other threads
     * reading it through obterCertificado.
     */
    public static volatile Certificado certificado;
    private static volatile Runnable preparacaoCertificado = () -> {};

    public static void configurarPreparacaoCertificado(Runnable preparacao) {
        preparacaoCertificado = preparacao != null ? preparacao : () -> {};
    }

    /**
     * Runs the registered preparation before reading the field, so a preparation that calls
     * atualizarCertificado has its result returned here. When no preparation is set, the current
     * value is returned unchanged.
     */
    public static Certificado obterCertificado() {
        preparacaoCertificado.run();
        return certificado;
    }
    public static Component janelaPrincipal;
    private static Consumer<ListDadosEmitente> dadosEmitenteUpdater = dados -> {};
    private static Consumer<Certificado> certificadoUpdater = certificadoAtual -> {};
    private static Runnable janelaPrincipalRestaurador = () -> {};

    /**
     * The private constructor prevents instances; every member is static.
     */
    private FiscalContext() {}

    public static void configurarDadosEmitenteUpdater(Consumer<ListDadosEmitente> updater) {
        dadosEmitenteUpdater = updater != null ? updater : dados -> {};
    }

    public static void atualizarDadosEmitente(ListDadosEmitente dados) {
        listDadosEmitente = dados;
        dadosEmitenteUpdater.accept(dados);
    }

    public static void configurarCertificadoUpdater(Consumer<Certificado> updater) {
        certificadoUpdater = updater != null ? updater : certificadoAtual -> {};
    }

    public static void atualizarCertificado(Certificado certificadoAtual) {
        certificado = certificadoAtual;
        certificadoUpdater.accept(certificadoAtual);
    }

    /**
     * Stores the window and its restore action together. Until an action is set,
     * restaurarJanelaPrincipal does nothing.
     */
    public static void configurarJanelaPrincipal(Component janela, Runnable restaurador) {
        janelaPrincipal = janela;
        janelaPrincipalRestaurador = restaurador != null ? restaurador : () -> {};
    }

    public static void restaurarJanelaPrincipal() {
        janelaPrincipalRestaurador.run();
    }
}
