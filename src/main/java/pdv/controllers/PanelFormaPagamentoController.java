/*
 * Controller for the payment panel's buttons. Each button opens a modal window loaded from an FXML
 * path, owned by the panel's window when the panel is attached to a scene. Cash is offered only
 * when the shared cart total is above zero, and finalising first checks that nothing remains to be
 * received. Payment windows are shown undecorated, while the order lookup window keeps normal
 * decorations.
 */
package pdv.controllers;

import java.io.IOException;
import java.math.BigDecimal;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class PanelFormaPagamentoController {

    @FXML
    private Button btFinalizar;
    @FXML
    private Button btConsultaPedido;
    @FXML
    private Button btDinheiro;
    @FXML
    private Button btBanco;
    @FXML
    private Button btCartao;

    @FXML
    private void initialize() {

        btFinalizar.setOnAction(event -> finalizarVenda());

        btConsultaPedido.setOnAction(event -> abrirJanela("/fxml/pdv/ConsultarPedidosFaturados.fxml", false));

        btDinheiro.setOnAction(event -> pagamentoDinheiro());

        btBanco.setOnAction(event -> pagamentoBanco());

        btCartao.setOnAction(event -> pagamentoCartao());

    }

    private void finalizarVenda() {

        if (!faltaAReceber()) {
            return;
        }

    }

    private void pagamentoDinheiro() {

        // A compareTo result of 1 means the total is strictly above zero, so a zero-value cart
        // opens nothing.
        if (Funcao.carrinho.getValorTotal().compareTo(BigDecimal.ZERO) == 1) {

            abrirJanela("/fxml/pdv/PagamentoDinheiro.fxml", true);

        }
    }

    private void pagamentoCartao() {
        abrirJanela("/fxml/pdv/Cartao.fxml", true);

    }

    private void pagamentoBanco() {

        abrirJanela("/fxml/pdv/TransferenciaBancaria.fxml", true);
    }

    /**
     * showAndWait blocks until the new window closes, and APPLICATION_MODAL keeps input away from
     * other windows in the meantime. A failed FXML load is printed and no window opens.
     */
    private void abrirJanela(String path, boolean janelaPagamento) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(path));
            Parent parent = loader.load();

            // Without a scene there is no owner, and the window is still shown, just unowned.
            Window mainWindow = (btFinalizar.getScene() != null) ? btFinalizar.getScene().getWindow() : null;
            Stage stage = new Stage();

            stage.setScene(new Scene(parent));
            if (mainWindow != null) {
                stage.initOwner(mainWindow);
            }
            stage.initModality(Modality.APPLICATION_MODAL);

            if (janelaPagamento) {
                stage.initStyle(StageStyle.UNDECORATED);
            }

            stage.showAndWait();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true only when the total is positive and nothing is left to receive. A total of 50
     * with 20 outstanding shows the alert and returns false, and a total of 0 returns false
     * without an alert.
     */
    private boolean faltaAReceber() {

        if (Funcao.carrinho.getValorTotal().compareTo(BigDecimal.ZERO) == 1) {

            if (Funcao.carrinho.getFaltaReceber().compareTo(BigDecimal.ZERO) == 1) {

                openAlert("Ainda falta receber");
                return false;
            }
            return true;
        }

        return false;
    }

    private void openAlert(String msg) {

        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Informativo");
        alert.setHeaderText(null);
        alert.setContentText(msg);
        alert.showAndWait();
    }

}
