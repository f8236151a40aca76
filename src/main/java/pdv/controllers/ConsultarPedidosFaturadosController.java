/*
 * Holds the FXML-injected controls of an order lookup window: window buttons, an order number
 * field, a results table and a record count label. initialize attaches no behaviour to them.
 */
package pdv.controllers;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

public class ConsultarPedidosFaturadosController implements Initializable {

    @FXML
    Button btMinimizar;

    @FXML
    Button btFechar;

    @FXML
    TextField tfNumeroPedido;

    @FXML
    TableView tvTabela;

    @FXML
    Label lbNumeroRegistros;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

}
