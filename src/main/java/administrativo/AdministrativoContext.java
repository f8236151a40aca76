/*
 * Holds the administrative module's shared state as public static fields, plus callbacks that
 * other code installs through the configurar* methods and fires through the matching action
 * methods. Each callback starts as a no-op, and passing null to a configurar method puts a no-op
 * back, so the action methods can run before or without any setup. The atualizar* methods first
 * store the new value in the matching static field and then pass that same value to the installed
 * consumer. The class cannot be instantiated; all access goes through static members.
 */
package administrativo;

import administrativo.atualizacaoAgendada.model.StatusAtualizacaoModelFX;

import core.model.TipoRamoAtividade;

import fiscal.nfe.ListDadosEmitente;

import java.awt.Color;
import java.awt.Component;
import java.util.function.Consumer;

import javax.swing.ImageIcon;

public final class AdministrativoContext {
    public static String localInstalacao = "ExemploSoft";
    public static String infDataValidacao = "";
    public static String idSistema = "";
    public static String password = "";
    /**
     * Placeholder value that stays until atualizarToken replaces it.
     */
    public static String token = "SEM TOKEN";
    public static String backup = "";
    public static String idFuncionario = "1";
    /**
     * Written by atualizarTokenDeOlhoImposto before its consumer is notified.
     */
    public static String tokenDeOlhoImporsto = "";
    public static int versao = 0;
    /**
     * Read through isPlanoPosPago; AdmLicencaController uses it to choose 60 rather than 5 days in
     * its license blocking message.
     */
    public static boolean planoPosPago = false;
    public static boolean ativar = false;
    public static boolean expandirJanela = false;
    public static Color corDestaque = new Color(0, 51, 153);
    public static Color corInterno = new Color(204, 204, 204);
    /**
     * Set by configurarJanelaPrincipal together with the callback that reactivates this window.
     */
    public static Component jMenuPrincipal;
    public static ImageIcon imagemPrincipal;
    public static StatusAtualizacaoModelFX statusModel;
    public static ListDadosEmitente listDadosEmitente;

    /**
     * Never null, because setTipoRamoAtividade maps null to OUTRO.
     */
    private static TipoRamoAtividade tipoRamoAtividade = TipoRamoAtividade.OUTRO;
    /**
     * Every callback below starts as a no-op and is never left null by its configurar method, so
     * the trigger methods need no null check.
     */
    private static Runnable reativarJanelaPrincipal = () -> {
    };
    private static Runnable contingenciaProcessor = () -> {
    };
    private static java.util.function.Consumer<String> tokenUpdater = token -> {
    };
    private static java.util.function.Consumer<String> tokenDeOlhoImpostoUpdater = token -> {
    };
    private static java.util.function.Consumer<ImageIcon> imagemPrincipalUpdater = imagem -> {
    };
    private static java.util.function.Consumer<ListDadosEmitente> dadosEmitenteUpdater = dados -> {
    };
    private static ExportadorContador exportadorContador = () -> {
    };

    private AdministrativoContext() {
    }

    /**
     * A custom interface is used instead of Runnable so the export can throw checked exceptions,
     * which enviarNotasContadorAutomatico passes on to its caller.
     */
    @FunctionalInterface
    public interface ExportadorContador {
        void enviar() throws Exception;
    }

    public static boolean isPlanoPosPago() {
        return planoPosPago;
    }

    public static TipoRamoAtividade getTipoRamoAtividade() {
        return tipoRamoAtividade;
    }

    public static void setTipoRamoAtividade(TipoRamoAtividade tipo) {
        // A null argument falls back to OUTRO, so the getter never returns null.
        tipoRamoAtividade = tipo != null ? tipo : TipoRamoAtividade.OUTRO;
    }

    public static void configurarJanelaPrincipal(Component janela, Runnable reativar) {
        jMenuPrincipal = janela;
        reativarJanelaPrincipal = reativar != null ? reativar : () -> {
        };
    }

    public static void reativarJanelaPrincipal() {
        reativarJanelaPrincipal.run();
    }

    public static void configurarContingenciaProcessor(Runnable processor) {
        contingenciaProcessor = processor != null ? processor : () -> {
        };
    }

    public static void processarContingenciaSeNecessario() {
        contingenciaProcessor.run();
    }

    public static void configurarTokenUpdater(java.util.function.Consumer<String> updater) {
        tokenUpdater = updater != null ? updater : token -> {
        };
    }

    public static void atualizarToken(String novoToken) {
        // The field is assigned before the consumer runs, so a consumer that reads token sees the
        // new value; if the consumer throws, the field keeps the new value anyway.
        token = novoToken;
        tokenUpdater.accept(novoToken);
    }

    public static void configurarTokenDeOlhoImpostoUpdater(java.util.function.Consumer<String> updater) {
        tokenDeOlhoImpostoUpdater = updater != null ? updater : token -> {
        };
    }

    public static void atualizarTokenDeOlhoImposto(String novoToken) {
        tokenDeOlhoImporsto = novoToken;
        tokenDeOlhoImpostoUpdater.accept(novoToken);
    }

    public static void configurarImagemPrincipalUpdater(java.util.function.Consumer<ImageIcon> updater) {
        imagemPrincipalUpdater = updater != null ? updater : imagem -> {
        };
    }

    public static void atualizarImagemPrincipal(ImageIcon imagem) {
        imagemPrincipal = imagem;
        imagemPrincipalUpdater.accept(imagem);
    }

    public static void configurarDadosEmitenteUpdater(java.util.function.Consumer<ListDadosEmitente> updater) {
        dadosEmitenteUpdater = updater != null ? updater : dados -> {
        };
    }

    public static void atualizarDadosEmitente(ListDadosEmitente dados) {
        listDadosEmitente = dados;
        dadosEmitenteUpdater.accept(dados);
    }

    public static void configurarExportadorContador(ExportadorContador exportador) {
        exportadorContador = exportador != null ? exportador : () -> {
        };
    }

    /**
     * Any exception from the installed exporter reaches the caller unchanged; with the default
     * exporter nothing happens.
     */
    public static void enviarNotasContadorAutomatico() throws Exception {
        exportadorContador.enviar();
    }
}
