/*
 * Drives the JavaFX window where the cash amount is typed to open the till or record another cash
 * movement. The field starts at 0,00 and is reformatted by AberturaCaixaService.validarValor each
 * time it loses focus. Enter in the field or the default button sends the text and funcao to
 * AberturaCaixaService.finalizar, which checks the amount, stores it and marks the till open. On
 * success the window closes; on failure the exception message is shown and the window stays open.
 */
package operacional.aberturacx.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.Gaveta;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.JanelaFx;
import norvotor.ui.util.JanelaNaoMinimizavel;
import norvotor.ui.util.Valor;

import core.permissao.Permissao;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.Window;

import operacional.aberturacx.service.AberturaCaixaService;

public class AberturaCaixaController implements JanelaNaoMinimizavel {

    /**
     * Passed unchanged to the service as the status stored with the amount; it stays 0 unless
     * setFuncao is called before submitting.
     */
    private int funcao;

    @FXML
    private TextField txtValoremCaixa;
    @FXML
    private Label lblTitulo;
    @FXML
    private Button btnInformar;

    private Window window;

    AberturaCaixaService service = new AberturaCaixaService();

    private Stage stage;

    @FXML
    private void initialize() {
        // stage and window are only assigned inside this callback, so the Escape shortcut and the
        // window passed to the alert both depend on it having run.
        JanelaFx.quandoDisponivel(txtValoremCaixa, janela -> {
            stage = janela;
            window = stage;
            stage.setResizable(false);
            iniciarAtalhos();
        });
        iniciarCampo();
        iniciarEventos();
        abrirGaveta();
    }

    public void mudarTitulo(String titulo) {
        lblTitulo.setText(titulo);
    }

    public void setFuncao(int funcao) {
        this.funcao = funcao;
    }

    private void iniciarCampo() {
        Valor.campoValor(txtValoremCaixa);
        txtValoremCaixa.setText("0,00");
    }

    private void iniciarEventos() {
        btnInformar.setDefaultButton(true);
        btnInformar.setOnAction(e -> finalizar());
        txtValoremCaixa.setOnAction(e -> finalizar());
        txtValoremCaixa.focusedProperty().addListener((obs, oldV, newV) -> {
            // oldV true means the field has just lost focus, so the text is normalised then rather
            // than on every keystroke.
            if (oldV) {
                validarValor();
            }
        });
    }

    private void iniciarAtalhos() {
        stage.getScene().setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                fechar();
                e.consume();
            }
        });
    }

    private void abrirGaveta() {
        // The drawer is opened on start only when Permissao allows it.
        if (Permissao.isPermGaveta()) {
            Gaveta.abrirGaveta();
        }
    }

    private void finalizar() {
        try {
            service.finalizar(txtValoremCaixa.getText(), funcao);
            fechar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(window, e.getMessage());
        }
    }

    private void validarValor() {
        String retorno = service.validarValor(txtValoremCaixa.getText());
        txtValoremCaixa.setText(retorno);
    }

    private void fechar() {
        JanelaAuxiliar janela = new JanelaAuxiliar();
        String aberturaCaixaJaAberto = "/fxml/operacional/aberturacx/caixaAberto.fxml";
        janela.removerMAP(aberturaCaixaJaAberto);
        Stage stage = (Stage) txtValoremCaixa.getScene().getWindow();
        stage.close();
    }

}
