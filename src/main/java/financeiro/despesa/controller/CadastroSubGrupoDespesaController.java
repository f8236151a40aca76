/*
 * Drives a form that creates or edits an expense subgroup. initialize fills the group combo from
 * the service and wires the save button, and setDados can preload an id, name and group for
 * editing. Saving maps the chosen group name back to its id through the map loaded at startup,
 * hands everything to the service, reports the outcome and closes the window on success.
 */
package financeiro.despesa.controller;

import norvotor.ui.util.Alerta;

import financeiro.despesa.service.ConfiguracaoDespesaService;

import java.util.LinkedHashMap;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Cadastro de subgrupo.
 */
public class CadastroSubGrupoDespesaController {
    @FXML private Button btSalvar;
    @FXML private ComboBox<String> cbGrupo;
    @FXML private TextField txSubGrupo;

    private final ConfiguracaoDespesaService service = new ConfiguracaoDespesaService();
    /**
     * Group names mapped to ids, in the order the service returned them; the combo holds only
     * these keys, and salvar turns the selected name back into an id here.
     */
    private LinkedHashMap<String, Integer> grupos = new LinkedHashMap<>();
    /**
     * Stays 0 unless setDados supplies an id; it is passed to the service unchanged.
     */
    private int idSubGrupo;
    private String grupoInicial = "";
    private String subGrupoInicial = "";

    @FXML
    public void initialize() {
        carregarGrupos();
        btSalvar.setOnAction(event -> salvar());
    }

    public void setDados(int idSubGrupo, String subGrupo, String grupo) {
        this.idSubGrupo = idSubGrupo;
        this.subGrupoInicial = subGrupo == null ? "" : subGrupo;
        this.grupoInicial = grupo == null ? "" : grupo;
        aplicarDados();
    }

    private void carregarGrupos() {
        grupos = service.carregarGrupoDespesa();
        cbGrupo.getItems().setAll(grupos.keySet());
        cbGrupo.getSelectionModel().selectFirst();
        aplicarDados();
    }

    /**
     * The null checks let this run whether setDados comes before or after the controls exist; a
     * blank group keeps the first group that carregarGrupos selected.
     */
    private void aplicarDados() {
        if (txSubGrupo != null) txSubGrupo.setText(subGrupoInicial);
        if (cbGrupo != null && !grupoInicial.isBlank()) cbGrupo.getSelectionModel().select(grupoInicial);
    }

    private void salvar() {
        try {
            String grupo = cbGrupo.getValue();
            Integer idGrupo = grupos.get(grupo);
            // A name missing from the map, such as when nothing is selected, falls back to group
            // id 1.
            service.salvarSubGrupo(idSubGrupo, txSubGrupo.getText(), idGrupo == null ? 1 : idGrupo);
            Alerta.mostrarInfo(owner(), "Subgrupo salvo com sucesso!");
            fechar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), e.getMessage());
        }
    }

    private void fechar() {
        Window window = owner();
        if (window instanceof Stage stage) stage.close();
    }

    private Window owner() {
        return btSalvar != null && btSalvar.getScene() != null ? btSalvar.getScene().getWindow() : null;
    }
}
