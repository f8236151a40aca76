/*
 * Shows a sales-order report for a date range and an optional seller, filled from a remote
 * endpoint on background threads. After a search, the rows are kept in dadosCarregados. A second
 * background pass then fetches payment forms for each multi-order. Each change to the text filter,
 * the sort choice or the loaded data makes a filtered copy, sorts it, shows it in the table, and
 * recomputes the status totals, payment totals, headline labels and pie chart from that copy. The
 * stage field is set only after the view is placed in a window.
 */
package welvivio.ultimate.pedido.controller;

import norvotor.ui.util.Alerta;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import welvivio.WelvivioContext;
import welvivio.ultimate.pedido.model.PedidoRelatorioObjeto;
import welvivio.ultimate.pedido.service.PedidoRelatorioEndpoint;
import welvivio.ultimate.relatorio.FiltroRelatorio;
import welvivio.ultimate.relatorio.RelatorioTabelaExportador;

import relatorio.pedidorell.controller.PedidoController;

public class PedidoRelatorioController extends PedidoController {

   /**
    * Shared formatter for every money value shown, in Brazilian real format with comma decimals;
    * each caller turns null into zero before formatting.
    */
   private static final NumberFormat MOEDA = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

   @FXML
   private DatePicker txDataInicial;
   @FXML
   private DatePicker txDataFinal;
   @FXML
   private ComboBox<String> cbFuncionario;
   @FXML
   private Button bGerar;
   @FXML
   private Button jButton1;
   @FXML
   private Button jButton2;
   @FXML
   private TextField txFiltro;
   /**
    * Its columns are rebuilt in configurarTabela, and its items are replaced by a new filtered and
    * sorted list on each aplicarFiltroEOrdenacao call.
    */
   @FXML
   private TableView<PedidoRelatorioObjeto> TabelaPrincipal;
   @FXML
   private HBox resumoTotaisWelvivio;
   /**
    * These total fields are moved out of their FXML containers into generated cards by cartao, so
    * only their text and styling carry over from the FXML.
    */
   @FXML
   private TextField txPedidoAberto;
   @FXML
   private TextField txPedidoAbertoCanc;
   @FXML
   private TextField txOrcamento;
   @FXML
   private TextField txOrcamentoCanc;
   @FXML
   private TextField txPedidoFaturado;
   @FXML
   private TextField txPedidoFaturadoCanc;
   @FXML
   private TextField txDinheiro;
   @FXML
   private TextField txVR;
   @FXML
   private TextField txDebito;
   @FXML
   private TextField txCheque;
   @FXML
   private TextField txCredito;
   @FXML
   private TextField txCrediario;
   @FXML
   private Label txValorFaturadoBRA;
   @FXML
   private Label txTicketMedioBRA;
   @FXML
   private Label txPedidoTotalBRA;
   @FXML
   private Label txPedidoFaturadoBRA;
   @FXML
   private Label txPedidoAberttoBRA;
   @FXML
   private Label txPedidosCanceladosBRA;
   /**
    * Put into one toggle group in configurarOrdenacao; the first selected one in the if-chain of
    * ordenarSelecionado picks the comparator.
    */
   @FXML
   private RadioButton r1;
   @FXML
   private RadioButton r2;
   @FXML
   private RadioButton r3;
   @FXML
   private RadioButton r4;
   @FXML
   private RadioButton r5;
   @FXML
   private RadioButton r6;
   @FXML
   private RadioButton r7;
   @FXML
   private RadioButton r8;
   @FXML
   private RadioButton r9;
   @FXML
   private RadioButton r10;
   @FXML
   private RadioButton r11;
   @FXML
   private ImageView imgVFaturado;
   @FXML
   private ImageView imgTickM;
   @FXML
   private ImageView imgTPedi;
   @FXML
   private ImageView imgPFat;
   @FXML
   private ImageView imgPAbert;
   @FXML
   private ImageView imgPcanc;
   @FXML
   private PieChart graficoPizzza;

   /**
    * Called only from Task.call bodies, so its network work stays off the FX thread.
    */
   private final PedidoRelatorioEndpoint endpoint = new PedidoRelatorioEndpoint();
   /**
    * Full, unfiltered result of the latest search; every filter pass starts from here, and
    * carregarFormasPagamento mutates these same item objects in place.
    */
   private final ObservableList<PedidoRelatorioObjeto> dadosCarregados = FXCollections.observableArrayList();
   /**
    * Null until the runLater block in configurarJanela runs, so alerts raised earlier get no owner
    * window.
    */
   private Stage stage;

   /**
    * Does not run a search; carregarInicial does that. configurarOrdenacao runs before the radios
    * are moved, and configurarResumo must run only once, since cartao detaches each field from its
    * FXML parent.
    */
   @Override
   @FXML
   protected void initialize() {
      txDataFinal.setValue(LocalDate.now());
      // The default period runs from one month ago to today.
      txDataInicial.setValue(LocalDate.now().minusMonths(1));
      cbFuncionario.setEditable(false);
      cbFuncionario.setPromptText("Nome do vendedor");
      cbFuncionario.getItems().setAll("TODOS");
      cbFuncionario.setValue("TODOS");

      bGerar.setOnAction(e -> pesquisar());
      txFiltro.setOnAction(e -> aplicarFiltroEOrdenacao());
      // Re-filters on every keystroke; the Enter handler above only repeats the same pass.
      txFiltro.textProperty().addListener((obs, ant, atual) -> aplicarFiltroEOrdenacao());
      bGerar.setDisable(false);
      jButton1.setDisable(false);
      jButton2.setDisable(false);

      // The lambda reads stage when clicked, so it is still null if the button is used before
      // configurarJanela's deferred block has run.
      jButton1.setOnAction(e -> RelatorioTabelaExportador.exportarExcel(
         stage,
         TabelaPrincipal,
         "relatorio_pedidos_welvivio.xls",
         "Pedidos"
      ));
      jButton2.setOnAction(e -> RelatorioTabelaExportador.exportarPdf(
         stage,
         TabelaPrincipal,
         "relatorio_pedidos_welvivio.pdf",
         "RELATÓRIO DE PEDIDOS WELVIVIO"
      ));

      configurarOrdenacao();
      ajustarOrdenacaoParaLargurasMenores();
      configurarTabela();
      configurarResumo();
      configurarIcones();
      configurarMenuContexto();
      configurarJanela();
      // Starts every total at zero and leaves the chart empty until the first search finishes.
      limparTotais();
   }

   /**
    * Public entry point that runs the first search after the view is set up.
    */
   public void carregarInicial() {
      pesquisar();
   }

   /**
    * Expects r1 to sit in an HBox whose parent is a VBox; otherwise the casts throw. The children
    * are copied before clearing so they can move into a FlowPane, which wraps the options on
    * narrow windows. The pane takes the row's old index, so the filter layout keeps its order.
    */
   private void ajustarOrdenacaoParaLargurasMenores() {
      HBox linha = (HBox) r1.getParent();
      VBox filtros = (VBox) linha.getParent();
      int posicao = filtros.getChildren().indexOf(linha);
      List<Node> opcoes = new ArrayList<>(linha.getChildren());
      linha.getChildren().clear();
      FlowPane ordenacao = new FlowPane(10, 6);
      ordenacao.getChildren().setAll(opcoes);
      filtros.getChildren().set(posicao, ordenacao);
   }

   /**
    * Three main cards share the width equally. Nine detail cards sit in a wrapping FlowPane inside
    * a scroll pane limited to 190px, shown only while the toggle is selected.
    */
   private void configurarResumo() {
      HBox principais = new HBox(10,
         cartao("Pedido aberto", txPedidoAberto),
         cartao("Orçamento", txOrcamento),
         cartao("Pedido faturado", txPedidoFaturado)
      );
      principais.getChildren().forEach(card -> HBox.setHgrow(card, Priority.ALWAYS));

      FlowPane detalhes = new FlowPane(10, 10);
      detalhes.getChildren().addAll(
         cartao("Pedido aberto cancelado", txPedidoAbertoCanc),
         cartao("Orçamento cancelado", txOrcamentoCanc),
         cartao("Pedido faturado cancelado", txPedidoFaturadoCanc),
         cartao("Dinheiro", txDinheiro),
         cartao("Débito", txDebito),
         cartao("Crédito", txCredito),
         cartao("VR/VA", txVR),
         cartao("Banco", txCheque),
         cartao("Crediário", txCrediario)
      );

      ToggleButton alternar = new ToggleButton("▸ Cancelamentos e formas de pagamento");
      alternar.getStyleClass().addAll("letra-secundaria-h2", "pedido-multi-alternador");
      alternar.selectedProperty().addListener((obs, ant, expandido) ->
         alternar.setText((expandido ? "▾ " : "▸ ") + "Cancelamentos e formas de pagamento")
      );

      ScrollPane rolagem = new ScrollPane(detalhes);
      rolagem.setFitToWidth(true);
      rolagem.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
      rolagem.setMaxHeight(190);
      rolagem.getStyleClass().add("pedido-multi-rolagem");
      rolagem.visibleProperty().bind(alternar.selectedProperty());
      // Binding managed as well as visible makes the hidden scroll pane take no layout space, so
      // the summary shrinks when collapsed.
      rolagem.managedProperty().bind(alternar.selectedProperty());

      VBox resumo = new VBox(8, principais, alternar, rolagem);
      resumo.setMaxWidth(Double.MAX_VALUE);
      HBox.setHgrow(resumo, Priority.ALWAYS);
      resumoTotaisWelvivio.getChildren().setAll(resumo);
   }

   /**
    * Needs the field's current parent to be a Pane. The field is detached and restyled, with
    * setAll dropping its FXML style classes, then wrapped with a caption. A min width of 0 and a
    * pref width of 190 let the cards shrink and share space evenly.
    */
   private VBox cartao(String titulo, TextField valor) {
      ((Pane) valor.getParent()).getChildren().remove(valor);
      valor.setEditable(false);
      valor.setFocusTraversable(false);
      valor.getStyleClass().setAll("letra-painel-h1", "pedido-multi-valor");

      Label legenda = new Label(titulo);
      legenda.getStyleClass().add("letra-painel-h2");
      VBox card = new VBox(6, legenda, valor);
      card.getStyleClass().addAll("painel", "pedido-multi-card");
      card.setMinWidth(0);
      card.setPrefWidth(190);
      card.setMaxWidth(Double.MAX_VALUE);
      return card;
   }

   /**
    * Each property name is resolved by PropertyValueFactory against a matching getter, such as
    * getNumeroPedido for "numeroPedido". A misspelled name gives empty cells rather than an error.
    * With the constrained policy, the preferred widths act as starting proportions for the table
    * width.
    */
   private void configurarTabela() {
      TabelaPrincipal.getColumns().setAll(
         coluna("Pedido", "numeroPedido", 80),
         coluna("Data hora", "emissaoFormatada", 145),
         coluna("Situação", "statusDescricao", 150),
         coluna("Loja", "lojaDescricao", 160),
         coluna("Cliente", "nomeCliente", 210),
         coluna("CPF/CNPJ", "cpfCnpjCliente", 135),
         coluna("Vendedor", "nomeVendedor", 150),
         coluna("Operador", "nomeOperador", 150),
         coluna("Valor bruto", "valorBrutoFormatado", 110),
         coluna("Desconto", "descontoFormatado", 100),
         coluna("Acréscimo", "acrescimoFormatado", 100),
         coluna("Valor líquido", "valorLiquidoFormatado", 115)
      );
      TabelaPrincipal.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
   }

   private void configurarIcones() {
      definirIcone(imgVFaturado, "/icon/money.png");
      definirIcone(imgTickM, "/icon/money.png");
      definirIcone(imgTPedi, "/icon/positivo.png");
      definirIcone(imgPFat, "/icon/positivo.png");
      definirIcone(imgPAbert, "/icon/atencao.png");
      definirIcone(imgPcanc, "/icon/negativo.png");
   }

   /**
    * If the resource is missing, the ImageView is left without an image instead of failing.
    */
   private void definirIcone(ImageView imageView, String caminho) {
      URL recurso = getClass().getResource(caminho);
      if (recurso != null) {
         imageView.setImage(new Image(recurso.toExternalForm()));
      }
   }

   private TableColumn<PedidoRelatorioObjeto, Object> coluna(String titulo, String propriedade, double largura) {
      TableColumn<PedidoRelatorioObjeto, Object> coluna = new TableColumn<>(titulo);
      coluna.setCellValueFactory(new PropertyValueFactory<>(propriedade));
      coluna.setPrefWidth(largura);
      return coluna;
   }

   /**
    * Stops if the period is invalid. The seller is read on the FX thread before the task starts.
    * Loading stays on after success, because carregarFormasPagamento clears it at the end of the
    * second pass; only the failure path clears it here.
    */
   private void pesquisar() {
      if (!periodoValido()) {
         return;
      }
      String vendedor = vendedor();
      setCarregando(true);
      Task<List<PedidoRelatorioObjeto>> tarefa = new Task<>() {
         @Override
         protected List<PedidoRelatorioObjeto> call() throws Exception {
            return endpoint.listar(WelvivioContext.idSistema, txDataInicial.getValue(), txDataFinal.getValue(), null, null, null, vendedor, null);
         }
      };
      tarefa.setOnSucceeded(e -> {
         // A null result is treated like an empty one, so later steps can rely on a non-null list.
         List<PedidoRelatorioObjeto> lista = tarefa.getValue() == null ? List.of() : tarefa.getValue();
         dadosCarregados.setAll(lista);
         // Order matters: the seller combo is refreshed, then the table and totals are shown, then
         // the payment-form pass starts, and that pass later re-filters again.
         preencherFuncionarios(lista);
         aplicarFiltroEOrdenacao();
         carregarFormasPagamento(lista);
      });
      tarefa.setOnFailed(e -> {
         setCarregando(false);
         Alerta.mostrarAlerta(stage, "Não foi possível consultar os pedidos na nuvem.\n" + mensagem(tarefa.getException()));
      });
      executar(tarefa, "relatorio-pedidos-welvivio");
   }

   /**
    * The filtered view is copied into a new list because the view itself can't be sorted in place.
    * The copy also keeps dadosCarregados in search order. Totals and the chart are computed from
    * this filtered copy, so they always match what the table shows.
    */
   private void aplicarFiltroEOrdenacao() {
      String filtro = txFiltro.getText();
      ObservableList<PedidoRelatorioObjeto> filtrados = FXCollections.observableArrayList(
         dadosCarregados.filtered(item -> FiltroRelatorio.corresponde(
            filtro,
            item.getNumeroPedido(),
            item.getIdPedidoLocal(),
            item.getEmissaoFormatada(),
            item.getStatusDescricao(),
            item.getLojaDescricao(),
            item.getIdSistema(),
            item.getNomeCliente(),
            item.getCpfCnpjCliente(),
            item.getNomeVendedor(),
            item.getNomeOperador(),
            item.getValorBrutoFormatado(),
            item.getDescontoFormatado(),
            item.getAcrescimoFormatado(),
            item.getValorLiquidoFormatado(),
            item.getValorDinheiro(),
            item.getValorDebito(),
            item.getValorCredito(),
            item.getValorVrVa(),
            item.getValorBanco(),
            item.getValorCrediario()
         ))
      );
      TabelaPrincipal.setItems(filtrados);
      ordenarSelecionado();
      atualizarTotais(filtrados);
   }

   /**
    * Right-clicking a row offers Detail, which fetches that order's XML and shows it.
    */
   private void configurarMenuContexto() {
      MenuItem itemDetalhe = new MenuItem("Detalhe");
      itemDetalhe.setOnAction(e -> abrirDetalhe());
      TabelaPrincipal.setContextMenu(new ContextMenu(itemDetalhe));
   }

   /**
    * The group makes the radios mutually exclusive. r1 is selected before the listener is added,
    * so no sort runs during initialize.
    */
   private void configurarOrdenacao() {
      ToggleGroup grupo = new ToggleGroup();
      List.of(r1, r2, r3, r4, r5, r6, r7, r8, r9, r10, r11).forEach(radio -> radio.setToggleGroup(grupo));
      r1.setSelected(true);
      grupo.selectedToggleProperty().addListener((obs, ant, atual) -> ordenarSelecionado());
   }

   /**
    * All keys sort in descending order except the seller and client names, which sort ascending
    * and ignore case. With no match, the order number is used, with null numbers counted as 0; for
    * example 5, 12 and null sort as 12, 5, then the null one. The sort works in place on the
    * table's current list.
    */
   private void ordenarSelecionado() {
      if (TabelaPrincipal.getItems() == null || TabelaPrincipal.getItems().isEmpty()) {
         return;
      }
      Comparator<PedidoRelatorioObjeto> comparador;
      if (r2.isSelected()) {
         // nullsLast is applied before reversed(), so orders with a missing or unreadable emission
         // date end up first.
         comparador = Comparator.comparing(this::emissao, Comparator.nullsLast(Comparator.naturalOrder())).reversed();
      } else if (r3.isSelected()) {
         comparador = Comparator.comparing(this::valorLiquido).reversed();
      } else if (r4.isSelected()) {
         comparador = Comparator.comparing(PedidoRelatorioObjeto::getValorDinheiro).reversed();
      } else if (r5.isSelected()) {
         comparador = Comparator.comparing(PedidoRelatorioObjeto::getValorDebito).reversed();
      } else if (r6.isSelected()) {
         comparador = Comparator.comparing(PedidoRelatorioObjeto::getValorCredito).reversed();
      } else if (r7.isSelected()) {
         comparador = Comparator.comparing(PedidoRelatorioObjeto::getValorVrVa).reversed();
      } else if (r8.isSelected()) {
         comparador = Comparator.comparing(PedidoRelatorioObjeto::getValorBanco).reversed();
      } else if (r9.isSelected()) {
         comparador = Comparator.comparing(PedidoRelatorioObjeto::getValorCrediario).reversed();
      } else if (r10.isSelected()) {
         comparador = Comparator.comparing(this::nomeVendedor, String.CASE_INSENSITIVE_ORDER);
      } else if (r11.isSelected()) {
         comparador = Comparator.comparing(this::nomeCliente, String.CASE_INSENSITIVE_ORDER);
      } else {
         comparador = Comparator.comparing(this::numeroPedido).reversed();
      }
      FXCollections.sort(TabelaPrincipal.getItems(), comparador);
   }

   /**
    * For an empty result, it only sorts and ends loading. Otherwise it calls buscarDetalhes once
    * per item that has a multi-order id, one after another on a single background thread. The
    * calls fill payment forms and XML on the shared item objects. If any call throws, the whole
    * pass fails, but earlier items keep the values already set.
    */
   private void carregarFormasPagamento(List<PedidoRelatorioObjeto> lista) {
      if (lista.isEmpty()) {
         ordenarSelecionado();
         setCarregando(false);
         return;
      }
      Task<Void> tarefa = new Task<Void>() {
         @Override
         protected Void call() throws Exception {
            for (PedidoRelatorioObjeto item : lista) {
               if (item.getIdMultiPedido() == null) {
                  continue;
               }
               PedidoRelatorioObjeto detalhe = endpoint.buscarDetalhes(WelvivioContext.idSistema, item.getIdMultiPedido());
               // A missing detail or missing list becomes an empty list, so that item's payment
               // amounts come from no forms.
               item.setFormasPagamento(detalhe == null || detalhe.getFormasPagamento() == null ? List.of() : detalhe.getFormasPagamento());
               // The XML is only replaced when the detail has one, so an existing value is never
               // cleared.
               if (detalhe != null && detalhe.getXml() != null) {
                  item.setXml(detalhe.getXml());
               }
            }
            return null;
         }
      };
      // Re-filtering lets totals and the chart include the newly set payment forms; refresh
      // redraws cells whose item objects changed in place.
      tarefa.setOnSucceeded(e -> {
         aplicarFiltroEOrdenacao();
         TabelaPrincipal.refresh();
         setCarregando(false);
      });
      tarefa.setOnFailed(e -> {
         setCarregando(false);
         Alerta.mostrarAlerta(stage, "Não foi possível carregar as formas de pagamento.\n" + mensagem(tarefa.getException()));
      });
      executar(tarefa, "formas-pagamento-pedidos-welvivio");
   }

   private void preencherFuncionarios(List<PedidoRelatorioObjeto> lista) {
      String selecionado = cbFuncionario.getValue();
      List<String> nomes = lista.stream()
         .map(PedidoRelatorioObjeto::getNomeVendedor)
         .filter(nome -> nome != null && !nome.isBlank())
         .distinct()
         .sorted(String.CASE_INSENSITIVE_ORDER)
         .toList();

      if (!cbFuncionario.getItems().contains("TODOS")) {
         cbFuncionario.getItems().add(0, "TODOS");
      }
      nomes.stream()
         .filter(nome -> !cbFuncionario.getItems().contains(nome))
         .forEach(cbFuncionario.getItems()::add);

      String valorVisivel = selecionado == null || selecionado.isBlank() ? "TODOS" : selecionado;
      if (!cbFuncionario.getItems().contains(valorVisivel)) {
         cbFuncionario.getItems().add(valorVisivel);
      }
      cbFuncionario.getSelectionModel().select(valorVisivel);
   }

   /**
    * Parses ISO-8601 local date-time text; null, other formats and parse errors all give null, so
    * the sort never throws on bad dates.
    */
   private LocalDateTime emissao(PedidoRelatorioObjeto pedido) {
      try {
         return pedido.getEmissao() == null ? null : LocalDateTime.parse(pedido.getEmissao());
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * These helpers supply non-null sort keys (zero, 0 or an empty string) so the comparators that
    * use them never see null.
    */
   private BigDecimal valorLiquido(PedidoRelatorioObjeto pedido) {
      return pedido.getValorliq() == null ? BigDecimal.ZERO : pedido.getValorliq();
   }

   private Integer numeroPedido(PedidoRelatorioObjeto pedido) {
      return pedido.getNumeroPedido() == null ? 0 : pedido.getNumeroPedido().intValue();
   }

   private String nomeVendedor(PedidoRelatorioObjeto pedido) {
      return pedido.getNomeVendedor() == null ? "" : pedido.getNomeVendedor();
   }

   private String nomeCliente(PedidoRelatorioObjeto pedido) {
      return pedido.getNomeCliente() == null ? "" : pedido.getNomeCliente();
   }

   /**
    * Needs a selected row. It fetches the details again instead of using XML already loaded by
    * carregarFormasPagamento.
    */
   private void abrirDetalhe() {
      PedidoRelatorioObjeto selecionado = TabelaPrincipal.getSelectionModel().getSelectedItem();
      if (selecionado == null) {
         Alerta.mostrarAlerta(stage, "Selecione um pedido.");
         return;
      }
      Task<PedidoRelatorioObjeto> tarefa = new Task<>() {
         @Override
         protected PedidoRelatorioObjeto call() throws Exception {
            return endpoint.buscarDetalhes(WelvivioContext.idSistema, selecionado.getIdMultiPedido());
         }
      };
      tarefa.setOnSucceeded(e -> exibirCupom(tarefa.getValue()));
      tarefa.setOnFailed(e -> Alerta.mostrarAlerta(stage, "Não foi possível carregar os detalhes.\n" + mensagem(tarefa.getException())));
      executar(tarefa, "detalhe-pedido-welvivio");
   }

   /**
    * Shows an alert when there is no usable XML; errors from rendering the receipt are turned into
    * a short message by mensagem.
    */
   private void exibirCupom(PedidoRelatorioObjeto pedido) {
      if (pedido == null || pedido.getXml() == null || pedido.getXml().isBlank()) {
         Alerta.mostrarAlerta(stage, "O pedido não possui XML para exibir.");
         return;
      }
      try {
         WelvivioContext.exibirCupomXml(pedido.getXml(), null);
      } catch (Exception e) {
         Alerta.mostrarAlerta(stage, mensagem(e));
      }
   }

   /**
    * Fields are matched to status codes: 2, 7, 1, 5, 3 or 6 together, and 4. The headline total
    * counts every order, including null or other status codes. The average ticket divides the
    * summed codes 3 and 6 by their count, rounded half-up to 2 decimals; for example 100.00 over 3
    * orders gives 33.33, and zero orders show zero instead of dividing.
    */
   private void atualizarTotais(List<PedidoRelatorioObjeto> lista) {
      valorStatus(txPedidoAberto, lista, 2);
      valorStatus(txPedidoAbertoCanc, lista, 7);
      valorStatus(txOrcamento, lista, 1);
      valorStatus(txOrcamentoCanc, lista, 5);
      valorStatus(txPedidoFaturado, lista, 3, 6);
      valorStatus(txPedidoFaturadoCanc, lista, 4);
      valorPagamento(txDinheiro, lista, PedidoRelatorioObjeto::getValorDinheiro);
      valorPagamento(txVR, lista, PedidoRelatorioObjeto::getValorVrVa);
      valorPagamento(txDebito, lista, PedidoRelatorioObjeto::getValorDebito);
      valorPagamento(txCheque, lista, PedidoRelatorioObjeto::getValorBanco);
      valorPagamento(txCredito, lista, PedidoRelatorioObjeto::getValorCredito);
      valorPagamento(txCrediario, lista, PedidoRelatorioObjeto::getValorCrediario);

      BigDecimal faturado = soma(lista, 3, 6);
      long quantidadeFaturada = lista.stream().filter(p -> status(p, 3, 6)).count();
      BigDecimal abertos = soma(lista, 2);
      long quantidadeAbertos = lista.stream().filter(p -> status(p, 2)).count();
      BigDecimal cancelados = soma(lista, 4, 5, 7);
      long quantidadeCancelados = lista.stream().filter(p -> status(p, 4, 5, 7)).count();
      BigDecimal totalPedidos = lista.stream()
         .map(PedidoRelatorioObjeto::getValorliq)
         .map(valor -> valor == null ? BigDecimal.ZERO : valor)
         .reduce(BigDecimal.ZERO, BigDecimal::add);

      txValorFaturadoBRA.setText(MOEDA.format(faturado));
      txTicketMedioBRA.setText(MOEDA.format(quantidadeFaturada == 0
         ? BigDecimal.ZERO
         : faturado.divide(BigDecimal.valueOf(quantidadeFaturada), 2, RoundingMode.HALF_UP)));

      txPedidoTotalBRA.setText(resumo(lista.size(), totalPedidos));
      txPedidoFaturadoBRA.setText(resumo(quantidadeFaturada, faturado));
      txPedidoAberttoBRA.setText(resumo(quantidadeAbertos, abertos));
      txPedidosCanceladosBRA.setText(resumo(quantidadeCancelados, cancelados));
      atualizarGrafico(lista);
   }

   /**
    * Produces text such as "3 - R$ 100,00", where the count comes before the formatted value.
    */
   private String resumo(long quantidade, BigDecimal valor) {
      return quantidade + " - " + MOEDA.format(valor == null ? BigDecimal.ZERO : valor);
   }

   /**
    * Sums six payment kinds. When the total is zero the chart stays empty, which also keeps
    * dadoGrafico from dividing by zero. Otherwise all six slices are added, including zero ones.
    */
   private void atualizarGrafico(List<PedidoRelatorioObjeto> lista) {
      BigDecimal dinheiro = somaPagamento(lista, PedidoRelatorioObjeto::getValorDinheiro);
      BigDecimal banco = somaPagamento(lista, PedidoRelatorioObjeto::getValorBanco);
      BigDecimal credito = somaPagamento(lista, PedidoRelatorioObjeto::getValorCredito);
      BigDecimal debito = somaPagamento(lista, PedidoRelatorioObjeto::getValorDebito);
      BigDecimal posPago = somaPagamento(lista, PedidoRelatorioObjeto::getValorCrediario);
      BigDecimal vrVa = somaPagamento(lista, PedidoRelatorioObjeto::getValorVrVa);
      BigDecimal total = dinheiro.add(banco).add(credito).add(debito).add(posPago).add(vrVa);

      graficoPizzza.getData().clear();
      if (total.compareTo(BigDecimal.ZERO) == 0) {
         return;
      }
      graficoPizzza.getData().addAll(
         dadoGrafico("DINHEIRO", dinheiro, total),
         dadoGrafico("BANCO (PIX)", banco, total),
         dadoGrafico("CRÉDITO", credito, total),
         dadoGrafico("DÉBITO", debito, total),
         dadoGrafico("PÓS PAGO", posPago, total),
         dadoGrafico("VR/VA", vrVa, total)
      );
   }

   /**
    * Needs a non-zero total. Each percentage is rounded on its own to 2 decimals, so 30 out of 100
    * is labelled "30.00%", and the labels may not add up to exactly 100.
    */
   private PieChart.Data dadoGrafico(String nome, BigDecimal valor, BigDecimal total) {
      BigDecimal percentual = valor.multiply(BigDecimal.valueOf(100))
         .divide(total, 2, RoundingMode.HALF_UP);
      return new PieChart.Data(nome + " (" + percentual + "%)", valor.doubleValue());
   }

   /**
    * Adds the extracted amounts as returned, without the null-to-zero step that soma applies to
    * net values.
    */
   private BigDecimal somaPagamento(List<PedidoRelatorioObjeto> lista, java.util.function.Function<PedidoRelatorioObjeto, BigDecimal> extrator) {
      return lista.stream()
         .map(extrator)
         .reduce(BigDecimal.ZERO, BigDecimal::add);
   }

   private void limparTotais() {
      atualizarTotais(List.of());
   }

   /**
    * Sums the net value of orders matching any of the given status codes and shows it read-only.
    */
   private void valorStatus(TextField campo, List<PedidoRelatorioObjeto> lista, int... status) {
      campo.setEditable(false);
      campo.setText(MOEDA.format(soma(lista, status)));
   }

   private void valorPagamento(TextField campo, List<PedidoRelatorioObjeto> lista, java.util.function.Function<PedidoRelatorioObjeto, BigDecimal> extrator) {
      campo.setEditable(false);
      BigDecimal total = somaPagamento(lista, extrator);
      campo.setText(MOEDA.format(total));
   }

   /**
    * Orders with a null status are skipped, and a null net value counts as zero; for example codes
    * 3 and 6 over values 10, null and 5 give 15.
    */
   private BigDecimal soma(List<PedidoRelatorioObjeto> lista, int... status) {
      return lista.stream()
         .filter(p -> status(p, status))
         .map(PedidoRelatorioObjeto::getValorliq)
         .map(v -> v == null ? BigDecimal.ZERO : v)
         .reduce(BigDecimal.ZERO, BigDecimal::add);
   }

   /**
    * A null status matches no code, and an empty code list never matches.
    */
   private boolean status(PedidoRelatorioObjeto pedido, int... codigos) {
      if (pedido.getStatus() == null) {
         return false;
      }
      for (int codigo : codigos) {
         if (pedido.getStatus().intValue() == codigo) {
            return true;
         }
      }
      return false;
   }

   /**
    * Deferred because the scene and window aren't available during initialize; by the time the
    * queued block runs, the view must already be in a window or getScene() is null. The key
    * handler replaces any earlier one on the scene: F5 searches again and Esc closes the window.
    */
   private void configurarJanela() {
      Platform.runLater(() -> {
         stage = (Stage) TabelaPrincipal.getScene().getWindow();
         stage.setMaximized(true);
         TabelaPrincipal.getScene().setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.F5) {
               pesquisar();
            }
            if (e.getCode() == KeyCode.ESCAPE) {
               stage.close();
            }
         });
      });
   }

   /**
    * A start date equal to the end date is allowed; only a start after the end is rejected.
    */
   private boolean periodoValido() {
      if (txDataInicial.getValue() == null || txDataFinal.getValue() == null) {
         Alerta.mostrarAlerta(stage, "Informe o período.");
         return false;
      }
      if (txDataInicial.getValue().isAfter(txDataFinal.getValue())) {
         Alerta.mostrarAlerta(stage, "A data inicial não pode ser posterior à data final.");
         return false;
      }
      return true;
   }

   private String vendedor() {
      String valor = cbFuncionario.getValue();
      return valor == null || valor.isBlank() || "TODOS".equalsIgnoreCase(valor.trim()) ? null : valor.trim();
   }

   /**
    * Locks only the search button and the table; the filter field and export buttons stay active,
    * and F5 calls pesquisar directly, so it is not blocked.
    */
   private void setCarregando(boolean carregando) {
      bGerar.setDisable(carregando);
      TabelaPrincipal.setDisable(carregando);
   }

   /**
    * Starts a new named daemon thread for each task, so pending work does not keep the JVM alive
    * when the app exits.
    */
   private void executar(Task<?> tarefa, String nome) {
      Thread thread = new Thread(tarefa, nome);
      thread.setDaemon(true);
      thread.start();
   }

   /**
    * A null or blank message becomes a generic text. Messages that look like raw HTTP, HTML, JSON
    * or exception output are swapped for a connection hint, for example one containing "HTTP ".
    * Any other message is shown as is.
    */
   private String mensagem(Throwable erro) {
      String mensagem = erro == null ? null : erro.getMessage();
      if (mensagem == null || mensagem.isBlank()) {
         return "Erro desconhecido.";
      }
      if (mensagem.contains("HTTP ") || mensagem.contains("Body:") || mensagem.contains("Resposta:")
         || mensagem.contains("<html") || mensagem.contains("{\"timestamp\"")
         || mensagem.contains("Json") || mensagem.contains("Exception")) {
         return "Não foi possível comunicar com o servidor Welvivio. Verifique a conexão e tente novamente.";
      }
      return mensagem;
   }
}
