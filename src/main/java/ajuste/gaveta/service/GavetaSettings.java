/*
 * Holds process-wide drawer state in static fields: the installation directory used to resolve
 * file paths, the active mode, the serial port, the command or library path, and the loaded native
 * handle. Every writer is synchronized on the class. Each configurar method sets the mode together
 * with the port and command that mode uses.
 */
package ajuste.gaveta.service;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Estado global da gaveta.
 */
public final class GavetaSettings {

    /**
     * A relative default, so resolved paths land under the process working directory until
     * configurarLocalInstalacao replaces it.
     */
    private static String localInstalacao = "LuccarSystem";

    private static int gavetaHabilitada = 0; // 0 desabilitada, 1 serial, 2..5 impressora
    private static int gavetaPorta = 0;
    private static String gavetaComando = null;
    private static GavetaDll.GavetaMenno gaveta;

    private GavetaSettings() {
    }

    public static synchronized void configurarLocalInstalacao(String caminho) {
        // Null or blank paths are ignored, and the previous directory is kept.
        if (caminho == null || caminho.isBlank()) {
            return;
        }
        GavetaSettings.localInstalacao = caminho;
    }

    public static String getLocalInstalacao() {
        return localInstalacao;
    }

    public static Path resolverNoDiretorioInstalacao(String nomeArquivo) {
        // For a directory "base" and the name "gaveta.txt", this yields the relative path
        // base/gaveta.txt, joined with the platform separator.
        return Paths.get("", localInstalacao, nomeArquivo);
    }

    public static synchronized void desabilitar() {
        gavetaHabilitada = 0;
        gavetaPorta = 0;
        gavetaComando = null;
        // Clearing the handle makes the next serial test load the native library again.
        gaveta = null;
    }

    public static synchronized void configurarSerial(int porta) {
        gavetaHabilitada = 1;
        gavetaPorta = porta;
        // caminho passado ao carregador da biblioteca da gaveta serial
        gavetaComando = resolverNoDiretorioInstalacao("").toString();
    }

    public static synchronized void configurarComando(int modo, String comando) {
        gavetaHabilitada = modo;
        gavetaPorta = 0;
        gavetaComando = comando;
    }

    public static int getGavetaHabilitada() {
        return gavetaHabilitada;
    }

    public static int getGavetaPorta() {
        return gavetaPorta;
    }

    public static String getGavetaComando() {
        return gavetaComando;
    }

    public static GavetaDll.GavetaMenno getGaveta() {
        return gaveta;
    }

    public static synchronized void setGaveta(GavetaDll.GavetaMenno gaveta) {
        GavetaSettings.gaveta = gaveta;
    }
}
