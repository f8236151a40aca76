/*
 * Shows a small window where the user enters one new price for every item in the grade. Prices
 * below a cost supplied by the caller are refused. After the user confirms, the price goes to a
 * callback and the window closes. The opener calls setStage and carregar, which fill the shared
 * fields stage, custo and alteracaoPrecoGrade. In the window, Enter in the field moves focus to
 * the button, and Enter or a click on the button runs fazer.
 */
package cadastro.cadastroProduto.controller;

import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.Valor;

import cadastro.cadastroProduto.service.ProdutoMapper;

import java.math.BigDecimal;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Janela para informar o novo preço de todos os itens da grade.
 *
 * <p>O controller recusa preços abaixo do custo informado, pede confirmação e delega a
 * alteração a uma operação recebida em {@link #carregar(BigDecimal, AlteracaoPrecoGrade)}.</p>
 */
public class AlterarPrecoGradeController {

    /**
     * Callback that receives the validated price; if it throws, fazer shows the exception message
     * and leaves the window open so the user can try again.
     */
    @FunctionalInterface
    public interface AlteracaoPrecoGrade {

        /**
         * Recebe o preço validado e executa a alteração da grade.
         */
        void executar(BigDecimal novoPreco) throws Exception;
    }

    @FXML
    private VBox raizAlterarPreco;
    @FXML
    private TextField txValor;
    @FXML
    private Label jLabel1;
    @FXML
    private Button bFazer;

    private Stage stage;
    /**
     * Starts at zero, so until carregar supplies a cost only values below zero are refused.
     */
    private BigDecimal custo = BigDecimal.ZERO;
    /**
     * Can stay null, in which case fazer closes the window without applying anything.
     */
    private AlteracaoPrecoGrade alteracaoPrecoGrade;

    @FXML
    private void initialize() {
        ajustarTamanhoBotao();
        AlraResponsivo.registrarAjustePosterior(raizAlterarPreco, this::ajustarTamanhoBotao);
        txValor.setText("0,00");
        txValor.focusedProperty().addListener((obs, oldValue, focused) -> {
            if (focused) {
                // Selection is deferred until the focus event has finished, so a mouse press that
                // gives focus does not immediately replace the selection with a caret.
                Platform.runLater(txValor::selectAll);
            } else {
                // When the field loses focus, its text is replaced by the parsed value, formatted
                // again, so the field shows the value fazer will read.
                txValor.setText(Valor.formataValor(valorDigitado()));
            }
        });
        // Deferred because during initialize the field is not yet in a shown window and cannot
        // take focus.
        Platform.runLater(txValor::requestFocus);
    }

    /**
     * Min and max equal the preferred size in both directions, so the layout can neither stretch
     * nor squeeze the button.
     */
    private void ajustarTamanhoBotao() {
        bFazer.setMinHeight(Region.USE_PREF_SIZE);
        bFazer.setMaxHeight(Region.USE_PREF_SIZE);
        bFazer.setMinWidth(Region.USE_PREF_SIZE);
        bFazer.setMaxWidth(Region.USE_PREF_SIZE);
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void carregar(BigDecimal custo, AlteracaoPrecoGrade alteracaoPrecoGrade) {
        // A null cost counts as zero, so any non-negative price passes the check in fazer.
        this.custo = custo == null ? BigDecimal.ZERO : custo;
        this.alteracaoPrecoGrade = alteracaoPrecoGrade;
    }

    @FXML
    private void txValorKeyPressed(KeyEvent evt) {
        if (evt.getCode() == KeyCode.ENTER) {
            // Enter does not submit from the field; moving focus away fires the focus listener,
            // which reformats the text first.
            bFazer.requestFocus();
            evt.consume();
        }
    }

    @FXML
    private void bFazerActionPerformed() {
        fazer();
    }

    @FXML
    private void bFazerKeyPressed(KeyEvent evt) {
        if (evt.getCode() == KeyCode.ENTER) {
            fazer();
            evt.consume();
        }
    }

    /**
     * The cost check, the confirmation and the callback run in that order, and each step can stop
     * the ones after it. The comparison lets an equal value through: with cost 10,00, a price of
     * 10,00 gives compareTo 0 and passes, while 9,99 gives -1 and is refused.
     */
    private void fazer() {
        BigDecimal valor = valorDigitado();
        if (valor.compareTo(custo) < 0) {
            Alerta.mostrarAlerta(janelaAtual(), "Preço deve ser maior que o custo dos itens");
            txValor.requestFocus();
            return;
        }
        // If the user declines, the window stays open with the typed value kept.
        if (!Alerta.confirmar(janelaAtual(), "Deseja alterar o preço de todos os itens da grade?")) {
            return;
        }
        try {
            if (alteracaoPrecoGrade != null) {
                alteracaoPrecoGrade.executar(valor);
            }
            // Reached only when the callback returns normally, so a failed change never closes the
            // window.
            fechar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(janelaAtual(), e.getMessage());
        }
    }

    private BigDecimal valorDigitado() {
        // Reads the current text on every call, so the value is never cached between calls.
        return ProdutoMapper.retornarValor(txValor.getText());
    }

    private void fechar() {
        if (stage != null) {
            stage.close();
        }
    }

    /**
     * Returns the stage if one was set, otherwise the window holding the button; it returns null
     * while the button is not in a scene.
     */
    private Window janelaAtual() {
        if (stage != null) {
            return stage;
        }
        if (bFazer != null && bFazer.getScene() != null) {
            return bFazer.getScene().getWindow();
        }
        return null;
    }
}
