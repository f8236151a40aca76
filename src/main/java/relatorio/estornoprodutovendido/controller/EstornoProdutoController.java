/*
 * JavaFX controller for a report of returned sold products. The user picks a period and filters,
 * and a paged query runs on a background executor. More rows load as the table scrolls near its
 * end, and a chart for the whole filtered range loads at the same time. The displayed result can
 * be exported to PDF or Excel through a temporary file, and a completed return can be cancelled as
 * a whole. A generation counter drops results from outdated tasks, and `aplicados` holds the
 * parameters of the data on screen, which paging, export and the re-query after a cancellation all
 * reuse. A session snapshot is compared on every activity check, and a session change or closing
 * the window shuts the controller down for good.
 */
package relatorio.estornoprodutovendido.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.Tema;
import norvotor.ui.util.Tempo;

import conexao.DatabaseSettings;

import consultas.execucao.ConsultasLocais;

import core.model.SessaoAplicacao;
import core.permissao.Permissao;

import java.io.File;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Popup;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;
import javafx.util.StringConverter;

import relatorio.consulta.ConsultasEstornosVendidosLocal;
import relatorio.consulta.ConsultasEstornosVendidosLocal.GraficoResultado;
import relatorio.consulta.ConsultasEstornosVendidosLocal.Item;
import relatorio.consulta.ConsultasEstornosVendidosLocal.Ordem;
import relatorio.consulta.ConsultasEstornosVendidosLocal.Parametros;
import relatorio.consulta.ConsultasEstornosVendidosLocal.Ressarcimento;
import relatorio.consulta.ConsultasEstornosVendidosLocal.Situacao;
import relatorio.estornoprodutovendido.service.RelatorioEstornoProdutoVendidoService;

/**
 * Fields are read and written on the FX thread, except `fechado` and `sessao`, which the export
 * worker also reads.
 */
public class EstornoProdutoController {

    @FXML
    private Parent raiz;
    @FXML
    private DatePicker txAno1;
    @FXML
    private DatePicker txAno2;
    @FXML
    private ComboBox<Situacao> situacao;
    @FXML
    private ComboBox<Ressarcimento> ressarcimento;
    @FXML
    private ComboBox<Ordem> ordem;
    @FXML
    private TextField busca;
    @FXML
    private TextField txMargem;
    @FXML
    private TextField totalConcluidas;
    @FXML
    private TextField totalCanceladas;
    @FXML
    private Label txItens;
    @FXML
    private Label avisoGrafico;
    @FXML
    private Label selecao;
    @FXML
    private Button jButton1;
    @FXML
    private Button jButton2;
    @FXML
    private Button btPdf;
    @FXML
    private Button btCampos;
    @FXML
    private Button btGrafico;
    @FXML
    private Button btCancelarConsulta;
    @FXML
    private Button btnCancelarDevolucao;
    @FXML
    private VBox painelGrafico;
    @FXML
    private TableView<Item> tabela;

    /**
     * Supplies the page, chart and export data, and is called only from worker threads.
     */
    private final Fonte fonte;
    private final Cancelamento cancelamento;
    private final Dialogos dialogos;
    /**
     * Read again on every control refresh and before and after each dialog, so a permission lost
     * mid-dialog stops the cancellation.
     */
    private final BooleanSupplier podeCancelar;
    /**
     * When this is non-null, `initialize` uses it instead of deriving a node from the session's
     * base and employee.
     */
    private final Preferences preferenciasInjetadas;
    /**
     * Stays null if the preferences API throws `SecurityException` during `initialize`.
     */
    private Preferences preferencias;
    /**
     * Two daemon threads let the page query and the chart query run side by side, and exports
     * share the same pool. Being daemon threads, they don't keep the JVM alive, and `fechar` shuts
     * the pool down.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, runnable -> {
        Thread t = new Thread(runnable, "relatorio-estorno-vendido");
        t.setDaemon(true);
        return t;
    });
    /**
     * Restarts on every keystroke in the search field, so the query runs 350 ms after the last
     * one.
     */
    private final PauseTransition debounce = new PauseTransition(Duration.millis(350));
    /**
     * Item ids already in the table, so pages that overlap never add a row twice.
     */
    private final Set<Long> ids = new HashSet<>();
    /**
     * Snapshot taken at `initialize` and compared against the live session by `ativa` and
     * `exigirAtual`.
     */
    private Sessao sessao;
    /**
     * Parameters of the latest query started, always at page 0, and the base that quick filters
     * (search and order) are applied to.
     */
    private Parametros consultaAtual;
    /**
     * Parameters of the last page that loaded successfully, reset to page 0. It is null until a
     * page arrives and after `limparDados`, which disables export and paging.
     */
    private Parametros aplicados;
    /**
     * Each task field is non-null only while that task is the current one, and handlers compare
     * against it to ignore replaced tasks.
     */
    private Task<?> tarefaPagina;
    private Task<?> tarefaGrafico;
    private Task<?> tarefaExportacao;
    private EstornoGrafico grafico;
    /**
     * Incremented by `cancelarTarefasConsulta`. Page and chart tasks capture it at start and drop
     * their result if it has changed since.
     */
    private long geracao;
    private long total;
    /**
     * Index of the last page appended, so `carregarMais` asks for `pagina + 1`.
     */
    private int pagina;
    private boolean temMais;
    private boolean exportando;
    private boolean cancelandoDevolucao;
    private boolean sessaoAlterada;
    /**
     * True while `parametros` writes normalized dates back, so the filter listeners don't react to
     * the code's own change.
     */
    private boolean ajustando;
    /**
     * Volatile because the export worker reads it in `verificar` off the FX thread.
     */
    private volatile boolean fechado;
    /**
     * The vertical scroll bar that already has a near-end listener, kept so the same bar never
     * gets a second one.
     */
    private ScrollBar barra;
    private Window janela;
    private Popup popup;

    /**
     * Wires the production query source, cancellation service, alert dialogs and permission check,
     * and passes null preferences so `initialize` picks the node.
     */
    public EstornoProdutoController() {
        this(new Fonte() {
            @Override
            public ConsultasEstornosVendidosLocal.Resultado pagina(Parametros p) {
                return ConsultasLocais.exigir(ConsultasEstornosVendidosLocal.PAGINA, p);
            }

            @Override
            public ConsultasEstornosVendidosLocal.GraficoResultado grafico(Parametros p) {
                return ConsultasLocais.exigir(ConsultasEstornosVendidosLocal.GRAFICO, p);
            }

            @Override
            public ConsultasEstornosVendidosLocal.Exportacao exportacao(Parametros p) {
                return ConsultasLocais.exigir(ConsultasEstornosVendidosLocal.EXPORTACAO, p);
            }
        }, new RelatorioEstornoProdutoVendidoService()::cancelarDevolucao,
                new Dialogos() {
            @Override
            public void info(Window janela, String mensagem) {
                Alerta.mostrarInfo(janela, mensagem);
            }

            @Override
            public void erro(Window janela, String mensagem) {
                Alerta.mostrarAlerta(janela, mensagem);
            }

            @Override
            public String motivo(Window janela, String identificacao) {
                return Alerta.pedirTextoObrigatorio(janela,
                        "Cancelar devolução", identificacao, "Justificativa:");
            }

            @Override
            public boolean confirmar(Window janela, String mensagem) {
                return Alerta.confirmar(janela, mensagem);
            }
        }, Permissao::isPermConcluirDevolucao, null);
    }

    /**
     * Lets the caller supply every collaborator. A null `preferencias` makes `initialize` derive a
     * node keyed by the session's base and employee.
     */
    EstornoProdutoController(Fonte fonte, Cancelamento cancelamento,
                             Dialogos dialogos,
                             BooleanSupplier podeCancelar,
                             Preferences preferencias) {
        this.fonte = fonte;
        this.cancelamento = cancelamento;
        this.dialogos = dialogos;
        this.podeCancelar = podeCancelar;
        this.preferenciasInjetadas = preferencias;
    }

    @FXML
    private void initialize() {
        // The session is captured first because both the preferences node key and every later
        // `ativa` check depend on it.
        sessao = Sessao.atual();
        try {
            // Preferences must be set before `configurarTabela`, which reads the saved column
            // choice from them.
            preferencias = preferenciasInjetadas != null ? preferenciasInjetadas
                    : Preferences.userNodeForPackage(getClass())
                    .node(EstornoCampos.chave(sessao.base(), sessao.funcionario()));
        } catch (SecurityException e) {
            preferencias = null;
        }
        BotoesTemaInvertido.instalar(raiz);
        // The default period runs from one month ago to today.
        txAno1.setValue(LocalDate.now().minusMonths(1));
        txAno2.setValue(LocalDate.now());
        situacao.getItems().setAll(Situacao.values());
        situacao.setValue(Situacao.TODAS);
        ressarcimento.getItems().setAll(Ressarcimento.values());
        ressarcimento.setValue(Ressarcimento.TODOS);
        ordem.getItems().setAll(Ordem.values());
        ordem.setValue(Ordem.DATA_DECRESCENTE);
        // Only the display direction is implemented, and `fromString` throws.
        situacao.setConverter(converter(EstornoCampos::filtro));
        ressarcimento.setConverter(converter(EstornoCampos::filtro));
        ordem.setConverter(converter(EstornoCampos::filtro));
        configurarTabela();
        // The chart gets `ativa` as a callback, so it can check the same session and close state.
        grafico = new EstornoGrafico(avisoGrafico, this::ativa);
        painelGrafico.getChildren().add(grafico);
        jButton1.setOnAction(e -> gerar());
        jButton2.setOnAction(e -> escolherExportacao(false));
        btPdf.setOnAction(e -> escolherExportacao(true));
        btCampos.setOnAction(e -> abrirCampos());
        btGrafico.setOnAction(e -> alternarGrafico());
        btCancelarConsulta.setOnAction(e -> cancelarConsulta());
        btnCancelarDevolucao.setOnAction(e -> cancelarDevolucaoSelecionada());
        // Re-checks `ativa` because the session may have changed during the 350 ms wait. The new
        // query keeps `consultaAtual`'s period and filters but takes the current search text and
        // order.
        debounce.setOnFinished(e -> {
            if (consultaAtual != null && ativa()) {
                iniciarConsulta(comFiltrosRapidos(consultaAtual));
            }
        });
        // Typing is debounced, while a change of order re-queries at once.
        busca.textProperty().addListener((obs, antigo, novo) -> atualizarFiltrosRapidos(true));
        ordem.valueProperty().addListener((obs, antigo, novo) -> atualizarFiltrosRapidos(false));
        // Changes to the period, status or refund filters don't re-query. They only warn that
        // Generate is needed, and export keeps using `aplicados`.
        for (var propriedade : java.util.List.of(txAno1.valueProperty(), txAno2.valueProperty(),
                situacao.valueProperty(), ressarcimento.valueProperty())) {
            propriedade.addListener((obs, antigo, novo) -> {
                if (!ajustando && aplicados != null && ativa()) {
                    txItens.setText("Filtros alterados. Gere para aplicá-los; a exportação mantém a consulta exibida.");
                }
            });
        }
        // The window may not exist yet at `initialize`, so this follows the scene and then its
        // window to register the close handler on whichever window hosts the view.
        raiz.sceneProperty().addListener((obs, antigo, cena) -> {
            if (cena != null) {
                cena.windowProperty().addListener((observavel, anterior, nova) -> observarJanela(nova));
                observarJanela(cena.getWindow());
            }
        });
        // With `aplicados` still null, export starts disabled.
        atualizarControles();
    }

    private static <T> StringConverter<T> converter(Function<T, String> rotulo) {
        return new StringConverter<>() {
            @Override
            public String toString(T valor) {
                // A null value shows as an empty string rather than reaching the label function.
                return valor == null ? "" : rotulo.apply(valor);
            }

            @Override
            public T fromString(String texto) {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Builds one column per field once. Order and visibility are then set only by `exibirCampos`,
     * and each column's user data holds its field so it can be mapped back.
     */
    private void configurarTabela() {
        tabela.setPlaceholder(new Label("Informe os filtros e gere o relatório."));
        for (EstornoCampos.Campo campo : EstornoCampos.campos()) {
            TableColumn<Item, Object> coluna = new TableColumn<>(EstornoCampos.rotulo(campo));
            coluna.setUserData(campo);
            // Row order comes from the `ordem` value sent with the query, not from clicking a
            // header.
            coluna.setSortable(false);
            coluna.setPrefWidth(switch (campo) {
                case PRODUTO, CARACTERISTICA, JUSTIFICATIVA, MOTIVO_CANCELAMENTO -> 240;
                case DATA, CANCELADA_EM -> 190;
                default -> 145;
            });
            coluna.setCellValueFactory(v -> new ReadOnlyObjectWrapper<>(EstornoCampos.valor(campo, v.getValue())));
            coluna.setCellFactory(c -> new TableCell<>() {
                @Override
                protected void updateItem(Object valor, boolean vazio) {
                    super.updateItem(valor, vazio);
                    // Empty cells get null text so a reused cell doesn't keep a stale value.
                    setText(vazio ? null : EstornoCampos.formatar(campo, valor));
                }
            });
            tabela.getColumns().add(coluna);
        }
        exibirCampos(EstornoCampos.ler(preferencias));
        tabela.setRowFactory(t -> new TableRow<>() {
            @Override
            protected void updateItem(Item item, boolean vazio) {
                super.updateItem(item, vazio);
                // Cancelled rows show at 0.55 opacity, and every other row, including reused empty
                // ones, is reset to full opacity.
                setOpacity(vazio || item == null || !"CANCELADA".equals(item.situacao()) ? 1 : 0.55);
            }
        });
        // The selection drives the cancel-return button, so the controls are refreshed whenever it
        // changes.
        tabela.getSelectionModel().selectedItemProperty().addListener((observavel, antigo, item) -> {
            selecao.setText(item == null ? "Ação sobre a devolução inteira selecionada."
                    : "Devolução " + item.idDevolucao() + " • pedido " + item.idPedido()
                    + " • ação sobre a devolução inteira");
            atualizarControles();
        });
        // The scroll bar only exists after the skin is built, so the lookup is deferred to the
        // next pulse.
        tabela.skinProperty().addListener((observavel, antigo, novo) -> Platform.runLater(this::instalarRolagem));
        // When the bar is already at its maximum, the wheel doesn't change its value, so the value
        // listener never fires. This filter catches downward scrolling in that case.
        tabela.addEventFilter(ScrollEvent.SCROLL, e -> {
            if (e.getDeltaY() < 0 && pertoDoFim()) {
                carregarMais();
            }
        });
    }

    /**
     * Clamps the end to today first, then pulls the start up to the end if it is later, then
     * limits the span to one year counted back from the clamped end. For example, an end next week
     * and a start 18 months ago become today and one year before today. Null dates throw.
     */
    static LocalDate[] normalizarPeriodo(LocalDate inicio, LocalDate fim, LocalDate hoje) {
        if (inicio == null || fim == null) {
            throw new IllegalArgumentException("Informe as duas datas do período.");
        }
        if (fim.isAfter(hoje)) {
            fim = hoje;
        }
        if (inicio.isAfter(fim)) {
            inicio = fim;
        }
        if (inicio.isBefore(fim.minusYears(1))) {
            inicio = fim.minusYears(1);
        }
        return new LocalDate[]{inicio, fim};
    }

    /**
     * Typed but uncommitted date text is committed first, and a parse failure becomes
     * `IllegalArgumentException` so `gerar` can show it. The normalized dates are written back
     * under `ajustando`, and the result always asks for page 0.
     */
    Parametros parametros() {
        try {
            Tempo.confirmarDataDigitada(txAno1);
            Tempo.confirmarDataDigitada(txAno2);
        } catch (DateTimeException e) {
            throw new IllegalArgumentException("Informe datas válidas.");
        }
        LocalDate[] datas = normalizarPeriodo(txAno1.getValue(), txAno2.getValue(), LocalDate.now());
        ajustando = true;
        txAno1.setValue(datas[0]);
        txAno2.setValue(datas[1]);
        ajustando = false;
        return new Parametros(datas[0], datas[1], situacao.getValue(), ressarcimento.getValue(),
                busca.getText(), ordem.getValue(), 0, ConsultasEstornosVendidosLocal.TAMANHO_PAGINA);
    }

    /**
     * Ignored while an export or a cancellation is running. Validation errors go to an error
     * dialog instead of propagating.
     */
    void gerar() {
        if (!ativa() || ocupado()) {
            return;
        }
        try {
            iniciarConsulta(parametros());
        } catch (IllegalArgumentException e) {
            dialogos.erro(janela, e.getMessage());
        }
    }

    /**
     * Keeps the period, status and refund filter from `p`, so dates edited but not generated are
     * not applied by a quick filter.
     */
    private Parametros comFiltrosRapidos(Parametros p) {
        return new Parametros(p.inicio(), p.fim(), p.situacao(), p.ressarcimento(), busca.getText(),
                ordem.getValue(), 0, ConsultasEstornosVendidosLocal.TAMANHO_PAGINA);
    }

    /**
     * Clears the table right away so stale rows don't sit next to the new filter text. `aguardar`
     * chooses between the debounce and an immediate query.
     */
    private void atualizarFiltrosRapidos(boolean aguardar) {
        if (ajustando || ocupado() || !ativa() || consultaAtual == null) {
            return;
        }
        cancelarTarefasConsulta();
        limparDados();
        txItens.setText("Atualizando filtro...");
        if (aguardar) {
            debounce.playFromStart();
        } else {
            iniciarConsulta(comFiltrosRapidos(consultaAtual));
        }
    }

    /**
     * Cancelling first bumps `geracao` before the page and chart tasks capture it, so both belong
     * to the new generation and older responses are dropped.
     */
    private void iniciarConsulta(Parametros p) {
        if (!ativa() || ocupado()) {
            return;
        }
        cancelarTarefasConsulta();
        limparDados();
        consultaAtual = comPagina(p, 0);
        consultar(consultaAtual);
        carregarGrafico(consultaAtual);
    }

    static Parametros comPagina(Parametros p, int pagina) {
        return new Parametros(p.inicio(), p.fim(), p.situacao(), p.ressarcimento(), p.busca(), p.ordem(),
                pagina, ConsultasEstornosVendidosLocal.TAMANHO_PAGINA);
    }

    /**
     * The task checks the session before and after the query, so data fetched across a session
     * change fails instead of showing.
     */
    private void consultar(Parametros p) {
        long g = geracao;
        Task<ConsultasEstornosVendidosLocal.Resultado> tarefa = new Task<>() {
            @Override
            protected ConsultasEstornosVendidosLocal.Resultado call() throws Exception {
                sessao.exigirAtual();
                ConsultasEstornosVendidosLocal.Resultado r = fonte.pagina(p);
                sessao.exigirAtual();
                return r;
            }
        };
        tarefaPagina = tarefa;
        txItens.setText(p.pagina() == 0 ? "Consultando..." : "Carregando mais itens...");
        atualizarControles();
        tarefa.setOnSucceeded(e -> {
            // The result is applied only if the view is still active, no newer generation started
            // and this task is still the current page task.
            if (!ativa() || g != geracao || tarefaPagina != tarefa) {
                return;
            }
            tarefaPagina = null;
            ConsultasEstornosVendidosLocal.Resultado resultado = tarefa.getValue();
            // `aplicados` is stored at page 0, so export and later paging restart from the same
            // filters regardless of which page just arrived.
            aplicados = comPagina(p, 0);
            pagina = p.pagina();
            temMais = resultado.temMais();
            total = resultado.totais().itens();
            for (Item item : resultado.itens()) {
                // `add` returns false for an id already shown, which skips duplicates between
                // pages.
                if (ids.add(item.idItem())) {
                    tabela.getItems().add(item);
                }
            }
            txMargem.setText(EstornoCampos.formatar(EstornoCampos.Campo.VALOR,
                    resultado.totais().valorConcluido()));
            totalConcluidas.setText(Long.toString(resultado.totais().devolucoesConcluidas()));
            totalCanceladas.setText(Long.toString(resultado.totais().devolucoesCanceladas()));
            // Shows the loaded count against the query's total. For example, 100 rows loaded of a
            // total of 120 with `temMais` true reads "100 de 120 itens • role para carregar
            // mais…".
            txItens.setText(tabela.getItems().size() + " de " + total + " itens"
                    + (temMais ? " • role para carregar mais (50 por lote)" : " • consulta completa")
                    + " • período consultado: " + p.inicio() + " a " + p.fim());
            atualizarControles();
            // New rows may have just made the scroll bar appear, so the lookup runs again after
            // layout.
            Platform.runLater(this::instalarRolagem);
        });
        tarefa.setOnFailed(e -> {
            if (!ativa() || g != geracao || tarefaPagina != tarefa) {
                return;
            }
            tarefaPagina = null;
            txItens.setText("Não foi possível consultar os estornos. Gere novamente para tentar.");
            atualizarControles();
        });
        executor.submit(tarefa);
    }

    /**
     * At most one page task runs at a time. It needs a displayed query that reported more rows,
     * and it asks for the page after the last one appended.
     */
    void carregarMais() {
        if (!ativa() || ocupado() || tarefaPagina != null || aplicados == null || !temMais) {
            return;
        }
        consultar(comPagina(aplicados, pagina + 1));
    }

    /**
     * The chart queries the whole filtered range, not just the loaded pages, and runs next to the
     * page query under the same generation.
     */
    private void carregarGrafico(Parametros p) {
        long g = geracao;
        grafico.limpar();
        avisoGrafico.setText("Consultando valores concluídos do recorte completo...");
        Task<GraficoResultado> tarefa = new Task<>() {
            @Override
            protected GraficoResultado call() throws Exception {
                sessao.exigirAtual();
                GraficoResultado r = fonte.grafico(p);
                sessao.exigirAtual();
                return r;
            }
        };
        tarefaGrafico = tarefa;
        tarefa.setOnSucceeded(e -> {
            if (!ativa() || g != geracao || tarefaGrafico != tarefa) {
                return;
            }
            tarefaGrafico = null;
            grafico.mostrar(tarefa.getValue());
            avisoGrafico.setText(
                    "Valor de devoluções concluídas por ressarcimento • recorte completo consultado\n"
                            + "Iniciadas e canceladas não compõem os valores.");
            atualizarControles();
        });
        tarefa.setOnFailed(e -> {
            if (ativa() && g == geracao && tarefaGrafico == tarefa) {
                tarefaGrafico = null;
                avisoGrafico.setText("Não foi possível carregar o gráfico.");
                atualizarControles();
            }
        });
        executor.submit(tarefa);
    }

    /**
     * Scans the table for its vertical bar. The `b != barra` check keeps a bar from getting a
     * second listener when this runs again after each page.
     */
    private void instalarRolagem() {
        if (!ativa()) {
            return;
        }
        for (Node node : tabela.lookupAll(".scroll-bar")) {
            if (node instanceof ScrollBar b && b.getOrientation() == Orientation.VERTICAL && b != barra) {
                barra = b;
                b.valueProperty().addListener((observavel, antigo, valor) -> {
                    if (pertoDoFim()) {
                        carregarMais();
                    }
                });
            }
        }
    }

    /**
     * True when the value is in the last 5% of the range. With min 0 and max 1, that means a value
     * of 0.95 or more. A bar with no range never counts.
     */
    private boolean pertoDoFim() {
        return barra != null && barra.getMax() > barra.getMin()
                && barra.getValue() >= barra.getMax() - (barra.getMax() - barra.getMin()) * .05;
    }

    /**
     * Only export and return cancellation count as busy. Page and chart loading don't lock the
     * filters.
     */
    private boolean ocupado() {
        return exportando || cancelandoDevolucao;
    }

    /**
     * Besides bumping the generation, it interrupts the running page and chart tasks and clears
     * the chart. It leaves loaded rows and `aplicados` alone.
     */
    private void cancelarTarefasConsulta() {
        debounce.stop();
        // Nova geração faz as respostas de consultas anteriores serem descartadas.
        geracao++;
        for (Task<?> tarefa : new Task<?>[]{tarefaPagina, tarefaGrafico}) {
            if (tarefa != null) {
                tarefa.cancel(true);
            }
        }
        tarefaPagina = null;
        tarefaGrafico = null;
        if (grafico != null) {
            grafico.limpar();
        }
    }

    /**
     * Also stops an export, but not during a return cancellation. Rows already loaded stay, so a
     * displayed result can still be exported.
     */
    private void cancelarConsulta() {
        if (!ativa() || cancelandoDevolucao) {
            return;
        }
        cancelarTarefasConsulta();
        if (tarefaExportacao != null) {
            tarefaExportacao.cancel(true);
        }
        tarefaExportacao = null;
        exportando = false;
        txItens.setText("Operação cancelada.");
        avisoGrafico.setText("Gráfico cancelado. Gere novamente para carregá-lo.");
        atualizarControles();
    }

    /**
     * Clearing `aplicados` disables export and paging until the next page arrives. `consultaAtual`
     * is kept so quick filters still have a base.
     */
    private void limparDados() {
        aplicados = null;
        ids.clear();
        total = 0;
        temMais = false;
        tabela.getItems().clear();
        txMargem.setText("—");
        totalConcluidas.setText("—");
        totalCanceladas.setText("—");
        atualizarControles();
    }

    /**
     * Has side effects. The first call that sees a different session latches `sessaoAlterada`,
     * cancels all work, clears the data and blocks the controls. After that, every call returns
     * false without comparing again.
     */
    private boolean ativa() {
        if (fechado || sessaoAlterada) {
            return false;
        }
        if (!sessao.equals(Sessao.atual())) {
            sessaoAlterada = true;
            cancelarTarefasConsulta();
            consultaAtual = null;
            if (tarefaExportacao != null) {
                tarefaExportacao.cancel(true);
            }
            if (popup != null) {
                popup.hide();
            }
            limparDados();
            txItens.setText("Sessão alterada. Reabra o relatório.");
            avisoGrafico.setText("");
            atualizarControles();
            return false;
        }
        return true;
    }

    /**
     * Registers the hide handler once per window, and hiding that window closes the controller.
     */
    private void observarJanela(Window nova) {
        if (nova == null || nova == janela) {
            return;
        }
        janela = nova;
        nova.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> fechar());
    }

    /**
     * Runs only once. The executor is shut down with interruption, so this controller cannot start
     * new tasks afterwards.
     */
    public void fechar() {
        if (fechado) {
            return;
        }
        fechado = true;
        cancelarTarefasConsulta();
        if (tarefaExportacao != null) {
            tarefaExportacao.cancel(true);
        }
        if (popup != null) {
            popup.hide();
        }
        executor.shutdownNow();
    }

    /**
     * `managed` changes along with `visible`, so the hidden chart takes no layout space.
     */
    private void alternarGrafico() {
        if (!ativa()) {
            return;
        }
        boolean mostrar = !painelGrafico.isVisible();
        painelGrafico.setVisible(mostrar);
        painelGrafico.setManaged(mostrar);
        btGrafico.setText(mostrar ? "⌃ Ocultar gráfico" : "⌄ Mostrar gráfico");
    }

    /**
     * Export needs a displayed query and no page in flight. The stop button is enabled while any
     * page, chart or export task exists. Cancelling a return requires permission and a selected
     * row in state "CONCLUIDA".
     */
    private void atualizarControles() {
        boolean bloqueado = fechado || sessaoAlterada || ocupado();
        for (Control node : java.util.List.of(txAno1, txAno2, situacao, ressarcimento, ordem, busca,
                jButton1, btCampos, tabela)) {
            node.setDisable(bloqueado);
        }
        jButton2.setDisable(bloqueado || aplicados == null || tarefaPagina != null);
        btPdf.setDisable(jButton2.isDisable());
        btCancelarConsulta.setDisable(fechado || sessaoAlterada || cancelandoDevolucao
                || (tarefaPagina == null && tarefaGrafico == null && tarefaExportacao == null));
        boolean autorizado = podeCancelar.getAsBoolean();
        btnCancelarDevolucao.setVisible(autorizado);
        btnCancelarDevolucao.setManaged(autorizado);
        Item item = tabela.getSelectionModel().getSelectedItem();
        btnCancelarDevolucao.setDisable(bloqueado || tarefaPagina != null || !autorizado
                || item == null || !"CONCLUIDA".equals(item.situacao()));
    }

    /**
     * Runs entirely on the calling thread, including the service call. After each dialog, the
     * session and permission are checked again, because they may have changed while the dialog was
     * open. A null reason means the dialog was dismissed.
     */
    void cancelarDevolucaoSelecionada() {
        if (!ativa() || ocupado() || tarefaPagina != null) {
            return;
        }
        Item item = tabela.getSelectionModel().getSelectedItem();
        if (!podeCancelar.getAsBoolean()) {
            dialogos.erro(janela, "Usuário sem permissão para cancelar devoluções.");
            atualizarControles();
            return;
        }
        if (item == null || !"CONCLUIDA".equals(item.situacao())) {
            dialogos.info(janela, "Selecione uma devolução concluída.");
            return;
        }
        // Returns settled by exchange are refused here, before any dialog opens.
        if ("TROCA".equals(item.ressarcimento())) {
            dialogos.info(janela, "A troca já entregou outro produto e não pode ser cancelada diretamente."
                    + "\nFaça a devolução do produto entregue na troca.");
            return;
        }
        // Locks the controls while the dialogs and the service call run.
        cancelandoDevolucao = true;
        atualizarControles();
        try {
            String motivo = dialogos.motivo(janela,
                    "Devolução " + item.idDevolucao() + " — pedido " + item.idPedido());
            if (!ativa() || !podeCancelar.getAsBoolean() || motivo == null) {
                return;
            }
            if (motivo.isBlank()) {
                dialogos.erro(janela, "Informe a justificativa do cancelamento.");
                return;
            }
            String efeito = "DINHEIRO".equals(item.ressarcimento())
                    ? "O estoque será retirado novamente e o dinheiro retornará ao caixa."
                    : "O estoque será retirado novamente e o crédito será removido do cliente.";
            if (!dialogos.confirmar(janela, efeito + "\n\nConfirma o cancelamento da devolução inteira?")) {
                return;
            }
            if (!ativa() || !podeCancelar.getAsBoolean()) {
                return;
            }
            // The employee id comes from the session snapshot, which `ativa` has just confirmed is
            // still current.
            cancelamento.cancelar(item.idDevolucao(), sessao.funcionario(), motivo);
            // `aplicados` is taken before `iniciarConsulta`, whose `limparDados` sets it to null.
            Parametros periodo = aplicados;
            // Cleared before re-querying because `iniciarConsulta` returns early while `ocupado()`
            // is true.
            cancelandoDevolucao = false;
            if (ativa() && periodo != null) {
                iniciarConsulta(periodo);
            }
            if (ativa()) {
                dialogos.info(janela, "Devolução cancelada e movimentos revertidos com sucesso.");
            }
        } catch (Exception e) {
            if (ativa()) {
                dialogos.erro(janela, e.getMessage());
            }
        } finally {
            cancelandoDevolucao = false;
            atualizarControles();
        }
    }

    /**
     * Visible columns in their current on-screen order, which fixes the field order for export.
     */
    List<EstornoCampos.Campo> selecionados() {
        return tabela.getColumns().stream().filter(TableColumnBase::isVisible)
                .map(c -> (EstornoCampos.Campo) c.getUserData()).toList();
    }

    /**
     * Columns change even if saving fails, and only `SecurityException` from saving is turned into
     * a status message.
     */
    void aplicarCampos(List<EstornoCampos.Campo> campos) {
        if (!ativa() || ocupado()) {
            return;
        }
        EstornoCampos.validar(campos);
        exibirCampos(campos);
        try {
            EstornoCampos.salvar(preferencias, campos);
        } catch (SecurityException e) {
            txItens.setText("Campos aplicados; não foi possível salvar a preferência.");
        }
    }

    /**
     * Puts the chosen fields first, in the given order, then hides the rest in their previous
     * relative order. For example, columns A,B,C,D with `campos` [C,A] become C,A,B,D with B and D
     * hidden. Fields without a column are skipped.
     */
    private void exibirCampos(List<EstornoCampos.Campo> campos) {
        ArrayList<TableColumn<Item, ?>> antigas = new ArrayList<>(tabela.getColumns());
        ArrayList<TableColumn<Item, ?>> novas = new ArrayList<>();
        for (EstornoCampos.Campo campo : campos) {
            antigas.stream().filter(c -> c.getUserData() == campo).findFirst().ifPresent(novas::add);
        }
        antigas.stream().filter(c -> !campos.contains(c.getUserData())).forEach(novas::add);
        tabela.getColumns().setAll(novas);
        tabela.getColumns().forEach(c -> c.setVisible(campos.contains(c.getUserData())));
    }

    /**
     * Any earlier popup is hidden first, so only one field picker is open at a time.
     */
    private void abrirCampos() {
        if (!ativa() || ocupado()) {
            return;
        }
        if (popup != null) {
            popup.hide();
        }
        VBox painel = new VBox(12);
        painel.setPadding(new Insets(20));
        painel.getStyleClass().add("painel");
        Label titulo = new Label("Campos da tabela, PDF e Excel");
        titulo.getStyleClass().add("letra-painel-h1");
        GridPane grade = new GridPane();
        grade.setHgap(24);
        grade.setVgap(10);
        EnumMap<EstornoCampos.Campo, CheckBox> checks = new EnumMap<>(EstornoCampos.Campo.class);
        int i = 0;
        for (EstornoCampos.Campo campo : EstornoCampos.campos()) {
            CheckBox check = new CheckBox(EstornoCampos.rotulo(campo));
            check.getStyleClass().add("letra-painel-h2");
            check.setSelected(selecionados().contains(campo));
            checks.put(campo, check);
            // Fills five rows per grid column. For example, the eighth field (i = 7) lands in
            // column 1, row 2.
            grade.add(check, i / 5, i % 5);
            i++;
        }
        Button aplicar = new Button("Aplicar");
        aplicar.getStyleClass().addAll("botao", "botao-invertido");
        // Apply stays disabled while no box is checked, and the binding listens to every checkbox.
        aplicar.disableProperty().bind(Bindings.createBooleanBinding(
                () -> checks.values().stream().noneMatch(CheckBox::isSelected),
                checks.values().stream().map(CheckBox::selectedProperty).toArray(Observable[]::new)));
        painel.getChildren().addAll(titulo, grade, aplicar);
        Tema.aplicar(painel);
        BotoesTemaInvertido.instalar(painel);
        AlraRem.definirEscalaForcada(painel, AlraRem.escala(raiz));
        Popup atual = new Popup();
        popup = atual;
        atual.setAutoHide(true);
        atual.setHideOnEscape(true);
        atual.getContent().add(painel);
        aplicar.setOnAction(e -> {
            // The applied list follows the current table column order, not the grid order, so
            // ticking boxes never reorders columns that stay visible.
            aplicarCampos(tabela.getColumns().stream()
                    .map(c -> (EstornoCampos.Campo) c.getUserData())
                    .filter(c -> checks.get(c).isSelected()).toList());
            atual.hide();
        });
        // Unbinds the Apply state and uninstalls the responsive handling once the popup closes.
        atual.setOnHidden(e -> {
            aplicar.disableProperty().unbind();
            AlraResponsivo.desinstalar(painel);
        });
        // Anchors the popup under the button. If the button isn't on screen, `localToScreen`
        // returns null and the popup isn't shown.
        Point2D ponto = btCampos.localToScreen(0, btCampos.getHeight());
        if (ponto != null) {
            atual.show(janela, ponto.getX(), ponto.getY());
        }
    }

    /**
     * Pairs the displayed query with the visible columns at call time, so later filter edits don't
     * change what gets exported.
     */
    EstornoExportador.Plano capturarExportacao() {
        if (aplicados == null) {
            throw new IllegalStateException("Gere o relatório.");
        }
        return new EstornoExportador.Plano(aplicados, selecionados());
    }

    /**
     * The plan is captured before the save dialog opens. The extension check ignores case:
     * "Estornos.PDF" is kept, while "estornos" becomes "estornos.pdf".
     */
    private void escolherExportacao(boolean pdf) {
        if (!ativa() || ocupado() || aplicados == null || tarefaPagina != null) {
            return;
        }
        EstornoExportador.Plano plano = capturarExportacao();
        FileChooser chooser = new FileChooser();
        String extensao = pdf ? ".pdf" : ".xls";
        chooser.setTitle("Exportar estornos");
        chooser.setInitialFileName("estornos" + extensao);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(pdf ? "PDF" : "Excel", "*" + extensao));
        File arquivo = chooser.showSaveDialog(janela);
        if (arquivo == null || !ativa()) {
            return;
        }
        Path destino = Path.of(arquivo.toString().toLowerCase(Locale.ROOT).endsWith(extensao)
                ? arquivo.toString() : arquivo + extensao);
        exportar(destino, pdf, plano);
    }

    /**
     * Same gate as the menu export, but always Excel, with the path used exactly as given.
     */
    public void ExportarPlanilha(String destino) {
        if (!ativa() || ocupado() || aplicados == null || tarefaPagina != null) {
            return;
        }
        exportar(Path.of(destino), false, capturarExportacao());
    }

    /**
     * Writes to a temporary file in the target's own directory and moves it into place only at the
     * end. A failed or cancelled export never leaves a partial file under the target name.
     */
    private void exportar(Path destino, boolean pdf, EstornoExportador.Plano plano) {
        Task<Void> tarefa = new Task<>() {
            @Override
            protected Void call() throws Exception {
                Path absoluto = destino.toAbsolutePath();
                // Grava em arquivo temporário ao lado do destino e só o move ao final.
                Path temporario = Files.createTempFile(absoluto.getParent(), ".estornos-", ".tmp");
                try {
                    verificar();
                    try (ConsultasEstornosVendidosLocal.Exportacao fluxo = fonte.exportacao(plano.parametros())) {
                        // Pages are fetched on demand by the exporter, with a cancellation and
                        // session check around each read. The progress count is capped at the
                        // total, because `(p + 1) * page size` overshoots on the last, partial
                        // page.
                        EstornoExportador.Leitor leitor = p -> {
                            verificar();
                            var lote = fluxo.lerPagina(p);
                            verificar();
                            updateMessage("Exportando "
                                    + Math.min((p + 1L) * ConsultasEstornosVendidosLocal.TAMANHO_PAGINA, lote.totais().itens()) + " de " + lote.totais().itens()
                                    + " itens");
                            return lote;
                        };
                        if (pdf) {
                            EstornoExportador.gravarPdf(temporario, plano, fluxo.cabecalhoEmpresa(), leitor, this::verificar);
                        } else {
                            EstornoExportador.gravarExcel(temporario, plano, leitor, this::verificar);
                        }
                    }
                    // Holds the lock that `Sessao.atual` takes, and checks cancellation and the
                    // session once more right before replacing the target. Without atomic move
                    // support, it falls back to a plain replacing move.
                    synchronized (DatabaseSettings.class) {
                        verificar();
                        try {
                            Files.move(temporario, absoluto, StandardCopyOption.ATOMIC_MOVE,
                                    StandardCopyOption.REPLACE_EXISTING);
                        } catch (AtomicMoveNotSupportedException e) {
                            verificar();
                            Files.move(temporario, absoluto, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                } finally {
                    // After a successful move the temporary file is gone, so this only removes
                    // leftovers from a failure or cancellation.
                    Files.deleteIfExists(temporario);
                }
                return null;
            }

            // Throws `CancellationException` when the task is cancelled, the controller is closed
            // or the thread is interrupted, and `IllegalStateException` from `exigirAtual` on a
            // session change.
            private void verificar() {
                if (isCancelled() || fechado || Thread.currentThread().isInterrupted()) {
                    throw new CancellationException();
                }
                sessao.exigirAtual();
            }
        };
        tarefaExportacao = tarefa;
        exportando = true;
        atualizarControles();
        // Worker progress messages reach the status label only while this task is still the
        // current export.
        tarefa.messageProperty().addListener((observavel, antigo, novo) -> {
            if (ativa() && tarefaExportacao == tarefa) {
                txItens.setText(novo);
            }
        });
        tarefa.setOnSucceeded(e -> {
            if (!ativa() || tarefaExportacao != tarefa) {
                return;
            }
            tarefaExportacao = null;
            exportando = false;
            txItens.setText("Exportação concluída.");
            atualizarControles();
            dialogos.info(janela, "Arquivo criado com sucesso!");
        });
        // A cancelled task fires neither of these handlers, and `cancelarConsulta` resets the
        // export state itself.
        tarefa.setOnFailed(e -> {
            if (!ativa() || tarefaExportacao != tarefa) {
                return;
            }
            tarefaExportacao = null;
            exportando = false;
            txItens.setText("Não foi possível concluir a exportação.");
            atualizarControles();
        });
        executor.submit(tarefa);
    }

    @FunctionalInterface
    interface Cancelamento {
        /**
         * Cancels the whole return identified by `idDevolucao`, recording the employee and reason,
         * and any exception is shown as an error message.
         */
        void cancelar(int idDevolucao, int funcionario, String motivo) throws Exception;
    }

    interface Dialogos {
        void info(Window janela, String mensagem);
        void erro(Window janela, String mensagem);
        /**
         * Returns the typed justification. The caller treats null as giving up and blank text as
         * an error.
         */
        String motivo(Window janela, String identificacao);
        boolean confirmar(Window janela, String mensagem);
    }

    interface Fonte {
        ConsultasEstornosVendidosLocal.Resultado pagina(Parametros p) throws Exception;
        GraficoResultado grafico(Parametros p) throws Exception;
        /**
         * Returns a closeable stream that the export task reads page by page inside
         * try-with-resources.
         */
        ConsultasEstornosVendidosLocal.Exportacao exportacao(Parametros p) throws Exception;
    }

    /**
     * Record equality compares every component, so a different employee, permission or server
     * address, port or database counts as a different session.
     */
    record Sessao(int funcionario, String identificador, String nome, String permissao, String base) {
        static Sessao atual() {
            synchronized (DatabaseSettings.class) {
                return new Sessao(SessaoAplicacao.idFunc, SessaoAplicacao.idFuncionario,
                        SessaoAplicacao.nomeFuncionario, SessaoAplicacao.permissao,
                        DatabaseSettings.getIpServidor() + ":" + DatabaseSettings.getPorta()
                                + "/" + DatabaseSettings.getDataBase());
            }
        }

        /**
         * Used on worker threads before and after each query, and it throws when the live session
         * no longer equals this snapshot.
         */
        void exigirAtual() {
            if (!equals(atual())) {
                throw new IllegalStateException("Sessão alterada. Reabra o relatório.");
            }
        }
    }
}
