/*
 * Edits the two stored installment limits, for card and post-paid, through a small JavaFX form.
 * initialize wires the fields and the button, then loads the current values from
 * ParcelamentoConfiguracaoService into the fields. Save reads both fields and hands them back to
 * the same service, which checks the range before writing. Errors from either path are caught here
 * and shown as alerts.
 */
package ajuste.parcelamento.controller;

import ajuste.layout.service.BotoesTemaInvertido;
import ajuste.parcelamento.model.ParcelamentoConfiguracao;
import ajuste.parcelamento.service.ParcelamentoConfiguracaoService;

import norvotor.ui.util.Alerta;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.stage.Stage;
import javafx.stage.Window;

public class ParcelamentoConfiguracaoController {

    @FXML private Parent raiz;

    @FXML private TextField txMaximoCartao;
    @FXML private TextField txMaximoPospago;
    @FXML private Button bSalvar;

    private final ParcelamentoConfiguracaoService service = new ParcelamentoConfiguracaoService();
    private Stage stage;

    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(raiz);
        limitarNumeros(txMaximoCartao);
        limitarNumeros(txMaximoPospago);
        bSalvar.setOnAction(e -> salvar());
        // The scene and window may not be attached yet while initialize runs, so the owner Stage
        // is looked up on a later pulse. carregar below runs before that, while stage is still
        // null.
        Platform.runLater(() -> {
            if (raiz.getScene() != null) {
                Window owner = raiz.getScene().getWindow();
                if (owner instanceof Stage s) stage = s;
            }
        });
        carregar();
    }

    private void carregar() {
        try {
            ParcelamentoConfiguracao configuracao = service.carregar();
            txMaximoCartao.setText(Integer.toString(configuracao.maximoCartao()));
            txMaximoPospago.setText(Integer.toString(configuracao.maximoPospago()));
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Não foi possível carregar a configuração de parcelamento.\n" + e.getMessage());
        }
    }

    private void salvar() {
        try {
            // An empty field throws here, before the service is called. A value such as "0" or
            // "75" passes the field filter but fails the service's 1 to 60 check, and either
            // message reaches the catch.
            int maximoCartao = lerInteiro(txMaximoCartao, "cartão");
            int maximoPospago = lerInteiro(txMaximoPospago, "pós-pago");
            service.salvar(maximoCartao, maximoPospago);
            Alerta.mostrarInfo(stage,
                "Configuração salva. As novas quantidades serão usadas ao abrir novamente "
                + "as telas de cartão e pós-pago.");
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private int lerInteiro(TextField campo, String tipo) {
        String texto = campo.getText() == null ? "" : campo.getText().trim();
        if (texto.isEmpty()) {
            throw new IllegalArgumentException("Informe o máximo de parcelas do " + tipo + ".");
        }
        return Integer.parseInt(texto);
    }

    private void limitarNumeros(TextField campo) {
        // Any edit whose resulting text is not zero to two digits is dropped, so a letter or a
        // third digit never lands. Empty text stays allowed so the field can be cleared.
        campo.setTextFormatter(new TextFormatter<>(alteracao ->
            alteracao.getControlNewText().matches("\\d{0,2}") ? alteracao : null));
    }
}
