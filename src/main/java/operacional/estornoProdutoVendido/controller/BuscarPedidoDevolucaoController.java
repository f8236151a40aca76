/*
 * JavaFX dialog controller for picking a sales order to return. It lists orders from
 * ConsultaDevolucaoDAO in a table by date range and text filter, loading them in pages of 100 as
 * the user scrolls to the bottom. Each new search copies the criteria into the *Consultado fields,
 * so later pages use the same criteria even if the inputs change meanwhile. Choosing a row by
 * button, double click or Enter stores it and closes the window, and the caller then reads
 * getSelecionado.
 */
package operacional.estornoProdutoVendido.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.ScrollEvent;
import javafx.stage.Stage;
import javafx.util.Duration;

import operacional.estornoProdutoVendido.dao.ConsultaDevolucaoDAO;
import operacional.estornoProdutoVendido.model.PedidoDisponivelDevolucao;

public class BuscarPedidoDevolucaoController {

  @FXML
  private TextField campoFiltro;

  @FXML
  private DatePicker dataInicial;

  @FXML
  private DatePicker dataFinal;

  @FXML
  private Button botaoPesquisar;

  @FXML
  private TableView<PedidoDisponivelDevolucao> tabela;

  @FXML
  private Label labelRegistros;

  @FXML
  private Button botaoSelecionar;

  private final ConsultaDevolucaoDAO dao = new ConsultaDevolucaoDAO();
  private final ObservableList<PedidoDisponivelDevolucao> dados =
      FXCollections.observableArrayList();
  /**
   * Debounce: each keystroke restarts the 300 ms pause, so a search runs only after typing stops.
   */
  private final PauseTransition esperaPesquisa =
      new PauseTransition(Duration.millis(300));

  private PedidoDisponivelDevolucao selecionado;
  private Stage stage;

  private static final int TAMANHO_PAGINA = 100;
  /**
   * carregando blocks nested page loads, and temMais turns false once a page comes back shorter
   * than TAMANHO_PAGINA.
   */
  private boolean carregando;
  private boolean temMais;
  private boolean rolagemInstalada;
  private int proximoOffset;
  private LocalDate inicioConsultado;
  private LocalDate fimConsultado;
  private String filtroConsultado;

  @FXML
  private void initialize() {
    iniciarTabela();
    iniciarEventos();

    dataFinal.setValue(LocalDate.now());
    dataInicial.setValue(LocalDate.now().minusDays(30));

    // Deferred because the window and the table's skin may not exist yet during initialize; stage
    // is needed by the alerts and by selecionar.
    Platform.runLater(() -> {
      stage = (Stage) tabela.getScene().getWindow();
      instalarCarregamentoContinuo();
      carregarNovaPesquisa();
      campoFiltro.requestFocus();
    });
  }

  private void iniciarTabela() {
    tabela.getColumns().clear();

    TableColumn<PedidoDisponivelDevolucao, Integer> colPedido =
        new TableColumn<>("Número Pedido");

    TableColumn<PedidoDisponivelDevolucao, LocalDateTime> colData =
        new TableColumn<>("Data");

    TableColumn<PedidoDisponivelDevolucao, String> colCliente =
        new TableColumn<>("Cliente");

    TableColumn<PedidoDisponivelDevolucao, String> colDocumento =
        new TableColumn<>("CPF/CNPJ");

    TableColumn<PedidoDisponivelDevolucao, String> colProdutos =
        new TableColumn<>("Produtos com saldo");

    TableColumn<PedidoDisponivelDevolucao, BigDecimal> colValor =
        new TableColumn<>("Valor do pedido");

    colPedido.setCellValueFactory(new PropertyValueFactory<>("idPedido"));
    colData.setCellValueFactory(new PropertyValueFactory<>("dataHora"));
    colCliente.setCellValueFactory(new PropertyValueFactory<>("cliente"));
    colDocumento.setCellValueFactory(new PropertyValueFactory<>("cpfCnpj"));
    colProdutos.setCellValueFactory(new PropertyValueFactory<>("produtos"));
    colValor.setCellValueFactory(new PropertyValueFactory<>("valorPedido"));

    colPedido.setPrefWidth(110);
    colData.setPrefWidth(140);
    colCliente.setPrefWidth(190);
    colDocumento.setPrefWidth(130);
    colProdutos.setPrefWidth(330);
    colValor.setPrefWidth(120);

    FormatGeral.formatoColLocalDateTime(colData);
    FormatGeral.formatoColCpfCnpj(colDocumento);
    FormatGeral.formatoColDinheiro(colValor);

    tabela.getColumns().addAll(
        colPedido,
        colData,
        colCliente,
        colDocumento,
        colProdutos,
        colValor
    );

    tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    tabela.setItems(dados);
  }

  private void iniciarEventos() {
    // Only the text filter searches automatically; a change to the dates takes effect through the
    // button.
    esperaPesquisa.setOnFinished(e -> carregarNovaPesquisa());

    campoFiltro.textProperty().addListener(
        (obs, anterior, atual) -> esperaPesquisa.playFromStart()
    );

    botaoPesquisar.setOnAction(e -> carregarNovaPesquisa());

    // Keeps the button disabled while no row is selected.
    botaoSelecionar.disableProperty()
        .bind(tabela.getSelectionModel().selectedItemProperty().isNull());
    botaoSelecionar.setOnAction(e -> selecionar());

    tabela.setOnMouseClicked(e -> {
      if (e.getClickCount() == 2) {
        selecionar();
      }
    });

    tabela.setOnKeyPressed(e -> {
      if (e.getCode() == KeyCode.ENTER) {
        selecionar();
      }
    });
  }

  /**
   * applyCss forces the skin to build so the scroll bar can be found. If none is found, the method
   * returns without setting the flag, and continuous loading stays off.
   */
  private void instalarCarregamentoContinuo() {
    if (rolagemInstalada) {
      return;
    }

    tabela.applyCss();
    ScrollBar barra = barraVertical();

    if (barra == null) {
      return;
    }

    rolagemInstalada = true;
    barra.valueProperty().addListener((obs, anterior, atual) -> {
      // The small tolerance treats a value within 1e-4 of the maximum as the bottom, absorbing
      // floating-point error.
      if (barra.isVisible() && atual.doubleValue() >= barra.getMax() - 1.0e-4) {
        carregarMais();
      }
    });

    // The value listener does not fire while the bar is already at the bottom, so a further
    // downward wheel turn (negative deltaY) asks for the next page here.
    tabela.addEventFilter(ScrollEvent.SCROLL, evento -> {
      if (evento.getDeltaY() < 0) {
        ScrollBar atual = barraVertical();
        if (atual != null && atual.isVisible()
            && atual.getValue() >= atual.getMax() - 1.0e-4) {
          carregarMais();
        }
      }
    });
  }

  private ScrollBar barraVertical() {
    return tabela.lookupAll(".scroll-bar").stream()
        .filter(ScrollBar.class::isInstance)
        .map(ScrollBar.class::cast)
        .filter(barra -> barra.getOrientation() == Orientation.VERTICAL)
        .findFirst()
        .orElse(null);
  }

  /**
   * An invalid period shows an alert and keeps the current list; otherwise the list, offset and
   * temMais are reset before the first page is loaded.
   */
  private void carregarNovaPesquisa() {
    if (!periodoValido()) {
      Alerta.mostrarAlerta(stage, "Informe um período de datas válido.");
      return;
    }

    inicioConsultado = dataInicial.getValue();
    fimConsultado = dataFinal.getValue();
    filtroConsultado = campoFiltro.getText();
    dados.clear();
    proximoOffset = 0;
    temMais = true;
    carregarMais();
  }

  /**
   * Runs the query on the FX thread. Example: with 250 matches, pages of 100, 100 and 50 start at
   * offsets 0, 100 and 200, and the short third page sets temMais to false. With exactly 200
   * matches, a third, empty call is needed to stop.
   */
  private void carregarMais() {
    if (carregando || !temMais) {
      return;
    }

    carregando = true;
    try {
      List<PedidoDisponivelDevolucao> lote = dao.listarPedidosDisponiveis(
          inicioConsultado,
          fimConsultado,
          filtroConsultado,
          TAMANHO_PAGINA,
          proximoOffset
      );
      dados.addAll(lote);
      proximoOffset += lote.size();
      temMais = lote.size() == TAMANHO_PAGINA;
      atualizarRegistros();

      // Selects the first row only when nothing is selected, so loading more pages keeps the
      // user's choice.
      if (!dados.isEmpty() && tabela.getSelectionModel().getSelectedItem() == null) {
        tabela.getSelectionModel().selectFirst();
      }
    } catch (Exception e) {
      Alerta.mostrarAlerta(stage, "Falha ao listar pedidos: " + e.getMessage());
    } finally {
      carregando = false;
    }
  }

  private void atualizarRegistros() {
    labelRegistros.setText(dados.size() + " pedido(s) carregado(s)");
  }

  private boolean periodoValido() {
    return dataInicial.getValue() != null
        && dataFinal.getValue() != null
        && !dataInicial.getValue().isAfter(dataFinal.getValue());
  }

  /**
   * selecionado is set even when no row is selected, and the window closes only when both the row
   * and the stage are known.
   */
  private void selecionar() {
    selecionado = tabela.getSelectionModel().getSelectedItem();
    if (selecionado != null && stage != null) {
      stage.close();
    }
  }

  /**
   * Returns null if the window was closed without choosing an order.
   */
  public PedidoDisponivelDevolucao getSelecionado() {
    return selecionado;
  }
}
