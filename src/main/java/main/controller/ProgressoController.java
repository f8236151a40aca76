/*
 * Animates a progress window while startup work runs elsewhere. A daemon thread wakes every 500
 * ms, copies the volatile text and percentage to the controls through Platform.runLater, and
 * nudges the bar up by one until 98, so the bar keeps moving between real updates. setTexto and
 * setProgresso may be called from any thread. Reaching 100 or calling finalizar stops the thread
 * and closes the window, and hiding the window calls stop.
 */
package main.controller;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.stage.Stage;

public class ProgressoController {

    @FXML
    private ProgressBar txProcesso;

    @FXML
    private Label lblMenssagem;

    private volatile String tx = "Iniciando o sistema...";
    private volatile int bar = 0;
    private volatile boolean go = false;

    private Thread worker;

    @FXML
    private void initialize() {
        txProcesso.setProgress(0);
        lblMenssagem.setText(tx);
        startWorker();

        // The window does not exist yet during initialize, so the hide hook waits for the scene,
        // and then the window, to be attached.
        txProcesso.sceneProperty().addListener((o, oldSc, sc) -> {
            if (sc != null) {
                sc.windowProperty().addListener((o2, oldW, w) -> {
                    if (w != null) {
                        w.setOnHidden(ev -> stop());
                    }
                });
            }
        });
    }

    public void tituloJanela(String titulo) {
        Stage s = (Stage) txProcesso.getScene().getWindow();
        s.setTitle(titulo);
    }

    public void setTexto(String novoTexto) {
        tx = (novoTexto != null) ? novoTexto : "";
    }

    public void setProgresso(int x) {
        // Clamped to 0..100; 150 becomes 100 and finishes the window at once.
        if (x < 0) x = 0;
        if (x > 100) x = 100;
        bar = x;
        if (x >= 100) finalizar();
    }

    public void stop() {
        go = false;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    private void startWorker() {
        if (worker != null && worker.isAlive()) return;
        go = true;
        worker = new Thread(this::runLoop, "ProgressoWorker");
        worker.setDaemon(true);
        worker.start();
    }

    private void runLoop() {
        while (go) {
            Platform.runLater(() -> {
                txProcesso.setProgress(bar / 100.0);
                lblMenssagem.setText(tx);

                if (bar >= 100) {
                    Stage s = (Stage) txProcesso.getScene().getWindow();
                    if (s != null) s.close();
                }
            });

            try {
                Thread.sleep(500);
            } catch (InterruptedException ie) {
                return;
            }

            // Starting from 0, the creep alone reaches 98 after 98 ticks, about 49 seconds, and
            // never reaches 100 by itself.
            if (bar < 98) bar++;

            if (bar >= 100) {
                go = false;
            }
        }
    }

    public void finalizar() {
        go = false;

        bar = 100;
        tx = (tx != null && !tx.isBlank()) ? tx : "Concluído.";

        Platform.runLater(() -> {
            txProcesso.setProgress(1.0);
            lblMenssagem.setText(tx);

            Stage s = (Stage) txProcesso.getScene().getWindow();
            if (s != null) s.close();
        });

        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }
}
