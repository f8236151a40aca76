/*
 * Runs a JavaFX dialog that records a bank or cheque payment toward an amount still owed. The
 * caller loads the view and then calls init with the owed amount and the window to return to; init
 * fills the value, today's date and the bank list, and wires Enter navigation between the fields.
 * receber checks the inputs and stores a filled PagarBancoRetorno, and cancelar stores a cancelled
 * one. Both then go through fechar, which closes the stage, releases the PDV flow and reactivates
 * the window named by retorno. Escape calls fechar directly, so getResultado stays null unless a
 * result was stored earlier.
 */
package pdv.pagarBanco.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import core.pdv.pagamento.PagarBancoRetorno;

import fiscal.squemas.tipo_pagamento.Banco;
import fiscal.squemas.tipo_pagamento.SquemaPg;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import pdv.PdvContext;

public class PagarBancoController {

    
    @FXML
    private TextField txValor;
    @FXML
    private ComboBox<String> txBanco;
    @FXML
    private TextField txNCheque;
    @FXML
    private DatePicker txData;
    @FXML
    private Button jButton2;
    @FXML
    private Button bReceber;


    // Propriedades
    private BigDecimal faltaReceber;
    /**
     * Defaults to PDV so that fechar has a window to reactivate even if init never ran or was
     * given null.
     */
    private PdvContext.Retorno retorno = PdvContext.Retorno.PDV;

    private Stage stage;

    private PagarBancoRetorno resultado;

    @FXML
    public void initialize() {
        Platform.runLater(() -> {
            // Deferred with runLater because the scene and window are attached only after FXML
            // loading; until this runs, stage is null and fechar skips the close.
            stage = (Stage) txValor.getScene().getWindow();
            atalhos();
        });
        iniciarEventos();
    }

    public PagarBancoRetorno getResultado() {
        return resultado;
    }

    private void inicarCampos() {
        FormatGeral.selecionarTudoAoFocar(txValor, txNCheque);

        // On focus loss the text is reformatted as money; unparseable text clears the field, and
        // receber then rejects the empty field with "Informe o valor."
        txValor.focusedProperty().addListener((obs, oldV, newV) -> {
            if (!newV) {
                try {
                    BigDecimal valor = FormatGeral.parseDinheiro(txValor.getText());
                    txValor.setText(FormatGeral.formatoDinheiro(valor));
                } catch (Exception e) {
                    txValor.setText("");
                }
            }
        });

        txValor.setOnMouseClicked(e -> txValor.selectAll());
        txNCheque.setOnMouseClicked(e -> txNCheque.selectAll());

        // Enter moves focus from the value to the bank, then to the cheque number, then to the
        // receive button.
        txValor.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                txBanco.requestFocus();
            }
        });

        txBanco.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                txNCheque.requestFocus();
            }
        });

        txNCheque.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                bReceber.requestFocus();
            }
        });
    }

    private void iniciarEventos() {
        jButton2.setOnAction(e -> cancelar());
        bReceber.setOnAction(e -> receber());
    }

    private void carregar() {
        txBanco.getItems().clear();

        SquemaPg squemaCartao = PdvContext.getSquemaCartao();

        try {
            // SquemaPg::consultarBancos is passed as a BancoLoader and is used only when no card
            // scheme is loaded; any failure is rethrown unchecked, so it escapes from init.
            txBanco.getItems().addAll(nomesBancos(squemaCartao, SquemaPg::consultarBancos));
            txBanco.getSelectionModel().selectFirst();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Prefers the loaded scheme's bank list and calls the loader only when the scheme is null, so
     * tests can pass a fake loader; order and duplicates are kept.
     */
    static List<String> nomesBancos(SquemaPg squemaCartao, BancoLoader bancoLoader) throws Exception {
        List<Banco> bancos = squemaCartao == null ? bancoLoader.carregar() : squemaCartao.getBanco();
        return bancos.stream()
                .map(Banco::getNomeBanco)
                .toList();
    }

    public void init(BigDecimal valor, PdvContext.Retorno retorno) {
        this.faltaReceber = valor;
        this.retorno = retorno == null ? PdvContext.Retorno.PDV : retorno;

        txValor.setText(FormatGeral.formatoDinheiro(valor));
        txData.setValue(LocalDate.now());

        inicarCampos();
        carregar();

        if (!txBanco.getItems().isEmpty()) {
            txBanco.getSelectionModel().selectFirst();
        }

        FormatGeral.focarSelecionando(txValor);
    }

    private void atalhos() {
        // Replaces the scene's single key handler: Escape closes without storing a result, F1
        // cancels, F10 focuses receive, and only Ctrl+Enter receives.
        txValor.getScene().setOnKeyPressed(event -> {
            switch (event.getCode()) {
                case ESCAPE -> fechar();
                case F1 -> cancelar();
                case F10 -> bReceber.requestFocus();
                case ENTER -> {
                    if (event.isControlDown()) {
                        receber();
                    }
                }
                default -> {
                    // Nenhuma ação especial para esta tecla.
                }
            }
        });
    }

    private void receber() {
        try {
            if (txValor.getText() == null || txValor.getText().trim().isEmpty()) {
                Alerta.mostrarAlerta(stage, "Informe o valor.");
                FormatGeral.focarSelecionando(txValor);
                return;
            }

            BigDecimal valorBanco = FormatGeral.parseDinheiro(txValor.getText());
            if (valorBanco.compareTo(BigDecimal.ZERO) <= 0) {
                Alerta.mostrarAlerta(stage, "Informe o valor.");
                FormatGeral.focarSelecionando(txValor);
                return;
            }

            // Both amounts are rounded HALF_UP to cents before comparing: an owed 10.005 becomes
            // 10.01, so an entry of 10.01 passes and 10.02 is refused.
            BigDecimal falta = new BigDecimal(faltaReceber.toString()).setScale(2, RoundingMode.HALF_UP);
            valorBanco = valorBanco.setScale(2, RoundingMode.HALF_UP);

            if (valorBanco.compareTo(falta) > 0) {
                Alerta.mostrarAlerta(stage, "Valor maior que o permitido.");
                return;
            }

            if (txBanco.getValue() == null) {
                Alerta.mostrarAlerta(stage, "Selecione o banco.");
                txBanco.requestFocus();
                return;
            }

            if (txData.getValue() == null) {
                Alerta.mostrarAlerta(stage, "Informe a data.");
                txData.requestFocus();
                return;
            }

            PagarBancoRetorno ret = new PagarBancoRetorno();
            ret.setValor(valorBanco);
            ret.setBanco(txBanco.getValue());
            // The cheque number field is stored as the observation.
            ret.setObservacao(txNCheque.getText());
            ret.setData(txData.getValue());
            ret.setCancelado(false);
            resultado = ret;

            fechar();

        } catch (Exception e) {
            // A parse failure, or a null owed amount from a missing init call, ends up here
            // instead of closing the dialog.
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Erro ao processar valor.");
        }
    }

    private void cancelar() {
        PagarBancoRetorno ret = new PagarBancoRetorno();
        ret.setCancelado(true);
        resultado = ret;

        fechar();
    }

    private void fechar() {
        if (stage != null) {
            stage.close();
        }
        PdvContext.liberarFluxo();
        PdvContext.reativarJanela(retorno);
    }

    @FunctionalInterface
    interface BancoLoader {
        List<Banco> carregar() throws Exception;
    }
}
