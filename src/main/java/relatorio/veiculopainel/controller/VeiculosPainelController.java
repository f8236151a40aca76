/*
 * Drives a JavaFX report of products sold per vehicle. It builds one table column per
 * VeiculosCampos field, loads 50-row pages through Fonte on a two-thread executor, and keeps only
 * rows whose key has not been seen before. Chart data is fetched alongside the first page, and
 * exports are written to PDF or Excel through a temporary file. Page, chart and export tasks share
 * the geracao counter, the task fields and the Sessao snapshot, and every callback rechecks them
 * before touching the UI. FXML injection must finish before initialize, which calls
 * inicializarTabela first; hiding the window calls fechar, which ends all work for good.
 */
package relatorio.veiculopainel.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.Tema;
import norvotor.ui.util.Tempo;

import conexao.DatabaseSettings;

import consultas.execucao.ConsultasLocais;

import core.model.SessaoAplicacao;
import core.permissao.Modulos;
import core.permissao.Permissao;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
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
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.ObservableList;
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
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Popup;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;
import javafx.util.StringConverter;

import relatorio.consulta.ConsultasVeiculosLocal;

/**
 * Controller da tela de produtos vendidos por veículo: paginação incremental,
 * seleção de colunas e exportação PDF/Excel.
 */
public class VeiculosPainelController {

    @FXML
    protected Parent raiz;
    @FXML
    protected TableView<ConsultasVeiculosLocal.Item> tabela;
    @FXML
    protected Label status;
    @FXML
    protected TextField totalQuantidade;
    @FXML
    protected TextField totalCusto;
    @FXML
    protected TextField totalFaturamento;
    @FXML
    protected TextField totalMargem;

    @FXML
    protected Button btCampos;
    @FXML
    protected Button btPdf;
    @FXML
    protected Button btExcel;
    @FXML
    protected Button btCancelar;

    /**
     * Message dialogs are kept behind this interface so the package-private constructor can
     * receive a replacement; dialogosPadrao forwards both calls to Alerta.
     */
    interface Dialogos {
        void info(Window janela, String mensagem);

        void erro(Window janela, String mensagem);
    }

    /**
     * Each of the three queries receives the full Parametros; the public constructor implements
     * them by passing the matching ConsultasVeiculosLocal constant to ConsultasLocais.exigir.
     */
    interface Fonte {
        ConsultasVeiculosLocal.Pagina pagina(ConsultasVeiculosLocal.Parametros parametros) throws Exception;

        ConsultasVeiculosLocal.Graficos graficos(ConsultasVeiculosLocal.Parametros parametros) throws Exception;

        ConsultasVeiculosLocal.Exportacao exportacao(ConsultasVeiculosLocal.Parametros parametros) throws Exception;
    }

    /**
     * Captura base e sessão em uma única leitura sincronizada.
     */
    record Sessao(int funcionario, String identificador, String nome, String permissao, String base) {
        /**
         * Holding the DatabaseSettings.class lock makes the five values come from one moment, with
         * the base written as ip:port/database. Record equality compares all five, which is how
         * ativa and exigirContexto detect a change of user or database.
         */
        static Sessao atual() {
            synchronized (DatabaseSettings.class) {
                return new Sessao(SessaoAplicacao.idFunc, SessaoAplicacao.idFuncionario,
                        SessaoAplicacao.nomeFuncionario, SessaoAplicacao.permissao,
                        DatabaseSettings.getIpServidor() + ":" + DatabaseSettings.getPorta() + "/"
                                + DatabaseSettings.getDataBase());
            }
        }
    }

    protected final Dialogos dialogos;
    private final BooleanSupplier autorizado;
    private final Preferences preferenciasInjetadas;
    private Preferences preferencias;
    protected Sessao sessao;
    protected Window janela;
    /** Invalida imediatamente qualquer página ainda pendente. */
    protected long geracao;
    /**
     * total is the row count from the summary of the last accepted page, not the number of rows
     * loaded; pagina is the index of that page.
     */
    protected long total;
    protected int pagina;
    protected boolean temMais;
    protected boolean exportando;
    protected boolean invalidada;
    /**
     * Marked volatile because exigirContexto reads it on executor threads while fechar writes it
     * on the FX thread.
     */
    protected volatile boolean fechado;
    protected Task<?> tarefaPagina;
    protected Task<?> tarefaExportacao;
    /**
     * Keys of the items already shown; a row whose chave comes back on a later page is skipped
     * instead of being added twice.
     */
    protected final Set<Object> ids = new HashSet<>();
    /**
     * With two daemon threads, at most two of the page, chart and export tasks run at once and the
     * rest queue; the threads do not keep the JVM alive.
     */
    protected final ExecutorService executor = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "relatorio-veiculos");
        t.setDaemon(true);
        return t;
    });
    private Popup popup;
    private ScrollBar barra;

    static Dialogos dialogosPadrao() {
        return new Dialogos() {
            @Override
            public void info(Window janela, String mensagem) {
                Alerta.mostrarInfo(janela, mensagem);
            }

            @Override
            public void erro(Window janela, String mensagem) {
                Alerta.mostrarAlerta(janela, mensagem);
            }
        };
    }

    /**
     * Both the report permission and the active-module flag are required; ativa re-evaluates this
     * through the autorizado supplier.
     */
    static boolean permitido() {
        return Permissao.isPermRelatorio() && Modulos.isSISTEMAATIVO();
    }

    /**
     * Passes null preferences so inicializarTabela opens a per-user, per-database node instead of
     * an injected one.
     */
    public VeiculosPainelController() {
        this(new Fonte() {
            @Override
            public ConsultasVeiculosLocal.Pagina pagina(ConsultasVeiculosLocal.Parametros p) {
                return ConsultasLocais.exigir(ConsultasVeiculosLocal.PAGINA, p);
            }

            @Override
            public ConsultasVeiculosLocal.Graficos graficos(ConsultasVeiculosLocal.Parametros p) {
                return ConsultasLocais.exigir(ConsultasVeiculosLocal.GRAFICO, p);
            }

            @Override
            public ConsultasVeiculosLocal.Exportacao exportacao(ConsultasVeiculosLocal.Parametros p) {
                return ConsultasLocais.exigir(ConsultasVeiculosLocal.EXPORTACAO, p);
            }
        }, dialogosPadrao(), VeiculosPainelController::permitido, null);
    }

    VeiculosPainelController(Fonte fonte, Dialogos dialogos, BooleanSupplier autorizado,
                             Preferences preferencias) {
        this.fonte = fonte;
        this.dialogos = dialogos;
        this.autorizado = autorizado;
        this.preferenciasInjetadas = preferencias;
    }

    /** Inicializa a tabela e as ações. */
    protected final void inicializarTabela() {
        // The snapshot has to come first, because the preference node key is built from its base
        // and funcionario, and every later ativa call compares against it.
        sessao = Sessao.atual();
        // A SecurityException leaves preferencias null, and that null is what VeiculosCampos.ler
        // and salvar then receive.
        try {
            preferencias = preferenciasInjetadas != null ? preferenciasInjetadas
                    : Preferences.userNodeForPackage(getClass())
                    .node(VeiculosCampos.chave(sessao.base(), sessao.funcionario()));
        } catch (SecurityException e) {
            preferencias = null;
        }
        BotoesTemaInvertido.instalar(raiz);
        tabela.setPlaceholder(new Label("Nenhum resultado. Informe os filtros e gere o relatório."));
        for (VeiculosCampos.Campo campo : VeiculosCampos.campos()) {
            TableColumn<ConsultasVeiculosLocal.Item, Object> coluna =
                    new TableColumn<>(VeiculosCampos.rotulo(campo));
            coluna.setUserData(campo);
            coluna.setSortable(false);
            // PRODUTO and CARACTERISTICA start at 250 and every other field at 145;
            // configurarLargurasTabela later records these as the unscaled base widths.
            double larguraPreferida = switch (campo) {
                case PRODUTO, CARACTERISTICA -> 250;
                default -> 145;
            };
            coluna.setPrefWidth(larguraPreferida);
            // The raw value is kept as the cell item, and the text is formatted per field only
            // when the cell is rendered.
            coluna.setCellValueFactory(v -> new ReadOnlyObjectWrapper<>(VeiculosCampos.valor(campo, v.getValue())));
            coluna.setCellFactory(c -> new TableCell<>() {
                @Override
                protected void updateItem(Object v, boolean vazio) {
                    super.updateItem(v, vazio);
                    setText(vazio ? null : VeiculosCampos.formatar(campo, v));
                }
            });
            tabela.getColumns().add(coluna);
        }
        // The saved field list reorders and hides columns before the width policy is installed, so
        // the policy sees only the visible columns.
        exibirCampos(VeiculosCampos.ler(preferencias));
        configurarLargurasTabela();
        // The vertical scroll bar exists only after the skin builds its children, so the lookup is
        // deferred with runLater.
        tabela.skinProperty().addListener((o, a, b) -> Platform.runLater(this::instalarRolagem));
        // A downward wheel turn (negative deltaY) loads more rows when there is no visible bar, or
        // when the table is near its end. With no bar, the value listener in instalarRolagem can
        // never fire, so this filter is the only trigger.
        tabela.addEventFilter(ScrollEvent.SCROLL, e -> {
            if (e.getDeltaY() < 0 && (barra == null || !barra.isVisible() || pertoDoFim())) {
                carregarMais();
            }
        });
        btCampos.setOnAction(e -> abrirCampos());
        btPdf.setOnAction(e -> escolherExportacao(true));
        btExcel.setOnAction(e -> escolherExportacao(false));
        btCancelar.setOnAction(e -> cancelarConsulta());
        // The window is known only after the scene is attached; the inner listener also follows
        // any later change of window.
        raiz.sceneProperty().addListener((o, a, c) -> {
            if (c != null) {
                c.windowProperty().addListener((p, ant, nova) -> observarJanela(nova));
                observarJanela(c.getWindow());
            }
        });
    }


    /**
     * Returns false once the controller is closed or invalidated. On a first mismatch of session
     * or permission it cancels all tasks, forgets the query, clears the table and hides the popup.
     * invalidada is never reset here, so the screen stays disabled until it is reopened.
     */
    protected final boolean ativa() {
        if (fechado || invalidada) {
            return false;
        }
        if (!sessao.equals(Sessao.atual()) || !autorizado.getAsBoolean()) {
            invalidada = true;
            cancelarTarefas();
            invalidarConsulta();
            limparTabela();
            if (popup != null) {
                popup.hide();
            }
            status.setText("Sessão ou permissão alterada. Reabra o relatório.");
            atualizarControles();
            return false;
        }
        return true;
    }

    /** Exige contexto íntegro imediatamente antes de publicar trabalho em UI. */
    protected final void exigirContexto() {
        // This variant runs on worker threads, so it only throws and leaves the UI alone. The
        // throw makes the task fail, and its onFailed handler then calls ativa on the FX thread,
        // which does the teardown.
        if (fechado || Thread.currentThread().isInterrupted() || !sessao.equals(Sessao.atual())
                || !autorizado.getAsBoolean()) {
            throw new CancellationException("Sessão ou permissão alterada.");
        }
    }

    /**
     * Stopping the debounce prevents a delayed refilter from starting a query after a cancel; the
     * chart data is dropped along with the chart task.
     */
    private void cancelarAuxiliares() {
        debounce.stop();
        if (tarefaGrafico != null) {
            tarefaGrafico.cancel(true);
        }
        tarefaGrafico = null;
        graficos = null;
        if (grafico != null) {
            grafico.limpar();
        }
    }


    /** Invalida paginação e gráficos pendentes. */
    protected final void cancelarPaginas() {
        // The counter is bumped before cancelling, so a success callback already queued for the FX
        // thread sees a stale generation and discards its page.
        geracao++;
        if (tarefaPagina != null) {
            tarefaPagina.cancel(true);
        }
        tarefaPagina = null;
        cancelarAuxiliares();
    }

    /**
     * Adds the export task to what cancelarPaginas stops, and clears exportando so the controls
     * unlock.
     */
    private void cancelarTarefas() {
        cancelarPaginas();
        if (tarefaExportacao != null) {
            tarefaExportacao.cancel(true);
        }
        tarefaExportacao = null;
        exportando = false;
    }

    /**
     * Cancela a operação vigente.
     */
    void cancelarConsulta() {
        // An invalidated or closed controller ignores the button, since ativa has already torn
        // everything down.
        if (!ativa()) {
            return;
        }
        cancelarTarefas();
        status.setText("Operação cancelada.");
        atualizarControles();
    }

    /** Interrompe paginação/exportação e libera o executor do componente. */
    public final void fechar() {
        // Safe to call again, since the flag returns early. shutdownNow interrupts running tasks,
        // and exigirContexto catches the interrupt through isInterrupted at its next check.
        if (fechado) {
            return;
        }
        fechado = true;
        cancelarTarefas();
        if (popup != null) {
            popup.hide();
        }
        executor.shutdownNow();
    }

    /**
     * The handler is added once per distinct window, so hiding that window closes the controller
     * permanently.
     */
    private void observarJanela(Window w) {
        if (w != null && w != janela) {
            janela = w;
            w.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> fechar());
        }
    }

    /**
     * Resets the dedup keys and counters with the rows; each total field shows a dash until the
     * next first page arrives.
     */
    protected final void limparTabela() {
        ids.clear();
        total = 0;
        temMais = false;
        tabela.getItems().clear();
        for (TextField f : List.of(totalQuantidade, totalCusto, totalFaturamento, totalMargem)) {
            f.setText("—");
        }
    }

    protected final void mostrarTotais(BigDecimal quantidade, BigDecimal custo,
                                             BigDecimal faturamento, BigDecimal margem) {
        totalQuantidade.setText(VeiculosCampos.formatar(VeiculosCampos.Campo.QUANTIDADE, quantidade));
        totalCusto.setText(VeiculosCampos.formatar(VeiculosCampos.Campo.CUSTO, custo));
        totalFaturamento.setText(VeiculosCampos.formatar(VeiculosCampos.Campo.FATURAMENTO, faturamento));
        totalMargem.setText(VeiculosCampos.formatar(VeiculosCampos.Campo.MARGEM, margem));
    }

    /**
     * With 50 of 137 rows loaded and more pages left, the status reads "50 de 137 itens • role
     * para carregar mais". The scroll bar is looked up again later because new rows may have just
     * made it appear.
     */
    protected final void mostrarContagem(String unidade) {
        status.setText(tabela.getItems().size() + " de " + total + " " + unidade
                + (temMais ? " • role para carregar mais (50 por lote)" : " • consulta completa"));
        atualizarControles();
        Platform.runLater(this::instalarRolagem);
    }


    /**
     * Export stays disabled until a query has been applied and while a page is loading, and Excel
     * always mirrors PDF. Cancel is enabled while any page, export or chart task is pending.
     */
    protected final void atualizarControles() {
        boolean bloqueado = fechado || invalidada || exportando;
        tabela.setDisable(bloqueado);
        btCampos.setDisable(bloqueado);
        btPdf.setDisable(bloqueado || !possuiConsulta() || tarefaPagina != null);
        btExcel.setDisable(btPdf.isDisable());
        btCancelar.setDisable(fechado || invalidada
                || (tarefaPagina == null && tarefaExportacao == null && !auxiliarPendente()));
        atualizarEspecificos(bloqueado);
    }

    private boolean auxiliarPendente() {
        return tarefaGrafico != null;
    }


    /**
     * Comparing with barra keeps the same bar from getting a second listener; if the skin swaps in
     * a new bar, that bar gets its own.
     */
    private void instalarRolagem() {
        if (!ativa()) {
            return;
        }
        for (Node n : tabela.lookupAll(".scroll-bar")) {
            if (n instanceof ScrollBar b && b.getOrientation() == Orientation.VERTICAL && b != barra) {
                barra = b;
                b.valueProperty().addListener((o, a, v) -> {
                    if (pertoDoFim()) {
                        carregarMais();
                    }
                });
            }
        }
    }

    /**
     * True within the last 5% of the range; with min 0 and max 1, any value from 0.95 up counts.
     * An empty range (max not above min) is never near the end.
     */
    private boolean pertoDoFim() {
        return barra != null && barra.getMax() > barra.getMin()
                && barra.getValue() >= barra.getMax() - (barra.getMax() - barra.getMin()) * 0.05;
    }

    /**
     * Lists the visible columns in their current display order; the userData cast holds because
     * inicializarTabela stores a Campo in every column.
     */
    List<VeiculosCampos.Campo> selecionados() {
        return tabela.getColumns().stream()
                .filter(TableColumnBase::isVisible)
                .map(c -> (VeiculosCampos.Campo) c.getUserData())
                .toList();
    }


    /**
     * Validation happens before anything is shown or saved. A SecurityException while saving only
     * changes the status, and the new layout stays applied.
     */
    void aplicarCampos(List<VeiculosCampos.Campo> campos) {
        if (!ativa() || exportando) {
            return;
        }
        VeiculosCampos.validar(campos);
        exibirCampos(campos);
        try {
            VeiculosCampos.salvar(preferencias, campos);
        } catch (SecurityException e) {
            status.setText("Campos aplicados; não foi possível salvar a preferência.");
        }
    }

    /**
     * The chosen fields come first in the given order, then the rest in their previous order, and
     * only the chosen ones stay visible. From columns A,B,C,D with [C,A], the result is C,A,B,D
     * with B and D hidden.
     */
    private void exibirCampos(List<VeiculosCampos.Campo> campos) {
        ArrayList<TableColumn<ConsultasVeiculosLocal.Item, ?>> antigas = new ArrayList<>(tabela.getColumns());
        ArrayList<TableColumn<ConsultasVeiculosLocal.Item, ?>> novas = new ArrayList<>();
        for (VeiculosCampos.Campo campo : campos) {
            antigas.stream().filter(c -> c.getUserData() == campo).findFirst().ifPresent(novas::add);
        }
        antigas.stream().filter(c -> !campos.contains(c.getUserData())).forEach(novas::add);
        tabela.getColumns().setAll(novas);
        tabela.getColumns().forEach(c -> c.setVisible(campos.contains(c.getUserData())));
    }

    /**
     * preferidas stores each column's unscaled base width, keyed by identity. The policy subtracts
     * a visible vertical bar from the content width and gives every visible column max(minWidth,
     * base*scale). Any leftover space is shared with PRODUTO weighted 3 and the others 1. Example
     * at scale 1 and 1000 px, with PRODUTO plus two 145 columns: base 540, leftover 460, weights
     * 5, so PRODUTO gets 250+276=526 and each other column 145+92=237.
     */
    private void configurarLargurasTabela() {
        IdentityHashMap<TableColumn<ConsultasVeiculosLocal.Item, ?>, Double> preferidas = new IdentityHashMap<>();
        tabela.getColumns().forEach(c -> preferidas.put(c, c.getPrefWidth()));
        tabela.setColumnResizePolicy(ajuste -> {
            double escala = AlraRem.escala(raiz);
            ObservableList<TableColumn<ConsultasVeiculosLocal.Item, ?>> visiveis =
                    tabela.getVisibleLeafColumns();
            double larguraConteudo = tabela.getWidth() - tabela.getInsets().getLeft()
                    - tabela.getInsets().getRight();
            for (Node no : tabela.lookupAll(".scroll-bar")) {
                if (no instanceof ScrollBar rolagem && rolagem.getOrientation() == Orientation.VERTICAL
                        && rolagem.isVisible()) {
                    larguraConteudo -= rolagem.getWidth();
                    break;
                }
            }
            if (visiveis.isEmpty() || larguraConteudo <= 0) {
                return true;
            }
            // A user drag moves the base width by delta divided by the scale, but never below the
            // column's current prefWidth.
            if (ajuste.getColumn() != null && ajuste.getDelta() != 0) {
                TableColumn<ConsultasVeiculosLocal.Item, ?> coluna = ajuste.getColumn();
                preferidas.put(coluna, Math.max(coluna.getPrefWidth(),
                        preferidas.get(coluna) + ajuste.getDelta() / escala));
            }
            double base = visiveis.stream()
                    .mapToDouble(c -> Math.max(c.getMinWidth(), preferidas.get(c) * escala)).sum();
            double sobra = Math.max(0, larguraConteudo - base);
            double pesos = visiveis.stream()
                    .mapToDouble(c -> c.getUserData() == VeiculosCampos.Campo.PRODUTO ? 3 : 1).sum();
            for (TableColumn<ConsultasVeiculosLocal.Item, ?> coluna : visiveis) {
                double minimo = Math.max(coluna.getMinWidth(), preferidas.get(coluna) * escala);
                double largura = minimo + sobra
                        * (coluna.getUserData() == VeiculosCampos.Campo.PRODUTO ? 3 : 1) / pesos;
                // Each column is moved by the difference between its target and current width
                // through the unconstrained policy, and returning true reports the resize as
                // handled.
                TableView.UNCONSTRAINED_RESIZE_POLICY.call(new TableView.ResizeFeatures<>(
                        tabela, coluna, largura - coluna.getWidth()));
            }
            return true;
        });
        // After each responsive adjustment the policy runs again with no column and zero delta,
        // which redistributes the widths for the new scale only.
        AlraResponsivo.registrarAjustePosterior(raiz, () -> {
            if (!fechado) {
                tabela.getColumnResizePolicy()
                        .call(new TableView.ResizeFeatures<>(tabela, null, 0.0));
            }
        });
    }

    /**
     * A new popup is built on every open, replacing any earlier one. Its checkboxes start from the
     * fields visible right now.
     */
    private void abrirCampos() {
        if (!ativa() || exportando) {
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
        VBox lista = new VBox(10);
        EnumMap<VeiculosCampos.Campo, CheckBox> checks = new EnumMap<>(VeiculosCampos.Campo.class);
        for (VeiculosCampos.Campo campo : VeiculosCampos.campos()) {
            CheckBox check = new CheckBox(VeiculosCampos.rotulo(campo));
            check.getStyleClass().add("letra-painel-h2");
            check.setSelected(selecionados().contains(campo));
            checks.put(campo, check);
            lista.getChildren().add(check);
        }
        ScrollPane rolagem = new ScrollPane(lista);
        rolagem.setFitToWidth(true);
        rolagem.setMaxHeight(360);
        Button aplicar = new Button("Aplicar");
        aplicar.getStyleClass().addAll("botao", "botao-invertido");
        // Aplicar is disabled while no box is checked, so at least one field always reaches
        // aplicarCampos.
        aplicar.disableProperty().bind(Bindings.createBooleanBinding(
                () -> checks.values().stream().noneMatch(CheckBox::isSelected),
                checks.values().stream().map(CheckBox::selectedProperty).toArray(Observable[]::new)));
        painel.getChildren().addAll(titulo, rolagem, aplicar);
        Tema.aplicar(painel);
        BotoesTemaInvertido.instalar(painel);
        AlraRem.definirEscalaForcada(painel, AlraRem.escala(raiz));
        Popup atual = new Popup();
        popup = atual;
        atual.setAutoHide(true);
        atual.setHideOnEscape(true);
        atual.getContent().add(painel);
        // The list follows the current column order, filtered by the checks, so a column order the
        // user has set survives applying.
        aplicar.setOnAction(e -> {
            aplicarCampos(tabela.getColumns().stream()
                    .map(c -> (VeiculosCampos.Campo) c.getUserData())
                    .filter(c -> checks.get(c).isSelected())
                    .toList());
            atual.hide();
        });
        atual.setOnShown(e -> {
            painel.applyCss();
            AlraResponsivo.capturarBasesDoTema(painel);
            AlraResponsivo.instalar(painel);
        });
        // Unbinding and uninstalling the responsive handling on hide keeps the discarded panel
        // from staying attached to the checkbox properties and the responsive handling.
        atual.setOnHidden(e -> {
            aplicar.disableProperty().unbind();
            AlraResponsivo.desinstalar(painel);
        });
        // localToScreen returns null when the button is not on screen, and then the popup is never
        // shown.
        Point2D ponto = btCampos.localToScreen(0, btCampos.getHeight());
        if (ponto != null) {
            atual.show(janela, ponto.getX(), ponto.getY());
        }
    }


    /**
     * The plan is captured before the modal dialog, so the export uses the query shown at click
     * time even if the filters change meanwhile. ativa is checked again once the dialog closes.
     */
    private void escolherExportacao(boolean pdf) {
        if (!ativa() || exportando || !possuiConsulta() || tarefaPagina != null) {
            return;
        }
        VeiculosExportador.Plano plano = capturarExportacao();
        FileChooser chooser = new FileChooser();
        String extensao = pdf ? ".pdf" : ".xls";
        chooser.setTitle("Exportar produtos vendidos por veículo");
        chooser.setInitialFileName("produtos-por-veiculo" + extensao);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(pdf ? "PDF" : "Excel", "*" + extensao));
        File arquivo = chooser.showSaveDialog(janela);
        if (arquivo == null || !ativa()) {
            return;
        }
        // The extension is matched case-insensitively, so "Relatorio.PDF" is kept as typed while
        // "rel" becomes "rel.pdf".
        exportar(Path.of(arquivo.toString().toLowerCase(Locale.ROOT).endsWith(extensao)
                ? arquivo.toString() : arquivo + extensao), pdf, plano);
    }

    /**
     * Grava em arquivo temporário e publica apenas após término completo; um
     * destino preexistente nunca é removido antes dessa conclusão.
     */
    void exportar(Path destino, boolean pdf, VeiculosExportador.Plano plano) {
        // The temporary file sits in the destination's own directory, so the final move stays
        // within one filesystem. An atomic replace is tried first, with a plain replace as
        // fallback. The finally block deletes the temporary file, which is a no-op after a
        // successful move.
        if (!ativa() || exportando) {
            return;
        }
        Task<Void> t = new Task<>() {
            @Override
            protected Void call() throws Exception {
                Path absoluto = destino.toAbsolutePath();
                Path temporario = Files.createTempFile(absoluto.getParent(), ".veiculos-", ".tmp");
                try {
                    verificar();
                    gravar(temporario, pdf, plano, this::verificar);
                    // The last check and the move happen under the same lock that Sessao.atual
                    // reads under.
                    synchronized (DatabaseSettings.class) {
                        verificar();
                        try {
                            Files.move(temporario, absoluto, StandardCopyOption.ATOMIC_MOVE,
                                    StandardCopyOption.REPLACE_EXISTING);
                        } catch (AtomicMoveNotSupportedException e) {
                            verificar();
                            Files.move(temporario, absoluto, StandardCopyOption.REPLACE_EXISTING);
                        }
                        return null;
                    }
                } finally {
                    Files.deleteIfExists(temporario);
                }
            }

            // Checks the task's own cancellation first, then the session, permission, interrupt
            // and closed state through exigirContexto.
            private void verificar() {
                if (isCancelled()) {
                    throw new CancellationException();
                }
                exigirContexto();
            }
        };
        // State is set before submitting, so the buttons lock before the task can start. Both
        // handlers also check the task's identity, so a task that cancelarTarefas has already
        // replaced changes nothing.
        tarefaExportacao = t;
        exportando = true;
        status.setText("Exportando o resultado completo...");
        atualizarControles();
        t.setOnSucceeded(e -> {
            if (!ativa() || tarefaExportacao != t) {
                return;
            }
            tarefaExportacao = null;
            exportando = false;
            status.setText("Exportação concluída.");
            atualizarControles();
            dialogos.info(janela, "Arquivo criado com sucesso!");
        });
        // A failed export only updates the status line; no dialog is shown.
        t.setOnFailed(e -> {
            if (!ativa() || tarefaExportacao != t) {
                return;
            }
            tarefaExportacao = null;
            exportando = false;
            status.setText("Não foi possível concluir a exportação.");
            atualizarControles();
        });
        executor.submit(t);
    }

    /**
     * Only the display direction works: null shows as an empty string, and fromString throws, so
     * the converter suits controls that never parse text back.
     */
    static <T> StringConverter<T> converter(Function<T, String> rotulo) {
        return new StringConverter<>() {
            @Override
            public String toString(T v) {
                return v == null ? "" : rotulo.apply(v);
            }

            @Override
            public T fromString(String texto) {
                throw new UnsupportedOperationException();
            }
        };
    }

    /** Gráfico rápido sobre o resultado completo dos filtros, independente da paginação. */
    enum TipoGrafico {
        /**
         * The chosen type picks which list from Graficos is drawn, and its label starts the chart
         * notice.
         */
        FATURAMENTO("Faturamento por veículo"),
        MARGEM("Margem por veículo");

        final String rotulo;

        TipoGrafico(String rotulo) {
            this.rotulo = rotulo;
        }

        @Override
        public String toString() {
            return rotulo;
        }
    }

    /**
     * Typing into busca restarts this 350 ms pause, so the query runs only after the user stops
     * typing.
     */
    private final PauseTransition debounce = new PauseTransition(Duration.millis(350));
    private Task<?> tarefaGrafico;
    /**
     * solicitados holds the page-0 parameters of the last started query, and aplicados those of
     * the last accepted page. aplicados is what carregarMais and export build on, and while it is
     * null no export is possible.
     */
    private ConsultasVeiculosLocal.Parametros solicitados;
    private ConsultasVeiculosLocal.Parametros aplicados;
    private VeiculosGrafico grafico;
    private final Fonte fonte;

    @FXML private DatePicker inicio;
    @FXML private DatePicker fim;
    @FXML private ComboBox<ConsultasVeiculosLocal.Ordem> ordem;
    @FXML private ComboBox<TipoGrafico> tipoGrafico;
    @FXML private TextField busca;
    @FXML private Button btGerar;
    @FXML private Button btGrafico;
    @FXML private VBox painelGrafico;
    @FXML private Label avisoGrafico;
    private ConsultasVeiculosLocal.Graficos graficos;

    /**
     * inicializarTabela must run first, because it sets the sessao that every ativa call made by
     * the listeners below compares against. The period defaults to the first of the current month
     * through today.
     */
    @FXML
    private void initialize() {
        inicializarTabela();
        inicio.setValue(LocalDate.now().withDayOfMonth(1));
        fim.setValue(LocalDate.now());
        ordem.getItems().setAll(ConsultasVeiculosLocal.Ordem.values());
        ordem.setConverter(converter(VeiculosPainelController::rotuloOrdem));
        ordem.setValue(ConsultasVeiculosLocal.Ordem.PLACA);
        tipoGrafico.getItems().setAll(TipoGrafico.values());
        tipoGrafico.setValue(TipoGrafico.FATURAMENTO);
        grafico = new VeiculosGrafico(avisoGrafico, this::ativa);
        ScrollPane rolagem = new ScrollPane(grafico);
        rolagem.setFitToWidth(true);
        rolagem.setFitToHeight(true);
        rolagem.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        rolagem.setMinHeight(Double.NEGATIVE_INFINITY);
        rolagem.getStyleClass().add("veiculos-rolagem");
        painelGrafico.getChildren().add(rolagem);
        btGerar.setOnAction(e -> gerar());
        btGrafico.setOnAction(e -> alternarGrafico());
        tipoGrafico.valueProperty().addListener((o, a, b) -> mostrarGrafico());
        // When the pause ends, the query reuses the dates of the last requested query with the
        // current search and order.
        debounce.setOnFinished(e -> {
            if (ativa() && solicitados != null) {
                iniciarConsulta(rapidos(solicitados));
            }
        });
        busca.textProperty().addListener((o, a, b) -> refiltrar(true));
        ordem.valueProperty().addListener((o, a, b) -> refiltrar(false));
        // Date changes only update the status; the new period takes effect only through gerar.
        for (ObjectProperty<LocalDate> p : List.of(inicio.valueProperty(), fim.valueProperty())) {
            p.addListener((o, a, b) -> {
                if (ativa() && aplicados != null) {
                    status.setText("Período alterado. Gere para aplicá-lo; a exportação mantém a consulta exibida.");
                }
            });
        }
        atualizarControles();
    }

    private boolean possuiConsulta() {
        return aplicados != null;
    }

    private void invalidarConsulta() {
        solicitados = null;
        aplicados = null;
    }

    private void atualizarEspecificos(boolean bloqueado) {
        for (Control node : List.of(inicio, fim, busca, ordem, tipoGrafico, btGrafico, btGerar)) {
            node.setDisable(bloqueado);
        }
    }

    /**
     * Typed date text is committed first, so a date the user typed but never confirmed is still
     * read. Every problem becomes an IllegalArgumentException with a user-facing message, which
     * gerar shows as an error dialog.
     */
    ConsultasVeiculosLocal.Parametros parametros() {
        try {
            Tempo.confirmarDataDigitada(inicio);
            Tempo.confirmarDataDigitada(fim);
        } catch (DateTimeException e) {
            throw new IllegalArgumentException("Informe datas válidas.");
        }
        LocalDate a = inicio.getValue();
        LocalDate b = fim.getValue();
        if (a == null || b == null || a.isAfter(b)) {
            throw new IllegalArgumentException("Informe um período válido.");
        }
        if (ordem.getValue() == null) {
            throw new IllegalArgumentException("Informe a ordenação.");
        }
        return new ConsultasVeiculosLocal.Parametros(
                a, b, busca.getText(), ordem.getValue(), 0, ConsultasVeiculosLocal.TAMANHO_PAGINA);
    }

    void gerar() {
        if (!ativa() || exportando) {
            return;
        }
        try {
            iniciarConsulta(parametros());
        } catch (IllegalArgumentException e) {
            dialogos.erro(janela, e.getMessage());
        }
    }

    /**
     * Only search and order are read from the controls; the period stays the one already
     * requested.
     */
    private ConsultasVeiculosLocal.Parametros rapidos(ConsultasVeiculosLocal.Parametros p) {
        return new ConsultasVeiculosLocal.Parametros(p.inicio(), p.fim(), busca.getText(),
                ordem.getValue(), 0, ConsultasVeiculosLocal.TAMANHO_PAGINA);
    }

    /**
     * Does nothing before the first gerar, since solicitados is still null. Search typing waits
     * for the debounce, while an order change queries right away.
     */
    private void refiltrar(boolean aguardar) {
        if (!ativa() || exportando || solicitados == null) {
            return;
        }
        cancelarPaginas();
        aplicados = null;
        limparTabela();
        status.setText("Atualizando filtro...");
        atualizarControles();
        if (aguardar) {
            debounce.playFromStart();
        } else {
            iniciarConsulta(rapidos(solicitados));
        }
    }

    /** Cancela páginas e gráficos pendentes, limpa a exibição e inicia uma nova primeira página. */
    private void iniciarConsulta(ConsultasVeiculosLocal.Parametros p) {
        if (!ativa() || exportando) {
            return;
        }
        cancelarPaginas();
        aplicados = null;
        limparTabela();
        // Forcing page 0 means the stored request always describes a fresh query, whatever page p
        // carried.
        solicitados = comPagina(p, 0);
        consultar(solicitados);
        carregarGraficos(solicitados);
    }

    /**
     * Copies the filters and swaps in the page number with the fixed page size.
     */
    static ConsultasVeiculosLocal.Parametros comPagina(ConsultasVeiculosLocal.Parametros p, int pagina) {
        return new ConsultasVeiculosLocal.Parametros(p.inicio(), p.fim(), p.busca(), p.ordem(),
                pagina, ConsultasVeiculosLocal.TAMANHO_PAGINA);
    }

    /**
     * The task captures the generation at its start. Its result is accepted only if that
     * generation, the task identity and the context are all still current, so a superseded page is
     * silently dropped.
     */
    private void consultar(ConsultasVeiculosLocal.Parametros p) {
        long g = geracao;
        Task<ConsultasVeiculosLocal.Pagina> t = new Task<>() {
            @Override
            protected ConsultasVeiculosLocal.Pagina call() throws Exception {
                exigirContexto();
                ConsultasVeiculosLocal.Pagina r = fonte.pagina(p);
                exigirContexto();
                return r;
            }
        };
        tarefaPagina = t;
        status.setText(p.pagina() == 0 ? "Consultando..." : "Carregando mais itens...");
        atualizarControles();
        t.setOnSucceeded(e -> {
            if (!ativa() || geracao != g || tarefaPagina != t) {
                return;
            }
            tarefaPagina = null;
            ConsultasVeiculosLocal.Pagina r = t.getValue();
            // aplicados is stored at page 0 so later pages and exports rebuild from the same
            // filters, while pagina remembers how far loading has gone.
            aplicados = comPagina(p, 0);
            pagina = p.pagina();
            temMais = r.temMais();
            total = r.resumo().totalLinhas();
            for (ConsultasVeiculosLocal.Item item : r.itens()) {
                if (ids.add(item.chave())) {
                    tabela.getItems().add(item);
                }
            }
            // Only the first page carries totals for the display; later pages add rows and refresh
            // the count.
            if (p.pagina() == 0) {
                mostrarTotais(r.resumo().quantidade(), r.resumo().custo(),
                        r.resumo().faturamento(), r.resumo().margem());
            }
            mostrarContagem("itens");
        });
        t.setOnFailed(e -> {
            if (!ativa() || geracao != g || tarefaPagina != t) {
                return;
            }
            tarefaPagina = null;
            status.setText("Não foi possível consultar. Gere novamente para tentar.");
            atualizarControles();
        });
        executor.submit(t);
    }

    /** Continua do ponto aceito; a página só entra na tabela enquanto a consulta atual está válida. */
    void carregarMais() {
        // Requiring tarefaPagina to be null keeps at most one page in flight, and temMais stops
        // loading after the last page.
        if (ativa() && !exportando && tarefaPagina == null && aplicados != null && temMais) {
            consultar(comPagina(aplicados, pagina + 1));
        }
    }

    /**
     * Runs alongside the first page and uses the same generation guard, so a new query or cancel
     * discards a late chart result.
     */
    private void carregarGraficos(ConsultasVeiculosLocal.Parametros p) {
        long g = geracao;
        avisoGrafico.setText("Consultando gráficos do resultado completo...");
        Task<ConsultasVeiculosLocal.Graficos> t = new Task<>() {
            @Override
            protected ConsultasVeiculosLocal.Graficos call() throws Exception {
                exigirContexto();
                ConsultasVeiculosLocal.Graficos r = fonte.graficos(p);
                exigirContexto();
                return r;
            }
        };
        tarefaGrafico = t;
        t.setOnSucceeded(e -> {
            if (!ativa() || geracao != g || tarefaGrafico != t) {
                return;
            }
            tarefaGrafico = null;
            graficos = t.getValue();
            mostrarGrafico();
            atualizarControles();
        });
        t.setOnFailed(e -> {
            if (!ativa() || geracao != g || tarefaGrafico != t) {
                return;
            }
            tarefaGrafico = null;
            avisoGrafico.setText("Não foi possível carregar o gráfico.");
            atualizarControles();
        });
        executor.submit(t);
    }

    private void mostrarGrafico() {
        if (ativa() && grafico != null && graficos != null && tipoGrafico.getValue() != null) {
            TipoGrafico tipo = tipoGrafico.getValue();
            List<ConsultasVeiculosLocal.FaixaGrafico> faixas =
                    tipo == TipoGrafico.FATURAMENTO ? graficos.faturamento() : graficos.margem();
            String recorte = faixas.size() < graficos.totalVeiculos()
                    ? faixas.size() + " maiores de " + graficos.totalVeiculos()
                    : "Todos os " + graficos.totalVeiculos();
            avisoGrafico.setText(tipo.rotulo + " • " + recorte
                    + " veículos • valores calculados sobre o resultado completo dos filtros aplicados");
            grafico.mostrar(faixas);
        }
    }

    /**
     * managed is toggled together with visibility, so the hidden panel also gives up its layout
     * space.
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

    /** Captura o plano somente depois de uma consulta válida ter sido aplicada. */
    VeiculosExportador.Plano capturarExportacao() {
        if (aplicados == null) {
            throw new IllegalStateException("Gere o relatório.");
        }
        return new VeiculosExportador.Plano(aplicados, selecionados());
    }

    /**
     * try-with-resources closes the export stream after writing, including on failure. The
     * verificar callback lets the writers stop midway when the task is cancelled or the context
     * changes.
     */
    private void gravar(Path arquivo, boolean pdf, VeiculosExportador.Plano plano,
                        Runnable verificar) throws Exception {
        try (ConsultasVeiculosLocal.Exportacao fluxo = fonte.exportacao(plano.parametros())) {
            VeiculosExportador.Dados dados = VeiculosExportador.produtos(fluxo);
            if (pdf) {
                VeiculosExportador.gravarPdf(arquivo, plano, dados, verificar);
            } else {
                VeiculosExportador.gravarExcel(arquivo, plano, dados, verificar);
            }
        }
    }

    /**
     * The switch has no default, so adding an Ordem constant without a label here fails to
     * compile.
     */
    static String rotuloOrdem(ConsultasVeiculosLocal.Ordem o) {
        return switch (o) {
            case PLACA -> "Placa + produto";
            case MARCA -> "Marca";
            case MODELO -> "Modelo";
            case ANO -> "Ano";
            case PRODUTO -> "Produto";
            case CODIGO_BARRAS -> "Código de barras";
            case CODIGO_PRODUTO -> "Código do produto";
            case CARACTERISTICA -> "Característica";
            case QUANTIDADE -> "Maior quantidade";
            case CUSTO -> "Maior custo";
            case FATURAMENTO -> "Maior faturamento";
            case MARGEM -> "Maior margem";
        };
    }
}
