/*
 * Backs the lot and expiry panel: it loads lot rows from a pluggable query on a daemon thread,
 * keeps them in one observable list, and shows them through a filtered and sorted view bound to
 * the table. Text, category, supplier, situation and expiry-period filters rebuild the predicate
 * whenever any of them changes. The summary cards are counted over the same rows without the
 * situation filter, and the cards themselves switch that filter. The current filtered and sorted
 * rows can be exported to PDF or .xls, and an inconsistent row can be opened for review, which can
 * then reload the panel. The shared reference date `hoje` drives the situation checks, row styling
 * and summary alike.
 */
package relatorio.lotesvalidade.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.metodos.PDF;
import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaAuxiliar;

import consultas.execucao.ConsultasLocais;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeSet;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;

import relatorio.consulta.ConsultaLotesValidades;
import relatorio.lotesvalidade.model.RelatorioLoteAnaliseObjeto;
import relatorio.lotesvalidade.model.ResumoLoteValidade;
import relatorio.lotesvalidade.model.SituacaoLoteValidade;
import relatorio.lotesvalidade.service.RelatorioLoteAnaliseService;

/**
 * Controller do painel de lote e validade.
 */
public class LotesValidadesController {

    /**
     * Sentinel entries placed first in the category and supplier combos; `correspondeCombo` treats
     * the selection of either as matching every item.
     */
    private static final String TODAS_CATEGORIAS = "Todas as categorias";
    private static final String TODOS_FORNECEDORES = "Todos os fornecedores";
    private static final DateTimeFormatter DATA_VIEW = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    @FXML private BorderPane raizLoteValidade;
    @FXML private TableView<RelatorioLoteAnaliseObjeto> tabela;
    @FXML private DatePicker data1;
    @FXML private DatePicker data2;
    @FXML private ComboBox<String> cbCategoria;
    @FXML private ComboBox<String> cbFornecedor;
    @FXML private ComboBox<SituacaoLoteValidade> cbSituacao;
    @FXML private TextField txProd;
    @FXML private Button btAtualizar;
    @FXML private Button btExcel;
    @FXML private Button btPdf;
    @FXML private Button btRevisar;
    @FXML private Button cardVencidos;
    @FXML private Button cardAte7;
    @FXML private Button cardAte30;
    @FXML private Button cardAte60;
    @FXML private Button cardAte90;
    @FXML private Button cardInconsistencias;
    @FXML private Label lblVencidos;
    @FXML private Label lblAte7;
    @FXML private Label lblAte30;
    @FXML private Label lblAte60;
    @FXML private Label lblAte90;
    @FXML private Label lblInconsistencias;
    @FXML private Label lblQuantidade;
    @FXML private Label lblAtualizacao;
    @FXML private Label lblStatus;
    @FXML private ProgressIndicator progresso;

    /**
     * Decides expiry bands, situation matches and the summary counts, always against the reference
     * date passed in.
     */
    private final RelatorioLoteAnaliseService service;
    /**
     * Turns a reference date into the list of rows to show; it is applied off the FX thread by
     * `carregarPainel`.
     */
    private final Function<LocalDate, List<RelatorioLoteAnaliseObjeto>> consultar;
    /**
     * Holds every loaded row; it is only replaced as a whole on load or cleared on failure, while
     * the table shows the derived `ordenado` view.
     */
    private final ObservableList<RelatorioLoteAnaliseObjeto> itens = FXCollections.observableArrayList();
    private FilteredList<RelatorioLoteAnaliseObjeto> filtrado;
    private SortedList<RelatorioLoteAnaliseObjeto> ordenado;
    /**
     * Reference date shared by the filters, row styling and summary; it is reset to the current
     * day at the start of each load, so a panel left open past midnight keeps the old day until
     * the next refresh.
     */
    private LocalDate hoje = LocalDate.now();
    private Stage stage;
    /**
     * True while a load runs; the export and review buttons stay disabled while it is set.
     */
    private boolean ocupado;
    /**
     * Product id that, when set, replaces the free-text filter with an exact id match; a text edit
     * clears it.
     */
    private Integer idProdutoFoco;

    /**
     * The public constructor uses a default service; the package-private ones below let the
     * service and the query function be supplied directly.
     */
    public LotesValidadesController() {
        this(new RelatorioLoteAnaliseService());
    }

    LotesValidadesController(RelatorioLoteAnaliseService service) {
        // The default query asks `ConsultasLocais` for the lot-and-validity query under its key,
        // with parameters built from the given day, and returns that result's item list.
        this(service, dia -> ConsultasLocais.exigir(ConsultaLotesValidades.CHAVE, new ConsultaLotesValidades.Parametros(dia)).itens());
    }

    LotesValidadesController(RelatorioLoteAnaliseService service, Function<LocalDate, List<RelatorioLoteAnaliseObjeto>> consultar) {
        this.service = Objects.requireNonNull(service);
        this.consultar = Objects.requireNonNull(consultar);
    }

    @FXML
    private void initialize() {
        // The steps run in this order on purpose. Filter defaults are set before
        // `configurarFiltro` adds its listeners, so they trigger no refiltering yet. `filtrado`
        // exists before any listener or `setOcupado` reads it. The load comes last.
        BotoesTemaInvertido.instalar(raizLoteValidade);
        instalarResponsivoComoTelaPrincipal();
        inicializarTabela();
        inicializarFiltros();
        configurarFiltro();
        configurarAcoes();
        carregarPainel();
    }

    private Scene cenaEscalaLoteValidade;
    /**
     * A single listener instance is kept so the exact same object can be removed from an old
     * scene's width and height properties.
     */
    private final ChangeListener<Number> listenerDimensoesEscalaLoteValidade =
            (obs, anterior, atual) -> atualizarEscalaTelaPrincipalLoteValidade();

    private void instalarResponsivoComoTelaPrincipal() {
        if (raizLoteValidade == null) {
            return;
        }

        // Follows the root into any new scene; the direct call below covers the case where the
        // root is already inside one.
        raizLoteValidade.sceneProperty().addListener((obs, anterior, atual) ->
                conectarCenaEscalaLoteValidade(atual));

        conectarCenaEscalaLoteValidade(raizLoteValidade.getScene());
        AlraResponsivo.instalar(raizLoteValidade);
    }

    private void conectarCenaEscalaLoteValidade(Scene novaCena) {
        // Re-attaching to the same scene would register the size listener twice, so it returns
        // early.
        if (cenaEscalaLoteValidade == novaCena) {
            return;
        }

        // Detaches from the previous scene so that scene's resizes no longer rescale this root.
        if (cenaEscalaLoteValidade != null) {
            cenaEscalaLoteValidade.widthProperty().removeListener(listenerDimensoesEscalaLoteValidade);
            cenaEscalaLoteValidade.heightProperty().removeListener(listenerDimensoesEscalaLoteValidade);
        }

        cenaEscalaLoteValidade = novaCena;

        if (cenaEscalaLoteValidade != null) {
            cenaEscalaLoteValidade.widthProperty().addListener(listenerDimensoesEscalaLoteValidade);
            cenaEscalaLoteValidade.heightProperty().addListener(listenerDimensoesEscalaLoteValidade);
            // Applies the scale now and again once the FX thread has processed pending events, so
            // the scale also reflects a scene size that changes during that first pass.
            atualizarEscalaTelaPrincipalLoteValidade();
            Platform.runLater(this::atualizarEscalaTelaPrincipalLoteValidade);
        }
    }

    private void atualizarEscalaTelaPrincipalLoteValidade() {
        if (raizLoteValidade == null) {
            return;
        }

        if (cenaEscalaLoteValidade == null) {
            return;
        }

        AlraRem.definirEscalaForcada(
                raizLoteValidade,
                escalaResponsivaLoteValidade(
                        cenaEscalaLoteValidade.getWidth(),
                        cenaEscalaLoteValidade.getHeight()));
    }

    /**
     * Package-visible static hook for the scale rule, delegating to `AlraRem.escalaTelaPrincipal`
     * with the scene width and height.
     */
    static double escalaResponsivaLoteValidade(double largura, double altura) {
        return AlraRem.escalaTelaPrincipal(largura, altura);
    }

    /**
     * Columns are rebuilt from code, clearing any declared in FXML. The property names are
     * resolved by `PropertyValueFactory` through the matching getters, for example "codigoBarra"
     * through `getCodigoBarra`.
     */
    private void inicializarTabela() {
        tabela.getColumns().clear();
        tabela.getColumns().addAll(
                coluna("Situação", "situacao", 165), coluna("Cód. barras", "codigoBarra", 115),
                coluna("Produto", "grupoProduto", 260), coluna("Lote", "lote", 105),
                colunaDecimal("Saldo lote", "quant", 95), colunaData("Fabricação", "fabricacao", 100),
                colunaData("Validade", "validade", 100), colunaDecimal("Estoque geral", "estoqueGlobal", 105),
                colunaDecimal("Total lotes ativos", "totalLotesAtivos", 120), coluna("Fornecedor", "fornecedor", 170),
                coluna("Nota fiscal", "notaFiscal", 100), coluna("Diagnóstico", "detalhes", 340));
        tabela.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        tabela.setPlaceholder(new Label("Nenhum lote encontrado para os filtros."));
        // Rows are reused for different items while scrolling, so both style classes are removed
        // on every update before one is chosen again.
        tabela.setRowFactory(tv -> new TableRow<>() {
            @Override
            protected void updateItem(RelatorioLoteAnaliseObjeto item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().removeAll("linha-vencida", "linha-inconsistente");
                if (!empty && item != null) {
                    // A non-blank diagnostic takes precedence, so an inconsistent row that is also
                    // expired gets only the inconsistency style.
                    if (item.getDetalhes() != null && !item.getDetalhes().isBlank()) {
                        getStyleClass().add("linha-inconsistente");
                    } else if (service.faixaValidade(item, hoje) == SituacaoLoteValidade.VENCIDO) {
                        getStyleClass().add("linha-vencida");
                    }
                }
            }
        });
        // Selecting a row re-evaluates whether the review button is enabled.
        tabela.getSelectionModel().selectedItemProperty().addListener((obs, antigo, novo) -> atualizarBotaoRevisao());
    }

    /**
     * Generic cell-value type is left to the caller; the decimal and date variants fix it to
     * `BigDecimal` and `LocalDateTime` and attach their formatting.
     */
    private <T> TableColumn<RelatorioLoteAnaliseObjeto, T> coluna(String titulo, String propriedade, double largura) {
        TableColumn<RelatorioLoteAnaliseObjeto, T> coluna = new TableColumn<>(titulo);
        coluna.setCellValueFactory(new PropertyValueFactory<>(propriedade));
        coluna.setPrefWidth(largura);
        return coluna;
    }

    private TableColumn<RelatorioLoteAnaliseObjeto, BigDecimal> colunaDecimal(String titulo, String propriedade, double largura) {
        TableColumn<RelatorioLoteAnaliseObjeto, BigDecimal> coluna = coluna(titulo, propriedade, largura);
        FormatGeral.formatoColDecimalAte3(coluna);
        return coluna;
    }

    private TableColumn<RelatorioLoteAnaliseObjeto, LocalDateTime> colunaData(String titulo, String propriedade, double largura) {
        TableColumn<RelatorioLoteAnaliseObjeto, LocalDateTime> coluna = coluna(titulo, propriedade, largura);
        FormatGeral.formatoColLocalDateTimeData(coluna);
        return coluna;
    }

    private void inicializarFiltros() {
        data1.setValue(null);
        data1.setPromptText("Sem limite inicial");
        // Default period has no start and ends 90 days after the reference date; for example, a
        // 90-day-out validity is included, while one at 91 days is excluded.
        data2.setValue(hoje.plusDays(90));
        cbSituacao.setItems(FXCollections.observableArrayList(SituacaoLoteValidade.values()));
        cbSituacao.getSelectionModel().select(SituacaoLoteValidade.TODOS);
        cbCategoria.setItems(FXCollections.observableArrayList(TODAS_CATEGORIAS));
        cbFornecedor.setItems(FXCollections.observableArrayList(TODOS_FORNECEDORES));
        cbCategoria.getSelectionModel().selectFirst();
        cbFornecedor.getSelectionModel().selectFirst();
    }

    private void configurarFiltro() {
        // Starts with an accept-all predicate. The sorted view is bound to the table's comparator,
        // so clicking a header reorders only the view and never `itens`.
        filtrado = new FilteredList<>(itens, item -> true);
        ordenado = new SortedList<>(filtrado);
        ordenado.comparatorProperty().bind(tabela.comparatorProperty());
        tabela.setItems(ordenado);
        // Keeps the cards and counters in step with any change to the filtered rows, including
        // reloads that leave the predicate unchanged.
        filtrado.addListener((ListChangeListener<Object>) c -> atualizarResumo());
        txProd.textProperty().addListener((obs, antigo, novo) -> {
            // Typing ends a product focus set by `selecionarProduto`, so the text filter takes
            // over again.
            idProdutoFoco = null;
            aplicarFiltros();
        });
        data1.valueProperty().addListener((obs, antigo, novo) -> aplicarFiltros());
        data2.valueProperty().addListener((obs, antigo, novo) -> aplicarFiltros());
        cbSituacao.valueProperty().addListener((obs, antigo, novo) -> aplicarFiltros());
        cbCategoria.valueProperty().addListener((obs, antigo, novo) -> aplicarFiltros());
        cbFornecedor.valueProperty().addListener((obs, antigo, novo) -> aplicarFiltros());
    }

    private void configurarAcoes() {
        btAtualizar.setOnAction(e -> carregarPainel());
        btExcel.setOnAction(e -> exportarExcel());
        btPdf.setOnAction(e -> exportarPDF());
        btRevisar.setOnAction(e -> abrirRevisao());
        cardVencidos.setOnAction(e -> selecionar(SituacaoLoteValidade.VENCIDO));
        cardAte7.setOnAction(e -> selecionar(SituacaoLoteValidade.ATE_7_DIAS));
        cardAte30.setOnAction(e -> selecionar(SituacaoLoteValidade.DE_8_A_30_DIAS));
        cardAte60.setOnAction(e -> selecionar(SituacaoLoteValidade.DE_31_A_60_DIAS));
        cardAte90.setOnAction(e -> selecionar(SituacaoLoteValidade.DE_61_A_90_DIAS));
        cardInconsistencias.setOnAction(e -> selecionar(SituacaoLoteValidade.INCONSISTENTE));
    }

    private void selecionar(SituacaoLoteValidade situacao) {
        cbSituacao.getSelectionModel().select(situacao);
        // Each card selects its situation, which refilters through the combo listener. Every card
        // except the inconsistency one also clears both dates; each `setValue` fires another
        // refilter, so the period no longer limits the result.
        if (situacao != SituacaoLoteValidade.INCONSISTENTE) {
            data1.setValue(null);
            data2.setValue(null);
        }
    }

    private void carregarPainel() {
        // The refresh button is disabled while a load runs, so this also stops a second load from
        // starting over one in progress.
        if (btAtualizar.isDisabled()) {
            return;
        }
        hoje = LocalDate.now();
        setOcupado(true, "Atualizando dados de lote e validade...");
        // Captured into a local so the background task uses the date fixed at start, even if
        // `hoje` changes later.
        LocalDate referenciaConsulta = hoje;
        Task<List<RelatorioLoteAnaliseObjeto>> tarefa = new Task<>() {
            @Override
            protected List<RelatorioLoteAnaliseObjeto> call() throws Exception {
                return consultar.apply(referenciaConsulta);
            }
        };
        // Task handlers run on the FX thread, so the list and controls are updated here, not in
        // `call()`. Combos are rebuilt from the new rows before refiltering so a selection that no
        // longer exists falls back to "all".
        tarefa.setOnSucceeded(e -> {
            itens.setAll(tarefa.getValue());
            atualizarCombos();
            aplicarFiltros();
            lblAtualizacao.setText("Atualizado em " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")));
            setOcupado(false, "Dados atualizados.");
        });
        tarefa.setOnFailed(e -> {
            // On failure the old rows are dropped and refiltered, so the panel shows empty instead
            // of data from an earlier load.
            itens.clear();
            aplicarFiltros();
            lblAtualizacao.setText("Consulta não disponível");
            setOcupado(false, "Falha ao atualizar os dados.");
            Throwable falha = tarefa.getException();
            Alerta.mostrarAlerta(obterStage(), "Não foi possível carregar lote e validade.\n"
                    + (falha == null ? "Erro desconhecido." : falha.getMessage()));
        });
        Thread thread = new Thread(tarefa, "relatorio-lote-validade");
        // Daemon thread, so an unfinished query does not keep the JVM alive at exit.
        thread.setDaemon(true);
        thread.start();
    }

    private void atualizarCombos() {
        String categoriaAtual = cbCategoria.getValue();
        String fornecedorAtual = cbFornecedor.getValue();
        // Case-insensitive sets merge differently cased names and keep the first spelling met; for
        // example, "Bebidas" and "BEBIDAS" give one entry, "Bebidas", when that spelling comes
        // first. Values are trimmed and blank or null ones skipped.
        TreeSet<String> categorias = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        TreeSet<String> fornecedores = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (RelatorioLoteAnaliseObjeto item : itens) {
            adicionarSePreenchido(categorias, item.getCategoria());
            adicionarSePreenchido(fornecedores, item.getFornecedor());
        }
        // Replacing the combo items can change their value and fire the filter listeners; the
        // previous selection is then restored if it is still listed by exact text, otherwise the
        // "all" entry is picked.
        cbCategoria.setItems(FXCollections.observableArrayList(TODAS_CATEGORIAS));
        cbCategoria.getItems().addAll(categorias);
        cbFornecedor.setItems(FXCollections.observableArrayList(TODOS_FORNECEDORES));
        cbFornecedor.getItems().addAll(fornecedores);
        selecionarSeExiste(cbCategoria, categoriaAtual, TODAS_CATEGORIAS);
        selecionarSeExiste(cbFornecedor, fornecedorAtual, TODOS_FORNECEDORES);
    }

    private void adicionarSePreenchido(TreeSet<String> destino, String valor) {
        if (valor != null && !valor.isBlank()) {
            destino.add(valor.trim());
        }
    }

    private void selecionarSeExiste(ComboBox<String> combo, String valor, String padrao) {
        combo.getSelectionModel().select(valor != null && combo.getItems().contains(valor) ? valor : padrao);
    }

    private void aplicarFiltros() {
        // A fresh method reference forces a re-filter with the current control values. The summary
        // is refreshed directly as well, because the list listener fires only when the filtered
        // rows actually change.
        filtrado.setPredicate(this::correspondeFiltros);
        atualizarResumo();
    }

    private boolean correspondeFiltros(RelatorioLoteAnaliseObjeto item) {
        // An item must pass text, category and supplier, then the situation chosen in the combo,
        // evaluated by the service against `hoje`, and finally the expiry period.
        return correspondeFiltrosBase(item)
                && service.correspondeSituacao(item, cbSituacao.getValue(), hoje)
                && correspondePeriodo(item);
    }

    private boolean correspondeFiltrosBase(RelatorioLoteAnaliseObjeto item) {
        return correspondeTexto(item) && correspondeCombo(item.getCategoria(), cbCategoria.getValue(), TODAS_CATEGORIAS)
                && correspondeCombo(item.getFornecedor(), cbFornecedor.getValue(), TODOS_FORNECEDORES);
    }

    private boolean correspondePeriodo(RelatorioLoteAnaliseObjeto item) {
        // Sem validade, só entra se houver diagnóstico de inconsistência
        if (item.getValidade() == null) {
            return item.getDetalhes() != null && !item.getDetalhes().isBlank();
        }
        LocalDate validade = item.getValidade().toLocalDate();
        // Both bounds are inclusive and either can be open; for example, with only `data2` set, a
        // validity on that exact day passes and one a day later does not. The time part of the
        // validity is ignored.
        return (data1.getValue() == null || !validade.isBefore(data1.getValue()))
                && (data2.getValue() == null || !validade.isAfter(data2.getValue()));
    }

    private boolean correspondeTexto(RelatorioLoteAnaliseObjeto item) {
        // A focused product id overrides the typed text completely.
        if (idProdutoFoco != null) {
            return item.getIdProduto() == idProdutoFoco;
        }
        // Matching is a lower-cased, trimmed substring test over six fields; for example, "  LT-09
        // " becomes "lt-09" and matches lot "LT-090". Blank text matches everything.
        String texto = normalizar(txProd.getText());
        return texto.isBlank() || normalizar(item.getGrupoProduto()).contains(texto)
                || normalizar(item.getCodigoBarra()).contains(texto) || normalizar(item.getFornecedor()).contains(texto)
                || normalizar(item.getLote()).contains(texto) || normalizar(item.getNotaFiscal()).contains(texto)
                || normalizar(item.getDetalhes()).contains(texto);
    }

    public void selecionarProduto(int idProduto) {
        // Zero or a negative id clears the focus instead of filtering by it.
        idProdutoFoco = idProduto > 0 ? idProduto : null;
        // Both checks allow a call before the FXML fields are injected or the filtered list is
        // built; in that case only the focus id is stored and applies once filtering starts.
        if (txProd != null) {
            txProd.setPromptText(idProdutoFoco == null
                    ? "Produto, código de barras, fornecedor, lote ou diagnóstico"
                    : "Produto selecionado no PDV: " + idProdutoFoco);
        }
        if (filtrado != null) {
            aplicarFiltros();
        }
    }

    /**
     * A null selection or the "all" entry matches every item. Any other selection must equal the
     * trimmed item value, ignoring case, as the combo entries are built.
     */
    private boolean correspondeCombo(String valor, String selecionado, String todos) {
        return selecionado == null || todos.equals(selecionado)
                || (valor != null && selecionado.equalsIgnoreCase(valor.trim()));
    }

    private String normalizar(String valor) {
        return valor == null ? "" : valor.toLowerCase(Locale.ROOT).trim();
    }

    private void atualizarResumo() {
        // The card counts use every filter except the situation, so clicking a card does not zero
        // the others; they still follow text, combos and period.
        List<RelatorioLoteAnaliseObjeto> baseResumo = itens.stream()
                .filter(this::correspondeFiltrosBase)
                .filter(this::correspondePeriodo)
                .toList();
        ResumoLoteValidade resumo = service.resumir(baseResumo, hoje);
        lblVencidos.setText(Long.toString(resumo.vencidos()));
        lblAte7.setText(Long.toString(resumo.ate7Dias()));
        lblAte30.setText(Long.toString(resumo.de8A30Dias()));
        lblAte60.setText(Long.toString(resumo.de31A60Dias()));
        lblAte90.setText(Long.toString(resumo.de61A90Dias()));
        lblInconsistencias.setText(Long.toString(resumo.produtosInconsistentes()));
        // A lot is counted once per product-and-lot pair, keyed as "idProduto:idLote", for example
        // "12:345", among filtered rows that have a lot. Products are counted by distinct id, so a
        // product with three lots reads "3 lots in 1 product".
        long lotesFiltrados = filtrado.stream()
                .filter(RelatorioLoteAnaliseObjeto::possuiLote)
                .map(item -> item.getIdProduto() + ":" + item.getIdLote())
                .distinct()
                .count();
        long produtosFiltrados = filtrado.stream()
                .map(RelatorioLoteAnaliseObjeto::getIdProduto)
                .distinct()
                .count();
        lblQuantidade.setText(lotesFiltrados + " lotes em " + produtosFiltrados + " produtos");
        // Exports are allowed only when idle and something is shown.
        btExcel.setDisable(ocupado || filtrado.isEmpty());
        btPdf.setDisable(ocupado || filtrado.isEmpty());
        atualizarBotaoRevisao();
    }

    private void setOcupado(boolean ocupado, String mensagem) {
        this.ocupado = ocupado;
        progresso.setVisible(ocupado);
        // The indicator is also unmanaged while hidden, so it takes no layout space.
        progresso.setManaged(ocupado);
        btAtualizar.setDisable(ocupado);
        btExcel.setDisable(ocupado || filtrado.isEmpty());
        btPdf.setDisable(ocupado || filtrado.isEmpty());
        atualizarBotaoRevisao();
        lblStatus.setText(mensagem);
    }

    private void atualizarBotaoRevisao() {
        if (btRevisar == null) {
            return;
        }
        RelatorioLoteAnaliseObjeto selecionado = tabela.getSelectionModel().getSelectedItem();
        // Review is offered only for a selected row with a non-blank diagnostic, the same rule
        // used for the inconsistency row style.
        boolean inconsistente = selecionado != null && selecionado.getDetalhes() != null
                && !selecionado.getDetalhes().isBlank();
        btRevisar.setDisable(ocupado || !inconsistente);
    }

    private void abrirRevisao() {
        RelatorioLoteAnaliseObjeto selecionado = tabela.getSelectionModel().getSelectedItem();
        if (selecionado == null || selecionado.getDetalhes() == null || selecionado.getDetalhes().isBlank()) {
            Alerta.mostrarAlerta(obterStage(), "Selecione uma linha marcada como inconsistente.");
            return;
        }
        try {
            // The review window is given the selected row and `carregarPainel` as its callback,
            // which lets it reload this panel; any error opening it is shown as an alert instead
            // of being thrown.
            JanelaAuxiliar janela = new JanelaAuxiliar(obterStage());
            janela.showComTamanhoPreferido(
                    "Revisar inconsistência de lote",
                    "/fxml/relatorio/lotesvalidade/revisao.fxml",
                    (RevisaoLoteValidadeController controller) -> controller.setItem(selecionado, this::carregarPainel));
        } catch (Exception e) {
            Alerta.mostrarAlerta(obterStage(), "Não foi possível abrir a revisão.\n" + e.getMessage());
        }
    }

    private Stage obterStage() {
        // Caches the first `Stage` found through the table's scene; before the table is shown it
        // returns null and the dialogs receive that null owner.
        if (stage == null && tabela.getScene() != null && tabela.getScene().getWindow() instanceof Stage janela) {
            stage = janela;
        }
        return stage;
    }

    private void exportarPDF() {
        // Checks the filtered rows before opening a dialog; a cancelled dialog returns null and
        // nothing is written.
        if (filtrado.isEmpty()) {
            Alerta.mostrarAlerta(obterStage(), "Não há dados para exportar.");
            return;
        }
        FileChooser chooser = criarChooser("Salvar arquivo PDF", "Arquivo PDF", "*.pdf");
        File arquivo = chooser.showSaveDialog(obterStage());
        if (arquivo != null) {
            // The chosen path gets ".pdf" appended unless it already ends with it in any case; for
            // example, "Relatorio.PDF" is kept, while "relatorio" becomes "relatorio.pdf".
            gerarPDF(comExtensao(arquivo, ".pdf"));
        }
    }

    private void gerarPDF(String destino) {
        try {
            PDF pdf = new PDF();
            pdf.criarPDF(destino);
            pdf.cabecalho("Painel de Lote e Validade");
            pdf.addTexto("Filtros: " + descricaoPeriodo() + " | " + cbSituacao.getValue(), pdf.font3);
            pdf.addTexto(" ");
            pdf.addTexto("Lote       Cód. barras    Produto                           Saldo       Validade     Situação", pdf.font3);
            // Writes the table's own item list, so the export follows the current filters and the
            // column sort the user picked.
            for (RelatorioLoteAnaliseObjeto item : tabela.getItems()) {
                // Fixed-width text columns under the header line: lot 11, barcode 15, product 34,
                // balance 12, validity 13. A 40-character product name is cut to 31 characters by
                // `limitar` and padded with 3 spaces to 34.
                pdf.addTexto(pad(item.getLote(), 11) + pad(item.getCodigoBarra(), 15)
                        + pad(limitar(item.getGrupoProduto(), 32), 34)
                        + pad(item.getQuant().toPlainString(), 12)
                        + pad(formatarData(item.getValidade()), 13)
                        + limitar(item.getSituacao(), 35), pdf.font3);
            }
            pdf.finalizarPDF();
            Alerta.mostrarInfo(obterStage(), "Arquivo PDF criado com sucesso!");
        } catch (Exception e) {
            Alerta.mostrarAlerta(obterStage(), "Erro ao gerar PDF:\n" + e.getMessage());
        }
    }

    private void exportarExcel() {
        if (filtrado.isEmpty()) {
            Alerta.mostrarAlerta(obterStage(), "Não há dados para exportar.");
            return;
        }
        FileChooser chooser = criarChooser("Salvar planilha Excel", "Planilha Excel", "*.xls");
        File arquivo = chooser.showSaveDialog(obterStage());
        if (arquivo != null) {
            gerarExcel(comExtensao(arquivo, ".xls"));
        }
    }

    private void gerarExcel(String destino) {
        // Closing the workbook is left to try-with-resources, and the file stream is closed by its
        // own block after writing; any exception, including one from writing, ends in a single
        // alert.
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {
            CreationHelper helper = workbook.getCreationHelper();
            CellStyle estiloData = workbook.createCellStyle();
            estiloData.setDataFormat(helper.createDataFormat().getFormat("dd/MM/yyyy"));
            CellStyle estiloDecimal = workbook.createCellStyle();
            estiloDecimal.setDataFormat(helper.createDataFormat().getFormat("0.000"));
            HSSFSheet sheet = workbook.createSheet("Lote e Validade");
            String[] titulos = {"Situação", "Cód. barras", "Produto", "Categoria", "ID lote", "Lote",
                "Qtd. inicial", "Saldo lote", "Fabricação", "Validade", "Estoque geral", "Total lotes",
                "Fornecedor", "Nota fiscal", "Diagnóstico"};
            Row cabecalho = sheet.createRow(0);
            for (int i = 0; i < titulos.length; i++) {
                cabecalho.createCell(i).setCellValue(titulos[i]);
            }
            int linha = 1;
            // Row 0 holds the 15 titles, so data rows start at 1 and each cell index below matches
            // its title position.
            for (RelatorioLoteAnaliseObjeto item : tabela.getItems()) {
                Row row = sheet.createRow(linha++);
                texto(row, 0, item.getSituacao());
                texto(row, 1, item.getCodigoBarra());
                texto(row, 2, item.getGrupoProduto());
                texto(row, 3, item.getCategoria());
                texto(row, 4, item.getIdLote());
                texto(row, 5, item.getLote());
                // A null decimal is written as 0 with the three-decimal format rather than left
                // empty.
                decimal(row, 6, item.getQuantidade(), estiloDecimal);
                decimal(row, 7, item.getQuant(), estiloDecimal);
                data(row, 8, item.getFabricacao(), estiloData);
                data(row, 9, item.getValidade(), estiloData);
                decimal(row, 10, item.getEstoqueGlobal(), estiloDecimal);
                decimal(row, 11, item.getTotalLotesAtivos(), estiloDecimal);
                texto(row, 12, item.getFornecedor());
                texto(row, 13, item.getNotaFiscal());
                texto(row, 14, item.getDetalhes());
            }
            // Sizing runs after all rows are written, so the widths fit the data as well as the
            // titles.
            for (int i = 0; i < titulos.length; i++) {
                sheet.autoSizeColumn(i);
            }
            try (FileOutputStream out = new FileOutputStream(destino)) {
                workbook.write(out);
            }
            Alerta.mostrarInfo(obterStage(), "Arquivo Excel criado com sucesso!");
        } catch (Exception e) {
            Alerta.mostrarAlerta(obterStage(), "Erro ao gerar Excel:\n" + e.getMessage());
        }
    }

    private FileChooser criarChooser(String titulo, String descricao, String extensao) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(titulo);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(descricao + " (" + extensao + ")", extensao));
        // Opens in the user's Desktop folder only when it exists; otherwise the platform default
        // is used.
        File desktop = new File(System.getProperty("user.home"), "Desktop");
        if (desktop.isDirectory()) {
            chooser.setInitialDirectory(desktop);
        }
        return chooser;
    }

    private String comExtensao(File arquivo, String extensao) {
        String caminho = arquivo.getAbsolutePath();
        return caminho.toLowerCase(Locale.ROOT).endsWith(extensao) ? caminho : caminho + extensao;
    }

    private void texto(Row row, int indice, String valor) {
        // Null text becomes an empty cell so every data row has all its text columns.
        row.createCell(indice).setCellValue(valor == null ? "" : valor);
    }

    private void decimal(Row row, int indice, BigDecimal valor, CellStyle estilo) {
        Cell cell = row.createCell(indice);
        cell.setCellValue(valor == null ? 0 : valor.doubleValue());
        cell.setCellStyle(estilo);
    }

    private void data(Row row, int indice, LocalDateTime valor, CellStyle estilo) {
        // A null date leaves the cell out entirely. A present one is converted through
        // `Timestamp.valueOf` in the default time zone and shown as "dd/MM/yyyy".
        if (valor != null) {
            Cell cell = row.createCell(indice);
            cell.setCellValue(Timestamp.valueOf(valor));
            cell.setCellStyle(estilo);
        }
    }

    private String descricaoPeriodo() {
        // Describes the period for the PDF header, using "início livre" or "fim livre" for an open
        // bound.
        return (data1.getValue() == null ? "início livre" : data1.getValue().format(DATA_VIEW))
                + " a " + (data2.getValue() == null ? "fim livre" : data2.getValue().format(DATA_VIEW));
    }

    private String formatarData(LocalDateTime valor) {
        return valor == null ? "" : valor.toLocalDate().format(DATA_VIEW);
    }

    private String limitar(String valor, int tamanho) {
        String texto = valor == null ? "" : valor;
        // Text longer than the limit keeps only `tamanho - 1` characters; for example, with limit
        // 5, "abcdefg" becomes "abcd". Text at or under the limit is kept whole.
        return texto.length() <= tamanho ? texto : texto.substring(0, tamanho - 1);
    }

    private String pad(String valor, int tamanho) {
        String texto = limitar(valor, tamanho);
        // Pads to the width with spaces; `Math.max` keeps the repeat count at zero when the text
        // already fills it.
        return texto + " ".repeat(Math.max(0, tamanho - texto.length()));
    }

    /**
     * Puts focus on the search field.
     */
    public void start() { txProd.requestFocus(); }
    public void setIdProdutoPreCad(Integer idProdutoPreCad) {}
}
