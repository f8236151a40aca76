/*
 * JavaFX controller for the plan-subscription window. Confirming sends the chosen day and the
 * current license validity date from AdministrativoContext to the service, and closes the window
 * only if that call succeeds. On failure an alert shows the error and the window stays open. The
 * stage is captured after initialize, made non-resizable, and getStageAtual falls back to the
 * button's scene when the capture has not happened yet.
 */
package administrativo.admlicenca.controller;

import administrativo.AdministrativoContext;
import administrativo.admlicenca.service.AdmLicencaService;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.stage.Stage;
import javafx.stage.Window;

public class AssinaturaPlanoController {
    @FXML private RadioButton r5;
    @FXML private RadioButton r10;
    @FXML private RadioButton r15;
    @FXML private RadioButton r20;
    @FXML private RadioButton r25;
    @FXML private Button btnconfirmar;

    private final AdmLicencaService service = new AdmLicencaService();
    private Stage stage;

    @FXML
    private void initialize() {
        Platform.runLater(() -> {
            if (btnconfirmar.getScene() != null) {
                Window window = btnconfirmar.getScene().getWindow();
                if (window instanceof Stage janela) {
                    stage = janela;
                    stage.setResizable(false);
                }
            }
        });
        btnconfirmar.setOnAction(e -> confirmar());
    }

    private void confirmar() {
        try {
            // If this call throws, fecharJanelaAtual is skipped and the service message appears in
            // the alert.
            service.assinarPlano(diaSelecionado(), AdministrativoContext.infDataValidacao);
            fecharJanelaAtual();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Erro ao assinar plano:\n" + e.getMessage());
        }
    }

    /**
     * Checks 10, 15, 20 and 25 in that order and returns the first one selected; when none of
     * those is selected, including when r5 is chosen, the result is 5.
     */
    int diaSelecionado() {
        if (r10.isSelected()) return 10;
        if (r15.isSelected()) return 15;
        if (r20.isSelected()) return 20;
        if (r25.isSelected()) return 25;
        return 5;
    }

    private void fecharJanelaAtual() {
        Stage janela = getStageAtual();
        if (janela != null) {
            janela.close();
            JanelaAuxiliar.removerRegistro(janela);
        }
    }

    private Stage getStageAtual() {
        if (stage != null) {
            return stage;
        }
        if (btnconfirmar != null && btnconfirmar.getScene() != null && btnconfirmar.getScene().getWindow() instanceof Stage janela) {
            return janela;
        }
        return null;
    }
}
