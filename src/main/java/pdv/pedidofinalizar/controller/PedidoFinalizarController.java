/*
 * Backs a small window that shows an order number and has two buttons; each button runs an
 * optional callback supplied by the caller and then closes the window. The caller sets the order
 * with setPedido and the callbacks with the setters before the user clicks. A callback left null
 * is skipped, and the window still closes.
 */
package pdv.pedidofinalizar.controller;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class PedidoFinalizarController {

    @FXML
    private Label lblPedido;

    @FXML
    private Button bReceber;

    @FXML
    private Button bFinalizar;

    private Integer numeroPedido;

    /**
     * Runs on the JavaFX thread from the button handler, before the window closes.
     */
    private Runnable onReceber;
    private Runnable onFinalizar;

    @FXML
    private void initialize() {
        inicializarEvento();
    }

    public void setPedido(Integer npedido) {
        this.numeroPedido = npedido;
        lblPedido.setText("PEDIDO: " + npedido);
    }

    public void setOnReceber(Runnable onReceber) {
        this.onReceber = onReceber;
    }

    public void setOnFinalizar(Runnable onFinalizar) {
        this.onFinalizar = onFinalizar;
    }

    private void inicializarEvento() {
        bFinalizar.setOnAction(e -> finalizar());
        bReceber.setOnAction(e -> receber());
    }

    private void finalizar() {

        if (onFinalizar != null) {
            onFinalizar.run();
        }

        fecharJanela();
    }

    private void receber() {

        if (onReceber != null) {
            onReceber.run();
        }

        fecharJanela();
    }

    private void fecharJanela() {
        Stage stage = (Stage) bFinalizar.getScene().getWindow();
        stage.close();
    }

}
