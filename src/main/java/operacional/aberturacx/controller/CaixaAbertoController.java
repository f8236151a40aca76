/*
 * Backs the JavaFX notice shown when the till is already open, with the read-only status text from
 * OperacionalContext.aberturaDeCaixaStatus. OK, Enter or Escape just close it. The reforço button
 * or F2 first sets reforcoCaixa and then close it, so the caller can read isReforcoCaixa
 * afterwards to decide whether to go on to a cash top-up.
 */
package operacional.aberturacx.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.JanelaFx;
import norvotor.ui.util.JanelaNaoMinimizavel;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import operacional.OperacionalContext;

public class CaixaAbertoController implements JanelaNaoMinimizavel {

    @FXML
    private Parent raizCadastroMenu;

    @FXML
    private TextArea txAberturaCaixa;
    @FXML
    private Button btnReforcoCaixa;
    @FXML
    private Label lblTitulo;
    @FXML
    private Button btnOk;

    /**
     * Starts false and only reforco sets it to true, so a plain close leaves it false.
     */
    private boolean reforcoCaixa;

    @FXML
    private void initialize() {
    	BotoesTemaInvertido.instalar(raizCadastroMenu);
        
        // Once the stage exists, the text area is filled from the shared status and locked against
        // editing and focus traversal.
        JanelaFx.quandoDisponivel(txAberturaCaixa, stage -> {
            stage.setResizable(false);
            txAberturaCaixa.setEditable(false);
            txAberturaCaixa.setFocusTraversable(false);
            txAberturaCaixa.setText(OperacionalContext.aberturaDeCaixaStatus.getInformacao());
            iniciarAtalhos(stage);
        });

        inicializarEvento();
    }

    public boolean isReforcoCaixa() {
        return reforcoCaixa;
    }

    public void setMensagem(String mensagem) {
        txAberturaCaixa.setText(mensagem);
    }

    public void mudarTitulo(String titulo) {
        lblTitulo.setText(titulo);
    }

    private void fechar() {
        JanelaAuxiliar janela = new JanelaAuxiliar();
        janela.removerMAP("/fxml/operacional/aberturacx/caixaAberto.fxml");
        Stage stage = (Stage) txAberturaCaixa.getScene().getWindow();
        stage.close();
    }

    private void inicializarEvento() {
        btnOk.setDefaultButton(true); // ENTER fecha o dialog (equivale ao ESC)
        btnOk.setCancelButton(true); // ESC fecha o dialog

        btnReforcoCaixa.setOnAction(e -> reforco());
        btnOk.setOnAction(e -> fechar());
    }

    private void iniciarAtalhos(Stage stage) {
        // Scene-level handler, so F2 and Escape work whichever control has focus; consuming the
        // event keeps it from reaching other handlers.
        stage.getScene().setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.F2) {
                reforco();
                e.consume();
            } else if (e.getCode() == KeyCode.ESCAPE) {
                fechar();
                e.consume();
            }
        });
    }

    private void reforco() {
        // The flag is set before fechar, so it is already true when the caller checks it after the
        // close.
        reforcoCaixa = true;
        fechar();
    }
}
