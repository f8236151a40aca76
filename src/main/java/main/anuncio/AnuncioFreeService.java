/*
 * Decides when the ad window appears and keeps its repeating schedule in static state shared by
 * all callers. tentarExibirAoAbrir shows the ad once, then repeats it through a single Timeline if
 * an interval is set. Each showing rechecks whether ads still apply and stops the schedule when
 * they no longer do.
 */
package main.anuncio;

import administrativo.versaogratuita.service.VersaoGratuitaService;

import norvotor.ui.util.Alerta;

import core.permissao.Modulos;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.util.Duration;

import main.service.JanelaAuxiliarPrincipal;

public final class AnuncioFreeService {

    private static Timeline agendaPropaganda;
    /**
     * Stays true from the moment a showing is queued until its runLater task ends, so a second
     * trigger in between is dropped instead of opening a second window.
     */
    private static final AtomicBoolean exibicaoEmAndamento = new AtomicBoolean();

    private AnuncioFreeService() {
    }

    public static void tentarExibirAoAbrir(Stage owner, JanelaAuxiliarPrincipal janelaAuxiliar) {
        if (!deveExibirPropaganda() || owner == null || janelaAuxiliar == null) {
            pararAgenda();
            return;
        }
        exibir(owner, janelaAuxiliar);
        agendarProximasExibicoes(owner, janelaAuxiliar);
    }

    private static boolean deveExibirPropaganda() {
        // When the configuration is loaded, its free flag decides; otherwise ads show only when
        // Modulos reports the system as inactive.
        if (VersaoGratuitaService.getConfiguracaoAtual() != null) {
            return VersaoGratuitaService.isGratis();
        }
        return !Modulos.isSISTEMAATIVO();
    }

    private static void agendarProximasExibicoes(Stage owner, JanelaAuxiliarPrincipal janelaAuxiliar) {
        // Stops any earlier schedule first, so repeated calls never leave two Timelines running.
        // An interval of 0 or less means the ad is shown only at open, while 30 repeats it every
        // 30 minutes.
        pararAgenda();
        int intervaloMinutos = VersaoGratuitaService.getIntervaloPropagandaMinutos();
        if (intervaloMinutos <= 0) {
            return;
        }
        agendaPropaganda = new Timeline(new KeyFrame(Duration.minutes(intervaloMinutos),
                event -> exibir(owner, janelaAuxiliar)));
        agendaPropaganda.setCycleCount(Timeline.INDEFINITE);
        agendaPropaganda.play();
    }

    private static void pararAgenda() {
        if (agendaPropaganda != null) {
            agendaPropaganda.stop();
            agendaPropaganda = null;
        }
    }

    static void exibir(Stage owner, JanelaAuxiliarPrincipal janelaAuxiliar) {
        if (!deveExibirPropaganda()) {
            pararAgenda();
            return;
        }
        if (!exibicaoEmAndamento.compareAndSet(false, true)) {
            return;
        }
        Platform.runLater(() -> {
            try {
                // Checked again on the FX thread because the ad setting or the owner window may
                // change between queuing and running; a closed owner also stops the schedule.
                if (!deveExibirPropaganda() || owner == null || !owner.isShowing()) {
                    pararAgenda();
                    return;
                }
                Objects.requireNonNull(janelaAuxiliar)
                        .showComPerfilTelaPrincipal("Empresa Software", "/fxml/main/anuncioFree.fxml", null);
            } catch (Exception e) {
                // Exceptions without a message, or with a blank one, are dropped without an alert.
                if (e.getMessage() != null && !e.getMessage().isBlank()) {
                    Alerta.mostrarAlerta(owner, e.getMessage());
                }
            } finally {
                // Cleared in finally so that a failed showing does not block every later one.
                exibicaoEmAndamento.set(false);
            }
        });
    }
}
