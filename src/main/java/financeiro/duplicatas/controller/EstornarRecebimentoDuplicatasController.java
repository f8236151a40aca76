/*
 * Controller of the form that asks why a receipt is being reversed. The caller passes the window
 * with setStage and the warning text with init, shows the window, and then reads
 * getMotivoConfirmado. That value is a trimmed reason of at least 5 characters after confirmar, or
 * null after cancelar or if the window closed in any other way.
 */
package financeiro.duplicatas.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import financeiro.ui.BotoesFinanceiros;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextFormatter;
import javafx.stage.Stage;

public final class EstornarRecebimentoDuplicatasController {

    @FXML private Parent raizDuplicatas;
    @FXML private Label aviso;
    @FXML private TextArea motivo;
    @FXML private Button confirmar;
    @FXML private Button cancelar;

    private Stage stage;

    private String motivoConfirmado;

    @FXML private void initialize() {

        BotoesTemaInvertido.instalar(raizDuplicatas);

        // Rejects any edit, typed or pasted, whose resulting text would exceed 500 characters, and
        // leaves the field unchanged.
        motivo.setTextFormatter(
                new TextFormatter<>(
                        change -> change.getControlNewText().length() <= 500
                                ? change
                                : null
                )
        );

        // Confirm stays disabled until the trimmed text reaches 5 characters; for example, "  abc
        // " trims to 3 and keeps it disabled.
        confirmar.disableProperty().bind(
                Bindings.createBooleanBinding(
                        () -> motivo.getText().trim().length() < 5,
                        motivo.textProperty()
                )
        );

        BotoesFinanceiros.ajustarLargura(
                confirmar,
                cancelar
        );
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void init(String textoAviso) {
        aviso.setText(textoAviso);
    }

    public String getMotivoConfirmado() {
        return motivoConfirmado;
    }

    @FXML private void confirmar() {

        // Repeats the binding's 5-character check, so motivoConfirmado never holds a shorter
        // reason.
        if (motivo.getText().trim().length() < 5) {
            return;
        }

        motivoConfirmado = motivo.getText().trim();
        fechar();
    }

    @FXML private void cancelar() {
        motivoConfirmado = null;
        fechar();
    }

    /**
     * Before setStage the result is still recorded, but the window is not closed.
     */
    private void fechar() {
        if (stage != null) {
            stage.close();
        }
    }
}
