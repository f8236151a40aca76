/*
 * Drives a JavaFX screen that ranks products in ABC or plain ranking mode, with a detail table, a
 * class summary table and a chart, and exports the shown report to PDF or Excel. Each background
 * job runs as a Task on a two-thread daemon pool. Handlers update the UI only if three checks
 * hold: the window is still open, the session snapshot taken at initialize still matches, and the
 * task is still the one recorded in its field (for page and chart, also the generation counter).
 * The item table fetches further pages as the user scrolls near its end, with product ids
 * deduplicated across pages. Column choices per section are kept in user preferences and reused by
 * the export.
 */
package main.relatorio.abc;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.Tema;
import norvotor.ui.util.Tempo;

import conexao.DatabaseSettings;

import consultas.execucao.ConsultasLocais;

import core.model.SessaoAplicacao;

import java.io.File;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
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
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import relatorio.consulta.ConsultaMargem;
import relatorio.consulta.ConsultaRankingProdutos;
import relatorio.consulta.ConsultasCurvaAbc;
import relatorio.mragemcontribuicao.model.CategoriaMar;
import relatorio.mragemcontribuicao.model.FornecedorMar;
import relatorio.mragemcontribuicao.model.FuncionarioMar;

public final class CurvaAbcController {
    /**
     * Seam between the screen and its data: the no-argument constructor binds each method to a
     * ConsultasLocais query, and the package-private constructor lets another Fonte be supplied.
     * Every method is called from executor threads, never from the FX thread.
     */
    interface Fonte {
        ConsultaRankingProdutos.Resultado pagina(
                ConsultaRankingProdutos.Parametros parametros
        ) throws Exception;

        ConsultasCurvaAbc.GraficoResultado grafico(
                ConsultaRankingProdutos.Parametros parametros
        ) throws Exception;

        ConsultaMargem.Opcoes opcoes() throws Exception;

        ConsultasCurvaAbc.Exportacao exportacao(
                ConsultaRankingProdutos.Parametros parametros
        ) throws Exception;
    }

    // Usuário e base conectados; qualquer mudança invalida o relatório aberto.
    record Sessao(
            int funcionario,
            String identificador,
            String nome,
            String permissao,
            String base
    ) {
        /**
         * Snapshot of the logged-in user and of the database address joined as host:port/database.
         * It reads the static fields while holding the DatabaseSettings class lock, the same lock
         * the export holds around its final file move.
         */
        static Sessao atual() {
            synchronized (DatabaseSettings.class) {
                return new Sessao(
                        SessaoAplicacao.idFunc,
                        SessaoAplicacao.idFuncionario,
                        SessaoAplicacao.nomeFuncionario,
                        SessaoAplicacao.permissao,
                        DatabaseSettings.getIpServidor() + ":" + DatabaseSettings.getPorta()
                                + "/" + DatabaseSettings.getDataBase()
                );
            }
        }

        /**
         * Called in worker threads before and after each query, so a result fetched under one user
         * or database is never shown or written under another; record equality compares all five
         * components.
         */
        void exigirAtual() {
            if (!equals(atual())) {
                throw new IllegalStateException("Sessão alterada. Reabra o relatório.");
            }
        }
    }

    @FXML
    private Parent raiz;
    @FXML
    private DatePicker inicio;
    @FXML
    private DatePicker fim;
    @FXML
    private ComboBox<FuncionarioMar> funcionario;
    @FXML
    private ComboBox<CategoriaMar> segmento;
    @FXML
    private ComboBox<FornecedorMar> fornecedor;
    @FXML
    private ComboBox<ConsultaRankingProdutos.Modo> modo;
    @FXML
    private ComboBox<ConsultaRankingProdutos.Criterio> criterio;
    @FXML
    private TextField limiteA;
    @FXML
    private TextField limiteB;
    @FXML
    private TextField totalProdutos;
    @FXML
    private TextField totalCriterio;
    @FXML
    private TextField basePositiva;
    @FXML
    private Button gerar;
    @FXML
    private Button cancelar;
    @FXML
    private Button campos;
    @FXML
    private Button pdf;
    @FXML
    private Button excel;
    @FXML
    private Button alternarGrafico;
    @FXML
    private Label status;
    @FXML
    private Label avisoGrafico;
    @FXML
    private VBox painelGrafico;
    @FXML
    private TabPane abas;
    @FXML
    private TableView<Object> itens;
    @FXML
    private TableView<Object> classes;

    /**
     * Either the ConsultasLocais-backed source or an injected one; it is used only from the four
     * background tasks.
     */
    private final Fonte fonte;
    /**
     * When non-null it replaces the per-user preferences node; null means derive the node in
     * initialize.
     */
    private final java.util.prefs.Preferences preferenciasInjetadas;
    /**
     * Null when the preferences node could not be obtained because of a SecurityException;
     * CurvaAbcCampos.ler and salvar are then handed null.
     */
    private java.util.prefs.Preferences preferencias;
    /**
     * Two threads, so a page query and the chart query started together by gerar can run at the
     * same time; daemon threads keep the pool from holding the JVM open, and fechar shuts it down.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "curva-abc");
        thread.setDaemon(true);
        return thread;
    });
    private Sessao sessao;

    /**
     * Parameters of the last successful page load; null means nothing is displayed yet, which
     * disables export and paging.
     */
    private ConsultaRankingProdutos.Parametros aplicados;
    /**
     * Filter labels captured when the shown report was generated, so exports describe the
     * displayed data and not the current combo boxes.
     */
    private List<String> filtrosAplicados = List.of();
    /**
     * Each task field marks the one in-flight job of its kind; handlers compare against it to drop
     * results from a superseded or cancelled task.
     */
    private Task<?> tarefaPagina;
    private Task<?> tarefaGrafico;
    private Task<?> tarefaOpcoes;
    private Task<?> tarefaExportacao;
    /**
     * Incremented by cancelarConsultas; page and chart tasks capture it at start and discard their
     * result if it has moved on.
     */
    private long geracao;
    /**
     * Volatile because the export worker reads it inside verificar while the FX thread sets it in
     * fechar.
     */
    private volatile boolean fechado;
    /**
     * Once set by ativa, it never clears, so the screen stays locked until it is reopened.
     */
    private boolean sessaoAlterada;
    private boolean temMais;
    private boolean exportando;
    /**
     * Index of the last loaded page; carregarMais asks for pagina + 1.
     */
    private int pagina;
    private int total;
    /**
     * Product ids already added to the item table, so a product appearing on two pages is listed
     * once.
     */
    private final Set<String> ids = new HashSet<>();
    /**
     * The vertical scroll bar of the item table, found after skinning and watched for the near-end
     * condition.
     */
    private ScrollBar barra;
    private Window janela;
    private Popup popup;
    private CurvaAbcGrafico grafico;

    /**
     * Default wiring: each Fonte method delegates to ConsultasLocais.exigir with the matching
     * query key; no injected preferences.
     */
    public CurvaAbcController() {
        this(new Fonte() {
            public ConsultaRankingProdutos.Resultado pagina(
                    ConsultaRankingProdutos.Parametros parametros
            ) {
                return ConsultasLocais.exigir(ConsultasCurvaAbc.PAGINA, parametros);
            }

            public ConsultasCurvaAbc.GraficoResultado grafico(
                    ConsultaRankingProdutos.Parametros parametros
            ) {
                return ConsultasLocais.exigir(ConsultasCurvaAbc.GRAFICO, parametros);
            }

            public ConsultaMargem.Opcoes opcoes() {
                return ConsultasLocais.exigir(ConsultaMargem.OPCOES,
                        new ConsultaMargem.SemParametros());
            }

            public ConsultasCurvaAbc.Exportacao exportacao(
                    ConsultaRankingProdutos.Parametros parametros
            ) {
                return ConsultasLocais.exigir(ConsultasCurvaAbc.EXPORTACAO, parametros);
            }
        }, null);
    }

    CurvaAbcController(Fonte fonte, java.util.prefs.Preferences preferencias) {
        this.fonte = fonte;
        this.preferenciasInjetadas = preferencias;
    }

    @FXML
    private void initialize() {
        // Snapshot the session first; ativa compares every later check against this value.
        sessao = Sessao.atual();
        try {
            // Preferences are keyed by database and employee, so column choices are kept apart per
            // user and per database.
            preferencias = preferenciasInjetadas != null ? preferenciasInjetadas
                    : java.util.prefs.Preferences.userNodeForPackage(getClass())
                    .node(CurvaAbcCampos.chave(sessao.base(), sessao.funcionario()));
        } catch (SecurityException e) {
            // Without a preferences node the screen still works; column choices just are not
            // persisted.
            preferencias = null;
        }
        BotoesTemaInvertido.instalar(raiz);
        // Default period: from the first day of the current month through today.
        inicio.setValue(java.time.LocalDate.now().withDayOfMonth(1));
        fim.setValue(java.time.LocalDate.now());
        modo.getItems().setAll(ConsultaRankingProdutos.Modo.ABC,
                ConsultaRankingProdutos.Modo.RANKING);
        modo.setValue(ConsultaRankingProdutos.Modo.ABC);
        criterio.getItems().setAll(ConsultaRankingProdutos.Criterio.values());
        criterio.setValue(ConsultaRankingProdutos.Criterio.QUANTIDADE);
        // Shows the criterion label from CurvaAbcCampos; the combo box is not editable, so text is
        // never converted back.
        criterio.setConverter(new javafx.util.StringConverter<>() {
            public String toString(ConsultaRankingProdutos.Criterio valor) {
                return valor == null ? "" : CurvaAbcCampos.criterio(valor);
            }

            public ConsultaRankingProdutos.Criterio fromString(String texto) {
                throw new UnsupportedOperationException();
            }
        });
        configurar(itens, CurvaAbcCampos.Secao.ITENS);
        configurar(classes, CurvaAbcCampos.Secao.CLASSES);
        // The chart gets ativa as a callback so it can check the same open-and-same-session
        // condition.
        grafico = new CurvaAbcGrafico(avisoGrafico, this::ativa);
        painelGrafico.getChildren().add(grafico);

        gerar.setOnAction(ignored -> gerar());
        cancelar.setOnAction(ignored -> cancelar());
        campos.setOnAction(ignored -> abrirCampos());
        pdf.setOnAction(ignored -> exportar(true));
        excel.setOnAction(ignored -> exportar(false));
        alternarGrafico.setOnAction(ignored -> {
            // Toggling both visible and managed makes the table take over the chart's space when
            // it is hidden.
            if (!ativa()) return;
            boolean mostrar = !painelGrafico.isVisible();
            painelGrafico.setVisible(mostrar);
            painelGrafico.setManaged(mostrar);
            alternarGrafico.setText(mostrar ? "⌃ Ocultar gráfico" : "⌄ Mostrar gráfico");
        });
        // The scroll bar only exists once the table skin is built, so its lookup is deferred until
        // after the skin changes.
        itens.skinProperty().addListener((o, a, b) -> Platform.runLater(this::instalarRolagem));
        // Wheel scrolling down also triggers paging when already at the bottom, where the scroll
        // bar value no longer changes and its listener would not fire.
        itens.addEventFilter(javafx.scene.input.ScrollEvent.SCROLL, evento -> {
            if (evento.getDeltaY() < 0 && barra != null && pertoDoFim()) carregarMais();
        });
        // Switching tabs can rebuild the table layout, so the scroll bar lookup is repeated.
        abas.getSelectionModel().selectedIndexProperty()
                .addListener((o, a, b) -> Platform.runLater(this::instalarRolagem));

        // Any change to a filter after a report is shown only updates the status; the displayed
        // data and export plan stay on the applied parameters.
        for (ObservableValue<?> propriedade : List.of(inicio.valueProperty(), fim.valueProperty(),
                funcionario.valueProperty(), segmento.valueProperty(), fornecedor.valueProperty(),
                modo.valueProperty(), criterio.valueProperty(), limiteA.textProperty(),
                limiteB.textProperty())) {
            propriedade.addListener((o, a, b) -> {
                if (aplicados != null && ativa()) status.setText("Filtros alterados. Gere para "
                        + "aplicá-los; a exportação mantém a consulta exibida.");
            });
        }
        // The window is not known when FXML injection happens; watching the scene and then its
        // window lets the controller hook the window's hide event and use it as the owner for
        // dialogs.
        raiz.sceneProperty().addListener((o, a, c) -> {
            if (c != null) {
                c.windowProperty().addListener((p, antiga, nova) -> observarJanela(nova));
                observarJanela(c.getWindow());
            }
        });
        // Gerar stays disabled until the options task clears tarefaOpcoes and a funcionario value
        // exists.
        atualizarControles();
        carregarOpcoes();
    }

    /**
     * Builds one column per field of the section, storing the Campo in the column's user data;
     * later ordering, visibility and export all read fields back from there.
     */
    private void configurar(TableView<Object> tabela, CurvaAbcCampos.Secao secao) {
        tabela.setPlaceholder(new Label("Informe os filtros e gere o relatório."));
        for (CurvaAbcCampos.Campo campo : CurvaAbcCampos.campos(secao)) {
            TableColumn<Object, Object> coluna = new TableColumn<>(CurvaAbcCampos.rotulo(campo));
            coluna.setUserData(campo);
            // Sorting is off so the rows keep the order of the query, which is the rank order.
            coluna.setSortable(false);
            coluna.setPrefWidth(campo == CurvaAbcCampos.Campo.PRODUTO ? 260
                    : campo == CurvaAbcCampos.Campo.CODIGO_BARRAS ? 190 : 150);
            coluna.setCellValueFactory(valor -> new javafx.beans.property.ReadOnlyObjectWrapper<>(
                    CurvaAbcCampos.valor(campo, valor.getValue())));
            // Cell text is formatted with the criterion of the applied report, falling back to
            // QUANTIDADE before the first report.
            coluna.setCellFactory(ignored -> new TableCell<>() {
                @Override
                protected void updateItem(Object valor, boolean vazio) {
                    super.updateItem(valor, vazio);
                    setText(vazio ? null : CurvaAbcCampos.formatar(campo, valor,
                            aplicados == null ? ConsultaRankingProdutos.Criterio.QUANTIDADE
                                    : aplicados.criterio()));
                }
            });
            tabela.getColumns().add(coluna);
        }
        // Applies the saved field order and visibility once all columns exist.
        exibirCampos(secao, CurvaAbcCampos.ler(preferencias, secao));
    }

    /**
     * Fills the three filter combo boxes from the options query on a worker thread.
     */
    private void carregarOpcoes() {
        Task<ConsultaMargem.Opcoes> tarefa = new Task<>() {
            @Override
            protected ConsultaMargem.Opcoes call() throws Exception {
                sessao.exigirAtual();
                ConsultaMargem.Opcoes resultado = fonte.opcoes();
                sessao.exigirAtual();
                return resultado;
            }
        };
        tarefaOpcoes = tarefa;
        tarefa.setOnSucceeded(ignored -> {
            // A result is dropped if the screen is inactive or the task was replaced, so a stale
            // load cannot overwrite the lists.
            if (!ativa() || tarefaOpcoes != tarefa) return;
            tarefaOpcoes = null;
            ConsultaMargem.Opcoes resultado = tarefa.getValue();

            funcionario.getItems().setAll(new FuncionarioMar("Todos", 0));
            resultado.funcionarios().stream()
                    .filter(valor -> valor.getIdFuncionario() != 0)
                    .forEach(funcionario.getItems()::add);
            segmento.getItems().setAll(new CategoriaMar("Todos", 0));
            resultado.categorias().stream()
                    .filter(valor -> valor.getIdcategoria() != 0)
                    .forEach(segmento.getItems()::add);
            fornecedor.getItems().setAll(new FornecedorMar("Todos", 0));
            resultado.fornecedores().stream()
                    .filter(valor -> valor.getIdFornecedor() != 0)
                    .forEach(fornecedor.getItems()::add);
            funcionario.getSelectionModel().selectFirst();
            segmento.getSelectionModel().selectFirst();
            fornecedor.getSelectionModel().selectFirst();
            atualizarControles();
        });
        // On failure the combo boxes stay empty, so gerar remains disabled until the report is
        // reopened.
        tarefa.setOnFailed(ignored -> {
            if (!ativa()) return;
            tarefaOpcoes = null;
            status.setText("Não foi possível carregar os filtros. Reabra o relatório.");
            atualizarControles();
        });
        atualizarControles();
        executor.submit(tarefa);
    }

    /**
     * Reads and validates the form into query parameters for page 0 with the standard page size;
     * any invalid input raises IllegalArgumentException with the message shown to the user.
     */
    ConsultaRankingProdutos.Parametros parametros() {
        try {
            // Commits any text typed into the date pickers first; a date that cannot be parsed
            // becomes the same period error.
            Tempo.confirmarDataDigitada(inicio);
            Tempo.confirmarDataDigitada(fim);
        } catch (java.time.DateTimeException e) {
            throw new IllegalArgumentException("Informe um período válido.");
        }
        // Equal start and end dates are accepted; only a start after the end is rejected.
        if (inicio.getValue() == null || fim.getValue() == null
                || inicio.getValue().isAfter(fim.getValue())) {
            throw new IllegalArgumentException("Informe um período válido.");
        }

        int a;
        int b;
        try {
            a = Integer.parseInt(limiteA.getText().trim());
            b = Integer.parseInt(limiteB.getText().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Informe limites inteiros válidos.");
        }
        // Example: A=80 and B=95 pass; A=80 and B=80 fail because A must be less than B; B=100
        // fails; A=0 fails.
        if (a <= 0 || a >= b || b >= 100)
            throw new IllegalArgumentException("Os limites devem atender: 0 < A < B < 100.");
        // Null means the options have not loaded yet.
        if (funcionario.getValue() == null || segmento.getValue() == null
                || fornecedor.getValue() == null)
            throw new IllegalArgumentException("Aguarde o carregamento dos filtros.");

        return new ConsultaRankingProdutos.Parametros(
                new ConsultaMargem.Parametros(inicio.getValue(), fim.getValue(),
                        new ConsultaMargem.Filtros(funcionario.getValue().getIdFuncionario(),
                                segmento.getValue().getIdcategoria(),
                                fornecedor.getValue().getIdFornecedor())),
                modo.getValue(), criterio.getValue(), a, b, 0, ConsultasCurvaAbc.TAMANHO_PAGINA);
    }

    /**
     * Starts a fresh report: the page query and the chart query run in parallel on the same
     * parameters.
     */
    void gerar() {
        if (!ativa() || exportando) return;
        try {
            // Validation comes first, so bad input shows an alert and leaves the current report
            // and running tasks untouched.
            ConsultaRankingProdutos.Parametros p = parametros();
            // Bumping the generation before clearing makes any in-flight page or chart result from
            // the previous run be discarded.
            cancelarConsultas();
            limparDados();
            // Labels use the toString of the selected filter objects and are only stored once the
            // first page succeeds.
            List<String> filtros = List.of(
                    "Funcionário: " + funcionario.getValue(),
                    "Segmento: " + segmento.getValue(),
                    "Fornecedor: " + fornecedor.getValue());
            consultar(p, false, filtros);
            carregarGrafico(p);
        } catch (IllegalArgumentException e) {
            Alerta.mostrarAlerta(janela, e.getMessage());
        }
    }

    /**
     * Loads one page; mais only changes the status text. The same task object is compared on
     * completion so a newer request wins.
     */
    private void consultar(ConsultaRankingProdutos.Parametros p, boolean mais,
                           List<String> filtros) {
        // Captured generation; if gerar or a cancel increments geracao meanwhile, the result is
        // ignored.
        long g = geracao;
        Task<ConsultaRankingProdutos.Resultado> tarefa = new Task<>() {
            @Override
            protected ConsultaRankingProdutos.Resultado call() throws Exception {
                sessao.exigirAtual();
                ConsultaRankingProdutos.Resultado resultado = fonte.pagina(p);
                sessao.exigirAtual();
                return resultado;
            }
        };
        tarefaPagina = tarefa;
        status.setText(mais ? "Carregando mais produtos..." : "Consultando...");
        atualizarControles();
        tarefa.setOnSucceeded(ignored -> {
            if (!ativa() || g != geracao || tarefaPagina != tarefa) return;
            tarefaPagina = null;
            ConsultaRankingProdutos.Resultado r = tarefa.getValue();
            // Stored through naPagina with 0, while pagina keeps the actual page number used by
            // carregarMais.
            aplicados = ConsultasCurvaAbc.naPagina(p, 0);
            filtrosAplicados = List.copyOf(filtros);
            pagina = p.pagina();
            total = r.totalProdutos();
            temMais = r.temMais();
            for (ConsultaRankingProdutos.Item item : r.itens()) {
                // Rows are appended, not replaced, so each page extends the list; ids already
                // present are skipped.
                if (ids.add(item.idProduto())) itens.getItems().add(item);
            }
            // The class summary is replaced on every page.
            classes.getItems().setAll(r.classes());
            totalProdutos.setText(Integer.toString(total));
            totalCriterio.setText(CurvaAbcCampos.formatar(
                    CurvaAbcCampos.Campo.VALOR, r.totalCriterio(), p.criterio()));
            basePositiva.setText(CurvaAbcCampos.formatar(
                    CurvaAbcCampos.Campo.VALOR, r.basePositivaAbc(), p.criterio()));
            // Example: after two pages of 50 with 120 products in total, it reads "100 de 120
            // produtos" and invites scrolling for more.
            status.setText(itens.getItems().size() + " de " + total + " produtos"
                    + (temMais ? " • role para carregar mais (50 por lote)" : " • consulta completa"));
            if (janela instanceof Stage stage) {
                stage.setTitle(p.modo() == ConsultaRankingProdutos.Modo.ABC
                        ? "Curva ABC de Produtos"
                        : "Ranking de Produtos");
            }
            itens.refresh();
            classes.refresh();
            atualizarControles();
            // Paging may have rebuilt the skin, so the scroll bar is looked up again.
            Platform.runLater(this::instalarRolagem);
        });
        tarefa.setOnFailed(ignored -> {
            if (!ativa() || g != geracao || tarefaPagina != tarefa) return;
            tarefaPagina = null;
            status.setText("Não foi possível consultar os produtos. Gere novamente para tentar.");
            atualizarControles();
        });
        executor.submit(tarefa);
    }

    /**
     * Requests the next page only when a report is shown, nothing is loading, no export runs and
     * the last result said more exists; the tarefaPagina check stops repeated scroll events from
     * starting duplicate loads.
     */
    void carregarMais() {
        if (ativa() && !exportando && tarefaPagina == null
                && aplicados != null && temMais)
            consultar(ConsultasCurvaAbc.naPagina(aplicados, pagina + 1), true, filtrosAplicados);
    }

    /**
     * Loads the full-period chart data independently of paging, under the same generation guard.
     */
    private void carregarGrafico(ConsultaRankingProdutos.Parametros p) {
        long g = geracao;
        grafico.limpar();
        avisoGrafico.setText("Consultando gráfico do período completo...");
        Task<ConsultasCurvaAbc.GraficoResultado> tarefa = new Task<>() {
            @Override
            protected ConsultasCurvaAbc.GraficoResultado call() throws Exception {
                sessao.exigirAtual();
                ConsultasCurvaAbc.GraficoResultado resultado = fonte.grafico(p);
                sessao.exigirAtual();
                return resultado;
            }
        };
        tarefaGrafico = tarefa;
        tarefa.setOnSucceeded(ignored -> {
            if (!ativa() || g != geracao || tarefaGrafico != tarefa) return;
            tarefaGrafico = null;
            ConsultasCurvaAbc.GraficoResultado resultado = tarefa.getValue();
            avisoGrafico.setText(legenda(resultado, p));
            grafico.mostrar(resultado, p);
            atualizarControles();
        });
        tarefa.setOnFailed(ignored -> {
            if (!ativa() || g != geracao || tarefaGrafico != tarefa) return;
            tarefaGrafico = null;
            avisoGrafico.setText("Não foi possível carregar o gráfico.");
            atualizarControles();
        });
        executor.submit(tarefa);
    }

    /**
     * Builds the two-line chart caption from the number of plotted products, the positive-base
     * total, the shown cumulative share and the criterion.
     */
    static String legenda(ConsultasCurvaAbc.GraficoResultado resultado,
                          ConsultaRankingProdutos.Parametros parametros) {
        if (resultado.itens().isEmpty()) return "Sem produtos com base positiva para o gráfico.";
        String representado = resultado.itens().size() < resultado.totalProdutosPositivos()
                ? resultado.itens().size() + " de " + resultado.totalProdutosPositivos()
                : "Todos os " + resultado.totalProdutosPositivos();
        return representado + " produtos com base positiva • acumulado "
                + CurvaAbcCampos.formatar(CurvaAbcCampos.Campo.ACUMULADO,
                resultado.participacaoExibida(), parametros.criterio())
                + " da base completa\nBarras: " + CurvaAbcCampos.criterio(parametros.criterio())
                + " • linha: acumulado (%) • eixo horizontal: posição na tabela";
    }

    /**
     * Finds the item table's vertical scroll bar and attaches a near-end listener; the candidate
     * != barra check avoids adding a listener twice to the same bar.
     */
    private void instalarRolagem() {
        if (!ativa()) return;
        for (Node node : itens.lookupAll(".scroll-bar")) {
            if (node instanceof ScrollBar candidata
                    && candidata.getOrientation() == Orientation.VERTICAL && candidata != barra) {
                barra = candidata;
                candidata.valueProperty().addListener((o, a, b) -> {
                    if (pertoDoFim()) carregarMais();
                });
            }
        }
    }

    /**
     * True when the bar is in the last 5% of its range; for min 0 and max 1, value must be at
     * least 0.95. An empty range (max equal to min) returns false.
     */
    private boolean pertoDoFim() {
        return barra != null && barra.getMax() > barra.getMin()
                && barra.getValue() >= barra.getMax() - ((barra.getMax() - barra.getMin()) * 0.05);
    }

    /**
     * Stops the page and chart jobs only; options and export are handled by the callers that need
     * it.
     */
    private void cancelarConsultas() {
        geracao++;
        for (Task<?> tarefa : new Task<?>[]{tarefaPagina, tarefaGrafico}) {
            if (tarefa != null) tarefa.cancel(true);
        }
        tarefaPagina = null;
        tarefaGrafico = null;
        if (grafico != null) grafico.limpar();
    }

    /**
     * User cancel also aborts an export and unlocks the controls at once, without waiting for the
     * worker to stop.
     */
    private void cancelar() {
        if (!ativa()) return;
        cancelarConsultas();
        if (tarefaExportacao != null) tarefaExportacao.cancel(true);
        tarefaExportacao = null;
        exportando = false;
        status.setText("Operação cancelada.");
        avisoGrafico.setText("Gráfico cancelado. Gere novamente para carregá-lo.");
        atualizarControles();
    }

    /**
     * Resets the displayed report; with aplicados null, export and paging are disabled.
     */
    private void limparDados() {
        aplicados = null;
        ids.clear();
        temMais = false;
        total = 0;
        itens.getItems().clear();
        classes.getItems().clear();
        totalProdutos.setText("—");
        totalCriterio.setText("—");
        basePositiva.setText("—");
    }

    /**
     * Gate used by every handler. The first time the session differs from the snapshot, it cancels
     * all jobs, closes the popup, clears the data and locks the screen permanently.
     */
    private boolean ativa() {
        if (fechado || sessaoAlterada) return false;
        if (!sessao.equals(Sessao.atual())) {
            sessaoAlterada = true;
            cancelarConsultas();
            if (tarefaOpcoes != null) tarefaOpcoes.cancel(true);
            if (tarefaExportacao != null) tarefaExportacao.cancel(true);
            if (popup != null) popup.hide();
            limparDados();
            status.setText("Sessão alterada. Reabra o relatório.");
            avisoGrafico.setText("");
            atualizarControles();
            return false;
        }
        return true;
    }

    /**
     * Hooks the hide event once per distinct window, so hiding it shuts the controller down.
     */
    private void observarJanela(Window nova) {
        if (nova != null && nova != janela) {
            janela = nova;
            nova.addEventHandler(WindowEvent.WINDOW_HIDDEN, evento -> fechar());
        }
    }

    /**
     * Idempotent shutdown; shutdownNow interrupts running workers, which export checks via
     * verificar.
     */
    public void fechar() {
        if (fechado) return;
        fechado = true;
        cancelarConsultas();
        if (tarefaOpcoes != null) tarefaOpcoes.cancel(true);
        if (tarefaExportacao != null) tarefaExportacao.cancel(true);
        if (popup != null) popup.hide();
        executor.shutdownNow();
    }

    /**
     * Recomputes every control's disabled state from the current flags; called after each state
     * change.
     */
    private void atualizarControles() {
        boolean bloqueado = fechado || sessaoAlterada || exportando;
        // Gerar also waits for the options to load, since parametros needs the filter values.
        gerar.setDisable(bloqueado || tarefaOpcoes != null || funcionario.getValue() == null);
        for (Control controle : List.of(inicio, fim, funcionario, segmento, fornecedor, modo,
                criterio, limiteA, limiteB, campos, itens, classes)) {
            controle.setDisable(bloqueado);
        }
        // Cancel is enabled only while a page, chart or export job is in flight.
        cancelar.setDisable(fechado || sessaoAlterada || (tarefaPagina == null
                && tarefaGrafico == null && tarefaExportacao == null));
        // Export needs a shown report and no page in flight, so it captures a settled set of rows.
        pdf.setDisable(bloqueado || aplicados == null || tarefaPagina != null);
        excel.setDisable(pdf.isDisable());
    }

    private TableView<Object> tabela(CurvaAbcCampos.Secao secao) {
        return secao == CurvaAbcCampos.Secao.ITENS ? itens : classes;
    }

    /**
     * Visible fields in current column order; this order drives the table and the export plan.
     */
    List<CurvaAbcCampos.Campo> selecionados(CurvaAbcCampos.Secao secao) {
        return tabela(secao).getColumns().stream().filter(TableColumn::isVisible)
                .map(coluna -> (CurvaAbcCampos.Campo) coluna.getUserData()).toList();
    }

    /**
     * Validates the selection, reorders and shows the columns, then saves; a failed save keeps the
     * change for this session only.
     */
    void aplicarCampos(CurvaAbcCampos.Secao secao, List<CurvaAbcCampos.Campo> selecao) {
        if (!ativa() || exportando) return;
        CurvaAbcCampos.validar(secao, selecao);
        exibirCampos(secao, selecao);
        try {
            CurvaAbcCampos.salvar(preferencias, secao, selecao);
        } catch (SecurityException e) {
            status.setText("Campos aplicados; não foi possível salvar a preferência.");
        }
    }

    /**
     * Reorders columns so selected fields come first in the given order, followed by unselected
     * ones in their old order, then hides the unselected.
     */
    private void exibirCampos(CurvaAbcCampos.Secao secao,
                              List<CurvaAbcCampos.Campo> selecao) {
        TableView<Object> tabela = tabela(secao);
        ArrayList<TableColumn<Object, ?>> antigas = new ArrayList<>(tabela.getColumns());
        ArrayList<TableColumn<Object, ?>> novas = new ArrayList<>();
        // Columns are matched by identity of the Campo user data.
        for (CurvaAbcCampos.Campo campo : selecao) {
            antigas.stream().filter(coluna -> coluna.getUserData() == campo)
                    .findFirst().ifPresent(novas::add);
        }
        antigas.stream().filter(coluna -> !selecao.contains(coluna.getUserData()))
                .forEach(novas::add);
        tabela.getColumns().setAll(novas);
        tabela.getColumns().forEach(coluna -> coluna.setVisible(selecao.contains(coluna.getUserData())));
    }

    /**
     * Builds a popup of field checkboxes for the section of the selected tab; index 0 is the items
     * tab.
     */
    private void abrirCampos() {
        if (!ativa() || exportando) return;
        if (popup != null) popup.hide();
        CurvaAbcCampos.Secao secao = abas.getSelectionModel().getSelectedIndex() == 0
                ? CurvaAbcCampos.Secao.ITENS : CurvaAbcCampos.Secao.CLASSES;
        VBox painel = new VBox(12);
        painel.setPadding(new Insets(20));
        painel.getStyleClass().add("painel");
        Label titulo = new Label("Campos de " + (secao == CurvaAbcCampos.Secao.ITENS
                ? "Itens" : "Classes"));
        titulo.getStyleClass().add("letra-painel-h1");
        Label ajuda = new Label("Aplicar à tabela, PDF e Excel. A exportação inclui as duas abas.");
        ajuda.getStyleClass().add("letra-painel-h2");
        GridPane grade = new GridPane();
        grade.setHgap(24);
        grade.setVgap(10);
        EnumMap<CurvaAbcCampos.Campo, CheckBox> checks = new EnumMap<>(CurvaAbcCampos.Campo.class);
        int i = 0;
        for (CurvaAbcCampos.Campo campo : CurvaAbcCampos.campos(secao)) {
            CheckBox check = new CheckBox(CurvaAbcCampos.rotulo(campo));
            check.getStyleClass().add("letra-painel-h2");
            check.setSelected(selecionados(secao).contains(campo));
            checks.put(campo, check);
            // Six per column: the ninth field (i=8) goes to column 1, row 2.
            grade.add(check, i / 6, i % 6);
            i++;
        }
        Button aplicar = new Button("Aplicar");
        aplicar.getStyleClass().addAll("botao", "botao-invertido");
        // Apply is disabled while no box is checked, so an empty selection cannot be submitted.
        aplicar.disableProperty().bind(Bindings.createBooleanBinding(() -> checks.values().stream()
                        .noneMatch(CheckBox::isSelected),
                checks.values().stream().map(CheckBox::selectedProperty)
                        .toArray(Observable[]::new)));
        painel.getChildren().addAll(titulo, ajuda, grade, aplicar);
        Tema.aplicar(painel);
        BotoesTemaInvertido.instalar(painel);
        AlraRem.definirEscalaForcada(painel, AlraRem.escala(raiz));
        Popup p = new Popup();
        popup = p;
        p.setAutoHide(true);
        p.setHideOnEscape(true);
        p.getContent().add(painel);
        aplicar.setOnAction(ignored -> {
            // The result keeps the current column order and only filters by the checked boxes.
            aplicarCampos(secao, tabela(secao).getColumns().stream()
                    .map(coluna -> (CurvaAbcCampos.Campo) coluna.getUserData())
                    .filter(campo -> checks.get(campo).isSelected())
                    .toList());
            p.hide();
        });
        // Unbinding and uninstalling the scaling on hide detach the popup panel from the checkbox
        // properties and the responsive setup.
        p.setOnHidden(ignored -> {
            aplicar.disableProperty().unbind();
            AlraResponsivo.desinstalar(painel);
        });
        // Positions the popup under the button; if the button is not on screen the point is null
        // and nothing is shown.
        Point2D ponto = campos.localToScreen(0, campos.getHeight());
        if (ponto != null) p.show(janela, ponto.getX(), ponto.getY());
    }

    /**
     * Export plan: applied parameters, current visible fields of both sections and the filter
     * labels from generation time.
     */
    CurvaAbcExportador.Plano capturarExportacao() {
        if (aplicados == null) throw new IllegalStateException("Gere o relatório.");
        return new CurvaAbcExportador.Plano(aplicados,
                selecionados(CurvaAbcCampos.Secao.ITENS),
                selecionados(CurvaAbcCampos.Secao.CLASSES), filtrosAplicados);
    }

    /**
     * Exports the whole applied report, not only loaded pages, by reading every page again through
     * an export stream.
     */
    private void exportar(boolean pdfFormato) {
        if (!ativa() || exportando || aplicados == null || tarefaPagina != null) return;
        CurvaAbcExportador.Plano plano = capturarExportacao();
        String extensao = pdfFormato ? ".pdf" : ".xls";
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Exportar relatório");
        chooser.setInitialFileName("curva_abc" + extensao);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                pdfFormato ? "PDF" : "Excel", "*" + extensao));
        File arquivo = chooser.showSaveDialog(janela);
        // The session is checked again because it could change while the save dialog was open.
        if (arquivo == null || !ativa()) return;
        // Adds the extension unless the name already ends with it in any case; "relatorio" becomes
        // "relatorio.pdf", "X.PDF" stays as is.
        Path destino = Path.of(arquivo.toString().toLowerCase(java.util.Locale.ROOT)
                .endsWith(extensao) ? arquivo.toString() : arquivo + extensao);
        Task<Void> tarefa = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // Grava em arquivo temporário e só então move para o destino.
                Path temporario = Files.createTempFile(destino.getParent(),
                        ".curva-abc-", ".tmp");
                try {
                    verificar();
                    try (ConsultasCurvaAbc.Exportacao fluxo = fonte.exportacao(plano.parametros())) {
                        // Reader passed to the exporter; it checks cancellation around each page
                        // read and reports progress.
                        CurvaAbcExportador.Leitor leitor = pagina -> {
                            verificar();
                            ConsultaRankingProdutos.Resultado lote = fluxo.lerPagina(pagina);
                            verificar();
                            // Example: page index 2 with 120 products reports min(150, 120), so
                            // "Exportando 120 de 120 produtos".
                            updateMessage("Exportando "
                                    + Math.min((pagina + 1L) * 50L, lote.totalProdutos()) + " de "
                                    + lote.totalProdutos() + " produtos");
                            return lote;
                        };
                        if (pdfFormato) {
                            CurvaAbcExportador.gravarPdf(temporario, plano,
                                    fluxo.cabecalhoEmpresa(), leitor, this::verificar);
                        } else {
                            CurvaAbcExportador.gravarExcel(temporario, plano, leitor,
                                    this::verificar);
                        }
                    }
                    // Holding the lock also used by Sessao.atual means no session snapshot is
                    // taken between the final check and the move.
                    synchronized (DatabaseSettings.class) {
                        verificar();
                        try {
                            Files.move(temporario, destino, StandardCopyOption.ATOMIC_MOVE,
                                    StandardCopyOption.REPLACE_EXISTING);
                        } catch (AtomicMoveNotSupportedException e) {
                            verificar();
                            Files.move(temporario, destino,
                                    StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                    return null;
                } finally {
                    // Removes the temporary file when writing or a check failed; after a
                    // successful move it is already gone.
                    Files.deleteIfExists(temporario);
                }
            }

            // Aborts on task cancel, screen close or thread interrupt, and fails if the session
            // changed.
            private void verificar() {
                if (isCancelled() || fechado || Thread.currentThread().isInterrupted()) {
                    throw new java.util.concurrent.CancellationException();
                }
                sessao.exigirAtual();
            }
        };
        // Marks export as running before submission, so the controls are disabled and gerar and
        // paging are blocked.
        tarefaExportacao = tarefa;
        exportando = true;
        atualizarControles();
        // Progress messages from updateMessage reach the FX thread and go to the status label
        // while this export is current.
        tarefa.messageProperty().addListener((o, a, b) -> {
            if (ativa() && tarefaExportacao == tarefa) status.setText(b);
        });
        tarefa.setOnSucceeded(ignored -> {
            if (!ativa() || tarefaExportacao != tarefa) return;
            tarefaExportacao = null;
            exportando = false;
            status.setText("Exportação concluída.");
            atualizarControles();
            Alerta.mostrarInfo(janela, "Arquivo criado com sucesso!");
        });
        // On failure a partial file is never at the destination, since only a complete temporary
        // file is moved.
        tarefa.setOnFailed(ignored -> {
            if (!ativa() || tarefaExportacao != tarefa) return;
            tarefaExportacao = null;
            exportando = false;
            status.setText("Não foi possível concluir a exportação.");
            atualizarControles();
        });
        executor.submit(tarefa);
    }
}
