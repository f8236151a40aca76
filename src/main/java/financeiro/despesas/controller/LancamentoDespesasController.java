/*
 * Runs the expense list screen. Group, subgroup and expense combos load as a cascade of filters,
 * and the chosen dates, ids and status feed a local query whose rows and totals fill a table. A
 * text filter then narrows the table in memory. Row actions open the entry window, a payment
 * dialog built in code, or deletes through the DAO, and settlements and deletes run the query
 * again. The carregandoCombo flag mutes the combo handlers while their lists are rebuilt, so each
 * loader calls the next level itself. Automation callbacks prefill and open the entry window on
 * the JavaFX thread, and exports write the loaded rows to an XLS workbook with Apache POI or to a
 * PDF.
 */
package financeiro.despesas.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.metodos.PDF;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.Janela;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.Tema;
import norvotor.ui.util.Tempo;

import consultas.execucao.ConsultasLocais;

import obdevia.service.LancamentoDespesaObdeViaController;
import obdevia.service.ParametrosAutomacaoFornecedorDespesa;

import financeiro.despesas.consulta.ConsultaDespesas;
import financeiro.despesas.dao.LancamentoDespesasDAO;
import financeiro.despesas.model.LancamentoDespesaItem;
import financeiro.despesas.model.LancamentoDespesasPesquisa;
import financeiro.despesas.service.LancamentoDespesasService;
import financeiro.ui.BotoesFinanceiros;

import fiscal.nfe.Duplicata;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.poi.hssf.usermodel.HSSFCreationHelper;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;

/**
 * Controller JavaFX das despesas.
 *
 * <p>A tela e a tabela carregam por FXML; combos, filtros, operacoes e exportacoes ficam centralizados
 * nos componentes de consulta, servico e DAO.</p>
 */
public class LancamentoDespesasController implements Initializable, LancamentoDespesaObdeViaController {

    /**
     * Root node injected by FXML. initialize hands it to BotoesTemaInvertido.instalar before
     * anything else is set up.
     */
    @FXML
    private javafx.scene.Parent raizMenuRevisada;
    
 
    /**
     * Telas dos cadastros auxiliares de despesa.
     */
    private static final String FXML_GRUPO_DESPESA = "/fxml/financeiro/despesa/grupoDespesa.fxml";
    private static final String FXML_SUB_GRUPO_DESPESA = "/fxml/financeiro/despesa/subGrupoDespesa.fxml";
    private static final String FXML_DESPESA = "/fxml/financeiro/despesa/despesaCategoria.fxml";
    private static final String FXML_REGRA_DESPESA = "/fxml/financeiro/despesa/regraDespesaConfiguracao.fxml";

    @FXML
    private Button bNovoLanc;
    @FXML
    private Button btDeletarDespSelecionadas;
    @FXML
    private Button btDespesa;
    @FXML
    private Button btExportarExcel;
    @FXML
    private Button btExportarPDF;
    @FXML
    private Button btGrupo;
    @FXML
    private Button btPesquisar;
    @FXML
    private Button btRegra;
    @FXML
    private Button btSubGrupo;
    @FXML
    private ToggleGroup buttonGroup1;
    @FXML
    private ComboBox<String> cbDespesa;
    @FXML
    private ComboBox<String> cbGrupo;
    @FXML
    private ComboBox<String> cbStatus;
    @FXML
    private ComboBox<String> cbSubGrupo;
    @FXML
    private DatePicker dtFinal;
    @FXML
    private DatePicker dtInicial;
    @FXML
    private MenuItem jMenuItemAlterar;
    @FXML
    private MenuItem jMenuItemCompensar;
    @FXML
    private MenuItem jMenuItemDeletarTitulo;
    @FXML
    private MenuItem jMeunItemDeletarPagamento;
    @FXML
    private HBox jPanel5;
    @FXML
    private VBox jPanel6;
    @FXML
    private ContextMenu jPopupMenu1;
    @FXML
    private VBox panelConfig;
    @FXML
    private RadioButton rId;
    @FXML
    private RadioButton rObs;
    @FXML
    private RadioButton rValorInf;
    @FXML
    private TableView<LancamentoDespesaItem> tabela;
    @FXML
    private TextField txAVencer;
    @FXML
    private TextField txPesquisa;
    @FXML
    private TextField txTotalDespesas;
    @FXML
    private TextField txTotalPago;
    @FXML
    private TextField txVencidas;

    /**
     * The DAO performs the settle and delete writes. The service formats and parses money, dates
     * and filter matches for every field on this screen.
     */
    private final LancamentoDespesasDAO dao = new LancamentoDespesasDAO();
    private final LancamentoDespesasService service = new LancamentoDespesasService();
    /**
     * Backing list of rows from the last query. The exports read this list rather than the
     * filtered view, so they include rows that the text filter hides.
     */
    private final ObservableList<LancamentoDespesaItem> itens = FXCollections.observableArrayList();
    /**
     * View shown by the table. It starts with an accept-all predicate, and aplicarFiltroDinamico
     * and limparTabela replace that predicate.
     */
    private final FilteredList<LancamentoDespesaItem> itensFiltrados = new FilteredList<>(itens, item -> true);
    /**
     * Reference date captured once when the controller is built and passed to every query as the
     * day that splits overdue from upcoming.
     */
    private final LocalDate hoje = LocalDate.now();

    /**
     * Name-to-id maps for the three combos. Each reload replaces the whole map, and the insertion
     * order of LinkedHashMap keeps the combo entries in the order the query returned them.
     */
    private LinkedHashMap<String, Integer> listGrupo = new LinkedHashMap<>();
    private LinkedHashMap<String, Integer> listSubGrupo = new LinkedHashMap<>();
    private LinkedHashMap<String, Integer> listDespesa = new LinkedHashMap<>();
    /**
     * Stays null if its construction in initialize fails. obdeViaRegra1 creates it on first use in
     * that case.
     */
    private ParametrosAutomacaoFornecedorDespesa parametrosAutomacao;
    private JanelaAuxiliar janelaAuxiliar;
    private Stage stage;
    /**
     * True while a loader clears and refills combos in code. The cbGrupo and cbSubGrupo handlers
     * return early while it is set, so select(0) on a rebuilt list does not start a second
     * cascade.
     */
    private boolean carregandoCombo;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
    	BotoesTemaInvertido.instalar(raizMenuRevisada);
        // Dates and the status combo must be set before carregarPesquisa, because the query reads
        // dtInicial, dtFinal and the status index.
        inicializarDatas();
        inicializarCombos();
        inicializarTabela();
        inicializarEventos();
        // The group combo loads first so the id maps exist when the first query resolves the
        // selected filters.
        carregarComboBoxGrupo();
        carregarPesquisa();
        // A failure here is only logged. obdeViaRegra1 tries to create the object again.
        try {
            parametrosAutomacao = new ParametrosAutomacaoFornecedorDespesa();
        } catch (Exception e) {
            System.err.println("Erro, automacao fornecedor - " + e.getMessage());
        }
    }

    /**
     * Default window runs from one month before today to six months after it.
     */
    private void inicializarDatas() {
        Tempo.configurarFormatoBrasileiro(dtInicial);
        Tempo.configurarFormatoBrasileiro(dtFinal);
        dtInicial.setValue(LocalDate.now().minusMonths(1));
        dtFinal.setValue(LocalDate.now().plusMonths(6));
    }

    private void inicializarCombos() {
        // The query receives the selected index, not the text, so this order (0 all, 1 overdue, 2
        // upcoming, 3 paid) must match what the query expects.
        cbStatus.getItems().setAll("Todos", "Vencidas", "A Vencer", "Pagas");
        cbStatus.getSelectionModel().select(0);
    }

    private void inicializarTabela() {
        // Multiple selection feeds deletarDespesasSelecionadas. The other row actions use only the
        // focused selected item.
        tabela.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tabela.setItems(itensFiltrados);
        ((TableColumn<LancamentoDespesaItem, Number>) tabela.getColumns().get(0)).setCellValueFactory(data -> data.getValue().idProperty());
        ((TableColumn<LancamentoDespesaItem, String>) tabela.getColumns().get(1)).setCellValueFactory(data -> data.getValue().grupoProperty());
        ((TableColumn<LancamentoDespesaItem, String>) tabela.getColumns().get(2)).setCellValueFactory(data -> data.getValue().subGrupoProperty());
        ((TableColumn<LancamentoDespesaItem, String>) tabela.getColumns().get(3)).setCellValueFactory(data -> data.getValue().despesaProperty());
        ((TableColumn<LancamentoDespesaItem, String>) tabela.getColumns().get(4)).setCellValueFactory(data -> data.getValue().observacaoProperty());
        ((TableColumn<LancamentoDespesaItem, String>) tabela.getColumns().get(5)).setCellValueFactory(data -> data.getValue().vencimentoTextoProperty());
        ((TableColumn<LancamentoDespesaItem, String>) tabela.getColumns().get(6)).setCellValueFactory(data -> data.getValue().valorTextoProperty());
        ((TableColumn<LancamentoDespesaItem, String>) tabela.getColumns().get(7)).setCellValueFactory(data -> data.getValue().pagamentoTextoProperty());
        ((TableColumn<LancamentoDespesaItem, String>) tabela.getColumns().get(8)).setCellValueFactory(data -> data.getValue().valorPagoTextoProperty());

        tabela.setRowFactory(tv -> {
            TableRow<LancamentoDespesaItem> row = new TableRow<>();
            // A right-click on a row outside the current selection replaces the selection with
            // that row, so the context menu acts on the row that was clicked. A right-click inside
            // a multi-selection keeps it.
            row.setOnMouseClicked(event -> {
                if (event.getButton() == MouseButton.SECONDARY
                        && !row.isEmpty()
                        && !tabela.getSelectionModel().isSelected(row.getIndex())) {
                    tabela.getSelectionModel().clearAndSelect(row.getIndex());
                }
                // A primary double-click on a filled row opens the settlement dialog for that row.
                // Consuming the event stops further handling of the click.
                if (event.getButton() == MouseButton.PRIMARY
                        && event.getClickCount() == 2
                        && !row.isEmpty()) {
                    compensarTitulo();
                    event.consume();
                }
            });
            return row;
        });
    }

    private void inicializarEventos() {
        bNovoLanc.setOnAction(event -> novoLancamento());
        btPesquisar.setOnAction(event -> carregarPesquisa());
        btExportarPDF.setOnAction(event -> gerarPDF());
        btExportarExcel.setOnAction(event -> gerarExcel());
        btDeletarDespSelecionadas.setOnAction(event -> deletarDespesasSelecionadas());
        btGrupo.setOnAction(event -> abrirConfiguracaoDespesa(FXML_GRUPO_DESPESA, "Grupo Despesa"));
        btSubGrupo.setOnAction(event -> abrirConfiguracaoDespesa(FXML_SUB_GRUPO_DESPESA, "SubGrupo Despesa"));
        btDespesa.setOnAction(event -> abrirConfiguracaoDespesa(FXML_DESPESA, "Despesa"));
        btRegra.setOnAction(event -> abrirConfiguracaoDespesa(FXML_REGRA_DESPESA, "Regra"));

        jMenuItemAlterar.setOnAction(event -> alterarLancamentoSelecionado());
        jMenuItemCompensar.setOnAction(event -> compensarTitulo());
        jMenuItemDeletarTitulo.setOnAction(event -> deletarTituloSelecionado());
        jMeunItemDeletarPagamento.setOnAction(event -> deletarPagamentoSelecionado());

        cbGrupo.setOnAction(event -> {
            if (carregandoCombo) {
                return;
            }
            String grupo = cbGrupo.getValue();
            if (grupo == null || "TODOS".equals(grupo)) {
                carregarComboBoxSubGrupo(0);
            } else {
                Integer idGrupo = listGrupo.get(grupo);
                carregarComboBoxSubGrupo(idGrupo == null ? 0 : idGrupo);
            }
        });

        // A subgroup change rebuilds only the expense combo. No query runs until Pesquisar is
        // pressed.
        cbSubGrupo.setOnAction(event -> {
            if (!carregandoCombo) {
                carregarDespesa();
            }
        });

        // Filtering happens on every keystroke and only against rows already loaded, without a new
        // query.
        txPesquisa.textProperty().addListener((obs, antigo, novo) -> aplicarFiltroDinamico());
        // Enter in the search box only moves focus to the table. Consuming the event keeps the key
        // from reaching other handlers.
        txPesquisa.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                tabela.requestFocus();
                event.consume();
            }
        });

        configurarEnter(bNovoLanc, this::novoLancamento);
        configurarEnter(btPesquisar, this::carregarPesquisa);
        configurarEnter(btExportarPDF, this::gerarPDF);
        configurarEnter(btExportarExcel, this::gerarExcel);
    }

    /**
     * The event filter runs the action when Enter is pressed while the button has focus, then
     * consumes the key. This gives keyboard users the same effect as a click.
     */
    private void configurarEnter(Button botao, Runnable acao) {
        botao.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                acao.run();
                event.consume();
            }
        });
    }

    /**
     * Rebuilds the group list from the options query (level 0, no parent). It then resets the
     * subgroup and expense combos through carregarComboBoxSubGrupo(0).
     */
    private void carregarComboBoxGrupo() {
        carregandoCombo = true;
        cbGrupo.getItems().clear();

        listGrupo = new LinkedHashMap<>(ConsultasLocais.exigir(ConsultaDespesas.OPCOES,
                new ConsultaDespesas.OpcoesParametros(0, null)).nomes());

        cbGrupo.getItems().add("TODOS");
        cbGrupo.getItems().addAll(listGrupo.keySet());
        cbGrupo.getSelectionModel().select(0);
        // The flag is cleared before the explicit cascade call, because carregarComboBoxSubGrupo
        // sets and clears it for its own combo.
        carregandoCombo = false;
        carregarComboBoxSubGrupo(0);
    }

    private void carregarComboBoxSubGrupo(int idGrupo) {
        carregandoCombo = true;
        cbSubGrupo.getItems().clear();
        listSubGrupo = new LinkedHashMap<>();
        cbSubGrupo.getItems().add("TODOS");

        if (idGrupo != 0) {
            listSubGrupo = new LinkedHashMap<>(ConsultasLocais.exigir(ConsultaDespesas.OPCOES,
                    new ConsultaDespesas.OpcoesParametros(1, idGrupo)).nomes());
            cbSubGrupo.getItems().addAll(listSubGrupo.keySet());
        }

        cbSubGrupo.getSelectionModel().select(0);
        carregandoCombo = false;
        carregarDespesa();
    }

    private void carregarDespesa() {
        carregandoCombo = true;
        cbDespesa.getItems().clear();
        listDespesa = new LinkedHashMap<>();
        cbDespesa.getItems().add("TODAS");

        Integer idSubGrupo = idSubGrupoSelecionado();
        if (idSubGrupo != null) {
            listDespesa = new LinkedHashMap<>(ConsultasLocais.exigir(ConsultaDespesas.OPCOES,
                    new ConsultaDespesas.OpcoesParametros(2, idSubGrupo)).nomes());
            cbDespesa.getItems().addAll(listDespesa.keySet());
        }

        cbDespesa.getSelectionModel().select(0);
        carregandoCombo = false;
    }

    private void novoLancamento() {
        // A blank entry has empty names and note, no installments and a zero value, passed to the
        // same prefill path that the automation callbacks use.
        abrirLancamento("", "", "", "", new ArrayList<>(), BigDecimal.ZERO);
    }

    /**
     * Stage desta tela; quando definido, o lancamento e aberto com ele como owner, depois de restaura-lo
     * e traze-lo para a frente.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @Override
    public void setJanelaAuxiliar(JanelaAuxiliar janelaAuxiliar) {
        // Window helper used by janelaLancamento. When it is null, a new JanelaAuxiliar is created
        // on each opening.
        this.janelaAuxiliar = janelaAuxiliar;
    }

    public void abrirLancamentoObdeVia(
            String grupo,
            String subGrupo,
            String despesa,
            String nota,
            ArrayList<Duplicata> duplicatas,
            BigDecimal valor) {
        // The opening is queued with Platform.runLater, so it runs on the JavaFX thread and this
        // call returns before the window appears.
        agendarAberturaLancamento(() -> abrirLancamento(grupo, subGrupo, despesa, nota, duplicatas, valor));
    }

    void agendarAberturaLancamento(Runnable abertura) {
        Platform.runLater(abertura);
    }

    @Override
    public boolean obdeViaRegra1(BigDecimal valor, String fantasia, String nota, ArrayList<Duplicata> listDup) {
        try {
            if (parametrosAutomacao == null) {
                parametrosAutomacao = new ParametrosAutomacaoFornecedorDespesa();
            }
            parametrosAutomacao.cadastrarNovoFornecedor(fantasia);
            carregarComboBoxGrupo();
            selecionarCombo(cbGrupo, parametrosAutomacao.getNomeGrupo());
            selecionarCombo(cbSubGrupo, parametrosAutomacao.getNomeSubGrupo());
            selecionarCombo(cbDespesa, fantasia);
            // The query runs with the new filters before the entry window opens, so the table
            // already shows that expense.
            carregarPesquisa();
            abrirLancamentoObdeVia(parametrosAutomacao.getNomeGrupo(), parametrosAutomacao.getNomeSubGrupo(),
                    fantasia, nota, listDup, valor);
            return true;
        } catch (Exception e) {
            System.err.println(e);
            return false;
        }
    }

    @Override
    public boolean obdeViaRegra2(BigDecimal valor, String fantasia, String nota, ArrayList<Duplicata> listDup) {
        // Opens the entry with only the expense name, note, installments and value. No group or
        // subgroup is set, no filter changes, and the result is always true.
        abrirLancamentoObdeVia(null, null, fantasia, nota, listDup, valor);
        return true;
    }

    void abrirLancamento(
            String grupo,
            String subGrupo,
            String despesa,
            String nota,
            ArrayList<Duplicata> duplicatas,
            BigDecimal valor) {
        try {
            JanelaAuxiliar auxiliar = janelaLancamento();
            // The callback gives the entry controller a back reference to this screen and then
            // prefills it. Any failure while opening is shown through mostrarErro.
            auxiliar.show("Lancamentos", "/fxml/financeiro/despesas/jLancamentoDespesa.fxml", (JLancamentoDespesaController controller) -> {
                controller.setLancamentoDespesasController(this);
                controller.preencherObdeVia(grupo, subGrupo, despesa, nota, duplicatas, valor);
            });
        } catch (Exception e) {
            mostrarErro(e);
        }
    }

    private void alterarLancamentoSelecionado() {
        // Acts on the focused selected item only, even when several rows are selected.
        LancamentoDespesaItem item = tabela.getSelectionModel().getSelectedItem();
        if (item == null) {
            return;
        }
        try {
            JanelaAuxiliar auxiliar = janelaLancamento();
            auxiliar.show("Lancamentos", "/fxml/financeiro/despesas/jLancamentoDespesa.fxml", (JLancamentoDespesaController controller) -> {
                controller.setLancamentoDespesasController(this);
                // The id is passed as text, the due date as the displayed string, and the last
                // argument as null.
                controller.alterar(item.getDespesa(), item.getObservacao(), item.getVencimentoTexto(),
                        item.getValor(), String.valueOf(item.getId()), item.getSubGrupo(), item.getGrupo(), null);
            });
        } catch (Exception e) {
            mostrarErro(e);
        }
    }

    /**
     * With a stage set, it restores the stage if minimized, brings it to the front and makes it
     * the owner of the entry window. The injected helper is reused through comOwner, and a new one
     * is built only when none was injected.
     */
    private JanelaAuxiliar janelaLancamento() {
        if (stage != null) {
            stage.setIconified(false);
            stage.toFront();
            stage.requestFocus();
            return janelaAuxiliar == null ? new JanelaAuxiliar(stage) : janelaAuxiliar.comOwner(stage);
        }
        return janelaAuxiliar == null ? new JanelaAuxiliar() : janelaAuxiliar;
    }

    private void mostrarErro(Exception e) {
        // Falls back to a fixed message when the exception or its message is null or blank, so the
        // alert never appears empty.
        String mensagem = e == null || e.getMessage() == null || e.getMessage().isBlank()
                ? "Erro ao abrir lancamento de despesa."
                : e.getMessage();
        Alerta.mostrarAlerta(owner(), mensagem);
    }

    /**
     * Builds the settlement dialog in code for the focused selected row. The initial date is the
     * existing payment date, or today when the row is unpaid.
     */
    private void compensarTitulo() {
        LancamentoDespesaItem item = tabela.getSelectionModel().getSelectedItem();
        if (item == null) {
            return;
        }

        DatePicker dtPgto = new DatePicker(item.getPagamento() == null ? LocalDate.now() : item.getPagamento());
        Tempo.configurarFormatoBrasileiro(dtPgto);

        // The literal text "null" stored as an observation is shown as an empty field.
        TextField txObsComp = new TextField("null".equals(item.getObservacao()) ? "" : item.getObservacao());
        TextField txBruto = new TextField(service.formatarMoeda(item.getValor()));
        TextField txDesconto = new TextField();
        TextField txAcresc = new TextField();
        TextField txValorLiq = new TextField();
        // The net field is read-only. calcular always fills it from gross plus additions minus
        // discount.
        txValorLiq.setDisable(true);

        // Discount and additions are set so that the initial net value equals the amount already
        // paid. For example, value 100 paid 90 gives a remainder of 10, so the discount is 10 and
        // the net is 90. Value 100 paid 105 gives a remainder of -5, so the additions are 5 and
        // the net is 105.
        BigDecimal valor = item.getValor() == null ? BigDecimal.ZERO : item.getValor();
        BigDecimal valorPago = item.getValorPago();
        if (valorPago == null) {
            txAcresc.setText(service.formatarMoeda(BigDecimal.ZERO));
            txDesconto.setText(service.formatarMoeda(BigDecimal.ZERO));
        } else {
            BigDecimal remanescente = valor.subtract(valorPago);
            if (remanescente.compareTo(BigDecimal.ZERO) > 0) {
                txAcresc.setText(service.formatarMoeda(BigDecimal.ZERO));
                txDesconto.setText(service.formatarMoeda(remanescente));
            } else if (remanescente.compareTo(BigDecimal.ZERO) < 0) {
                txAcresc.setText(service.formatarMoeda(BigDecimal.ZERO.subtract(remanescente)));
                txDesconto.setText(service.formatarMoeda(BigDecimal.ZERO));
            } else {
                txAcresc.setText(service.formatarMoeda(BigDecimal.ZERO));
                txDesconto.setText(service.formatarMoeda(BigDecimal.ZERO));
            }
        }

        // The net value is recalculated from whatever text the three fields hold. parseValor turns
        // each formatted text back into a BigDecimal.
        Runnable calcular = () -> txValorLiq.setText(service.formatarMoeda(service.parseValor(txBruto.getText())
                .add(service.parseValor(txAcresc.getText()))
                .subtract(service.parseValor(txDesconto.getText()))));
        configurarCampoValor(txBruto, calcular);
        configurarCampoValor(txDesconto, calcular);
        configurarCampoValor(txAcresc, calcular);
        // Runs once so the net field is filled before the dialog is shown.
        calcular.run();

        GridPane conteudo = new GridPane();
        conteudo.setHgap(8);
        conteudo.setVgap(8);
        conteudo.add(new Label("Data do Pagamento"), 0, 0);
        conteudo.add(dtPgto, 0, 1, 2, 1);
        conteudo.add(new Label("Observacao"), 0, 2);
        conteudo.add(txObsComp, 0, 3, 2, 1);
        conteudo.add(new Label("Valor bruto do lancamento"), 0, 4);
        conteudo.add(txBruto, 0, 5, 2, 1);
        conteudo.add(new Label("Desconto"), 0, 6);
        conteudo.add(new Label("Taxa / Juros"), 1, 6);
        conteudo.add(txDesconto, 0, 7);
        conteudo.add(txAcresc, 1, 7);
        conteudo.add(new Label("Valor Pago"), 0, 8);
        conteudo.add(txValorLiq, 0, 9, 2, 1);

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Compensacao");
        dialog.getDialogPane().setContent(conteudo);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.OK))
                .setText(item.getPagamento() == null ? "Compensar titulo" : "Atualizar titulo");
        Window owner = owner();
        if (owner != null) {
            // Owner is set only when the table is already in a window. Otherwise the dialog has no
            // owner.
            dialog.initOwner(owner);
        }
        Tema.aplicar(dialog.getDialogPane());
        BotoesFinanceiros.ajustarDialogo(dialog);

        // showAndWait blocks until the dialog closes, and only OK proceeds. A net value that is
        // zero or negative writes nothing, but the success message and reload still run. A DAO
        // failure shows its message and leaves the table unchanged.
        dialog.showAndWait()
                .filter(ButtonType.OK::equals)
                .ifPresent(button -> {
                    try {
                        BigDecimal valorLiquido = service.parseValor(txValorLiq.getText());
                        if (valorLiquido.compareTo(BigDecimal.ZERO) > 0) {
                            dao.compensar(item.getId(), service.parseValor(txBruto.getText()),
                                    service.normalizarObservacao(txObsComp.getText()), dtPgto.getValue(), valorLiquido);
                        }
                        Alerta.mostrarInfo(owner(), "Registro efetuado");
                        carregarPesquisa();
                    } catch (Exception e) {
                        Alerta.mostrarAlerta(owner(), e.getMessage());
                    }
                });
    }

    /**
     * Gaining focus swaps the formatted money for a plain number with a comma decimal, so 1234.50
     * is shown as 1234,50 for editing. selectAll is deferred with runLater so it runs after the
     * focus change has been handled. Losing focus clamps negatives to zero, reformats the value
     * and recalculates the net.
     */
    private void configurarCampoValor(TextField campo, Runnable aoCalcular) {
        campo.focusedProperty().addListener((obs, oldValue, focused) -> {
            if (focused) {
                campo.setText(service.parseValor(campo.getText()).toPlainString().replace(".", ","));
                Platform.runLater(campo::selectAll);
            } else {
                BigDecimal valor = service.parseValor(campo.getText());
                if (valor.compareTo(BigDecimal.ZERO) < 0) {
                    valor = BigDecimal.ZERO;
                }
                campo.setText(service.formatarMoeda(valor));
                aoCalcular.run();
            }
        });
    }

    private void deletarTituloSelecionado() {
        LancamentoDespesaItem item = tabela.getSelectionModel().getSelectedItem();
        if (item != null) {
            deletarRegistro(item.getId(), false);
        }
    }

    /**
     * Deletes only the payment of the focused row after confirmation, then reloads. Errors show
     * the DAO message.
     */
    private void deletarPagamentoSelecionado() {
        LancamentoDespesaItem item = tabela.getSelectionModel().getSelectedItem();
        if (item == null) {
            return;
        }
        if (Alerta.confirmar(owner(), "Deseja deletar o pagamento ID " + item.getId() + "?")) {
            try {
                dao.deletarPagamento(item.getId());
                carregarPesquisa();
                Alerta.mostrarInfo(owner(), "Registro deletado.");
            } catch (Exception e) {
                Alerta.mostrarAlerta(owner(), e.getMessage());
            }
        }
    }

    private void deletarDespesasSelecionadas() {
        // The selection is copied because each delete changes itens and reloads the query. That
        // changes the live selection list, and iterating the copy keeps the loop stable.
        List<LancamentoDespesaItem> selecionados = new ArrayList<>(tabela.getSelectionModel().getSelectedItems());
        if (selecionados.isEmpty()) {
            Alerta.mostrarAlerta(owner(), "Nenhuma despesa foi selecionada");
        } else if (selecionados.size() == 1) {
            deletarRegistro(selecionados.get(0).getId(), false);
        } else {
            for (LancamentoDespesaItem item : selecionados) {
                deletarRegistro(item.getId(), true);
            }
        }
    }

    /**
     * Declining the confirmation leaves everything untouched. For batch deletes the row is removed
     * from itens before the DAO call. carregarPesquisa then replaces the whole list with fresh
     * query results.
     */
    private void deletarRegistro(int idDespesa, boolean maisDeUmaDuplicataASerDeletada) {
        if (!Alerta.confirmar(owner(), "Deseja deletar o registro ID " + idDespesa + "?")) {
            return;
        }
        if (maisDeUmaDuplicataASerDeletada) {
            itens.removeIf(item -> item.getId() == idDespesa);
        }
        try {
            dao.deletarTitulo(idDespesa);
            carregarPesquisa();
            Alerta.mostrarInfo(owner(), "Registro deletado.");
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), e.getMessage());
        }
    }

    /**
     * Opens the given configuration screen and then reloads the combos and the query, so new or
     * renamed groups, subgroups and expenses show up in the filters.
     */
    private void abrirConfiguracaoDespesa(String fxml, String titulo) {
        Janela.novaJanela(fxml, titulo);
        executarAoFecharJanela();
    }

    private void executarAoFecharJanela() {
        carregarComboBoxGrupo();
        carregarPesquisa();
    }

    /**
     * Clears the table and the search text first, so a failed query leaves an empty table. Null
     * ids mean no filter at that level. The combo ids, status index, date range and the fixed
     * reference date go into one parameter record, and the adapter turns the result into rows and
     * four totals.
     */
    public void carregarPesquisa() {
        limparTabela();
        try {
            LancamentoDespesasPesquisa resultado = DespesasConsultaAdapter.adaptar(ConsultasLocais.exigir(
                    ConsultaDespesas.CHAVE,
                    new ConsultaDespesas.Parametros(dtInicial.getValue(), dtFinal.getValue(),
                            idGrupoSelecionado(), idSubGrupoSelecionado(), idDespesaSelecionada(),
                            cbStatus.getSelectionModel().getSelectedIndex(), hoje)));
            itens.setAll(resultado.itens());
            txVencidas.setText(service.formatarMoeda(resultado.vencidas()));
            txAVencer.setText(service.formatarMoeda(resultado.aVencer()));
            txTotalPago.setText(service.formatarMoeda(resultado.pago()));
            txTotalDespesas.setText(service.formatarMoeda(resultado.total()));
        } catch (Exception e) {
            // On failure the totals show a dash instead of keeping stale numbers. The alert is
            // shown without an owner.
            txVencidas.setText("—");
            txAVencer.setText("—");
            txTotalPago.setText("—");
            txTotalDespesas.setText("—");
            Alerta.mostrarAlerta(null, e.getMessage());
        }
    }

    public void limparTabela() {
        // Clearing the text fires the search listener, which sets a predicate for empty text. The
        // next line then resets the filter to accept every row.
        txPesquisa.setText("");
        itens.clear();
        itensFiltrados.setPredicate(item -> true);
    }

    private Integer idGrupoSelecionado() {
        return cbGrupo.getSelectionModel().getSelectedIndex() == 0 ? null : listGrupo.get(cbGrupo.getValue());
    }

    private Integer idSubGrupoSelecionado() {
        return cbSubGrupo.getSelectionModel().getSelectedIndex() == 0 ? null : listSubGrupo.get(cbSubGrupo.getValue());
    }

    private Integer idDespesaSelecionada() {
        return cbDespesa.getSelectionModel().getSelectedIndex() == 0 ? null : listDespesa.get(cbDespesa.getValue());
    }

    private void aplicarFiltroDinamico() {
        // Column codes follow the table positions: id 0, observation 4 and informed value 6. With
        // no radio selected it uses 0. The value is copied into the effectively final coluna so
        // the lambda can capture it.
        int colunaFiltro = 0;
        if (rId.isSelected()) {
            colunaFiltro = 0;
        } else if (rObs.isSelected()) {
            colunaFiltro = 4;
        } else if (rValorInf.isSelected()) {
            colunaFiltro = 6;
        }
        int coluna = colunaFiltro;
        String texto = txPesquisa.getText();
        // The text is captured when the predicate is built. service.combinaFiltro decides whether
        // an item matches that text in the chosen column.
        itensFiltrados.setPredicate(item -> service.combinaFiltro(item, texto, coluna));
    }

    /**
     * Blank values are ignored. A missing value is appended to the list so it can be selected.
     * Selecting fires the combo's action handler, which drives the cascade in obdeViaRegra1.
     */
    private void selecionarCombo(ComboBox<String> comboBox, String valor) {
        if (valor == null || valor.isBlank()) {
            return;
        }
        if (!comboBox.getItems().contains(valor)) {
            comboBox.getItems().add(valor);
        }
        comboBox.getSelectionModel().select(valor);
    }

    private void gerarPDF() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Salvar como");
        fileChooser.setInitialFileName("despesas.pdf");
        configurarDiretorioInicial(fileChooser);
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Arquivo (*.pdf)", "*.pdf"));
        File file = fileChooser.showSaveDialog(owner());
        if (file != null) {
            // garantirExtensao appends .pdf when the chosen name lacks it.
            exportarPDF(garantirExtensao(file, ".pdf").getAbsolutePath());
        }
    }

    private void gerarExcel() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Salvar como");
        fileChooser.setInitialFileName("despesas.xls");
        configurarDiretorioInicial(fileChooser);
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Planilha excel (*.xls)", "*.xls"));
        File file = fileChooser.showSaveDialog(owner());
        if (file != null) {
            exportarPlanilha(garantirExtensao(file, ".xls").getAbsolutePath());
        }
    }

    /**
     * Uses the Desktop folder under user.home only when it exists. Otherwise the chooser keeps its
     * own default.
     */
    private void configurarDiretorioInicial(FileChooser fileChooser) {
        File desktop = new File(System.getProperty("user.home"), "Desktop");
        if (desktop.isDirectory()) {
            fileChooser.setInitialDirectory(desktop);
        }
    }

    public void exportarPlanilha(String origem) {
        // try-with-resources closes both the workbook and the output stream, including after a
        // failure. Any exception produces the same generic alert.
        try (HSSFWorkbook workbook = new HSSFWorkbook();
                FileOutputStream out = new FileOutputStream(new File(origem))) {
            CellStyle cellStyle = workbook.createCellStyle();
            HSSFCreationHelper createHelper = workbook.getCreationHelper();
            // One style holds two-decimal numbers and the other holds dd/MM/yyyy dates. Both are
            // shared by every data row.
            cellStyle.setDataFormat(createHelper.createDataFormat().getFormat("0.00"));
            CellStyle cellStyleData = workbook.createCellStyle();
            cellStyleData.setDataFormat(createHelper.createDataFormat().getFormat("dd/MM/yyyy"));

            HSSFSheet sheet = workbook.createSheet("Despesa");
            Row row = sheet.createRow(0);
            String[] cabecalhos = {"ID", "GRUPO", "SUB GRUPO", "DESPESA", "OBSERVACAO", "VENCIMENTO",
                    "VALOR INFORMADO", "PAGAMENTO", "VALOR PG"};
            for (int i = 0; i < cabecalhos.length; i++) {
                row.createCell(i).setCellValue(cabecalhos[i]);
            }

            // Row i of itens goes to sheet row i + 1, below the header. For example, the first
            // item lands on row 1.
            for (int i = 0; i < itens.size(); i++) {
                LancamentoDespesaItem item = itens.get(i);
                row = sheet.createRow(i + 1);
                int cellnum = 0;
                // The id is written as text, not as a number.
                row.createCell(cellnum++).setCellValue(String.valueOf(item.getId()));
                row.createCell(cellnum++).setCellValue(item.getGrupo());
                row.createCell(cellnum++).setCellValue(item.getSubGrupo());
                row.createCell(cellnum++).setCellValue(item.getDespesa());
                row.createCell(cellnum++).setCellValue(item.getObservacao());
                Cell vencimento = row.createCell(cellnum++);
                // Null dates leave the cell blank. Date.valueOf converts the LocalDate to a
                // java.sql.Date so POI stores a real date.
                if (item.getVencimento() != null) {
                    vencimento.setCellValue(Date.valueOf(item.getVencimento()));
                    vencimento.setCellStyle(cellStyleData);
                }
                Cell valor = row.createCell(cellnum++);
                // A null value is written as 0, while a null paid value leaves its cell blank.
                valor.setCellValue(item.getValor() == null ? 0D : item.getValor().doubleValue());
                valor.setCellStyle(cellStyle);
                Cell pagamento = row.createCell(cellnum++);
                if (item.getPagamento() != null) {
                    pagamento.setCellValue(Date.valueOf(item.getPagamento()));
                    pagamento.setCellStyle(cellStyleData);
                }
                Cell valorPg = row.createCell(cellnum);
                if (item.getValorPago() != null) {
                    valorPg.setCellValue(item.getValorPago().doubleValue());
                    valorPg.setCellStyle(cellStyle);
                }
            }
            workbook.write(out);
            Alerta.mostrarInfo(owner(), "Arquivo Excel criado com sucesso!");
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro na edicao do arquivo!");
        }
    }

    /**
     * Has no catch, so a failure from the PDF helper propagates to the button handler. Rows come
     * from itens, not from the filtered view.
     */
    public void exportarPDF(String arquivo) {
        PDF pdf = new PDF();
        pdf.criarPDF(arquivo);
        pdf.cabecalho("DESPESAS (" + service.formatarData(dtInicial.getValue()) + " A "
                + service.formatarData(dtFinal.getValue()) + ")");
        pdf.addTexto(" ");
        // Header labels are padded to 6, 13, 13, 17, 20, 12 and 14 characters. The limitar widths
        // below use the same numbers so values line up under them.
        pdf.addTexto("Id    Grupo        SubGrupo     Despesas         Observacao          Vencimento  Valor         Pagamento ", pdf.font3);
        for (LancamentoDespesaItem item : itens) {
            String pagamento = item.getPagamentoTexto();
            // An unpaid row prints dashes in the payment column.
            if (pagamento == null || pagamento.isBlank()) {
                pagamento = "----------";
            }
            pdf.addTexto(service.limitar(String.valueOf(item.getId()), 6)
                    + service.limitar(item.getGrupo(), 13)
                    + service.limitar(item.getSubGrupo(), 13)
                    + service.limitar(item.getDespesa(), 17)
                    + service.limitar(item.getObservacao(), 20)
                    + service.limitar(item.getVencimentoTexto(), 12)
                    + service.limitar(item.getValorTexto(), 14)
                    + pagamento, pdf.font3);
        }
        pdf.addTexto(" ");
        // Totals are copied from the text fields, so they match what the screen shows, including
        // dashes after a failed query.
        pdf.addTexto("Desp Vencidas(A): " + txVencidas.getText(), pdf.font2);
        pdf.addTexto("Desp a vencer(B): " + txAVencer.getText(), pdf.font2);
        pdf.addTexto("Total Pago(C): " + txTotalPago.getText(), pdf.font2);
        pdf.addTexto("Total Despesas(A+B+C): " + txTotalDespesas.getText(), pdf.font2);
        pdf.finalizarPDF();
        Alerta.mostrarInfo(owner(), "Arquivo PDF criado com sucesso!");
    }

    private File garantirExtensao(File file, String extensao) {
        // The check ignores case, so "Relatorio.PDF" is kept as is, while "despesas" becomes
        // "despesas.pdf" in the same folder.
        return file.getName().toLowerCase().endsWith(extensao) ? file : new File(file.getAbsolutePath() + extensao);
    }

    Window janela() {
        // Package-level access to the current owner window, for code outside this class in the
        // same package.
        return owner();
    }

    private Window owner() {
        // Returns null until the table is attached to a scene in a window. initOwner is called
        // only when it is not null, and the alerts receive it as is.
        return tabela == null || tabela.getScene() == null ? null : tabela.getScene().getWindow();
    }

}
