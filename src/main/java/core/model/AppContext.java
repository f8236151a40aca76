/*
 * Process-wide mutable settings held in public static fields, with no synchronization. Only the
 * backup value has a change hook. Callers install a consumer with configurarBackupUpdater, and
 * atualizarBackup stores the new value and then passes it to that consumer.
 */
package core.model;

import java.util.function.Consumer;

public final class AppContext {
    public static String localInstalacao = "ExemploSoft";

    public static boolean isaSystem;
    public static boolean terminalTest;

    public static int versao;
    public static String versaoSistema = "";
    public static int versaoPDV;

    public static boolean senhaCodigoBarra;

    public static String backup = "";
    public static String nomeBancoWelvivio;

    public static TipoRamoAtividade tipoRamoAtividade = TipoRamoAtividade.OUTRO;

    /**
     * Forty slots that start at zero.
     */
    public static int[] colunaTabela = new int[40];

    private static Consumer<String> backupUpdater = ignored -> {
    };

    private AppContext() {
    }

    /**
     * Passing null installs a no-op, so atualizarBackup never has to check for null.
     */
    public static void configurarBackupUpdater(Consumer<String> updater) {
        backupUpdater = updater != null ? updater : ignored -> {
        };
    }

    /**
     * Null becomes "", and the listener gets the stored value, so it never receives null. Writing
     * the backup field directly skips the listener.
     */
    public static void atualizarBackup(String novoBackup) {
        backup = novoBackup != null ? novoBackup : "";
        backupUpdater.accept(backup);
    }
}
