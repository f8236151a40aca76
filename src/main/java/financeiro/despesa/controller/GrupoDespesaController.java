/*
 * JavaFX screen controller that lists expense groups in a table and lets the user create, rename
 * and delete them. It binds the column to each item's name, attaches the shared observable list,
 * wires the button, the context menu and the row handlers, then loads the data. Each action goes
 * through a text dialog or a confirmation, calls the service, then reloads the whole list so the
 * table shows the stored state. Service exceptions are shown as alerts using the exception
 * message.
 */
package financeiro.despesa.controller;

import norvotor.ui.util.Alerta;

import financeiro.despesa.model.GrupoDespesaItem;
import financeiro.despesa.service.ConfiguracaoDespesaService;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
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

public class GrupoDespesaController {

    @FXML
    private Button btNovo;

    @FXML
    private MenuItem jAlterar;

    @FXML
    private MenuItem jDeletar;

    @FXML
    private MenuItem jNovo;

    @FXML
    private ContextMenu jPopupMenu1;

    @FXML
    private TableColumn<GrupoDespesaItem, String> colunaGrupo;

    @FXML
    private TableView<GrupoDespesaItem> tabela;

    private final ConfiguracaoDespesaService service = new ConfiguracaoDespesaService();
    /**
     * This is the same list handed to the table, so changing it here updates the view without
     * touching the table again.
     */
    private final ObservableList<GrupoDespesaItem> grupos = FXCollections.observableArrayList();

    @FXML
    public void initialize() {
        // The cell value is a read-only wrapper around the name, so the table never edits items
        // directly; renames only go through the dialog.
        colunaGrupo.setCellValueFactory(data -> new ReadOnlyStringWrapper(data.getValue().getNome()));
        tabela.setItems(grupos);
        configurarTabela();
        inicializarEventos();
        carregar();
    }

    private void configurarTabela() {
        tabela.setContextMenu(jPopupMenu1);
        tabela.setRowFactory(tv -> {
            TableRow<GrupoDespesaItem> row = new TableRow<>();
            // Right click selects the row under the cursor before the context menu opens
            row.setOnMousePressed(event -> {
                // Empty rows are ignored, so right-clicking below the last item keeps the current
                // selection.
                if (event.getButton() == MouseButton.SECONDARY && !row.isEmpty()) {
                    tabela.getSelectionModel().clearAndSelect(row.getIndex());
                }
            });
            return row;
        });
    }

    private void inicializarEventos() {
        btNovo.setOnAction(event -> novo());
        jNovo.setOnAction(event -> novo());
        jAlterar.setOnAction(event -> alterar());
        jDeletar.setOnAction(event -> deletar());
        // The filter runs before the button's own handlers, and consuming the event stops ENTER
        // from being handled again by the button.
        btNovo.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                novo();
                event.consume();
            }
        });
    }

    private void carregar() {
        // setAll replaces the whole contents, so every save rereads all groups rather than
        // patching one row.
        grupos.setAll(service.listarGrupos());
    }

    private void novo() {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Grupo Despesa");
        dialog.setHeaderText(null);
        dialog.setContentText("Novo grupo despesa");
        if (owner() != null) {
            dialog.initOwner(owner());
        }
        // When the dialog is cancelled the Optional is empty and nothing is saved; empty text
        // confirmed with OK is still passed to the service.
        dialog.showAndWait().ifPresent(nome -> {
            try {
                service.cadastrarGrupo(nome);
                carregar();
            } catch (Exception e) {
                Alerta.mostrarAlerta(owner(), e.getMessage());
            }
        });
    }

    private void alterar() {
        GrupoDespesaItem grupo = tabela.getSelectionModel().getSelectedItem();
        if (grupo == null) {
            Alerta.mostrarAlerta(owner(), "Selecione um grupo.");
            return;
        }
        // The dialog starts with the current name so the user edits it rather than retyping it.
        TextInputDialog dialog = new TextInputDialog(grupo.getNome());
        dialog.setTitle("Grupo Despesa");
        dialog.setHeaderText(null);
        dialog.setContentText("Editar grupo despesa");
        if (owner() != null) {
            dialog.initOwner(owner());
        }
        dialog.showAndWait().ifPresent(nome -> {
            try {
                service.alterarGrupo(grupo, nome);
                carregar();
            } catch (Exception e) {
                Alerta.mostrarAlerta(owner(), e.getMessage());
            }
        });
    }

    private void deletar() {
        GrupoDespesaItem grupo = tabela.getSelectionModel().getSelectedItem();
        if (grupo == null) {
            Alerta.mostrarAlerta(owner(), "Selecione um grupo.");
            return;
        }
        // If the user declines, the method returns before the service is called.
        if (!Alerta.confirmar(owner(), "Deseja deletar a grupo despesa " + grupo.getNome() + "?")) {
            return;
        }
        try {
            service.deletarGrupo(grupo);
            carregar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), e.getMessage());
        }
    }

    private Window owner() {
        // This returns null until the table is in a scene that has a window; the dialogs then skip
        // initOwner.
        return tabela != null && tabela.getScene() != null ? tabela.getScene().getWindow() : null;
    }
}
