/*
 * Drives the delivery detail window: it loads one delivery and its payment through EntregaService,
 * fills the labels, item table and history, then shows, hides and highlights actions according to
 * the delivery's SituacaoEntrega. configurar sets the delivery id and refresh callback and
 * performs the first load through carregar, aplicar, atualizarAcoes and atualizarCobranca. Each
 * user action (departure, conclusion, cancellation, new attempt, schedule edit, receiving payment
 * at the PDV) calls the service, reloads this view and runs acaoAtualizacao so the opener can
 * refresh its own list. The fields detalhe, pagamento and idEntrega are shared by all handlers,
 * and every action returns early until detalhe has been loaded.
 */
package operacional.entrega.controller;

import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.responsivo.ViewportResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaAuxiliar;

import core.model.SessaoAplicacao;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.StringConverter;

import operacional.entrega.model.ConclusaoEntrega;
import operacional.entrega.model.EntregaDetalhe;
import operacional.entrega.model.EntregaEvento;
import operacional.entrega.model.EntregaItemDetalhe;
import operacional.entrega.model.Entregador;
import operacional.entrega.model.FormaPagamentoEntrega;
import operacional.entrega.model.NovaTentativaEntrega;
import operacional.entrega.model.PagamentoEntrega;
import operacional.entrega.model.SaidaEntrega;
import operacional.entrega.model.SituacaoEntrega;
import operacional.entrega.service.EntregaService;
import operacional.entrega.service.EntregadorService;
import operacional.entrega.service.RecebedorPedidoEntrega;
import operacional.entrega.service.RomaneioEntregaService;

public class DetalheEntregaController {

    /**
     * Formats the departure and conclusion timestamps and each history event as day/month/year
     * with a 24-hour time; DATA is used for the scheduled date alone.
     */
    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    @FXML private BorderPane raiz;
    @FXML private GridPane gradeOperacao;
    @FXML private VBox painelItensEntrega;
    @FXML private VBox painelAcaoEntrega;
    @FXML private Label labelTitulo;
    @FXML private Label labelCliente;
    @FXML private Label indicadorPronta;
    @FXML private Label indicadorRota;
    @FXML private Label indicadorConclusao;
    @FXML private Label labelAcaoAtual;
    @FXML private Label labelOrientacaoFluxo;
    @FXML private Label labelDestino;
    @FXML private Label labelAgendamento;
    @FXML private Label labelSaida;
    @FXML private Label labelConclusao;
    @FXML private VBox blocoSaidaResumo;
    @FXML private VBox blocoConclusaoResumo;
    @FXML private Label labelOrientacaoItens;
    @FXML private TableView<EntregaItemDetalhe> tabelaItens;
    @FXML private TableColumn<EntregaItemDetalhe, String> colCodigo;
    @FXML private TableColumn<EntregaItemDetalhe, String> colProduto;
    @FXML private TableColumn<EntregaItemDetalhe, BigDecimal> colRetirada;
    @FXML private TableColumn<EntregaItemDetalhe, BigDecimal> colProgramada;
    @FXML private TableColumn<EntregaItemDetalhe, BigDecimal> colCarregada;
    @FXML private TableColumn<EntregaItemDetalhe, BigDecimal> colEntregue;
    @FXML private TableColumn<EntregaItemDetalhe, BigDecimal> colNaoEntregue;
    @FXML private TextField campoEntregador;
    @FXML private TextField campoVeiculo;
    @FXML private TextField campoPlaca;
    @FXML private TextField campoRecebedor;
    @FXML private TextField campoDocumento;
    @FXML private VBox painelDadosSaida;
    @FXML private VBox painelRecebimento;
    @FXML private VBox painelObservacao;
    @FXML private TextArea campoObservacao;
    @FXML private VBox conteudoHistorico;
    @FXML private ListView<String> listaHistorico;
    @FXML private Button botaoAlternarHistorico;
    @FXML private Button botaoSaida;
    @FXML private Button botaoConcluir;
    @FXML private Button botaoCancelarEntrega;
    @FXML private Button botaoNovaTentativa;
    @FXML private Button botaoEditarAgendamento;
    @FXML private Label labelCobranca;
    @FXML private Label labelValorCobranca;
    @FXML private Label labelFormaCobranca;
    @FXML private VBox painelResumoPagamento;
    @FXML private VBox painelCobranca;
    @FXML private ComboBox<FormaPagamentoEntrega> comboPagamentoReal;
    @FXML private Button botaoReceberPedido;

    /**
     * Re-read from the service before each payment-dependent decision (carregar, receberPedido,
     * concluirEntrega), because the order can be paid elsewhere while this window is open; while
     * null, atualizarCobranca treats the order as having nothing to collect.
     */
    private PagamentoEntrega pagamento;
    /**
     * Set from outside through configurarRecebedorPedido; while it is null, receberPedido refuses
     * with a message telling the user to open the delivery from the Central de Entregas.
     */
    private RecebedorPedidoEntrega recebedorPedido;

    public void configurarRecebedorPedido(RecebedorPedidoEntrega recebedorPedido) {
        this.recebedorPedido = recebedorPedido;
    }
    /**
     * Blocks a second receive request while one is running; receberPedido resets it in its finally
     * block and atualizarCobranca mirrors it on the receive button.
     */
    private boolean recebimentoEmAndamento;

    private final EntregaService service;
    private final RomaneioEntregaService romaneioService;
    /**
     * Not fixed for the window's lifetime: a successful novaTentativa replaces it with the id
     * returned by reagendarSaldo, so later reloads and actions work on the new delivery.
     */
    private int idEntrega;
    /**
     * Null until the first successful load; every action handler checks it first, and
     * atualizarAcoes uses it for column visibility and the item summary.
     */
    private EntregaDetalhe detalhe;
    /**
     * Starts as a no-op and configurar replaces a null argument with a no-op, so handlers can run
     * it without a null check.
     */
    private Runnable acaoAtualizacao = () -> { };
    /**
     * Optional; janela() and fechar() fall back to the window of the table's scene when it has not
     * been set.
     */
    private Stage stage;

    /**
     * No-argument constructor that builds its own services; the package-private constructors let
     * callers in this package pass their own instances.
     */
    public DetalheEntregaController() {
        this(new EntregaService(), new RomaneioEntregaService());
    }

    DetalheEntregaController(EntregaService service) {
        this(service, new RomaneioEntregaService());
    }

    /**
     * Fails immediately, naming the parameter, when either service is null, so later handlers
     * never have to check them.
     */
    DetalheEntregaController(EntregaService service, RomaneioEntregaService romaneioService) {
        this.service = Objects.requireNonNull(service, "service");
        this.romaneioService = Objects.requireNonNull(romaneioService, "romaneioService");
    }

    @FXML
    private void initialize() {
        // Hands aplicarEstruturaResponsiva to AlraResponsivo as the layout callback;
        // atualizarAcoes(null) puts the window in its "loading" state, with every state-dependent
        // button hidden, until configurar supplies data.
        AlraResponsivo.instalar(raiz, this::aplicarEstruturaResponsiva);
        configurarTabela();
        comboPagamentoReal.getItems().setAll(FormaPagamentoEntrega.values());
        atualizarAcoes(null);
    }


    private void aplicarEstruturaResponsiva() {
        // Uses the viewport AlraResponsivo has applied to raiz when there is one; otherwise
        // measures raiz with a floor of 1024 by 720, so a root that has not been sized yet (width
        // 0) is measured as 1024 wide rather than zero.
        ViewportResponsivo viewport = AlraResponsivo.viewportAplicado(raiz)
                .orElseGet(() -> ViewportResponsivo.de(
                        Math.max(1024, raiz.getWidth()),
                        Math.max(720, raiz.getHeight())));
        boolean estreita = viewport.faixaLargura() == ViewportResponsivo.FaixaLargura.ESTREITA;
        configurarColunasOperacao(estreita);

        // The item panel always starts at column 0, row 0; in the narrow layout it spans both
        // columns so it gets the full width.
        GridPane.setColumnIndex(painelItensEntrega, 0);
        GridPane.setRowIndex(painelItensEntrega, 0);
        GridPane.setColumnSpan(painelItensEntrega, estreita ? 2 : 1);

        // Narrow layout moves the action panel into row 1 below the items, spanning both columns;
        // wide layout puts it beside the items in column 1, with a minimum width of 360 and a
        // preferred width of 400 (-1 lets the panel compute its own preferred width).
        GridPane.setColumnIndex(painelAcaoEntrega, estreita ? 0 : 1);
        GridPane.setRowIndex(painelAcaoEntrega, estreita ? 1 : 0);
        GridPane.setColumnSpan(painelAcaoEntrega, estreita ? 2 : 1);
        painelAcaoEntrega.setMinWidth(estreita ? 0 : 360);
        painelAcaoEntrega.setPrefWidth(estreita ? -1 : 400);
        painelAcaoEntrega.setMaxWidth(Double.MAX_VALUE);
    }

    /**
     * Expects at least two column constraints declared in the FXML and leaves the grid untouched
     * otherwise, so the index-based get calls below cannot fail.
     */
    private void configurarColunasOperacao(boolean estreita) {
        if (gradeOperacao.getColumnConstraints().size() < 2) {
            return;
        }
        ColumnConstraints itens = gradeOperacao.getColumnConstraints().get(0);
        ColumnConstraints acao = gradeOperacao.getColumnConstraints().get(1);
        // Wide layout splits 70/30 and keeps the action column at least 360 wide; narrow layout
        // uses 50/50, but there both panels span both columns, so each still takes the whole
        // width.
        itens.setHgrow(Priority.ALWAYS);
        acao.setHgrow(estreita ? Priority.ALWAYS : Priority.SOMETIMES);
        itens.setPercentWidth(estreita ? 50 : 70);
        acao.setPercentWidth(estreita ? 50 : 30);
        acao.setMinWidth(estreita ? 0 : 360);
    }

    /**
     * Entry point after the FXML is loaded: it stores the id and callback, then loads
     * synchronously, so a failed first load reaches the caller as an exception instead of an
     * alert.
     */
    public void configurar(int idEntrega, Runnable acaoAtualizacao) {
        this.idEntrega = idEntrega;
        this.acaoAtualizacao = acaoAtualizacao == null ? () -> { } : acaoAtualizacao;
        carregar();
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @FXML
    private void pesquisarEntregador() {
        // Choosing a driver is allowed only in the pre-departure states PRONTA, AGENDADA and
        // EM_SEPARACAO, the same set in which atualizarAcoes makes the transport fields editable.
        if (detalhe == null || (detalhe.situacao() != SituacaoEntrega.PRONTA
                && detalhe.situacao() != SituacaoEntrega.AGENDADA
                && detalhe.situacao() != SituacaoEntrega.EM_SEPARACAO)) {
            return;
        }

        try {
            // The selection is read from the controller returned by JanelaAuxiliar right after the
            // call; nothing is applied when the controller or its selection is null.
            EntregadoresController controller = new JanelaAuxiliar(stage)
                    .showComEscalaDaOrigem("Entregadores", "/fxml/operacional/entrega/entregadores.fxml", ignored -> { });

            if (controller != null && controller.getSelecionado() != null) {
                aplicarEntregador(controller.getSelecionado());
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), "Não foi possível abrir os entregadores: " + e.getMessage());
        }
    }

    /**
     * validarSelecao runs before any field is touched, so an invalid selection throws without
     * changing the form; the three fields filled here are what registrarSaida later sends in
     * SaidaEntrega.
     */
    void aplicarEntregador(Entregador entregador) {
        EntregadorService.validarSelecao(entregador);
        campoEntregador.setText(entregador.nome());
        campoVeiculo.setText(entregador.veiculo());
        campoPlaca.setText(entregador.placa());
    }

    @FXML
    private void atualizar() {
        carregarComAlerta();
    }

    /**
     * Reload path for user-triggered refreshes: where carregar throws, this shows the error in an
     * alert and leaves the view as it was.
     */
    private void carregarComAlerta() {
        try {
            carregar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), "Não foi possível atualizar a entrega: " + e.getMessage());
        }
    }

    /**
     * The payment is fetched before the detail so that aplicar, through atualizarCobranca, works
     * with fresh payment data. Runtime exceptions pass through unchanged and checked ones are
     * wrapped in IllegalStateException with the same message, so callers only need to handle
     * unchecked exceptions. If buscarDetalhe fails, pagamento has already been replaced while the
     * screen still shows the old detail.
     */
    private void carregar() {
        try {
            pagamento = service.buscarPagamento(idEntrega);
            aplicar(service.buscarDetalhe(idEntrega));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private void aplicar(EntregaDetalhe atual) {
        // Stored first because atualizarAcoes and atualizarCobranca read detalhe rather than the
        // argument.
        detalhe = atual;
        labelTitulo.setText("Entrega " + atual.idEntrega() + " — Pedido " + atual.idPedido());
        labelCliente.setText("Cliente: " + texto(atual.cliente()));
        labelDestino.setText(atual.destino());
        labelAgendamento.setText(formatarAgendamento(atual));
        labelSaida.setText(formatarDataHora(atual.saiuEm()));
        labelConclusao.setText(formatarDataHora(atual.entregueEm()));
        mostrar(blocoSaidaResumo, atual.saiuEm() != null);
        mostrar(blocoConclusaoResumo, atual.entregueEm() != null);
        // Pre-filling runs before the table receives the items, so the table opens showing the
        // suggested delivered quantities.
        if (atual.situacao() == SituacaoEntrega.EM_ROTA) {
            prepararConclusaoPadrao(atual);
        }
        tabelaItens.setItems(FXCollections.observableArrayList(atual.itens()));
        // Every reload rewrites the transport, recipient and observation fields from the server
        // data, so anything typed but not saved is discarded.
        campoEntregador.setText(texto(atual.entregadorNome()));
        campoVeiculo.setText(texto(atual.veiculo()));
        campoPlaca.setText(texto(atual.placa()));
        campoRecebedor.setText(texto(atual.recebedorNome()));
        campoDocumento.setText(texto(atual.recebedorDocumento()));
        campoObservacao.clear();
        listaHistorico.setItems(FXCollections.observableArrayList(
                atual.eventos().stream().map(DetalheEntregaController::formatarEvento).toList()));
        // Runs before atualizarCobranca because the latter overrides the Concluir highlight that
        // atualizarApresentacaoDoFluxo sets, making the final highlight depend on the payment.
        atualizarAcoes(atual.situacao());
        atualizarCobranca();
    }

    private void atualizarCobranca() {
        // Three outcomes: amount to collect, order already invoiced, or neither; when
        // precisaReceber is true it wins over faturado in every text below, and the amount is
        // blank while pagamento is null.
        boolean receber = pagamento != null && pagamento.precisaReceber();
        String valor = pagamento == null ? "" : FormatGeral.formatoDinheiro(pagamento.valorPedido());
        boolean faturado = pagamento != null && pagamento.faturado();

        labelCobranca.setText(receber ? "A receber" : faturado ? "Pedido faturado" : "Confira a situação do pedido");
        labelValorCobranca.setText((receber ? "Cobrar " : "Valor do pedido: ") + valor);
        // The "Combinado" branch is reached only when receber is true, which already implies
        // pagamento is not null.
        labelFormaCobranca.setText(receber
                ? "Combinado: " + (pagamento.formaPrevista() == null ? "Não informado" : pagamento.formaPrevista()) + " • Pedido inteiro"
                : faturado ? "Forma registrada: " + (pagamento.formasFaturadas().isBlank()
                ? "Consulte o pedido" : pagamento.formasFaturadas()) : "");

        // The a-receber and faturado pseudo-classes let the stylesheet color the payment summary;
        // both are recomputed on each call, so stale styling cannot remain.
        painelResumoPagamento.pseudoClassStateChanged(PseudoClass.getPseudoClass("a-receber"), receber);
        painelResumoPagamento.pseudoClassStateChanged(PseudoClass.getPseudoClass("faturado"), faturado);

        // Só mostra a área de recebimento quando precisa abrir o PDV.
        boolean emRota = detalhe != null && detalhe.situacao() == SituacaoEntrega.EM_ROTA;
        // Example: EM_ROTA with an amount still to collect shows the collection panel and leaves
        // Concluir unhighlighted; once the payment is registered, receber turns false, the panel
        // hides and Concluir is highlighted.
        destacarAcao(botaoConcluir, emRota && !receber);
        mostrar(painelCobranca, receber && detalhe != null && detalhe.situacao() == SituacaoEntrega.EM_ROTA);
        // Pre-selects the expected payment form only while the user has not picked one, so a
        // choice survives later refreshes.
        if (comboPagamentoReal.getValue() == null && pagamento != null) {
            comboPagamentoReal.setValue(pagamento.formaPrevista());
        }
        botaoReceberPedido.setDisable(recebimentoEmAndamento);
    }

    @FXML
    private void receberPedido() {
        // Re-entry is blocked by recimentoEmAndamento as well as by a missing detail, so
        // double-clicks do not start two receipts.
        if (detalhe == null || recebimentoEmAndamento) {
            return;
        }
        try {
            // Re-reads the payment first: if the order was paid meanwhile, the screen and the
            // opener are refreshed and no receipt is started.
            pagamento = service.buscarPagamento(idEntrega);
            if (!pagamento.precisaReceber()) {
                atualizarCobranca();
                acaoAtualizacao.run();
                return;
            }
            // These IllegalArgumentExceptions are caught below and shown as alerts, so a missing
            // payment form or receiver only produces a message.
            if (comboPagamentoReal.getValue() == null) {
                throw new IllegalArgumentException("Informe como o cliente pagou para abrir o recebimento no PDV.");
            }
            if (recebedorPedido == null) {
                throw new IllegalArgumentException("Abra a entrega pela Central de Entregas para receber no PDV.");
            }

            // The flag and the disabled button cover the receber call; the finally block resets
            // both as soon as receber returns, on early returns and errors too, whether or not the
            // callback has run by then.
            recebimentoEmAndamento = true;
            botaoReceberPedido.setDisable(true);
            // The callback re-reads the payment, refreshes this window and the opener, brings this
            // window back (restoring it if minimized) and confirms; its own errors become alerts
            // instead of reaching recebedorPedido.
            recebedorPedido.receber(detalhe.idPedido(), comboPagamentoReal.getValue(), () -> {
                try {
                    pagamento = service.buscarPagamento(idEntrega);
                    atualizarCobranca();
                    acaoAtualizacao.run();
                    Window janelaAtiva = janela();
                    if (janelaAtiva instanceof Stage atual) {
                        if (atual.isIconified()) {
                            atual.setIconified(false);
                        }
                        atual.toFront();
                        atual.requestFocus();
                    }
                    Alerta.mostrarInfo(janela(), "Pedido faturado",
                            "Recebimento confirmado. Confira os itens e conclua a entrega.");
                } catch (Exception erro) {
                    Alerta.mostrarAlerta(janela(), erro.getMessage());
                }
            });
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), e.getMessage());
        } finally {
            recebimentoEmAndamento = false;
            botaoReceberPedido.setDisable(false);
        }
    }

    /**
     * Suggests a default outcome: only when no transport item has any delivered or not-delivered
     * quantity recorded, each transport item's delivered quantity is set to its loaded quantity.
     * Example: items loaded with 5 and 3, both with zeros recorded, become 5 and 3 delivered; if
     * one already shows 2 delivered, nothing changes, so earlier entries are never overwritten.
     * With no transport items, allMatch is true on the empty stream and the loop has nothing to
     * do.
     */
    private static void prepararConclusaoPadrao(EntregaDetalhe detalhe) {
        boolean semApontamento = detalhe.itens().stream()
                .filter(EntregaItemDetalhe::paraTransporte)
                .allMatch(item -> item.getQuantidadeEntregue().signum() == 0
                        && item.getQuantidadeNaoEntregue().signum() == 0);
        if (!semApontamento) {
            return;
        }
        detalhe.itens().stream()
                .filter(EntregaItemDetalhe::paraTransporte)
                .forEach(item -> item.definirQuantidadeEntregue(item.getQuantidadeCarregada()));
    }

    private void configurarTabela() {
        // PropertyValueFactory finds the value through the matching getter name (getCodigo,
        // getQuantidadeCarregada and so on), so renaming a getter silently empties its column.
        colCodigo.setCellValueFactory(new PropertyValueFactory<>("codigo"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("produto"));
        colRetirada.setCellValueFactory(new PropertyValueFactory<>("quantidadeRetiradaCliente"));
        colProgramada.setCellValueFactory(new PropertyValueFactory<>("quantidadeProgramada"));
        colCarregada.setCellValueFactory(new PropertyValueFactory<>("quantidadeCarregada"));
        // The two result columns read their getters directly, so they show the item's current
        // values after each table refresh.
        colEntregue.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().getQuantidadeEntregue()));
        colNaoEntregue.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().getQuantidadeNaoEntregue()));
        formatarDecimal(colRetirada);
        formatarDecimal(colProgramada);
        formatarDecimal(colCarregada);
        formatarDecimal(colNaoEntregue);
        // Only the delivered column is editable; ConversorDecimal turns the typed text into a
        // BigDecimal, giving null for blank or unparsable input.
        colEntregue.setCellFactory(TextFieldTableCell.forTableColumn(new ConversorDecimal()));
        colEntregue.setOnEditCommit(evento -> {
            try {
                EntregaItemDetalhe item = evento.getRowValue();
                // Edits are accepted only for transport items, only while the delivery is EM_ROTA,
                // and only with a parsed value; an IllegalArgumentException from these checks or
                // from definirQuantidadeEntregue is shown as an alert.
                if (!item.paraTransporte()) {
                    throw new IllegalArgumentException("Este item foi retirado pelo cliente e não faz parte do transporte.");
                }
                if (detalhe == null || detalhe.situacao() != SituacaoEntrega.EM_ROTA) {
                    throw new IllegalArgumentException("As quantidades só podem ser informadas durante a entrega em rota.");
                }
                if (evento.getNewValue() == null) {
                    throw new IllegalArgumentException("Informe uma quantidade válida.");
                }
                item.definirQuantidadeEntregue(evento.getNewValue());
            } catch (IllegalArgumentException e) {
                Alerta.mostrarAlerta(janela(), e.getMessage());
            } finally {
                // Refreshing in every case redraws the rows, so a rejected edit shows the stored
                // value again and dependent columns such as não entregue show what the item now
                // holds.
                tabelaItens.refresh();
            }
        });
        // Spreads the table width across its columns, so no horizontal scrollbar is needed.
        tabelaItens.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    private static void formatarDecimal(TableColumn<EntregaItemDetalhe, BigDecimal> coluna) {
        // Read-only numeric columns show blank for empty rows or null values and otherwise the
        // trimmed form from formatarQuantidade; super.updateItem must run first to keep the cell's
        // empty and item state consistent.
        coluna.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(BigDecimal valor, boolean vazio) {
                super.updateItem(valor, vazio);
                setText(vazio || valor == null ? null : formatarQuantidade(valor));
            }
        });
    }

    /**
     * A null situação means nothing has loaded yet. The "ready" group includes AGENDADA and
     * EM_SEPARACAO as well as PRONTA, and the cancel button depends on podeTransicionarPara, which
     * is called only once situação is known.
     */
    private void atualizarAcoes(SituacaoEntrega situacao) {
        boolean carregada = situacao != null;
        boolean pronta = situacao == SituacaoEntrega.PRONTA
                || situacao == SituacaoEntrega.AGENDADA
                || situacao == SituacaoEntrega.EM_SEPARACAO;
        exibir(botaoSaida, pronta);
        exibir(botaoEditarAgendamento, pronta);
        exibir(botaoConcluir, situacao == SituacaoEntrega.EM_ROTA);
        exibir(botaoNovaTentativa, situacao == SituacaoEntrega.PARCIAL
                || situacao == SituacaoEntrega.NAO_ENTREGUE);
        exibir(botaoCancelarEntrega,
                carregada && situacao.podeTransicionarPara(SituacaoEntrega.CANCELADA));
        // Transport fields are editable only before departure and recipient fields only on route,
        // matching what registrarSaida and concluirEntrega read.
        mostrar(painelDadosSaida, pronta);
        campoEntregador.setEditable(pronta);
        campoVeiculo.setEditable(pronta);
        campoPlaca.setEditable(pronta);
        boolean emRota = situacao == SituacaoEntrega.EM_ROTA;
        campoRecebedor.setEditable(emRota);
        campoDocumento.setEditable(emRota);
        tabelaItens.setEditable(emRota);
        colEntregue.setEditable(emRota);
        mostrar(painelRecebimento, emRota);
        boolean editarMovimentacao = pronta || emRota;
        mostrar(painelObservacao, editarMovimentacao);
        campoObservacao.setEditable(editarMovimentacao);
        campoObservacao.setPromptText(emRota
                ? "Se houver itens não entregues, informe o motivo: cliente ausente, endereço incorreto, recusa..."
                : "Informação importante desta movimentação");

        // The customer-pickup column appears only when at least one item has a positive quantity
        // taken by the customer.
        boolean possuiRetirada = detalhe != null && detalhe.itens().stream()
                .anyMatch(item -> item.getQuantidadeRetiradaCliente().signum() > 0);
        colRetirada.setVisible(possuiRetirada);
        // Loaded, delivered and not-delivered columns appear on route or once a departure time
        // exists, so finished deliveries keep showing their results.
        boolean mostrarResultado = emRota || (detalhe != null && detalhe.saiuEm() != null);
        colCarregada.setVisible(mostrarResultado);
        colEntregue.setVisible(mostrarResultado);
        colNaoEntregue.setVisible(mostrarResultado);
        labelOrientacaoItens.setText(emRota
                ? "Informe a quantidade entregue. O saldo não entregue é calculado automaticamente."
                : resumirItens(detalhe));
        atualizarApresentacaoDoFluxo(situacao);
    }

    private void atualizarApresentacaoDoFluxo(SituacaoEntrega situacao) {
        // Each of the three step indicators is styled by comparing its position (0 ready, 1 on
        // route, 2 concluded) with the current step.
        int etapaAtual = etapaAtual(situacao);
        atualizarIndicador(indicadorPronta, 0, etapaAtual);
        atualizarIndicador(indicadorRota, 1, etapaAtual);
        atualizarIndicador(indicadorConclusao, 2, etapaAtual);

        destacarAcao(botaoSaida, situacao == SituacaoEntrega.PRONTA
                || situacao == SituacaoEntrega.AGENDADA || situacao == SituacaoEntrega.EM_SEPARACAO);
        destacarAcao(botaoConcluir, situacao == SituacaoEntrega.EM_ROTA);

        // Before loading, only the loading message is set and the switch is skipped, because
        // switching on a null enum would throw.
        if (situacao == null) {
            labelAcaoAtual.setText("Carregando operação");
            labelOrientacaoFluxo.setText("Aguarde enquanto os dados são carregados.");
            return;
        }

        switch (situacao) {
            case RASCUNHO -> {
                labelAcaoAtual.setText("Entrega ainda em preparação");
                labelOrientacaoFluxo.setText("Finalize o cadastro e o agendamento antes de iniciar a operação.");
            }
            case AGENDADA, EM_SEPARACAO, PRONTA -> {
                labelAcaoAtual.setText("Registrar saída");
                labelOrientacaoFluxo.setText("Informe o transporte e confirme somente quando o veículo realmente sair.");
            }
            case EM_ROTA -> {
                labelAcaoAtual.setText("Confirmar a entrega");
                labelOrientacaoFluxo.setText("Confira na tabela o que foi entregue e identifique quem recebeu os produtos.");
            }
            case PARCIAL -> {
                labelAcaoAtual.setText("Entrega concluída parcialmente");
                labelOrientacaoFluxo.setText("Parte da carga foi entregue. Confira os saldos na tabela e o registro no histórico.");
            }
            case NAO_ENTREGUE -> {
                labelAcaoAtual.setText("Entrega concluída sem recebimento");
                labelOrientacaoFluxo.setText("Nenhum item foi entregue. Consulte os saldos e o motivo informado no histórico.");
            }
            case ENTREGUE -> {
                labelAcaoAtual.setText("Entrega concluída com sucesso");
                labelOrientacaoFluxo.setText("Todos os itens transportados foram entregues. A operação está finalizada.");
            }
            case CANCELADA -> {
                labelAcaoAtual.setText("Entrega cancelada");
                labelOrientacaoFluxo
                        .setText("Esta entrega não possui novas ações operacionais. Consulte o histórico para ver o cancelamento.");
            }
        }
    }

    @FXML
    private void alternarHistorico() {
        // Toggles visible and managed together so a hidden history frees its layout space.
        boolean mostrar = !conteudoHistorico.isVisible();
        conteudoHistorico.setVisible(mostrar);
        conteudoHistorico.setManaged(mostrar);
        botaoAlternarHistorico.setText(mostrar ? "Ocultar histórico" : "Mostrar histórico");
    }

    /**
     * Maps states to steps: before departure 0, on route 1, every final state including
     * cancellation 2, and null 0. The switch expression must cover every SituacaoEntrega constant,
     * so adding one requires a branch here.
     */
    private static int etapaAtual(SituacaoEntrega situacao) {
        if (situacao == null) {
            return 0;
        }
        return switch (situacao) {
            case RASCUNHO, AGENDADA, EM_SEPARACAO, PRONTA -> 0;
            case EM_ROTA -> 1;
            case PARCIAL, NAO_ENTREGUE, ENTREGUE, CANCELADA -> 2;
        };
    }

    /**
     * All three step classes are removed first so they never pile up; example: with etapaAtual 1,
     * indicator 0 gets etapa-concluida, 1 etapa-atual and 2 etapa-pendente.
     */
    private static void atualizarIndicador(Label indicador, int etapa, int etapaAtual) {
        indicador.getStyleClass().removeAll("etapa-atual", "etapa-concluida", "etapa-pendente");
        indicador.getStyleClass().add(etapa == etapaAtual ? "etapa-atual"
                : etapa < etapaAtual ? "etapa-concluida" : "etapa-pendente");
    }

    /**
     * Removing before adding keeps the highlight class on the button at most once across repeated
     * refreshes.
     */
    private static void destacarAcao(Button botao, boolean destacar) {
        botao.getStyleClass().remove("acao-principal-entrega");
        if (destacar) {
            botao.getStyleClass().add("acao-principal-entrega");
        }
    }

    /**
     * Sends the state as last loaded together with the target state, the observation and the
     * logged-in employee id; on failure the view stays unchanged and shows the message.
     */
    private void alterarSituacao(SituacaoEntrega destino) {
        if (detalhe == null) {
            return;
        }
        try {
            service.alterarSituacao(idEntrega, detalhe.situacao(), destino,
                    campoObservacao.getText(), SessaoAplicacao.idFunc);
            aposMovimentar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), e.getMessage());
        }
    }

    @FXML
    private void registrarSaida() {
        if (detalhe == null || !Alerta.confirmar(janela(),
                "Registrar agora a saída real desta entrega?")) {
            return;
        }
        try {
            // The departure takes driver, vehicle and plate from the editable fields, which may
            // have been filled by aplicarEntregador or typed by hand.
            service.registrarSaida(new SaidaEntrega(idEntrega, campoEntregador.getText(),
                    campoVeiculo.getText(), campoPlaca.getText(), campoObservacao.getText()),
                    SessaoAplicacao.idFunc);
            aposMovimentar();
            // Printing is offered only after the departure is recorded and the view reloaded; if
            // either step throws, the catch shows the error and no print is offered.
            oferecerImpressaoRomaneio();
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), e.getMessage());
        }
    }

    private void oferecerImpressaoRomaneio() {
        if (Alerta.confirmar(janela(),
                "Saída registrada com sucesso.\n\nDeseja imprimir o romaneio para entregar ao motorista?")) {
            imprimirRomaneio();
        }
    }

    @FXML
    private void concluirEntrega() {
        if (detalhe == null) {
            return;
        }
        // Built from the rows currently in the table, so quantities edited in the delivered column
        // are what get concluded; the resulting situação is computed up front for the confirmation
        // text.
        ConclusaoEntrega conclusao = new ConclusaoEntrega(idEntrega, campoRecebedor.getText(),
                campoDocumento.getText(), campoObservacao.getText(), tabelaItens.getItems());
        SituacaoEntrega resultado = conclusao.situacaoFinal();
        try {
            // Valida o motivo e confere o pagamento atualizado antes de confirmar.
            conclusao.validarMotivoNaoEntrega();
            pagamento = service.buscarPagamento(idEntrega);
            pagamento.validarConclusao(conclusao.totalEntregue());
        } catch (Exception e) {
            // On failure the collection area is redrawn, since pagamento may have just been
            // re-read, then the conclusion stops before any confirmation.
            atualizarCobranca();
            Alerta.mostrarAlerta(janela(), e.getMessage());
            return;
        }
        if (!Alerta.confirmar(janela(),
                "Concluir esta entrega como " + resultado.getDescricao() + "?")) {
            return;
        }
        try {
            // The message shows the situação returned by the service; the opener is refreshed and
            // the window closes only after a successful conclusion.
            SituacaoEntrega situacao = service.concluir(conclusao, SessaoAplicacao.idFunc);
            acaoAtualizacao.run();
            Alerta.mostrarInfo(janela(), "Entrega concluída", "Resultado: " + situacao.getDescricao() + ".");
            fechar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), e.getMessage());
        }
    }

    @FXML
    private void cancelarEntrega() {
        // Cancelling always asks for confirmation first, then goes through alterarSituacao with
        // the typed observation.
        if (detalhe == null || !Alerta.confirmar(janela(),
                "Cancelar esta entrega? O histórico será preservado.")) {
            return;
        }
        alterarSituacao(SituacaoEntrega.CANCELADA);
    }

    @FXML
    private void novaTentativa() {
        // A new attempt is allowed only for deliveries that ended PARCIAL or NAO_ENTREGUE, the
        // same states in which atualizarAcoes shows the button.
        if (detalhe == null || (detalhe.situacao() != SituacaoEntrega.PARCIAL
                && detalhe.situacao() != SituacaoEntrega.NAO_ENTREGUE)) {
            return;
        }
        Dialog<NovaTentativaEntrega> dialogo = new Dialog<>();
        dialogo.setTitle("Reagendar saldo — pedido " + detalhe.idPedido());
        dialogo.setHeaderText("Nova tentativa apenas dos produtos ainda não entregues");
        // Defaults are today's date and the current time window, or 08:00 to 18:00 when the
        // delivery has none.
        DatePicker data = new DatePicker(LocalDate.now());
        TextField inicio = new TextField(detalhe.horaInicio() == null ? "08:00" : detalhe.horaInicio().toString());
        TextField fim = new TextField(detalhe.horaFim() == null ? "18:00" : detalhe.horaFim().toString());
        TextArea observacao = new TextArea();
        observacao.setPromptText("Observação da nova tentativa");
        observacao.setPrefRowCount(3);
        VBox conteudo = new VBox(10);
        Label aviso = new Label("O endereço e a forma combinada serão mantidos. A tentativa anterior permanece no histórico.");
        aviso.setWrapText(true);
        conteudo.getChildren().addAll(aviso, new Label("Data"), data,
                new Label("Horário inicial"), inicio, new Label("Horário final"), fim,
                new Label("Observação"), observacao);
        // Every Label child gets the secondary style, the notice text included.
        conteudo.getChildren().stream().filter(Label.class::isInstance)
                .forEach(n -> n.getStyleClass().add("letra-secundaria-h2"));
        dialogo.getDialogPane().setContent(conteudo);
        ButtonType confirmar = new ButtonType("Reagendar saldo", ButtonBar.ButtonData.OK_DONE);
        dialogo.getDialogPane().getButtonTypes().addAll(confirmar, ButtonType.CANCEL);
        JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(dialogo, stage);
        // The event filter runs the rescheduling before the dialog closes: on failure it consumes
        // the click, so the dialog stays open with the inputs kept for correction; on success the
        // window switches to the new delivery id, retitles itself, notifies the opener and
        // reloads.
        dialogo.getDialogPane().lookupButton(confirmar).addEventFilter(
                ActionEvent.ACTION, event -> {
            try {
                NovaTentativaEntrega tentativa = new NovaTentativaEntrega(idEntrega,
                        data.getValue(), CadastroEntregaController.converterHorario(inicio.getText()),
                        CadastroEntregaController.converterHorario(fim.getText()),
                        observacao.getText());
                int nova = service.reagendarSaldo(tentativa, SessaoAplicacao.idFunc);
                idEntrega = nova;
                if (stage != null) {
                    stage.setTitle("Entrega " + nova);
                }
                acaoAtualizacao.run();
                carregarComAlerta();
            } catch (Exception e) {
                event.consume();
                Alerta.mostrarAlerta(dialogo.getDialogPane().getScene().getWindow(), e.getMessage());
            }
        });
        dialogo.showAndWait();
    }

    @FXML
    private void editarAgendamento() {
        if (detalhe == null) {
            return;
        }
        // The dialog receives a function that saves through the service; this window reloads and
        // notifies the opener only when the dialog reports true.
        EditarAgendamentoEntregaDialog dialogo = new EditarAgendamentoEntregaDialog(stage, detalhe,
                edicao -> service.editarAgendamento(edicao, SessaoAplicacao.idFunc));
        if (dialogo.showAndWait().orElse(false)) {
            carregarComAlerta();
            acaoAtualizacao.run();
        }
    }

    @FXML
    private void imprimirRomaneio() {
        if (detalhe == null) {
            return;
        }
        try {
            // Fetches the delivery slip data by the current id and passes it to the print service;
            // any failure becomes an alert.
            romaneioService.imprimir(service.buscarRomaneio(idEntrega));
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), "Não foi possível gerar o romaneio: " + e.getMessage());
        }
    }

    /**
     * Reloads before notifying the opener; if carregar throws, the caller's catch shows the alert
     * and the opener is not refreshed.
     */
    private void aposMovimentar() {
        carregar();
        acaoAtualizacao.run();
    }

    @FXML
    private void fechar() {
        // Prefers the stage passed to setStage, otherwise the table's window when that window is a
        // Stage; with neither, nothing is closed.
        Stage atual = stage;
        if (atual == null && janela() instanceof Stage stageAtual) {
            atual = stageAtual;
        }
        if (atual != null) {
            atual.close();
        }
    }

    /**
     * Uses the window of the table's scene once it is attached, else the stored stage, which may
     * still be null.
     */
    private Window janela() {
        return tabelaItens.getScene() == null ? stage : tabelaItens.getScene().getWindow();
    }

    /**
     * Hidden buttons are also unmanaged, so they take no space, and disabled, so a hidden button
     * cannot fire.
     */
    private static void exibir(Button botao, boolean exibir) {
        botao.setVisible(exibir);
        botao.setManaged(exibir);
        botao.setDisable(!exibir);
    }

    private static void mostrar(VBox painel, boolean mostrar) {
        painel.setVisible(mostrar);
        painel.setManaged(mostrar);
    }

    /**
     * Drops trailing zeros and avoids exponent notation: 5.000 gives "5", 2.50 gives "2.5", and
     * 100 with scale 0 gives "100" rather than the "1E+2" that stripTrailingZeros alone would
     * print.
     */
    static String formatarQuantidade(BigDecimal valor) {
        return valor == null ? "" : valor.stripTrailingZeros().toPlainString();
    }

    /**
     * Counts transport items and sums their programmed quantities. Example: two items programmed
     * at 3 and 1.5 give "2 itens para transporte • 4.5 unidades programadas"; the singular forms
     * appear only for exactly one item and for a total comparing equal to 1, so 1.00 counts as
     * one.
     */
    private static String resumirItens(EntregaDetalhe detalhe) {
        if (detalhe == null) {
            return "Carregando itens...";
        }
        long itens = detalhe.itens().stream().filter(EntregaItemDetalhe::paraTransporte).count();
        BigDecimal quantidade = detalhe.itens().stream()
                .filter(EntregaItemDetalhe::paraTransporte)
                .map(EntregaItemDetalhe::getQuantidadeProgramada)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return itens + (itens == 1 ? " item" : " itens") + " para transporte • "
                + formatarQuantidade(quantidade) + (quantidade.compareTo(BigDecimal.ONE) == 0
                ? " unidade programada" : " unidades programadas");
    }

    private static String formatarAgendamento(EntregaDetalhe detalhe) {
        LocalDate dataAgendada = detalhe.dataAgendada();
        String data = dataAgendada == null ? "Sem data" : DATA.format(dataAgendada);
        String inicio = detalhe.horaInicio() == null ? "" : detalhe.horaInicio().toString();
        String fim = detalhe.horaFim() == null ? "" : detalhe.horaFim().toString();
        // The time range is added when at least one bound exists, and a missing bound stays empty:
        // only a start of 08:00 yields "— 08:00 até " after the date, or after "Sem data".
        String horario = inicio.isBlank() && fim.isBlank() ? "" : " — " + inicio + " até " + fim;
        return data + horario;
    }

    private static String formatarDataHora(LocalDateTime valor) {
        // Null timestamps read "Não registrada"; the summary blocks that use them are hidden
        // anyway when the time is missing.
        return valor == null ? "Não registrada" : DATA_HORA.format(valor);
    }

    private static String formatarEvento(EntregaEvento evento) {
        // Events with no previous state are labelled "Início"; the line is timestamp, previous and
        // new state descriptions, then the employee, with the observation appended trimmed only
        // when it is not blank.
        String origem = evento.situacaoAnterior() == null
                ? "Início"
                : evento.situacaoAnterior().getDescricao();
        String texto = DATA_HORA.format(evento.dataHora()) + " — " + origem
                + " → " + evento.situacaoNova().getDescricao()
                + " — " + texto(evento.funcionario());
        return evento.observacao() == null || evento.observacao().isBlank()
                ? texto : texto + " — " + evento.observacao().trim();
    }

    /**
     * Null-safe trim used for every optional text shown on screen, so null appears as an empty
     * field.
     */
    private static String texto(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Accepts a comma or a dot as the decimal separator: "2,5" becomes 2.5, while "1.234,5"
     * becomes "1.234.5", fails to parse and returns null; blank text also returns null, and the
     * edit-commit handler rejects null with a message.
     */
    private static final class ConversorDecimal extends StringConverter<BigDecimal> {
        @Override
        public String toString(BigDecimal valor) {
            return formatarQuantidade(valor);
        }

        @Override
        public BigDecimal fromString(String texto) {
            if (texto == null || texto.isBlank()) {
                return null;
            }
            try {
                return new BigDecimal(texto.trim().replace(',', '.'));
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
