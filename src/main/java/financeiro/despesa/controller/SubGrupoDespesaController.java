/*
 * Lists expense subgroups alongside their group, in a table backed by one observable list that
 * each reload refills from ConfiguracaoDespesaService. New, edit and delete come from a button and
 * a context menu. New and edit open the cadastro form as a modal window and reload the list once
 * it closes, whatever happened in it. Delete asks for confirmation, then calls the service and
 * reloads.
 */
package financeiro.despesa.controller;

import norvotor.ui.util.Alerta;

import financeiro.despesa.model.SubGrupoDespesaItem;
import financeiro.despesa.service.ConfiguracaoDespesaService;

import java.io.IOException;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

public class SubGrupoDespesaController {

    private static final String FXML_CADASTRO = "/fxml/financeiro/despesa/cadastroSubGrupoDespesa.fxml";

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
    private TableColumn<SubGrupoDespesaItem, String> colunaGrupo;

    @FXML
    private TableColumn<SubGrupoDespesaItem, String> colunaSubGrupo;

    @FXML
    private TableView<SubGrupoDespesaItem> tabela;

    private final ConfiguracaoDespesaService service = new ConfiguracaoDespesaService();
    private final ObservableList<SubGrupoDespesaItem> subGrupos = FXCollections.observableArrayList();

    @FXML
    public void initialize() {
        // Each cell wraps the item's getter in a read-only property, so the table shows the values
        // but never writes them back.
        colunaGrupo.setCellValueFactory(data -> new ReadOnlyStringWrapper(data.getValue().getGrupo()));
        colunaSubGrupo.setCellValueFactory(data -> new ReadOnlyStringWrapper(data.getValue().getSubGrupo()));
        // The table is bound to this list once. carregar only replaces its contents with setAll,
        // so the binding stays in place.
        tabela.setItems(subGrupos);
        configurarTabela();
        inicializarEventos();
        carregar();
    }

    private void configurarTabela() {
        tabela.setContextMenu(jPopupMenu1);
        // A right-click on a non-empty row selects that row first, so Alterar and Deletar act on
        // the row that was clicked. A right-click on empty space keeps the current selection.
        tabela.setRowFactory(tv -> {
            TableRow<SubGrupoDespesaItem> row = new TableRow<>();
            row.setOnMousePressed(event -> {
                if (event.getButton() == MouseButton.SECONDARY && !row.isEmpty()) {
                    tabela.getSelectionModel().clearAndSelect(row.getIndex());
                }
            });
            return row;
        });
    }

    private void inicializarEventos() {
        btNovo.setOnAction(event -> novoCadastro());
        jNovo.setOnAction(event -> novoCadastro());
        jAlterar.setOnAction(event -> alterar());
        jDeletar.setOnAction(event -> deletar());
        // Enter on the focused button opens the form and is consumed.
        btNovo.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                novoCadastro();
                event.consume();
            }
        });
    }

    private void carregar() {
        subGrupos.setAll(service.listarSubGrupos());
    }

    private void novoCadastro() {
        // A new entry opens the form with id 0 and empty texts.
        abrirCadastro(0, "", "");
    }

    private void alterar() {
        SubGrupoDespesaItem item = tabela.getSelectionModel().getSelectedItem();
        if (item == null) {
            Alerta.mostrarAlerta(owner(), "Selecione um subgrupo.");
            return;
        }
        // The arguments go in the order id, subgroup, group, which is the order setDados takes.
        abrirCadastro(item.getIdSubGrupo(), item.getSubGrupo(), item.getGrupo());
    }

    /**
     * Loads the form and passes it the data. It is made modal to this window only when an owner
     * exists. showAndWait blocks until the form closes, then the list is reloaded. A load failure
     * shows an alert, and no window opens.
     */
    private void abrirCadastro(int idSubGrupo, String subGrupo, String grupo) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_CADASTRO));
            Parent root = loader.load();
            CadastroSubGrupoDespesaController controller = loader.getController();
            controller.setDados(idSubGrupo, subGrupo, grupo);
            Stage stage = new Stage();
            stage.setTitle("SubGrupo Despesa");
            stage.setScene(new Scene(root));
            stage.setResizable(false);
            Window owner = owner();
            if (owner != null) {
                stage.initOwner(owner);
                stage.initModality(Modality.WINDOW_MODAL);
            }
            stage.showAndWait();
            carregar();
        } catch (IOException e) {
            Alerta.mostrarAlerta(owner(), e.getMessage());
        }
    }

    private void deletar() {
        SubGrupoDespesaItem item = tabela.getSelectionModel().getSelectedItem();
        if (item == null) {
            Alerta.mostrarAlerta(owner(), "Selecione um subgrupo.");
            return;
        }
        // Declining leaves the list and the stored data untouched.
        if (!Alerta.confirmar(owner(), "Deseja deletar a despesa " + item.getSubGrupo() + "?")) {
            return;
        }
        try {
            // If the service throws, the reload is skipped and the message is shown.
            service.deletarSubGrupo(item);
            carregar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), e.getMessage());
        }
    }

    private Window owner() {
        // Returns null until the table is part of a scene, and alerts then have no owner.
        return tabela != null && tabela.getScene() != null ? tabela.getScene().getWindow() : null;
    }
}
