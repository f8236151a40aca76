/*
 * Backs a three-choice dialog. The caller loads the FXML, may pass its Stage, sets every label and
 * button text through configurar, shows the window, and then reads getRespostaSelecionada. Each
 * button handler records one of the three ACAO_ constants and closes the window. The answer starts
 * as ACAO_CANCELAR, so a window closed any other way reads as a cancel.
 */
package obdevia.controller;

import java.util.Objects;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class DialogoDecisaoFiscalController {

    public static final String ACAO_PRIMARIA = "primaria";

    public static final String ACAO_SECUNDARIA = "secundaria";

    public static final String ACAO_CANCELAR = "cancelar";

    @FXML
    private Label lblTitulo;

    @FXML
    private Label lblMensagemPrincipal;

    @FXML
    private Label lblMensagemDetalhe;

    @FXML
    private Button btnPrimario;

    @FXML
    private Button btnSecundario;

    @FXML
    private Button btnCancelar;

    private Stage stage;

    private String respostaSelecionada = ACAO_CANCELAR;

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Must run after FXML injection because it writes to the injected controls. Any null text
     * throws NullPointerException and any blank text throws IllegalArgumentException, each naming
     * the field; the values are stored trimmed.
     */
    public void configurar(
            String titulo,
            String mensagemPrincipal,
            String mensagemDetalhe,
            String textoPrimario,
            String textoSecundario,
            String textoCancelar
    ) {
        lblTitulo.setText(textoObrigatorio(titulo, "titulo"));
        lblMensagemPrincipal.setText(textoObrigatorio(mensagemPrincipal, "mensagem principal"));
        lblMensagemDetalhe.setText(textoObrigatorio(mensagemDetalhe, "mensagem detalhe"));
        btnPrimario.setText(textoObrigatorio(textoPrimario, "texto primario"));
        btnSecundario.setText(textoObrigatorio(textoSecundario, "texto secundario"));
        btnCancelar.setText(textoObrigatorio(textoCancelar, "texto cancelar"));
    }

    public String getRespostaSelecionada() {
        return respostaSelecionada;
    }

    @FXML
    private void selecionarPrimaria() {
        respostaSelecionada = ACAO_PRIMARIA;
        fechar();
    }

    @FXML
    private void selecionarSecundaria() {
        respostaSelecionada = ACAO_SECUNDARIA;
        fechar();
    }

    @FXML
    private void cancelar() {
        respostaSelecionada = ACAO_CANCELAR;
        fechar();
    }

    @FXML
    private void initialize() {
        configurarBotao(btnPrimario);
        configurarBotao(btnSecundario);
        configurarBotao(btnCancelar);
        configurarLabel(lblMensagemPrincipal);
        configurarLabel(lblMensagemDetalhe);
    }

    private void configurarBotao(Button botao) {
        botao.setWrapText(true);
        // Double.NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE, so each button is held at
        // its preferred size while its text wraps.
        botao.setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        botao.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
    }

    private void configurarLabel(Label label) {
        label.setWrapText(true);
        // Lets the label grow to the container width, so wrapped text uses the whole row.
        label.setMaxWidth(Double.MAX_VALUE);
    }

    private String textoObrigatorio(String texto, String campo) {
        String valor = Objects.requireNonNull(texto, campo + " nao informado").trim();
        if (valor.isEmpty()) {
            throw new IllegalArgumentException(campo + " nao informado");
        }
        return valor;
    }

    /**
     * Prefers the Stage given through setStage. Without one, it closes the window that holds the
     * cancel button, and does nothing if that button is not in a scene or its window is not a
     * Stage.
     */
    private void fechar() {
        if (stage != null) {
            stage.close();
            return;
        }
        if (btnCancelar.getScene() != null && btnCancelar.getScene().getWindow() instanceof Stage janela) {
            janela.close();
        }
    }
}
