/*
 * Controller for the cash payment dialog, where the typed amount is reformatted as currency when
 * the field loses focus. Receiving strips the currency symbol, publishes the amount through
 * SharedDataPagamento's cash value property and closes the window. Cancelling closes the window
 * and fires the cash-cancelled event with true. Escape, Enter and F1 on the background pane map to
 * close, receive and cancel.
 */
package pdv.controllers;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.util.FormatGeral;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import pdv.controllers.listeners.SharedDataPagamento;
import pdv.controllers.listeners.util.Metodos;

public class PagamentoDinheiroController implements Initializable {

    @FXML
    AnchorPane pnBackground;

    @FXML
    Label lb01;

    @FXML
    Label lb02;

    @FXML
    TextField tfValor;

    @FXML
    Button btCancelar;

    @FXML
    Button btReceber;

    @FXML
    Button btFechar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        btReceber.setOnAction(event -> receber());

        btCancelar.setOnAction(event -> cancelar());

        btFechar.setOnAction(event -> fecharJanela(btFechar));

        tfValor.focusedProperty().addListener((obs, oldVal, newVal) -> {

            if (!newVal) {

                Metodos.formatarReal(tfValor);
            }
        });
        // Ao clicar no campo, seleciona todo o texto
        FormatGeral.selecionarTudoAoFocar(tfValor);

        // Keys other than the three listed fall through the switch and do nothing.
        pnBackground.setOnKeyPressed(event -> {

            switch (event.getCode()) {
                case ESCAPE:
                    fecharJanela(btFechar);
                    break;
                case ENTER:
                    receber();
                    break;
                case F1:
                    cancelar();
                    break;
            }

        });
        FormatGeral.focarSelecionando(tfValor);
    }

    private void fecharJanela(Button bt) {

        Stage stage = (Stage) bt.getScene().getWindow();

        stage.close();
    }

    private void receber() {

        // If the stripped text does not parse as a BigDecimal, the constructor throws and
        // fecharJanela is never reached. Funcao's listener adds the amount to the cart, but an
        // amount equal to the previous one is not a change and adds nothing.
        SharedDataPagamento.getInstance().valorDinheiroProperty().set(new BigDecimal(FabioUtil.tirarCifrao(tfValor.getText())));

        fecharJanela(btReceber);
    }

    private void cancelar() {
        
        fecharJanela(btCancelar);
        // The window is closed before the event fires, so listeners run after the dialog is gone.
        SharedDataPagamento.getInstance().triggerEventDinheiroCancelado(true);
    }

}
