/*
 * Creates or edits one grade attribute together with its list of variables. The variables are kept
 * only in an in-memory list shown in the table; nothing is stored until salvar sends the attribute
 * name and the variable texts to AtributoGradeService. After a save, the aoSalvar callback runs
 * and the stage closes. Pressing Enter walks the form from the name field to the variable field,
 * then to the add button (jButton4). jButton2 and the context menu remove the selected variable,
 * and jButton3 saves. When editing, the caller invokes setarAtributo after the window is loaded.
 */
package cadastro.cadastroProduto.controller;

import norvotor.ui.util.Alerta;

import cadastro.cadastroProduto.model.grade.VariavelGradeItem;
import cadastro.cadastroProduto.service.AtributoGradeService;

import java.util.List;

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
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Cadastra ou edita um atributo da grade de produtos e suas variáveis.
 *
 * <p>As variáveis são montadas na tabela e gravadas junto com o nome do atributo por
 * {@link AtributoGradeService}.</p>
 */
public class AtributoGradeNovoController {

    @FXML
    private Parent raizVariaveis;

    @FXML
    private Label quantidadeVariaveis;

    @FXML
    private ContextMenu jPopupMenu1;
    @FXML
    private MenuItem jMenuItem1;
    @FXML
    private TableView<VariavelGradeItem> jTable1;
    @FXML
    private TableColumn<VariavelGradeItem, String> c1;
    @FXML
    private Button jButton2;
    @FXML
    private Button jButton3;
    @FXML
    private Button jButton4;
    @FXML
    private TextField txNomeAtributo;
    @FXML
    private TextField txNomeAtributo1;

    /**
     * Holds variables only in memory; adding or removing one changes nothing stored until salvar
     * runs.
     */
    private final ObservableList<VariavelGradeItem> variaveis = FXCollections.observableArrayList();
    private AtributoGradeService service = new AtributoGradeService();
    private Runnable aoSalvar;
    private Stage stage;

    @FXML
    private void initialize() {
        BotoesGrade.configurar(raizVariaveis, jButton2, jButton3, jButton4);
        inicializarTabela();
        configurarSelecao();
        configurarFoco();
        // Only the delete button and the menu item depend on the selection; adding and saving are
        // always enabled.
        BooleanBinding semSelecao = jTable1.getSelectionModel().selectedItemProperty().isNull();
        jButton2.disableProperty().bind(semSelecao);
        jMenuItem1.disableProperty().bind(semSelecao);
        // Examples: 1 gives "1 variável" and 2 gives "2 variáveis".
        quantidadeVariaveis.textProperty().bind(Bindings.createStringBinding(
                () -> variaveis.size() + (variaveis.size() == 1 ? " variável" : " variáveis"), variaveis));
    }

    /**
     * Define a janela usada nos alertas e fechada após salvar.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Define o retorno executado após confirmar a persistência.
     */
    public void setAoSalvar(Runnable aoSalvar) {
        this.aoSalvar = aoSalvar;
    }

    public void setarAtributo(String atributo) {
        try {
            // The name is set before the variables are loaded, so if listing fails the field
            // already shows the name while the table keeps its earlier rows.
            txNomeAtributo.setText(AtributoGradeService.normalizar(atributo));
            // The raw argument goes to the service; only the text shown in the field is
            // normalized.
            variaveis.setAll(service.listarVariaveis(atributo));
        } catch (Exception ex) {
            Alerta.mostrarAlerta(janelaAtual(), ex.getMessage());
        }
    }

    @FXML
    private void txNomeAtributoActionPerformed() {
    }

    @FXML
    private void txNomeAtributo1ActionPerformed() {
    }

    @FXML
    private void jButton4ActionPerformed() {
        botao();
    }

    @FXML
    private void txNomeAtributo1KeyPressed(KeyEvent evt) {
        // Enter moves focus to the add button instead of adding right away; a second Enter there
        // calls botao.
        if (evt.getCode() == KeyCode.ENTER) {
            jButton4.requestFocus();
        }
    }

    @FXML
    private void jButton4KeyPressed(KeyEvent evt) {
        if (evt.getCode() == KeyCode.ENTER) {
            botao();
        }
    }

    @FXML
    private void txNomeAtributoKeyPressed(KeyEvent evt) {
        // Leaving the name field this way fires the focus listener, which normalizes the name.
        if (evt.getCode() == KeyCode.ENTER) {
            txNomeAtributo1.requestFocus();
        }
    }

    @FXML
    private void jButton2ActionPerformed() {
        deletar();
    }

    @FXML
    private void jButton3ActionPerformed() {
        salvar();
    }

    @FXML
    private void jButton3KeyPressed(KeyEvent evt) {
        if (evt.getCode() == KeyCode.ENTER) {
            salvar();
        }
    }

    @FXML
    private void jMenuItem1ActionPerformed() {
        deletar();
    }

    private void inicializarTabela() {
        c1.setText("Variável");
        c1.setCellValueFactory(new PropertyValueFactory<>("atributo"));
        jTable1.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        jTable1.setPlaceholder(new Label("Nenhuma variável adicionada."));
        jTable1.setItems(variaveis);
    }

    private void configurarSelecao() {
        jTable1.setRowFactory(tv -> {
            TableRow<VariavelGradeItem> row = new TableRow<>();
            // Pressing a filled row selects it, so a right click targets that row. The context
            // menu is attached only to rows holding an item.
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

    private void configurarFoco() {
        txNomeAtributo.focusedProperty().addListener((obs, wasFocused, focused) -> {
            if (focused) {
                txNomeAtributo.selectAll();
            } else {
                // The name is normalized only when the field loses focus; salvar reads the text as
                // it stands.
                txNomeAtributo.setText(AtributoGradeService.normalizar(txNomeAtributo.getText()));
            }
        });
        // The variable field is not normalized on blur; botao normalizes its text when adding.
        txNomeAtributo1.focusedProperty().addListener((obs, wasFocused, focused) -> {
            if (focused) {
                txNomeAtributo1.selectAll();
            }
        });
    }

    /**
     * Normalizes the typed text and refuses it if that leaves it empty. Otherwise it appends a new
     * item without checking for duplicates, then clears the field and refocuses it for the next
     * entry.
     */
    private void botao() {
        String variavel = AtributoGradeService.normalizar(txNomeAtributo1.getText());
        if (variavel.isEmpty()) {
            Alerta.mostrarAlerta(janelaAtual(), "Preencha o campo variável.");
            txNomeAtributo1.requestFocus();
            return;
        }
        variaveis.add(new VariavelGradeItem(variavel));
        txNomeAtributo1.setText("");
        txNomeAtributo1.requestFocus();
    }

    private void salvar() {
        try {
            // Only an empty name is refused here, and the check uses the field text as shown, not
            // a normalized copy.
            if (txNomeAtributo.getText().isEmpty()) {
                Alerta.mostrarAlerta(janelaAtual(), "Preencha o campo nome do atributo.");
                txNomeAtributo.requestFocus();
                return;
            }
            if (variaveis.isEmpty()) {
                Alerta.mostrarAlerta(janelaAtual(), "Informe as variáveis.");
                txNomeAtributo1.requestFocus();
                return;
            }
            // Sends the variables as plain texts in table order. aoSalvar runs and the window
            // closes only if the service returns normally; any exception is shown and the window
            // stays open.
            service.salvarAtributo(txNomeAtributo.getText(), variaveisTexto());
            if (aoSalvar != null) {
                aoSalvar.run();
            }
            fechar();
        } catch (Exception ex) {
            Alerta.mostrarAlerta(janelaAtual(), ex.getMessage());
        }
    }

    private void deletar() {
        VariavelGradeItem selecionado = jTable1.getSelectionModel().getSelectedItem();
        if (selecionado != null) {
            // Removes only from the in-memory list; the removal takes effect when salvar runs.
            variaveis.remove(selecionado);
        }
    }

    private List<String> variaveisTexto() {
        return variaveis.stream()
                .map(VariavelGradeItem::getAtributo)
                .toList();
    }

    private void fechar() {
        if (stage != null) {
            stage.close();
        }
    }

    /**
     * Returns the stage if one was set, otherwise the window holding the table, or null while the
     * table has no scene.
     */
    private Window janelaAtual() {
        if (stage != null) {
            return stage;
        }
        if (jTable1 != null && jTable1.getScene() != null) {
            return jTable1.getScene().getWindow();
        }
        return null;
    }

    void setService(AtributoGradeService service) {
        this.service = service;
    }
}
