/*
 * FXML controller for a window that lists NCM items in a table, filters them as the user types and
 * hands the chosen item's code to a callback. Items are loaded from the service during initialize
 * into a backing list; the table shows a filtered view of it, whose predicate the name field's
 * listener replaces on each text change. Enter in the field moves to the table, and a double-click
 * on a row passes its code to aoSelecionar and closes the stage set with setStage. Because loading
 * happens in initialize, it uses the service held when the FXML is loaded.
 */
package cadastro.cadastroProduto.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import cadastro.cadastroProduto.model.NcmItem;
import cadastro.cadastroProduto.service.NcmService;

import java.util.Locale;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

public class NcmController {

    @FXML
    private Label jLabel1;

    @FXML
    private TextField txNome;

    @FXML
    private TableView<NcmItem> jTabela;

    @FXML
    private TableColumn<NcmItem, String> c1;

    @FXML
    private TableColumn<NcmItem, String> c2;

    /**
     * Backing list, filled once by carregar; the table never shows it directly.
     */
    private final ObservableList<NcmItem> itens = FXCollections.observableArrayList();

    /**
     * View over itens that the table displays; starts with a predicate that accepts every item.
     */
    private final FilteredList<NcmItem> filtrados = new FilteredList<>(itens, item -> true);

    private NcmService service = new NcmService();

    private Consumer<String> aoSelecionar;

    private Stage stage;

    @FXML
    private void initialize() {
        inicializarTabela();
        configurarFiltro();
        carregar();
        // Deferred so the focus request runs after the window is shown and can take focus.
        Platform.runLater(txNome::requestFocus);
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void setAoSelecionar(Consumer<String> aoSelecionar) {
        this.aoSelecionar = aoSelecionar;
    }

    @FXML
    private void txNomeKeyPressed(KeyEvent evt) {
        // Enter only moves focus to the table and selects the first visible row; choosing still
        // needs a double-click.
        if (evt.getCode() == KeyCode.ENTER) {
            jTabela.requestFocus();
            if (!filtrados.isEmpty()) {
                jTabela.getSelectionModel().selectFirst();
            }
        }
    }

    @FXML
    private void jTabelaMouseClicked(MouseEvent evt) {
        if (evt.getButton() == MouseButton.PRIMARY && evt.getClickCount() == 2) {
            selecionar();
        }
    }

    private void inicializarTabela() {
        c1.setText("NCM");
        c2.setText("Descrição");
        c1.setCellValueFactory(new PropertyValueFactory<>("codigo"));
        c2.setCellValueFactory(new PropertyValueFactory<>("descricao"));
        c1.setPrefWidth(150);
        c1.setMinWidth(150);
        c1.setMaxWidth(150);
        jTabela.setItems(filtrados);
        // Rows select themselves on mouse press, so the row under the pointer is already selected
        // when the double-click handler reads the selection; empty rows below the data do nothing.
        jTabela.setRowFactory(tv -> {
            TableRow<NcmItem> row = new TableRow<>();
            row.setOnMousePressed(e -> {
                if (!row.isEmpty()) {
                    jTabela.getSelectionModel().select(row.getIndex());
                }
            });
            return row;
        });
    }

    private void configurarFiltro() {
        txNome.textProperty().addListener((obs, anterior, atual) -> aplicarFiltro(atual));
    }

    private void aplicarFiltro(String texto) {
        // Matching is a case-insensitive substring test on code or description, e.g. typing " 0901
        // " filters by "0901"; blank or null text shows every item again.
        String filtro = texto == null ? "" : texto.trim().toUpperCase(Locale.ROOT);
        if (filtro.isEmpty()) {
            filtrados.setPredicate(item -> true);
            return;
        }
        filtrados.setPredicate(item -> contem(item.getCodigo(), filtro) || contem(item.getDescricao(), filtro));
    }

    private boolean contem(String valor, String filtro) {
        // An item with a null code or description never matches on that value.
        return valor != null && valor.toUpperCase(Locale.ROOT).contains(filtro);
    }

    private void carregar() {
        try {
            // setAll replaces any earlier contents; when listing fails the error message is shown
            // as an alert and the list stays as it was.
            itens.setAll(service.listar());
        } catch (Exception e) {
            Alerta.mostrarAlerta(janelaAtual(), e.getMessage());
        }
    }

    /**
     * With nothing selected the double-click is ignored; the callback is optional, but the window
     * closes after every successful choice.
     */
    private void selecionar() {
        NcmItem item = jTabela.getSelectionModel().getSelectedItem();
        if (item == null) {
            return;
        }
        if (aoSelecionar != null) {
            aoSelecionar.accept(item.getCodigo());
        }
        fechar();
    }

    private void fechar() {
        // The stage's registration is removed before closing it; without a stage nothing closes.
        if (stage != null) {
            JanelaAuxiliar.removerRegistro(stage);
            stage.close();
        }
    }

    /**
     * Owner for alerts: the stage when set, else the table's window, else null when the table is
     * not yet in a scene.
     */
    private Window janelaAtual() {
        if (stage != null) {
            return stage;
        }
        if (jTabela != null && jTabela.getScene() != null) {
            return jTabela.getScene().getWindow();
        }
        return null;
    }

    void setService(NcmService service) {
        this.service = service;
    }
}
