/*
 * Drives a three-tab commission report screen: a summary by vendor, one vendor's orders and that
 * vendor's items, each with its own table, ordering choice, field picker and status label held in
 * an Aba. Queries run through a Fonte on a two-thread background pool, and pages are appended to
 * the tables as the user scrolls, while a per-tab generation counter discards replies that a newer
 * query has superseded. A period must first be generated, which fills the summary and a bar chart
 * and, once a vendor is chosen, the order and item tabs; the vendor list loads at start. Each
 * background call checks that the application session still matches the snapshot taken at start,
 * and once it differs the screen is cleared and locked for good. Exports re-read the applied
 * queries page by page into a temporary file, which is then moved over the chosen PDF or Excel
 * path.
 */
package relatorio.comissao.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.Tema;

import conexao.DatabaseSettings;

import consultas.execucao.ConsultasLocais;

import core.model.SessaoAplicacao;

import java.io.File;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.prefs.Preferences;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Parent;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Popup;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;
import javafx.util.StringConverter;

import relatorio.consulta.ConsultasComissoes;
import relatorio.model.RelatorioComissaoEstoqueObjeto;
import relatorio.model.RelatorioComissaoPedidoObjeto;

public class ComissaoController {

    @FXML private Parent raizMenuRevisada;
    @FXML private TableView<Object> tbResumoFat;
    @FXML private TableView<Object> tbComissaoPedido;
    @FXML private TableView<Object> tabela2;
    @FXML private DatePicker txAno1;
    @FXML private DatePicker txAno2;
    @FXML private Button jButton1;
    @FXML private Button jButton2;
    @FXML private Button jButton3;
    @FXML private Button jButton4;
    @FXML private Button jButton5;
    @FXML private Button jButton6;
    @FXML private Button camposResumo;
    @FXML private Button camposPedidos;
    @FXML private Button camposItens;
    @FXML private Button btGrafico;
    @FXML private ComboBox<ConsultasComissoes.Ordenacao> ordemResumo;
    @FXML private ComboBox<ConsultasComissoes.Ordenacao> ordemPedidos;
    @FXML private ComboBox<ConsultasComissoes.Ordenacao> ordemItens;
    @FXML private ComboBox<ConsultasComissoes.Vendedor> cbVend;
    @FXML private TextField txFaturado;
    @FXML private TextField txFaturamento;
    @FXML private TextField txSomatoriaComissao;
    @FXML private TextField txFiltroDetalhes;
    @FXML private Label statusResumo;
    @FXML private Label statusPedidos;
    @FXML private Label statusItens;
    @FXML private Label avisoGrafico;
    @FXML private Label jLabel8;
    @FXML private StackPane painelGrafico;
    @FXML private TabPane abas;

    /**
     * One Aba per section, filled in initialize; EnumMap iterates in Secao declaration order, so
     * loops over estados always visit the sections in that order.
     */
    private final EnumMap<ConsultasComissoes.Secao, Aba> estados = new EnumMap<>(ConsultasComissoes.Secao.class);
    /**
     * Daemon threads, so pending queries do not keep the JVM alive; the pool is shut down with
     * interrupts in fechar.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2,
            runnable -> {
                Thread thread = new Thread(runnable, "relatorio-comissoes");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Restarted on each keystroke in the item filter, so only the text present 350 ms after the
     * last change is queried.
     */
    private final PauseTransition debounce = new PauseTransition(Duration.millis(350));
    private final Fonte fonte;
    /**
     * Null means initialize resolves a per-user node instead.
     */
    private final Preferences preferenciasInjetadas;
    /**
     * Stays null when the preference store throws SecurityException; reads and saves then receive
     * null.
     */
    private Preferences preferencias;
    /**
     * Snapshot taken in initialize and compared by record equality against Sessao.atual() before
     * and after every background call.
     */
    private Sessao sessao;
    /**
     * Normalized period from the last gerar; while null, parametros returns null and no tab can be
     * queried.
     */
    private ConsultasComissoes.Parametros periodoAplicado;
    private Task<?> tarefaOpcoes;
    private Task<?> tarefaGrafico;
    private Task<?> tarefaExportacao;
    /**
     * Bumped on each chart request or cancellation; chart handlers compare their captured value
     * and drop stale results.
     */
    private long geracaoGrafico;
    /**
     * Volatile because export tasks read it from worker threads in verificar.
     */
    private volatile boolean fechado;
    /**
     * Sticky: once ativa sees a different session it stays true, and every later ativa call
     * returns false.
     */
    private boolean sessaoAlterada;
    /**
     * True while an export task runs; blocks queries, field changes and new exports until the task
     * finishes or fails.
     */
    private boolean exportando;
    /**
     * Set around programmatic changes to tables, combos and date pickers so that their listeners
     * and the sort policy ignore those changes.
     */
    private boolean ajustando;
    /**
     * Last window seen; used as owner for alerts, the file dialog and the field popup.
     */
    private Window janela;
    private Popup popupCampos;
    /**
     * Kept so descartarGrafico can detach the width listener of the chart being replaced.
     */
    private ChangeListener<Number> larguraGrafico;

    /**
     * Default wiring: each Fonte method forwards to ConsultasLocais.exigir with the matching query
     * constant, and preferences are left to initialize.
     */
    public ComissaoController() {
        this(new Fonte() {
            @Override public ConsultasComissoes.PaginaResultado pagina(ConsultasComissoes.PaginaParametros parametros) {
                return ConsultasLocais.exigir(ConsultasComissoes.PAGINA, parametros);
            }
            @Override public ConsultasComissoes.GraficoResultado grafico(ConsultasComissoes.Parametros parametros) {
                return ConsultasLocais.exigir(ConsultasComissoes.GRAFICO, parametros);
            }
            @Override public ConsultasComissoes.Opcoes opcoes() {
                return ConsultasLocais.exigir(ConsultasComissoes.OPCOES, new ConsultasComissoes.OpcoesParametros(0));
            }
            @Override public ConsultasComissoes.Exportacao exportacao(ConsultasComissoes.ExportacaoParametros parametros) {
                return ConsultasLocais.exigir(ConsultasComissoes.EXPORTACAO, parametros);
            }
        }, null);
    }

    /**
     * Accepts any Fonte and preference node; fonte must not be null, preferencias may be.
     */
    ComissaoController(Fonte fonte, Preferences preferencias) {
        this.fonte = Objects.requireNonNull(fonte);
        this.preferenciasInjetadas = preferencias;
    }

    /**
     * Order matters: preferences must exist before configurar reads saved fields, and estados must
     * be filled before the listeners below look tabs up.
     */
    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(raizMenuRevisada);
        sessao = Sessao.atual();
        try {
            // Default node is keyed by database address and employee id, so each login on each
            // base keeps its own field choices.
            preferencias = preferenciasInjetadas != null ? preferenciasInjetadas :
                    Preferences.userNodeForPackage(getClass()).node(ComissaoCampos.chave(sessao.base(), sessao.funcionario()));
        } catch (SecurityException e) {
            preferencias = null;
        }
        // Default period runs from the first day of the current month to today; it is not queried
        // until gerar runs.
        txAno1.setValue(LocalDate.now().withDayOfMonth(1));
        txAno2.setValue(LocalDate.now());

        estados.put(ConsultasComissoes.Secao.RESUMO, new Aba(ConsultasComissoes.Secao.RESUMO,
                tbResumoFat, ordemResumo, camposResumo, statusResumo));
        estados.put(ConsultasComissoes.Secao.PEDIDOS, new Aba(ConsultasComissoes.Secao.PEDIDOS,
                tbComissaoPedido, ordemPedidos, camposPedidos, statusPedidos));
        estados.put(ConsultasComissoes.Secao.ITENS, new Aba(ConsultasComissoes.Secao.ITENS,
                tabela2, ordemItens, camposItens, statusItens));
        estados.values().forEach(this::configurar);

        // Only the display direction is implemented; entries come from the loaded vendor list,
        // never from typed text.
        cbVend.setConverter(new StringConverter<>() {
            @Override public String toString(ConsultasComissoes.Vendedor vendedor) {
                return vendedor == null ? "" : vendedor.nome();
            }
            @Override public ConsultasComissoes.Vendedor fromString(String valor) {
                throw new UnsupportedOperationException();
            }
        });
        jButton1.setOnAction(event -> gerar());
        jButton2.setOnAction(event -> exportar(ConsultasComissoes.Secao.RESUMO, true));
        jButton3.setOnAction(event -> exportar(ConsultasComissoes.Secao.RESUMO, false));
        jButton4.setOnAction(event -> exportar(ConsultasComissoes.Secao.PEDIDOS, true));
        jButton5.setOnAction(event -> exportar(ConsultasComissoes.Secao.PEDIDOS, false));
        jButton6.setOnAction(event -> exportar(ConsultasComissoes.Secao.ITENS, false));
        btGrafico.setOnAction(event -> alternarGrafico());
        // Vendor changes made in code, such as filling the list in carregarOpcoes, are muted by
        // ajustando; user changes reload the order and item tabs.
        cbVend.valueProperty().addListener((o, antes, depois) -> { if (!ajustando) carregarVendedor(); });
        debounce.setOnFinished(event -> consultarInicial(estados.get(ConsultasComissoes.Secao.ITENS)));
        // Empties the item tab at once so stale rows are not shown while the debounce waits; the
        // query itself starts when the pause ends.
        txFiltroDetalhes.textProperty().addListener((o, antes, depois) -> {
            if (ajustando || exportando || !ativa()) return;
            invalidar(estados.get(ConsultasComissoes.Secao.ITENS));
            statusItens.setText("Atualizando filtro...");
            debounce.playFromStart();
        });
        // Date edits never query; they only warn that the dates are not yet applied.
        txAno1.valueProperty().addListener((o, a, b) -> marcarPeriodoPendente());
        txAno2.valueProperty().addListener((o, a, b) -> marcarPeriodoPendente());
        // Deferred so the newly shown tab has been laid out before its scroll bar is looked up;
        // instalarRolagem skips tabs that are not selected.
        abas.getSelectionModel().selectedIndexProperty().addListener((o, a, b) ->
                Platform.runLater(() -> estados.values().forEach(this::instalarRolagem)));
        // The window may not exist yet at initialize, so the scene and then its window are watched
        // to attach the close handler.
        raizMenuRevisada.sceneProperty().addListener((o, a, cena) -> {
            if (cena != null) {
                cena.windowProperty().addListener((p, velha, nova) -> observarJanela(nova));
                observarJanela(cena.getWindow());
            }
        });
        // Covers a scene that was already attached before the listener above was added.
        if (raizMenuRevisada.getScene() != null) observarJanela(raizMenuRevisada.getScene().getWindow());
        atualizarControles();
        // The vendor list loads before any report is generated; its success handler selects the
        // first vendor.
        carregarOpcoes();
    }

    private void configurar(Aba aba) {
        // Columns from the FXML are replaced by one per field of the section; each column's
        // userData holds its Campo, which sorting, field selection and export read back.
        aba.tabela.getColumns().clear();
        aba.tabela.setPlaceholder(new Label("Nenhum registro encontrado."));
        for (ConsultasComissoes.Campo campo : ComissaoCampos.campos(aba.secao)) {
            TableColumn<Object, Object> coluna = new TableColumn<>(ComissaoCampos.rotulo(campo, aba.secao));
            coluna.setUserData(campo);
            // Text fields such as names and products get wider columns than numeric ones.
            coluna.setPrefWidth(switch (campo) {
                case VENDEDOR, CLIENTE, PRODUTO, CARACTERISTICA -> 220;
                default -> 150;
            });
            // The cell keeps the raw value; the cell factory below turns it into display text with
            // the field's formatting.
            coluna.setCellValueFactory(v -> new ReadOnlyObjectWrapper<>(ComissaoCampos.valor(campo, v.getValue())));
            coluna.setCellFactory(c -> new TableCell<>() {
                @Override protected void updateItem(Object valor, boolean vazio) {
                    super.updateItem(valor, vazio);
                    setText(vazio ? null : ComissaoCampos.formatar(campo, valor));
                }
            });
            aba.tabela.getColumns().add(coluna);
        }
        // Restores the saved visible fields and their order for this section.
        exibirCampos(aba, ComissaoCampos.ler(preferencias, aba.secao));
        aba.ordem.setConverter(new StringConverter<>() {
            @Override public String toString(ConsultasComissoes.Ordenacao o) {
                return o == null ? "" : ComissaoCampos.rotulo(o.campo(), aba.secao) +
                        (o.descendente() ? " (decrescente)" : " (crescente)");
            }
            @Override public ConsultasComissoes.Ordenacao fromString(String valor) {
                throw new UnsupportedOperationException();
            }
        });
        // Each field is offered twice, ascending then descending, so a section with n fields has
        // 2n ordering entries.
        for (ConsultasComissoes.Campo campo : ComissaoCampos.campos(aba.secao)) {
            aba.ordem.getItems().add(new ConsultasComissoes.Ordenacao(campo, false));
            aba.ordem.getItems().add(new ConsultasComissoes.Ordenacao(campo, true));
        }
        // Default ordering is net value descending for the summary and order number descending for
        // the other tabs.
        aba.ordem.setValue(new ConsultasComissoes.Ordenacao(aba.secao == ConsultasComissoes.Secao.RESUMO
                ? ConsultasComissoes.Campo.LIQUIDO : ConsultasComissoes.Campo.PEDIDO, true));
        // Choosing an ordering drops any header sort, under ajustando so the sort policy does not
        // fire, because a header sort would take precedence in parametros; then the tab is
        // requeried from page 0.
        aba.ordem.valueProperty().addListener((o, a, b) -> { if (!ajustando && !exportando && ativa()) { ajustando = true; aba.tabela.getSortOrder().clear(); ajustando = false; consultarInicial(aba); } });
        // Replaces local sorting: clicking a header reloads page 0 from the source with the header
        // sort order, and returning true accepts the new sort indicators.
        aba.tabela.setSortPolicy(t -> { if (!ajustando && !exportando && ativa()) consultarInicial(aba); return true; });
        aba.campos.setOnAction(event -> abrirCampos(aba));
        // The scroll bar belongs to the skin, so a new skin needs a fresh lookup and listener.
        aba.tabela.skinProperty().addListener((o, a, b) -> Platform.runLater(() -> instalarRolagem(aba)));
        // Wheel-down near the end also triggers the next page, since the bar's value stops
        // changing once it is at its maximum.
        aba.tabela.addEventFilter(ScrollEvent.SCROLL, event -> {
            if (event.getDeltaY() < 0 && aba.barra != null && pertoDoFim(aba.barra)) {
                carregarMais(aba.secao);
            }
        });
    }

    /**
     * Attaches the hide handler once per distinct window; hiding the window closes the controller.
     */
    private void observarJanela(Window nova) {
        if (nova == null || nova == janela) return;
        janela = nova;
        nova.addEventHandler(WindowEvent.WINDOW_HIDDEN, event -> fechar());
    }

    /**
     * Idempotent; after the first call every task is cancelled and the pool refuses new work.
     */
    public void fechar() {
        if (fechado) return;
        fechado = true;
        cancelarTudo();
        executor.shutdownNow();
    }

    /**
     * Bumping the generations first makes any success handler already queued on the FX thread see
     * a mismatch and drop its result; cancel(true) also interrupts running calls.
     */
    private void cancelarTudo() {
        debounce.stop();
        geracaoGrafico++;
        descartarGrafico();
        for (Aba aba : estados.values()) {
            aba.geracao++;
            if (aba.tarefa != null) aba.tarefa.cancel(true);
            aba.tarefa = null;
        }
        for (Task<?> tarefa : new Task<?>[]{tarefaOpcoes, tarefaGrafico, tarefaExportacao}) {
            if (tarefa != null) tarefa.cancel(true);
        }
        if (popupCampos != null) popupCampos.hide();
    }

    /**
     * A check with a side effect: the first time the live session differs from the snapshot it
     * cancels all work, clears tables, totals and chart, locks the controls and returns false;
     * later calls return false at once.
     */
    private boolean ativa() {
        if (fechado || sessaoAlterada) return false;
        if (sessao.equals(Sessao.atual())) return true;
        sessaoAlterada = true;
        cancelarTudo();
        periodoAplicado = null;
        for (Aba aba : estados.values()) {
            aba.aplicados = null;
            aba.tabela.getItems().clear();
            aba.status.setText("Sessão alterada. Reabra o relatório.");
        }
        painelGrafico.getChildren().clear();
        txFaturado.setText("—");
        txFaturamento.setText("—");
        txSomatoriaComissao.setText("—");
        atualizarControles();
        return false;
    }

    /**
     * The session is checked before and after the fetch, so a login change during the call
     * surfaces as an IllegalStateException whose message erro shows.
     */
    private void carregarOpcoes() {
        Task<ConsultasComissoes.Opcoes> tarefa = new Task<>() {
            @Override protected ConsultasComissoes.Opcoes call() throws Exception {
                sessao.exigirAtual();
                ConsultasComissoes.Opcoes resultado = fonte.opcoes();
                sessao.exigirAtual();
                return resultado;
            }
        };
        // While this is set, atualizarControles keeps the vendor combo disabled.
        tarefaOpcoes = tarefa;
        tarefa.setOnSucceeded(event -> {
            if (!ativa()) return;
            tarefaOpcoes = null;
            // Filling and selecting under ajustando keeps the combo listener quiet;
            // carregarVendedor is then called once, which only queries if a period was already
            // generated.
            ajustando = true;
            cbVend.setItems(FXCollections.observableArrayList(tarefa.getValue().vendedores()));
            cbVend.getSelectionModel().selectFirst();
            ajustando = false;
            atualizarControles();
            carregarVendedor();
        });
        tarefa.setOnFailed(event -> {
            if (!ativa()) return;
            tarefaOpcoes = null;
            statusPedidos.setText("Não foi possível consultar os vendedores.");
            atualizarControles();
            erro(tarefa.getException());
        });
        executor.submit(tarefa);
    }

    /**
     * Clamps the period: the end cannot pass today, the start cannot pass the end, and the span is
     * at most one year, e.g. an end after today becomes today, and a start eighteen months before
     * the end moves to exactly one year before it. Null dates are rejected with a message that
     * gerar shows.
     */
    static ConsultasComissoes.Parametros normalizarPeriodo(LocalDate inicio, LocalDate fim, LocalDate hoje) {
        if (inicio == null || fim == null) throw new IllegalArgumentException("Informe as duas datas do período.");
        if (fim.isAfter(hoje)) fim = hoje;
        if (inicio.isAfter(fim)) inicio = fim;
        if (inicio.isBefore(fim.minusYears(1))) inicio = fim.minusYears(1);
        return new ConsultasComissoes.Parametros(inicio, fim, 0);
    }

    /**
     * Writes the normalized dates back under ajustando so marcarPeriodoPendente does not flag
     * them, then invalidates every tab and reloads the summary, the chart and, through
     * carregarVendedor, the vendor tabs.
     */
    private void gerar() {
        if (exportando || !ativa()) return;
        try {
            periodoAplicado = normalizarPeriodo(txAno1.getValue(), txAno2.getValue(), LocalDate.now());
            ajustando = true;
            txAno1.setValue(periodoAplicado.inicio());
            txAno2.setValue(periodoAplicado.fim());
            ajustando = false;
            debounce.stop();
            for (Aba aba : estados.values()) invalidar(aba);
            consultarInicial(estados.get(ConsultasComissoes.Secao.RESUMO));
            carregarGrafico();
            carregarVendedor();
        } catch (IllegalArgumentException e) {
            // The clamp throws before ajustando is set, but resetting it here keeps listeners from
            // being left muted on any failure in the block.
            ajustando = false;
            Alerta.mostrarAlerta(janela, e.getMessage());
        }
    }

    /**
     * Shown only after a period has been applied; exports use each tab's applied query, not the
     * current picker values.
     */
    private void marcarPeriodoPendente() {
        if (!ajustando && periodoAplicado != null) {
            statusResumo.setText("Datas alteradas. Gere o relatório para aplicá-las; a exportação mantém o período consultado.");
        }
    }

    /**
     * Clears both vendor tabs and their totals; they are queried only when a period has been
     * generated and a vendor is selected, otherwise they stay empty.
     */
    private void carregarVendedor() {
        if (exportando || !ativa()) return;
        debounce.stop();
        invalidar(estados.get(ConsultasComissoes.Secao.PEDIDOS));
        invalidar(estados.get(ConsultasComissoes.Secao.ITENS));
        ConsultasComissoes.Vendedor vendedor = cbVend.getValue();
        jLabel8.setText(vendedor == null ? "Detalhamento por item" : "Detalhamento por item, vendedor: " + vendedor.nome());
        txFaturamento.setText("—");
        txSomatoriaComissao.setText("—");
        if (periodoAplicado != null && vendedor != null) {
            consultarInicial(estados.get(ConsultasComissoes.Secao.PEDIDOS));
            consultarInicial(estados.get(ConsultasComissoes.Secao.ITENS));
        }
    }

    /**
     * Builds the page 0 request or returns null; since && binds tighter than ||, null means no
     * period, or a vendor tab with no vendor selected. The summary uses vendor id 0 and an empty
     * filter; only the item tab sends the filter text.
     */
    private ConsultasComissoes.PaginaParametros parametros(Aba aba) {
        ConsultasComissoes.Parametros periodo = periodoAplicado;
        if (periodo == null || aba.secao != ConsultasComissoes.Secao.RESUMO && cbVend.getValue() == null) return null;
        List<ConsultasComissoes.Ordenacao> ordenacao = aba.tabela.getSortOrder().stream()
                .map(column -> new ConsultasComissoes.Ordenacao(
                        (ConsultasComissoes.Campo) column.getUserData(),
                        column.getSortType() == TableColumn.SortType.DESCENDING))
                .toList();
        // Header sort order wins; the combo's choice is used only when no column is sorted.
        if (ordenacao.isEmpty()) ordenacao = List.of(aba.ordem.getValue());
        return new ConsultasComissoes.PaginaParametros(periodo.inicio(), periodo.fim(),
                aba.secao == ConsultasComissoes.Secao.RESUMO ? 0 : cbVend.getValue().id(),
                aba.secao, aba.secao == ConsultasComissoes.Secao.ITENS ? txFiltroDetalhes.getText() : "",
                0, ConsultasComissoes.TAMANHO_PAGINA, ordenacao);
    }

    /**
     * Copies every field of the request and replaces only the page number.
     */
    static ConsultasComissoes.PaginaParametros comPagina(ConsultasComissoes.PaginaParametros origem, int pagina) {
        return new ConsultasComissoes.PaginaParametros(origem.inicio(), origem.fim(), origem.vendedor(),
                origem.secao(), origem.filtro(), pagina, ConsultasComissoes.TAMANHO_PAGINA, origem.ordenacao());
    }

    /**
     * Bumping the generation makes any reply of the cancelled request ignored; dropping aplicados
     * and the key set makes the next load start from an empty table.
     */
    private void invalidar(Aba aba) {
        aba.geracao++;
        if (aba.tarefa != null) aba.tarefa.cancel(true);
        aba.tarefa = null;
        aba.aplicados = null;
        aba.temMais = false;
        aba.total = 0;
        aba.chaves.clear();
        ajustando = true;
        aba.tabela.getItems().clear();
        ajustando = false;
        if (aba.secao == ConsultasComissoes.Secao.RESUMO) txFaturado.setText("—");
        if (aba.secao == ConsultasComissoes.Secao.PEDIDOS) {
            txFaturamento.setText("—");
            txSomatoriaComissao.setText("—");
        }
        atualizarControles();
    }

    /**
     * Does nothing, leaving the current rows, when parametros is unavailable; otherwise restarts
     * the tab from page 0.
     */
    private void consultarInicial(Aba aba) {
        if (exportando || !ativa()) return;
        ConsultasComissoes.PaginaParametros p = parametros(aba);
        if (p == null) return;
        invalidar(aba);
        consultar(aba, p, false);
    }

    /**
     * Allows one request per tab at a time and only after a first page arrived whose reply said
     * more rows exist; the next page is the last applied page plus one.
     */
    void carregarMais(ConsultasComissoes.Secao secao) {
        Aba aba = estados.get(secao);
        if (ajustando || exportando || !ativa() || aba.tarefa != null || aba.aplicados == null || !aba.temMais) return;
        consultar(aba, comPagina(aba.aplicados, aba.aplicados.pagina() + 1), true);
    }

    /**
     * The vendor name is captured on the FX thread at submission, so the name later used in
     * exports matches the rows actually loaded.
     */
    private void consultar(Aba aba, ConsultasComissoes.PaginaParametros p, boolean acrescentar) {
        final long geracao = ++aba.geracao;
        final String vendedorConsultado = cbVend.getValue() == null ? "" : cbVend.getValue().nome();
        Task<ConsultasComissoes.PaginaResultado> tarefa = new Task<>() {
            @Override protected ConsultasComissoes.PaginaResultado call() throws Exception {
                sessao.exigirAtual();
                ConsultasComissoes.PaginaResultado resultado = fonte.pagina(p);
                sessao.exigirAtual();
                return resultado;
            }
        };
        aba.tarefa = tarefa;
        aba.status.setText(acrescentar ? "Carregando mais registros..." : "Consultando...");
        atualizarControles();
        tarefa.setOnSucceeded(event -> {
            // A reply whose generation was superseded, or that arrives after a session change, is
            // dropped without touching the tab.
            if (geracao != aba.geracao || !ativa()) return;
            aba.tarefa = null;
            ConsultasComissoes.PaginaResultado resultado = tarefa.getValue();
            // Recording the request just served is what lets carregarMais ask for page + 1 next.
            aba.aplicados = p;
            aba.vendedorAplicado = vendedorConsultado;
            aba.total = resultado.total();
            aba.temMais = resultado.temMais();
            List<?> novas = ComissaoExportador.linhas(aba.secao, resultado);
            ajustando = true;
            // Rows whose key is already shown are skipped, so a row that appears again on a later
            // page is not listed twice; the status count therefore counts distinct rows.
            for (Object linha : novas) {
                if (aba.chaves.add(chave(aba.secao, linha))) aba.tabela.getItems().add(linha);
            }
            ajustando = false;
            if (aba.secao == ConsultasComissoes.Secao.RESUMO) {
                txFaturado.setText(ComissaoCampos.formatar(ConsultasComissoes.Campo.LIQUIDO, resultado.faturamento()));
            }
            if (aba.secao == ConsultasComissoes.Secao.PEDIDOS) {
                txFaturamento.setText(ComissaoCampos.formatar(ConsultasComissoes.Campo.LIQUIDO, resultado.faturamento()));
                txSomatoriaComissao.setText(ComissaoCampos.formatar(ConsultasComissoes.Campo.COMISSAO, resultado.comissao()));
            }
            aba.status.setText(aba.tabela.getItems().size() + " de " + aba.total + " "
                    + unidade(aba.secao) + " carregados" + (aba.temMais ? " — role para carregar mais (50 por vez)." : "."));
            atualizarControles();
            // Rechecks the scroll bar after layout; if the rows still fit without scrolling,
            // instalarRolagem asks for the next page.
            Platform.runLater(() -> instalarRolagem(aba));
        });
        // aplicados keeps the last successful page, so scrolling retries the same next page; if
        // page 0 failed, aplicados is null and only a new query can load the tab.
        tarefa.setOnFailed(event -> {
            if (geracao != aba.geracao || !ativa()) return;
            aba.tarefa = null;
            aba.status.setText("Consulta não disponível. Gere novamente ou role para tentar o próximo lote.");
            atualizarControles();
            erro(tarefa.getException());
        });
        executor.submit(tarefa);
    }

    /**
     * Plural noun for the status line of each section.
     */
    private static String unidade(ConsultasComissoes.Secao secao) {
        return switch (secao) {
            case RESUMO -> "vendedores";
            case PEDIDOS -> "pedidos";
            case ITENS -> "itens";
        };
    }

    /**
     * Identity used to skip repeated rows: stock id for items, vendor name for the summary, order
     * id for orders; rows must be of the model type each section casts to.
     */
    static Object chave(ConsultasComissoes.Secao secao, Object linha) {
        if (secao == ConsultasComissoes.Secao.ITENS) {
            return ((RelatorioComissaoEstoqueObjeto) linha).getIdEstoque();
        }
        RelatorioComissaoPedidoObjeto pedido = (RelatorioComissaoPedidoObjeto) linha;
        return secao == ConsultasComissoes.Secao.RESUMO ? pedido.getNome() : pedido.getIdPedido();
    }

    /**
     * True within the last tenth of the range, e.g. with min 0 and max 1, from 0.9 on.
     */
    private static boolean pertoDoFim(ScrollBar barra) {
        return barra.getValue() >= barra.getMax() - ((barra.getMax() - barra.getMin()) * .1);
    }

    /**
     * Works only on the selected tab, matching the selected index to the section's ordinal, so tab
     * order must follow Secao declaration order.
     */
    private void instalarRolagem(Aba aba) {
        if (fechado || aba.tabela.getScene() == null ||
                abas.getSelectionModel().getSelectedIndex() != aba.secao.ordinal()) return;
        ajustando = true;
        // Forces CSS and layout so the skin has created its scroll bars before the lookup below.
        aba.tabela.applyCss();
        aba.tabela.layout();
        ajustando = false;
        ScrollBar barra = aba.tabela.lookupAll(".scroll-bar").stream()
                .filter(ScrollBar.class::isInstance).map(ScrollBar.class::cast)
                .filter(b -> b.getOrientation() == Orientation.VERTICAL).findFirst().orElse(null);
        // A listener is added only when the bar instance changes, so repeated calls never stack
        // listeners on the same bar.
        if (barra != null && barra != aba.barra) {
            aba.barra = barra;
            barra.valueProperty().addListener((o, a, b) -> {
                if (pertoDoFim(barra)) carregarMais(aba.secao);
            });
        }
        // An invisible bar means all rows fit, so the next page is loaded; with the runLater in
        // consultar this repeats until the bar appears or nothing is left.
        if (barra != null && !barra.isVisible()) carregarMais(aba.secao);
    }

    /**
     * Toggles managed with visible so a hidden chart takes no space; the summary table's height
     * changes, so its scroll check runs again.
     */
    void alternarGrafico() {
        boolean mostrar = !painelGrafico.isVisible();
        painelGrafico.setVisible(mostrar);
        painelGrafico.setManaged(mostrar);
        btGrafico.setText(mostrar ? "⌃ Ocultar gráfico" : "⌄ Mostrar gráfico");
        Platform.runLater(() -> instalarRolagem(estados.get(ConsultasComissoes.Secao.RESUMO)));
    }

    /**
     * Uses the period applied by gerar; a previous chart request is cancelled and the generation
     * check drops any late reply.
     */
    private void carregarGrafico() {
        final long geracao = ++geracaoGrafico;
        if (tarefaGrafico != null) tarefaGrafico.cancel(true);
        descartarGrafico();
        avisoGrafico.setText("Consultando todo o período...");
        final ConsultasComissoes.Parametros p = periodoAplicado;
        Task<ConsultasComissoes.GraficoResultado> tarefa = new Task<>() {
            @Override protected ConsultasComissoes.GraficoResultado call() throws Exception {
                sessao.exigirAtual();
                ConsultasComissoes.GraficoResultado resultado = fonte.grafico(p);
                sessao.exigirAtual();
                return resultado;
            }
        };
        tarefaGrafico = tarefa;
        tarefa.setOnSucceeded(event -> {
            if (geracao != geracaoGrafico || !ativa()) return;
            tarefaGrafico = null;
            desenharGrafico(tarefa.getValue());
        });
        tarefa.setOnFailed(event -> {
            if (geracao != geracaoGrafico || !ativa()) return;
            tarefaGrafico = null;
            avisoGrafico.setText("Gráfico indisponível. Gere novamente.");
        });
        executor.submit(tarefa);
    }

    /**
     * Detaches the width listener and height binding of the previous chart so they stop rebuilding
     * or resizing the panel.
     */
    private void descartarGrafico() {
        if (larguraGrafico != null) painelGrafico.widthProperty().removeListener(larguraGrafico);
        larguraGrafico = null;
        painelGrafico.prefHeightProperty().unbind();
        painelGrafico.getChildren().clear();
    }

    /**
     * An empty result shows a placeholder; otherwise the charts are laid out now and rebuilt
     * whenever the panel width changes the column count.
     */
    private void desenharGrafico(ConsultasComissoes.GraficoResultado resultado) {
        descartarGrafico();
        if (resultado.grupos().isEmpty()) {
            painelGrafico.getChildren().add(new Label("Nenhum registro encontrado."));
            avisoGrafico.setText("Todo o período selecionado");
            return;
        }
        final int[] colunas = {0};
        final long geracao = geracaoGrafico;
        Runnable organizar = () -> {
            if (geracao != geracaoGrafico || !ativa()) return;
            // Two columns only for more than six groups with width unknown (0) or at least 900,
            // e.g. 8 groups at width 700 give one column, and widening to 950 rebuilds with two.
            int desejadas = resultado.grupos().size() > 6 && (painelGrafico.getWidth() == 0 || painelGrafico.getWidth() >= 900) ? 2 : 1;
            if (colunas[0] != desejadas) {
                colunas[0] = desejadas;
                montarGraficos(resultado, desejadas);
            }
        };
        larguraGrafico = (o, antes, depois) -> organizar.run();
        painelGrafico.widthProperty().addListener(larguraGrafico);
        organizar.run();
        // The top-ten wording appears when more than ten groups come back; the grouping itself
        // comes from the source.
        avisoGrafico.setText(resultado.grupos().size() > 10
                ? "Todo o período • 10 maiores e demais vendedores"
                : "Todo o período selecionado");
    }

    /**
     * Splits groups across columns of ceil(n / colunas) rows, e.g. 9 groups in 2 columns give 5
     * per column: indices 0–4 and 5–8. Every column shares the same value axis so bars compare
     * across columns.
     */
    private void montarGraficos(
            ConsultasComissoes.GraficoResultado resultado, int colunas) {
        HBox container = new HBox(16);
        List<String> nomes = rotulosGrafico(resultado.grupos());
        int porColuna = (resultado.grupos().size() + colunas - 1) / colunas;
        // The axis range always includes zero, whether the values are all positive or all
        // negative.
        double minimo = Math.min(0, resultado.grupos().stream()
                .mapToDouble(g -> g.valor().doubleValue()).min().orElse(0));
        double maximo = Math.max(0, resultado.grupos().stream()
                .mapToDouble(g -> g.valor().doubleValue()).max().orElse(0));
        // Tick step is the range divided by five and rounded up to a whole multiple of a power of
        // ten, e.g. max 12345 gives 2469, base 1000, step 3000 and an axis 0 to 15000; Math.max(1,
        // …) keeps an all-zero range from taking log10 of zero, giving step 0.2.
        double aproximado = Math.max(1, maximo - minimo) / 5;
        double base = Math.pow(10, Math.floor(Math.log10(aproximado)));
        double passo = Math.ceil(aproximado / base) * base;
        double inferior = Math.floor(minimo / passo) * passo;
        double superior = Math.max(inferior + passo, Math.ceil(maximo / passo) * passo);
        for (int coluna = 0; coluna < colunas; coluna++) {
            NumberAxis valor = new NumberAxis(inferior, superior, passo);
            valor.setLabel("Valor (R$)");
            CategoryAxis vendedor = new CategoryAxis();
            valor.tickLabelFontProperty().bind(avisoGrafico.fontProperty());
            vendedor.tickLabelFontProperty().bind(avisoGrafico.fontProperty());
            valor.tickLabelFillProperty().bind(avisoGrafico.textFillProperty());
            vendedor.tickLabelFillProperty().bind(avisoGrafico.textFillProperty());
            BarChart<Number, String> grafico = new BarChart<>(valor, vendedor);
            grafico.setAnimated(false);
            grafico.setLegendVisible(false);
            // Minimum 0 and preferred width 1 with Hgrow ALWAYS make the columns share the
            // available width instead of sizing to their content.
            grafico.setMinWidth(0);
            grafico.setPrefWidth(1);
            XYChart.Series<Number, String> serie = new XYChart.Series<>();
            // Adds each column's groups in reverse order so that the first group ends up at the
            // top of the vertical category axis.
            for (int i = Math.min(resultado.grupos().size(), (coluna + 1) * porColuna) - 1;
                    i >= coluna * porColuna; i--) {
                ConsultasComissoes.GrupoVendedor grupo = resultado.grupos().get(i);
                XYChart.Data<Number, String> ponto = new XYChart.Data<>(grupo.valor(), nomes.get(i));
                // The bar node exists only after layout, so styling and tooltip wait for it; the
                // fill is rebound to the label's text colour so bars follow the theme.
                ponto.nodeProperty().addListener((o, antes, agora) -> {
                    if (agora != null) {
                        agora.styleProperty().bind(Bindings.createStringBinding(
                                () -> "-fx-bar-fill: " + corTemaGrafico() + ";",
                                avisoGrafico.textFillProperty()));
                        Tooltip.install(agora, new Tooltip(ponto.getYValue() + ": "
                                + ComissaoCampos.formatar(ConsultasComissoes.Campo.LIQUIDO, grupo.valor())));
                    }
                });
                serie.getData().add(ponto);
            }
            grafico.getData().add(serie);
            HBox.setHgrow(grafico, Priority.ALWAYS);
            container.getChildren().add(grafico);
        }
        painelGrafico.prefHeightProperty().unbind();
        // Height grows with the rows per column and the font size, e.g. 5 rows at font size 12
        // give 5 × 30 + 85 = 235.
        painelGrafico.prefHeightProperty().bind(Bindings.createDoubleBinding(
                () -> porColuna * (avisoGrafico.getFont().getSize() + 18) + 85,
                avisoGrafico.fontProperty()));
        // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the minimum height follows the bound
        // preferred height.
        painelGrafico.setMinHeight(Double.NEGATIVE_INFINITY);
        painelGrafico.getChildren().setAll(container);
    }

    /**
     * Converts the label's Color to a CSS rgba value, using Locale.ROOT so the opacity keeps a
     * decimal point; any other Paint falls back to the theme accent.
     */
    private String corTemaGrafico() {
        if (avisoGrafico.getTextFill() instanceof Color cor) {
            return String.format(Locale.ROOT, "rgba(%d,%d,%d,%.3f)",
                    Math.round(cor.getRed() * 255), Math.round(cor.getGreen() * 255),
                    Math.round(cor.getBlue() * 255), cor.getOpacity());
        }
        return "-fx-accent";
    }

    /**
     * Category labels must be unique or bars would merge, so blank or null names become "Não
     * informado" and repeats get a counter, e.g. X, X, blank, null become X, X (2), Não informado,
     * Não informado (2). Returns an unmodifiable list in input order.
     */
    static List<String> rotulosGrafico(List<ConsultasComissoes.GrupoVendedor> grupos) {
        java.util.HashSet<String> usados = new java.util.HashSet<>();
        java.util.ArrayList<String> nomes = new java.util.ArrayList<>();
        for (ConsultasComissoes.GrupoVendedor grupo : grupos) {
            String original = grupo.vendedor() == null || grupo.vendedor().isBlank()
                    ? "Não informado" : grupo.vendedor();
            String nome = original;
            int numero = 2;
            while (!usados.add(nome)) nome = original + " (" + numero++ + ")";
            nomes.add(nome);
        }
        return List.copyOf(nomes);
    }

    /**
     * Visible fields in current column order; this order drives both the field popup and exports.
     */
    private List<ConsultasComissoes.Campo> selecionados(Aba aba) {
        return aba.tabela.getColumns().stream()
                .filter(javafx.scene.control.TableColumnBase::isVisible)
                .map(column -> (ConsultasComissoes.Campo) column.getUserData()).toList();
    }

    /**
     * If a sorted column becomes hidden, exibirCampos drops it from the sort order, so the tab is
     * requeried; a failed save still leaves the new fields applied.
     */
    void aplicarCampos(ConsultasComissoes.Secao secao, List<ConsultasComissoes.Campo> campos) {
        if (exportando || !ativa()) return;
        ComissaoCampos.validar(secao, campos);
        Aba aba = estados.get(secao);
        boolean ordenar = aba.tabela.getSortOrder().stream()
                .anyMatch(column -> !campos.contains((ConsultasComissoes.Campo) column.getUserData()));
        exibirCampos(aba, campos);
        try {
            ComissaoCampos.salvar(preferencias, secao, campos);
        } catch (SecurityException e) {
            aba.status.setText("Campos aplicados. Não foi possível salvar a preferência.");
        }
        if (ordenar) consultarInicial(aba);
    }

    /**
     * Saves and restores ajustando instead of clearing it, since callers may already be muting
     * listeners; resetting the sort order under it keeps the sort policy from querying.
     */
    private void exibirCampos(Aba aba, List<ConsultasComissoes.Campo> campos) {
        boolean anterior = ajustando;
        ajustando = true;
        List<TableColumn<Object, ?>> ordenacao = aba.tabela.getSortOrder().stream()
                .filter(column -> campos.contains((ConsultasComissoes.Campo) column.getUserData())).toList();
        List<TableColumn<Object, ?>> antigas = new java.util.ArrayList<>(aba.tabela.getColumns());
        List<TableColumn<Object, ?>> novas = new java.util.ArrayList<>();
        // Chosen fields come first in the given order, hidden ones after, e.g. columns A, B, C
        // with fields C, A become C, A, B with B hidden.
        for (ConsultasComissoes.Campo campo : campos) {
            antigas.stream().filter(column -> column.getUserData() == campo).findFirst().ifPresent(novas::add);
        }
        antigas.stream().filter(column -> !campos.contains((ConsultasComissoes.Campo) column.getUserData()))
                .forEach(novas::add);
        aba.tabela.getColumns().setAll(novas);
        aba.tabela.getColumns().forEach(column -> column.setVisible(campos.contains((ConsultasComissoes.Campo) column.getUserData())));
        aba.tabela.getSortOrder().setAll(ordenacao);
        ajustando = anterior;
    }

    /**
     * Only one field popup at a time; any open one is hidden before a new one is built.
     */
    private void abrirCampos(Aba aba) {
        if (exportando || !ativa()) return;
        if (popupCampos != null) popupCampos.hide();
        VBox painel = new VBox(12);
        painel.setPadding(new Insets(20));
        painel.getStyleClass().add("painel");
        Label titulo = new Label("Campos exibidos");
        titulo.getStyleClass().add("letra-painel-h1");
        Label ajuda = new Label(aba.secao == ConsultasComissoes.Secao.ITENS
                ? "Aplicar à tabela e às exportações de itens" : "Aplicar à tabela, PDF e Excel");
        ajuda.getStyleClass().add("letra-painel-h2");
        GridPane grade = new GridPane();
        grade.setHgap(24);
        grade.setVgap(10);
        EnumMap<ConsultasComissoes.Campo, CheckBox> checks = new EnumMap<>(ConsultasComissoes.Campo.class);
        int i = 0;
        for (ConsultasComissoes.Campo campo : ComissaoCampos.campos(aba.secao)) {
            CheckBox check = new CheckBox(ComissaoCampos.rotulo(campo, aba.secao));
            check.getStyleClass().add("letra-painel-h2");
            check.setSelected(selecionados(aba).contains(campo));
            checks.put(campo, check);
            // Checkboxes fill columns of five, e.g. seven fields give rows 0–4 in the first column
            // and rows 0–1 in the second.
            grade.add(check, i / 5, i % 5);
            i++;
        }
        Button aplicar = new Button("Aplicar");
        aplicar.getStyleClass().addAll("botao", "botao-invertido");
        // Apply stays disabled while nothing is checked, so at least one field is always chosen.
        aplicar.disableProperty().bind(Bindings.createBooleanBinding(
                () -> checks.values().stream().noneMatch(CheckBox::isSelected),
                checks.values().stream().map(CheckBox::selectedProperty).toArray(javafx.beans.Observable[]::new)));
        painel.getChildren().addAll(titulo, ajuda, grade, aplicar);
        Tema.aplicar(painel);
        BotoesTemaInvertido.instalar(painel);
        AlraRem.definirEscalaForcada(painel, AlraRem.escala(raizMenuRevisada));
        Popup popup = new Popup();
        popupCampos = popup;
        popup.setAutoHide(true);
        popup.setHideOnEscape(true);
        popup.getContent().add(painel);
        // Fields are taken in current column order, so a newly checked hidden field lands after
        // those already shown.
        aplicar.setOnAction(event -> {
            if (ativa()) {
                aplicarCampos(aba.secao, aba.tabela.getColumns().stream()
                        .map(column -> (ConsultasComissoes.Campo) column.getUserData())
                        .filter(campo -> checks.get(campo).isSelected()).toList());
            }
            popup.hide();
        });
        // Releases the disable binding and the responsive scaling attached to the panel once the
        // popup closes.
        popup.setOnHidden(event -> {
            aplicar.disableProperty().unbind();
            AlraResponsivo.desinstalar(painel);
        });
        // Anchored under the fields button; localToScreen gives null when the button is not in a
        // shown window, and then the popup is not shown.
        Point2D ponto = aba.campos.localToScreen(0, aba.campos.getHeight());
        if (ponto != null) popup.show(janela, ponto.getX(), ponto.getY());
    }

    /**
     * Ready means a first page has loaded and no request is pending for the tab.
     */
    private boolean pronta(ConsultasComissoes.Secao secao) {
        Aba aba = estados.get(secao);
        return aba != null && aba.aplicados != null && aba.tarefa == null;
    }

    private void atualizarControles() {
        // Returns early when the injected controls are absent.
        if (jButton1 == null) return;
        boolean bloqueado = fechado || sessaoAlterada || exportando;
        jButton1.setDisable(bloqueado);
        txAno1.setDisable(bloqueado);
        txAno2.setDisable(bloqueado);
        cbVend.setDisable(bloqueado || tarefaOpcoes != null);
        txFiltroDetalhes.setDisable(bloqueado);
        jButton2.setDisable(bloqueado || !pronta(ConsultasComissoes.Secao.RESUMO));
        jButton3.setDisable(jButton2.isDisable());
        // Order exports also include items, so both tabs must be ready.
        jButton4.setDisable(bloqueado || !pronta(ConsultasComissoes.Secao.PEDIDOS) || !pronta(ConsultasComissoes.Secao.ITENS));
        jButton5.setDisable(jButton4.isDisable());
        jButton6.setDisable(bloqueado || !pronta(ConsultasComissoes.Secao.ITENS));
        for (Aba aba : estados.values()) {
            aba.ordem.setDisable(bloqueado);
            aba.campos.setDisable(bloqueado);
            aba.tabela.setDisable(bloqueado);
        }
    }

    /**
     * An order export bundles the item tab, and nothing is written when every involved tab reports
     * zero rows.
     */
    private void exportar(ConsultasComissoes.Secao origem, boolean pdf) {
        if (exportando || !ativa() || !pronta(origem)) return;
        List<ConsultasComissoes.Secao> secoes = origem == ConsultasComissoes.Secao.PEDIDOS
                ? List.of(ConsultasComissoes.Secao.PEDIDOS, ConsultasComissoes.Secao.ITENS)
                : List.of(origem);
        if (secoes.stream().anyMatch(secao -> !pronta(secao))) return;
        if (secoes.stream().allMatch(secao -> estados.get(secao).total == 0)) {
            Alerta.mostrarAlerta(janela, "Não há registros para exportar.");
            return;
        }
        // Queries are captured before the dialog, so the export repeats what was loaded even if
        // dates were edited since; the session is checked again after the dialog closes.
        final List<ComissaoExportador.Parte> partes = capturarExportacao(origem);
        FileChooser chooser = new FileChooser();
        String extensao = pdf ? ".pdf" : ".xls";
        chooser.setTitle(pdf ? "Salvar PDF" : "Salvar Excel");
        chooser.setInitialFileName("comissoes_" + origem.name().toLowerCase(Locale.ROOT) + extensao);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                pdf ? "Arquivo PDF" : "Planilha Excel", "*" + extensao));
        File escolhido = chooser.showSaveDialog(janela);
        if (escolhido == null || !ativa()) return;
        // The extension is appended unless the name already ends with it, ignoring case, e.g.
        // "relatorio" becomes "relatorio.pdf" while "relatorio.PDF" is kept.
        Path destino = Path.of(escolhido.getAbsolutePath().toLowerCase(Locale.ROOT).endsWith(extensao)
                ? escolhido.getAbsolutePath() : escolhido.getAbsolutePath() + extensao);
        Aba estado = estados.get(origem);
        Task<Void> tarefa = new Task<>() {
            @Override protected Void call() throws Exception {
                // The temporary file sits in the destination's folder so the final move stays on
                // one file system; the finally block removes it when the move did not happen.
                Path temporario = Files.createTempFile(destino.getParent(), ".comissoes-", ".tmp");
                try {
                    verificar();
                    try (ConsultasComissoes.Exportacao fluxo = fonte.exportacao(
                            new ConsultasComissoes.ExportacaoParametros(
                                    partes.stream().map(ComissaoExportador.Parte::parametros).toList()))) {
                        // Each page read is wrapped in cancellation and session checks; the
                        // progress text counts 50 rows per page, capped at the total, e.g. page 2
                        // of 120 rows shows 120 of 120.
                        ComissaoExportador.Leitor leitor = (secao, pagina) -> {
                            verificar();
                            ConsultasComissoes.PaginaResultado resultado = fluxo.lerPagina(secao, pagina);
                            verificar();
                            updateMessage("Exportando " + ComissaoExportador.nome(secao) + " — "
                                    + Math.min((pagina + 1) * 50L, resultado.total()) + " de " + resultado.total());
                            return resultado;
                        };
                        if (pdf) ComissaoExportador.gravarPdf(
                                temporario, partes, fluxo.cabecalhoEmpresa(), leitor, this::verificar);
                        else ComissaoExportador.gravarExcel(temporario, partes, leitor, this::verificar);
                    }
                    verificar();
                    // Holds the lock that Sessao.atual takes, so the last session check and the
                    // move are not interleaved with a snapshot taken under that lock.
                    synchronized (DatabaseSettings.class) {
                        verificar();
                        try {
                            Files.move(temporario, destino, StandardCopyOption.ATOMIC_MOVE,
                                    StandardCopyOption.REPLACE_EXISTING);
                        } catch (AtomicMoveNotSupportedException e) {
                            verificar();
                            Files.move(temporario, destino, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                    return null;
                } finally {
                    Files.deleteIfExists(temporario);
                }
            }
            // Throws CancellationException when the task is cancelled, the screen closed or the
            // thread interrupted, then checks the session.
            private void verificar() {
                if (isCancelled() || fechado || Thread.currentThread().isInterrupted()) throw new CancellationException();
                sessao.exigirAtual();
            }
        };
        // Set before submission so every other action is blocked while the file is written.
        exportando = true;
        tarefaExportacao = tarefa;
        atualizarControles();
        // Progress goes to the origin tab's status only while this task is still the current
        // export.
        tarefa.messageProperty().addListener((o, a, b) -> {
            if (ativa() && tarefaExportacao == tarefa) estado.status.setText(b);
        });
        // Both handlers ignore the outcome after a session change or when another export replaced
        // this one.
        tarefa.setOnSucceeded(event -> {
            if (!ativa() || tarefaExportacao != tarefa) return;
            exportando = false;
            tarefaExportacao = null;
            estado.status.setText("Exportação concluída.");
            atualizarControles();
            Alerta.mostrarInfo(janela, "Arquivo criado com sucesso!");
        });
        tarefa.setOnFailed(event -> {
            if (!ativa() || tarefaExportacao != tarefa) return;
            exportando = false;
            tarefaExportacao = null;
            estado.status.setText("Não foi possível concluir a exportação.");
            atualizarControles();
            erro(tarefa.getException());
        });
        executor.submit(tarefa);
    }

    /**
     * Each part is page 0 of the tab's applied query, with its visible fields and the vendor name
     * recorded when it was loaded.
     */
    List<ComissaoExportador.Parte> capturarExportacao(ConsultasComissoes.Secao origem) {
        List<ConsultasComissoes.Secao> secoes = origem == ConsultasComissoes.Secao.PEDIDOS
                ? List.of(ConsultasComissoes.Secao.PEDIDOS, ConsultasComissoes.Secao.ITENS)
                : List.of(origem);
        return secoes.stream().map(secao -> new ComissaoExportador.Parte(
                comPagina(estados.get(secao).aplicados, 0), selecionados(estados.get(secao)),
                estados.get(secao).vendedorAplicado)).toList();
    }

    /**
     * Validation and session errors show their own message; any other failure shows a generic one.
     */
    private void erro(Throwable e) {
        Alerta.mostrarAlerta(janela, e instanceof IllegalArgumentException || e instanceof IllegalStateException
                ? e.getMessage() : "Não foi possível concluir a consulta. Tente novamente.");
    }

    /**
     * Data source for the screen; its checked exceptions surface as task failures handled on the
     * FX thread.
     */
    interface Fonte {
        ConsultasComissoes.PaginaResultado pagina(ConsultasComissoes.PaginaParametros parametros) throws Exception;
        ConsultasComissoes.GraficoResultado grafico(ConsultasComissoes.Parametros parametros) throws Exception;
        ConsultasComissoes.Opcoes opcoes() throws Exception;
        ConsultasComissoes.Exportacao exportacao(ConsultasComissoes.ExportacaoParametros parametros) throws Exception;
    }

    /**
     * Per-tab state, touched only by FX-thread code; background calls work on values captured
     * before submission.
     */
    private static final class Aba {
        final ConsultasComissoes.Secao secao;
        final TableView<Object> tabela;
        final ComboBox<ConsultasComissoes.Ordenacao> ordem;
        final Button campos;
        final Label status;
        /**
         * Keys of the rows shown, used to skip repeats across pages; cleared by invalidar.
         */
        final Set<Object> chaves = new HashSet<>();
        /**
         * Request of the last page that arrived; null until page 0 succeeds, and its page number
         * drives carregarMais.
         */
        ConsultasComissoes.PaginaParametros aplicados;
        /**
         * Request in flight; while set, carregarMais and exports wait.
         */
        Task<?> tarefa;
        /**
         * Scroll bar that already has a near-end listener.
         */
        ScrollBar barra;
        /**
         * Incremented on each new request or invalidation; replies carrying an older value are
         * dropped.
         */
        long geracao;
        long total;
        boolean temMais;
        String vendedorAplicado;

        Aba(ConsultasComissoes.Secao secao, TableView<Object> tabela,
                ComboBox<ConsultasComissoes.Ordenacao> ordem, Button campos, Label status) {
            this.secao = secao;
            this.tabela = tabela;
            this.ordem = ordem;
            this.campos = campos;
            this.status = status;
        }
    }

    /**
     * Login identity and database address, compared field by field through record equality.
     */
    record Sessao(int funcionario, String identificador, String nome, String permissao, String base) {
        static Sessao atual() {
            // Reads the global session under the DatabaseSettings lock so the five values form one
            // consistent snapshot.
            synchronized (DatabaseSettings.class) {
                return new Sessao(
                        SessaoAplicacao.idFunc,
                        SessaoAplicacao.idFuncionario,
                        SessaoAplicacao.nomeFuncionario,
                        SessaoAplicacao.permissao,
                        DatabaseSettings.getIpServidor() + ":" + DatabaseSettings.getPorta()
                                + "/" + DatabaseSettings.getDataBase());
            }
        }

        /**
         * Throws IllegalStateException, whose message erro shows verbatim, when the live session
         * no longer equals this snapshot.
         */
        void exigirAtual() {
            if (!equals(atual())) {
                throw new IllegalStateException("Sessão alterada. Reabra o relatório.");
            }
        }
    }
}
