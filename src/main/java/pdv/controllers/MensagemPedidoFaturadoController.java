/*
 * Controller for a message window whose close and OK buttons are injected from FXML; initialize
 * attaches no handlers.
 */
package pdv.controllers;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;

public class MensagemPedidoFaturadoController implements Initializable {

    @FXML
    Button btFechar;

    @FXML
    Button btOK;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

}
