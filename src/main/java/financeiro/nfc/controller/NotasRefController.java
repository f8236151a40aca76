/*
 * Collects one 44-digit access key and hands it to the caller as a referenced-note row.
 * inicializar sets the item number and the callback; add checks the key, passes the item number,
 * the fixed label "NF-e /NFC-e" and the key to the callback, then closes the window.
 */
package financeiro.nfc.controller;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.util.Alerta;

import java.util.List;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.Window;

public class NotasRefController {

    @FXML
    private TextField txChave;
    @FXML
    private Label jLabel1;
    @FXML
    private Button jButton1;

    private Consumer<List<String>> aoAdicionar;
    /**
     * Item number sent with the key; inicializar raises values below 1 to 1, e.g. 0 becomes 1.
     */
    private int proximoItem = 1;

    @FXML
    private void initialize() {
        jButton1.setOnAction(e -> add());
        jButton1.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                add();
            }
        });
        txChave.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                jButton1.requestFocus();
            }
        });
        // Gaining focus selects all the text; losing it replaces the text with its soNumeros
        // result.
        txChave.focusedProperty().addListener((obs, antigo, focado) -> {
            if (focado) {
                txChave.selectAll();
            } else {
                txChave.setText(FabioUtil.soNumeros(txChave.getText()));
            }
        });
    }

    public void inicializar(int proximoItem, Consumer<List<String>> aoAdicionar) {
        this.proximoItem = proximoItem < 1 ? 1 : proximoItem;
        this.aoAdicionar = aoAdicionar;
        txChave.requestFocus();
    }

    private void add() {
        String chave = FabioUtil.soNumeros(txChave.getText()).trim();
        txChave.setText(chave);

        // Only exactly 44 characters are accepted, and any other length shows an alert and keeps
        // the window open. Without a callback the window still closes.
        if (chave.length() == 44) {
            if (aoAdicionar != null) {
                aoAdicionar.accept(List.of(String.valueOf(proximoItem), "NF-e /NFC-e", chave));
            }
            fechar();
        } else {
            Alerta.mostrarAlerta(owner(), "Atenção", "A chave deve conter 44 dígitos");
            txChave.requestFocus();
        }
    }

    private void fechar() {
        Window window = owner();
        // Closes only when the field's window is a Stage.
        if (window instanceof Stage stage) {
            stage.close();
        }
    }

    private Window owner() {
        if (txChave != null && txChave.getScene() != null) {
            return txChave.getScene().getWindow();
        }
        return null;
    }
}
