/*
 * Runs a modal ad window for the free tier. On FXML load it fetches the next stored ad, shows it
 * as an image or falls back to a panel without media, wires both buttons and starts a ten-second
 * countdown. While the countdown runs, the continue button is disabled and window close requests
 * are swallowed. Once it ends, fechamentoLiberado turns true and either path may close the window,
 * stopping the countdown Timeline.
 */
package main.anuncio;

import administrativo.versaogratuita.model.PropagandaArquivoBanco;
import administrativo.versaogratuita.service.VersaoGratuitaService;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaNaoMinimizavel;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.net.URI;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

public class AnuncioFreeController implements JanelaNaoMinimizavel {

    private static final String SITE_PLANOS = "https://www.empresa-software.example/#planos";
    private static final int SEGUNDOS_PARA_FECHAR = 10;

    @FXML
    private ImageView anuncioImage;
    @FXML
    private VBox painelSemImagem;
    @FXML
    private Button btnConhecerPlanos;
    @FXML
    private Button btnContinuarFree;

    private Timeline contagemFechamento;
    /**
     * Counts down from SEGUNDOS_PARA_FECHAR to 0. fechamentoLiberado turns true only when the
     * count reaches 0, and it gates both the close-request handler and fechar.
     */
    private int segundosRestantesFechamento = SEGUNDOS_PARA_FECHAR;
    private boolean fechamentoLiberado;
    private Stage stage;

    @FXML
    private void initialize() {
        carregarPropaganda();
        btnConhecerPlanos.setOnAction(event -> abrirLink(SITE_PLANOS));
        btnContinuarFree.setOnAction(event -> fechar());
        iniciarContagemFechamento();
    }

    /**
     * Must run before the stage is shown, because JavaFX throws IllegalStateException from
     * initOwner and initModality on a visible stage. The owner is the first other window that
     * currently has focus, if there is one.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
        Window.getWindows().stream()
                .filter(window -> window != stage && window.isFocused())
                .findFirst()
                .ifPresent(stage::initOwner);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setAlwaysOnTop(true);
        stage.addEventHandler(WindowEvent.WINDOW_SHOWN, event -> {
            stage.toFront();
            stage.requestFocus();
        });
        instalarBloqueioFechamento();
    }

    private void iniciarContagemFechamento() {
        fechamentoLiberado = false;
        segundosRestantesFechamento = SEGUNDOS_PARA_FECHAR;
        atualizarBotaoFechamento();
        // Runs ten cycles of one second each. Starting at 10, ticks one to nine take the count
        // from 9 down to 1 and update the label, and the tenth tick reaches 0 and unlocks closing,
        // after which the Timeline ends on its own.
        contagemFechamento = new Timeline(new KeyFrame(Duration.seconds(1),
                event -> atualizarContagemFechamento()));
        contagemFechamento.setCycleCount(SEGUNDOS_PARA_FECHAR);
        contagemFechamento.play();
    }

    private void atualizarContagemFechamento() {
        segundosRestantesFechamento--;
        if (segundosRestantesFechamento <= 0) {
            liberarFechamento();
        } else {
            atualizarBotaoFechamento();
        }
    }

    private void atualizarBotaoFechamento() {
        btnContinuarFree.setDisable(true);
        btnContinuarFree.setText("Continuar no Free (" + segundosRestantesFechamento + "s)");
    }

    private void liberarFechamento() {
        fechamentoLiberado = true;
        btnContinuarFree.setDisable(false);
        btnContinuarFree.setText("Continuar no Free");
    }

    private void instalarBloqueioFechamento() {
        Stage stage = stage();
        if (stage != null) {
            stage.setOnCloseRequest(this::bloquearFechamentoDuranteContagem);
        }
    }

    /**
     * Consuming the event cancels the close, including from the title-bar button. Once unlocked,
     * the close goes ahead and the countdown is stopped first.
     */
    private void bloquearFechamentoDuranteContagem(Event event) {
        if (!fechamentoLiberado) {
            event.consume();
        } else {
            pararRecursos();
        }
    }

    private void carregarPropaganda() {
        PropagandaArquivoBanco propaganda = VersaoGratuitaService.proximaPropagandaBanco();
        // A null ad, null bytes or zero bytes all fall back to the panel without media instead of
        // showing an empty image.
        if (propaganda == null || propaganda.getConteudo() == null || propaganda.getConteudo().length == 0) {
            System.err.println("[VersaoGratuita] Nenhuma propaganda valida encontrada no banco para exibir.");
            exibirPainelSemMidia();
            return;
        }
        System.out.println("[VersaoGratuita] Exibindo propaganda banco url=" + propaganda.getUrl()
                + " tipo=" + propaganda.getTipoMidia()
                + " contentType=" + propaganda.getContentType()
                + " bytes=" + propaganda.getConteudo().length);
        carregarBanco(propaganda);
    }

    private void carregarBanco(PropagandaArquivoBanco propaganda) {
        // Video ads are never played here; they are logged and shown as the panel without media.
        if (propaganda.isVideo()) {
            System.err.println("[VersaoGratuita] Propaganda de video ignorada porque o executavel nao possui javafx.media: "
                    + propaganda.getUrl());
            exibirPainelSemMidia();
            return;
        }
        exibirImagem(propaganda);
    }

    private void exibirImagem(PropagandaArquivoBanco propaganda) {
        // Both visible and managed are switched, so the hidden node also leaves the layout instead
        // of keeping its space.
        painelSemImagem.setVisible(false);
        painelSemImagem.setManaged(false);
        anuncioImage.setVisible(true);
        anuncioImage.setManaged(true);
        // An Image built from an InputStream loads synchronously, so isError is already known on
        // the next line. A bad image is logged but still set, which leaves the view blank.
        Image imagem = new Image(new ByteArrayInputStream(propaganda.getConteudo()));
        if (imagem.isError()) {
            System.err.println("[VersaoGratuita] JavaFX nao conseguiu carregar imagem url=" + propaganda.getUrl()
                    + " erro=" + imagem.getException());
        }
        anuncioImage.setImage(imagem);
    }

    private void exibirPainelSemMidia() {
        anuncioImage.setVisible(false);
        anuncioImage.setManaged(false);
        painelSemImagem.setVisible(true);
        painelSemImagem.setManaged(true);
    }

    private void abrirLink(String link) {
        try {
            // If the desktop API is unavailable, the button does nothing. Failures such as a
            // malformed URI or a browser launch error are shown in an alert owned by this window.
            if (!Desktop.isDesktopSupported()) {
                return;
            }
            Desktop.getDesktop().browse(new URI(link));
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage(), e.getMessage());
        }
    }

    private void fechar() {
        // Returns without closing until the countdown has unlocked the window.
        if (!fechamentoLiberado) {
            return;
        }
        Stage stage = stage();
        if (stage != null) {
            pararRecursos();
            stage.close();
        }
    }

    private void pararRecursos() {
        if (contagemFechamento != null) {
            contagemFechamento.stop();
        }
    }

    /**
     * Prefers the stage given to setStage; otherwise uses the button's window, and returns null
     * before the scene is attached.
     */
    private Stage stage() {
        if (stage != null) {
            return stage;
        }
        if (btnContinuarFree == null || btnContinuarFree.getScene() == null) {
            return null;
        }
        return (Stage) btnContinuarFree.getScene().getWindow();
    }
}
