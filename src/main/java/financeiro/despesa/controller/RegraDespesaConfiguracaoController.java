/*
 * Edits one stored expense setting: a rule number from 1 to 3 plus a group and a subgroup text.
 * Loading reads all three from ConfiguracaoDespesaService. Rule values 2 and 3 select their radio
 * buttons, and any other value selects the first. Saving, by click or by Enter on the button,
 * sends the choice back, confirms it and closes the window. If the service throws, its message is
 * shown and the window stays open.
 */
package financeiro.despesa.controller;

import norvotor.ui.util.Alerta;

import financeiro.despesa.dao.FuncaoRegraDespesa;
import financeiro.despesa.service.ConfiguracaoDespesaService;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

public class RegraDespesaConfiguracaoController {

    @FXML
    private Button btSalvar;

    @FXML
    private ToggleGroup buttonGroup1;

    @FXML
    private RadioButton jRadioButton1;

    @FXML
    private RadioButton jRadioButton2;

    @FXML
    private RadioButton jRadioButton3;

    @FXML
    private TextField txGrupo;

    @FXML
    private TextField txSubGrupo;

    private final ConfiguracaoDespesaService service = new ConfiguracaoDespesaService();

    @FXML
    public void initialize() {
        carregar();
        btSalvar.setOnAction(event -> salvar());
        // Enter on the focused save button is handled here and consumed, so the key press goes no
        // further.
        btSalvar.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                salvar();
                event.consume();
            }
        });
    }

    private void carregar() {
        FuncaoRegraDespesa.ConfiguracaoRegraDespesa configuracao = service.retornarRegra();
        switch (configuracao.getRegra()) {
            case 2 -> jRadioButton2.setSelected(true);
            case 3 -> jRadioButton3.setSelected(true);
            default -> jRadioButton1.setSelected(true);
        }
        txGrupo.setText(configuracao.getGrupo());
        txSubGrupo.setText(configuracao.getSubGrupo());
    }

    private void salvar() {
        try {
            service.salvarRegra(regraSelecionada(), txGrupo.getText(), txSubGrupo.getText());
            Alerta.mostrarInfo(owner(), "Configuração salva");
            fechar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), e.getMessage());
        }
    }

    /**
     * Depends on the three radio buttons belonging to buttonGroup1. Anything other than the first
     * or second button being selected, including no selection, yields 3.
     */
    private int regraSelecionada() {
        if (buttonGroup1.getSelectedToggle() == jRadioButton1) {
            return 1;
        }
        if (buttonGroup1.getSelectedToggle() == jRadioButton2) {
            return 2;
        }
        return 3;
    }

    private void fechar() {
        Window window = owner();
        // Closes only when the owner is a Stage. A null owner leaves the window open.
        if (window instanceof Stage stage) {
            stage.close();
        }
    }

    /**
     * Returns null before the button is placed in a scene. Alerts then get no owner.
     */
    private Window owner() {
        return btSalvar != null && btSalvar.getScene() != null ? btSalvar.getScene().getWindow() : null;
    }
}
