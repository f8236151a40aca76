/*
 * JavaFX controller for the token screen. It loads the stored token and its status into the labels
 * and text field on startup, and saves the typed token when the button is pressed. All persistence
 * and validation goes through TokenIbptService. Any exception from loading or saving is turned
 * into an alert showing the exception message.
 */
package administrativo.pluginApi.token.controller;

import administrativo.pluginApi.token.model.TokenIbptInfo;
import administrativo.pluginApi.token.service.TokenIbptService;

import norvotor.ui.util.Alerta;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

public class DefinirTokenController {

    @FXML private Label label_status;
    @FXML private Label label_resultadostatus;
    @FXML private Label label_ultimaatualizacao;
    @FXML private Label label_datadaultimaatualizacao;
    @FXML private Label label_tokenibpt;
    @FXML private TextField txToken;
    @FXML private Button botao_salvar1;

    /**
     * Package-private constructor lets a different service be supplied; the public no-arg
     * constructor builds the default one.
     */
    private final TokenIbptService service;
    private Stage stage;

    public DefinirTokenController() {
        this(new TokenIbptService());
    }

    DefinirTokenController(TokenIbptService service) {
        this.service = service;
    }

    @FXML
    private void initialize() {
        // Stage lookup is queued for later because the button may not be in a scene yet while
        // initialize runs; if it still has no scene or window, stage stays unset and the resize
        // lock is skipped.
        Platform.runLater(() -> {
            if (botao_salvar1.getScene() != null) {
                Window window = botao_salvar1.getScene().getWindow();
                if (window instanceof Stage janela) {
                    stage = janela;
                    stage.setResizable(false);
                }
            }
        });
        // Loading happens before the handler is attached, so the field already shows the stored
        // token when the user can first press save.
        carregarInformacao();
        iniciarEvento();
    }

    private void iniciarEvento() {
        botao_salvar1.setOnAction(e -> salvar());
    }

    private void salvar() {
        try {
            // The service validates and then persists; if validation throws, nothing is saved and
            // neither success alert is shown.
            service.salvar(txToken.getText());
            Alerta.mostrarInfo(stage, "Sucesso na resposta IBPT");
            Alerta.mostrarInfo(stage, "Token salvo com sucesso");
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void carregarInformacao() {
        try {
            TokenIbptInfo info = service.carregarInformacao();
            // Status is the stored integer mapped to display text, e.g. 1 becomes the "updated"
            // status string and unknown values become "Erro nao listado".
            label_resultadostatus.setText(retornoStatus(info.getStatus()));
            txToken.setText(info.getToken());
            label_datadaultimaatualizacao.setText(info.getUltimaAtualizacao());
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    String retornoStatus(int status) {
        return service.retornoStatus(status);
    }
}
