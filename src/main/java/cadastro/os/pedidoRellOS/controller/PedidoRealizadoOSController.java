/*
 * Drives a selection window that lists orders. On startup it builds four table columns, sets the
 * date range to the last seven days up to today, and loads rows through the service into
 * listaBase, which the table shows through a filtered view. Typing in the client field only
 * reapplies a regex filter in memory, while a button click or Enter reloads from the database. A
 * double primary click on a row stores that row and closes the window, and the caller then reads
 * it with getPedido. The stage is tracked through the table's scene and window, so closing works
 * even without setStage.
 */
package cadastro.os.pedidoRellOS.controller;

import norvotor.ui.util.FormatGeral;

import cadastro.os.pedidoRellOS.model.PedidoRealizadoOSModel;
import cadastro.os.pedidoRellOS.service.PedidoRealizadoOSService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.function.Predicate;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.stage.Stage;
import javafx.stage.Window;

public class PedidoRealizadoOSController {
    @FXML private DatePicker dataFiltro1;
    @FXML private DatePicker dataFiltro2;
    @FXML private TextField txCliente;
    @FXML private Button jButton1;

    @FXML private TableView<PedidoRealizadoOSModel> jTable1;

    private final PedidoRealizadoOSService service = new PedidoRealizadoOSService();
    private final ObservableList<PedidoRealizadoOSModel> listaBase = FXCollections.observableArrayList();
    private FilteredList<PedidoRealizadoOSModel> listaFiltrada;
    /**
     * Holds the row taken from the selection on the last double click, or null if none was
     * selected; getPedido passes this on to the caller.
     */
    private PedidoRealizadoOSModel pedidoSelecionado;
    private Stage stage;

    @FXML
    public void initialize() {
        observarJanela();
        // The filtered view must exist before setItems and before the events are wired, since the
        // text listener sets its predicate; the accept-all predicate shows every loaded row.
        listaFiltrada = new FilteredList<>(listaBase, p -> true);
        jTable1.setItems(listaFiltrada);
        inicializarTabela();
        iniciarEventos();
        // Dates are filled before carregar runs, because the service returns an empty list when
        // either date is null.
        setarServidor();
        carregar();
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    private void observarJanela() {
        if (jTable1.getScene() != null) {
            registrarCena(jTable1.getScene());
        }
        // The scene may be attached only after initialize, so later scene changes are followed
        // too.
        jTable1.sceneProperty().addListener((obs, oldScene, newScene) -> registrarCena(newScene));
    }

    private void registrarCena(Scene scene) {
        if (scene == null) {
            return;
        }
        atualizarStage(scene.getWindow());
        // The window may not exist yet when the scene is set, so this listener picks it up later;
        // windows that are not a Stage are ignored by atualizarStage.
        scene.windowProperty().addListener((obs, oldWindow, newWindow) -> atualizarStage(newWindow));
    }

    private void atualizarStage(Window window) {
        if (window instanceof Stage stageAtual) {
            stage = stageAtual;
        }
    }

    private void iniciarEventos() {
        jButton1.setOnAction(e -> carregar());
        jButton1.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                carregar();
            }
        });
        // Each keystroke only refilters the rows already loaded and does not query again.
        txCliente.textProperty().addListener((obs, oldV, newV) -> filtrado(newV));
        jTable1.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
                selecionarPedido();
            }
        });
    }

    private void selecionarPedido() {
        pedidoSelecionado = jTable1.getSelectionModel().getSelectedItem();
        if (pedidoSelecionado != null) {
            fechar();
        }
    }

    private void fechar() {
        // Last fallback when no Stage was recorded; if none is found, the window stays open.
        if (stage == null && jTable1.getScene() != null
                && jTable1.getScene().getWindow() instanceof Stage stageAtual) {
            stage = stageAtual;
        }
        if (stage != null) {
            stage.close();
        }
    }

    public PedidoRealizadoOSModel getPedido() {
        return pedidoSelecionado;
    }

    private void inicializarTabela() {
        // Clearing drops any columns defined in FXML, so only these four remain.
        jTable1.getColumns().clear();
        TableColumn<PedidoRealizadoOSModel, Integer> colPedido = new TableColumn<>("Pedido");
        TableColumn<PedidoRealizadoOSModel, String> colCliente = new TableColumn<>("Cliente");
        TableColumn<PedidoRealizadoOSModel, BigDecimal> colValor = new TableColumn<>("Valor");
        TableColumn<PedidoRealizadoOSModel, LocalDateTime> colDataHora = new TableColumn<>("Data e hora");

        // PropertyValueFactory looks up model accessors by these names, and a name with no
        // matching accessor leaves the cell empty.
        colPedido.setCellValueFactory(new PropertyValueFactory<>("pedido"));
        colCliente.setCellValueFactory(new PropertyValueFactory<>("cliente"));
        colValor.setCellValueFactory(new PropertyValueFactory<>("valor"));
        colDataHora.setCellValueFactory(new PropertyValueFactory<>("dataHora"));

        colPedido.setPrefWidth(120);
        colCliente.setPrefWidth(400);
        colValor.setPrefWidth(150);
        colDataHora.setPrefWidth(200);

        FormatGeral.formatoColDiaHora(colDataHora);
        FormatGeral.formatoColDinheiro(colValor);

        jTable1.getColumns().addAll(colPedido, colCliente, colValor, colDataHora);
        jTable1.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
    }

    private void setarServidor() {
        LocalDate hoje = LocalDate.now();
        dataFiltro2.setValue(hoje);
        // The start date is seven days before today, so an end date on day 15 gives a start on day
        // 8.
        dataFiltro1.setValue(PedidoRealizadoOSService.dataInicialPadrao(hoje));
    }

    private void carregar() {
        // The text is passed so the service can skip the query for long filters; the rows are
        // replaced and then the filter is rebuilt from the current text.
        listaBase.setAll(service.listar(dataFiltro1.getValue(), dataFiltro2.getValue(), txCliente.getText()));
        filtrado(txCliente.getText());
    }

    private void filtrado(String texto) {
        if (listaFiltrada == null) {
            return;
        }
        // Invalid patterns yield null; the previous filter is kept
        Predicate<PedidoRealizadoOSModel> predicate = service.filtroCliente(texto);
        if (predicate != null) {
            listaFiltrada.setPredicate(predicate);
        }
    }
}
