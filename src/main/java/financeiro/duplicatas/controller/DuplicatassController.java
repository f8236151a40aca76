/*
 * JavaFX controller for a screen of receivable duplicatas (instalments owed by clients). It shows
 * a summary of clients in debt, a per-client search, an all-clients search, payment, renegotiation
 * and deleted-record lists, and a list of defaulting clients, each held in an observable list
 * behind a FilteredList. Table actions open auxiliary windows, found by reflection, to receive or
 * renegotiate; when those windows finish they call back to reload the lists. Reversing a payment
 * runs on background Task threads, and a shared flag blocks a second reversal while one is
 * running. Reports are written as XML with XStream, filled into JasperReports PDFs or written as
 * XLS sheets with Apache POI.
 */
package financeiro.duplicatas.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.Tema;
import norvotor.ui.util.Tempo;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import consultas.execucao.ConsultasLocais;

import core.impressao.PreparacaoJasper;
import core.permissao.ParametrosImpressora;
import core.permissao.Permissao;

import financeiro.FinanceiroContext;
import financeiro.PdvFinanceiroCallback;
import financeiro.duplicata.objeto.ClienteEmDebito;
import financeiro.duplicata.objeto.ClienteObjeto;
import financeiro.duplicata.objeto.DuplicataObjeto;
import financeiro.duplicata.objeto.DuplicatasCompensadasObjeto;
import financeiro.duplicata.objeto.DuplicatasRenegociadasObjeto;
import financeiro.duplicata.objeto.DuplicatasSeremRenegociadasObjeto;
import financeiro.duplicata.objeto.RelatDuplicatasPorCLienteObjeto;
import financeiro.duplicata.objeto.ResumoClientesEmDebito;
import financeiro.duplicatas.consulta.ConsultasDuplicatas;
import financeiro.duplicatas.dao.EstornoRecebimentoDuplicataDAO;
import financeiro.duplicatas.model.ClienteInadimplenteModel;
import financeiro.duplicatas.model.DadosClienteDuplicataModel;
import financeiro.duplicatas.model.DuplicataDeletadaModel;
import financeiro.duplicatas.model.DuplicataReceberModel;
import financeiro.duplicatas.model.DuplicatasPesquisaResultado;
import financeiro.duplicatas.model.DuplicatasReceberJuros;
import financeiro.duplicatas.model.DuplicatasReceberTotais;
import financeiro.duplicatas.model.DuplicatasResumoResultado;
import financeiro.duplicatas.model.PagamentoDuplicataModel;
import financeiro.duplicatas.model.PagamentosDuplicataResultado;
import financeiro.duplicatas.model.ReferenciaPedidoDuplicataModel;
import financeiro.duplicatas.model.RenegociacaoDuplicataModel;
import financeiro.duplicatas.model.ResumoClienteDebitoModel;
import financeiro.duplicatas.model.TotalListaResultado;
import financeiro.duplicatas.service.DuplicatasReceberService;
import financeiro.duplicatas.service.DuplicatasReceberStatus;
import financeiro.duplicatas.service.EstornarDuplicataService;
import financeiro.duplicatas.service.ResumoClientesDebitoExcelService;
import financeiro.duplicatas.service.ResumoEstornoSequencia;
import financeiro.ui.BotoesFinanceiros;

import impressao.compxml.Emit;
import impressao.model.AlvoImpressao;
import impressao.model.ParametroImpressao;
import impressao.service.Imprimir;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRXmlDataSource;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;

/**
 * Tela completa de duplicatas a receber.
 *
 * O controller coordena eventos, tabelas e delegações para services/janelas auxiliares.
 */
public class DuplicatassController {

    @FXML
    private Parent raizDuplicatas;
    /**
     * Set to true while a payment reversal is being checked or carried out, and set back to false
     * in each Task success and failure handler. solicitarEstornoRecebimento returns early while it
     * is true, and the payment menu disables its reversal item, so a second reversal cannot start
     * until the first finishes.
     */
    private boolean estornandoRecebimento;

    private static final Logger LOGGER = Logger.getLogger(DuplicatassController.class.getName());

    /**
     * Fully qualified name of the class that janelaAuxiliar() loads with Class.forName at runtime.
     * The class must extend JanelaAuxiliar and offer either a constructor taking a Stage or a
     * no-argument constructor.
     */
    private static final String JANELA_AUXILIAR_PRINCIPAL =
            "main.service.JanelaAuxiliarPrincipal";
    /**
     * This constant and the next two are names of public fields on the class above, not paths.
     * caminhoJanelaAuxiliarPrincipal reads the field with that name to get the FXML path, so a
     * rename on either side leads to NoSuchFieldException when the window opens.
     */
    private static final String FINANCEIRO_DUPLICATAS_BAIXAR =
            "FINANCEIRO_DUPLICATAS_BAIXAR";
    private static final String FINANCEIRO_DUPLICATAS_RENEGOCIAR =
            "FINANCEIRO_DUPLICATAS_RENEGOCIAR";
    private static final String CUPOM = "CUPOM";

    /**
     * Selecting index 1 of this pane is how selecionarTabCrediario brings the search results into
     * view. Its scene is also where stageAtual finds the current window when no stage was
     * injected.
     */
    @FXML
    private TabPane tabPrincipal;
    @FXML
    private TabPane tabCrediario;
    @FXML
    private TextField txFiltro;

    @FXML
    private Button jButtonResumoExcel;
    @FXML
    private Button jButton5;
    @FXML
    private TableView<ResumoClienteDebitoModel> tabelaResumo;
    @FXML
    private TextField txClienteEmDia;
    @FXML
    private TextField txClienteComPendencia;
    @FXML
    private TextField txTotalDeClientes;
    @FXML
    private TextField txDuplicatasAVencer;
    @FXML
    private TextField txDuplicatasVencidas;
    @FXML
    private TextField tx1TotalEmDebito;

    @FXML
    private RadioButton jRadioButtonTodos;
    @FXML
    private RadioButton jRadioButtonEmissao;
    @FXML
    private RadioButton jRadioButtonVencimento;
    @FXML
    private DatePicker txFiltroData1;
    @FXML
    private DatePicker txFiltroData2;
    @FXML
    private Button bPesquisar1;
    /**
     * Each of the seven check boxes c11 to c77 supplies one position of the status pattern built
     * in filtroStatusDuplicata and one label in filtroDescricaoDuplicataCliente.
     * configurarEstadoInicial ticks c22, c33, c55 and c66 on startup.
     */
    @FXML
    private CheckBox c22;
    @FXML
    private CheckBox c55;
    @FXML
    private CheckBox c33;
    @FXML
    private CheckBox c66;
    @FXML
    private CheckBox c44;
    @FXML
    private CheckBox c77;
    @FXML
    private CheckBox c11;
    @FXML
    private Label lblNomeCliente;
    @FXML
    private Button jButton4;
    @FXML
    private Button jButton1;
    @FXML
    private TableView<DuplicataReceberModel> tabelaDuplicata;

    @FXML
    private RadioButton jRadioButtonTodosClientes;
    @FXML
    private RadioButton jRadioButtonEmissaoClientes;
    @FXML
    private RadioButton jRadioButtonVencimentoClientes;
    @FXML
    private DatePicker txFiltroDataClientesInicial;
    @FXML
    private DatePicker txFiltroDataClientesFinal;
    @FXML
    private Button bPesquisar2;
    /**
     * These seven boxes drive the all-clients table through filtroStatusDuplicataClientes, in the
     * order given in that method's doc comment. configurarEstadoInicial ticks ctVencida,
     * ctEmAberto, ctRenegociaoVenc and ctRenegociaoAberto on startup.
     */
    @FXML
    private CheckBox ctVencida;
    @FXML
    private CheckBox ctFoiNegociado;
    @FXML
    private CheckBox ctEmAberto;
    @FXML
    private CheckBox ctRenegociaoAberto;
    @FXML
    private CheckBox ctDeletado;
    @FXML
    private CheckBox ctRenegociaoVenc;
    @FXML
    private CheckBox ctPagas;
    @FXML
    private TextField txFiltro1;
    @FXML
    private Button jButton10;
    @FXML
    private Button jButton11;
    @FXML
    private TableView<DuplicataReceberModel> tabelaDuplicataClientes;

    @FXML
    private DatePicker dataPagamento1;
    @FXML
    private DatePicker dataPagamento2;
    @FXML
    private Button bPesquisar4;
    @FXML
    private TextField txCliente1;
    @FXML
    private Button jButton6;
    @FXML
    private TableView<PagamentoDuplicataModel> tabelaPagamento;
    /**
     * funcaoCarregarPagamento fills these totals from the payment query. txCheque4 receives the
     * banco total and txRenegociado4 receives the emHaver total. gerarRelatorioDuplicataCompensada
     * later parses the text back with valorCampo, so it must stay a money string that the
     * currency-stripping helper can turn into a number.
     */
    @FXML private TextField txValorOriginal4;
    @FXML private TextField txAcrescimo4;
    @FXML private TextField txDesconto4;
    @FXML private TextField txValorTotalPAGO;
    @FXML private TextField txDinheiro4;
    @FXML private TextField txCartao4;
    @FXML private TextField txCheque4;
    @FXML private TextField txRenegociado4;

    @FXML private DatePicker dataPagamento3;
    @FXML private DatePicker dataPagamento4;
    @FXML private Button bPesquisar5;
    @FXML private TextField txCliente2;
    @FXML private Button jButton7;
    @FXML private TableView<RenegociacaoDuplicataModel> tabelaRenegociacao;
    @FXML private TextField txValorTotalPAGO1;

    @FXML private DatePicker dataPagamento5;
    @FXML private DatePicker dataPagamento6;
    @FXML private Button bPesquisar6;
    @FXML private TextField txCliente3;
    @FXML private Button jButton8;
    @FXML private TableView<DuplicataDeletadaModel> tabelaDeletadas;
    @FXML private TextField txValorOriginal6;

    /**
     * Each edit re-runs filtrarInadimplente, which matches the normalized text against client
     * name, CPF/CNPJ and employee.
     */
    @FXML private TextField jTextField1;
    @FXML private TableView<ClienteInadimplenteModel> tabelaInadimplente;
    /**
     * Despite its name, aplicarInadimplentes writes the number of defaulting clients here, not an
     * amount. The money total goes to tx1TotalEmDebito1.
     */
    @FXML private TextField txCompensado3;
    @FXML private TextField tx1TotalEmDebito1;


    @FXML private TextField txTotalPendente;
    @FXML private TextField txTotalVencido;
    @FXML private TextField txTotalPago;
    @FXML private TextField txFoiNegociado;
    @FXML private TextField txTotalDeletado;

    /**
     * Used only for deleting and restoring duplicatas. All queries go through
     * ConsultasLocais.exigir instead.
     */
    private final DuplicatasReceberService service = new DuplicatasReceberService();

    private final ResumoClientesDebitoExcelService resumoExcelService =
            new ResumoClientesDebitoExcelService();

    /**
     * Each backing list is replaced with setAll after a query and is wrapped by exactly one
     * FilteredList built in inicializarTabela. The tables show the filtered view, so a new result
     * replaces rows without rebinding, and the current predicate keeps applying to the new
     * contents.
     */
    private final ObservableList<ResumoClienteDebitoModel> dadosResumo =
            FXCollections.observableArrayList();
    private final ObservableList<DuplicataReceberModel> dadosDuplicata =
            FXCollections.observableArrayList();
    private final ObservableList<DuplicataReceberModel> dadosDuplicataClientes =
            FXCollections.observableArrayList();
    private final ObservableList<PagamentoDuplicataModel> dadosPagamento =
            FXCollections.observableArrayList();
    private final ObservableList<RenegociacaoDuplicataModel> dadosRenegociacao =
            FXCollections.observableArrayList();
    private final ObservableList<DuplicataDeletadaModel> dadosDeletadas =
            FXCollections.observableArrayList();
    private final ObservableList<ClienteInadimplenteModel> dadosInadimplente =
            FXCollections.observableArrayList();

    /**
     * Each filter method replaces these predicates. Because the tables display these lists,
     * getItems() on a table returns only rows that pass the current filter; the report, export and
     * select-all code depend on that.
     */
    private FilteredList<ResumoClienteDebitoModel> filtroResumo;
    private FilteredList<DuplicataReceberModel> filtroDuplicata;
    private FilteredList<DuplicataReceberModel> filtroDuplicataClientes;
    private FilteredList<PagamentoDuplicataModel> filtroPagamento;
    private FilteredList<RenegociacaoDuplicataModel> filtroRenegociacao;
    private FilteredList<DuplicataDeletadaModel> filtroDeletadas;
    private FilteredList<ClienteInadimplenteModel> filtroInadimplente;

    /**
     * Set once in configurarEstadoInicial to one day before the moment of setup, including the
     * time of day. Both search-parameter builders pass it as an Instant reference point to the
     * query.
     */
    private Date hoje;
    /**
     * Client whose duplicatas fill tabelaDuplicata. Zero means no client has been chosen:
     * pesquisarClientePorID refuses it with an alert, and atualizarAposEstorno skips the
     * per-client reload.
     */
    private int idClientePesquisa;
    /**
     * The date range used by the last per-client search, with each date taken at start of day
     * through data(). verificarDataFiltro compares it with the pickers so gerarRelatorioDuplicata
     * can search again before printing.
     */
    private Date ultimaPesquisaDataInicial;
    private Date ultimaPesquisaDataFinal;

    private PdvFinanceiroCallback pdvFinanceiroCallback;
    /**
     * Preferred owner for auxiliary windows. When setStage was never called, stageAtual() derives
     * the owner from the scene of tabPrincipal.
     */
    private Stage stage;
    /**
     * Incremented each time carregarResumoCompletoAssincrono starts. It is read and written only
     * on the FX thread, in the starter and in the success handler.
     */
    private long versaoCarregamentoResumo;

    @FXML
    private Tab tabEstornos;
    @FXML
    private RelatorioEstornosDuplicatasController relatorioEstornosController;

    /**
     * Order matters here. Tables and their filtered lists must exist before
     * configurarEstadoInicial sets dates and before carregarTelaInicial calls aplicarResumo, which
     * applies a predicate to filtroResumo. Events are wired after the default check box and radio
     * state is set.
     */
    @FXML
    private void initialize() {
        BotoesTemaInvertido.instalar(raizDuplicatas);
        inicializarTabela();
        configurarEstadoInicial();
        iniciarEventos();
        // The estornos report loads lazily, each time its tab becomes selected. The
        // selection-changed handler also fires when the tab is deselected, which is why it tests
        // isSelected first.
        tabEstornos.setOnSelectionChanged(e -> {
            if (tabEstornos.isSelected()) {
                relatorioEstornosController.carregar();
            }
        });
        carregarTelaInicial();

    }

    public void setPdvFinanceiroCallback(PdvFinanceiroCallback callback) {
        this.pdvFinanceiroCallback = callback;
    }

    /**
     * Injected by whoever opens this screen. It becomes the owner of auxiliary windows and of the
     * reversal confirmation window.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * The context menus are built here, so their item permissions are evaluated once, when the
     * screen starts. The row factories installed here are for tabelaPagamento and tabelaDeletadas.
     * iniciarEventos later installs separate double-click row factories on the summary and
     * duplicate tables.
     */
    private void inicializarTabela() {
        filtroResumo = new FilteredList<>(dadosResumo, o -> true);
        filtroDuplicata = new FilteredList<>(dadosDuplicata, o -> true);
        filtroDuplicataClientes = new FilteredList<>(dadosDuplicataClientes, o -> true);
        filtroPagamento = new FilteredList<>(dadosPagamento, o -> true);
        filtroRenegociacao = new FilteredList<>(dadosRenegociacao, o -> true);
        filtroDeletadas = new FilteredList<>(dadosDeletadas, o -> true);
        filtroInadimplente = new FilteredList<>(dadosInadimplente, o -> true);

        tabelaResumo.setItems(filtroResumo);
        tabelaDuplicata.setItems(filtroDuplicata);
        tabelaDuplicataClientes.setItems(filtroDuplicataClientes);
        tabelaPagamento.setItems(filtroPagamento);
        tabelaRenegociacao.setItems(filtroRenegociacao);
        tabelaDeletadas.setItems(filtroDeletadas);
        tabelaInadimplente.setItems(filtroInadimplente);

        inicializarTabelaResumo();
        inicializarTabelaDuplicata(tabelaDuplicata);
        inicializarTabelaDuplicata(tabelaDuplicataClientes);
        inicializarTabelaPagamento();
        inicializarTabelaRenegociacao();
        inicializarTabelaDeletadas();
        inicializarTabelaInadimplente();

        tabelaResumo.setContextMenu(menuResumo());
        tabelaDuplicata.setContextMenu(menuDuplicatas(tabelaDuplicata, TipoDePesquisa.ID));
        tabelaDuplicataClientes.setContextMenu(menuDuplicatas(tabelaDuplicataClientes, TipoDePesquisa.TODOS));
        tabelaDeletadas.setContextMenu(menuDeletadas());
        tabelaPagamento.setContextMenu(menuPagamento());
        // The mouse-pressed filter selects the row under the pointer for any button. A right-click
        // therefore makes the row under it the selected item, and menu actions that read the
        // selection act on that row.
        configurarSelecaoMouse(tabelaPagamento);
        configurarSelecaoMouse(tabelaDeletadas);
    }

    /**
     * Columns are created in one order but added with ID first. Under CONSTRAINED_RESIZE_POLICY
     * the preferred widths act as proportions of the table width. This table is not passed to
     * larguraIgual, so its widths stay settable.
     */
    private void inicializarTabelaResumo() {
        tabelaResumo.getColumns().clear();
        TableColumn<ResumoClienteDebitoModel, String> colCliente = coluna("Cliente", "nome");
        TableColumn<ResumoClienteDebitoModel, String> colCpf = colunaCpfCnpj("CPF/CNPJ", "cpf");
        TableColumn<ResumoClienteDebitoModel, String> colAVencer =
                colunaResumoValor("Duplicatas a vencer", true);
        TableColumn<ResumoClienteDebitoModel, String> colVencida =
                colunaResumoValor("Duplicata vencida", false);
        TableColumn<ResumoClienteDebitoModel, BigDecimal> colTotal =
                colunaDinheiro("Total em débito", "totalDebito");
        TableColumn<ResumoClienteDebitoModel, Integer> colId = coluna("ID", "idCliente");

        tabelaResumo.getColumns().addAll(colId, colCliente, colCpf, colAVencer, colVencida, colTotal);
        colId.setPrefWidth(70);
        colCliente.setPrefWidth(320);
        colCpf.setPrefWidth(190);
        colAVencer.setPrefWidth(180);
        colVencida.setPrefWidth(180);
        colTotal.setPrefWidth(190);
        tabelaResumo.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    /**
     * The cell value comes from valorResumo, not from a model property. A row flagged as a simple
     * summary therefore shows the placeholder text instead of an amount until the complete summary
     * replaces it.
     */
    private TableColumn<ResumoClienteDebitoModel, String> colunaResumoValor(
            String titulo,
            boolean aVencer) {

        TableColumn<ResumoClienteDebitoModel, String> coluna =
                new TableColumn<>(titulo);
        coluna.getStyleClass().add("duplicatas-moeda");
        coluna.setCellValueFactory(cell ->
                new SimpleStringProperty(
                        valorResumo(cell.getValue(), aVencer)));
        return coluna;
    }

    /**
     * Shared by both duplicate tables. The table must be editable for CheckBoxTableCell to toggle,
     * and the check box column is bound to selecionadoProperty, so ticking writes straight into
     * the model. Multi-row receive, select-all and renegotiation read that flag through
     * isSelecionado.
     */
    private void inicializarTabelaDuplicata(TableView<DuplicataReceberModel> tabela) {
        tabela.getColumns().clear();
        tabela.setEditable(true);
        TableColumn<DuplicataReceberModel, Boolean> colSelecionado = new TableColumn<>("");
        colSelecionado.setCellValueFactory(cell -> cell.getValue().selecionadoProperty());
        colSelecionado.setCellFactory(CheckBoxTableCell.forTableColumn(colSelecionado));
        colSelecionado.setEditable(true);
        colSelecionado.setPrefWidth(45);

        TableColumn<DuplicataReceberModel, Integer> colDuplicata =
                coluna("Duplicata", "idDuplicata");
        TableColumn<DuplicataReceberModel, String> colCliente = coluna("Cliente", "cliente");
        TableColumn<DuplicataReceberModel, String> colCpf = colunaCpfCnpj("CNPJ/CPF", "cpf");
        TableColumn<DuplicataReceberModel, String> colParcela = coluna("Parcela", "parcela");
        TableColumn<DuplicataReceberModel, BigDecimal> colValor = colunaDinheiro("Valor Dup", "valor");
        TableColumn<DuplicataReceberModel, LocalDate> colVencimento =
                colunaData("Vencimento", "vencimento");
        TableColumn<DuplicataReceberModel, String> colStatus = coluna("Status", "status");
        TableColumn<DuplicataReceberModel, String> colFiltro =
                coluna("Filtro", "filtroStatus");
        TableColumn<DuplicataReceberModel, LocalDate> colDataPg =
                colunaData("Data PG", "dataPagamento");
        TableColumn<DuplicataReceberModel, BigDecimal> colValorPg =
                colunaDinheiro("Valor PG", "valorPagamento");
        TableColumn<DuplicataReceberModel, Integer> colIdCliente =
                coluna("Id Cliente", "idCliente");
        TableColumn<DuplicataReceberModel, String> colReferencia =
                coluna("Referencia", "referencia");
        TableColumn<DuplicataReceberModel, LocalDateTime> colEmissao =
                colunaDataHora("Emissao", "emissao");
        TableColumn<DuplicataReceberModel, String> colObs = coluna("Obs", "obs");

        tabela.getColumns().addAll(colSelecionado, colDuplicata, colCliente, colCpf,
                colParcela, colValor, colVencimento, colStatus, colFiltro, colDataPg,
                colValorPg, colIdCliente, colReferencia, colEmissao, colObs);
        // filtroStatus is hidden but still needed, because the status predicates match against it.
        // The client id column is hidden but stays in the model used when a receipt is validated.
        // ocultar must run before larguraIgual so these columns are left out of the width
        // division.
        ocultar(colFiltro);
        ocultar(colIdCliente);
        // Each visible column gets an equal share of the width. For example, 15 columns with 2
        // hidden leaves 13 visible, each bound to one thirteenth of the table width.
        larguraIgual(tabela);
    }

    private void inicializarTabelaPagamento() {
        tabelaPagamento.getColumns().clear();
        TableColumn<PagamentoDuplicataModel, Integer> colId = coluna("Id", "id");
        TableColumn<PagamentoDuplicataModel, String> colCliente = coluna("Cliente", "cliente");
        TableColumn<PagamentoDuplicataModel, String> colCpf = colunaCpfCnpj("CPF/CNPJ", "cpf");
        TableColumn<PagamentoDuplicataModel, LocalDateTime> colData = colunaDataHora("Data", "dataHora");
        TableColumn<PagamentoDuplicataModel, BigDecimal> colValorOriginal =
                colunaDinheiro("Valor Original", "valorOriginal");
        TableColumn<PagamentoDuplicataModel, BigDecimal> colAcrescimo =
                colunaDinheiro("Acréscimo", "acrescimo");
        TableColumn<PagamentoDuplicataModel, BigDecimal> colDesconto =
                colunaDinheiro("Desconto", "desconto");
        TableColumn<PagamentoDuplicataModel, BigDecimal> colValorLiquido =
                colunaDinheiro("Valor líquido", "valorLiquido");
        TableColumn<PagamentoDuplicataModel, BigDecimal> colDinheiro = colunaDinheiro("Dinheiro", "dinheiro");
        TableColumn<PagamentoDuplicataModel, BigDecimal> colCartao = colunaDinheiro("Cartão", "cartao");
        TableColumn<PagamentoDuplicataModel, BigDecimal> colBanco = colunaDinheiro("Banco", "banco");
        TableColumn<PagamentoDuplicataModel, BigDecimal> colEmHaver =
                colunaDinheiro("Em haver", "emHaver");
        TableColumn<PagamentoDuplicataModel, BigDecimal> colCreditoLoja =
                colunaDinheiro("Crédito em loja", "creditoLoja");
        TableColumn<PagamentoDuplicataModel, String> colFuncionario =
                coluna("Funcionario", "funcionario");
        TableColumn<PagamentoDuplicataModel, String> colDuplicata = coluna("Duplicata", "duplicata");
        TableColumn<PagamentoDuplicataModel, String> colPedido = coluna("Pedido", "pedido");
        TableColumn<PagamentoDuplicataModel, String> colXml = coluna("xml", "xml");

        tabelaPagamento.getColumns().addAll(colId, colCliente, colCpf, colData, colValorOriginal,
                colAcrescimo, colDesconto, colValorLiquido, colDinheiro, colCartao, colBanco,
                colEmHaver, colCreditoLoja, colFuncionario, colDuplicata, colPedido, colXml);

        // The stored receipt XML stays out of view. imprimirComprovantePagamento reads it from the
        // selected row.
        ocultar(colXml);
        larguraIgual(tabelaPagamento);
    }

    private void inicializarTabelaRenegociacao() {
        tabelaRenegociacao.getColumns().clear();
        TableColumn<RenegociacaoDuplicataModel, Integer> colId = coluna("Id", "id");
        TableColumn<RenegociacaoDuplicataModel, String> colCliente = coluna("Cliente", "cliente");
        TableColumn<RenegociacaoDuplicataModel, String> colCpf = colunaCpfCnpj("CPF/CNPJ", "cpf");
        TableColumn<RenegociacaoDuplicataModel, LocalDateTime> colData = colunaDataHora("Data", "dataHora");
        TableColumn<RenegociacaoDuplicataModel, BigDecimal> colValor = colunaDinheiro("Valor", "valor");
        TableColumn<RenegociacaoDuplicataModel, String> colFuncionario = coluna("Funcionario", "funcionario");
        TableColumn<RenegociacaoDuplicataModel, String> colDuplicata = coluna("Duplicata", "duplicata");

        tabelaRenegociacao.getColumns().addAll(colId, colCliente, colCpf, colData, colValor,
                colFuncionario, colDuplicata);
        larguraIgual(tabelaRenegociacao);
    }

    private void inicializarTabelaDeletadas() {
        tabelaDeletadas.getColumns().clear();
        TableColumn<DuplicataDeletadaModel, Integer> colId = coluna("Id", "id");
        TableColumn<DuplicataDeletadaModel, String> colCliente = coluna("Cliente", "cliente");
        TableColumn<DuplicataDeletadaModel, String> colCpf = colunaCpfCnpj("CPF/CNPJ", "cpf");
        TableColumn<DuplicataDeletadaModel, LocalDateTime> colData = colunaDataHora("Data", "dataHora");
        TableColumn<DuplicataDeletadaModel, BigDecimal> colValor =
                colunaDinheiro("Valor Original", "valorOriginal");
        TableColumn<DuplicataDeletadaModel, String> colFuncionario =
                coluna("Funcionario", "funcionario");
        TableColumn<DuplicataDeletadaModel, Integer> colDuplicata =
                coluna("Duplicata", "idDuplicata");
        TableColumn<DuplicataDeletadaModel, Integer> colIdCliente =
                coluna("IdCliente", "idCliente");

        tabelaDeletadas.getColumns().addAll(colId, colCliente, colCpf, colData, colValor,
                colFuncionario, colDuplicata, colIdCliente);
        ocultar(colIdCliente);
        larguraIgual(tabelaDeletadas);
    }

    private void inicializarTabelaInadimplente() {
        tabelaInadimplente.getColumns().clear();
        TableColumn<ClienteInadimplenteModel, String> colCliente = coluna("Cliente", "cliente");
        TableColumn<ClienteInadimplenteModel, String> colCpf = colunaCpfCnpj("CPF/CNPJ", "cpf");
        TableColumn<ClienteInadimplenteModel, BigDecimal> colTotal =
                colunaDinheiro("Total em débito", "totalDebito");
        TableColumn<ClienteInadimplenteModel, LocalDate> colAtualizacao =
                colunaData("Data da inclusao", "atualizacao");
        TableColumn<ClienteInadimplenteModel, String> colFuncionario =
                coluna("Funcionario", "funcionario");

        tabelaInadimplente.getColumns().addAll(colCliente, colCpf, colTotal, colAtualizacao,
                colFuncionario);
        larguraIgual(tabelaInadimplente);
    }

    /**
     * Generic column backed by PropertyValueFactory, which looks up the named property on the row
     * class by reflection. For "idDuplicata" it tries idDuplicataProperty() and then
     * getIdDuplicata(). A misspelled name gives empty cells instead of a compile error.
     */
    private <S, T> TableColumn<S, T> coluna(String titulo, String propriedade) {
        TableColumn<S, T> coluna = new TableColumn<>(titulo);
        coluna.setCellValueFactory(new PropertyValueFactory<>(propriedade));
        return coluna;
    }

    /**
     * Adds the money style class and the shared currency cell formatting on top of the plain
     * property column. The resumo value columns add the same style class by hand.
     */
    private <S> TableColumn<S, BigDecimal> colunaDinheiro(String titulo, String propriedade) {
        TableColumn<S, BigDecimal> coluna = coluna(titulo, propriedade);
        coluna.getStyleClass().add("duplicatas-moeda");
        FormatGeral.formatoColDinheiro(coluna);
        return coluna;
    }

    private <S> TableColumn<S, LocalDate> colunaData(String titulo, String propriedade) {
        TableColumn<S, LocalDate> coluna = coluna(titulo, propriedade);
        FormatGeral.formatoColLocalData(coluna);
        return coluna;
    }

    private <S> TableColumn<S, LocalDateTime> colunaDataHora(String titulo, String propriedade) {
        TableColumn<S, LocalDateTime> coluna = coluna(titulo, propriedade);
        FormatGeral.formatoColLocalDateTime(coluna);
        return coluna;
    }

    private <S> TableColumn<S, String> colunaCpfCnpj(String titulo, String propriedade) {
        TableColumn<S, String> coluna = coluna(titulo, propriedade);
        FormatGeral.formatoColCpfCnpj(coluna);
        return coluna;
    }

    /**
     * Besides setting visible to false, this pins minimum, preferred and maximum width to zero, so
     * the column takes no space even if a policy or the user tries to resize it.
     */
    private void ocultar(TableColumn<?, ?> coluna) {
        coluna.setVisible(false);
        coluna.setMinWidth(0);
        coluna.setPrefWidth(0);
        coluna.setMaxWidth(0);
    }

    /**
     * Binds each visible column's prefWidth to the table width divided by the visible count, so
     * columns keep equal widths when the window is resized. A bound property cannot be set
     * directly, so later setPrefWidth calls on these columns would throw. With no visible columns
     * the method returns before dividing.
     */
    private void larguraIgual(TableView<?> tabela) {
        int colunasVisiveis = (int) tabela.getColumns().stream()
                .filter(TableColumnBase::isVisible)
                .count();
        if (colunasVisiveis == 0) {
            return;
        }
        for (TableColumn<?, ?> coluna : tabela.getColumns()) {
            if (coluna.isVisible()) {
                coluna.prefWidthProperty().bind(tabela.widthProperty().divide(colunasVisiveis));
            }
        }
    }

    private void configurarEstadoInicial() {
        ToggleGroup filtroCliente = new ToggleGroup();
        jRadioButtonTodos.setToggleGroup(filtroCliente);
        jRadioButtonEmissao.setToggleGroup(filtroCliente);
        jRadioButtonVencimento.setToggleGroup(filtroCliente);
        jRadioButtonTodos.setSelected(true);

        ToggleGroup filtroTodosClientes = new ToggleGroup();
        jRadioButtonTodosClientes.setToggleGroup(filtroTodosClientes);
        jRadioButtonEmissaoClientes.setToggleGroup(filtroTodosClientes);
        jRadioButtonVencimentoClientes.setToggleGroup(filtroTodosClientes);
        jRadioButtonTodosClientes.setSelected(true);

        c22.setSelected(true);
        c33.setSelected(true);
        c55.setSelected(true);
        c66.setSelected(true);
        ctVencida.setSelected(true);
        ctEmAberto.setSelected(true);
        ctRenegociaoVenc.setSelected(true);
        ctRenegociaoAberto.setSelected(true);

        configurarDatasBrasileiras();

        Calendar calendario1 = Calendar.getInstance();
        calendario1.add(Calendar.MONTH, -3);
        txFiltroData1.setValue(toLocalDate(calendario1.getTime()));
        txFiltroDataClientesInicial.setValue(toLocalDate(calendario1.getTime()));

        Calendar calendario2 = Calendar.getInstance();
        calendario2.add(Calendar.MONTH, +1);
        txFiltroData2.setValue(toLocalDate(calendario2.getTime()));
        txFiltroDataClientesFinal.setValue(toLocalDate(calendario2.getTime()));

        Calendar hojeCalendario = Calendar.getInstance();
        dataPagamento2.setValue(toLocalDate(hojeCalendario.getTime()));
        dataPagamento4.setValue(toLocalDate(hojeCalendario.getTime()));
        dataPagamento6.setValue(toLocalDate(hojeCalendario.getTime()));
        // getActualMinimum for DAY_OF_MONTH is 1, so this moves the calendar to the first of the
        // month. It must come after the three end-date assignments because it changes the same
        // calendar they read.
        hojeCalendario.set(Calendar.DAY_OF_MONTH, hojeCalendario.getActualMinimum(Calendar.DAY_OF_MONTH));
        dataPagamento1.setValue(toLocalDate(hojeCalendario.getTime()));
        dataPagamento3.setValue(toLocalDate(hojeCalendario.getTime()));
        dataPagamento5.setValue(toLocalDate(hojeCalendario.getTime()));

        // hoje takes the moment one day before now, with the time of day kept, not a start-of-day
        // value.
        Calendar ontem = Calendar.getInstance();
        ontem.add(Calendar.DAY_OF_MONTH, -1);
        hoje = ontem.getTime();
        // Records the initial range through data(), so verificarDataFiltro returns false until the
        // user changes a picker.
        ultimaPesquisaDataInicial = data(txFiltroData1);
        ultimaPesquisaDataFinal = data(txFiltroData2);

        // Total fields are display-only. Fields not injected by the FXML are null and skipped by
        // deixarSomenteLeitura.
        deixarSomenteLeitura(txClienteEmDia, txClienteComPendencia, txTotalDeClientes,
                txDuplicatasAVencer, txDuplicatasVencidas, tx1TotalEmDebito, txTotalPendente,
                txTotalVencido, txTotalPago, txFoiNegociado, txTotalDeletado, txValorOriginal4,
                txAcrescimo4, txDesconto4, txValorTotalPAGO, txDinheiro4, txCartao4,
                txCheque4, txRenegociado4, txValorTotalPAGO1, txValorOriginal6,
                txCompensado3, tx1TotalEmDebito1);
        lblNomeCliente.setText("NOME");
        estaHabilitadoFiltroData();
    }

    private void configurarDatasBrasileiras() {
        Tempo.configurarFormatoBrasileiro(txFiltroData1);
        Tempo.configurarFormatoBrasileiro(txFiltroData2);
        Tempo.configurarFormatoBrasileiro(txFiltroDataClientesInicial);
        Tempo.configurarFormatoBrasileiro(txFiltroDataClientesFinal);
        Tempo.configurarFormatoBrasileiro(dataPagamento1);
        Tempo.configurarFormatoBrasileiro(dataPagamento2);
        Tempo.configurarFormatoBrasileiro(dataPagamento3);
        Tempo.configurarFormatoBrasileiro(dataPagamento4);
        Tempo.configurarFormatoBrasileiro(dataPagamento5);
        Tempo.configurarFormatoBrasileiro(dataPagamento6);
    }

    /**
     * The export and report buttons run through executarComAlerta, so any exception they throw
     * becomes an alert with its message instead of escaping to the FX thread.
     */
    private void iniciarEventos() {
        jButton5.setOnAction(e -> gerarRelatorioResumo());
        jButtonResumoExcel.setOnAction(e -> executarComAlerta(this::exportarResumoParaExcel));
        bPesquisar1.setOnAction(e -> pesquisarClienteSelecionado());

        bPesquisar2.setOnAction(e -> pesquisarTodosOsClientes());

        bPesquisar4.setOnAction(e -> executarComAlerta(this::funcaoCarregarPagamento));

        bPesquisar5.setOnAction(e -> executarComAlerta(this::carregarDadosReneg));
        bPesquisar6.setOnAction(e -> executarComAlerta(this::carregarDadosDeletados));


        jButton1.setOnAction(e -> executarComAlerta(this::gerarRelatorioDuplicata));
        jButton4.setOnAction(e -> executarComAlerta(() -> exportarDupParaExcel(tabelaDuplicata)));
        jButton10.setOnAction(e -> executarComAlerta(() -> exportarDupParaExcel(tabelaDuplicataClientes)));
        jButton11.setOnAction(e -> executarComAlerta(this::gerarRelatorioTodosClientes));
        jButton6.setOnAction(e -> executarComAlerta(this::gerarRelatorioDuplicataCompensada));
        jButton7.setOnAction(e -> executarComAlerta(this::gerarRelatorioDuplicataRenegociacao));
        jButton8.setOnAction(e -> executarComAlerta(this::gerarRelatorioDuplicataDeletada));

        // Text filters react to every keystroke by rebuilding the predicate. The all-clients table
        // shares a method with its status check boxes, so its text and status filters always apply
        // together.
        txFiltro.textProperty().addListener((obs, old, text) -> filtrado(text));
        txFiltro1.textProperty().addListener((obs, old, text) -> filtroStatusDuplicataClientes());
        txCliente1.textProperty().addListener((obs, old, text) -> filtrarPagamento());
        txCliente2.textProperty().addListener((obs, old, text) -> filtrarRenegociacao());
        txCliente3.textProperty().addListener((obs, old, text) -> filtrarDeletadas());
        jTextField1.textProperty().addListener((obs, old, text) -> filtrarInadimplente());

        // Every status check box of a table rebuilds the same full seven-position pattern,
        // whichever box changed.
        configurarCheckFiltros(c11, c22, c33, c44, c55, c66, c77);
        configurarCheckFiltrosClientes(ctPagas, ctEmAberto, ctVencida, ctDeletado,
                ctRenegociaoVenc, ctRenegociaoAberto, ctFoiNegociado);

        // Only the per-client radios enable or disable their date pickers. The all-clients radios
        // have no handler, so their pickers stay enabled.
        jRadioButtonTodos.setOnAction(e -> estaHabilitadoFiltroData());
        jRadioButtonEmissao.setOnAction(e -> estaHabilitadoFiltroData());
        jRadioButtonVencimento.setOnAction(e -> estaHabilitadoFiltroData());

        configurarDuploClique(tabelaResumo, linha -> {
            idClientePesquisa = linha.getIdCliente();
            jRadioButtonTodos.setSelected(true);
            estaHabilitadoFiltroData();
            pesquisarClientePorID(idClientePesquisa);
        });
        // The double-click handler receives only the clicked row. The row factory's mouse-pressed
        // filter has already made that row the selected one that receberDuplicata reads.
        configurarDuploClique(tabelaDuplicata, linha -> funcaoRecDuplicata(tabelaDuplicata, TipoDePesquisa.ID));
        configurarDuploClique(tabelaDuplicataClientes,
                linha -> funcaoRecDuplicata(tabelaDuplicataClientes, TipoDePesquisa.TODOS));

        // Unlike a double-click, Enter on the summary leaves the radio as it is, so the search
        // keeps any emission or due-date range.
        tabelaResumo.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                ResumoClienteDebitoModel linha = tabelaResumo.getSelectionModel().getSelectedItem();
                if (linha != null) {
                    idClientePesquisa = linha.getIdCliente();
                    pesquisarClientePorID(idClientePesquisa);
                }
            }
        });
        // Enter receives all ticked rows of the table through bBaixarDuplicata, while a
        // double-click receives only the highlighted row.
        tabelaDuplicata.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                bBaixarDuplicata(tabelaDuplicata, TipoDePesquisa.ID);
            }
        });
        tabelaDuplicataClientes.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                bBaixarDuplicata(tabelaDuplicataClientes, TipoDePesquisa.TODOS);
            }
        });
    }

    private void configurarCheckFiltros(CheckBox... checks) {
        for (CheckBox check : checks) {
            check.setOnAction(e -> filtroStatusDuplicata());
        }
    }

    private void configurarCheckFiltrosClientes(CheckBox... checks) {
        for (CheckBox check : checks) {
            check.setOnAction(e -> filtroStatusDuplicataClientes());
        }
    }

    /**
     * The custom row factory replaces the default one. The mouse-pressed filter selects the row
     * before click handlers run. Empty rows, which the table creates to fill its viewport, are
     * ignored, so double-clicking below the data does nothing.
     */
    private <T> void configurarDuploClique(TableView<T> tabela, AcaoLinha<T> acao) {
        tabela.setRowFactory(tv -> {
            TableRow<T> row = new TableRow<>();
            row.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                if (!row.isEmpty()) {
                    tabela.getSelectionModel().select(row.getIndex());
                }
            });
            row.setOnMouseClicked(event -> {
                if (event.getButton() == MouseButton.PRIMARY
                        && event.getClickCount() == 2
                        && !row.isEmpty()) {
                    acao.executar(row.getItem());
                }
            });
            return row;
        });
    }

    /**
     * Gives tables without a double-click action the same press-to-select behaviour, so a
     * right-click selects the row its context menu will act on.
     */
    private <T> void configurarSelecaoMouse(TableView<T> tabela) {
        tabela.setRowFactory(tv -> {
            TableRow<T> row = new TableRow<>();
            row.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                if (!row.isEmpty()) {
                    tabela.getSelectionModel().select(row.getIndex());
                }
            });
            return row;
        });
    }

    /**
     * Runs synchronously on the FX thread. The interest and fine rates go into the shared
     * FinanceiroContext for other screens. A fast simple summary is shown first, then the complete
     * one loads in the background and replaces it. An exception at any step skips the steps after
     * it; for example, a failed rate query leaves the summary empty.
     */
    private void carregarTelaInicial() {
        executarComAlerta(() -> {
            DuplicatasReceberJuros juros =
                    ConsultasLocais.exigir(ConsultasDuplicatas.Juros.CHAVE,
                            new ConsultasDuplicatas.SemParametros());
            FinanceiroContext.jurosCred = juros.getJuros();
            FinanceiroContext.multaCred = juros.getMulta();

            aplicarResumo(ConsultasLocais.exigir(ConsultasDuplicatas.ResumoSimples.CHAVE,
                    new ConsultasDuplicatas.SemParametros()));
            carregarResumoCompletoAssincrono();
            aplicarInadimplentes(
                    ConsultasLocais.exigir(ConsultasDuplicatas.Inadimplentes.CHAVE,
                            new ConsultasDuplicatas.SemParametros()).dados()
            );
        });
    }

    /**
     * The version is captured before the Task starts. If load 1 is still running when a refresh
     * starts load 2, the counter becomes 2, and load 1's result is ignored when it arrives. Task
     * runs its success handler on the FX thread, so the check and aplicarResumo touch the UI
     * safely. The daemon thread does not keep the JVM alive at exit.
     */
    private void carregarResumoCompletoAssincrono() {
        final long versao = ++versaoCarregamentoResumo;
        Task<DuplicatasResumoResultado> tarefa = new Task<>() {
            @Override
            protected DuplicatasResumoResultado call() throws Exception {
                return ConsultasLocais.exigir(ConsultasDuplicatas.ResumoCompleto.CHAVE,
                        new ConsultasDuplicatas.SemParametros());
            }
        };
        // Descarta o resultado se outra carga foi iniciada depois desta.
        tarefa.setOnSucceeded(evento -> {
            if (versao == versaoCarregamentoResumo) {
                aplicarResumo(tarefa.getValue());
            }
        });
        // A failure is only logged. The screen keeps whatever summary was applied before, usually
        // the simple one.
        tarefa.setOnFailed(evento -> LOGGER.log(Level.WARNING,
                "Nao foi possivel carregar o resumo completo das duplicatas",
                tarefa.getException()));
        Thread thread = new Thread(tarefa, "resumo-duplicatas-receber");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * In simple mode the per-status counts and amounts are not available, so placeholders are
     * shown; the client count and total debt are always filled. The last step re-applies the
     * summary text filter with the field's current text.
     */
    private void aplicarResumo(DuplicatasResumoResultado resultado) {
        dadosResumo.setAll(resultado.getClientes());
        if (resultado.isResumoSimples()) {
            texto(txClienteComPendencia, "#");
            texto(txClienteEmDia, "#");
            texto(txDuplicatasAVencer, "R$ #,##");
            texto(txDuplicatasVencidas, "R$ #,##");
        } else {
            inteiro(txClienteComPendencia, resultado.getClientesComPendencia());
            inteiro(txClienteEmDia, resultado.getClientesEmDia());
            texto(txDuplicatasAVencer, dinheiro(resultado.getDuplicatasAVencer()));
            texto(txDuplicatasVencidas, dinheiro(resultado.getDuplicatasVencidas()));
        }
        inteiro(txTotalDeClientes, resultado.getTotalClientes());
        texto(tx1TotalEmDebito, dinheiro(resultado.getTotalDebito()));
        filtrado(txFiltro.getText());
    }

    /**
     * With no selected summary row it falls back to the last searched client. On first use that id
     * is 0, which produces the "select a client" alert.
     */
    private void pesquisarClienteSelecionado() {
        ResumoClienteDebitoModel linha = tabelaResumo.getSelectionModel().getSelectedItem();
        if (linha != null) {
            idClientePesquisa = linha.getIdCliente();
        }
        pesquisarClientePorID(idClientePesquisa);
    }

    /**
     * Switches to the first crediário sub-tab before querying. The label takes the client name
     * from the first returned row, or "NOME" when no duplicatas come back. filtroStatusDuplicata
     * then clears ticks and applies the status pattern.
     */
    private void pesquisarClientePorID(int idCliente) {
        if (idCliente == 0) {
            alerta("Selecione um cliente.");
            return;
        }
        executarComAlerta(() -> {
            selecionarTabCrediario(0);
            DuplicatasPesquisaResultado resultado =
                    consultarDuplicatas(parametrosPorCliente(idCliente));
            dadosDuplicata.setAll(resultado.getDuplicatas());
            atualizarTotaisDuplicata(resultado.getTotais());
            lblNomeCliente.setText(resultado.getDuplicatas().isEmpty()
                    ? "NOME" : resultado.getDuplicatas().get(0).getCliente());
            filtroStatusDuplicata();
        });
    }

    /**
     * Shares the five total fields with the per-client search, so whichever search ran last
     * decides the totals shown.
     */
    private void pesquisarTodosOsClientes() {
        executarComAlerta(() -> {
            selecionarTabCrediario(1);
            DuplicatasPesquisaResultado resultado =
                    consultarDuplicatas(parametrosTodosClientes());
            dadosDuplicataClientes.setAll(resultado.getDuplicatas());
            atualizarTotaisDuplicata(resultado.getTotais());
            filtroStatusDuplicataClientes();
        });
    }

    /**
     * Checks for null and tab count, so on a layout missing either pane or sub-tab it simply
     * selects nothing.
     */
    private void selecionarTabCrediario(int subTab) {
        if (tabPrincipal != null && tabPrincipal.getTabs().size() > 1) {
            tabPrincipal.getSelectionModel().select(1);
        }
        if (tabCrediario != null && tabCrediario.getTabs().size() > subTab) {
            tabCrediario.getSelectionModel().select(subTab);
        }
    }

    /**
     * The query period runs from the start of the first picker's day to the end of the second
     * picker's day, as produced by Datas. An empty picker falls back to today through data().
     */
    private void funcaoCarregarPagamento() throws Exception {
        PagamentosDuplicataResultado resultado = ConsultasLocais.exigir(ConsultasDuplicatas.Pagamentos.CHAVE,
                new ConsultasDuplicatas.Periodo(
                        Datas.dataHoraInicial(data(dataPagamento1)).toLocalDateTime(),
                        Datas.dataHoraFinal(data(dataPagamento2)).toLocalDateTime()));
        dadosPagamento.setAll(resultado.getPagamentos());
        texto(txValorOriginal4, dinheiro(resultado.getValorOriginal()));
        texto(txAcrescimo4, dinheiro(resultado.getAcrescimo()));
        texto(txDesconto4, dinheiro(resultado.getDesconto()));
        texto(txDinheiro4, dinheiro(resultado.getDinheiro()));
        texto(txCartao4, dinheiro(resultado.getCartao()));
        texto(txCheque4, dinheiro(resultado.getBanco()));
        texto(txRenegociado4, dinheiro(resultado.getEmHaver()));
        texto(txValorTotalPAGO, dinheiro(resultado.getValorLiquido()));
        filtrarPagamento();
    }

    /**
     * Same period rule as payments, using the third and fourth pickers. The single total lands in
     * txValorTotalPAGO1.
     */
    private void carregarDadosReneg() throws Exception {
        TotalListaResultado<RenegociacaoDuplicataModel> resultado = ConsultasLocais.exigir(
                ConsultasDuplicatas.Renegociacoes.CHAVE, new ConsultasDuplicatas.Periodo(
                        Datas.dataHoraInicial(data(dataPagamento3)).toLocalDateTime(),
                        Datas.dataHoraFinal(data(dataPagamento4)).toLocalDateTime())).dados();
        dadosRenegociacao.setAll(resultado.getItens());
        texto(txValorTotalPAGO1, dinheiro(resultado.getTotal()));
        filtrarRenegociacao();
    }

    /**
     * Uses the fifth and sixth pickers. restaurarDupDeletada also calls this to refresh the list
     * after a restore.
     */
    private void carregarDadosDeletados() throws Exception {
        TotalListaResultado<DuplicataDeletadaModel> resultado = ConsultasLocais.exigir(
                ConsultasDuplicatas.Deletadas.CHAVE, new ConsultasDuplicatas.Periodo(
                        Datas.dataHoraInicial(data(dataPagamento5)).toLocalDateTime(),
                        Datas.dataHoraFinal(data(dataPagamento6)).toLocalDateTime())).dados();
        dadosDeletadas.setAll(resultado.getItens());
        texto(txValorOriginal6, dinheiro(resultado.getTotal()));
        filtrarDeletadas();
    }

    /**
     * The defaulting-client count comes from the number of returned rows, not from a query total.
     */
    private void aplicarInadimplentes(TotalListaResultado<ClienteInadimplenteModel> resultado) {
        dadosInadimplente.setAll(resultado.getItens());
        inteiro(txCompensado3, resultado.getItens().size());
        texto(tx1TotalEmDebito1, dinheiro(resultado.getTotal()));
        filtrarInadimplente();
    }

    /**
     * Copies each query row field by field into a DuplicataReceberModel, whose properties back the
     * table columns and the selection check box. The five totals are added onto the result's own
     * totals object instead of being replaced, so the figures shown are exactly what this
     * conversion accumulated.
     */
    private DuplicatasPesquisaResultado consultarDuplicatas(ConsultasDuplicatas.PesquisaParametros parametros) {
        ConsultasDuplicatas.PesquisaResultado dados = ConsultasLocais.exigir(ConsultasDuplicatas.Pesquisa.CHAVE,
                parametros);
        DuplicatasPesquisaResultado resultado = new DuplicatasPesquisaResultado();
        for (ConsultasDuplicatas.Duplicata i : dados.itens()) {
            DuplicataReceberModel linha = new DuplicataReceberModel();
            linha.setIdDuplicata(i.idDuplicata());
            linha.setCliente(i.cliente());
            linha.setCpf(i.cpf());
            linha.setParcela(i.parcela());
            linha.setValor(i.valor());
            linha.setVencimento(i.vencimento());
            linha.setStatus(i.status());
            linha.setFiltroStatus(i.filtroStatus());
            linha.setDataPagamento(i.dataPagamento());
            linha.setValorPagamento(i.valorPagamento());
            linha.setIdCliente(i.idCliente());
            linha.setReferencia(i.referencia());
            linha.setEmissao(i.emissao());
            linha.setObs(i.obs());
            resultado.addDuplicata(linha);
        }
        DuplicatasReceberTotais destino = resultado.getTotais();
        DuplicatasReceberTotais origem = dados.totais();
        destino.addTotalPendente(origem.getTotalPendente());
        destino.addTotalPago(origem.getTotalPago());
        destino.addTotalDeletado(origem.getTotalDeletado());
        destino.addTotalFoiNegociado(origem.getTotalFoiNegociado());
        destino.addTotalVencido(origem.getTotalVencido());
        return resultado;
    }

    /**
     * Has a side effect: it records the picker range for verificarDataFiltro. The radios decide
     * the date basis in this order: due date, then emission, otherwise no period. The recorded
     * range goes through data(), which replaces an empty picker with today, while the query gets
     * the raw picker values.
     */
    private ConsultasDuplicatas.PesquisaParametros parametrosPorCliente(int idCliente) {
        ultimaPesquisaDataInicial = data(txFiltroData1);
        ultimaPesquisaDataFinal = data(txFiltroData2);
        ConsultasDuplicatas.DataBase base = jRadioButtonVencimento.isSelected()
                ? ConsultasDuplicatas.DataBase.VENCIMENTO : jRadioButtonEmissao.isSelected()
                ? ConsultasDuplicatas.DataBase.EMISSAO : ConsultasDuplicatas.DataBase.SEM_PERIODO;
        return new ConsultasDuplicatas.PesquisaParametros(idCliente, base, txFiltroData1.getValue(),
                txFiltroData2.getValue(), Instant.ofEpochMilli(hoje.getTime()));
    }

    private ConsultasDuplicatas.PesquisaParametros parametrosTodosClientes() {
        ConsultasDuplicatas.DataBase base = jRadioButtonTodosClientes.isSelected()
                ? ConsultasDuplicatas.DataBase.EMISSAO_E_VENCIMENTO
                : jRadioButtonEmissaoClientes.isSelected() ? ConsultasDuplicatas.DataBase.EMISSAO
                : jRadioButtonVencimentoClientes.isSelected() ? ConsultasDuplicatas.DataBase.VENCIMENTO
                : ConsultasDuplicatas.DataBase.SEM_PERIODO;
        return new ConsultasDuplicatas.PesquisaParametros(0, base,
                txFiltroDataClientesInicial.getValue(), txFiltroDataClientesFinal.getValue(),
                Instant.ofEpochMilli(hoje.getTime()));
    }

    private void atualizarTotaisDuplicata(DuplicatasReceberTotais totais) {
        texto(txTotalPago, dinheiro(totais.getTotalPago()));
        texto(txTotalPendente, dinheiro(totais.getTotalPendente()));
        texto(txTotalDeletado, dinheiro(totais.getTotalDeletado()));
        texto(txTotalVencido, dinheiro(totais.getTotalVencido()));
        texto(txFoiNegociado, dinheiro(totais.getTotalFoiNegociado()));
    }

    /**
     * setarFalse clears every tick first, so rows the new filter hides cannot stay ticked and be
     * received by mistake.
     */
    private void filtroStatusDuplicata() {
        setarFalse(dadosDuplicata);
        // Cada posição da expressão aceita qualquer caractere ('.') ou exige '0'.
        String filtro = posicaoFiltro(c22.isSelected())
                + posicaoFiltro(c44.isSelected())
                + posicaoFiltro(c11.isSelected())
                + posicaoFiltro(c33.isSelected())
                + posicaoFiltro(c55.isSelected())
                + posicaoFiltro(c66.isSelected())
                + posicaoFiltro(c77.isSelected());
        // String.matches must match the whole string, so a status must be exactly seven
        // characters. For example, with only the first two boxes ticked the pattern is "..00000":
        // "1000000" passes, while "0010000" fails because its third character must be '0'.
        filtroDuplicata.setPredicate(linha -> linha.getFiltroStatus().matches(filtro));
    }

    /**
     * This uses the same seven-position pattern as filtroStatusDuplicata, with the boxes in the same
     * order: vencida, deletada, paga, em aberto, renegociada vencida, renegociada em aberto, foi
     * negociado. Reordering the boxes in either method makes them disagree with the row status
     * strings. A row must match the status pattern and also contain the normalized text from
     * txFiltro1.
     */
    private void filtroStatusDuplicataClientes() {
        setarFalse(dadosDuplicataClientes);
        // The search text is normalized before matching. For example, "123.456.789-00" becomes
        // "12345678900", so a document number matches with or without punctuation.
        String textoFiltro = normalizarFiltro(txFiltro1.getText());
        String filtroStatus = posicaoFiltro(ctVencida.isSelected())
                + posicaoFiltro(ctDeletado.isSelected())
                + posicaoFiltro(ctPagas.isSelected())
                + posicaoFiltro(ctEmAberto.isSelected())
                + posicaoFiltro(ctRenegociaoVenc.isSelected())
                + posicaoFiltro(ctRenegociaoAberto.isSelected())
                + posicaoFiltro(ctFoiNegociado.isSelected());
        filtroDuplicataClientes.setPredicate(linha ->
                linha.getFiltroStatus().matches(filtroStatus)
                        && linha.contemNormalizado(textoFiltro));
    }

    /**
     * Applied on every keystroke in txFiltro and again by aplicarResumo after each summary load.
     */
    private void filtrado(String text) {
        String filtro = normalizarFiltro(text);
        filtroResumo.setPredicate(linha -> linha.contemNormalizado(filtro));
    }

    private void filtrarPagamento() {
        String filtro = normalizarFiltro(txCliente1.getText());
        filtroPagamento.setPredicate(linha -> linha.contemNormalizado(filtro));
    }

    private void filtrarRenegociacao() {
        String filtro = normalizarFiltro(txCliente2.getText());
        filtroRenegociacao.setPredicate(linha -> linha.contemNormalizado(filtro));
    }

    private void filtrarDeletadas() {
        String filtro = normalizarFiltro(txCliente3.getText());
        filtroDeletadas.setPredicate(linha -> linha.contemNormalizado(filtro));
    }

    /**
     * A blank filter keeps every row. Otherwise a row stays if its normalized client name,
     * CPF/CNPJ or employee contains the text. normalizarFiltro turns null fields into "", which
     * contains no non-blank filter.
     */
    private void filtrarInadimplente() {
        String filtro = normalizarFiltro(jTextField1.getText());
        filtroInadimplente.setPredicate(linha -> filtro.isBlank()
                || normalizarFiltro(linha.getCliente()).contains(filtro)
                || normalizarFiltro(linha.getCpf()).contains(filtro)
                || normalizarFiltro(linha.getFuncionario()).contains(filtro));
    }

    /**
     * Ticked means the position may hold any character; unticked means the row's status character
     * there must be '0'.
     */
    private String posicaoFiltro(boolean foiSelecionado) {
        return foiSelecionado ? "." : "0";
    }

    private void setarFalse(List<DuplicataReceberModel> linhas) {
        for (DuplicataReceberModel linha : linhas) {
            linha.setSelecionado(false);
        }
    }

    private ContextMenu menuResumo() {
        return new ContextMenu(item("Exibir Duplicatas Cliente", this::exibirDuplicatasClienteSelecionado));
    }

    /**
     * Permissions are read once, when the menu is built at startup, so a permission change takes
     * effect on the next screen load. The receive, renegotiate and delete paths also check
     * permission again when run. The TipoDePesquisa value decides which list is reloaded after
     * each action.
     */
    private ContextMenu menuDuplicatas(TableView<DuplicataReceberModel> tabela, TipoDePesquisa pesquisa) {
        MenuItem selecionarTodas = item("Selecionar todas", () -> selecionarTodasAsLinhasDaTabela(tabela));
        MenuItem receberSelecionadas = item("Receber duplicatas selecionadas", () -> bBaixarDuplicata(tabela, pesquisa));
        MenuItem receberEsta = item("Receber esta duplicata", () -> funcaoRecDuplicata(tabela, pesquisa));
        MenuItem renegociar = item("Renegociar", () -> renegociarFuncao(tabela, pesquisa));
        MenuItem imprimir = item("Imprimir duplicata", () -> imprimirDuplicata(tabela));
        MenuItem exibirRef = item("Exibir referencia na tela", () -> detalhe(tabela));
        MenuItem imprimirRef = item("Imprimir referencia", () -> imprimirReferenciaNaTela(tabela));
        MenuItem deletar = item("Deletar duplicata", () -> executarComAlerta(() -> deletarDup(tabela, pesquisa)));
        MenuItem whatsapp = item("Abrir Whatsapp", () -> abrirWhatsapp(tabela));
        receberSelecionadas.setDisable(!Permissao.isPermDuplicatas());
        receberEsta.setDisable(!Permissao.isPermDuplicatas());
        renegociar.setDisable(!Permissao.isPermRenegociarDuplicata());
        deletar.setDisable(!Permissao.isPermDeletarDuplicata());
        return new ContextMenu(selecionarTodas, receberSelecionadas, receberEsta, renegociar,
                imprimir, exibirRef, imprimirRef, deletar, whatsapp);
    }

    private ContextMenu menuDeletadas() {
        return new ContextMenu(item("Restaurar duplicata", () -> executarComAlerta(this::restaurarDupDeletada)));
    }

    /**
     * onShowing runs each time the menu opens. The reversal item is disabled while a reversal is
     * running, when permission is denied, or when no payment row is selected.
     */
    private ContextMenu menuPagamento() {
        MenuItem estornar = item("Estornar duplicatas", this::solicitarEstornoRecebimento);
        ContextMenu menu = new ContextMenu(
                item("Imprimir comprovante", this::imprimirComprovantePagamento),
                estornar);
        menu.setOnShowing(e -> estornar.setDisable(
                estornandoRecebimento
                        || !EstornarDuplicataService.permitido()
                        || tabelaPagamento.getSelectionModel().getSelectedItem() == null
        ));
        return menu;
    }

    /**
     * Three phases: a background Task fetches the reversal plan for the selected payment; the FX
     * thread shows a confirmation window; confirmarEstornoRecebimento then runs the reversal on
     * another Task. Permission and closed-till failures are thrown, so executarComAlerta shows
     * them as alerts.
     */
    private void solicitarEstornoRecebimento() {
        executarComAlerta(() -> {
            if (estornandoRecebimento) {
                return;
            }
            if (!EstornarDuplicataService.permitido()) {
                throw new Exception("Acesso bloqueado pelo administrador!");
            }
            if (FinanceiroContext.isCaixaFechado()) {
                throw new Exception("Faça a abertura do caixa antes de estornar.");
            }
            // The row is captured before the Task starts, so changing the selection while the
            // query runs does not change which payment is reversed.
            PagamentoDuplicataModel linha = exigirSelecionada(tabelaPagamento);
            estornandoRecebimento = true;
            Task<EstornoRecebimentoDuplicataDAO.PlanoSequencia> consulta =
                    new Task<>() {
                        @Override
                        protected EstornoRecebimentoDuplicataDAO.PlanoSequencia call()
                                throws Exception {
                            return new EstornarDuplicataService()
                                    .consultarSequencia(linha.getId());
                        }
                    };
            // The flag is cleared before confirmation, so cancelling the window leaves no reversal
            // blocked. confirmarEstornoRecebimento sets it again only if the user confirms.
            consulta.setOnSucceeded(e -> {
                estornandoRecebimento = false;
                executarComAlerta(() -> confirmarEstornoRecebimento(
                        linha, consulta.getValue()));
            });
            // Task failure handlers run on the FX thread. The flag is reset, the error is logged
            // with the payment id, and its message is shown.
            consulta.setOnFailed(e -> {
                estornandoRecebimento = false;
                LOGGER.log(Level.WARNING,
                        "Falha ao conferir sequência do recebimento " + linha.getId(),
                        consulta.getException());
                alerta("Não foi possível conferir os recebimentos vinculados: "
                        + consulta.getException().getMessage());
            });
            Thread consultaThread = new Thread(
                    consulta, "consulta-sequencia-estorno-duplicatas");
            consultaThread.setDaemon(true);
            consultaThread.start();
        });
    }

    /**
     * The window shows the plan description built from the plan and client name. The reversal goes
     * ahead only when the window returns a controller with a confirmed reason; a null controller
     * or a null reason returns without changes.
     */
    private void confirmarEstornoRecebimento(
            PagamentoDuplicataModel linha,
            EstornoRecebimentoDuplicataDAO.PlanoSequencia plano)
            throws Exception {
        String aviso = ResumoEstornoSequencia.descreverSelecionado(
                plano, linha.getCliente());
        JanelaAuxiliar auxiliar =
                new JanelaAuxiliar(stage != null ? stage : stageAtual());
        EstornarRecebimentoDuplicatasController confirmacao =
                auxiliar.showComPerfilTelaPrincipal(
                        "Estornar recebimento de duplicatas",
                        "/fxml/financeiro/duplicatas/estornarrecebimento.fxml",
                        controller -> controller.init(aviso));
        Optional<String> resposta = Optional.ofNullable(
                confirmacao == null ? null : confirmacao.getMotivoConfirmado());
        if (resposta.isEmpty()) {
            return;
        }
        // The flag is set again for the duration of the actual reversal.
        estornandoRecebimento = true;
        Task<EstornoRecebimentoDuplicataDAO.ResultadoSelecionado> tarefa = new Task<>() {
            @Override
            protected EstornoRecebimentoDuplicataDAO.ResultadoSelecionado call()
                    throws Exception {
                return new EstornarDuplicataService().estornarSelecionado(
                        plano, resposta.get());
            }
        };
        tarefa.setOnSucceeded(e -> {
            estornandoRecebimento = false;
            EstornoRecebimentoDuplicataDAO.ResultadoSelecionado resultado =
                    tarefa.getValue();
            // The screen is reloaded before the success message, so the lists already reflect the
            // reversal when the user reads it. The message adds the pending duplicatas line only
            // when the count is above zero, and the store-credit line only when the excess is
            // positive.
            atualizarAposEstorno();
            Alerta.mostrarInfo(owner(), "Estorno concluído com sucesso",
                    "Recebimento nº " + plano.recebimentoRaiz()
                            + " estornado por completo.\n"
                            + "Os outros recebimentos foram preservados.\n"
                            + "Saldo pendente recomposto em "
                            + resultado.quantidadePendentes() + " duplicata(s)."
                            + (resultado.quantidadePendentes() > 0
                            ? "\nDuplicatas pendentes: "
                            + resultado.duplicatasPendentes() + "."
                            : "")
                            + (resultado.creditoExcedente().signum() > 0
                            ? "\nExcedente registrado como crédito em loja: "
                            + dinheiro(resultado.creditoExcedente()) + "."
                            : "")
                            + "\nRegistro de estorno nº "
                            + resultado.estorno().idEstorno() + ".");
        });
        tarefa.setOnFailed(e -> {
            estornandoRecebimento = false;
            LOGGER.log(Level.WARNING,
                    "Falha no estorno do recebimento " + linha.getId(),
                    tarefa.getException());
            alerta("Não foi possível estornar: "
                    + tarefa.getException().getMessage());
        });
        Thread thread = new Thread(
                tarefa, "estorno-recebimento-duplicatas");
        // Unlike the other background threads here, this one is not a daemon, so the JVM waits for
        // the reversal to finish before it can exit.
        thread.setDaemon(false);
        thread.start();
    }

    /**
     * Reloads every affected view in order: summary, client list if a client was searched,
     * all-clients list, payments, and the estornos report if its tab is showing. The per-client
     * totals are shown only when sub-tab 0 is active and that client was reloaded. An exception at
     * any step skips the later steps.
     */
    private void atualizarAposEstorno() {
        executarComAlerta(() -> {
            aplicarResumo(ConsultasLocais.exigir(
                    ConsultasDuplicatas.ResumoSimples.CHAVE, new ConsultasDuplicatas.SemParametros()));
            carregarResumoCompletoAssincrono();
            DuplicatasPesquisaResultado cliente = null;
            if (idClientePesquisa > 0) {
                cliente =consultarDuplicatas(
                                parametrosPorCliente(idClientePesquisa));
                dadosDuplicata.setAll(cliente.getDuplicatas());
                filtroStatusDuplicata();
            }
            DuplicatasPesquisaResultado todos =
                    consultarDuplicatas(parametrosTodosClientes());
            dadosDuplicataClientes.setAll(todos.getDuplicatas());
            filtroStatusDuplicataClientes();
            boolean exibeCliente = tabCrediario != null
                    && tabCrediario.getSelectionModel()
                    .getSelectedIndex() == 0;
            atualizarTotaisDuplicata(exibeCliente && cliente != null
                    ? cliente.getTotais() : todos.getTotais());
            funcaoCarregarPagamento();
            if (tabEstornos.isSelected()) {
                relatorioEstornosController.carregar();
            }
        });
    }

    private MenuItem item(String texto, Runnable acao) {
        MenuItem item = new MenuItem(texto);
        item.setOnAction(e -> acao.run());
        return item;
    }

    /**
     * Unlike pesquisarClienteSelecionado, this one requires a highlighted summary row and does not
     * fall back to the previous client.
     */
    private void exibirDuplicatasClienteSelecionado() {
        ResumoClienteDebitoModel linha = tabelaResumo.getSelectionModel().getSelectedItem();
        if (linha == null) {
            alerta("Selecione um cliente.");
            return;
        }
        idClientePesquisa = linha.getIdCliente();
        pesquisarClientePorID(idClientePesquisa);
    }

    /**
     * The table's items are the filtered view, so only rows the current filters show get ticked.
     */
    private void selecionarTodasAsLinhasDaTabela(TableView<DuplicataReceberModel> tabela) {
        for (DuplicataReceberModel linha : tabela.getItems()) {
            linha.setSelecionado(true);
        }
    }

    private void funcaoRecDuplicata(TableView<DuplicataReceberModel> tabela, TipoDePesquisa pesquisa) {
        executarComAlerta(() -> receberDuplicata(tabela, pesquisa));
    }

    /**
     * Receives the single highlighted row. A status that DuplicatasReceberStatus does not allow
     * returns silently with no alert, while a closed till produces an alert. The header object and
     * the one duplicata both come from that row.
     */
    private void receberDuplicata(TableView<DuplicataReceberModel> tabela, TipoDePesquisa pesquisa) throws Exception {
        if (!Permissao.isPermDuplicatas()) {
            alerta("Acesso bloqueado pelo administrador!");
            return;
        }
        DuplicataReceberModel linha = exigirSelecionada(tabela);
        String status = linha.getStatus();
        if (!DuplicatasReceberStatus.permiteReceber(status)) {
            return;
        }
        if (FinanceiroContext.isCaixaFechado()) {
            alerta("Faca a abertura do caixa.");
            return;
        }
        DuplicatasSeremRenegociadasObjeto selecionadas = retornoDuplicatasSeremReg(linha);
        selecionadas.addListaDuplicatas(retornoDuplicatas(linha));
        abrirBaixaDuplicata(selecionadas, pesquisa);
    }

    /**
     * Receives all ticked rows. Validation runs first, so when the header is built at least one
     * row is ticked and all ticked rows share its client id.
     */
    private void bBaixarDuplicata(TableView<DuplicataReceberModel> tabela, TipoDePesquisa pesquisa) {
        executarComAlerta(() -> {
            if (!Permissao.isPermDuplicatas()) {
                alerta("Acesso bloqueado pelo administrador!");
                return;
            }
            if (!validarSelecaoBaixarDuplicata(tabela)) {
                return;
            }
            if (FinanceiroContext.isCaixaFechado()) {
                alerta("Faca a abertura do caixa.");
                return;
            }
            DuplicataReceberModel primeira = primeiraSelecionada(tabela);
            DuplicatasSeremRenegociadasObjeto selecionadas = retornoDuplicatasSeremReg(primeira);
            for (DuplicataReceberModel linha : tabela.getItems()) {
                if (linha.isSelecionado()) {
                    selecionadas.addListaDuplicatas(retornoDuplicatas(linha));
                }
            }
            abrirBaixaDuplicata(selecionadas, pesquisa);
        });
    }

    /**
     * The callback passed to the receive window reloads the list named by TipoDePesquisa for the
     * header's client once that window calls it.
     */
    private void abrirBaixaDuplicata(DuplicatasSeremRenegociadasObjeto selecionadas,
                                     TipoDePesquisa pesquisa) throws Exception {
        abrirJanelaAuxiliarComPerfilTelaPrincipal("Recebendo Duplicatas", FINANCEIRO_DUPLICATAS_BAIXAR,
                (BaixarDuplicataController controller) -> controller.init(selecionadas,
                        () -> atualizarTodasView(selecionadas.getIdCliente(), pesquisa)));
    }

    /**
     * Only ticked rows are checked, and all must belong to the first ticked row's client. For
     * example, ticking rows of clients 7 and 9 stops at the first client-9 row. The status check
     * here uses bloqueiaRecebimento, unlike the single-row path, which uses permiteReceber.
     */
    private boolean validarSelecaoBaixarDuplicata(TableView<DuplicataReceberModel> tabela) {
        if (tabela.getItems().isEmpty()) {
            alerta("Selecione as duplicatas que serao pagas");
            return false;
        }
        Integer id = null;
        for (DuplicataReceberModel linha : tabela.getItems()) {
            if (linha.isSelecionado()) {
                if (id == null) {
                    id = linha.getIdCliente();
                }
                if (id != linha.getIdCliente()) {
                    alerta("Erro: Foi selecionado duplicatas de clientes diferentes");
                    return false;
                }
                if (DuplicatasReceberStatus.bloqueiaRecebimento(linha.getStatus())) {
                    alerta("Selecione apenas duplicatas que ainda nao foram pagas.");
                    return false;
                }
            }
        }
        if (id == null) {
            alerta("Selecione as duplicatas que serao pagas");
            return false;
        }
        return true;
    }

    /**
     * The header comes from the highlighted row, while the renegotiated duplicatas come from the
     * ticked rows. A single ticked row with a status that permiteReceber rejects aborts the whole
     * operation, and no ticked row at all produces an alert.
     */
    private void renegociarFuncao(TableView<DuplicataReceberModel> tabela, TipoDePesquisa pesquisa) {
        executarComAlerta(() -> {
            if (!Permissao.isPermRenegociarDuplicata()) {
                alerta("Acesso bloqueado pelo administrador!");
                return;
            }
            DuplicataReceberModel primeira = exigirSelecionada(tabela);
            DuplicatasSeremRenegociadasObjeto selecionadas = retornoDuplicatasSeremReg(primeira);
            for (DuplicataReceberModel linha : tabela.getItems()) {
                if (linha.isSelecionado()) {
                    if (DuplicatasReceberStatus.permiteReceber(linha.getStatus())) {
                        selecionadas.addListaDuplicatas(retornoDuplicatas(linha));
                    } else {
                        alerta("Operacao nao pode ser realizada");
                        return;
                    }
                }
            }
            if (selecionadas.getListaDuplicatas().isEmpty()) {
                alerta("Selecione as duplicatas");
                return;
            }
            // Opens with ORIGEM scaling, while the receive window uses PERFIL_TELA_PRINCIPAL.
            abrirJanelaAuxiliarComEscalaDaOrigem("Renegociar Titulos", FINANCEIRO_DUPLICATAS_RENEGOCIAR,
                    (RenegociarDuplicataController controller) -> controller.init(selecionadas,
                            () -> atualizarTodasView(selecionadas.getIdCliente(), pesquisa)));
        });
    }

    private <T> T abrirJanelaAuxiliar(String titulo, String campoCaminho,
                                      InicializadorJanela<T> inicializador) throws Exception {
        return abrirJanelaAuxiliar(titulo, campoCaminho, inicializador,
                EscalaJanelaAuxiliar.PADRAO);
    }

    private <T> T abrirJanelaAuxiliarComPerfilTelaPrincipal(
            String titulo, String campoCaminho,
            InicializadorJanela<T> inicializador) throws Exception {
        return abrirJanelaAuxiliar(titulo, campoCaminho, inicializador,
                EscalaJanelaAuxiliar.PERFIL_TELA_PRINCIPAL);
    }

    private <T> T abrirJanelaAuxiliarComEscalaDaOrigem(
            String titulo, String campoCaminho,
            InicializadorJanela<T> inicializador) throws Exception {
        return abrirJanelaAuxiliar(titulo, campoCaminho, inicializador,
                EscalaJanelaAuxiliar.ORIGEM);
    }

    /**
     * Chooses which JanelaAuxiliar show method opens the window, and with it how the window is
     * scaled.
     */
    private enum EscalaJanelaAuxiliar {
        PADRAO,
        PERFIL_TELA_PRINCIPAL,
        ORIGEM
    }

    /**
     * Lets controller set-up throw checked exceptions, which the Consumer that JanelaAuxiliar
     * accepts cannot do.
     */
    @FunctionalInterface
    private interface InicializadorJanela<T> {
        void inicializar(T controller) throws Exception;
    }

    /**
     * Creates the window class and reads the FXML path by reflection, then adapts the initializer
     * to a Consumer. A checked exception from set-up travels through the Consumer wrapped, and is
     * unwrapped here. For example, an SQLException thrown in init reaches the caller as that
     * SQLException, and executarComAlerta shows its message.
     */
    private <T> T abrirJanelaAuxiliar(String titulo, String campoCaminho,
                                      InicializadorJanela<T> inicializador,
                                      EscalaJanelaAuxiliar escala) throws Exception {
        JanelaAuxiliar janelaAuxiliar = janelaAuxiliar();
        String fxmlPath = caminhoJanelaAuxiliarPrincipal(janelaAuxiliar, campoCaminho);
        try {
            // A exceção verificada do inicializador atravessa o Consumer embrulhada e é relançada abaixo.
            Consumer<T> prepararController = controller -> {
                try {
                    inicializador.inicializar(controller);
                } catch (Exception e) {
                    throw new FalhaInicializacaoJanelaException(e);
                }
            };
            return switch (escala) {
                case PADRAO ->
                        janelaAuxiliar.show(titulo, fxmlPath, prepararController);
                case PERFIL_TELA_PRINCIPAL ->
                        janelaAuxiliar.showComPerfilTelaPrincipal(
                                titulo, fxmlPath, prepararController);
                case ORIGEM ->
                        janelaAuxiliar.showComEscalaDaOrigem(
                                titulo, fxmlPath, prepararController);
            };
        } catch (FalhaInicializacaoJanelaException e) {
            throw e.getException();
        }
    }

    /**
     * The owner comes from the injected stage, else from the current scene. With an owner the
     * Stage constructor is used, otherwise the no-argument one. A loaded class that is not a
     * JanelaAuxiliar causes an exception instead of a cast failure.
     */
    private JanelaAuxiliar janelaAuxiliar() throws Exception {
        Stage owner = stage != null ? stage : stageAtual();

        Class<?> classe = Class.forName(JANELA_AUXILIAR_PRINCIPAL);

        Object instancia = owner != null
                ? classe.getConstructor(Stage.class).newInstance(owner)
                : classe.getConstructor().newInstance();

        if (instancia instanceof JanelaAuxiliar janelaAuxiliar) {
            return janelaAuxiliar;
        }

        throw new Exception("JanelaAuxiliarPrincipal nao e uma JanelaAuxiliar");
    }

    /**
     * getField sees only public fields, including inherited ones. The value must be a non-blank
     * String; any other value, null or blank, throws with the field name in the message.
     */
    private String caminhoJanelaAuxiliarPrincipal(JanelaAuxiliar janelaAuxiliar,
                                                  String campoCaminho) throws Exception {
        Object valor = janelaAuxiliar.getClass().getField(campoCaminho).get(janelaAuxiliar);
        if (valor instanceof String caminho && !caminho.isBlank()) {
            return caminho;
        }
        throw new Exception("Caminho nao encontrado no JanelaAuxiliarPrincipal: " + campoCaminho);
    }

    /**
     * Returns null while the pane is not in a scene, or when its window is not a Stage.
     */
    private Stage stageAtual() {
        final Window owner = janelaAtual();
        return owner instanceof Stage ? (Stage) owner : null;
    }

    private Window janelaAtual() {
        return tabPrincipal != null && tabPrincipal.getScene() != null
                ? tabPrincipal.getScene().getWindow() : null;
    }

    /**
     * Keeps the cause typed as Exception, so abrirJanelaAuxiliar can rethrow it without the
     * Throwable that getCause() would return.
     */
    private static class FalhaInicializacaoJanelaException extends RuntimeException {

        private final Exception exception;

        FalhaInicializacaoJanelaException(Exception exception) {
            super(exception);
            this.exception = exception;
        }

        Exception getException() {
            return exception;
        }
    }

    @FunctionalInterface
    private interface AcaoLinha<T> {
        void executar(T linha);
    }

    /**
     * Builds the header object for the receive and renegotiate windows from one row's client data.
     * The duplicatas themselves are added separately with addListaDuplicatas.
     */
    private DuplicatasSeremRenegociadasObjeto retornoDuplicatasSeremReg(DuplicataReceberModel linha) {
        DuplicatasSeremRenegociadasObjeto selecionadas = new DuplicatasSeremRenegociadasObjeto();
        selecionadas.setCfp(linha.getCpf());
        selecionadas.setNome(linha.getCliente());
        selecionadas.setIdCliente(linha.getIdCliente());
        return selecionadas;
    }

    /**
     * The due date is passed as formatted text, not as a LocalDate.
     */
    private DuplicatasRenegociadasObjeto retornoDuplicatas(DuplicataReceberModel linha) {
        DuplicatasRenegociadasObjeto duplicata = new DuplicatasRenegociadasObjeto();
        duplicata.setDuplicata(linha.getIdDuplicata());
        duplicata.setValor(linha.getValor());
        duplicata.setObs(linha.getObs());
        duplicata.setVencimento(dataTexto(linha.getVencimento()));
        duplicata.setRefPed(linha.getReferencia());
        return duplicata;
    }

    /**
     * Called after child windows and after a delete. For ID it reloads the client given as an
     * argument, which need not be idClientePesquisa. parametrosPorCliente still reads the current
     * pickers and overwrites the recorded search range.
     */
    private void atualizarTodasView(int idCliente, TipoDePesquisa pesquisa) {
        executarComAlerta(() -> {
            aplicarResumo(ConsultasLocais.exigir(ConsultasDuplicatas.ResumoSimples.CHAVE,
                    new ConsultasDuplicatas.SemParametros()));
            carregarResumoCompletoAssincrono();
            if (pesquisa == TipoDePesquisa.ID) {
                DuplicatasPesquisaResultado resultado =
                        consultarDuplicatas(parametrosPorCliente(idCliente));
                dadosDuplicata.setAll(resultado.getDuplicatas());
                atualizarTotaisDuplicata(resultado.getTotais());
                filtroStatusDuplicata();
            } else {
                DuplicatasPesquisaResultado resultado =
                        consultarDuplicatas(parametrosTodosClientes());
                dadosDuplicataClientes.setAll(resultado.getDuplicatas());
                atualizarTotaisDuplicata(resultado.getTotais());
                filtroStatusDuplicataClientes();
            }
        });
    }

    /**
     * Deletion follows the same status rule as receiving, checked in
     * verificaSeADuplicataPodeSerDeletada. The employee id is parsed from FinanceiroContext, so a
     * non-numeric value throws NumberFormatException, which executarComAlerta shows as an alert.
     */
    private void deletarDup(TableView<DuplicataReceberModel> tabela, TipoDePesquisa pesquisa) throws Exception {
        if (!Permissao.isPermDeletarDuplicata()) {
            throw new Exception("Acesso bloqueado pelo administrador!");
        }
        DuplicataReceberModel linha = exigirSelecionada(tabela);
        verificaSeADuplicataPodeSerDeletada(linha);
        if (!DialogosDuplicatas.confirmar(owner(),
                "Deseja deletar a duplicata N." + linha.getIdDuplicata() + "?", true)) {
            return;
        }
        service.deletarDuplicata(linha, Integer.parseInt(FinanceiroContext.idFuncionario));
        atualizarTodasView(linha.getIdCliente(), pesquisa);
    }

    private void verificaSeADuplicataPodeSerDeletada(DuplicataReceberModel linha) throws Exception {
        if (!DuplicatasReceberStatus.permiteReceber(linha.getStatus())) {
            throw new Exception("Duplicata selecionada nao pode ser deletada");
        }
    }

    /**
     * After a restore only the deleted list is reloaded. The summary and duplicate tables change
     * on their next search.
     */
    private void restaurarDupDeletada() throws Exception {
        DuplicataDeletadaModel linha = exigirSelecionada(tabelaDeletadas);
        if (!DialogosDuplicatas.confirmar(owner(), "Deseja restaurar a duplicata?", false)) {
            return;
        }
        service.restaurarDuplicata(linha);
        carregarDadosDeletados();
    }

    /**
     * A blank stored XML prints nothing and raises no alert. A row with status exactly "PAGO"
     * prints as a receipt; any other status uses the renegotiated-duplicata layout.
     */
    private void imprimirDuplicata(TableView<DuplicataReceberModel> tabela) {
        executarComAlerta(() -> {
            DuplicataReceberModel linha = exigirSelecionada(tabela);
            String xml = ConsultasLocais.exigir(ConsultasDuplicatas.Xml.CHAVE,
                    new ConsultasDuplicatas.Id(linha.getIdDuplicata())).valor();
            if (!xml.isBlank()) {
                AlvoImpressao alvo = "PAGO".equals(linha.getStatus())
                        ? AlvoImpressao.DUPLICATA_COMPROVANTE
                        : AlvoImpressao.DUPLICATA_RENEGOCIADA;
                imprimirXml("Segunda via, Duplicata " + linha.getIdDuplicata(), alvo, xml);
            }
        });
    }

    private void imprimirReferenciaNaTela(TableView<DuplicataReceberModel> tabela) {
        executarComAlerta(() -> {
            DuplicataReceberModel linha = exigirSelecionada(tabela);
            ReferenciaPedidoDuplicataModel referencia = ConsultasLocais.exigir(ConsultasDuplicatas.Referencia.CHAVE,
                    new ConsultasDuplicatas.Id(linha.getIdDuplicata()));
            if (referencia.temReferencia()) {
                imprimirXml("Pedido n." + referencia.getPedido(), AlvoImpressao.PEDIDO, referencia.getXml());
            } else {
                alerta("Essa duplicata nao tem referencia");
            }
        });
    }

    private void detalhe(TableView<DuplicataReceberModel> tabela) {
        executarComAlerta(() -> {
            DuplicataReceberModel linha = exigirSelecionada(tabela);
            ReferenciaPedidoDuplicataModel referencia = ConsultasLocais.exigir(ConsultasDuplicatas.Referencia.CHAVE,
                    new ConsultasDuplicatas.Id(linha.getIdDuplicata()));
            if (!referencia.temReferencia()) {
                alerta("Essa duplicata nao tem referencia");
                return;
            }
            // The path comes from the public CUPOM field. The cupom controller is driven by
            // reflection through carregarCupom, so this class does not reference that controller's
            // type.
            abrirJanelaAuxiliar("Detalhe do pedido", CUPOM,
                    controller -> carregarCupom(controller, referencia.getXml()));
        });
    }

    /**
     * Looks up carregar(String, Stage) at runtime. If the method is missing, NoSuchMethodException
     * travels through the initializer wrapper and appears as an alert.
     */
    private void carregarCupom(Object controller, String xml) throws Exception {
        controller.getClass().getMethod("carregar", String.class, Stage.class)
                .invoke(controller, xml, stageAtual());
    }

    /**
     * The stored phone is passed through a null-check helper and prefixed with 55 before the
     * default browser opens the WhatsApp send page. Desktop failures, such as no browse support,
     * become alerts.
     */
    private void abrirWhatsapp(TableView<DuplicataReceberModel> tabela) {
        executarComAlerta(() -> {
            DuplicataReceberModel linha = exigirSelecionada(tabela);
            String telefone = FabioUtil.verificaNulo(ConsultasLocais.exigir(ConsultasDuplicatas.Telefone.CHAVE,
                    new ConsultasDuplicatas.Id(linha.getIdCliente())).valor());
            if (telefone.isEmpty()) {
                alerta("Nao ha telefone cadastrado");
            } else {
                Desktop.getDesktop().browse(new URI("https://api.whatsapp.com/send?phone=55" + telefone));
            }
        });
    }

    /**
     * Prints only when the hidden xml column of the selected payment holds text.
     */
    private void imprimirComprovantePagamento() {
        executarComAlerta(() -> {
            PagamentoDuplicataModel linha = exigirSelecionada(tabelaPagamento);
            if (linha.getXml() != null && !linha.getXml().isBlank()) {
                imprimirXml("Comprovante", AlvoImpressao.DUPLICATA_COMPROVANTE, linha.getXml());
            }
        });
    }

    private void imprimirXml(String titulo, AlvoImpressao alvo, String xml) throws Exception {
        ParametroImpressao parametro = new ParametroImpressao(alvo, xml);
        parametro.setTitulo(titulo);
        new Imprimir(stageAtual(), titulo, parametro);
    }

    /**
     * Cancelling the options dialog generates nothing.
     */
    private void gerarRelatorioResumo() {
        Optional<boolean[]> opcoes = opcoesRelatorioResumo();
        opcoes.ifPresent(opcao -> gerarRelatorioResumo(opcao[0], opcao[1]));
    }

    /**
     * OK returns a two-element array, vencidas first and a vencer second. CANCEL makes the
     * converter return null, which showAndWait turns into an empty Optional.
     */
    private Optional<boolean[]> opcoesRelatorioResumo() {
        Dialog<boolean[]> dialog = new Dialog<>();
        dialog.setTitle("Gerar relatório PDF");
        if (owner() != null) {
            dialog.initOwner(owner());
        }
        CheckBox imprimirVencidas = new CheckBox("Imprimir duplicatas vencidas");
        CheckBox imprimirAVencer = new CheckBox("Imprimir duplicatas a vencer");
        imprimirVencidas.setSelected(true);
        imprimirAVencer.setSelected(true);
        imprimirVencidas.getStyleClass().add("letra-painel-h2");
        imprimirAVencer.getStyleClass().add("letra-painel-h2");
        VBox opcoes = new VBox(14, imprimirVencidas, imprimirAVencer);
        opcoes.getStyleClass().add("painel");
        opcoes.setPadding(new Insets(20));
        dialog.getDialogPane().getStyleClass().add("backdown-secundaria");
        Tema.aplicar(dialog.getDialogPane());
        dialog.getDialogPane().setPadding(new Insets(30, 20, 20, 20));
        dialog.getDialogPane().setContent(opcoes);
        dialog.getDialogPane().getButtonTypes().addAll(
                ButtonType.OK, ButtonType.CANCEL);
        Button gerar = (Button) dialog.getDialogPane()
                .lookupButton(ButtonType.OK);
        gerar.setText("Gerar PDF");
        gerar.getStyleClass().add("botao");
        Button cancelar = (Button) dialog.getDialogPane()
                .lookupButton(ButtonType.CANCEL);
        cancelar.setText("Cancelar");
        cancelar.getStyleClass().addAll("botao", "botao-invertido");
        BotoesTemaInvertido.instalar(dialog.getDialogPane());
        dialog.setResultConverter(botao -> botao == ButtonType.OK
                ? new boolean[]{imprimirVencidas.isSelected(),
                imprimirAVencer.isSelected()}
                : null);
        BotoesFinanceiros.ajustarDialogo(dialog);
        return dialog.showAndWait();
    }

    /**
     * Uses the rows the summary filter is showing and the header text fields as they are,
     * placeholders included. The XStream aliases set the element names in the XML that the report
     * template reads, so renaming an alias changes the XML the template receives.
     */
    private void gerarRelatorioResumo(boolean imprimirVencidas, boolean imprimirAVencer) {
        ResumoClientesEmDebito clientesEmDebito = new ResumoClientesEmDebito();
        clientesEmDebito.setFiltro(txFiltro.getText());
        clientesEmDebito.setClientesEmDia(txClienteEmDia.getText());
        clientesEmDebito.setClientesComPendencia(txClienteComPendencia.getText());
        clientesEmDebito.setTotalClientes(txTotalDeClientes.getText());
        clientesEmDebito.setTotalDuplicataAVencer(txDuplicatasAVencer.getText());
        clientesEmDebito.setTotalDuplicataVencida(txDuplicatasVencidas.getText());
        clientesEmDebito.setTotalEmDebito(tx1TotalEmDebito.getText());
        for (ResumoClienteDebitoModel linha : tabelaResumo.getItems()) {
            ClienteEmDebito cliente = new ClienteEmDebito();
            clientesEmDebito.addCliente(cliente);
            cliente.setNome(nuloEspaco(linha.getNome()));
            cliente.setCpf(nuloEspaco(linha.getCpf()));
            cliente.setDuplicataAVencer(valorResumo(linha, true));
            cliente.setDuplicataVencida(valorResumo(linha, false));
            cliente.setTotalDebito(dinheiro(linha.getTotalDebito()));
            cliente.setId(String.valueOf(linha.getIdCliente()));
        }
        XStream xStream = new XStream(new StaxDriver());
        xStream.autodetectAnnotations(true);
        xStream.alias("ResumoClientesEmDebito", ResumoClientesEmDebito.class);
        xStream.alias("Cliente", ClienteEmDebito.class);
        xStream.alias("Emitente", Emit.class);
        gerarPDFClientesEmDebito(xStream.toXML(clientesEmDebito),
                imprimirVencidas, imprimirAVencer);
    }

    /**
     * If the pickers changed since the last search, the client is searched again so the printed
     * list matches the dates shown. A single client object collects every row, and its name and
     * CPF are overwritten on each row, so they come from the last row. The total is vencido plus a
     * vencer, parsed back from the total fields.
     */
    private void gerarRelatorioDuplicata() throws Exception {
        if (verificarDataFiltro()) {
            pesquisarClientePorID(idClientePesquisa);
        }
        RelatDuplicatasPorCLienteObjeto relatorio = new RelatDuplicatasPorCLienteObjeto();
        ClienteObjeto cliente = new ClienteObjeto();
        relatorio.addCliente(cliente);
        if (jRadioButtonTodos.isSelected()) {
            relatorio.setFiltro("Todos");
        }
        if (jRadioButtonEmissao.isSelected()) {
            relatorio.setFiltro("Emissao " + Datas.dataView(data(txFiltroData1)) + " a "
                    + Datas.dataView(data(txFiltroData2)));
        }
        if (jRadioButtonVencimento.isSelected()) {
            relatorio.setFiltro("Vencimento " + Datas.dataView(data(txFiltroData1)) + " a "
                    + Datas.dataView(data(txFiltroData2)));
        }
        relatorio.setFiltro2(filtroDescricaoDuplicataCliente());
        for (DuplicataReceberModel linha : tabelaDuplicata.getItems()) {
            DuplicataObjeto duplicata = new DuplicataObjeto();
            cliente.addDuplicata(duplicata);
            cliente.setNome(linha.getCliente());
            cliente.setCpf(linha.getCpf());
            duplicata.setEmissao(dataHoraTexto(linha.getEmissao()));
            duplicata.setnDuplicata(String.valueOf(linha.getIdDuplicata()));
            duplicata.setParcela(linha.getParcela());
            duplicata.setValor(linha.getValor());
            duplicata.setPedido(linha.getReferencia());
            duplicata.setVencimento(dataTexto(linha.getVencimento()));
            duplicata.setStatus(linha.getStatus());
        }
        relatorio.setRegistro(tabelaDuplicata.getItems().size());
        relatorio.setFuncionario(FinanceiroContext.nomeFuncionario);
        relatorio.setEmissao(Datas.dataHoraView(new Date()));
        relatorio.setVencido(valorCampo(txTotalVencido));
        relatorio.setaVencer(valorCampo(txTotalPendente));
        relatorio.setTotal(relatorio.getVencido().add(relatorio.getaVencer()));
        XStream xStream = new XStream(new StaxDriver());
        xStream.autodetectAnnotations(true);
        xStream.alias("duplicata", DuplicataObjeto.class);
        xStream.alias("relatorio", RelatDuplicatasPorCLienteObjeto.class);
        xStream.alias("cliente", ClienteObjeto.class);
        xStream.alias("emit", Emit.class);
        gerarPDF(xStream.toXML(relatorio));
    }

    /**
     * Here ClienteEmDebito is reused as a duplicata row, and its id holds the duplicata number.
     * The alias "duplicata" maps this class to that element name. nuloEspaco replaces missing text
     * with two spaces, and an absent paid value becomes an empty string.
     */
    private void gerarRelatorioTodosClientes() {
        RelatDuplicatasPorCLienteObjeto relatorio = new RelatDuplicatasPorCLienteObjeto();
        if (jRadioButtonTodosClientes.isSelected()) {
            relatorio.setFiltro("Todos");
        }
        if (jRadioButtonEmissaoClientes.isSelected()) {
            relatorio.setFiltro("Emissao " + Datas.dataView(data(txFiltroDataClientesInicial))
                    + " a " + Datas.dataView(data(txFiltroDataClientesFinal)));
        }
        if (jRadioButtonVencimentoClientes.isSelected()) {
            relatorio.setFiltro("Vencimento " + Datas.dataView(data(txFiltroDataClientesInicial))
                    + " a " + Datas.dataView(data(txFiltroDataClientesFinal)));
        }
        relatorio.setFiltro2(filtroDescricaoTodosClientes());
        for (DuplicataReceberModel linha : tabelaDuplicataClientes.getItems()) {
            ClienteEmDebito cliente = new ClienteEmDebito();
            cliente.setId(String.valueOf(linha.getIdDuplicata()));
            cliente.setNome(nuloEspaco(linha.getCliente()));
            cliente.setCpf(nuloEspaco(linha.getCpf()));
            cliente.setParcela(nuloEspaco(linha.getParcela()));
            cliente.setValor(dinheiro(linha.getValor()));
            cliente.setVencimento(dataTexto(linha.getVencimento()));
            cliente.setStatus(nuloEspaco(linha.getStatus()));
            cliente.setDataPg(dataTexto(linha.getDataPagamento()));
            cliente.setValorPg(linha.getValorPagamento() == null ? "" : dinheiro(linha.getValorPagamento()));
            cliente.setEmissao(dataHoraTexto(linha.getEmissao()));
            relatorio.getListClientes().add(cliente);
        }
        relatorio.setRegistro(tabelaDuplicataClientes.getItems().size());
        relatorio.setFuncionario(FinanceiroContext.nomeFuncionario);
        relatorio.setEmissao(Datas.dataHoraView(new Date()));
        relatorio.setVencido(valorCampo(txTotalVencido));
        relatorio.setaVencer(valorCampo(txTotalPendente));
        relatorio.setTotal(relatorio.getVencido().add(relatorio.getaVencer()));
        XStream xStream = new XStream(new StaxDriver());
        xStream.autodetectAnnotations(true);
        xStream.alias("duplicata", ClienteEmDebito.class);
        xStream.alias("relatorio", RelatDuplicatasPorCLienteObjeto.class);
        xStream.alias("emit", Emit.class);
        gerarPDFTodosClientes(xStream.toXML(relatorio));
    }

    /**
     * Rows come from the filtered payment table, but the totals are read back from the fields
     * filled by the last query, so they cover every loaded payment even when the text filter hides
     * some. A blank CPF becomes a single space. A non-blank pedido that is not numeric throws
     * NumberFormatException, which becomes an alert.
     */
    private void gerarRelatorioDuplicataCompensada() throws Exception {
        RelatDuplicatasPorCLienteObjeto relatorio = new RelatDuplicatasPorCLienteObjeto();
        for (PagamentoDuplicataModel linha : tabelaPagamento.getItems()) {
            DuplicatasCompensadasObjeto duplicata = new DuplicatasCompensadasObjeto();
            relatorio.addDuplicatasCompensadasObjeto(duplicata);
            duplicata.setId(linha.getId());
            duplicata.setCliente(linha.getCliente());
            duplicata.setCpf(linha.getCpf() != null && !linha.getCpf().isBlank() ? linha.getCpf() : " ");
            duplicata.setData(dataHoraTexto(linha.getDataHora()));
            duplicata.setValorOriginal(linha.getValorOriginal());
            duplicata.setAcrescimo(linha.getAcrescimo());
            duplicata.setDesconto(linha.getDesconto());
            duplicata.setValorLiquido(linha.getValorLiquido());
            duplicata.setDinheiro(linha.getDinheiro());
            duplicata.setCartao(linha.getCartao());
            duplicata.setBanco(linha.getBanco());
            duplicata.setEmHaver(linha.getEmHaver());
            duplicata.setFuncionario(linha.getFuncionario());
            duplicata.setDuplicata(linha.getDuplicata());
            if (linha.getPedido() != null && !linha.getPedido().isBlank()) {
                duplicata.setPedido(Integer.parseInt(linha.getPedido()));
            }
        }
        relatorio.setRegistro(tabelaPagamento.getItems().size());
        relatorio.setFiltro2(txCliente1.getText());
        relatorio.setTotalValorOriginal(valorCampo(txValorOriginal4));
        relatorio.setTotalAcrescimo(valorCampo(txAcrescimo4));
        relatorio.setTotalDesconto(valorCampo(txDesconto4));
        relatorio.setTotalValorLiquido(valorCampo(txValorTotalPAGO));
        relatorio.setTotalDinheiro(valorCampo(txDinheiro4));
        relatorio.setTotalCartao(valorCampo(txCartao4));
        relatorio.setTotalBanco(valorCampo(txCheque4));
        relatorio.setTotalEmHaver(valorCampo(txRenegociado4));
        gerarPDFGenerico(relatorio, "/ireport/relatorioduplicatacompensada.jasper",
                "relatorioduplicatacompensada.pdf");
    }

    /**
     * Reuses the compensated-duplicata object. The renegotiated value is placed in valorOriginal,
     * and the total comes from txValorTotalPAGO1.
     */
    private void gerarRelatorioDuplicataRenegociacao() throws Exception {
        RelatDuplicatasPorCLienteObjeto relatorio = new RelatDuplicatasPorCLienteObjeto();
        for (RenegociacaoDuplicataModel linha : tabelaRenegociacao.getItems()) {
            DuplicatasCompensadasObjeto duplicata = new DuplicatasCompensadasObjeto();
            relatorio.addDuplicatasCompensadasObjeto(duplicata);
            duplicata.setId(linha.getId());
            duplicata.setCliente(linha.getCliente());
            duplicata.setCpf(linha.getCpf() != null && !linha.getCpf().isBlank() ? linha.getCpf() : " ");
            duplicata.setData(dataHoraTexto(linha.getDataHora()));
            duplicata.setValorOriginal(linha.getValor());
            duplicata.setFuncionario(linha.getFuncionario());
            duplicata.setDuplicata(linha.getDuplicata());
        }
        relatorio.setRegistro(tabelaRenegociacao.getItems().size());
        relatorio.setFiltro2(txCliente2.getText());
        relatorio.setTotalValorOriginal(valorCampo(txValorTotalPAGO1));
        gerarPDFGenerico(relatorio, "/ireport/relatorioduplicatarenegociacao.jasper",
                "relatorioduplicatarenegociacao.pdf");
    }

    /**
     * Same pattern as the renegotiation report. The duplicata number is converted to text and the
     * total comes from txValorOriginal6.
     */
    private void gerarRelatorioDuplicataDeletada() throws Exception {
        RelatDuplicatasPorCLienteObjeto relatorio = new RelatDuplicatasPorCLienteObjeto();
        for (DuplicataDeletadaModel linha : tabelaDeletadas.getItems()) {
            DuplicatasCompensadasObjeto duplicata = new DuplicatasCompensadasObjeto();
            relatorio.addDuplicatasCompensadasObjeto(duplicata);
            duplicata.setId(linha.getId());
            duplicata.setCliente(linha.getCliente());
            duplicata.setCpf(linha.getCpf() != null && !linha.getCpf().isBlank() ? linha.getCpf() : " ");
            duplicata.setData(dataHoraTexto(linha.getDataHora()));
            duplicata.setValorOriginal(linha.getValorOriginal());
            duplicata.setFuncionario(linha.getFuncionario());
            duplicata.setDuplicata(String.valueOf(linha.getIdDuplicata()));
        }
        relatorio.setRegistro(tabelaDeletadas.getItems().size());
        relatorio.setFiltro2(txCliente3.getText());
        relatorio.setTotalValorOriginal(valorCampo(txValorOriginal6));
        gerarPDFGenerico(relatorio, "/ireport/relatorioduplicatadeletada.jasper", "relatorioduplicatadeletada.pdf");
    }

    private void gerarPDF(String xml) {
        gerarPDFXml(xml, "/ireport/RelatDuplicata.jasper", "RelatDuplicata.pdf");
    }

    /**
     * Both or neither option ticked gives the combined template; exactly one ticked chooses the
     * overdue-only or due-soon template. The output file name is the same in all three cases.
     */
    private void gerarPDFClientesEmDebito(String xml, boolean imprimirVencidas,
                                          boolean imprimirAVencer) {
        String jasper = "/ireport/RelatorioClientesEmDebito.jasper";
        if (imprimirVencidas && !imprimirAVencer) {
            jasper = "/ireport/RelatorioClientesEmDebitoVencido.jasper";
        } else if (!imprimirVencidas && imprimirAVencer) {
            jasper = "/ireport/RelatorioClientesEmDebitoAVencer.jasper";
        }
        gerarPDFXml(xml, jasper, "RelatorioClientesEmDebito.pdf");
    }

    private void gerarPDFTodosClientes(String xml) {
        gerarPDFXml(xml, "/ireport/RelatDuplicataTodosClientes.jasper", "RelatDuplicataTodosClientes.pdf");
    }

    /**
     * Serializes report objects with the aliases shared by the compensated, renegotiated and
     * deleted reports, then fills the named template.
     */
    private void gerarPDFGenerico(RelatDuplicatasPorCLienteObjeto relatorio, String jasper, String arquivo) {
        XStream xStream = new XStream(new StaxDriver());
        xStream.autodetectAnnotations(true);
        xStream.alias("relatorio", RelatDuplicatasPorCLienteObjeto.class);
        xStream.alias("duplicatascompensadas", DuplicatasCompensadasObjeto.class);
        xStream.alias("emit", Emit.class);
        gerarPDFXml(xStream.toXML(relatorio), jasper, arquivo);
    }

    /**
     * The logo is passed only when enabled and present. The XML feeds a JRXmlDataSource, and the
     * PDF is written to a fixed file name under the install folder on drive C, replacing the
     * previous file, then opened. Any exception, including a missing template resource, becomes an
     * alert with its message.
     */
    private void gerarPDFXml(String xml, String jasper, String arquivo) {
        try {
            Map<String, Object> parametros = new HashMap<>();
            if (ParametrosImpressora.isLogo() && ParametrosImpressora.getImagemlogo() != null) {
                parametros.put("logo", ParametrosImpressora.getImagemlogo());
            }
            ArrayList<JasperPrint> prints = new ArrayList<>();
            InputStream stream = new ByteArrayInputStream(xml.getBytes("utf-8"));
            JRXmlDataSource dataSource = new JRXmlDataSource(stream);
            JasperPrint print = JasperFillManager.fillReport(PreparacaoJasper.antesDoRelatorio(
                    getClass().getResourceAsStream(jasper)), parametros, dataSource);
            prints.add(print);
            File destino = new File("C:\\" + FinanceiroContext.localInstalacao + "\\" + arquivo);
            try (OutputStream outPdf = new FileOutputStream(destino)) {
                outPdf.write(JasperExportManager.exportReportToPdf(prints.get(0)));
            }
            if (destino.exists()) {
                Imprimir.abrirArquivo(destino);
            }
        } catch (Exception e) {
            alerta(e.getMessage());
        }
    }

    /**
     * Cancelling the chooser returns null and exports nothing. The extension test is
     * case-insensitive: "cobranca" becomes "cobranca.xls", while "dados.XLS" is kept as is.
     */
    private void exportarDupParaExcel(TableView<DuplicataReceberModel> tabela) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Salvar");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Planilha Excel", "*.xls"));
        File destino = chooser.showSaveDialog(owner());
        if (destino == null) {
            return;
        }
        if (!destino.getName().toLowerCase().endsWith(".xls")) {
            destino = new File(destino.getAbsolutePath() + ".xls");
        }
        exportarPlanilha(destino, tabela);
    }

    /**
     * Copies the visible summary rows into a new list before handing them to the export service.
     * Failures propagate to executarComAlerta.
     */
    private void exportarResumoParaExcel() throws Exception {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Salvar relatório de clientes em débito");
        chooser.setInitialFileName("ResumoClientesEmDebito.xls");
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Planilha Excel", "*.xls"));
        File destino = chooser.showSaveDialog(owner());
        if (destino == null) {
            return;
        }
        if (!destino.getName().toLowerCase().endsWith(".xls")) {
            destino = new File(destino.getAbsolutePath() + ".xls");
        }
        resumoExcelService.exportar(destino, new ArrayList<>(tabelaResumo.getItems()));
        Alerta.mostrarInfo(owner(), "Arquivo Excel criado com sucesso!");
    }

    /**
     * Writes the legacy .xls format with a header row at index 0 and one row per visible duplicata
     * from index 1. Each row runs a separate client-data query for phone, e-mail and address.
     * Dates use a dd/MM/yyyy style, so the emission time is stored but not displayed. Any failure
     * shows the edit-error alert.
     */
    private void exportarPlanilha(File destino, TableView<DuplicataReceberModel> tabela) {
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {
            CellStyle estiloData = workbook.createCellStyle();
            CreationHelper helper = workbook.getCreationHelper();
            estiloData.setDataFormat(helper.createDataFormat().getFormat("dd/MM/yyyy"));
            CellStyle estiloValor = workbook.createCellStyle();
            estiloValor.setDataFormat(helper.createDataFormat().getFormat("0.00"));
            HSSFSheet sheet = workbook.createSheet("Cobranca 1");
            Row row = sheet.createRow(0);
            String[] titulos = {"ID", "Cliente", "CPF/CNPJ", "Telefone 1", "Telefone 2", "E-mail",
                    "Logadouro", "Bairro", "Cidade", "UF", "CEP", "Parcela", "Valor", "Vencimento",
                    "Status", "Data pg", "Valor pg", "Referencia", "Emissao"};
            for (int i = 0; i < titulos.length; i++) {
                row.createCell(i).setCellValue(titulos[i]);
            }
            int linhaExcel = 1;
            for (DuplicataReceberModel linha : tabela.getItems()) {
                DadosClienteDuplicataModel cliente =
                        ConsultasLocais.exigir(ConsultasDuplicatas.Cliente.CHAVE,
                                new ConsultasDuplicatas.Id(linha.getIdCliente()));
                row = sheet.createRow(linhaExcel++);
                row.createCell(0).setCellValue(linha.getIdDuplicata());
                row.createCell(1).setCellValue(linha.getCliente());
                row.createCell(2).setCellValue(linha.getCpf());
                row.createCell(3).setCellValue(cliente.getTelefone1());
                row.createCell(4).setCellValue(cliente.getTelefone2());
                row.createCell(5).setCellValue(cliente.getEmail());
                row.createCell(6).setCellValue(cliente.getLogadouro());
                row.createCell(7).setCellValue(cliente.getBairro());
                row.createCell(8).setCellValue(cliente.getCidade());
                row.createCell(9).setCellValue(cliente.getUf());
                row.createCell(10).setCellValue(cliente.getCep());
                row.createCell(11).setCellValue(linha.getParcela());
                Cell valor = row.createCell(12);
                valor.setCellValue(linha.getValor().doubleValue());
                valor.setCellStyle(estiloValor);
                Cell vencimento = row.createCell(13);
                vencimento.setCellValue(java.sql.Date.valueOf(linha.getVencimento()));
                vencimento.setCellStyle(estiloData);
                row.createCell(14).setCellValue(linha.getStatus());
                if (linha.getDataPagamento() != null) {
                    Cell dataPg = row.createCell(15);
                    dataPg.setCellValue(java.sql.Date.valueOf(linha.getDataPagamento()));
                    dataPg.setCellStyle(estiloData);
                }
                if (linha.getValorPagamento() != null) {
                    Cell valorPg = row.createCell(16);
                    valorPg.setCellValue(linha.getValorPagamento().doubleValue());
                    valorPg.setCellStyle(estiloValor);
                }
                row.createCell(17).setCellValue(linha.getReferencia());
                Cell emissao = row.createCell(18);
                emissao.setCellValue(Timestamp.valueOf(linha.getEmissao()));
                emissao.setCellStyle(estiloData);
            }
            try (FileOutputStream out = new FileOutputStream(destino)) {
                workbook.write(out);
            }
            Alerta.mostrarInfo(owner(), "Arquivo Excel criado com sucesso!");
        } catch (Exception e) {
            alerta("Erro na edicao do arquivo! " + e.getMessage());
        }
    }

    /**
     * Builds the filter description printed on the report: a label ending in ';' for each ticked
     * box, in a fixed order that differs from the pattern order. With nothing ticked the result is
     * empty.
     */
    private String filtroDescricaoDuplicataCliente() {
        String filtro = "";
        if (c22.isSelected()) filtro += "Vencidas;";
        if (c33.isSelected()) filtro += "Em abertos;";
        if (c44.isSelected()) filtro += "Deletadas;";
        if (c11.isSelected()) filtro += "Pagas;";
        if (c55.isSelected()) filtro += "Renegociadas vencidas;";
        if (c66.isSelected()) filtro += "Renegociadas em aberto;";
        if (c77.isSelected()) filtro += "Foram renegociadas;";
        return filtro;
    }

    private String filtroDescricaoTodosClientes() {
        String filtro = "";
        if (ctVencida.isSelected()) filtro += "Vencidas;";
        if (ctEmAberto.isSelected()) filtro += "Em abertos;";
        if (ctDeletado.isSelected()) filtro += "Deletadas;";
        if (ctPagas.isSelected()) filtro += "Pagas;";
        if (ctFoiNegociado.isSelected()) filtro += "Foi negociado;";
        if (ctRenegociaoAberto.isSelected()) filtro += "Renegociadas em aberto;";
        if (ctRenegociaoVenc.isSelected()) filtro += "Renegociadas vencidas;";
        return filtro;
    }

    /**
     * Both sides are Dates at start of day in the system zone, so the result is true only when
     * either picker moved to another day since the last per-client search.
     */
    private boolean verificarDataFiltro() {
        return !ultimaPesquisaDataInicial.equals(data(txFiltroData1))
                || !ultimaPesquisaDataFinal.equals(data(txFiltroData2));
    }

    private void estaHabilitadoFiltroData() {
        boolean habilitar = !jRadioButtonTodos.isSelected();
        txFiltroData1.setDisable(!habilitar);
        txFiltroData2.setDisable(!habilitar);
    }

    /**
     * The "Selecione um registro." message reaches the user as an alert when the caller runs under
     * executarComAlerta.
     */
    private <T> T exigirSelecionada(TableView<T> tabela) throws Exception {
        T linha = tabela.getSelectionModel().getSelectedItem();
        if (linha == null) {
            throw new Exception("Selecione um registro.");
        }
        return linha;
    }

    /**
     * Looks at the check box flag, not the highlighted row, and returns null when nothing is
     * ticked.
     */
    private DuplicataReceberModel primeiraSelecionada(TableView<DuplicataReceberModel> tabela) {
        for (DuplicataReceberModel linha : tabela.getItems()) {
            if (linha.isSelecionado()) {
                return linha;
            }
        }
        return null;
    }

    private void deixarSomenteLeitura(TextField... campos) {
        for (TextField campo : campos) {
            if (campo != null) {
                campo.setEditable(false);
            }
        }
    }

    /**
     * An empty picker counts as today. The value is converted at start of day in the system time
     * zone.
     */
    private Date data(DatePicker picker) {
        LocalDate valor = picker.getValue() != null ? picker.getValue() : LocalDate.now();
        return Date.from(valor.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private LocalDate toLocalDate(Date data) {
        return data.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * A null amount is formatted as zero instead of failing.
     */
    private String dinheiro(BigDecimal valor) {
        return FormatGeral.formatoDinheiro(valor == null ? BigDecimal.ZERO : valor);
    }

    /**
     * Returns an empty string for a null row and the placeholder for a simple-summary row.
     * Otherwise it returns the due-soon or overdue amount formatted as money. Both the table
     * column and the PDF report use it, so they show the same text.
     */
    private String valorResumo(
            ResumoClienteDebitoModel linha,
            boolean aVencer) {

        if (linha == null) {
            return "";
        }

        if (linha.isResumoSimples()) {
            return "R$ #,##";
        }

        return dinheiro(aVencer
                ? linha.getDuplicatasAVencer()
                : linha.getDuplicataVencida());
    }

    private void texto(TextField campo, String valor) {
        if (campo != null) {
            campo.setText(valor == null ? "" : valor);
        }
    }

    private void inteiro(TextField campo, int valor) {
        texto(campo, String.valueOf(valor));
    }

    /**
     * Strips the currency symbol and parses with the BigDecimal constructor, which throws
     * NumberFormatException on any text it cannot read.
     */
    private BigDecimal valorCampo(TextField campo) {
        return new BigDecimal(FabioUtil.tirarCifrao(campo.getText()));
    }

    /**
     * Missing values become two spaces, not an empty string, in report XML.
     */
    private String nuloEspaco(Object object) {
        return object == null ? "  " : object.toString();
    }

    /**
     * Upper-cases, removes '.', '-' and '/', then trims, so "ab.c-d/e " becomes "ABCDE". Null
     * becomes "".
     */
    private String normalizarFiltro(String texto) {
        if (texto == null) {
            return "";
        }
        return texto.toUpperCase()
                .replace(".", "")
                .replace("-", "")
                .replace("/", "")
                .trim();
    }

    private String dataTexto(LocalDate data) {
        return FormatGeral.formatoData(data);
    }

    private String dataHoraTexto(LocalDateTime data) {
        return FormatGeral.formatoDataHora(data);
    }

    /**
     * The owner for alerts, dialogs and file choosers comes from tabelaResumo's scene, and is null
     * before the screen is shown.
     */
    private Window owner() {
        return tabelaResumo != null && tabelaResumo.getScene() != null
                ? tabelaResumo.getScene().getWindow() : null;
    }

    private void alerta(String msg) {
        Alerta.mostrarAlerta(owner(), msg);
    }

    /**
     * Catches every Exception, checked or not, and shows its message, so one failing step skips
     * the rest of the action but leaves the screen running. Errors are not caught.
     */
    private void executarComAlerta(Acao acao) {
        try {
            acao.executar();
        } catch (Exception e) {
            alerta(e.getMessage());
        }
    }

    @FunctionalInterface
    private interface Acao {
        void executar() throws Exception;
    }

    private enum TipoDePesquisa {
        ID,
        TODOS
    }
}
