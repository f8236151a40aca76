/*
 * Shows a dialog that lists orders available for delivery, filtered by free text and a date range,
 * and hands the chosen order back to the caller. `initialize` builds the table, wires the events
 * and defaults the range to the last 90 days. `setStage` then starts the first search. Typing
 * restarts a short pause, so a search runs only after typing stops. The button, a double-click or
 * Enter stores the selected row in `selecionado` and closes the stage, and the caller reads it
 * afterwards through `getSelecionado`.
 */
package operacional.entrega.controller;

import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Objects;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import operacional.entrega.model.PedidoDisponivelEntrega;
import operacional.entrega.service.EntregaService;

public class PesquisaPedidoEntregaController {

    /**
     * Row limit passed to the service on every search.
     */
    private static final int LIMITE_PESQUISA = 300;

    @FXML private BorderPane raiz;
    @FXML private TextField campoPesquisa;
    @FXML private DatePicker dataInicial;
    @FXML private DatePicker dataFinal;
    @FXML private Button botaoPesquisar;
    @FXML private TableView<PedidoDisponivelEntrega> tabelaPedidos;
    @FXML private Label labelRegistros;
    @FXML private Button botaoSelecionar;

    private final EntregaService service;
    private final ObservableList<PedidoDisponivelEntrega> pedidos = FXCollections.observableArrayList();
    /**
     * Each text change restarts this 300 ms pause, and a search runs only when it completes.
     * Typing "abc" quickly therefore issues one query instead of three.
     */
    private final PauseTransition esperaPesquisa = new PauseTransition(Duration.millis(300));

    /**
     * Null until a row is chosen, and reset to null if `selecionar` runs with no selection.
     */
    private PedidoDisponivelEntrega selecionado;
    /**
     * Null until `setStage` is called. It is the owner for error alerts, and `fechar` does nothing
     * while it is null.
     */
    private Stage stage;

    public PesquisaPedidoEntregaController() {
        this(new EntregaService());
    }

    /**
     * Lets another service be injected. A null service fails immediately with a
     * NullPointerException.
     */
    PesquisaPedidoEntregaController(final EntregaService service) {
        this.service = Objects.requireNonNull(service, "service");
    }

    @FXML
    private void initialize() {
        AlraResponsivo.instalar(raiz);
        configurarTabela();
        configurarEventos();

        // Defaults the search to the 90 days ending today.
        dataFinal.setValue(LocalDate.now());
        dataInicial.setValue(LocalDate.now().minusDays(90));
    }

    public void setStage(final Stage stage) {
        this.stage = stage;
        // Deferred to a later pass of the FX thread, so the first search and the focus request run
        // after the caller's current work and with the stage already set.
        Platform.runLater(() -> {
            pesquisar();
            campoPesquisa.requestFocus();
        });
    }

    private void configurarTabela() {
        // Discards any existing columns, so the table ends up with exactly the seven built below.
        tabelaPedidos.getColumns().clear();

        final TableColumn<PedidoDisponivelEntrega, Integer> colPedido = coluna(
                "Pedido", "idPedido", 90);
        final TableColumn<PedidoDisponivelEntrega, LocalDateTime> colData = coluna(
                "Data", "dataHora", 140);
        final TableColumn<PedidoDisponivelEntrega, String> colCliente = coluna(
                "Cliente", "cliente", 190);
        final TableColumn<PedidoDisponivelEntrega, String> colDocumento = coluna(
                "CPF/CNPJ", "documento", 130);
        final TableColumn<PedidoDisponivelEntrega, String> colProdutos = coluna(
                "Produtos disponíveis", "produtos", 320);
        final TableColumn<PedidoDisponivelEntrega, String> colSituacao = coluna(
                "Situação", "situacaoDescricao", 100);
        final TableColumn<PedidoDisponivelEntrega, BigDecimal> colValor = coluna(
                "Valor", "valorPedido", 110);

        // Display formatting of date, document and money cells is delegated to `FormatGeral`.
        FormatGeral.formatoColLocalDateTime(colData);
        FormatGeral.formatoColCpfCnpj(colDocumento);
        FormatGeral.formatoColDinheiro(colValor);

        tabelaPedidos.getColumns().addAll(
                colPedido, colData, colCliente, colDocumento,
                colProdutos, colSituacao, colValor);
        // The widths given above are only preferences. This policy fits the columns to the table
        // width.
        tabelaPedidos.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // The table is bound to `pedidos`, so `setAll` in `pesquisar` refreshes it directly.
        tabelaPedidos.setItems(pedidos);
    }

    /**
     * The caller chooses the value type T. `PropertyValueFactory` looks up the named property on
     * each row, so each name must match the model, or its cells stay empty.
     */
    private static <T> TableColumn<PedidoDisponivelEntrega, T> coluna(
            final String titulo,
            final String propriedade,
            final double largura
    ) {
        final TableColumn<PedidoDisponivelEntrega, T> coluna = new TableColumn<>(titulo);
        coluna.setCellValueFactory(new PropertyValueFactory<>(propriedade));
        coluna.setPrefWidth(largura);
        return coluna;
    }

    private void configurarEventos() {
        esperaPesquisa.setOnFinished(evento -> pesquisar());
        campoPesquisa.textProperty().addListener((observable, anterior, atual) ->
                esperaPesquisa.playFromStart());
        botaoPesquisar.setOnAction(evento -> pesquisar());

        // Keeps the button disabled whenever no row is selected.
        botaoSelecionar.disableProperty().bind(
                tabelaPedidos.getSelectionModel().selectedItemProperty().isNull());
        botaoSelecionar.setOnAction(evento -> selecionar());
        tabelaPedidos.setOnMouseClicked(evento -> {
            // Only a double-click selects. A single click just moves the selection.
            if (evento.getClickCount() == 2) {
                selecionar();
            }
        });
        tabelaPedidos.setOnKeyPressed(evento -> {
            if (evento.getCode() == KeyCode.ENTER) {
                selecionar();
            }
        });
    }

    @FXML
    private void pesquisar() {
        // Runs synchronously on the FX thread. If the service throws, `setAll` is never reached,
        // so the previous rows and count stay visible and the message appears in an alert.
        try {
            pedidos.setAll(service.listarPedidosDisponiveis(
                    dataInicial.getValue(),
                    dataFinal.getValue(),
                    campoPesquisa.getText(),
                    LIMITE_PESQUISA
            ));
            labelRegistros.setText(pedidos.size() + " pedido(s) disponível(is)");
            if (!pedidos.isEmpty()) {
                // Preselecting the first row lets Enter or the button work at once.
                tabelaPedidos.getSelectionModel().selectFirst();
            }
        } catch (final Exception exception) {
            Alerta.mostrarAlerta(stage, "Não foi possível pesquisar os pedidos: "
                    + exception.getMessage());
        }
    }

    @FXML
    private void selecionar() {
        // With nothing selected, `selecionado` becomes null and the window stays open.
        selecionado = tabelaPedidos.getSelectionModel().getSelectedItem();
        if (selecionado != null) {
            fechar();
        }
    }

    @FXML
    private void fechar() {
        if (stage != null) {
            stage.close();
        }
    }

    /**
     * Meant to be read after the window closes. It returns null if no row was chosen.
     */
    public PedidoDisponivelEntrega getSelecionado() {
        return selecionado;
    }
}
