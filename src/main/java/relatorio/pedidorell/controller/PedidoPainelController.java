/*
 * A JavaFX report panel for orders. The user sets a period, situation, employee, sort order and
 * search text, and then presses generate. A sanitation step runs on the calling thread, and then
 * pages of results load on a two-thread daemon executor and are appended, without duplicates, to
 * the table. The first page also fills the summary fields, the status table and the chart. Every
 * background callback checks ativa() and compares the captured geracao counter and task field, so
 * that stale results are discarded. Export replays the applied query into a temporary file and
 * then moves it onto the chosen path. Closing the window calls fechar, which cancels the tasks and
 * shuts the executor down.
 */
package relatorio.pedidorell.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.metodos.Datas;
import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.Tema;
import norvotor.ui.util.Tempo;

import conexao.DatabaseSettings;

import consultas.execucao.ConsultasLocais;

import core.model.AppContext;
import core.model.SegmentoRegra;
import core.model.SessaoAplicacao;
import core.permissao.Permissao;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Popup;
import javafx.stage.WindowEvent;
import javafx.util.Duration;
import javafx.util.StringConverter;

import relatorio.RelatorioContext;
import relatorio.consulta.ConsultaPedidos.Ordem;
import relatorio.consulta.ConsultasPedidosLocal;
import relatorio.consulta.ConsultasPedidosLocal.DetalheParametros;
import relatorio.consulta.ConsultasPedidosLocal.DetalheResultado;
import relatorio.consulta.ConsultasPedidosLocal.Exportacao;
import relatorio.consulta.ConsultasPedidosLocal.Funcionario;
import relatorio.consulta.ConsultasPedidosLocal.Item;
import relatorio.consulta.ConsultasPedidosLocal.Opcoes;
import relatorio.consulta.ConsultasPedidosLocal.Parametros;
import relatorio.consulta.ConsultasPedidosLocal.Resultado;
import relatorio.consulta.ConsultasPedidosLocal.Resumo;
import relatorio.consulta.ConsultasPedidosLocal.ResumoStatus;
import relatorio.consulta.ConsultasPedidosLocal.SemParametros;
import relatorio.consulta.ConsultasPedidosLocal.Situacao;
import relatorio.pedidorell.service.RelatorioPedidoService;

/**
 * Must be initialized through FXML before any other method is used, because almost every method
 * touches the injected controls and the sessao captured in initialize.
 */
public class PedidoPainelController {

    @FXML private Parent raiz;
    @FXML private DatePicker txAno1;
    @FXML private DatePicker txAno2;
    @FXML private ComboBox<Situacao> situacao;
    @FXML private ComboBox<Funcionario> funcionario;
    @FXML private TabPane abas;
    @FXML private TableView<ResumoStatus> tabelaResumo;
    @FXML private ComboBox<Ordem> ordem;
    /**
     * txMargem shows the invoiced value, totalFaturados and totalAbertos show order counts, and
     * ticket shows the average ticket. All four are written only by mostrarResumo and reset to "—"
     * by limparDados.
     */
    @FXML private TextField busca, txMargem, totalFaturados, totalAbertos, ticket;
    @FXML private Label txItens, avisoGrafico, resumoComplementar;
    /**
     * jButton1 generates the report, jButton2 exports to Excel, and btPdf exports to PDF. All the
     * handlers are wired in initialize.
     */
    @FXML private Button jButton1, jButton2, btPdf, btCampos, btGrafico, btCancelarConsulta, btDetalhe;
    @FXML private VBox painelGrafico;
    @FXML private TableView<Item> tabela;

    /**
     * Supplies the report's pages, filter options, order detail and export streams. Every call is
     * made from executor threads inside a Task.
     */
    private final Fonte fonte;
    /**
     * Runs synchronously inside gerar before the first page is queried. It receives the day
     * strings built by dataSaneamento.
     */
    private final Saneamento saneamento;
    private final ExibidorXml exibirXml;
    /**
     * Passed to every PedidoCampos call, so it decides which columns and fields exist in the
     * tables, the chooser popup and the exports.
     */
    private final boolean comanda;
    /**
     * The employee label captured when gerar succeeds. The export plan uses it, so a later change
     * in the combo does not alter the label of the query being exported.
     */
    private String funcionarioAplicado;

    private final Dialogos dialogos;
    /**
     * Permission check. ativa() and exigirContexto() both consult it, on the FX thread and on
     * worker threads respectively.
     */
    private final BooleanSupplier podeConsultar;
    /**
     * A non-null value replaces the per-user preference node that initialize would otherwise
     * resolve.
     */
    private final Preferences preferenciasInjetadas;
    /**
     * Stays null when the Preferences API throws SecurityException. It is then passed as null to
     * PedidoCampos.ler and salvar.
     */
    private Preferences preferencias;
    /**
     * Two threads let a page, detail, option or export task run alongside one another. The threads
     * are daemons, so they do not keep the JVM alive, and fechar interrupts them with shutdownNow.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "relatorio-pedidos");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Delays search-text queries until typing pauses for 350 ms. Each keystroke restarts the timer
     * through playFromStart.
     */
    private final PauseTransition debounce = new PauseTransition(Duration.millis(350));
    /**
     * Order ids already shown in the table. A row returned by a later page that has an id already
     * present is skipped. limparDados clears the set.
     */
    private final Set<Integer> ids = new HashSet<>();
    private Sessao sessao;
    /**
     * The base of the query currently loading or loaded, always at page 0. The quick filters
     * rebuild their parameters from it, and ativa() drops it when the session changes.
     */
    private Parametros consultaAtual;
    /**
     * The parameters of the last successful page, reset to page 0. Null means nothing has loaded,
     * which disables export and carregarMais.
     */
    private Parametros aplicados;
    private Task<?> tarefaPagina;
    private Task<?> tarefaExportacao;
    private Task<?> tarefaOpcoes;
    private Task<?> tarefaDetalhe;
    private PedidoGrafico grafico;
    /**
     * Generation counter. cancelarTarefasConsulta increments it, and the page and detail callbacks
     * compare it with the value captured at submission, so results from an older query are
     * ignored.
     */
    private long geracao;
    private long total;
    /**
     * Index of the last page that loaded successfully. carregarMais asks for pagina + 1.
     */
    private int pagina;
    /**
     * When ajustando is true, the filter listeners return at once without reacting.
     */
    private boolean temMais, exportando, saneando, sessaoAlterada, ajustando;
    /**
     * Volatile because the export task's verificar reads it on a worker thread.
     */
    private volatile boolean fechado;
    /**
     * The vertical scroll bar that already has a listener, kept so that instalarRolagem does not
     * attach a second one to the same bar.
     */
    private ScrollBar barra;
    private javafx.stage.Window janela;
    private Popup popup;

    /**
     * Wires the production collaborators. Queries go through ConsultasLocais, and dialogs go
     * through Alerta. The permission needs both the report permission and the order-report
     * permission. Preferences are passed as null, so initialize resolves a per-user node.
     */
    public PedidoPainelController() {
        this(new Fonte() {
            @Override
            public Resultado pagina(Parametros parametros) {
                return ConsultasLocais.exigir(ConsultasPedidosLocal.PAGINA, parametros);
            }

            @Override
            public Opcoes opcoes() {
                return ConsultasLocais.exigir(ConsultasPedidosLocal.OPCOES, new SemParametros());
            }

            @Override
            public DetalheResultado detalhe(int idPedido) {
                return ConsultasLocais.exigir(ConsultasPedidosLocal.DETALHE,
                    new DetalheParametros(idPedido));
            }

            @Override
            public Exportacao exportacao(Parametros parametros) {
                return ConsultasLocais.exigir(ConsultasPedidosLocal.EXPORTACAO, parametros);
            }
        }, new RelatorioPedidoService()::zerarPedidoCancelado, new Dialogos() {
                @Override
                public void info(javafx.stage.Window janelaPai, String mensagem) {
                    Alerta.mostrarInfo(janelaPai, mensagem);
                }

                @Override
                public void erro(javafx.stage.Window janelaPai, String mensagem) {
                    Alerta.mostrarAlerta(janelaPai, mensagem);
                }
            }, () -> Permissao.isPermRelatorio() && Permissao.isPermRelPedido(),
            xml -> {
                    RelatorioContext.exibirCupomXml(xml, null);
                }, SegmentoRegra.usaComanda(AppContext.tipoRamoAtividade), null);

    }

    /**
     * Assigns only the collaborators. The FXML fields are still null here, so all control setup
     * belongs in initialize.
     */
    PedidoPainelController(Fonte fonte, Saneamento saneamento, Dialogos dialogos,
        BooleanSupplier podeConsultar, ExibidorXml exibirXml, boolean comanda,
        Preferences preferencias) {

        this.fonte = fonte;
        this.saneamento = saneamento;
        this.dialogos = dialogos;
        this.podeConsultar = podeConsultar;
        this.exibirXml = exibirXml;
        this.comanda = comanda;

        this.preferenciasInjetadas = preferencias;
    }

    /**
     * The session captured here is the reference that ativa() and exigirContexto() compare against
     * for the controller's whole lifetime.
     */
    @FXML
    private void initialize() {
        sessao = Sessao.atual();

        try {
            // The preference node is keyed by database and employee, through PedidoCampos.chave.
            // Each user on each database therefore keeps its own column choices.
            preferencias = preferenciasInjetadas != null ? preferenciasInjetadas
                : Preferences
                    .userNodeForPackage(getClass())
                    .node(PedidoCampos.chave(sessao.base(), sessao.funcionario()));

        } catch (SecurityException exception) {
            preferencias = null;
        }

        BotoesTemaInvertido.instalar(raiz);

        // The default period runs from one month before today up to today.
        txAno1.setValue(LocalDate.now().minusMonths(1));
        txAno2.setValue(LocalDate.now());

        situacao.getItems().setAll(Situacao.values());
        situacao.setValue(Situacao.TODOS);

        funcionario.getItems().add(new Funcionario(0, "Todos"));
        funcionario.getSelectionModel().selectFirst();
        ordem.getItems().setAll(Ordem.values());
        ordem.setValue(Ordem.PEDIDO);

        // The converters only render values. fromString throws, so these combos must stay
        // non-editable.
        situacao.setConverter(converter(PedidoCampos::filtro));
        funcionario.setConverter(converter(PedidoPainelController::nomeFuncionario));
        ordem.setConverter(converter(PedidoCampos::filtro));

        configurarTabela();
        configurarResumo();
        // The chart receives ativa as a callback, so it can check the same session and permission
        // state.
        grafico = new PedidoGrafico(avisoGrafico, this::ativa);
        painelGrafico.getChildren().add(grafico);

        jButton1.setOnAction(event -> gerar());
        jButton2.setOnAction(event -> escolherExportacao(false));
        btPdf.setOnAction(event -> escolherExportacao(true));
        btCampos.setOnAction(event -> abrirCampos());
        btGrafico.setOnAction(event -> alternarGrafico());
        btCancelarConsulta.setOnAction(event -> cancelarConsulta());
        btDetalhe.setOnAction(event -> verPedido());

        // Fires 350 ms after the last keystroke. It queries only if a base query exists and the
        // panel is still active, and it keeps the base's period, employee and situation.
        debounce.setOnFinished(event -> {
            if (consultaAtual != null && ativa()) {
                iniciarConsulta(comFiltrosRapidos(consultaAtual));
            }
        });

        // Search text waits for the debounce, while a change of order queries at once, because
        // atualizarFiltrosRapidos is called with false.
        busca.textProperty().addListener(
            (observable, anterior, atual) -> atualizarFiltrosRapidos(true));

        ordem.valueProperty().addListener(
            (observable, anterior, atual) -> atualizarFiltrosRapidos(false));

        // Changes to the period, situation or employee never query on their own. They cancel any
        // pending detail, refresh the controls and, once a report is shown, tell the user to
        // generate again. Export keeps using aplicados.
        for (ObjectProperty<? extends Object> propriedade : List.of(
            txAno1.valueProperty(),
            txAno2.valueProperty(),
            situacao.valueProperty(),
            funcionario.valueProperty())) {
            propriedade.addListener((observable, anterior, atual) -> {
                if (ajustando || !ativa()) {
                    return;
                }

                cancelarDetalhe();
                atualizarControles();

                if (aplicados != null) {
                    txItens.setText(
                        "Filtros alterados. Gere para aplicá-los; "
                        + "a exportação mantém a consulta exibida.");
                }
            });
        }

        // The scene and its window may arrive after initialize. The current window and any later
        // one are observed, so janela stays set as the dialog owner and WINDOW_HIDDEN triggers
        // fechar.
        raiz.sceneProperty().addListener((observable, anterior, cena) -> {
            if (cena != null) {
                cena.windowProperty().addListener(
                    (propriedade, antiga, nova) -> observarJanela(nova));
                observarJanela(cena.getWindow());
            }
        });

        // Switching tabs changes which section secao() reports, which shows or hides the chart
        // button.
        abas.getSelectionModel().selectedIndexProperty().addListener((observable, anterior, atual) -> atualizarControles());

        atualizarControles();

        // Called last, after atualizarControles. It sets tarefaOpcoes, so generate and the
        // employee combo stay disabled until the options load or fail.
        carregarOpcoes();
    }

    /**
     * Null renders as an empty string. Any other value is passed to rotulo.
     */
    private static <T> StringConverter<T> converter(Function<T, String> rotulo) {
        return new StringConverter<>() {
            @Override
            public String toString(T valor) {
                return valor == null ? "" : rotulo.apply(valor);
            }

            @Override
            public T fromString(String texto) {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Builds one column per PedidoCampos field of the orders section. The field is stored as the
     * column's userData, which selecionados, exibirCampos and the field chooser read back. Column
     * sorting is off, so row order is whatever the pages return for the chosen ordem.
     */
    private void configurarTabela() {
        tabela.setPlaceholder(new Label(
            "Informe os filtros e gere o relatório."));

        for (PedidoCampos.Campo campo : PedidoCampos.campos(
            PedidoCampos.Secao.PEDIDOS, comanda)) {
            var coluna = new javafx.scene.control.TableColumn<Item, Object>(
                PedidoCampos.rotulo(campo));

            coluna.setUserData(campo);
            coluna.setSortable(false);

            // Free-text columns get 240 px, the date gets 190 px, and every other field gets 145
            // px.
            coluna.setPrefWidth(switch (campo) {
                case CLIENTE, FUNCIONARIO, VENDEDOR, OBSERVACAO -> 240;
                case DATA -> 190;
                default -> 145;
            });

            coluna.setCellValueFactory(
                celula -> new ReadOnlyObjectWrapper<>(PedidoCampos.valor(campo, celula.getValue())));

            coluna.setCellFactory(ignored -> new TableCell<>() {
                @Override
                protected void updateItem(Object valor, boolean vazio) {
                    super.updateItem(valor, vazio);
                    setText(vazio ? null : PedidoCampos.formatar(campo, valor));
                }
            });

            tabela.getColumns().add(coluna);
        }

        // Applies the saved field list, which reorders the columns and hides the ones not chosen.
        exibirCampos(
            PedidoCampos.Secao.PEDIDOS,
            PedidoCampos.ler(
                preferencias,
                PedidoCampos.Secao.PEDIDOS,
                comanda));

        tabela.getSelectionModel().selectedItemProperty().addListener((observable, anterior, atual) -> {
            cancelarDetalhe();
            atualizarControles();
        });
        var abrir = new MenuItem("Ver pedido");
        abrir.setOnAction(event -> verPedido());
        tabela.setContextMenu(new ContextMenu(abrir));
        // A new skin creates a new scroll bar. The lookup is deferred with runLater until the skin
        // has built its children.
        tabela.skinProperty().addListener(
            (observable, anterior, atual) ->
                Platform.runLater(this::instalarRolagem));
        // Wheel scrolling downward near the end also loads more. When the bar already sits at its
        // maximum, its value no longer changes and the value listener would not fire.
        tabela.addEventFilter(ScrollEvent.SCROLL, event -> {
            if (event.getDeltaY() < 0 && pertoDoFim()) {
                carregarMais();
            }
        });
    }

    /**
     * Id 0 means all employees. Any other id shows the name and the id, for example id 7 named
     * "Caixa" gives "Caixa (#7)".
     */
    private static String nomeFuncionario(Funcionario funcionario) {
        return funcionario.id() == 0
            ? "Todos"
            : funcionario.nome() + " (#" + funcionario.id() + ")";
    }

    /**
     * The context is checked on the worker thread before and after the query, so a session or
     * permission change during loading fails the task. The callbacks also require tarefaOpcoes to
     * still point at this task, so a replaced or cancelled load changes nothing.
     */
    private void carregarOpcoes() {
        var tarefa = new Task<Opcoes>() {
            @Override
            protected Opcoes call() throws Exception {
                exigirContexto();

                var opcoes = fonte.opcoes();

                exigirContexto();

                return opcoes;
            }
        };

        tarefaOpcoes = tarefa;
        atualizarControles();

        tarefa.setOnSucceeded(event -> {
            if (!ativa() || tarefaOpcoes != tarefa) {
                return;
            }

            tarefaOpcoes = null;

            funcionario.getItems().setAll(
                new Funcionario(0, "Todos"));

            funcionario.getItems().addAll(
                tarefa.getValue().funcionarios());

            funcionario.getSelectionModel().selectFirst();

            atualizarControles();
        });

        tarefa.setOnFailed(event -> {
            if (!ativa() || tarefaOpcoes != tarefa) {
                return;
            }

            tarefaOpcoes = null;
            txItens.setText(
                "Não foi possível carregar os funcionários. "
                + "Reabra o relatório para tentar novamente.");

            atualizarControles();
        });

        executor.submit(tarefa);
    }

    /**
     * Builds the page-0 query from the controls. Errors are thrown as IllegalArgumentException,
     * and gerar shows their messages.
     */
    Parametros parametros() {

        try {
            // Commits text typed into the date editors that has not been confirmed. Invalid text
            // raises DateTimeException, which becomes a readable message.
            Tempo.confirmarDataDigitada(txAno1);
            Tempo.confirmarDataDigitada(txAno2);

        } catch (java.time.DateTimeException exception) {
            throw new IllegalArgumentException("Informe datas válidas.");
        }

        LocalDate inicio = txAno1.getValue();
        LocalDate fim = txAno2.getValue();

        // The end must be strictly before LocalDate.MAX, because gerar passes fim.plusDays(1) to
        // the sanitation step, and one day past MAX would throw.
        if (inicio == null
            || fim == null
            || inicio.isAfter(fim)
            || !fim.isBefore(LocalDate.MAX)) {
            throw new IllegalArgumentException("Informe um período válido.");
        }

        if (funcionario.getValue() == null
            || situacao.getValue() == null
            || ordem.getValue() == null) {
            throw new IllegalArgumentException("Informe os filtros.");
        }

        return new Parametros(inicio, fim,
            funcionario.getValue().id(), situacao.getValue(),
            busca.getText(), ordem.getValue(), 0, ConsultasPedidosLocal.TAMANHO_PAGINA);
    }

    /**
     * Converts the day to its midnight in the system time zone and formats it through
     * Datas.dataBanco.
     */
    static String dataSaneamento(LocalDate data) {
        return Datas.dataBanco(Date.from(data
            .atStartOfDay(java.time.ZoneId.systemDefault()).toInstant()));
    }

    /**
     * Ignored while the panel is inactive, busy, or still loading options. The sequence is:
     * validate the inputs, cancel the running queries, clear the data, run the sanitation, check
     * the context again, and start page 0.
     */
    void gerar() {
        if (!ativa() || ocupado() || tarefaOpcoes != null) {
            return;
        }

        try {
            var parametros = parametros();

            cancelarTarefasConsulta();

            limparDados();

            // saneando makes ocupado() true, which locks the controls while the sanitation runs.
            saneando = true;

            atualizarControles();

            exigirContexto();

            // The end bound is the start of the day after fim, so the whole last day is covered.
            // For example, inicio on day 1 and fim on day 10 give the midnights of day 1 and day
            // 11.
            saneamento.executar(
                dataSaneamento(parametros.inicio()),
                dataSaneamento(parametros.fim().plusDays(1)));

            exigirContexto();

            // Reset before iniciarConsulta, because iniciarConsulta returns without querying while
            // ocupado() is true.
            saneando = false;

            funcionarioAplicado = nomeFuncionario(funcionario.getValue());
            iniciarConsulta(parametros);

        } catch (Exception exception) {
            if (ativa()) {
                dialogos.erro(janela, exception.getMessage());
            }

        } finally {
            saneando = false;
            atualizarControles();
        }
    }

    /**
     * Keeps the period, employee and situation that were applied by gerar, and takes the search
     * text and order live from the controls. Quick filters therefore never pick up unapplied heavy
     * filters.
     */
    private Parametros comFiltrosRapidos(Parametros p) {
        return new Parametros(p.inicio(), p.fim(), p.funcionarioId(),
            p.situacao(), busca.getText(), ordem.getValue(), 0, ConsultasPedidosLocal.TAMANHO_PAGINA);
    }

    /**
     * Does nothing until a report has been generated. The table is cleared immediately, so stale
     * rows are not shown while the debounce waits.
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
     * Every new query cancels the previous one and starts from an empty table at page 0, whatever
     * page the caller passed.
     */
    private void iniciarConsulta(Parametros inicial) {
        if (!ativa() || ocupado()) {
            return;
        }

        cancelarTarefasConsulta();
        limparDados();

        consultaAtual = comPagina(inicial, 0);
        consultar(consultaAtual);
    }

    static Parametros comPagina(Parametros base, int novaPagina) {
        return new Parametros(base.inicio(), base.fim(), base.funcionarioId(),
            base.situacao(), base.busca(), base.ordem(), novaPagina, ConsultasPedidosLocal.TAMANHO_PAGINA);
    }

    /**
     * The value of geracao is captured at submission. The success handler accepts the result only
     * if the panel is active, no cancellation bumped geracao, and tarefaPagina still points at
     * this task.
     */
    private void consultar(Parametros parametros) {
        long contexto = geracao;

        var tarefa = new Task<Resultado>() {
            @Override
            protected Resultado call() throws Exception {
                exigirContexto();

                var resultado = fonte.pagina(parametros);

                exigirContexto();

                return resultado;
            }
        };

        tarefaPagina = tarefa;

        txItens.setText(parametros.pagina() == 0
            ? "Consultando..."
            : "Carregando mais itens...");

        atualizarControles();

        tarefa.setOnSucceeded(event -> {
            if (!ativa() || contexto != geracao || tarefaPagina != tarefa) {
                return;
            }

            tarefaPagina = null;

            var resultado = tarefa.getValue();

            // aplicados is always kept at page 0, so exports and carregarMais start from the same
            // base. pagina records how far loading has reached.
            aplicados = comPagina(parametros, 0);
            pagina = parametros.pagina();
            temMais = resultado.temMais();
            total = resultado.resumo().totalPedidos();

            for (Item item : resultado.itens()) {
                if (ids.add(item.idPedido())) {
                    tabela.getItems().add(item);
                }
            }

            // Only the first page carries the summary that is displayed. Later pages only append
            // rows.
            if (parametros.pagina() == 0) {
                mostrarResumo(resultado.resumo());
            }

            // For example, a first page of 50 rows with totalPedidos 120 and temMais true reads
            // "50 de 120 itens • role para carregar mais…", followed by the period.
            txItens.setText(
                tabela.getItems().size() + " de " + total + " itens"
                + (temMais ? " • role para carregar mais (50 por lote)"
                    : " • consulta completa")
                + " • período consultado: " + parametros.inicio() + " a "
                + parametros.fim());

            atualizarControles();

            // The vertical bar may appear only once enough rows exist, so the lookup is repeated
            // after each page.
            Platform.runLater(this::instalarRolagem);
        });

        // On failure, rows already loaded stay, and pagina and temMais keep their values, so the
        // next scroll near the end requests the same page again.
        tarefa.setOnFailed(event -> {
            if (!ativa() || contexto != geracao || tarefaPagina != tarefa) {
                return;
            }

            tarefaPagina = null;

            txItens.setText("Não foi possível consultar os pedidos. "
                + "Gere novamente para tentar.");

            atualizarControles();
        });

        executor.submit(tarefa);
    }

    /**
     * Loads one page at a time, only after a successful page with temMais set, and never while
     * exporting or sanitizing.
     */
    void carregarMais() {
        if (!ativa() || ocupado() || tarefaPagina != null
            || aplicados == null || !temMais) {
            return;
        }

        consultar(comPagina(aplicados, pagina + 1));
    }

    /**
     * Fills the totals with the VALOR formatting. The chart and the status table show the whole
     * query, not only the loaded rows.
     */
    private void mostrarResumo(Resumo resumo) {
        txMargem.setText(PedidoCampos.formatar(
            PedidoCampos.Campo.VALOR, resumo.valorFaturado()));
        totalFaturados.setText(Long.toString(resumo.pedidosFaturados()));
        ticket.setText(PedidoCampos.formatar(
            PedidoCampos.Campo.VALOR, resumo.ticketMedio()));
        totalAbertos.setText(Long.toString(resumo.pedidosAbertos()));
        tabelaResumo.getItems().setAll(resumo.situacoes());
        grafico.mostrar(resumo);
        avisoGrafico.setText(
            "Pagamentos do recorte completo consultado • todas as situações incluídas no filtro");

        resumoComplementar.setText(
            "Total: " + resumo.totalPedidos() + " pedidos • "
                + PedidoCampos.formatar(PedidoCampos.Campo.VALOR, resumo.valorTotal())
                + " | Em aberto: " + resumo.pedidosAbertos() + " • "
                + PedidoCampos.formatar(PedidoCampos.Campo.VALOR, resumo.valorAberto())
                + " | Cancelados: " + resumo.pedidosCancelados() + " • "
                + PedidoCampos.formatar(PedidoCampos.Campo.VALOR, resumo.valorCancelado())
                + "\nFaturamento inclui faturados e estornos de produto; "
                + "quantidade de faturados considera somente a situação faturada."
        );
    }

    /**
     * Cancelling with interruption and then nulling the field makes a late callback of the old
     * task fail its identity check.
     */
    private void cancelarDetalhe() {
        if (tarefaDetalhe != null) {
            tarefaDetalhe.cancel(true);
        }

        tarefaDetalhe = null;
    }

    /**
     * Opens the selected order's XML receipt. It is blocked while a page is loading, and it
     * replaces any detail request already in flight.
     */
    void verPedido() {
        if (!ativa() || ocupado() || tarefaPagina != null) {
            return;
        }

        var item = tabela.getSelectionModel().getSelectedItem();
        if (item == null) {
            return;
        }

        cancelarDetalhe();

        long contexto = geracao;

        var tarefa = new Task<DetalheResultado>() {
            @Override
            protected DetalheResultado call() throws Exception {
                exigirContexto();

                var detalhe = fonte.detalhe(item.idPedido());

                exigirContexto();

                return detalhe;
            }
        };

        tarefaDetalhe = tarefa;
        atualizarControles();

        // The result is shown only if the same row is still selected and no cancellation or newer
        // query intervened. Otherwise it is silently dropped.
        tarefa.setOnSucceeded(event -> {
            if (!ativa() || tarefaDetalhe != tarefa
                || contexto != geracao
                || tabela.getSelectionModel().getSelectedItem() != item) {
                return;
            }

            tarefaDetalhe = null;
            atualizarControles();

            var detalhe = tarefa.getValue();

            // A detail whose id differs from the selected row's id, or whose XML is null or blank,
            // is reported as having no receipt, rather than being shown.
            if (detalhe.idPedido() != item.idPedido()
                || detalhe.xml() == null
                || detalhe.xml().isBlank()) {
                dialogos.info(janela,
                    "O pedido não possui um cupom XML disponível.");
                return;
            }

            try {
                // The context is checked again on the FX thread just before the XML viewer runs. A
                // failure there, or in the viewer, becomes a generic error dialog.
                exigirContexto();
                exibirXml.exibir(detalhe.xml());

            } catch (Exception exception) {
                if (ativa()) {
                    dialogos.erro(janela,
                        "Não foi possível exibir o cupom do pedido.");
                }
            }
        });

        tarefa.setOnFailed(event -> {
            if (!ativa() || tarefaDetalhe != tarefa
                || contexto != geracao) {
                return;
            }

            tarefaDetalhe = null;
            atualizarControles();

            dialogos.erro(janela,
                "Não foi possível abrir o pedido.");
        });

        executor.submit(tarefa);
    }

    /**
     * Attaches a value listener to each vertical scroll bar found that differs from the one
     * already recorded. The barra reference prevents a duplicate listener after repeated calls.
     */
    private void instalarRolagem() {
        if (!ativa()) {
            return;
        }

        for (Node node : tabela.lookupAll(".scroll-bar")) {
            if (node instanceof ScrollBar bar
                && bar.getOrientation() == Orientation.VERTICAL
                && bar != barra) {

                barra = bar;
                bar.valueProperty().addListener((observable, anterior, novo) -> {
                    if (pertoDoFim()) {
                        carregarMais();
                    }
                });
            }
        }
    }

    /**
     * True in the last 5% of the bar's range. For min 0 and max 1, any value of 0.95 or more
     * qualifies. A zero-width range, or no bar yet, gives false.
     */
    private boolean pertoDoFim() {
        return barra != null
            && barra.getMax() > barra.getMin()
            && barra.getValue()
                >= barra.getMax() - ((barra.getMax() - barra.getMin()) * 0.05);
    }

    /**
     * Export and sanitation lock the filters and the table. Page, detail and option loading do not
     * count as busy here.
     */
    private boolean ocupado() {
        return exportando || saneando;
    }

    /**
     * Stops the pending debounce first, so a queued quick filter cannot start after the
     * cancellation. Then it bumps geracao to invalidate the callbacks in flight, and cancels the
     * detail and page tasks. Export and option tasks are not touched.
     */
    private void cancelarTarefasConsulta() {
        debounce.stop();
        geracao++;
        cancelarDetalhe();
        for (Task<?> tarefa : new Task[]{
                tarefaPagina
        }) {
        if (tarefa != null) tarefa.cancel(true);
    }

        tarefaPagina = null;
        if (grafico != null) grafico.limpar();
    }

    /**
     * Unavailable during sanitation. Besides the queries, it also cancels an export and clears
     * exportando, so the controls unlock at once.
     */
    private void cancelarConsulta() {
        if (!ativa() || saneando) return;
        cancelarTarefasConsulta();
        if (tarefaExportacao != null) tarefaExportacao.cancel(true);
        tarefaExportacao = null;
        exportando = false;
        txItens.setText("Operação cancelada.");
        avisoGrafico.setText("Gráfico cancelado. Gere novamente para carregá-lo.");
        atualizarControles();
    }

    /**
     * Resets the results but keeps consultaAtual and pagina, so the quick filters can still
     * rebuild from the base query.
     */
    private void limparDados() {
        aplicados = null;
        ids.clear();
        total = 0;
        temMais = false;
        tabela.getItems().clear();
        txMargem.setText("—");
        totalFaturados.setText("—");
        totalAbertos.setText("—");
        ticket.setText("—");
        tabelaResumo.getItems().clear();
        resumoComplementar.setText("");
        atualizarControles();
    }

    /**
     * Has side effects. The first time the session snapshot or the permission no longer matches,
     * it cancels everything, clears the data and sets the sticky sessaoAlterada. Every later call
     * then returns false without checking again, so the panel stays dead until it is reopened.
     */
    private boolean ativa() {
        if (fechado || sessaoAlterada) return false;
        if (sessao.equals(Sessao.atual()) && podeConsultar.getAsBoolean()) return true;
        sessaoAlterada = true;
        cancelarTarefasConsulta();
        consultaAtual = null;
        if (tarefaExportacao != null) tarefaExportacao.cancel(true);
        if (tarefaOpcoes != null) tarefaOpcoes.cancel(true);
        if (popup != null) popup.hide();
        limparDados();
        txItens.setText("Sessão alterada. Reabra o relatório.");
        avisoGrafico.setText("");
        atualizarControles();
        return false;
    }

    /**
     * Registers the hide handler once per window. A repeat notification for the same window is
     * ignored.
     */
    private void observarJanela(javafx.stage.Window nova) {
        if (nova == null || nova == janela) return;
        janela = nova;
        nova.addEventHandler(WindowEvent.WINDOW_HIDDEN, event -> fechar());
    }

    /**
     * Idempotent. Setting fechado first makes ativa() false for every later callback, and
     * shutdownNow interrupts workers that are still running.
     */
    public void fechar() {
        if (fechado) return;
        fechado = true;
        cancelarTarefasConsulta();
        if (tarefaExportacao != null) tarefaExportacao.cancel(true);
        if (tarefaOpcoes != null) tarefaOpcoes.cancel(true);
        if (popup != null) popup.hide();
        executor.shutdownNow();
    }

    /**
     * Toggles both visible and managed, so the hidden chart also gives up its layout space.
     */
    private void alternarGrafico() {
        if (!ativa()) return;
        boolean mostrar = !painelGrafico.isVisible();
        painelGrafico.setVisible(mostrar);
        painelGrafico.setManaged(mostrar);
        btGrafico.setText(mostrar ? "⌃ Ocultar gráfico" : "⌄ Mostrar gráfico");
    }

    /**
     * Locks the general controls first, and then narrows specific buttons. Cancel stays enabled
     * while any page, export or detail task runs, even though exporting makes the panel busy.
     * Export needs a loaded query and no page in flight.
     */
    private void atualizarControles() {
        boolean bloqueado = fechado || sessaoAlterada || ocupado();
        for (Control controle : List.of(txAno1, txAno2, situacao,
                funcionario, ordem, busca, jButton1, btCampos, tabela,
                tabelaResumo)) controle.setDisable(bloqueado);
        jButton1.setDisable(bloqueado || tarefaOpcoes != null);
        funcionario.setDisable(bloqueado || tarefaOpcoes != null);
        jButton2.setDisable(bloqueado || aplicados == null
            || tarefaPagina != null);
        btPdf.setDisable(jButton2.isDisable());
        btCancelarConsulta.setDisable(fechado || sessaoAlterada || saneando
            || tarefaPagina == null && tarefaExportacao == null
                && tarefaDetalhe == null);
        btDetalhe.setDisable(bloqueado || tarefaPagina != null
            || tarefaDetalhe != null
            || tabela.getSelectionModel().getSelectedItem() == null);
        btGrafico.setVisible(secao() == PedidoCampos.Secao.PEDIDOS);
        btGrafico.setManaged(secao() == PedidoCampos.Secao.PEDIDOS);
    }

    /**
     * Runs on worker threads around each query. Throwing here fails the Task, and the callbacks
     * then see a failure or the cancellation.
     */
    private void exigirContexto() {

        sessao.exigirAtual();

        if (!podeConsultar.getAsBoolean()) {
            throw new IllegalStateException("Usuário sem permissão para consultar pedidos.");
        }
    }

    /**
     * Tab index 1 is the summary. Any other index, including no selection, counts as the orders
     * section.
     */
    private PedidoCampos.Secao secao() {
        return abas.getSelectionModel().getSelectedIndex() == 1
            ? PedidoCampos.Secao.RESUMO
            : PedidoCampos.Secao.PEDIDOS;
    }

    private TableView<?> tabela(PedidoCampos.Secao secao) {
        return secao == PedidoCampos.Secao.PEDIDOS ? tabela : tabelaResumo;
    }

    /**
     * Builds the summary table the same way as configurarTabela. The situation column is wider,
     * and the saved field list for the summary section is applied.
     */
    private void configurarResumo() {
        for (PedidoCampos.Campo campo : PedidoCampos.campos(
            PedidoCampos.Secao.RESUMO, comanda)) {
            var coluna = new javafx.scene.control.TableColumn<ResumoStatus, Object>(
                PedidoCampos.rotulo(campo));
            coluna.setUserData(campo);
            coluna.setSortable(false);
            coluna.setPrefWidth(
                campo == PedidoCampos.Campo.SITUACAO ? 300 : 180);
            coluna.setCellValueFactory(celula ->
                new ReadOnlyObjectWrapper<>(PedidoCampos.valor(campo, celula.getValue())));
            coluna.setCellFactory(ignored -> new TableCell<>() {
                @Override
                protected void updateItem(Object valor, boolean vazio) {
                    super.updateItem(valor, vazio);
                    setText(vazio ? null : PedidoCampos.formatar(campo, valor));
                }
            });
            tabelaResumo.getColumns().add(coluna);
        }
        exibirCampos(PedidoCampos.Secao.RESUMO,
            PedidoCampos.ler(preferencias, PedidoCampos.Secao.RESUMO, comanda));
    }

    List<PedidoCampos.Campo> selecionados() {
        return selecionados(secao());
    }

    /**
     * Returns the visible columns' fields in their current display order. Exports and the chooser
     * depend on that order.
     */
    List<PedidoCampos.Campo> selecionados(PedidoCampos.Secao secao) {
        return tabela(secao).getColumns().stream()
            .filter(TableColumnBase::isVisible)
            .map(c -> (PedidoCampos.Campo) c.getUserData()).toList();
    }

    void aplicarCampos(List<PedidoCampos.Campo> campos) {
        aplicarCampos(secao(), campos);
    }

    /**
     * Validation runs before any column changes. Saving comes after display, so a
     * SecurityException still leaves the new columns shown and only reports that the preference
     * could not be saved.
     */
    void aplicarCampos(PedidoCampos.Secao secao, List<PedidoCampos.Campo> campos) {
        if (!ativa() || ocupado()) return;
        PedidoCampos.validar(secao, campos, comanda);
        exibirCampos(secao, campos);
        try {
            PedidoCampos.salvar(preferencias, secao, campos, comanda);
        } catch (SecurityException exception) {
            txItens.setText("Campos aplicados; não foi possível salvar a preferência.");
        }
    }

    /**
     * The chosen fields come first, in the given order, followed by the remaining columns, hidden
     * and in their old order. For example, columns A, B, C with campos [C, A] become C, A, B, with
     * B hidden. Matching is by identity on userData.
     */
    private void exibirCampos(PedidoCampos.Secao secao, List<PedidoCampos.Campo> campos) {
        TableView alvo = tabela(secao);
        ArrayList<TableColumn> antigas = new ArrayList<>(alvo.getColumns());
        var novas = new ArrayList<TableColumn>();
        for (PedidoCampos.Campo campo : campos) {
            antigas.stream().filter(c -> c.getUserData() == campo)
                .findFirst().ifPresent(novas::add);
        }
        antigas.stream().filter(c -> !campos.contains(c.getUserData()))
            .forEach(novas::add);
        alvo.getColumns().setAll(novas);
        novas.forEach(c -> c.setVisible(campos.contains(c.getUserData())));
    }
    /**
     * The chooser popup offers the current section's fields and disables Apply when none is
     * checked. Apply keeps the current column order, filtered by the checked boxes. Export
     * snapshots aplicados into a plan, and appends the extension unless the name already ends with
     * it, ignoring case. The file is written to a temporary file in the target's directory, with
     * verificar checking before and after each page read. The file is then moved under the
     * DatabaseSettings lock, atomically if supported, otherwise with a plain replace. The
     * temporary file is deleted in the finally block.
     */
    private void abrirCampos() { if (!ativa() || ocupado()) return; if (popup != null) popup.hide(); PedidoCampos.Secao secao = secao(); VBox painel = new VBox(12); painel.setPadding(new Insets(20)); painel.getStyleClass().add("painel"); Label titulo = new Label("Campos da tabela, PDF e Excel"); titulo.getStyleClass().add("letra-painel-h1"); VBox grade = new VBox(10); var checks = new EnumMap<PedidoCampos.Campo, CheckBox>(PedidoCampos.Campo.class); for (PedidoCampos.Campo campo : PedidoCampos.campos(secao, comanda)) { CheckBox item = new CheckBox(PedidoCampos.rotulo(campo)); item.getStyleClass().add("letra-painel-h2"); item.setSelected(selecionados().contains(campo)); checks.put(campo, item); grade.getChildren().add(item); } Button aplicar = new Button("Aplicar"); aplicar.getStyleClass().addAll("botao", "botao-invertido"); aplicar.disableProperty().bind(Bindings.createBooleanBinding(() -> checks.values().stream().noneMatch(CheckBox::isSelected), checks.values().stream().map(CheckBox::selectedProperty).toArray(javafx.beans.Observable[]::new))); ScrollPane rolagem = new ScrollPane(grade); rolagem.setFitToWidth(true); rolagem.setPrefViewportHeight(360); painel.getChildren().addAll(titulo, rolagem, aplicar); Tema.aplicar(painel); BotoesTemaInvertido.instalar(painel); AlraRem.definirEscalaForcada(painel, AlraRem.escala(raiz)); Popup atual = new Popup(); popup = atual; atual.setAutoHide(true); atual.setHideOnEscape(true); atual.getContent().add(painel); atual.setOnShown(event -> { painel.applyCss(); AlraResponsivo.capturarBasesDoTema(painel); AlraResponsivo.instalar(painel);}); aplicar.setOnAction(event -> { aplicarCampos(secao, tabela(secao).getColumns().stream().map(c -> (PedidoCampos.Campo) c.getUserData()).filter(c -> checks.get(c).isSelected()).toList()); atual.hide(); }); atual.setOnHidden(event -> { aplicar.disableProperty().unbind(); AlraResponsivo.desinstalar(painel);}); var ponto = btCampos.localToScreen(0, btCampos.getHeight()); if (ponto != null) atual.show(janela, ponto.getX(), ponto.getY()); } PedidoExportador.Plano capturarExportacao() { if (aplicados == null) throw new IllegalStateException("Gere o relatório."); return new PedidoExportador.Plano(aplicados, funcionarioAplicado, secao(), selecionados(), comanda); } private void escolherExportacao(boolean pdf) { if (!ativa() || ocupado() || aplicados == null || tarefaPagina != null) return; PedidoExportador.Plano plano = capturarExportacao(); FileChooser chooser = new FileChooser(); String extensao = pdf ? ".pdf" : ".xls"; chooser.setTitle("Exportar pedidos"); chooser.setInitialFileName("pedidos" + extensao); chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(pdf ? "PDF" : "Excel", "*" + extensao)); var arquivo = chooser.showSaveDialog(janela); if (arquivo != null && ativa()) exportar(java.nio.file.Path.of(arquivo.toString().toLowerCase(java.util.Locale.ROOT).endsWith(extensao) ? arquivo.toString() : arquivo + extensao), pdf, plano); } public void ExportarPlanilha(String destino) { if (!ativa() || ocupado() || aplicados == null || tarefaPagina != null) return; exportar(java.nio.file.Path.of(destino), false, capturarExportacao()); } private void exportar(java.nio.file.Path destino, boolean pdf, PedidoExportador.Plano plano) { Task<Void> tarefa = new Task<>() { @Override protected Void call() throws Exception { var absoluto = destino.toAbsolutePath(); var temporario = java.nio.file.Files.createTempFile(absoluto.getParent(), ".pedidos-", ".tmp"); try { verificar(); try (Exportacao fluxo = fonte.exportacao(plano.parametros())) { PedidoExportador.Leitor leitor = pagina -> { verificar(); Resultado lote = fluxo.lerPagina(pagina); verificar(); updateMessage("Exportando " + Math.min((pagina + 1L) * ConsultasPedidosLocal.TAMANHO_PAGINA, lote.resumo().totalPedidos()) + " de " + lote.resumo().totalPedidos() + " itens"); return lote; }; if (pdf) PedidoExportador.gravarPdf( temporario, plano, fluxo.cabecalhoEmpresa(), leitor, this::verificar); else PedidoExportador.gravarExcel(temporario, plano, leitor, this::verificar); } synchronized (DatabaseSettings.class) { verificar(); try { java.nio.file.Files.move( temporario, absoluto, java.nio.file.StandardCopyOption.ATOMIC_MOVE, java.nio.file.StandardCopyOption.REPLACE_EXISTING); } catch (java.nio.file.AtomicMoveNotSupportedException ignored) { verificar(); java.nio.file.Files.move( temporario, absoluto, java.nio.file.StandardCopyOption.REPLACE_EXISTING); } } } finally { java.nio.file.Files.deleteIfExists(temporario); } return null; } private void verificar() { if (isCancelled() || fechado || Thread.currentThread().isInterrupted()) throw new java.util.concurrent.CancellationException(); exigirContexto(); } }; tarefaExportacao = tarefa; exportando = true; atualizarControles(); tarefa.messageProperty().addListener((observable, anterior, mensagem) -> { if (ativa() && tarefaExportacao == tarefa) txItens.setText(mensagem); }); tarefa.setOnSucceeded(event -> { if (!ativa() || tarefaExportacao != tarefa) return; tarefaExportacao = null; exportando = false; txItens.setText("Exportação concluída."); atualizarControles(); dialogos.info(janela, "Arquivo criado com sucesso!"); }); tarefa.setOnFailed(event -> { if (!ativa() || tarefaExportacao != tarefa) return; tarefaExportacao = null; exportando = false; txItens.setText("Não foi possível concluir a exportação."); atualizarControles(); }); executor.submit(tarefa); }

    /**
     * Called on the FX thread from verPedido. Any exception it throws becomes a generic error
     * dialog.
     */
    @FunctionalInterface
    interface ExibidorXml {
        void exibir(String xml) throws Exception;
    }

    /**
     * Every method runs on executor threads. The Exportacao result is used in try-with-resources,
     * so it is closed even when an export fails.
     */
    interface Fonte {
        Resultado pagina(Parametros parametros) throws Exception;
        Opcoes opcoes() throws Exception;
        DetalheResultado detalhe(int idPedido) throws Exception;
        Exportacao exportacao(Parametros parametros) throws Exception;
    }

    /**
     * Both methods receive janela, which is null until the panel's window has been observed.
     */
    interface Dialogos {

        void info(javafx.stage.Window janelaPai, String mensagem);

        void erro(javafx.stage.Window janelaPai, String mensagem);
    }

    /**
     * Record equality compares all five components. A different employee, permission, server, port
     * or database therefore makes the session differ from the one captured in initialize.
     */
    record Sessao(int funcionario, String identificador, String nome, String permissao, String base) {
        static Sessao atual() {
            // The global session fields are read under the same class lock that the export takes
            // around its file move. The database component is built as "ip:porta/banco".
            synchronized (DatabaseSettings.class) {
                return new Sessao(
                    SessaoAplicacao.idFunc,
                    SessaoAplicacao.idFuncionario,
                    SessaoAplicacao.nomeFuncionario,
                    SessaoAplicacao.permissao,
                    DatabaseSettings.getIpServidor()
                        + ":" + DatabaseSettings.getPorta()
                        + "/" + DatabaseSettings.getDataBase());
            }
        }

        /**
         * Throws as soon as any component differs from a fresh snapshot. It is used on worker
         * threads through exigirContexto.
         */
        void exigirAtual() {
            if (!equals(atual())) {
                throw new IllegalStateException("Sessão alterada. Reabra o relatório."); }
        }
    }

    /**
     * Receives the start and end-exclusive day strings produced by dataSaneamento. It runs
     * synchronously on the caller's thread inside gerar.
     */
    @FunctionalInterface
    interface Saneamento {
        void executar(String inicio, String fim) throws Exception;
    }
}
