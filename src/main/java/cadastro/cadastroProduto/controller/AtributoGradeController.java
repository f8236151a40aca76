/*
 * Lists the grade attributes returned by AtributoGradeService in a table backed by an observable
 * list, and lets the user create, edit or delete them. Creating and editing open a second window
 * run by AtributoGradeNovoController; that window is given carregar as its save callback, so every
 * save reloads this list. The edit and delete controls follow the table selection through
 * bindings. When the stage set through setStage is hidden, the callback from setAoFechar runs.
 */
package cadastro.cadastroProduto.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import cadastro.cadastroProduto.model.grade.AtributoGradeItem;
import cadastro.cadastroProduto.service.AtributoGradeService;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Gerencia atributos vinculados à grade de produtos.
 *
 * <p>A janela lista os atributos cadastrados e abre a janela de cadastro ou edição do
 * atributo e de suas variáveis. A persistência fica a cargo de {@link AtributoGradeService}.</p>
 */
public class AtributoGradeController {

    @FXML
    private Parent raizAtributos;

    @FXML
    private Label quantidadeAtributos;

    /**
     * FXML of the create/edit window, loaded by JanelaAuxiliar in abrirAtributoNovo.
     */
    private static final String FXML_ATRIBUTO_GRADE_NOVO = "/fxml/cadastro/produto/atributoGradeNovo.fxml";

    @FXML
    private ContextMenu jPopupMenu1;
    @FXML
    private MenuItem jMenuItemEditar;
    @FXML
    private MenuItem jMenuItemDeletar;

    @FXML
    private TableView<AtributoGradeItem> jTable1;
    @FXML
    private TableColumn<AtributoGradeItem, String> c1;
    @FXML
    private Button jButton1;
    @FXML
    private Button jButton2;
    @FXML
    private Button jButton3;

    /**
     * The table and the count label both use this one list; carregar refills it with setAll, so
     * both stay attached to it.
     */
    private final ObservableList<AtributoGradeItem> atributos = FXCollections.observableArrayList();
    /**
     * Not final, so that setService can replace it.
     */
    private AtributoGradeService service = new AtributoGradeService();

    private Runnable aoFechar;

    private Stage stage;

    @FXML
    private void initialize() {
        BotoesGrade.configurar(raizAtributos, jButton1, jButton2, jButton3);
        inicializarTabela();
        configurarSelecao();
        // One shared binding disables the edit and delete buttons and both menu items while no row
        // is selected; jButton2, which creates a new attribute, is always enabled.
        BooleanBinding semSelecao = jTable1.getSelectionModel().selectedItemProperty().isNull();
        jButton1.disableProperty().bind(semSelecao);
        jButton3.disableProperty().bind(semSelecao);
        jMenuItemEditar.disableProperty().bind(semSelecao);
        jMenuItemDeletar.disableProperty().bind(semSelecao);
        // Recomputed whenever the list changes: 1 gives "1 atributo", while 0 or 3 give "0
        // atributos" or "3 atributos".
        quantidadeAtributos.textProperty().bind(Bindings.createStringBinding(
                () -> atributos.size() + (atributos.size() == 1 ? " atributo" : " atributos"), atributos));
        // Runs during initialize, before setStage can be called and before the table has a scene,
        // so an alert raised here gets a null owner from janelaAtual.
        carregar();
    }

    public void setStage(Stage stage) {
        this.stage = stage;
        if (stage != null) {
            // A new handler is added on every call, so aoFechar runs once for each registration
            // when the window is hidden.
            stage.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> executarAoFechar());
        }
    }

    public void setAoFechar(Runnable aoFechar) {
        this.aoFechar = aoFechar;
    }

    public void carregar() {
        try {
            // If listing throws, setAll is never reached and the table keeps its previous rows.
            atributos.setAll(service.listarAtributos());
        } catch (Exception ex) {
            Alerta.mostrarAlerta(janelaAtual(), ex.getMessage());
        }
    }

    @FXML
    private void jButton2ActionPerformed() {
        novo();
    }

    @FXML
    private void jButton1ActionPerformed() {
        editar();
    }

    @FXML
    private void jButton3ActionPerformed() {
        deletar();
    }

    @FXML
    private void jTable1MouseClicked(MouseEvent evt) {
        if (evt.getButton() == MouseButton.PRIMARY && evt.getClickCount() == 2) {
            editar();
        }
    }

    @FXML
    private void jMenuItemEditarActionPerformed() {
        editar();
    }

    @FXML
    private void jMenuItemDeletarActionPerformed() {
        deletar();
    }

    private void inicializarTabela() {
        c1.setText("Atributo");
        c1.setCellValueFactory(new PropertyValueFactory<>("atributo"));
        jTable1.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        jTable1.setPlaceholder(new Label("Nenhum atributo cadastrado."));
        jTable1.setItems(atributos);
    }

    private void configurarSelecao() {
        // Pressing any mouse button on a filled row selects it, so a right click selects the row
        // before its context menu opens. The menu is attached only while the row holds an item:
        // rows start empty with no menu and gain one when they receive an item.
        jTable1.setRowFactory(tv -> {
            TableRow<AtributoGradeItem> row = new TableRow<>();
            row.setOnMousePressed(e -> {
                if (!row.isEmpty()) {
                    jTable1.getSelectionModel().select(row.getIndex());
                }
            });
            row.emptyProperty().addListener((obs, wasEmpty, isEmpty) ->
                    row.setContextMenu(isEmpty ? null : jPopupMenu1));
            return row;
        });
    }

    private void editar() {
        AtributoGradeItem atributo = atributoSelecionado();
        if (atributo == null) {
            return;
        }
        // Only the attribute name is passed on; the edit window loads the variables itself through
        // setarAtributo.
        abrirAtributoNovo(atributo.getAtributo());
    }

    private void deletar() {
        AtributoGradeItem atributo = atributoSelecionado();
        if (atributo == null) {
            return;
        }
        try {
            // The service call comes first, so the row leaves the table only after it succeeds;
            // there is no confirmation step.
            service.deletarAtributo(atributo);
            atributos.remove(atributo);
        } catch (Exception ex) {
            Alerta.mostrarAlerta(janelaAtual(), ex.getMessage());
        }
    }

    private void novo() {
        abrirAtributoNovo(null);
    }

    /**
     * A null name means a new attribute; it sets the title and skips setarAtributo. Passing
     * carregar as aoSalvar makes a save in the child window reload this list.
     */
    private void abrirAtributoNovo(String atributo) {
        try {
            new JanelaAuxiliar(stage).showComEscalaDaOrigem(
                    atributo == null ? "Novo atributo" : "Editar atributo e variáveis",
                    FXML_ATRIBUTO_GRADE_NOVO,
                    (AtributoGradeNovoController controller) -> {
                        controller.setAoSalvar(this::carregar);
                        if (atributo != null) {
                            controller.setarAtributo(atributo);
                        }
                    }
            );
            // Once showComEscalaDaOrigem returns, this window is brought back to the front and
            // focused.
            focarJanela();
        } catch (Exception ex) {
            Alerta.mostrarAlerta(janelaAtual(), ex.getMessage());
        }
    }

    private void executarAoFechar() {
        if (aoFechar != null) {
            aoFechar.run();
        }
    }

    private void focarJanela() {
        if (stage != null) {
            stage.toFront();
            stage.requestFocus();
        }
    }

    private AtributoGradeItem atributoSelecionado() {
        return jTable1.getSelectionModel().getSelectedItem();
    }

    private Window janelaAtual() {
        if (stage != null) {
            return stage;
        }
        if (jTable1 != null && jTable1.getScene() != null) {
            return jTable1.getScene().getWindow();
        }
        return null;
    }

    /**
     * Package-private hook for replacing the service after construction.
     */
    void setService(AtributoGradeService service) {
        this.service = service;
    }
}
