/*
 * JavaFX controller for a form that loads and saves the income rule's cash-closing number and
 * on/off flag through RegraEntradaDAO. initialize fills the fields from the stored configuration
 * before wiring the save button.
 */
package financeiro.entrada.controller;

import norvotor.ui.util.Alerta;

import financeiro.entrada.dao.RegraEntradaDAO;
import financeiro.entrada.dao.RegraEntradaDTO;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

public class RegraEntradaController {
    @FXML private CheckBox checkHabilitar;
    
    @FXML private Button bSalvar;    
    @FXML private TextField txId;    
    
    private final RegraEntradaDAO dao = new RegraEntradaDAO();
    
    @FXML
    private void initialize() {
        configurar();
                
        // Ações
        bSalvar.setOnAction(e -> salvar());        
    }
    
    private void configurar() {
        try {
            RegraEntradaDTO config = dao.buscarConfiguracao();
            
            txId.setText(String.valueOf(config.getFechamentoCx()));
            checkHabilitar.setSelected(config.isHabilitado());
        } catch (Exception e) {
            // If loading fails, the fields keep their FXML defaults and the error message is shown
            // instead.
            Alerta.mostrarAlerta(null, "Não foi possível carregar a automação", e.getMessage());
        }
    }

    private void salvar() {
        try {
            // Empty or non-numeric text throws NumberFormatException, which is caught below and
            // shown, and nothing is saved.
            int fechamento = Integer.parseInt(txId.getText().trim());
            boolean habilitado = checkHabilitar.isSelected();

            dao.salvarConfiguracao(fechamento, habilitado);
            Alerta.mostrarInfo(null,"Configuração salva com sucesso.");
        } catch (Exception e) {
            Alerta.mostrarAlerta(null,"Configuração não salva",e.getMessage());
        }
    }
 
}
