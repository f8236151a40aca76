/*
 * Shows the expense descriptions of one subgroup, chosen through two cascading combos: picking a
 * group reloads its subgroups, and picking a subgroup reloads the table. Loading runs as a chain,
 * carregarGrupos then carregarSubGrupos then carregar, and the carregando flag mutes combo events
 * while items are replaced in code, so each step runs once. New, edit and delete actions, from the
 * button or the table's context menu, go through the service and then reload the table, and
 * failures appear as alerts on the table's window.
 */
package financeiro.despesa.controller;

import norvotor.ui.util.Alerta;

import financeiro.despesa.model.DescricaoDespesaItem;
import financeiro.despesa.service.ConfiguracaoDespesaService;

import java.util.LinkedHashMap;
import java.util.List;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.stage.Window;

/**
 * Tela de categorias de despesa.
 */
public class DespesaCategoriaController {
    @FXML private Button btNovo;
    @FXML private ComboBox<String> cbGrupo;
    @FXML private ComboBox<String> cbSubGrupo;
    @FXML private TableColumn<DescricaoDespesaItem, String> colunaDespesa;
    @FXML private MenuItem jAlterar;
    @FXML private MenuItem jDeletar;
    @FXML private MenuItem jNovo;
    @FXML private ContextMenu jPopupMenu1;
    @FXML private TableView<DescricaoDespesaItem> tabela;

    private final ConfiguracaoDespesaService service = new ConfiguracaoDespesaService();
    private final ObservableList<DescricaoDespesaItem> despesas = FXCollections.observableArrayList();
    /**
     * Name-to-id maps behind the two combos; the combos hold only names, so ids are looked up here
     * from the selected text. subGrupos is replaced on each group change.
     */
    private LinkedHashMap<String, Integer> grupos = new LinkedHashMap<>();
    private LinkedHashMap<String, Integer> subGrupos = new LinkedHashMap<>();
    /**
     * True while combo items are being replaced, so the onAction handlers ignore the events that
     * setAll and selectFirst may fire.
     */
    private boolean carregando;

    @FXML
    public void initialize() {
        colunaDespesa.setCellValueFactory(data -> new ReadOnlyStringWrapper(data.getValue().getDescricao()));
        tabela.setItems(despesas);
        configurarTabela();
        inicializarEventos();
        carregarGrupos();
    }

    private void configurarTabela() {
        tabela.setContextMenu(jPopupMenu1);
        // Right-clicking a filled row selects it first, so the context-menu actions apply to the
        // row under the cursor and not to an earlier selection; empty rows are ignored.
        tabela.setRowFactory(tv -> {
            TableRow<DescricaoDespesaItem> row = new TableRow<>();
            row.setOnMousePressed(event -> {
                if (event.getButton() == MouseButton.SECONDARY && !row.isEmpty()) {
                    tabela.getSelectionModel().clearAndSelect(row.getIndex());
                }
            });
            return row;
        });
    }

    private void inicializarEventos() {
        cbGrupo.setOnAction(event -> { if (!carregando) carregarSubGrupos(); });
        cbSubGrupo.setOnAction(event -> { if (!carregando) carregar(); });
        btNovo.setOnAction(event -> novaDespesa());
        jNovo.setOnAction(event -> novaDespesa());
        jAlterar.setOnAction(event -> alterar());
        jDeletar.setOnAction(event -> deletar());
        // ENTER on the focused button opens the dialog here and is consumed, so no other handler
        // acts on the same key press.
        btNovo.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                novaDespesa();
                event.consume();
            }
        });
    }

    private void carregarGrupos() {
        carregando = true;
        grupos = service.carregarGrupoDespesa();
        cbGrupo.getItems().setAll(grupos.keySet());
        cbGrupo.getSelectionModel().selectFirst();
        // The flag is cleared before the subgroups load, which sets it again for its own
        // replacement, and that load is called directly instead of through the combo event.
        carregando = false;
        carregarSubGrupos();
    }

    private void carregarSubGrupos() {
        carregando = true;
        // Cleared first, so a group with no id, or no group at all, leaves an empty combo and an
        // empty map, and carregar then shows an empty table.
        subGrupos = new LinkedHashMap<>();
        cbSubGrupo.getItems().clear();
        Integer idGrupo = grupos.get(cbGrupo.getValue());
        if (idGrupo != null) {
            subGrupos = service.carregarSubGrupoPorGrupo(idGrupo);
            cbSubGrupo.getItems().setAll(subGrupos.keySet());
            cbSubGrupo.getSelectionModel().selectFirst();
        }
        carregando = false;
        carregar();
    }

    private void carregar() {
        Integer idSubGrupo = idSubGrupoSelecionado();
        // With no subgroup, the table is emptied instead of keeping the previous subgroup's rows.
        despesas.setAll(idSubGrupo == null ? List.of() : service.listarDespesas(idSubGrupo));
    }

    private void novaDespesa() {
        // The id is read before the dialog opens, so the new expense goes to the subgroup that was
        // selected at that moment.
        Integer idSubGrupo = idSubGrupoSelecionado();
        if (idSubGrupo == null) {
            Alerta.mostrarAlerta(owner(), "Não há subgrupo selecionado");
            return;
        }
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Despesa");
        dialog.setHeaderText(null);
        dialog.setContentText("Nova Despesa");
        if (owner() != null) dialog.initOwner(owner());
        // Runs only when the dialog is confirmed; cancelling leaves the data and the table
        // unchanged.
        dialog.showAndWait().ifPresent(nome -> {
            try {
                service.cadastrarDespesa(idSubGrupo, nome);
                carregar();
            } catch (Exception e) {
                Alerta.mostrarAlerta(owner(), e.getMessage());
            }
        });
    }

    private void alterar() {
        DescricaoDespesaItem despesa = tabela.getSelectionModel().getSelectedItem();
        if (despesa == null) {
            Alerta.mostrarAlerta(owner(), "Selecione uma despesa.");
            return;
        }
        // The dialog starts with the current description, so the user edits it instead of retyping
        // it.
        TextInputDialog dialog = new TextInputDialog(despesa.getDescricao());
        dialog.setTitle("Despesa");
        dialog.setHeaderText(null);
        dialog.setContentText("Editar categoria");
        if (owner() != null) dialog.initOwner(owner());
        dialog.showAndWait().ifPresent(nome -> {
            try {
                service.alterarDespesa(despesa, nome);
                carregar();
            } catch (Exception e) {
                Alerta.mostrarAlerta(owner(), e.getMessage());
            }
        });
    }

    private void deletar() {
        DescricaoDespesaItem despesa = tabela.getSelectionModel().getSelectedItem();
        if (despesa == null) {
            Alerta.mostrarAlerta(owner(), "Selecione uma despesa.");
            return;
        }
        // Nothing is deleted unless the user confirms the prompt.
        if (!Alerta.confirmar(owner(), "Deseja deletar a despesa " + despesa.getDescricao() + "?")) return;
        try {
            service.deletarDespesa(despesa);
            carregar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), e.getMessage());
        }
    }

    private Integer idSubGrupoSelecionado() {
        // Null when nothing is selected or when the selected name is not in subGrupos.
        return cbSubGrupo.getValue() == null ? null : subGrupos.get(cbSubGrupo.getValue());
    }

    private Window owner() {
        // Null until the table is in a scene; callers then pass a null owner, and the dialogs skip
        // initOwner.
        return tabela != null && tabela.getScene() != null ? tabela.getScene().getWindow() : null;
    }
}
