/*
 * JavaFX controller for a window that lists placed orders between two dates, filters them as the
 * user types and hands the chosen order numbers to a caller. initialize loads rows from the
 * service into listaBase, which the table shows through listaFiltrada, so a reload or a new
 * predicate updates the view without resetting the table's items. A double-click or the button
 * sends each chosen order to the callback set by inicializar and then closes the window. The stage
 * and the row cap limite are shared by loading, the F1 limit dialog and closing.
 */
package financeiro.nfc.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import financeiro.nfc.model.PedidoRealizadoNfeModel;
import financeiro.nfc.service.PedidoRealizadoNfeService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.Window;

public class PedidoRealizadoNfeController {

    @FXML
    private AnchorPane jPanel1;
    @FXML
    private DatePicker dtInicial;
    @FXML
    private DatePicker dtFinal;
    @FXML
    private TableView<PedidoRealizadoNfeModel> tblPedidos;
    @FXML
    private TextField txFiltro;
    @FXML
    private Button btFiltrar;
    @FXML
    private Label lblLimite;
    @FXML
    private Button btInfPed;
    @FXML
    private Label lblF1;

    private final PedidoRealizadoNfeService service = new PedidoRealizadoNfeService();
    private final ObservableList<PedidoRealizadoNfeModel> listaBase = FXCollections.observableArrayList();
    /**
     * Wraps listaBase; replacing listaBase's contents in carregar shows up in the table, filtered
     * by whatever predicate is current.
     */
    private FilteredList<PedidoRealizadoNfeModel> listaFiltrada;
    /**
     * Stays null until inicializar is called, and while it is null carregarLinhaSelecionada drops
     * every selection without notice.
     */
    private Consumer<String> aoSelecionarPedido;
    /**
     * Set by setStage or by tracking the scene's window, and read by fechar to close the window.
     */
    private Stage stage;
    /**
     * Row cap passed to the query; the F1 dialog replaces it.
     */
    private int limite = 10000;

    @FXML
    private void initialize() {
        // Runs first so the F1 accelerator and the stage are picked up whether the scene is
        // already attached or arrives later.
        observarJanela();
        // Accepts every row until the first call to filtrado installs the service's predicate.
        listaFiltrada = new FilteredList<>(listaBase, pedido -> true);
        tblPedidos.setItems(listaFiltrada);
        tblPedidos.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        inicializarTabela();
        iniciarEventos();
        // Dates must be set before carregar, which reads both pickers to build the query.
        setDataFiltro();
        atualizarLabelLimite();
        carregar();
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void inicializar(Consumer<String> aoSelecionarPedido) {
        this.aoSelecionarPedido = aoSelecionarPedido;
    }

    private void observarJanela() {
        if (jPanel1.getScene() != null) {
            registrarCena(jPanel1.getScene());
        }
        // Every later scene change registers the new scene as well, so F1 and stage tracking
        // follow the panel.
        jPanel1.sceneProperty().addListener((obs, oldScene, newScene) -> registrarCena(newScene));
    }

    private void registrarCena(Scene scene) {
        if (scene == null) {
            return;
        }
        atualizarStage(scene.getWindow());
        scene.windowProperty().addListener((obs, oldWindow, newWindow) -> atualizarStage(newWindow));
        // F1 anywhere in the scene opens the same limit dialog as clicking lblF1.
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.F1), this::infLimiteRegistros);
    }

    private void atualizarStage(Window window) {
        // Windows that are not a Stage are ignored and the previously stored stage is kept.
        if (window instanceof Stage) {
            stage = (Stage) window;
        }
    }

    private void inicializarTabela() {
        // Clears any columns defined in the FXML so that the table has only the five built here.
        tblPedidos.getColumns().clear();

        TableColumn<PedidoRealizadoNfeModel, Integer> colPedido = new TableColumn<>("Pedido");
        TableColumn<PedidoRealizadoNfeModel, String> colCliente = new TableColumn<>("Cliente");
        TableColumn<PedidoRealizadoNfeModel, String> colDocumento = new TableColumn<>("CNPJ/CPF");
        TableColumn<PedidoRealizadoNfeModel, BigDecimal> colValor = new TableColumn<>("Valor");
        TableColumn<PedidoRealizadoNfeModel, LocalDateTime> colDataHora = new TableColumn<>("Data hora");

        // Each PropertyValueFactory reads the model property of the given name, for example
        // "pedido" through pedidoProperty() or getPedido().
        colPedido.setCellValueFactory(new PropertyValueFactory<>("pedido"));
        colCliente.setCellValueFactory(new PropertyValueFactory<>("cliente"));
        colDocumento.setCellValueFactory(new PropertyValueFactory<>("documento"));
        colValor.setCellValueFactory(new PropertyValueFactory<>("valor"));
        colDataHora.setCellValueFactory(new PropertyValueFactory<>("dataHora"));

        colPedido.setPrefWidth(90);
        colCliente.setPrefWidth(240);
        colDocumento.setPrefWidth(130);
        colValor.setPrefWidth(100);
        colDataHora.setPrefWidth(120);

        FormatGeral.formatoColCpfCnpj(colDocumento);
        FormatGeral.formatoColDinheiro(colValor);
        FormatGeral.formatoColLocalDateTime(colDataHora);

        tblPedidos.getColumns().addAll(Arrays.asList(colPedido, colCliente, colDocumento, colValor, colDataHora));
        tblPedidos.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
    }

    private void iniciarEventos() {
        btFiltrar.setOnAction(e -> carregar());
        btFiltrar.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                carregar();
            }
        });
        // Every keystroke rebuilds the predicate locally without going back to the database.
        txFiltro.textProperty().addListener((obs, oldValue, newValue) -> filtrado(newValue));
        txFiltro.focusedProperty().addListener((obs, oldValue, focado) -> {
            if (!focado) {
                // Changing the text on focus loss fires the text listener again, so the filter
                // runs once more with the trimmed upper-case text.
                txFiltro.setText(texto(txFiltro).toUpperCase());
            }
        });
        tblPedidos.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
                // In multiple-selection mode this is the single selected item the model reports,
                // and only that order is sent before the window closes.
                PedidoRealizadoNfeModel selecionado = tblPedidos.getSelectionModel().getSelectedItem();
                if (selecionado != null) {
                    carregarLinhaSelecionada(selecionado);
                    fechar();
                }
            }
        });
        btInfPed.setOnAction(e -> informarPedidosSelecionados());
        lblF1.setOnMouseClicked(e -> infLimiteRegistros());
    }

    private void setDataFiltro() {
        LocalDate hoje = LocalDate.now();
        dtFinal.setValue(hoje);
        dtInicial.setValue(PedidoRealizadoNfeService.dataInicialPadrao(hoje));
    }

    private void carregar() {
        try {
            // The filter text goes to the query as well, and the local predicate is then reapplied
            // to the new rows. On failure an alert is shown and listaBase keeps its old rows.
            listaBase.setAll(service.listar(dtInicial.getValue(), dtFinal.getValue(), texto(txFiltro), limite));
            filtrado(texto(txFiltro));
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao carregar pedidos", e.getMessage());
        }
    }

    private void filtrado(String texto) {
        // Guards against a call before initialize has created the filtered list.
        if (listaFiltrada == null) {
            return;
        }
        Predicate<PedidoRealizadoNfeModel> predicate = service.filtroPedidos(texto);
        // A null predicate from the service leaves the current filter in place.
        if (predicate != null) {
            listaFiltrada.setPredicate(predicate);
        }
    }

    private void informarPedidosSelecionados() {
        // Copied into a snapshot so that the loop does not iterate the live selection list.
        List<PedidoRealizadoNfeModel> selecionados = new ArrayList<>(tblPedidos.getSelectionModel().getSelectedItems());
        if (selecionados.isEmpty()) {
            Alerta.mostrarAlerta(owner(), "Atenção", "Nenhum pedido foi selecionado");
            return;
        }
        selecionados.forEach(this::carregarLinhaSelecionada);
        fechar();
    }

    private void carregarLinhaSelecionada(PedidoRealizadoNfeModel pedido) {
        // Rows with no order number are skipped, and the number is passed to the callback as text,
        // for example 123 becomes "123".
        if (pedido == null || pedido.getPedido() == null || aoSelecionarPedido == null) {
            return;
        }
        aoSelecionarPedido.accept(String.valueOf(pedido.getPedido()));
    }

    private void infLimiteRegistros() {
        String quant = Alerta.pedirTexto(owner(), "Limite de registros", null, "Informe a quantidade de registros", String.valueOf(limite));
        try {
            // Any answer that parseInt rejects skips the reload and only prints the error, leaving
            // limite and the label unchanged.
            limite = Integer.parseInt(quant);
            atualizarLabelLimite();
            carregar();
        } catch (Exception e) {
            System.err.println("Error:" + e.getMessage());
        }
    }

    private void atualizarLabelLimite() {
        lblLimite.setText("Limite de " + limite + " Registros");
    }

    private void fechar() {
        // Falls back to the panel's current window when no stage was recorded.
        if (stage == null && jPanel1.getScene() != null && jPanel1.getScene().getWindow() instanceof Stage) {
            stage = (Stage) jPanel1.getScene().getWindow();
        }
        if (stage != null) {
            stage.close();
        }
    }

    private Window owner() {
        // Prefers the panel's current window over the stored stage and returns null only when
        // neither exists.
        if (jPanel1 != null && jPanel1.getScene() != null) {
            return jPanel1.getScene().getWindow();
        }
        return stage;
    }

    private String texto(TextField campo) {
        // Returns an empty string for a missing field or text and otherwise the trimmed text.
        return campo == null || campo.getText() == null ? "" : campo.getText().trim();
    }
}
