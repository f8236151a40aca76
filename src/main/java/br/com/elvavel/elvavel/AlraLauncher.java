/*
 * Sets the Brazilian Portuguese locale, installs shutdown diagnostics and starts the JavaFX
 * application, but only when this process wins the single-instance port. A second launch asks the
 * running instance to come to the front, logs whether that request was acknowledged and returns.
 * The native splash image is closed on both paths.
 */
package br.com.elvavel.elvavel;

import norvotor.ui.util.ImagemInicialNativa;

import core.diagnostico.DiagnosticoEncerramento;

import java.util.Locale;

import javafx.application.Application;

import main.performance.LoginPerformance;

public final class AlraLauncher {

    private AlraLauncher() {
    }

    public static void main(String[] args) {
        LoginPerformance.iniciarAbertura();
        configurarLocalidadeBrasileira();
        DiagnosticoEncerramento.instalar();
        DiagnosticoEncerramento.registrarEvento(
                "LAUNCHER_INICIADO",
                "argsQuantidade=" + args.length);

        // The method reference runs on the listener thread of the winning instance whenever
        // another launch asks it to activate. Try-with-resources releases the port once
        // Application.launch returns or throws.
        try (InstanciaUnicaAplicacao instancia = new InstanciaUnicaAplicacao(
                AtivacaoInstanciaExistente::solicitar)) {
            if (!instancia.adquirir()) {
                ImagemInicialNativa.fechar();
                boolean ativacaoRecebida = instancia
                        .solicitarAtivacaoDaInstanciaExistente();
                DiagnosticoEncerramento.registrarEvento(
                        "LAUNCHER_INTERROMPIDO",
                        "motivo=OUTRA_INSTANCIA_EM_EXECUCAO; ativacaoRecebida="
                                + ativacaoRecebida);
                return;
            }

            boolean escalaWindowsIgnorada = EscalaWindowsInicializacao
                    .configurarNoWindows();
            ElvaVel.registrarAmbienteInicializacao(escalaWindowsIgnorada);
            // Blocks until the JavaFX application ends. The Windows scale property is already set
            // at this point, which it needs to be because it only takes effect before JavaFX
            // starts.
            Application.launch(ElvaVel.class, args);
            DiagnosticoEncerramento.registrarEvento(
                    "APPLICATION_LAUNCH_RETORNOU",
                    "motivo=TODAS_AS_JANELAS_ENCERRADAS_OU_PLATFORM_EXIT");
        } finally {
            ImagemInicialNativa.fechar();
        }
    }

    static void configurarLocalidadeBrasileira() {
        Locale brasil = Locale.of("pt", "BR");
        System.setProperty("user.language", brasil.getLanguage());
        System.setProperty("user.country", brasil.getCountry());
        Locale.setDefault(brasil);
        Locale.setDefault(Locale.Category.FORMAT, brasil);
        Locale.setDefault(Locale.Category.DISPLAY, brasil);
    }
}
