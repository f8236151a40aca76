/*
 * Drives the LORLANEX movement screen: it loads movements and their change history for a chosen
 * date period through the service, shows them in two text-filtered tables, and lets the user
 * correct, hide or unhide records, export the visible rows, write the XML as a ZIP, or send it to
 * Anvisa. Every slow step goes through LorlanexTaskRunner.executar with a work lambda, a success
 * callback and an error callback, and each change ends by calling carregar again so the tables
 * match the stored data. movimentacaoAtual, periodoCarregado and ocupado are the shared state that
 * atualizarAcoes reads to enable buttons. Startup runs initialize, then a deferred
 * sugerirPeriodoECarregar, then carregar.
 */
package lorlanex.movimentacaoLorlanex.controller;

import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaAuxiliar;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import lorlanex.cadastroLorlanex.model.FarmaceuticoLorlanexDados;
import lorlanex.cadastroLorlanex.service.CadastroFarmaceuticoService;
import lorlanex.core.DataLorlanex;
import lorlanex.core.PeriodoLorlanex;
import lorlanex.movimentacaoLorlanex.model.CampoCorrecaoLorlanex;
import lorlanex.movimentacaoLorlanex.model.HistoricoMovimentacaoLorlanex;
import lorlanex.movimentacaoLorlanex.model.MovimentacaoLorlanexObj;
import lorlanex.movimentacaoLorlanex.model.MovimentacaoLorlanexResult;
import lorlanex.movimentacaoLorlanex.service.ConflitoEstornoLorlanexException;
import lorlanex.movimentacaoLorlanex.service.MovimentacaoExportService;
import lorlanex.movimentacaoLorlanex.service.MovimentacaoLorlanexService;
import lorlanex.movimentacaoLorlanex.service.MovimentacaoXmlService;
import lorlanex.service.ResultadoOperacaoLorlanex;
import lorlanex.service.TransmissaoLorlanexFacade;
import lorlanex.transmissao.CategoriaFalhaLorlanex;
import lorlanex.transmissao.CredenciaisLorlanex;
import lorlanex.transmissao.DiagnosticoLorlanex;
import lorlanex.transmissao.EstadoTransmissao;
import lorlanex.transmissao.FalhaTecnicaLorlanex;
import lorlanex.transmissao.PacoteLorlanex;
import lorlanex.transmissao.ResultadoTransmissao;
import lorlanex.ui.LorlanexTaskRunner;
import lorlanex.xml.PacoteXmlLorlanex;

/**
 * Orquestra a tela LORLANEX usando o serviço de domínio e a camada compartilhada de transmissão Anvisa.
 */
public class MovimentacaoLORLANEXController {

    /**
     * Two-digit day and month plus four-digit year; used only to show the date of the original
     * sale in the reversal conflict dialog.
     */
    private static final DateTimeFormatter DATA_BRASILEIRA =
            DateTimeFormatter.ofPattern("dd/MM/yyyy");

    @FXML private BorderPane raizMovimentacao; // [PADRÃO PRODUTOS] raiz responsiva principal da tela
    @FXML private TableView<MovimentacaoLorlanexObj> tabela;
    @FXML private TableView<HistoricoMovimentacaoLorlanex> tabelaHistorico;
    @FXML private TabPane abasMovimentacao;
    @FXML private Tab abaMovimentacao;
    @FXML private Tab abaHistorico;
    @FXML private DatePicker dtInicial;
    @FXML private DatePicker dtFinal;
    @FXML private Button btGerarExcel;
    @FXML private Button btGerarPDF;
    /**
     * Wired in iniciarEventos to gerarArquivo, so this is the button that writes the ZIP file.
     */
    @FXML private Button jButton1;
    @FXML private Button btEnviar;
    /**
     * Shows how many rows pass the filter: items on the movement tab, changes on the history tab.
     */
    @FXML private Label nCadastro;
    @FXML private TextField txFiltro;
    @FXML private ComboBox<String> cbStatus;
    /**
     * Visible and managed only while definirOcupado(true) is in effect, so it takes no layout
     * space when idle.
     */
    @FXML private ProgressIndicator progresso;

    /**
     * Holds the reconciled rows from the last successful load; it is replaced as a whole by setAll
     * and never edited row by row.
     */
    private final ObservableList<MovimentacaoLorlanexObj> itens = FXCollections.observableArrayList();
    /**
     * The view the movement table displays; its predicate is rebuilt by aplicarFiltros, and
     * exports copy from this list, so only the visible rows are exported.
     */
    private final FilteredList<MovimentacaoLorlanexObj> filtrados = new FilteredList<>(itens);
    private final ObservableList<HistoricoMovimentacaoLorlanex> itensHistorico =
            FXCollections.observableArrayList();
    /**
     * The view the history table displays; it is filtered by the text field only, never by the
     * status combo.
     */
    private final FilteredList<HistoricoMovimentacaoLorlanex> historicoFiltrado =
            new FilteredList<>(itensHistorico);
    private final MovimentacaoLorlanexService service;
    private final MovimentacaoXmlService xmlService;
    private final MovimentacaoExportService exportService;
    private final TransmissaoLorlanexFacade transmissao;
    private final CadastroFarmaceuticoService credenciaisService;

    // Estado mínimo da tela. Todo o processamento pesado permanece fora do JavaFX Application Thread.
    private MovimentacaoLorlanexResult movimentacaoAtual;
    /**
     * The period that movimentacaoAtual was loaded for. Generate and send are enabled only while
     * this equals the period in the date pickers, and it is set to null whenever a load fails or a
     * new suggestion is applied.
     */
    private PeriodoLorlanex periodoCarregado;
    /**
     * Filled in by the deferred block in initialize and may stay null, in which case dialogs open
     * without an owner window.
     */
    private Stage stage;
    /**
     * Set only through definirOcupado; while true, actions, menus and exports refuse to start, so
     * that two background tasks cannot run at once from this screen.
     */
    private boolean ocupado;
    /**
     * Raised while definirPeriodo writes both pickers, so aoAlterarPeriodo does not start a load
     * after the first picker changes, when the period is still half updated.
     */
    private boolean alterandoPeriodoProgramaticamente;

    // [PADRÃO PRODUTOS] guarda a cena atual para atualizar a escala quando o usuário maximiza/restaura.
    private Scene cenaEscalaMovimentacao;

    // [PADRÃO PRODUTOS] listener único, para poder ser removido da cena anterior.
    private final ChangeListener<Number> listenerDimensoesEscalaMovimentacao =
            (obs, antigo, novo) -> atualizarEscalaTelaPrincipalMovimentacao();

    /**
     * Construtor exigido pelo FXMLLoader da tela principal.
     */
    public MovimentacaoLORLANEXController() {
        // Builds a fresh instance of every collaborator; the package-private constructors let
        // other code pass its own instances instead.
        this(
                new MovimentacaoLorlanexService(),
                new MovimentacaoXmlService(),
                new MovimentacaoExportService(),
                new TransmissaoLorlanexFacade(),
                new CadastroFarmaceuticoService());
    }

    /**
     * Injeção explícita das dependências.
     */
    MovimentacaoLORLANEXController(
            MovimentacaoLorlanexService service,
            MovimentacaoXmlService xmlService,
            MovimentacaoExportService exportService,
            TransmissaoLorlanexFacade transmissao) {
        // Same as the full constructor, but always creates a new CadastroFarmaceuticoService for
        // loading credentials.
        this(service, xmlService, exportService, transmissao, new CadastroFarmaceuticoService());
    }

    /**
     * Injeção explícita das dependências.
     */
    MovimentacaoLORLANEXController(
            MovimentacaoLorlanexService service,
            MovimentacaoXmlService xmlService,
            MovimentacaoExportService exportService,
            TransmissaoLorlanexFacade transmissao,
            CadastroFarmaceuticoService credenciaisService) {
        // A null dependency fails at construction time, not later on a background thread in the
        // middle of a send.
        this.service = Objects.requireNonNull(service);
        this.xmlService = Objects.requireNonNull(xmlService);
        this.exportService = Objects.requireNonNull(exportService);
        this.transmissao = Objects.requireNonNull(transmissao);
        this.credenciaisService = Objects.requireNonNull(credenciaisService);
    }

    /**
     * The order matters: columns and filters are built before the lists are bound, and the
     * suggested period is written before iniciarEventos attaches the picker listeners, so that
     * first write cannot trigger a load.
     */
    @FXML
    public void initialize() {
        // Mantém a tabela em tamanho fixo, usa barra horizontal e deixa o AlraRem ajustar controles/fontes.
        instalarResponsivoComoCadastroProduto();

        inicializarTabela();
        inicializarTabelaHistorico();
        inicializarFiltros();
        configurarContextMenu();
        configurarContextMenuHistorico();
        tabela.setItems(filtrados);
        tabelaHistorico.setItems(historicoFiltrado);
        // A local suggestion is shown at once, so the pickers are never empty; the service's
        // suggestion replaces it once the deferred load starts.
        PeriodoLorlanex sugerido = PeriodoLorlanex.sugerir(null, DataLorlanex.hoje());
        definirPeriodo(sugerido);
        atualizarAcoes();
        iniciarEventos();
        // The scene and window are not yet attached while initialize runs, so capturing the Stage
        // and the first load wait for a later pulse.
        Platform.runLater(() -> {
            if (tabela.getScene() != null) {
                Window janelaTemp = tabela.getScene().getWindow();
                if (janelaTemp instanceof Stage janela) stage = janela;
            }
            sugerirPeriodoECarregar();
        });
    }
    // [PADRÃO PRODUTOS] ativa o layout responsivo e acompanha a cena para ajustar a escala.
    private void instalarResponsivoComoCadastroProduto() {
        // Without the injected root there is nothing to scale, and the screen works at its default
        // size.
        if (raizMovimentacao == null) return;

        // Following sceneProperty moves the size listeners when the root is placed in another
        // scene; the direct call handles a scene that is already present.
        raizMovimentacao.sceneProperty().addListener((obs, antiga, nova) -> conectarCenaEscalaMovimentacao(nova));
        conectarCenaEscalaMovimentacao(raizMovimentacao.getScene());
        AlraResponsivo.instalar(raizMovimentacao);
    }

    private void conectarCenaEscalaMovimentacao(Scene novaCena) {
        // Returning on the same scene prevents the shared listener from being added twice, which
        // would run the scaling twice on every resize.
        if (cenaEscalaMovimentacao == novaCena) return;

        // Detaching from the previous scene stops resizes of a window that no longer shows this
        // root from changing its scale.
        if (cenaEscalaMovimentacao != null) {
            cenaEscalaMovimentacao.widthProperty().removeListener(listenerDimensoesEscalaMovimentacao);
            cenaEscalaMovimentacao.heightProperty().removeListener(listenerDimensoesEscalaMovimentacao);
        }

        cenaEscalaMovimentacao = novaCena;

        if (cenaEscalaMovimentacao != null) {
            cenaEscalaMovimentacao.widthProperty().addListener(listenerDimensoesEscalaMovimentacao);
            cenaEscalaMovimentacao.heightProperty().addListener(listenerDimensoesEscalaMovimentacao);
            // The scale is applied now and once more through runLater, so a size set after this
            // call, during pending layout, is also picked up.
            atualizarEscalaTelaPrincipalMovimentacao();
            Platform.runLater(this::atualizarEscalaTelaPrincipalMovimentacao);
        }
    }

    private void atualizarEscalaTelaPrincipalMovimentacao() {
        if (raizMovimentacao == null || cenaEscalaMovimentacao == null) return;

        AlraRem.definirEscalaForcada(
                raizMovimentacao,
                escalaResponsivaMovimentacao(cenaEscalaMovimentacao.getWidth(), cenaEscalaMovimentacao.getHeight())
        );
    }

    /**
     * Static and package-private, so the scale for a given width and height can be computed
     * without building the controller; it only passes through to AlraRem.escalaTelaPrincipal.
     */
    static double escalaResponsivaMovimentacao(double largura, double altura) {
        return AlraRem.escalaTelaPrincipal(largura, altura);
    }

    /**
     * Marks the screen busy before asking the service for a period. On success the suggested dates
     * are written programmatically and periodoCarregado is cleared, so generate and send stay
     * disabled until carregar finishes. On failure busy is cleared and nothing is loaded.
     */
    private void sugerirPeriodoECarregar() {
        definirOcupado(true);
        LocalDate hoje = DataLorlanex.hoje();

        LorlanexTaskRunner.executar(
                "lorlanex-sugerir-periodo",
                () -> service.sugerirPeriodo(hoje),
                sugerido -> {
                    definirPeriodo(sugerido);
                    periodoCarregado = null;
                    carregar();
                },
                erro -> {
                    definirOcupado(false);
                    Alerta.mostrarAlerta(stage, "Não foi possível sugerir o período consecutivo:\n"
                            + LorlanexTaskRunner.mensagemSegura(erro));
                });
    }

    private void inicializarFiltros() {
        cbStatus.getItems().setAll(
                "Todos",
                "Entrada estoque",
                "Saída venda",
                "Perda por vencimento");
        cbStatus.getSelectionModel().selectFirst();
        progresso.setVisible(false);
        progresso.setManaged(false);
    }

    /**
     * Typing in the filter or changing the status reapplies the predicates at once. A date change
     * goes through aoAlterarPeriodo, which may reload. A tab change reapplies the filters so the
     * count label switches between items and changes.
     */
    private void iniciarEventos() {
        btGerarExcel.setOnAction(e -> exportarExcel());
        btGerarPDF.setOnAction(e -> exportarPdf());
        jButton1.setOnAction(e -> gerarArquivo());
        btEnviar.setOnAction(e -> enviar());
        txFiltro.textProperty().addListener((obs, antigo, novo) -> aplicarFiltros());
        cbStatus.valueProperty().addListener((obs, antigo, novo) -> aplicarFiltros());
        dtInicial.valueProperty().addListener((obs, antigo, novo) -> aoAlterarPeriodo());
        dtFinal.valueProperty().addListener((obs, antigo, novo) -> aoAlterarPeriodo());
        tabela.getSelectionModel().selectedItemProperty().addListener((obs, antigo, novo) -> atualizarAcoes());
        abasMovimentacao.getSelectionModel().selectedItemProperty().addListener((obs, antigo, nova) -> {
            aplicarFiltros();
            atualizarAcoes();
        });
    }

    /**
     * The generic columns are passed to addAll as varargs, which causes the unchecked warning
     * suppressed here.
     */
    @SuppressWarnings("unchecked")
    private void inicializarTabela() {
        tabela.getColumns().clear();
        TableColumn<MovimentacaoLorlanexObj, String> status = coluna("Movimento", "status", 150);
        TableColumn<MovimentacaoLorlanexObj, LocalDateTime> data = coluna("Data", "dataCadastro", 145);
        TableColumn<MovimentacaoLorlanexObj, String> produto = coluna("Produto", "produto", 280);
        TableColumn<MovimentacaoLorlanexObj, String> registro = coluna("Registro MS / DCB", "codigoProduto", 155);
        TableColumn<MovimentacaoLorlanexObj, String> lote = coluna("Lote", "lote", 130);
        TableColumn<MovimentacaoLorlanexObj, BigDecimal> quantidade = coluna("Quantidade", "quantidade", 105);
        TableColumn<MovimentacaoLorlanexObj, String> unidade = coluna("Unid. comercial", "unidadeComercial", 125);
        TableColumn<MovimentacaoLorlanexObj, String> referencia = coluna("Pedido / NF", "pedidoNotaFiscal", 115);
        TableColumn<MovimentacaoLorlanexObj, String> idEntrada = coluna("ID da entrada", "idEntrada", 105);
        TableColumn<MovimentacaoLorlanexObj, String> idLorlanex = coluna("Referência LORLANEX", "idLorlanex", 135);
        tabela.getColumns().addAll(
                status, data, produto, registro, lote, quantidade, unidade,
                referencia, idEntrada, idLorlanex);
        // Quantity cells show at most three decimals and the date column uses the shared
        // LocalDateTime format, both applied by FormatGeral after the columns exist.
        FormatGeral.formatoColDecimalAte3(quantidade);
        FormatGeral.formatoColLocalDateTime(data);
        // The unconstrained policy keeps each column at its set width instead of squeezing it into
        // the table, which is what makes the horizontal scroll bar appear.
        tabela.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        tabela.setPlaceholder(new Label("Nenhuma movimentação encontrada para o período."));
    }

    /**
     * The property name must match a getter on MovimentacaoLorlanexObj, or the cell stays empty. The
     * minimum width equals the preferred width, so columns do not shrink, and wide tables scroll
     * horizontally.
     */
    private <T> TableColumn<MovimentacaoLorlanexObj, T> coluna(String titulo, String propriedade, double largura) {
        TableColumn<MovimentacaoLorlanexObj, T> coluna = new TableColumn<>(titulo);
        coluna.setCellValueFactory(new PropertyValueFactory<>(propriedade));
        coluna.setMinWidth(largura);
        coluna.setPrefWidth(largura);
        return coluna;
    }

    /**
     * Built the same way as the movement table, with one column for each audit field: before and
     * after values, motive and the employee who made the change.
     */
    private void inicializarTabelaHistorico() {
        tabelaHistorico.getColumns().clear();
        TableColumn<HistoricoMovimentacaoLorlanex, LocalDateTime> data =
                colunaHistorico("Data e hora", "dataHora", 145);
        TableColumn<HistoricoMovimentacaoLorlanex, String> funcionario =
                colunaHistorico("Funcionário", "funcionario", 160);
        TableColumn<HistoricoMovimentacaoLorlanex, String> acao =
                colunaHistorico("Ação", "acao", 180);
        TableColumn<HistoricoMovimentacaoLorlanex, String> produto =
                colunaHistorico("Produto", "produto", 260);
        TableColumn<HistoricoMovimentacaoLorlanex, String> movimento =
                colunaHistorico("Movimento", "movimento", 135);
        TableColumn<HistoricoMovimentacaoLorlanex, String> lote =
                colunaHistorico("Lote", "lote", 120);
        TableColumn<HistoricoMovimentacaoLorlanex, String> referencia =
                colunaHistorico("Pedido / NF", "referencia", 110);
        TableColumn<HistoricoMovimentacaoLorlanex, String> idEntrada =
                colunaHistorico("ID da entrada", "idEntrada", 105);
        TableColumn<HistoricoMovimentacaoLorlanex, String> anterior =
                colunaHistorico("Valor anterior", "valorAnterior", 135);
        TableColumn<HistoricoMovimentacaoLorlanex, String> novo =
                colunaHistorico("Valor novo", "valorNovo", 135);
        TableColumn<HistoricoMovimentacaoLorlanex, String> motivo =
                colunaHistorico("Motivo", "motivo", 260);
        tabelaHistorico.getColumns().addAll(
                data, funcionario, acao, produto, movimento, lote, referencia,
                idEntrada, anterior, novo, motivo);
        FormatGeral.formatoColLocalDateTime(data);
        tabelaHistorico.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        tabelaHistorico.setPlaceholder(new Label("Nenhuma alteração registrada no período."));
    }

    /**
     * Same construction as coluna, typed for history rows; the property name must match a getter
     * on HistoricoMovimentacaoLorlanex.
     */
    private <T> TableColumn<HistoricoMovimentacaoLorlanex, T> colunaHistorico(
            String titulo,
            String propriedade,
            double largura) {
        TableColumn<HistoricoMovimentacaoLorlanex, T> coluna = new TableColumn<>(titulo);
        coluna.setCellValueFactory(new PropertyValueFactory<>(propriedade));
        coluna.setMinWidth(largura);
        coluna.setPrefWidth(largura);
        return coluna;
    }

    /**
     * The items are enabled or disabled each time the menu opens, so the current selection and
     * busy flag are read then, not when the menu was built.
     */
    private void configurarContextMenu() {
        MenuItem corrigir = new MenuItem("Corrigir campo selecionado...");
        corrigir.setOnAction(e -> escolherCorrecao());
        MenuItem ocultar = new MenuItem("Ocultar registro...");
        ocultar.setOnAction(e -> ocultarRegistro());
        ContextMenu menu = new ContextMenu(
                corrigir, new SeparatorMenuItem(), ocultar);
        menu.setOnShowing(e -> {
            boolean semSelecao = tabela.getSelectionModel().getSelectedItem() == null || ocupado;
            corrigir.setDisable(semSelecao);
            ocultar.setDisable(semSelecao);
        });
        tabela.setContextMenu(menu);
    }

    /**
     * When the selected entry is a hiding event that is still hidden but whose period is no longer
     * editable, the text explains why reversal is unavailable. The item is disabled whenever
     * podeDesocultar is false or the screen is busy, even when the text is the normal one.
     */
    private void configurarContextMenuHistorico() {
        MenuItem desocultar = new MenuItem("Reverter e voltar à movimentação...");
        desocultar.setOnAction(e -> desocultarRegistro());
        ContextMenu menu = new ContextMenu(desocultar);
        menu.setOnShowing(e -> {
            HistoricoMovimentacaoLorlanex selecionado =
                    tabelaHistorico.getSelectionModel().getSelectedItem();
            boolean periodoBloqueado = selecionado != null
                    && selecionado.isEventoOcultacao()
                    && selecionado.isOcultadoAtualmente()
                    && !selecionado.isPeriodoEditavel();
            desocultar.setText(periodoBloqueado
                    ? "Reversão indisponível: período já reservado/enviado"
                    : "Reverter e voltar à movimentação...");
            desocultar.setDisable(
                    ocupado
                            || selecionado == null
                            || !selecionado.podeDesocultar());
        });
        tabelaHistorico.setContextMenu(menu);
    }

    /**
     * An invalid or incomplete period is reported and nothing is loaded. When loading fails, the
     * loaded state is cleared so that generate and send stay disabled. A
     * ConflitoEstornoLorlanexException anywhere in the cause chain gets its own dialog instead of a
     * plain alert.
     */
    private void carregar() {
        // periodoSelecionado throws IllegalArgumentException for a missing date or for a period
        // that validarAte rejects.
        PeriodoLorlanex periodo;
        try {
            periodo = periodoSelecionado();
        } catch (IllegalArgumentException erro) {
            Alerta.mostrarAlerta(stage, erro.getMessage());
            // Busy is cleared here because callers such as sugerirPeriodoECarregar mark the screen
            // busy before calling carregar.
            definirOcupado(false);
            return;
        }

        definirOcupado(true);
        LorlanexTaskRunner.executar(
                "lorlanex-carregar-movimentacao",
                () -> carregarDadosTela(periodo),
                dados -> {
                    // The rows were reconciled in the background inside carregarDadosTela, so
                    // reconciliation does not run a second time in this callback.
                    atualizarMovimentacaoNaTela(dados.movimentacao(), periodo, dados.reconciliados());
                    itensHistorico.setAll(dados.historico());
                    aplicarFiltros();
                    definirOcupado(false);
                    // At most one alert is shown: an error message inside the movement result wins
                    // over a failed history load.
                    if (temErro(dados.movimentacao())) {
                        Alerta.mostrarAlerta(stage, dados.movimentacao().getErroMensagem());
                    } else if (!dados.erroHistorico().isBlank()) {
                        Alerta.mostrarAlerta(stage, "A movimentação foi carregada, mas o histórico não:\n"
                                + dados.erroHistorico());
                    }
                },
                erro -> {
                    // On failure both loaded fields are cleared and the table is emptied, so
                    // atualizarAcoes finds nothing loaded and keeps generate and send disabled.
                    movimentacaoAtual = null;
                    periodoCarregado = null;
                    itens.clear();
                    definirOcupado(false);
                    ConflitoEstornoLorlanexException conflito = LorlanexTaskRunner.encontrarNaCadeia(
                            erro, ConflitoEstornoLorlanexException.class);
                    if (conflito != null) {
                        tratarConflitoEstorno(conflito);
                    } else {
                        Alerta.mostrarAlerta(stage, LorlanexTaskRunner.mensagemSegura(erro));
                    }
                });
    }

    /**
     * Runs as the background work of carregar. A failure loading or reconciling movements
     * propagates to the error callback, but a failure loading history is kept as a message, so the
     * movements still show. Example: history throws, so the result has an empty history list and a
     * non-blank erroHistorico. A null history is treated as an empty list.
     */
    private DadosTela carregarDadosTela(PeriodoLorlanex periodo) {
        MovimentacaoLorlanexResult movimentacao = service.carregar(periodo);
        List<MovimentacaoLorlanexObj> reconciliados =
                xmlService.reconciliarParaTransmissao(movimentacao.getLista(), periodo);
        try {
            List<HistoricoMovimentacaoLorlanex> historico = service.carregarHistorico(periodo);
            return new DadosTela(
                    movimentacao,
                    reconciliados,
                    historico == null ? List.of() : historico,
                    "");
        } catch (Exception erro) {
            return new DadosTela(
                    movimentacao,
                    reconciliados,
                    List.of(),
                    LorlanexTaskRunner.mensagemSegura(erro));
        }
    }

    /**
     * An estorno that cannot be reverted only gets an alert asking for a wider period or a review
     * of the link. Otherwise a two-button warning is shown, and the reversal goes ahead only after
     * the user confirms and gives a reason.
     */
    private void tratarConflitoEstorno(ConflitoEstornoLorlanexException conflito) {
        MovimentacaoLorlanexObj estorno = conflito.getEstorno();
        if (!conflito.podeReverterComoConflitoEnviado()) {
            Alerta.mostrarAlerta(stage, conflito.getMessage()
                    + "\n\nSelecione um período que também contenha a movimentação original ou revise o vínculo do estorno.");
            return;
        }

        String dataOriginal = estorno.getDataMovimentoOriginal() == null
                ? "não identificada"
                : estorno.getDataMovimentoOriginal().toLocalDate().format(DATA_BRASILEIRA);
        Alert alerta = new Alert(Alert.AlertType.WARNING);
        alerta.setTitle("Conflito na movimentação LORLANEX");
        alerta.setHeaderText("Este estorno não pode ser enviado à Anvisa");
        alerta.setContentText(estorno.getProduto()
                + " foi estornado, mas a venda original de " + dataOriginal
                + " pertence a um período LORLANEX já reservado ou enviado.\n\n"
                + "O LORLANEX não possui uma operação de estorno para desfazer essa venda. "
                + "Enquanto o conflito existir, o arquivo deste período não poderá ser gerado.\n\n"
                + "Você pode reverter somente o estorno e corrigir o estoque. "
                + "Pedido, caixa, recebimentos e fechamento não serão alterados.");
        ButtonType reverter = new ButtonType("Reverter estorno");
        ButtonType manter = new ButtonType("Manter e revisar depois");
        alerta.getButtonTypes().setAll(reverter, manter);
        if (stage != null) alerta.initOwner(stage);
        JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(alerta, stage);
        // Closing the dialog without choosing a button counts as "Manter", so only an explicit
        // click on "Reverter estorno" continues.
        if (alerta.showAndWait().orElse(manter) != reverter) return;

        String motivo = Alerta.pedirTextoObrigatorio(
                stage,
                "Reverter estorno LORLANEX",
                "A reversão corrigirá apenas o estoque e ficará registrada no histórico.",
                "Motivo da reversão:");
        // A null reason means the user cancelled the prompt, so nothing is reverted.
        if (motivo == null) return;

        reverterEstornoLorlanex(estorno, motivo);
    }

    /**
     * The service returns the id of the correcting movement, and it is shown to the user. On
     * success the screen reloads for the same period; on failure busy is cleared and the error is
     * shown.
     */
    private void reverterEstornoLorlanex(MovimentacaoLorlanexObj estorno, String motivo) {
        definirOcupado(true);
        LorlanexTaskRunner.executar(
                "lorlanex-reverter-estorno",
                () -> service.reverterEstornoLorlanex(estorno, motivo),
                idMovimento -> {
                    definirOcupado(false);
                    Alerta.mostrarInfo(stage,
                            "Estorno revertido e estoque corrigido com sucesso.\n"
                                    + "Movimento de correção: " + idMovimento + ".\n"
                                    + "Caixa, pedido e fechamento não foram alterados.");
                    carregar();
                },
                erro -> {
                    definirOcupado(false);
                    Alerta.mostrarAlerta(stage, "O estorno não foi revertido e nenhuma alteração foi salva:\n"
                            + LorlanexTaskRunner.mensagemSegura(erro));
                });
    }

    /**
     * validarEstadoCarregado checks that the loaded period is the one selected and has no error,
     * and an empty list requires confirmation before a period without movement is declared.
     */
    private void gerarArquivo() {
        PeriodoLorlanex periodo = validarEstadoCarregado();
        if (periodo == null || !confirmarMovimentoVazio()) return;

        FileChooser chooser = chooser(
                "Salvar movimentação LORLANEX", "Arquivo ZIP (*.zip)", "*.zip");
        // The default file name is built from the toString form of the start and end LocalDate
        // values.
        chooser.setInitialFileName("movimentacao-lorlanex-" + periodo.inicio()
                + "-a-" + periodo.fim() + ".zip");
        File selecionado = chooser.showSaveDialog(stage);
        if (selecionado == null) return;
        // The chosen path gets ".zip" appended when the user typed a name without it.
        Path destino = garantirExtensao(selecionado.toPath(), ".zip");

        definirOcupado(true);
        LorlanexTaskRunner.executar(
                "lorlanex-gerar-movimentacao",
                () -> {
                    // The background work checks continuity again and reloads from the service
                    // instead of using the on-screen rows, so the file reflects the stored data at
                    // the moment it is written; validarResultado turns an error in the result into
                    // an exception.
                    service.validarContinuidade(periodo);
                    MovimentacaoLorlanexResult atualizado = service.carregar(periodo);
                    validarResultado(atualizado);
                    String xml = gerarXml(periodo, atualizado);
                    Path arquivo = PacoteXmlLorlanex.gravarZip(destino, xml);
                    return new ArquivoGerado(arquivo, atualizado);
                },
                gerado -> {
                    // The table is refreshed with the result the file was built from, so what is
                    // shown matches what was written.
                    atualizarMovimentacaoNaTela(gerado.movimentacao(), periodo);
                    definirOcupado(false);
                    Alerta.mostrarInfo(stage, "Arquivo criado com sucesso:\n" + gerado.arquivo());
                },
                erro -> {
                    definirOcupado(false);
                    Alerta.mostrarAlerta(stage, "Não foi possível gerar a movimentação:\n"
                            + LorlanexTaskRunner.mensagemSegura(erro));
                });
    }

    /**
     * Uses the same loaded-state and empty-period checks as gerarArquivo, then an explicit
     * confirmation before any work starts.
     */
    private void enviar() {
        PeriodoLorlanex periodo = validarEstadoCarregado();
        if (periodo == null || !confirmarMovimentoVazio()) return;
        if (!Alerta.confirmar(stage,
                "Deseja validar e enviar esta movimentação para a Anvisa? "
                        + "O envio será feito uma única vez.")) return;

        definirOcupado(true);
        LorlanexTaskRunner.executar(
                "lorlanex-enviar-movimentacao",
                // As credenciais são carregadas em segundo plano, junto com o envio.
                () -> enviarEmSegundoPlano(periodo, credenciaisService.carregarCredenciaisPadrao()),
                envio -> {
                    atualizarMovimentacaoNaTela(envio.movimentacao(), periodo);
                    definirOcupado(false);
                    exibirResultado(envio);
                },
                erro -> {
                    definirOcupado(false);
                    exibirFalhaEnvio(erro);
                });
    }

    /**
     * Send pipeline: validate, reload and build the XML; zip it and hash it; reserve the hash;
     * validate, reload and rebuild again and compare hashes; transmit; save history. A failure
     * before the reservation returns a local error. A failure after the reservation, before the
     * network call, cancels or marks the reservation. The credentials are closed on every path:
     * explicitly in the first catch, and afterwards by the try-with-resources.
     */
    private EnvioConcluido enviarEmSegundoPlano(PeriodoLorlanex periodo, CredenciaisLorlanex credenciais)
            throws Exception {
        DiagnosticoLorlanex.etapa("movimentacao", "validacao-local", "");
        MovimentacaoLorlanexResult atualizado;
        String xml;
        try {
            service.validarEnvio(periodo);
            atualizado = service.carregar(periodo);
            validarResultado(atualizado);
            // The transmitter CPF comes from the loaded credentials, while gerarArquivo uses the
            // CPF stored in the movement result.
            xml = gerarXml(periodo, atualizado, credenciais.cpfTransmissor());
        } catch (Exception falhaPreparacao) {
            credenciais.close();
            // Wrapped as a local failure, so the user is told that nothing reached Anvisa.
            throw falhaLocal("validacao-e-geracao-do-xml", "", falhaPreparacao);
        }

        FarmaceuticoLorlanexDados transmissor = credenciais.responsavelTecnico();
        DiagnosticoLorlanex.etapa("movimentacao", "xml-validado", "");
        // Both the credentials and the temporary package are closed when this block exits, whether
        // by return or by exception.
        try (CredenciaisLorlanex credenciaisRecurso = credenciais;
                PacoteXmlLorlanex pacote = PacoteXmlLorlanex.temporario(xml)) {
            String payloadHash;
            try {
                // The hash of the ZIP bytes together with the CNPJ identifies this exact payload;
                // it is the reservation key and tags every later diagnostic step.
                payloadHash = new PacoteLorlanex(
                                Files.readAllBytes(pacote.arquivoZip()), atualizado.getCnpj())
                        .hashIdentificacao();
            } catch (Exception falhaPacote) {
                throw falhaLocal("compactacao-e-hash", "", falhaPacote);
            }
            DiagnosticoLorlanex.etapa("movimentacao", "pacote-pronto", payloadHash);

            // A false result means this hash already has a registered attempt, so the same content
            // is not sent twice. This exception is outside the inner try, so the existing
            // reservation is left untouched.
            if (!service.reservarEnvio(payloadHash, periodo, transmissor)) {
                throw new IllegalStateException(
                        "Esta mesma movimentação já possui uma tentativa registrada. "
                                + "Consulte o Histórico LORLANEX antes de qualquer novo envio.");
            }
            DiagnosticoLorlanex.etapa("movimentacao", "reserva-gravada", payloadHash);
            MovimentacaoLorlanexResult fechada;
            try {
                // After reserving, the period is validated and loaded again and the XML rebuilt. A
                // different hash means the data changed after the package was built, so the
                // attempt stops before any network call. Any failure in this block releases or
                // marks the reservation through atualizarReservaAposFalha.
                service.validarEnvio(periodo);
                fechada = service.carregar(periodo);
                validarResultado(fechada);
                try (PacoteXmlLorlanex conferencia =
                             PacoteXmlLorlanex.temporario(gerarXml(periodo, fechada, credenciais.cpfTransmissor()))) {
                    String hashConferencia = new PacoteLorlanex(
                                    Files.readAllBytes(conferencia.arquivoZip()), fechada.getCnpj())
                            .hashIdentificacao();
                    if (!payloadHash.equals(hashConferencia)) {
                        throw new IllegalStateException(
                                "A movimentação mudou durante o fechamento do período. A tentativa foi cancelada "
                                        + "antes do envio; atualize e gere novamente.");
                    }
                }
            } catch (Exception falhaAntesDoPost) {
                atualizarReservaAposFalha(payloadHash, falhaAntesDoPost);
                throw falhaLocal("conferencia-final", payloadHash, falhaAntesDoPost);
            }

            ResultadoOperacaoLorlanex resultado;
            try {
                DiagnosticoLorlanex.etapa("movimentacao", "iniciando-soap", payloadHash);
                // The package sent is the one built first, whose hash the check above just matched
                // against freshly loaded data.
                resultado = transmissao.enviar(pacote.arquivoZip(), atualizado.getCnpj(), credenciais);
            } catch (Exception falhaEnvio) {
                // The exception is rethrown unwrapped, because it may come from after transmission
                // began and must keep the information on whether Anvisa might have received it.
                atualizarReservaAposFalha(payloadHash, falhaEnvio);
                throw falhaEnvio;
            }
            DiagnosticoLorlanex.etapa("movimentacao", "resposta-interpretada", payloadHash);
            String falhaHistorico = "";
            try {
                // A failure saving history does not undo or fail the send; its message travels in
                // EnvioConcluido, and exibirResultado adds a warning not to resend.
                service.salvarHistorico(resultado, periodo, transmissor);
            } catch (Exception e) {
                falhaHistorico = LorlanexTaskRunner.mensagemSegura(e);
            }
            // The result loaded after the reservation is returned, and it becomes the table
            // content on the FX side.
            return new EnvioConcluido(resultado, falhaHistorico, fechada);
        }
    }

    /**
     * Records the failed step in the diagnostics and builds a FalhaTecnicaLorlanex of category
     * REQUISICAO_INVALIDA with the false flag. A blank or null hash leaves the hash sentence out;
     * for example, etapa "compactacao-e-hash" with hash "" gives a message that names only the
     * step and the technical detail.
     */
    private FalhaTecnicaLorlanex falhaLocal(String etapa, String payloadHash, Exception causa) {
        DiagnosticoLorlanex.falha("movimentacao", etapa, payloadHash, false, causa);
        String hash = payloadHash == null || payloadHash.isBlank()
                ? "" : " Hash do pacote: " + payloadHash + ".";
        return new FalhaTecnicaLorlanex(
                CategoriaFalhaLorlanex.REQUISICAO_INVALIDA,
                "Falha local na etapa " + etapa + ". Nada foi enviado à Anvisa." + hash
                        + " Detalhe técnico: " + DiagnosticoLorlanex.detalheTecnico(causa),
                false,
                causa);
    }

    /**
     * Used when writing the ZIP file, with the CPF that the movement result carries.
     */
    private String gerarXml(PeriodoLorlanex periodo, MovimentacaoLorlanexResult movimentacao)
            throws Exception {
        return gerarXml(periodo, movimentacao, movimentacao.getCpf());
    }

    private String gerarXml(
            PeriodoLorlanex periodo,
            MovimentacaoLorlanexResult movimentacao,
            String cpfTransmissor) throws Exception {
        // The complementary sales and invoice data are loaded for exactly the rows in the result
        // and passed to the XML generator with the period and CPF.
        MovimentacaoLorlanexService.DadosComplementares dados =
                service.carregarDadosComplementares(movimentacao.getLista());
        return xmlService.gerar(
                movimentacao, periodo, dados.vendas(), dados.notas(), cpfTransmissor);
    }

    /**
     * If the root cause is a FalhaTecnicaLorlanex that may have been received, the reservation is
     * marked indeterminate instead of cancelled, so the same payload is not freed for a blind
     * resend. Any other failure cancels it. A failure while updating the reservation is attached
     * as suppressed, so the original error is still the one reported.
     */
    private void atualizarReservaAposFalha(String payloadHash, Exception falhaEnvio) {
        try {
            Throwable causa = LorlanexTaskRunner.causaRaiz(falhaEnvio);
            if (causa instanceof FalhaTecnicaLorlanex falha
                    && falha.envioPossivelmenteRecebido()) {
                service.marcarReservaIndeterminada(payloadHash,
                        "Falha ambígua após o início da transmissão. Não reenviar automaticamente. "
                                + "Detalhe técnico: "
                                + DiagnosticoLorlanex.detalheParaHistorico(falhaEnvio));
            } else {
                service.cancelarReserva(payloadHash);
            }
        } catch (Exception falhaHistorico) {
            falhaEnvio.addSuppressed(falhaHistorico);
        }
    }

    /**
     * Lets the background tasks stop on an error message inside a result by turning it into an
     * exception for their error callback.
     */
    private void validarResultado(MovimentacaoLorlanexResult resultado) {
        if (temErro(resultado)) throw new IllegalArgumentException(resultado.getErroMensagem());
    }

    private void exportarExcel() {
        exportar("Exportar movimentação para Excel", "Planilha Excel (*.xlsx)", "*.xlsx", ".xlsx", true);
    }

    private void exportarPdf() {
        exportar("Exportar movimentação para PDF", "Documento PDF (*.pdf)", "*.pdf", ".pdf", false);
    }

    /**
     * Exports only the rows that pass the current filter. List.copyOf takes an unmodifiable
     * snapshot on the FX thread before the task starts, so later filter changes do not affect the
     * file. The excel flag picks both the task name and the export method.
     */
    private void exportar(
            String titulo,
            String descricao,
            String filtro,
            String extensao,
            boolean excel) {
        // Needs a finished load; a busy screen or one with nothing loaded gets the same message.
        if (ocupado || movimentacaoAtual == null) {
            Alerta.mostrarAlerta(stage, "Atualize a movimentação antes de exportar.");
            return;
        }
        List<MovimentacaoLorlanexObj> visiveis = List.copyOf(filtrados);
        if (visiveis.isEmpty()) {
            Alerta.mostrarAlerta(stage, "Não há linhas visíveis para exportar.");
            return;
        }
        FileChooser chooser = chooser(titulo, descricao, filtro);
        chooser.setInitialFileName("movimentacao-lorlanex" + extensao);
        File selecionado = chooser.showSaveDialog(stage);
        if (selecionado == null) return;
        Path destino = garantirExtensao(selecionado.toPath(), extensao);

        definirOcupado(true);
        LorlanexTaskRunner.executar(
                excel ? "lorlanex-exportar-xlsx" : "lorlanex-exportar-pdf",
                () -> excel
                        ? exportService.exportarXlsx(destino, visiveis)
                        : exportService.exportarPdf(destino, visiveis),
                arquivo -> {
                    definirOcupado(false);
                    Alerta.mostrarInfo(stage, "Exportação concluída:\n" + arquivo);
                },
                erro -> {
                    definirOcupado(false);
                    Alerta.mostrarAlerta(stage, "Não foi possível exportar:\n"
                            + LorlanexTaskRunner.mensagemSegura(erro));
                });
    }

    /**
     * The offered fields depend on the row. For type "Insumo" the last label is "Código DCB"
     * instead of "Registro MS", and both map to REGISTRO_MS. A status containing PERDA or VENC,
     * compared in upper case, adds the loss-motive field. For example, status "SAIDA MEDIC.VENC."
     * contains VENC, so five choices are offered.
     */
    private void escolherCorrecao() {
        MovimentacaoLorlanexObj item = tabela.getSelectionModel().getSelectedItem();
        if (item == null || ocupado) return;
        List<String> campos = new ArrayList<>(List.of(
                "Quantidade",
                "Unidade comercial",
                "Lote",
                "Insumo".equalsIgnoreCase(item.getTipo()) ? "Código DCB" : "Registro MS"));
        // A null status becomes empty, so the loss field is not offered and nothing throws.
        String status = item.getStatus() == null ? "" : item.getStatus().toUpperCase(Locale.ROOT);
        if (status.contains("PERDA") || status.contains("VENC")) {
            campos.add("Motivo da perda (1 a 10)");
        }
        ChoiceDialog<String> dialogo = new ChoiceDialog<>(campos.get(0), campos);
        dialogo.setTitle("Corrigir movimentação LORLANEX");
        dialogo.setHeaderText(item.getProduto());
        dialogo.setContentText("Campo a corrigir:");
        if (stage != null) dialogo.initOwner(stage);
        JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(dialogo, stage);
        Optional<String> escolha = dialogo.showAndWait();
        if (escolha.isEmpty()) return;

        CampoCorrecaoLorlanex campo = switch (escolha.get()) {
            case "Quantidade" -> CampoCorrecaoLorlanex.QUANTIDADE;
            case "Unidade comercial" -> CampoCorrecaoLorlanex.UNIDADE_COMERCIAL;
            case "Lote" -> CampoCorrecaoLorlanex.LOTE;
            case "Registro MS" -> CampoCorrecaoLorlanex.REGISTRO_MS;
            case "Código DCB" -> CampoCorrecaoLorlanex.REGISTRO_MS;
            case "Motivo da perda (1 a 10)" -> CampoCorrecaoLorlanex.MOTIVO_PERDA;
            // Reached only if a label in the choice list has no case here, so the labels above
            // must match these cases exactly.
            default -> throw new IllegalStateException("Campo de correção inesperado");
        };
        // The current value pre-fills the prompt; toPlainString avoids scientific notation, so a
        // quantity stored as 1E+1 appears as "10".
        String atual = switch (campo) {
            case QUANTIDADE -> item.getQuantidade() == null ? "" : item.getQuantidade().toPlainString();
            case UNIDADE_COMERCIAL -> item.getUnidadeComercial();
            case LOTE -> item.getLote();
            case REGISTRO_MS -> item.getCodigoProduto();
            case MOTIVO_PERDA -> item.getMotivoPerda() == null ? "" : item.getMotivoPerda().toString();
        };
        // pedirTextoObrigatorio returns null when the user cancels, and each null return stops the
        // correction with nothing saved.
        String valor = Alerta.pedirTextoObrigatorio(
                stage,
                "Correção LORLANEX",
                "Informe o novo valor:",
                atual == null ? "" : atual);
        if (valor == null) return;
        String motivo = Alerta.pedirTextoObrigatorio(
                stage,
                "Motivo da correção LORLANEX",
                "Descreva por que o dado original precisa ser corrigido:",
                "");
        if (motivo == null) return;

        atualizarCorrecao(item, campo, valor, motivo);
    }

    /**
     * On success no busy reset happens here, because carregar runs next and its own callbacks
     * clear the busy state; only the error path clears it directly.
     */
    private void atualizarCorrecao(
            MovimentacaoLorlanexObj item,
            CampoCorrecaoLorlanex campo,
            String valor,
            String motivo) {
        definirOcupado(true);
        LorlanexTaskRunner.executar(
                "lorlanex-corrigir-movimentacao",
                () -> {
                    service.atualizarCorrecaoCampo(item, campo, valor, motivo);
                    return null;
                },
                ignorado -> carregar(),
                erro -> {
                    definirOcupado(false);
                    Alerta.mostrarAlerta(
                            stage, "Correção não salva:\n" + LorlanexTaskRunner.mensagemSegura(erro));
                });
    }

    /**
     * Hiding only keeps the row out of the file sent to Anvisa; the user must confirm and give a
     * reason before the service records it.
     */
    private void ocultarRegistro() {
        MovimentacaoLorlanexObj item = tabela.getSelectionModel().getSelectedItem();
        if (item == null || ocupado) return;
        if (!Alerta.confirmar(stage,
                "Deseja ocultar este registro da movimentação LORLANEX?\n\n"
                        + "Ele não será incluído no arquivo enviado à Anvisa. "
                        + "A venda, a entrada e o estoque original não serão apagados.")) {
            return;
        }
        String motivo = Alerta.pedirTextoObrigatorio(
                stage,
                "Ocultar registro LORLANEX",
                "Informe por que este movimento não deve ser enviado à Anvisa:",
                "");
        if (motivo == null) return;

        definirOcupado(true);
        LorlanexTaskRunner.executar(
                "lorlanex-ocultar-movimentacao",
                () -> {
                    service.ocultarMovimentacao(item, motivo);
                    return null;
                },
                ignorado -> carregar(),
                erro -> {
                    definirOcupado(false);
                    Alerta.mostrarAlerta(
                            stage, "Registro não ocultado:\n" + LorlanexTaskRunner.mensagemSegura(erro));
                });
    }

    /**
     * The selection and podeDesocultar are checked again here because the menu state was computed
     * when it opened and may no longer hold.
     */
    private void desocultarRegistro() {
        HistoricoMovimentacaoLorlanex historico =
                tabelaHistorico.getSelectionModel().getSelectedItem();
        if (historico == null || ocupado || !historico.podeDesocultar()) return;
        if (!Alerta.confirmar(stage,
                "Deseja reverter a ocultação deste registro e devolvê-lo à movimentação LORLANEX?\n\n"
                        + "A operação será bloqueada se o período já tiver sido reservado ou enviado à Anvisa.")) {
            return;
        }
        String motivo = Alerta.pedirTextoObrigatorio(
                stage,
                "Reverter ocultação do registro LORLANEX",
                "Informe por que este movimento deve voltar para o envio:",
                "");
        if (motivo == null) return;

        definirOcupado(true);
        LorlanexTaskRunner.executar(
                "lorlanex-desocultar-movimentacao",
                () -> {
                    service.desocultarMovimentacao(historico, motivo);
                    return null;
                },
                ignorado -> {
                    // The movement tab is selected before the reload, so the restored row appears
                    // in the table the user is looking at.
                    abasMovimentacao.getSelectionModel().select(abaMovimentacao);
                    carregar();
                },
                erro -> {
                    definirOcupado(false);
                    Alerta.mostrarAlerta(
                            stage, "Ocultação não revertida:\n" + LorlanexTaskRunner.mensagemSegura(erro));
                });
    }

    /**
     * The filter text is trimmed and lower-cased once, then matched as a substring in any of the
     * listed fields. For example, " LT12 " matches a lot "lt12-a". Each status label maps to one
     * exact status code; for example, "Perda por vencimento" keeps only "SAIDA MEDIC.VENC.". Both
     * conditions must hold.
     */
    private void aplicarFiltros() {
        String texto = txFiltro.getText() == null ? "" : txFiltro.getText().trim().toLowerCase(Locale.ROOT);
        String status = cbStatus.getValue();
        filtrados.setPredicate(item ->
                (texto.isBlank()
                        || contem(item.getProduto(), texto)
                        || contem(item.getLote(), texto)
                        || contem(item.getCodigoProduto(), texto)
                        || contem(item.getCodigoBarras(), texto)
                        || contem(item.getPedido(), texto)
                        || contem(item.getPedidoNotaFiscal(), texto)
                        || contem(item.getIdEntrada(), texto)
                        || contem(item.getIdLorlanex(), texto))
                        && (status == null
                        || "Todos".equals(status)
                        || ("Entrada estoque".equals(status) && "ENTRADA ESTOQUE".equals(item.getStatus()))
                        || ("Saída venda".equals(status) && "SAIDA VENDA".equals(item.getStatus()))
                        || ("Perda por vencimento".equals(status)
                        && "SAIDA MEDIC.VENC.".equals(item.getStatus()))));
        // History rows are filtered by text alone; the status combo is disabled while the history
        // tab is shown.
        historicoFiltrado.setPredicate(item ->
                texto.isBlank()
                        || contem(item.getProduto(), texto)
                        || contem(item.getLote(), texto)
                        || contem(item.getReferencia(), texto)
                        || contem(item.getIdEntrada(), texto)
                        || contem(item.getFuncionario(), texto)
                        || contem(item.getAcao(), texto)
                        || contem(item.getMotivo(), texto));
        // With twelve visible items and three pending adjustments the label reads "12 itens | 3
        // ajustes LORLANEX pendentes"; zero adjustments adds nothing.
        int ajustesPendentes = movimentacaoAtual == null
                ? 0 : movimentacaoAtual.getQuantidadeAjustesLorlanexPendentes();
        String complemento = ajustesPendentes == 0
                ? "" : " | " + ajustesPendentes + " ajustes LORLANEX pendentes";
        boolean exibindoHistorico = abasMovimentacao != null
                && abasMovimentacao.getSelectionModel().getSelectedItem() == abaHistorico;
        nCadastro.setText(exibindoHistorico
                ? historicoFiltrado.size() + " alterações"
                : filtrados.size() + " itens" + complemento);
        // Export buttons depend on whether the filtered list is empty, so they are refreshed after
        // each change to the predicate.
        atualizarAcoes();
    }

    /**
     * This overload reconciles the rows on the calling thread; the load path instead passes rows
     * already reconciled in the background.
     */
    private void atualizarMovimentacaoNaTela(MovimentacaoLorlanexResult resultado, PeriodoLorlanex periodo) {
        atualizarMovimentacaoNaTela(
                resultado,
                periodo,
                xmlService.reconciliarParaTransmissao(resultado.getLista(), periodo));
    }

    private void atualizarMovimentacaoNaTela(
            MovimentacaoLorlanexResult resultado,
            PeriodoLorlanex periodo,
            List<MovimentacaoLorlanexObj> reconciliados) {
        // Both fields are set together before aplicarFiltros runs, so atualizarAcoes compares the
        // new result with the period it belongs to.
        movimentacaoAtual = resultado;
        periodoCarregado = periodo;
        itens.setAll(reconciliados);
        aplicarFiltros();
    }

    /**
     * Expects texto already lower-cased by aplicarFiltros; a null field never matches.
     */
    private boolean contem(String valor, String texto) {
        return valor != null && valor.toLowerCase(Locale.ROOT).contains(texto);
    }

    /**
     * Both pickers must have a value; the period is then checked by validarAte against today's
     * date from DataLorlanex.
     */
    private PeriodoLorlanex periodoSelecionado() {
        if (dtInicial.getValue() == null || dtFinal.getValue() == null) {
            throw new IllegalArgumentException("Informe as datas inicial e final.");
        }
        PeriodoLorlanex periodo = new PeriodoLorlanex(dtInicial.getValue(), dtFinal.getValue());
        periodo.validarAte(DataLorlanex.hoje());
        return periodo;
    }

    /**
     * Returns null after showing the reason, so callers only need a null check. A mismatch means
     * the user changed the dates and the automatic reload has not finished.
     */
    private PeriodoLorlanex validarEstadoCarregado() {
        try {
            PeriodoLorlanex selecionado = periodoSelecionado();
            if (movimentacaoAtual == null || periodoCarregado == null) {
                throw new IllegalArgumentException("Aguarde o carregamento automático da movimentação.");
            }
            if (!periodoCarregado.equals(selecionado)) {
                throw new IllegalArgumentException("O período está sendo atualizado automaticamente. Aguarde.");
            }
            if (temErro(movimentacaoAtual)) {
                throw new IllegalArgumentException(movimentacaoAtual.getErroMensagem());
            }
            return selecionado;
        } catch (IllegalArgumentException erro) {
            Alerta.mostrarAlerta(stage, erro.getMessage());
            return null;
        }
    }

    /**
     * A non-empty list returns true at once with no dialog; only an empty period asks for
     * confirmation.
     */
    private boolean confirmarMovimentoVazio() {
        return !itens.isEmpty() || Alerta.confirmar(stage,
                "O período não possui movimentações. Deseja gerar a declaração de período sem movimento?");
    }

    /**
     * Buttons are refreshed even for programmatic changes. A reload is skipped when the same
     * period is already loaded, and an incomplete or invalid period is ignored until the user
     * finishes editing.
     */
    private void aoAlterarPeriodo() {
        atualizarAcoes();
        if (alterandoPeriodoProgramaticamente) return;
        try {
            PeriodoLorlanex selecionado = periodoSelecionado();
            if (movimentacaoAtual != null && selecionado.equals(periodoCarregado)) return;
            carregar();
        } catch (IllegalArgumentException ignorado) {
            // O usuário ainda está editando o período.
        }
    }

    /**
     * The finally block clears the flag even if writing a picker throws, so later user edits still
     * trigger loads.
     */
    private void definirPeriodo(PeriodoLorlanex periodo) {
        alterandoPeriodoProgramaticamente = true;
        try {
            dtInicial.setValue(periodo.inicio());
            dtFinal.setValue(periodo.fim());
        } finally {
            alterandoPeriodoProgramaticamente = false;
        }
    }

    /**
     * RECEBIDO and PROCESSANDO are reported as received but not yet accepted, ACEITO as accepted,
     * and RECUSADO as refused. Any other state is treated as indeterminate with a warning not to
     * resend. A non-blank history failure is appended to every message.
     */
    private void exibirResultado(EnvioConcluido envio) {
        ResultadoTransmissao resultado = envio.operacao().resultado();
        String complemento = envio.falhaHistorico().isBlank() ? ""
                : "\n\nA transmissão ocorreu, mas o histórico local não foi salvo. "
                + "NÃO reenvie; reconcilie pelo portal da Anvisa. Detalhe: "
                + envio.falhaHistorico();

        if (resultado.estado() == EstadoTransmissao.RECEBIDO
                || resultado.estado() == EstadoTransmissao.PROCESSANDO) {
            Alerta.mostrarInfo(stage,
                    "Arquivo recebido pela Anvisa. Isso ainda não significa aceite.\n"
                    + resultado.mensagem() + complemento);
        } else if (resultado.estado() == EstadoTransmissao.ACEITO) {
            Alerta.mostrarInfo(stage,
                    "Movimentação aceita pela Anvisa.\n" + resultado.mensagem() + complemento);
        } else if (resultado.estado() == EstadoTransmissao.RECUSADO) {
            Alerta.mostrarAlerta(stage,
                    "Movimentação recusada pela Anvisa:\n"
                    + resultado.mensagem() + complemento);
        } else {
            Alerta.mostrarAlerta(stage,
                    "A resposta da Anvisa foi indeterminada. Não reenvie automaticamente; "
                    + "consulte o histórico antes de tentar novamente.\n" + resultado.mensagem()
                    + complemento);
        }
    }

    /**
     * The possibly-received check must come first, because it is a narrower case of
     * FalhaTecnicaLorlanex and needs the warning not to resend.
     */
    private void exibirFalhaEnvio(Throwable erro) {
        Throwable causa = LorlanexTaskRunner.causaRaiz(erro);
        if (causa instanceof FalhaTecnicaLorlanex falha && falha.envioPossivelmenteRecebido()) {
            Alerta.mostrarAlerta(
                    stage,
                    falha.getMessage()
                            + "\nO recebimento é incerto. Não reenvie antes de conferir o portal/histórico.");
            return;
        }
        if (causa instanceof FalhaTecnicaLorlanex falha) {
            Alerta.mostrarAlerta(stage, falha.getMessage());
            return;
        }
        Alerta.mostrarAlerta(
                stage, "Falha ao enviar movimentação:\n" + LorlanexTaskRunner.mensagemSegura(causa));
    }

    /**
     * Disables the tables, filters and pickers while busy; the action buttons are handled in
     * atualizarAcoes, which this calls at the end.
     */
    private void definirOcupado(boolean valor) {
        ocupado = valor;
        progresso.setVisible(valor);
        progresso.setManaged(valor);
        tabela.setDisable(valor);
        tabelaHistorico.setDisable(valor);
        txFiltro.setDisable(valor);
        cbStatus.setDisable(valor);
        dtInicial.setDisable(valor);
        dtFinal.setDisable(valor);
        atualizarAcoes();
    }

    /**
     * Export needs only a finished load and at least one visible row. Generate and send also need
     * the loaded period to equal the selected one and the result to be free of errors. For
     * example, after the user edits dtFinal, atual becomes false and only generate and send are
     * disabled. The history tab disables all four buttons.
     */
    private void atualizarAcoes() {
        boolean carregado = movimentacaoAtual != null && periodoCarregado != null;
        boolean atual = false;
        try {
            atual = carregado && periodoCarregado.equals(periodoSelecionado());
        } catch (RuntimeException ignorado) {
            // O botão permanece bloqueado enquanto o período é editado.
        }
        boolean erro = temErro(movimentacaoAtual);
        boolean historico = abasMovimentacao != null
                && abasMovimentacao.getSelectionModel().getSelectedItem() == abaHistorico;
        cbStatus.setDisable(ocupado || historico);
        btGerarExcel.setDisable(ocupado || historico || !carregado || filtrados.isEmpty());
        btGerarPDF.setDisable(ocupado || historico || !carregado || filtrados.isEmpty());
        jButton1.setDisable(ocupado || historico || !atual || erro);
        btEnviar.setDisable(ocupado || historico || !atual || erro);
    }

    /**
     * A null result counts as having no error, so callers check for a loaded result separately.
     */
    private boolean temErro(MovimentacaoLorlanexResult resultado) {
        return resultado != null
                && resultado.getErroMensagem() != null
                && !resultado.getErroMensagem().isBlank();
    }

    /**
     * The dialog starts in the Desktop folder under user.home when that folder exists, and in
     * user.home otherwise.
     */
    private FileChooser chooser(String titulo, String descricao, String filtro) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(titulo);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(descricao, filtro));
        File desktop = new File(System.getProperty("user.home"), "Desktop");
        chooser.setInitialDirectory(desktop.isDirectory() ? desktop : new File(System.getProperty("user.home")));
        return chooser;
    }

    /**
     * The check ignores case, so "dados.ZIP" is kept as it is, while "dados" becomes "dados.zip"
     * in the same folder.
     */
    private Path garantirExtensao(Path caminho, String extensao) {
        return caminho.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(extensao)
                ? caminho : caminho.resolveSibling(caminho.getFileName() + extensao);
    }

    /**
     * Carries the written path and the result it was built from back to the FX callback.
     */
    private record ArquivoGerado(Path arquivo, MovimentacaoLorlanexResult movimentacao) {
    }

    /**
     * Carries the result of one load to the FX callback; an empty erroHistorico means the history
     * loaded, and a non-empty one comes with an empty history list.
     */
    private record DadosTela(
            MovimentacaoLorlanexResult movimentacao,
            List<MovimentacaoLorlanexObj> reconciliados,
            List<HistoricoMovimentacaoLorlanex> historico,
            String erroHistorico) {
    }

    /**
     * Carries the transmission outcome, the history-save failure message (empty if none) and the
     * result loaded after the reservation.
     */
    private record EnvioConcluido(
            ResultadoOperacaoLorlanex operacao,
            String falhaHistorico,
            MovimentacaoLorlanexResult movimentacao) {
    }
}
