/*
 * Measures how long the login window takes to open, printing tagged lines to standard output and
 * forwarding milestones to DiagnosticoInicializacao. iniciarAbertura stores a shared start time
 * that marcarAbertura needs, and until it runs marcarAbertura does nothing. registrar and marco
 * don't use that start time: registrar takes a start value from agora and prints the time elapsed
 * since it.
 */
package main.performance;

import conexao.diagnostico.DiagnosticoInicializacao;

import java.util.Locale;

import javafx.application.Platform;

/**
 * Registro local de metricas de abertura da janela de login.
 */
public final class LoginPerformance {

    private static final String PREFIXO = "[LOGIN_PERF]";
    /**
     * volatile, so a start time set on one thread is seen by marks taken on another; it stays null
     * until iniciarAbertura runs.
     */
    private static volatile Long inicioAbertura;

    private LoginPerformance() {
    }

    public static void iniciarAbertura() {
        inicioAbertura = System.nanoTime();
        marcarAbertura("startup.referencia");
    }

    public static void marcarAbertura(String etapa) {
        Long referencia = inicioAbertura;
        if (referencia != null) {
            DiagnosticoInicializacao.marco(etapa, referencia);
        }
    }

    public static long agora() {
        return System.nanoTime();
    }

    /**
     * Example: with inicioNanos taken from agora() and 2,500,000 ns elapsed, the line prints
     * duracaoMs=2.500; Locale.ROOT keeps the dot as the decimal separator.
     */
    public static void registrar(String etapa, long inicioNanos) {
        double duracaoMs = (System.nanoTime() - inicioNanos) / 1_000_000.0d;
        System.out.printf(
                Locale.ROOT,
                "%s etapa=%s duracaoMs=%.3f thread=%s fxThread=%s%n",
                PREFIXO,
                normalizarEtapa(etapa),
                duracaoMs,
                Thread.currentThread().getName(),
                Platform.isFxApplicationThread()
        );
    }

    public static void marco(String etapa) {
        System.out.printf(
                Locale.ROOT,
                "%s etapa=%s marco=true thread=%s fxThread=%s%n",
                PREFIXO,
                normalizarEtapa(etapa),
                Thread.currentThread().getName(),
                Platform.isFxApplicationThread()
        );
    }

    /**
     * Keeps the step name a single log token: "abrir tela" becomes "abrir_tela", and null or blank
     * becomes "nao_informada".
     */
    private static String normalizarEtapa(String etapa) {
        if (etapa == null || etapa.isBlank()) {
            return "nao_informada";
        }
        return etapa.trim().replaceAll("[^A-Za-z0-9_.-]", "_");
    }
}
