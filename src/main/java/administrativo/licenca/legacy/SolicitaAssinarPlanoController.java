/*
 * FXML controller for the plan subscription screen; it wires `btPlanos` to open the plans web page
 * in the browser through `FabioUtil`. If that fails, the error message is shown in an alert owned
 * by the button's window.
 */
package administrativo.licenca.legacy;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.util.Alerta;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.stage.Stage;

public class SolicitaAssinarPlanoController
{

    /**
     * Address opened when `btPlanos` is clicked.
     */
    private static final String URL_PLANOS = "https://www.nortesoftware.example/#planos";

    @FXML
    private Button btPlanos;

    @FXML
    private void initialize()
    {
        btPlanos.setOnAction(event -> abrirPlanos());
    }

    private void abrirPlanos()
    {
        try
        {
            FabioUtil.abrirSite(URL_PLANOS);
        }
        catch (Exception e)
        {
            Alerta.mostrarAlerta(getStageAtual(), e.getMessage());
        }
    }

    private Stage getStageAtual()
    {
        // Returns null when the button is not yet in a scene or its window is not a `Stage`; the
        // alert then has no owner.
        return btPlanos != null
                && btPlanos.getScene() != null
                && btPlanos.getScene().getWindow() instanceof Stage stage
                ? stage
                : null;
    }
}
