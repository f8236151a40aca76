/*
 * JavaFX controller for a form that creates, edits, deletes and restores a legal-entity client,
 * and shows that client's order, service-order and payment history. The form starts in CADASTRAR
 * mode. The public entry points altCadastro and restaurarCadastro load an existing client by id,
 * fill the fields, and switch the mode held in funcao to ALTERAR or RESTAURAR. botaoSalvar then
 * dispatches on that mode. Saving always follows the same path: criarClienteObjeto reads the
 * fields, ClientePjService validates and writes the client, ClienteOutboxService enqueues an
 * event, and fechar closes the window. The history tabs fill the observable lists bound to the two
 * tables for the client id in idClentePJ, and per-row menus open print and detail windows from
 * each row's XML.
 */
package cadastro.clientepj.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.EstadoPaineisSessao;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.Texto;
import norvotor.ui.util.Valor;

import br.com.parg.viacep.ViaCEP;

import cadastro.CadastroContext;
import cadastro.cliente.RelClienteHistCompra;
import cadastro.clientepf.model.ClienteDetalheListaOS;
import cadastro.clientepf.model.ClienteDetalheListaPedido;
import cadastro.clientepf.model.ClienteDetalhePedido;
import cadastro.clientepf.model.ClientePJObjeto;
import cadastro.clientepf.model.IEClientePF;
import cadastro.clientepj.model.ClienteFuncao;
import cadastro.clientepj.service.ClientePjDetalheService;
import cadastro.clientepj.service.ClientePjService;
import cadastro.cnpj.controller.ConsultaCnpjFormulario;
import cadastro.cnpj.service.DadosEmpresaCnpj;
import cadastro.creditoloja.controller.CreditoLojaController;
import cadastro.creditoloja.service.CreditoLojaService;
import cadastro.welvivio.service.ClienteOutboxService;

import conexao.ConexaoBD;

import core.permissao.Permissao;

import impressao.model.AlvoImpressao;
import impressao.model.ParametroImpressao;
import impressao.service.Imprimir;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.UnaryOperator;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import welvivio.outbox.model.TipoEvento;

public class ClientePjController {

    @FXML
    private Button btnBuscarCnpj;
    @FXML // fx:id="raizCadastroMenu"
    private Parent raizCadastroMenu;

    /**
     * The four section toggles are registered with EstadoPaineisSessao under fixed keys in
     * configurarPaineisRecolhiveis.
     */
    @FXML // fx:id="alternarIdentificacaoCliente"
    private ToggleButton alternarIdentificacaoCliente;

    @FXML // fx:id="alternarEnderecoCliente"
    private ToggleButton alternarEnderecoCliente;

    @FXML // fx:id="alternarContatoCliente"
    private ToggleButton alternarContatoCliente;

    @FXML // fx:id="alternarCondicoesCliente"
    private ToggleButton alternarCondicoesCliente;

    @FXML // fx:id="txRazaoSocial"
    private TextField txRazaoSocial; // Value injected by FXMLLoader

    @FXML // fx:id="lbNome"
    private Label lbNome; // Value injected by FXMLLoader

    @FXML // fx:id="txInscEstadual"
    private TextField txInscEstadual; // Value injected by FXMLLoader

    @FXML // fx:id="txFantasia"
    private TextField txFantasia; // Value injected by FXMLLoader

    @FXML // fx:id="txInscMunicipal"
    private TextField txInscMunicipal; // Value injected by FXMLLoader

    @FXML // fx:id="btnProcurar"
    private Button btnProcurar; // Value injected by FXMLLoader

    @FXML // fx:id="txEnderecopj"
    private TextField txEnderecopj; // Value injected by FXMLLoader

    @FXML // fx:id="txCep"
    private TextField txCep; // Value injected by FXMLLoader

    @FXML // fx:id="txNumero"
    private TextField txNumero; // Value injected by FXMLLoader

    @FXML                       // fx:id="cbUf"
    private ComboBox<String> cbUf; // Value injected by FXMLLoader

    @FXML                       // fx:id="cbMunicipio"
    private ComboBox<String> cbMunicipio; // Value injected by FXMLLoader

    @FXML // fx:id="txTelefone1"
    private TextField txTelefone1; // Value injected by FXMLLoader

    @FXML // fx:id="txTelefone2"
    private TextField txTelefone2; // Value injected by FXMLLoader

    @FXML // fx:id="txEmail"
    private TextField txEmail; // Value injected by FXMLLoader

    @FXML // fx:id="txaObservacao"
    private TextArea txaObservacao; // Value injected by FXMLLoader

    /**
     * Accepts only what aplicarMonetarioSimples allows, and is disabled whenever the user lacks
     * the credit permission.
     */
    @FXML // fx:id="txLimiteDeCredito"
    private TextField txLimiteDeCredito; // Value injected by FXMLLoader

    /**
     * Shares grupoPreco with rbPrecoVarejo, so exactly one is selected. criarClienteObjeto stores
     * the choice as 1 for atacado and 0 for varejo.
     */
    @FXML // fx:id="rbPrecoAtacado"
    private RadioButton rbPrecoAtacado; // Value injected by FXMLLoader

    @FXML // fx:id="rbPrecoVarejo"
    private RadioButton rbPrecoVarejo; // Value injected by FXMLLoader

    @FXML // fx:id="btnCadastrar"
    private Button btnCadastrar; // Value injected by FXMLLoader

    @FXML // fx:id="btInscricaoEstadual"
    private Button btInscricaoEstadual; // Value injected by FXMLLoader

    /**
     * Hidden until altCadastro shows it. Its managed flag is bound to its visibility, so while
     * hidden it takes no space in the layout.
     */
    @FXML // fx:id="bDeletar"
    private Button bDeletar; // Value injected by FXMLLoader

    /**
     * The CNPJ is made read-only when an existing client is edited. bloquearCampos also toggles
     * its editable flag.
     */
    @FXML // fx:id="txCnpj"
    private TextField txCnpj; // Value injected by FXMLLoader

    @FXML // fx:id="txComplemento"
    private TextField txComplemento; // Value injected by FXMLLoader

    @FXML // fx:id="txBairro"
    private TextField txBairro;

    @FXML // fx:id="cbConsumidorFinal"
    private ComboBox<String> cbConsumidorFinal; // Value injected by FXMLLoader

    @FXML                       // fx:id="cbTipoDeContribuinte"
    private ComboBox<String> cbTipoDeContribuinte; // Value injected by FXMLLoader

    /**
     * Tabs 1 to 3 hold the history views. configurarEstadoInicial disables them, and only
     * altCadastro re-enables them, and only when the user has the report permission.
     */
    @FXML // fx:id="PainelPrincipal"
    private TabPane PainelPrincipal; // Value injected by FXMLLoader

    @FXML // fx:id="txValorDebito"
    private Label txValorDebito; // Value injected by FXMLLoader

    @FXML // fx:id="txSaldoCreditoLoja"
    private Label txSaldoCreditoLoja; // Value injected by FXMLLoader

    @FXML // fx:id="bExtratoCredito"
    private Button bExtratoCredito; // Value injected by FXMLLoader

    @FXML // fx:id="txDataDoCadastro"
    private TextField txDataDoCadastro; // Value injected by FXMLLoader

    @FXML // fx:id="txDataUltimaAtualizacao"
    private TextField txDataUltimaAtualizacao; // Value injected by FXMLLoader

    @FXML // fx:id="txFuncionario"
    private TextField txFuncionario; // Value injected by FXMLLoader

    @FXML // fx:id="txFaturado"
    private TextField txFaturado; // Value injected by FXMLLoader

    @FXML // fx:id="txPgDinheiro"
    private TextField txPgDinheiro; // Value injected by FXMLLoader

    @FXML // fx:id="txDinheiro"
    private TextField txDinheiro; // Value injected by FXMLLoader

    @FXML // fx:id="txQuantVenda"
    private TextField txQuantVenda; // Value injected by FXMLLoader

    @FXML // fx:id="txPgBanco"
    private TextField txPgBanco; // Value injected by FXMLLoader

    @FXML // fx:id="txBanco"
    private TextField txBanco; // Value injected by FXMLLoader

    @FXML // fx:id="vendaKitMedio"
    private TextField vendaKitMedio; // Value injected by FXMLLoader

    @FXML // fx:id="txPgCartao"
    private TextField txPgCartao; // Value injected by FXMLLoader

    @FXML // fx:id="txCartao"
    private TextField txCartao; // Value injected by FXMLLoader

    @FXML // fx:id="txUltVenda"
    private TextField txUltVenda; // Value injected by FXMLLoader

    @FXML // fx:id="txPgPospago"
    private TextField txPgPospago; // Value injected by FXMLLoader

    @FXML // fx:id="txPospago"
    private TextField txPospago; // Value injected by FXMLLoader

    @FXML // fx:id="txFaturado1"
    private TextField txFaturado1; // Value injected by FXMLLoader

    @FXML // fx:id="txPgDinheiroOs"
    private TextField txPgDinheiroOs; // Value injected by FXMLLoader

    @FXML // fx:id="txDinheiroOs"
    private TextField txDinheiroOs; // Value injected by FXMLLoader

    @FXML // fx:id="txQuantOS"
    private TextField txQuantOS; // Value injected by FXMLLoader

    @FXML // fx:id="txPgBancoOs"
    private TextField txPgBancoOs; // Value injected by FXMLLoader

    @FXML // fx:id="txBancoOs"
    private TextField txBancoOs; // Value injected by FXMLLoader

    @FXML // fx:id="txKitMedioOS"
    private TextField txKitMedioOS; // Value injected by FXMLLoader

    @FXML // fx:id="txPgCartaoOs"
    private TextField txPgCartaoOs; // Value injected by FXMLLoader

    @FXML // fx:id="txCartaoOs"
    private TextField txCartaoOs; // Value injected by FXMLLoader

    @FXML
    private TextField txUltOs; // Value injected by FXMLLoader

    @FXML // fx:id="txPgPospagoOs"
    private TextField txPgPospagoOs; // Value injected by FXMLLoader

    @FXML // fx:id="txPospagoOs"
    private TextField txPospagoOs; // Value injected by FXMLLoader

    @FXML // fx:id="txValorAB"
    private TextField txValorAB; // Value injected by FXMLLoader

    @FXML // fx:id="txTotalVencido"
    private TextField txTotalVencido; // Value injected by FXMLLoader

    @FXML // fx:id="txTotalVencer"
    private TextField txTotalVencer; // Value injected by FXMLLoader

    @FXML // fx:id="txTotalCancelado"
    private TextField txTotalCancelado; // Value injected by FXMLLoader

    @FXML // fx:id="txTotalPago"
    private TextField txTotalPago; // Value injected by FXMLLoader

    @FXML // fx:id="dtInicialHistVend"
    private DatePicker dtInicialHistVend; // Value injected by FXMLLoader

    @FXML // fx:id="dtFinalHistVend"
    private DatePicker dtFinalHistVend; // Value injected by FXMLLoader

    @FXML // fx:id="bCarregarPedido"
    private Button bCarregarPedido; // Value injected by FXMLLoader

    @FXML // fx:id="jButton1"
    private Button jButton1; // Value injected by FXMLLoader

    /**
     * Besides listing orders, this table's scene is used in initialize to find the window that
     * hosts the form.
     */
    @FXML // fx:id="tblHistoricoVendas"
    private TableView<ClienteDetalheListaPedido> tblHistoricoVendas; // Value injected by FXMLLoader

    @FXML // fx:id="txPedidoAberto"
    private TextField txPedidoAberto; // Value injected by FXMLLoader

    @FXML // fx:id="txOrcamento"
    private TextField txOrcamento; // Value injected by FXMLLoader

    @FXML // fx:id="txPedidoFaturado"
    private TextField txPedidoFaturado; // Value injected by FXMLLoader

    @FXML // fx:id="lbPedidoAberto"
    private Label lbPedidoAberto; // Value injected by FXMLLoader

    @FXML // fx:id="lbOrcamento"
    private Label lbOrcamento; // Value injected by FXMLLoader

    @FXML // fx:id="lbPedidoFaturado"
    private Label lbPedidoFaturado; // Value injected by FXMLLoader

    @FXML // fx:id="dtInicialOs"
    private DatePicker dtInicialOs; // Value injected by FXMLLoader

    @FXML // fx:id="dtFinalOs"
    private DatePicker dtFinalOs; // Value injected by FXMLLoader

    @FXML // fx:id="bCarregarOS"
    private Button bCarregarOS; // Value injected by FXMLLoader

    @FXML // fx:id="tblOs"
    private TableView<ClienteDetalheListaOS> tblOs; // Value injected by FXMLLoader
    /**
     * Created in inicarCampos so that the atacado and varejo radio buttons exclude each other.
     */
    private ToggleGroup grupoPreco;
    /**
     * Database id of the client shown. It is 0 for a new client until altCadastro or
     * restaurarCadastro sets it. Deletion, history loading and store credit all read it, and
     * atualizarCreditoLoja treats any value of 0 or less as an unsaved client.
     */
    private int idClentePJ;

    /**
     * Passes to ConsultaCnpjFormulario.instalar the search button, the CNPJ field, and the UF and
     * municipality combos. It also passes a map that pairs each DadosEmpresaCnpj field with the
     * text field holding that datum: razão social, fantasia, CEP, endereço, número, complemento
     * and bairro.
     */
    private void configurarConsultaCnpj() {
        ConsultaCnpjFormulario.instalar(
                btnBuscarCnpj,
                txCnpj,
                Map.ofEntries(
                        Map.entry(DadosEmpresaCnpj.Campo.RAZAO_SOCIAL, txRazaoSocial),
                        Map.entry(DadosEmpresaCnpj.Campo.FANTASIA, txFantasia),
                        Map.entry(DadosEmpresaCnpj.Campo.CEP, txCep),
                        Map.entry(DadosEmpresaCnpj.Campo.ENDERECO, txEnderecopj),
                        Map.entry(DadosEmpresaCnpj.Campo.NUMERO, txNumero),
                        Map.entry(DadosEmpresaCnpj.Campo.COMPLEMENTO, txComplemento),
                        Map.entry(DadosEmpresaCnpj.Campo.BAIRRO, txBairro)),
                cbUf,
                cbMunicipio);
    }

    /**
     * Current form mode. The constructor and configurarEstadoInicial set CADASTRAR, altCadastro
     * sets ALTERAR and restaurarCadastro sets RESTAURAR. botaoSalvar reads it to choose between
     * insert, update and status restore.
     */
    private ClienteFuncao funcao;
    /**
     * Window hosting the form, captured after layout in initialize. It is the parent for alerts
     * and print windows and stays null if the table had no scene at that moment.
     */
    private Window owner;
    /**
     * Set only after a successful insert or update. Until then retornoClienteCad returns null.
     */
    private ClientePJObjeto clienteSelecionadoCad;
    private final ArrayList<IEClientePF> listaIECliente = new ArrayList<>();
    ClientePjService service = new ClientePjService();
    /**
     * Backing list of the order table. carregarPedido clears and refills this same instance, so
     * the table binding made in inicializarTabelaHistoricoPedidos stays valid.
     */
    private ObservableList<ClienteDetalheListaPedido> dadosPedido;
    private ObservableList<ClienteDetalheListaOS> dadosOS;
    ClientePjDetalheService serviceDetalhe = new ClientePjDetalheService();
    private final ClienteOutboxService clienteOutboxService = new ClienteOutboxService();
    private final CreditoLojaService creditoLojaService = new CreditoLojaService();
    /**
     * Stage found in initialize. fechar closes it, and the auxiliary windows opened for the coupon
     * and credit statement use it as their owner.
     */
    private javafx.stage.Stage stage;

    /**
     * Runs before FXML injection, so it touches only non-UI state: the two empty table lists and
     * the initial CADASTRAR mode.
     */
    public ClientePjController() {
        this.dadosPedido = FXCollections.observableArrayList();
        this.dadosOS = FXCollections.observableArrayList();

        this.funcao = ClienteFuncao.CADASTRAR;
    }

    /**
     * Registers the four section toggles in a session-state helper keyed by "cliente-pj", one key
     * per section.
     */
    private void configurarPaineisRecolhiveis() {
        EstadoPaineisSessao paineis = new EstadoPaineisSessao("cliente-pj");
        paineis.registrar("identificacao", alternarIdentificacaoCliente);
        paineis.registrar("endereco", alternarEnderecoCliente);
        paineis.registrar("contato", alternarContatoCliente);
        paineis.registrar("condicoes", alternarCondicoesCliente);
    }

    @FXML // This method is called by the FXMLLoader when initialization is complete
    private void initialize() {
        // The setup calls below run in order. The fields and combos are filled in inicarCampos
        // before iniciarEventos attaches the cbUf handler, so the default UF selection made there
        // does not trigger that handler.
        configurarPaineisRecolhiveis();
        BotoesTemaInvertido.instalar(raizCadastroMenu);
        // Without this binding the hidden delete button would still reserve layout space.
        bDeletar.managedProperty().bind(bDeletar.visibleProperty());

        // During initialize the controls are not yet attached to a window. The lookup is deferred
        // to the next pulse so that getScene().getWindow() can return the hosting window.
        Platform.runLater(() -> {
            if (tblHistoricoVendas.getScene() != null) {
                Window janelaAtual = tblHistoricoVendas.getScene().getWindow();
                owner = janelaAtual;

                if (janelaAtual instanceof javafx.stage.Stage janela) {
                    stage = janela;
                }
            }
        });

        inicarCampos();
        iniciarEventos();
        configurarConsultaCnpj();
        // The statement button exists for saved clients only. atualizarCreditoLoja disables it
        // while idClentePJ is 0 or less, and abrirExtratoCredito repeats that check.
        bExtratoCredito.setOnAction(evento -> abrirExtratoCredito());
        inicializarTabelaHistoricoPedidos();
        inicializarTabelaOS();
        iniciarTabela();
        // menuContextoOS and menuContextoPedido replace the row factory of their table. The
        // double-click behaviour therefore comes from the factories they install.
        menuContextoOS();
        menuContextoPedido();
        configurarEstadoInicial();
    }

    /**
     * Installs a row factory that prints the OS on a double-click of a non-empty row. A TableView
     * keeps one row factory, so menuContextoOS, which also handles double-click, overrides this
     * one whenever it runs later.
     */
    private void acaoDuploCliqueOS() {
        tblOs.setRowFactory(tv -> {
            TableRow<ClienteDetalheListaOS> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    imprimirOS();
                }
            });
            return row;
        });
    }

    /**
     * Installs a row factory that opens the order detail on a double-click of a non-empty row.
     * Setting a factory in menuContextoPedido replaces this one.
     */
    private void acaoDuploCliquePedido() {
        tblHistoricoVendas.setRowFactory(tv -> {
            TableRow<ClienteDetalheListaPedido> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    detalhePedido();
                }
            });
            return row;
        });
    }

    /**
     * Both history filters default to the range from one year ago to today. For example, on 15
     * March the range starts on 15 March of the previous year.
     */
    private void iniciarTabela() {
        dtInicialOs.setValue(LocalDate.now().minusYears(1));
        dtFinalOs.setValue(LocalDate.now());
        dtInicialHistVend.setValue(LocalDate.now().minusYears(1));
        dtFinalHistVend.setValue(LocalDate.now());
    }

    /**
     * Each handler turns a checked exception into an alert on owner, so a failing database call
     * never propagates out of the JavaFX event thread.
     */
    private void iniciarEventos() {
        btnCadastrar.setOnAction(e -> botaoSalvar());
        bDeletar.setOnAction(e -> deletarCliente());

        btnProcurar.setOnAction(e -> buscarPeloCep());
        cbUf.setOnAction(e -> {
            try {
                carregarMunicipio();
            } catch (SQLException ex) {
                Alerta.mostrarAlerta(owner, ex.getMessage());
            }
        });
        bCarregarPedido.setOnAction(e -> {
            try {
                carregarPedido();
            } catch (Exception ex) {
                Alerta.mostrarAlerta(owner, ex.getMessage());
            }
        });
        bCarregarOS.setOnAction(e -> {
            try {
                carregarOS();
            } catch (SQLException ex) {
                Alerta.mostrarAlerta(owner, ex.getMessage());
            }
        });
    }

    /**
     * Removes any columns declared in FXML and builds five columns in code, bound to the shared
     * dadosPedido list.
     */
    private void inicializarTabelaHistoricoPedidos() {
        tblHistoricoVendas.getColumns().clear();

        TableColumn<ClienteDetalheListaPedido, Integer> colId = new TableColumn<>("ID");
        TableColumn<ClienteDetalheListaPedido, LocalDateTime> colData = new TableColumn<>("DATA");
        TableColumn<ClienteDetalheListaPedido, BigDecimal> colValor = new TableColumn<>("VALOR");
        TableColumn<ClienteDetalheListaPedido, String> colStatus = new TableColumn<>("STATUS");
        TableColumn<ClienteDetalheListaPedido, String> colXml = new TableColumn<>("XML");

        // PropertyValueFactory finds the getter from the name, for example "idPedido" maps to
        // getIdPedido. A misspelled name leaves the column empty instead of failing.
        colId.setCellValueFactory(new PropertyValueFactory<>("idPedido"));
        colData.setCellValueFactory(new PropertyValueFactory<>("datahora"));
        colValor.setCellValueFactory(new PropertyValueFactory<>("valor"));
        colStatus.setCellValueFactory(new PropertyValueFactory<>("status"));
        colXml.setCellValueFactory(new PropertyValueFactory<>("xml"));
        colId.setPrefWidth(80);
        colData.setPrefWidth(150);
        colValor.setPrefWidth(120);
        colStatus.setPrefWidth(200);
        // Min, max and preferred width are all 0, so the XML column is invisible. The XML still
        // travels with each row, where detalhePedido and imprimirPedido read it.
        colXml.setMinWidth(0);
        colXml.setMaxWidth(0);
        colXml.setPrefWidth(0);

        FormatGeral.formatoColLocalDateTime(colData);

        FormatGeral.formatoColDecimalAte3(colValor);

        tblHistoricoVendas.getColumns().addAll(colId, colData, colValor, colStatus, colXml);

        tblHistoricoVendas.setItems(dadosPedido);
    }

    /**
     * Same structure as the order table, minus the XML column. The OS XML is fetched by id only
     * when printing.
     */
    private void inicializarTabelaOS() {
        tblOs.getColumns().clear();

        TableColumn<ClienteDetalheListaOS, Integer> colId = new TableColumn<>("ID");
        TableColumn<ClienteDetalheListaOS, LocalDateTime> colData = new TableColumn<>("DATA");
        TableColumn<ClienteDetalheListaOS, BigDecimal> colValor = new TableColumn<>("VALOR");
        TableColumn<ClienteDetalheListaOS, String> colStatus = new TableColumn<>("STATUS");

        colId.setCellValueFactory(new PropertyValueFactory<>("idOS"));
        colData.setCellValueFactory(new PropertyValueFactory<>("datahora"));
        colValor.setCellValueFactory(new PropertyValueFactory<>("valor"));
        colStatus.setCellValueFactory(new PropertyValueFactory<>("status"));
        colId.setPrefWidth(80);
        colData.setPrefWidth(150);
        colValor.setPrefWidth(120);
        colStatus.setPrefWidth(200);

        FormatGeral.formatoColLocalDateTime(colData);
        FormatGeral.formatoColDecimalAte3(colValor);

        tblOs.getColumns().addAll(colId, colData, colValor, colStatus);
        tblOs.setItems(dadosOS);
    }

    /**
     * Clears first so that a new search replaces the previous results rather than appending to
     * them. The service fills dadosOS in place for the chosen client and date range.
     */
    private void carregarOS() throws SQLException {
        dadosOS.clear();
        serviceDetalhe.carregarOS(
                dadosOS,
                idClentePJ,
                dtInicialOs.getValue(),
                dtFinalOs.getValue());
    }

    /**
     * Acts on the selected row. The context-menu and double-click handlers select the clicked row
     * before calling this method. With no selection it returns silently.
     */
    private void imprimirOS() {

        ClienteDetalheListaOS linha = tblOs.getSelectionModel().getSelectedItem();
        if (linha == null)
            return;

        int idOS = linha.getIdOS();

        try {

            // Unlike orders, the OS XML is loaded from the database by id. A null or empty result
            // stops with an alert instead of opening the print window.
            String xml = serviceDetalhe.buscarXmlOS(idOS);

            if (xml == null || xml.isEmpty()) {
                Alerta.mostrarAlerta(owner, "OS sem dados para impressão.");
                return;
            }

            ParametroImpressao parametro = new ParametroImpressao(AlvoImpressao.ORDEM_SERVICO, xml);

            parametro.setTitulo("ORDEM DE SERVIÇO N.º " + idOS);

            // The print window is parented on owner cast to Stage, with the OS number in its
            // title.
            new Imprimir((Stage) owner, "Impressão de OS", parametro);

        } catch (Exception e) {
            Alerta.mostrarAlerta(owner, e.getMessage());
        }
    }

    /**
     * One shared ContextMenu serves every row. Each row selects itself before showing the menu, so
     * imprimirOS prints the row that was right-clicked.
     */
    private void menuContextoOS() {

        MenuItem itemImprimir = new MenuItem("Imprimir OS");
        itemImprimir.setOnAction(e -> imprimirOS());

        ContextMenu menu = new ContextMenu(itemImprimir);

        tblOs.setRowFactory(tv -> {

            TableRow<ClienteDetalheListaOS> row = new TableRow<>();

            row.setOnContextMenuRequested(e -> {
                if (!row.isEmpty()) {
                    // Selecting first matters because imprimirOS reads the selection, not the
                    // clicked row.
                    tblOs.getSelectionModel().select(row.getIndex());
                    menu.show(row, e.getScreenX(), e.getScreenY());
                }
            });

            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    tblOs.getSelectionModel().select(row.getIndex());
                    imprimirOS();
                }
            });

            return row;
        });
    }

    /**
     * Sets the defaults of a new client: varejo price, the SP state, the emitter's municipality,
     * consumidor final "Sim" and the first contribuinte option. The delete button and the
     * inscrição estadual button start hidden.
     */
    private void inicarCampos() {
        grupoPreco = new ToggleGroup();
        rbPrecoAtacado.setToggleGroup(grupoPreco);
        rbPrecoVarejo.setToggleGroup(grupoPreco);
        rbPrecoVarejo.setSelected(true);
        // Razão social is cut to 60 characters when the field loses focus, not while typing.
        Texto.limitarCampoAoPerderFoco(txRazaoSocial, 60);
        Texto.campoCNPJ(txCnpj);
        Texto.campoCEP(txCep);
        Texto.campoTelefone(txTelefone1);
        Texto.campoTelefone(txTelefone2);
        Texto.campoTextoMaiu(txNumero);
        // The credit limit starts at the default from Permissao. The field is disabled for users
        // without the credit permission, so they save that default.
        aplicarMonetarioSimples(txLimiteDeCredito);
        txLimiteDeCredito.setText(Valor.formataValor(Permissao.getLimiteCreditoClienteCadast()));
        txLimiteDeCredito.setDisable(!Permissao.isPermClienteCredito());
        // The 27 federative-unit codes. The UF stored on a client must match one of them to be
        // selectable.
        cbUf.getItems().setAll(
                "AC", "AL", "AP", "AM", "BA", "CE", "DF", "ES", "GO", "MA", "MT", "MS",
                "MG", "PA", "PB", "PR", "PE", "PI", "RJ", "RN", "RS", "RO", "RR", "SC", "SP", "SE", "TO");
        cbUf.getSelectionModel().select("SP");
        // Replaces the SP selection with the emitter's UF when one is configured, then loads that
        // UF's municipalities.
        carregarMunicipioPadrao();
        cbConsumidorFinal.getItems().setAll("Sim", "Não");
        cbConsumidorFinal.getSelectionModel().select("Sim");
        // The position in this list is what criarClienteObjeto stores: 0 Contribuinte ICMS, 1
        // Isento, 2 Não contribuinte. altCadastro selects back by the same index.
        cbTipoDeContribuinte.getItems().setAll("Contribuinte ICMS", "Isento", "Não contribuinte");
        cbTipoDeContribuinte.getSelectionModel().selectFirst();
        corrigirRotuloTipoContribuinte();
        btInscricaoEstadual.setVisible(false);
        bDeletar.setVisible(false);
    }

    /**
     * Finds the Label placed just before the contribuinte combo inside its VBox parent and sets
     * its text. It does nothing when the parent is not a VBox or when the combo is the first child
     * or absent: indexOf gives -1, which the check of 0 or less also covers. It also does nothing
     * when the preceding node is not a Label.
     */
    private void corrigirRotuloTipoContribuinte() {
        if (!(cbTipoDeContribuinte.getParent() instanceof VBox grupo)) {
            return;
        }

        int indiceCombo = grupo.getChildren().indexOf(cbTipoDeContribuinte);

        if (indiceCombo <= 0) {
            return;
        }

        if (grupo.getChildren().get(indiceCombo - 1) instanceof Label rotulo) {
            rotulo.setText("Tipo de contribuinte");
        }
    }

    /**
     * The three checks are independent, but funcao holds one value, so at most one branch runs.
     * Every failure, including a failed validation, is shown with the "Erro ao cadastrar" prefix,
     * even in edit and restore mode.
     */
    private void botaoSalvar() {
        try {
            if (funcao == ClienteFuncao.CADASTRAR) {
                cadastrar();
            }
            if (funcao == ClienteFuncao.ALTERAR) {
                alterar();
            }
            if (funcao == ClienteFuncao.RESTAURAR) {
                restaurar();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(owner, "Erro ao cadastrar: " + e.getMessage());
        }
    }

    /**
     * Asks for confirmation and sets the client's status to 0 instead of removing the row. It then
     * enqueues an ATUALIZADO outbox event carrying the same 0 and closes the window.
     */
    private void deletarCliente() {
        if (!Alerta.confirmar(owner, "Deseja DELETAR este cadastro?")) {
            return;
        }
        try {
            // Built from the form before the status change, so the outbox event carries what the
            // user currently sees.
            ClientePJObjeto cliente = criarClienteObjeto();
            service.statusCliForPJ(0, idClentePJ);
            clienteOutboxService.enfileirarPjSePossivel(cliente, welvivio.outbox.model.TipoEvento.ATUALIZADO, 0);
            fechar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner, "Erro ao deletar cliente:\n" + e.getMessage());
        }
    }

    /**
     * Validation runs before any write. An exception thrown by validacao reaches botaoSalvar, and
     * nothing is saved or enqueued.
     */
    private boolean cadastrar() throws SQLException, Exception {
        ClientePJObjeto cliente = criarClienteObjeto();
        service.validacao(cliente);
        cadCliPJ(cliente);
        return true;
    }

    private boolean alterar() throws Exception {
        ClientePJObjeto cliente = criarClienteObjeto();
        service.validacao(cliente);
        altCliPJ(cliente);
        return true;
    }

    /**
     * Writes the update, enqueues an ATUALIZADO event, stores the client for retornoClienteCad and
     * closes the window. Any failure, including one from the outbox or the alert, is rethrown as
     * SQLException with only the message.
     */
    private void altCliPJ(ClientePJObjeto cliente) throws SQLException {
        try {
            service.altCliPJ(cliente);
            clienteOutboxService.enfileirarPjSePossivel(cliente, welvivio.outbox.model.TipoEvento.ATUALIZADO, 1);
            Alerta.mostrarInfo(owner, "REGISTRO ATUALIZADO!");
            clienteSelecionadoCad = cliente;
            fechar();
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Same sequence as altCliPJ, but with an insert and a NOVO event. The client object keeps the
     * idClentePJ taken from the form, which is 0 for a new record.
     */
    private void cadCliPJ(ClientePJObjeto cliente) throws SQLException {
        try {
            service.cadCliPJ(cliente);
            clienteOutboxService.enfileirarPjSePossivel(cliente, welvivio.outbox.model.TipoEvento.NOVO, 1);
            Alerta.mostrarInfo(owner, "REGISTRO EFETUADO!");
            clienteSelecionadoCad = cliente;
            fechar();
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Lets the code that opened this form read the saved client after the window closes. The
     * result is null if nothing was saved.
     */
    public ClientePJObjeto retornoClienteCad() {
        return clienteSelecionadoCad;
    }

    /**
     * Text fields go through textoSimples. CNPJ, CEP, phones and inscrições keep digits only.
     * Número and complemento are copied as typed. Combos with no value become "" for UF and
     * municipality and index 0 for the two choice combos.
     */
    private ClientePJObjeto criarClienteObjeto() {
        ClientePJObjeto cliente = new ClientePJObjeto();

        cliente.setIdCliente(idClentePJ);
        cliente.setRazaoSocial(FabioUtil.textoSimples(txRazaoSocial.getText()));
        cliente.setFantasia(FabioUtil.textoSimples(txFantasia.getText()));
        cliente.setCnpj(FabioUtil.soNumeros(txCnpj.getText()));
        cliente.setEndereco(FabioUtil.textoSimples(txEnderecopj.getText()));
        cliente.setBairro(FabioUtil.textoSimples(txBairro.getText()));
        cliente.setUf(valorCombo(cbUf));
        cliente.setCep(FabioUtil.soNumeros(txCep.getText()));
        cliente.setNumero(txNumero.getText());
        cliente.setComplemento(txComplemento.getText());
        cliente.setMunicipio(valorCombo(cbMunicipio));
        cliente.setTelefone1(FabioUtil.soNumeros(txTelefone1.getText()));
        cliente.setTelefone2(FabioUtil.soNumeros(txTelefone2.getText()));
        cliente.setEmail(FabioUtil.textoSimples(txEmail.getText()));
        cliente.setObservacao(FabioUtil.textoSimples(txaObservacao.getText()));
        // The typed limit goes through ClientePjService.normalizarLimiteCredito, which turns the
        // text into the stored value.
        cliente.setLimiteDeCredito(ClientePjService.normalizarLimiteCredito(txLimiteDeCredito.getText()));
        cliente.setInscMunicipal(FabioUtil.soNumeros(txInscMunicipal.getText()));
        cliente.setInscEstadual(FabioUtil.soNumeros(txInscEstadual.getText()));
        cliente.setConsumidorFinal(indiceSelecionado(cbConsumidorFinal));
        // The employee recorded on the client is the one in CadastroContext, not the one loaded
        // with the record.
        cliente.setIdFuncionario(funcionarioAtual());
        cliente.setContribuinte(indiceSelecionado(cbTipoDeContribuinte));
        cliente.setAtacado(rbPrecoAtacado.isSelected() ? 1 : 0);

        return cliente;
    }

    /**
     * Prefers the stage captured in initialize. If that never happened, it closes whatever Stage
     * currently hosts txBairro, and with no scene it does nothing.
     */
    private void fechar() {
        if (stage != null) {
            stage.close();
            return;
        }
        if (txBairro.getScene() != null && txBairro.getScene().getWindow() instanceof javafx.stage.Stage janela) {
            janela.close();
        }
    }

    /**
     * Maps an empty combo to "" so the model never receives a null UF or municipality.
     */
    private String valorCombo(ComboBox<String> comboBox) {
        String valor = comboBox.getValue();
        return valor == null ? "" : valor;
    }

    /**
     * getSelectedIndex returns -1 when nothing is selected, and Math.max turns that into 0. With
     * no selection, cbConsumidorFinal is saved as "Sim" and cbTipoDeContribuinte as "Contribuinte
     * ICMS".
     */
    private int indiceSelecionado(ComboBox<String> comboBox) {
        int indice = comboBox.getSelectionModel().getSelectedIndex();
        return Math.max(indice, 0);
    }

    /**
     * Falls back to employee id 1 whenever the context id is missing or not numeric, for example
     * when parseInt fails on null.
     */
    private int funcionarioAtual() {
        try {
            return Integer.parseInt(CadastroContext.idFuncionario);
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * A client with no debt record displays 0 instead of failing on a null BigDecimal.
     */
    private BigDecimal zeroSeNulo(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    /**
     * Entry point for editing. It unlocks the fields, loads client id, fills the form and switches
     * to ALTERAR. The mode switch and button change happen even if loading fails, because the
     * catch does not return.
     */
    public void altCadastro(int id) {

        // bloquearCampos(false) makes the CNPJ editable, so the read-only setting below has to
        // come after it.
        bloquearCampos(false);
        idClentePJ = id;
        if (Permissao.isPermClienteRelatorio()) {
            PainelPrincipal.getTabs().get(1).setDisable(false);
            PainelPrincipal.getTabs().get(2).setDisable(false);
            PainelPrincipal.getTabs().get(3).setDisable(false);
        }
        bDeletar.setVisible(true);
        txCnpj.setEditable(false);

        try {
            ClientePJObjeto cliente = service.altCadastro(id);

            rbPrecoAtacado.setSelected(cliente.getAtacado() == 1);
            rbPrecoVarejo.setSelected(cliente.getAtacado() != 1);

            // Fully qualified because the imported FormatGeral is a different class, from
            // norvotor.ui.util, with the same simple name.
            txValorDebito.setText(norvotor.ui.metodos.FormatGeral.formatDinheiro().format(zeroSeNulo(cliente.getDebito())));
            txComplemento.setText(cliente.getComplemento());
            txNumero.setText(cliente.getNumero());
            txInscMunicipal.setText(cliente.getInscMunicipal());
            // The stored numbers are list positions, matching how indiceSelecionado saved them.
            // For example, consumidorFinal 1 selects "Não".
            cbConsumidorFinal.getSelectionModel().select(cliente.getConsumidorFinal());
            cbTipoDeContribuinte.getSelectionModel().select(cliente.getContribuinte());
            txLimiteDeCredito.setText(Valor.formataValor(cliente.getLimiteDeCredito()));
            txDataDoCadastro.setText(FabioUtil.verificaNulo(cliente.getDataHora()));
            txDataUltimaAtualizacao.setText(FabioUtil.verificaNulo(cliente.getAtualizacao()));
            txFuncionario.setText(nomeFuncionario(cliente.getIdFuncionario()));
            txRazaoSocial.setText(cliente.getRazaoSocial());
            txFantasia.setText(cliente.getFantasia());
            txCnpj.setText(cliente.getCnpj());
            txInscEstadual.setText(cliente.getInscEstadual());
            txEnderecopj.setText(cliente.getEndereco());
            txBairro.setText(cliente.getBairro());
            cbUf.getSelectionModel().select(cliente.getUf());
            // carregarMunicipio clears and reloads the list for the UF just selected. The
            // municipality can only be selected after that reload, or the selection would be
            // wiped.
            carregarMunicipio();
            cbMunicipio.getSelectionModel().select(cliente.getMunicipio());
            txCep.setText(cliente.getCep());
            txTelefone1.setText(cliente.getTelefone1());
            txTelefone2.setText(cliente.getTelefone2());
            txEmail.setText(cliente.getEmail());
            txaObservacao.setText(cliente.getObservacao());
            // Also enables the credit statement button, because idClentePJ is now positive.
            atualizarCreditoLoja();
        } catch (Exception e) {
            e.printStackTrace();
            Alerta.mostrarAlerta(owner, "Erro ao abrir cliente: " + e);
        }

        btnCadastrar.setText("ATUALIZAR");

        ImageView icone = new ImageView(
                getClass().getResource("/imagens/alterar.png").toExternalForm());
        icone.setFitWidth(16);
        icone.setFitHeight(16);
        btnCadastrar.setGraphic(icone);
        btnCadastrar.setContentDisplay(ContentDisplay.LEFT);
        funcao = ClienteFuncao.ALTERAR;

        // The purchase summary is optional. If it fails, the history fields keep their previous
        // text and no alert is shown.
        try {
            dadosCompra();
        } catch (Exception e) {

        }

    }

    /**
     * Looks up the employee's name in tbl_funcionario and returns "" when no row matches that id.
     * The connection is closed by try-with-resources, and errors are rethrown with only their
     * message.
     */
    private String nomeFuncionario(int id) throws SQLException {
        String nome = "";

        String sql = "select nome from tbl_funcionario where id_funcionario = ?";

        try (Connection cx = new ConexaoBD().conexao_2) {

            PreparedStatement ps = cx.prepareStatement(sql);
            ps.setInt(1, id);

            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                nome = rs.getString("nome");
            }

        } catch (SQLException e) {
            throw new SQLException(e.getMessage());
        }

        return nome;
    }

    /**
     * Builds one history report for the client and copies its values, already formatted as
     * strings, into the fields of the history tabs, group by group: orders, service orders,
     * duplicatas and the remaining value.
     */
    private void dadosCompra() throws SQLException {
        RelClienteHistCompra rel = new RelClienteHistCompra(idClentePJ);

        // ===== PEDIDOS =====
        txUltVenda.setText(rel.getPedidoDataUltimaCompra());

        txPgDinheiro.setText(rel.getPedidoDinheiro());
        txPgCartao.setText(rel.getPedidoCartao());
        txPgBanco.setText(rel.getPedidoBanco());
        txPgPospago.setText(rel.getPedidoCrediario());

        txFaturado.setText(rel.getPedidoTotal());
        txQuantVenda.setText(rel.getPedidoQuant());
        vendaKitMedio.setText(rel.getPedidoVendaKitMedio());

        txDinheiro.setText(rel.getPedidoDinheiroPorc());
        txCartao.setText(rel.getPedidocartaoPorc());
        txBanco.setText(rel.getPedidoBancoPorc());
        txPospago.setText(rel.getPedidocrediarioPorc());

        // ===== ORDENS DE SERVIÇO =====
        txUltOs.setText(rel.getOsDataUltimaCompra());
        txQuantOS.setText(rel.getOsQuant());
        txFaturado1.setText(rel.getOsTotal());

        txPgDinheiroOs.setText(rel.getOsDinheiro());
        txPgBancoOs.setText(rel.getOsBanco());
        txPgCartaoOs.setText(rel.getOsCartao());
        txPgPospagoOs.setText(rel.getOsCrediario());

        txKitMedioOS.setText(rel.getOsVendaKitMedio());

        txDinheiroOs.setText(rel.getOsDinheiroPorc());
        txCartaoOs.setText(rel.getOscartaoPorc());
        txBancoOs.setText(rel.getOsBancoPorc());
        txPospagoOs.setText(rel.getOscrediarioPorc());

        // ===== DUPLICATAS =====
        txTotalVencer.setText(rel.getDuplicataTotalVencer());
        txTotalPago.setText(rel.getDuplicataTotalPago());
        txTotalCancelado.setText(rel.getDuplicataTotalDeletado());
        txTotalVencido.setText(rel.getDuplicataTotalVencido());

        // ===== OUTROS =====
        txValorAB.setText(rel.getDuplicateValorAB());
    }

    /**
     * Always clears the list first. When no UF is selected the list stays empty, otherwise the
     * service fills it for that UF. Any failure is rethrown as SQLException with only the message.
     */
    private void carregarMunicipio() throws SQLException {
        cbMunicipio.getItems().clear();
        String ufSelecionada = cbUf.getSelectionModel().getSelectedItem();

        if (ufSelecionada != null && !ufSelecionada.isEmpty()) {
            try {
                service.carregarMunicipio(ufSelecionada, cbMunicipio);
            } catch (Exception e) {
                throw new SQLException(e.getMessage());
            }
        }
    }

    /**
     * Uses the emitter's UF and municipality when CadastroContext has them, otherwise the SP
     * chosen earlier. A null or blank emitter UF leaves that earlier selection in place.
     */
    private void carregarMunicipioPadrao() {
        String uf = "SP";
        String municipio = null;

        if (CadastroContext.listDadosEmitente != null) {
            uf = CadastroContext.listDadosEmitente.getUf();
            municipio = CadastroContext.listDadosEmitente.getMunicipio();
        }

        if (uf != null && !uf.isBlank()) {
            cbUf.getSelectionModel().select(uf);
        }

        try {
            carregarMunicipio();

            // A named municipality is selected by exact text. Without one the first municipality
            // in the list is taken. If loading fails, the first item is still picked when the list
            // has items but no selection.
            if (municipio != null && !municipio.isBlank()) {
                cbMunicipio.getSelectionModel().select(municipio);
            } else if (!cbMunicipio.getItems().isEmpty()) {
                cbMunicipio.getSelectionModel().selectFirst();
            }
        } catch (Exception e) {
            if (cbMunicipio.getSelectionModel().isEmpty() && !cbMunicipio.getItems().isEmpty()) {
                cbMunicipio.getSelectionModel().selectFirst();
            }
        }
    }

    /**
     * Clears the table, lets the service refill it for the date range, and shows the returned
     * summary. Each label shows a count followed by its category, for example "3 - Orçamentos",
     * and each text field shows the matching total as money.
     */
    private void carregarPedido() throws SQLException {
        dadosPedido.clear();
        ClienteDetalhePedido detalhe = serviceDetalhe.carregarPedidos(dadosPedido, idClentePJ, dtInicialHistVend.getValue(), dtFinalHistVend.getValue());
        lbOrcamento.setText(detalhe.getO() + " - Orçamentos");
        lbPedidoAberto.setText(detalhe.getP() + " - Pedidos abertos");
        lbPedidoFaturado.setText(detalhe.getF() + " - Pedidos faturados");
        txOrcamento.setText(FormatGeral.formatoDinheiro(detalhe.getOrc()));
        txPedidoAberto.setText(FormatGeral.formatoDinheiro(detalhe.getAber()));
        txPedidoFaturado.setText(FormatGeral.formatoDinheiro(detalhe.getFat()));
    }

    /**
     * A CEP with no digits just moves focus to the address. Otherwise ViaCEP is queried, and on
     * success street, bairro, UF and municipality are filled and focus moves to the number. Any
     * failure shows a not-found alert and focuses the address.
     */
    private void buscarPeloCep() {
        if (!FabioUtil.soNumeros(txCep.getText()).equals("")) {
            try {
                ViaCEP viaCep = new ViaCEP();
                // The raw field text is sent to ViaCEP, and the digit check above only decides
                // whether to query at all.
                viaCep.buscar(txCep.getText());

                txEnderecopj.setText(FabioUtil.textoSimples(viaCep.getLogradouro()));
                txBairro.setText(FabioUtil.textoSimples(viaCep.getBairro()));
                // The UF must be selected and its municipalities reloaded before the municipality
                // from the CEP can be selected in cbMunicipio.
                cbUf.getSelectionModel().select(FabioUtil.textoSimples(viaCep.getUf()));
                carregarMunicipio();
                cbMunicipio.getSelectionModel().select(FabioUtil.textoSimples(viaCep.getLocalidade()));
                txNumero.requestFocus();
            } catch (Exception e) {
                Alerta.mostrarAlerta(owner, "Não foi possível encontrar o CEP");
                txEnderecopj.requestFocus();
            }
        } else {
            txEnderecopj.requestFocus();
        }
    }

    /**
     * Same pattern as menuContextoOS, with two actions, print and detail. A double-click opens the
     * detail.
     */
    private void menuContextoPedido() {

        MenuItem itemImprimir = new MenuItem("Imprimir Pedido");
        MenuItem itemDetalhe = new MenuItem("Detalhe");

        itemImprimir.setOnAction(e -> imprimirPedido());
        itemDetalhe.setOnAction(e -> detalhePedido());

        ContextMenu menu = new ContextMenu(itemImprimir, itemDetalhe);

        tblHistoricoVendas.setRowFactory(tv -> {

            TableRow<ClienteDetalheListaPedido> row = new TableRow<>();

            row.setOnContextMenuRequested(e -> {
                if (!row.isEmpty()) {
                    tblHistoricoVendas.getSelectionModel().select(row.getIndex());
                    menu.show(row, e.getScreenX(), e.getScreenY());
                }
            });

            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    tblHistoricoVendas.getSelectionModel().select(row.getIndex());
                    detalhePedido();
                }
            });

            return row;
        });
    }

    /**
     * Shows the selected order's stored XML in the coupon window. The window is opened with the
     * coupon FXML, and the order XML and stage are handed to its controller. An order without XML
     * only shows an alert.
     */
    private void detalhePedido() {

        ClienteDetalheListaPedido linha
                = tblHistoricoVendas.getSelectionModel().getSelectedItem();

        if (linha == null) {
            return;
        }

        int idPedido = linha.getIdPedido();
        String xml = linha.getXml();

        if (xml != null && !xml.isEmpty()) {

            try {

                JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
                janelaAuxiliar.show(
                        "PEDIDO N.º " + idPedido,
                        "/fxml/pdv/legacy/cupom.fxml",
                        controller -> {
                            // The coupon controller's type is not referenced here, so its
                            // carregar(String, Stage) method is found and called by reflection.
                            // Any reflection failure is rethrown unchecked.
                            try {
                                controller.getClass()
                                        .getMethod("carregar", String.class, Stage.class)
                                        .invoke(controller, xml, stage);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        });

            } catch (Exception e) {
                Alerta.mostrarAlerta(owner,
                        "Erro ao abrir cupom:\n" + e.getMessage());
            }

        } else {
            Alerta.mostrarAlerta(owner,
                    "Pedido sem XML para visualização.");
        }
    }

    /**
     * Prints the selected order through Imprimir with the PEDIDO target, using the XML kept in the
     * hidden column. With no row selected nothing happens, and without XML an alert is shown.
     */
    private void imprimirPedido() {

        ClienteDetalheListaPedido linha
                = tblHistoricoVendas.getSelectionModel().getSelectedItem();

        if (linha == null) {
            return;
        }

        int idPedido = linha.getIdPedido();
        String xml = linha.getXml();

        if (xml != null && !xml.isEmpty()) {

            try {

                ParametroImpressao parametro
                        = new ParametroImpressao(AlvoImpressao.PEDIDO, xml);

                parametro.setTitulo(
                        "PEDIDO N.º " + idPedido);

                new Imprimir(
                        (Stage) owner,
                        "Impressão de Pedido",
                        parametro);

            } catch (Exception e) {
                Alerta.mostrarAlerta(owner, e.getMessage());
            }

        } else {
            Alerta.mostrarAlerta(owner,
                    "Pedido sem XML para impressão.");
        }
    }

    /**
     * Entry point for a deleted client. It locks every field and fills them for viewing. Only when
     * loading succeeds does it switch the form to RESTAURAR, so a load error leaves the current
     * mode unchanged.
     */
    public void restaurarCadastro(int id) {
        idClentePJ = id;
        bloquearCampos(true);
        try {
            ClientePJObjeto cliente = service.altCadastro(id);

            rbPrecoAtacado.setSelected(cliente.getAtacado() == 1);
            rbPrecoVarejo.setSelected(cliente.getAtacado() != 1);
            txValorDebito.setText(FormatGeral.formatoDinheiro(zeroSeNulo(cliente.getDebito())));
            txRazaoSocial.setText(cliente.getRazaoSocial());
            txFantasia.setText(cliente.getFantasia());
            txCnpj.setText(cliente.getCnpj());
            txInscEstadual.setText(cliente.getInscEstadual());
            txInscMunicipal.setText(cliente.getInscMunicipal());
            txEnderecopj.setText(cliente.getEndereco());
            txNumero.setText(cliente.getNumero());
            txComplemento.setText(cliente.getComplemento());
            txBairro.setText(cliente.getBairro());
            cbUf.getSelectionModel().select(cliente.getUf());
            carregarMunicipio();
            cbMunicipio.getSelectionModel().select(cliente.getMunicipio());
            txCep.setText(cliente.getCep());
            txTelefone1.setText(cliente.getTelefone1());
            txTelefone2.setText(cliente.getTelefone2());
            txEmail.setText(cliente.getEmail());
            txaObservacao.setText(cliente.getObservacao());
            cbConsumidorFinal.getSelectionModel().select(cliente.getConsumidorFinal());
            cbTipoDeContribuinte.getSelectionModel().select(cliente.getContribuinte());
            txLimiteDeCredito.setText(Valor.formataValor(cliente.getLimiteDeCredito()));
            atualizarCreditoLoja();
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner, "Erro ao carregar cliente: " + e.getMessage());
            // Returning here keeps the save button from turning into a restore button for a client
            // that did not load.
            return;
        }

        btnCadastrar.setText("RESTAURAR");

        ImageView icone = new ImageView(
                getClass().getResource("/imagens/restaurar.png").toExternalForm());
        icone.setFitWidth(16);
        icone.setFitHeight(16);
        btnCadastrar.setGraphic(icone);
        btnCadastrar.setContentDisplay(ContentDisplay.LEFT);
        funcao = ClienteFuncao.RESTAURAR;
    }

    /**
     * Sets the client's status back to 1 and enqueues an ATUALIZADO event carrying the same 1. The
     * event is built from the locked form fields, which still hold the loaded values.
     */
    private void restaurar() {
        try {
            ClientePJObjeto cliente = criarClienteObjeto();
            service.statusCliForPJ(1, idClentePJ);
            clienteOutboxService.enfileirarPjSePossivel(cliente, welvivio.outbox.model.TipoEvento.ATUALIZADO, 1);
            Alerta.mostrarInfo(owner, "REGISTRO RESTAURADO!");
            fechar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner, e.getMessage());
        }
    }

    /**
     * Treats a positive idClentePJ as a saved client. For a saved client it enables the statement
     * button and queries the balance. For id 0 it disables the button and shows a zero balance.
     */
    private void atualizarCreditoLoja() throws SQLException {
        boolean clienteSalvo = idClentePJ > 0;
        bExtratoCredito.setDisable(!clienteSalvo);
        java.math.BigDecimal saldo = clienteSalvo
                ? creditoLojaService.saldoClientePj(idClentePJ)
                : BigDecimal.ZERO;
        txSaldoCreditoLoja.setText(FormatGeral.formatoDinheiro(saldo));
    }

    /**
     * Opens the store-credit statement for a saved client, titled with the fantasia name. The
     * guard keeps it from opening for an unsaved client.
     */
    private void abrirExtratoCredito() {
        if (idClentePJ <= 0) {
            return;
        }
        try {
            new JanelaAuxiliar(stage).showComEscalaDaOrigem(
                    "Crédito da loja - " + txFantasia.getText(),
                    "/fxml/cadastro/cliente/creditoLoja.fxml",
                    (CreditoLojaController controller) -> controller.carregarClientePj(idClentePJ, txFantasia.getText()));
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner, e.getMessage());
        }
    }

    /**
     * Locks or unlocks all editable inputs together. It is called with true for the read-only
     * restore view and with false when editing.
     */
    private void bloquearCampos(boolean bloquear) {
        txRazaoSocial.setDisable(bloquear);
        txFantasia.setDisable(bloquear);
        txCnpj.setDisable(bloquear);
        // CNPJ is both disabled and made non-editable when locking. altCadastro then sets editable
        // back to false after unlocking.
        txCnpj.setEditable(!bloquear);
        txInscMunicipal.setDisable(bloquear);
        txNumero.setDisable(bloquear);
        txComplemento.setDisable(bloquear);
        txInscEstadual.setDisable(bloquear);
        txEnderecopj.setDisable(bloquear);
        txBairro.setDisable(bloquear);
        cbMunicipio.setDisable(bloquear);
        cbUf.setDisable(bloquear);
        txCep.setDisable(bloquear);
        txTelefone1.setDisable(bloquear);
        txTelefone2.setDisable(bloquear);
        txEmail.setDisable(bloquear);
        txaObservacao.setDisable(bloquear);
        cbConsumidorFinal.setDisable(bloquear);
        cbTipoDeContribuinte.setDisable(bloquear);
        // Unlocking never enables the credit limit for a user without the credit permission.
        txLimiteDeCredito.setDisable(bloquear || !Permissao.isPermClienteCredito());
        rbPrecoAtacado.setDisable(bloquear);
        rbPrecoVarejo.setDisable(bloquear);
    }

    /**
     * Runs last in initialize. The history tabs stay disabled for a new client, and altCadastro
     * enables them for an existing one when allowed.
     */
    private void configurarEstadoInicial() {
        PainelPrincipal.getTabs().get(1).setDisable(true);
        PainelPrincipal.getTabs().get(2).setDisable(true);
        PainelPrincipal.getTabs().get(3).setDisable(true);
        funcao = ClienteFuncao.CADASTRAR;
    }

    /**
     * Installs a filter that checks the full text the field would have after each edit. A change
     * that fails the pattern is discarded by returning null, so the field keeps its previous text.
     */
    private void aplicarMonetarioSimples(TextField tf) {
        UnaryOperator<TextFormatter.Change> filter = change -> {
            String novo = change.getControlNewText();

            // Up to 9 digits, optionally followed by a dot or comma and up to 2 decimals.
            // "123456789,99", "12," and "" pass. "1234567890" (10 digits) and "12,345" (3
            // decimals) are rejected.
            if (!novo.matches("\\d{0,9}([\\.,]\\d{0,2})?")) {
                return null;
            }

            return change;
        };

        tf.setTextFormatter(new TextFormatter<>(filter));
    }

}
