/*
 * Handles the bank-transfer payment dialog: the close button shuts its window, and the amount
 * field is reformatted by Metodos.formatarReal each time it loses focus.
 */
package pdv.controllers;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import pdv.controllers.listeners.util.Metodos;

public class TransferenciaBancariaController implements Initializable {

    @FXML
    Button btFechar;
    @FXML
    TextField tfValor;
    @FXML
    ComboBox cbBanco;
    @FXML
    TextField tfObservacao;
    @FXML
    DatePicker dtTransferencia;
    @FXML
    Button btCancelar;
    @FXML
    Button btReceber;    

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        btFechar.setOnAction(event -> fecharJanela(btFechar));
        
        // Formata o valor ao sair do campo
        tfValor.focusedProperty().addListener((obs, oldVal, newVal) -> {
            // newVal is the new focus state, so false means focus has just left the field.
            if (newVal == false) {
                Metodos.formatarReal(tfValor);
            }
        });
    }

    private void fecharJanela(Button bt) {
        // The window is found through the button's scene, so the button must be shown inside a
        // Stage when clicked.
        Stage stage = (Stage) bt.getScene().getWindow();
        stage.close();
    }

}
