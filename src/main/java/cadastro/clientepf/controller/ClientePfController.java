/*
 * Runs the JavaFX form for registering, editing and restoring a person client, plus read-only
 * history tabs for that client. The field `funcao` holds the form's mode (new, edit or restore),
 * and `botaoCadastrar` uses it to pick the save path. Each save path builds a `ClientePF` from the
 * form with `montarClienteDoFormulario`, writes it through `ClientePfService`, queues an event
 * with `ClienteOutboxService` and then closes the window. Callers read the result afterwards
 * through `retornoCliente` or `retornoClienteCad`. Tabs 1 to 3 stay disabled until an existing
 * client is opened, and the user also needs the client-report permission. The order and
 * service-order tabs load rows for a date range into observable lists; those rows feed the
 * context-menu print and detail actions and the Excel export.
 */
package cadastro.clientepf.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.ComboBx;
import norvotor.ui.util.EstadoPaineisSessao;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.Tempo;
import norvotor.ui.util.Texto;
import norvotor.ui.util.Valor;

import br.com.parg.viacep.ViaCEP;

import cadastro.CadastroContext;
import cadastro.cliente.RelClienteHistCompra;
import cadastro.clientepf.model.ClienteDetalheListaOS;
import cadastro.clientepf.model.ClienteDetalheListaPedido;
import cadastro.clientepf.model.ClienteDetalhePedido;
import cadastro.clientepf.model.ClienteFuncao;
import cadastro.clientepf.model.ClientePF;
import cadastro.clientepf.model.IEClientePF;
import cadastro.clientepf.service.ClientePfDetalheService;
import cadastro.clientepf.service.ClientePfService;
import cadastro.creditoloja.controller.CreditoLojaController;
import cadastro.creditoloja.service.CreditoLojaService;
import cadastro.welvivio.service.ClienteOutboxService;

import core.permissao.Permissao;

import impressao.model.AlvoImpressao;
import impressao.model.ParametroImpressao;
import impressao.service.Imprimir;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Objects;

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
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import welvivio.outbox.model.TipoEvento;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;

public class ClientePfController {

    // ====== CAMPOS ======

    // ====== GERAL ======
    @FXML private Parent raizCadastroMenu;
    /**
     * `configurarPaineisRecolhiveis` registers each of these four toggles under its own key,
     * inside the "cliente-pf" group of `EstadoPaineisSessao`.
     */
    @FXML private ToggleButton alternarIdentificacaoCliente;
    @FXML private ToggleButton alternarEnderecoCliente;
    @FXML private ToggleButton alternarContatoCliente;
    @FXML private ToggleButton alternarCondicoesCliente;
    /**
     * Serves as the picker's starting value and as the fallback when a loaded client has no birth
     * date. If the user leaves it untouched, `montarClienteDoFormulario` saves it as the birth
     * date.
     */
    private static final java.time.LocalDate DATA_NASCIMENTO_PADRAO = java.time.LocalDate.of(1960, 1, 1);

    @FXML private TextField txNome;
    @FXML private TextField txCpf;
    @FXML private DatePicker dpDataDeNascimento;
    @FXML private TextField txCep;
    @FXML private TextField txEndereco;
    @FXML private TextField txComplemento;
    @FXML private TextField txNumero;
    @FXML private TextField txBairro;
    @FXML private ComboBox<String> cbUf;
    @FXML private ComboBox<String> cbMunicipio;
    @FXML private TextField txTelefone1;
    @FXML private TextField txTelefone2;
    /**
     * This is a Button, not a text field. Clicking it opens the state-registration dialog, and its
     * label text is what `montarClienteDoFormulario` stores as the client's inscription.
     */
    @FXML private Button txInscricaoEstadual;
    @FXML private TextField txEmail;
    @FXML private TextArea txaObservacao;
    /**
     * Starts with the limit granted by the permission, and is disabled when the user lacks credit
     * permission. Disabling only blocks editing: `montarClienteDoFormulario` still reads the text,
     * so the permission default is what gets saved.
     */
    @FXML private TextField txLimiteDeCredito;
    /**
     * Filled only by `atualizarCreditoLoja`, which shows zero for a client with no id yet.
     */
    @FXML private Label txSaldoCreditoLoja;
    @FXML private Button bExtratoCredito;
    /**
     * Shares a ToggleGroup with `rbPrecoVarejo`. The selection is saved as atacado 1 (this button)
     * or 0 (varejo).
     */
    @FXML private RadioButton rbPrecoAtacado;
    @FXML private RadioButton rbPrecoVarejo;

    /**
     * The managed property is bound to visible, so hiding the button also removes its layout
     * space. It becomes visible only in `padraoCadastroLayout` (edit mode).
     */
    @FXML private Button bDeletar;
    @FXML private Button btnCadastrar;
    @FXML private Button btnProcurar;
    /**
     * Index 0 holds the form; indexes 1 to 3 are the history tabs locked and unlocked by
     * `bloquearAbas` and `liberarAbas`. Both methods need at least four tabs here.
     */
    @FXML private TabPane PainelPrincipal;
    /**
     * Shows the client's debit in currency format, or zero when the loaded debit is null.
     */
    @FXML private Label txValorDebito;
    // Dados do cadastro
    @FXML private TextField txDataDoCadastro;
    /**
     * Like the registration date, this is written only when the loaded value is non-null.
     */
    @FXML private TextField txDataUltimaAtualizacao;
    @FXML private TextField txFuncionario;

    // ==== PEDIDOS: RESUMO ====
    @FXML private TextField txFaturado;    // Pedido - Total
    @FXML private TextField txDinheiro;    // Pedido - Dinheiro (R$)
    @FXML private TextField txDinheiro1;   // Pedido - Dinheiro (%)
    @FXML private TextField txQuantVenda;  // Pedido - Quantidade de vendas
    @FXML private TextField txCheque;      // Pedido - Cheque/Banco (R$)
    @FXML private TextField txCheque1;     // Pedido - Cheque/Banco (%)
    @FXML private TextField vendaKitMedio; // Pedido - Venda Kit Médio (R$)
    @FXML private TextField txCartao;      // Pedido - Cartão (R$)
    @FXML private TextField txCartao1;     // Pedido - Cartão (%)
    @FXML private TextField txUltCompra;   // Pedido - Última compra (data)
    @FXML private TextField txPospago;     // Pedido - Crediário (R$)
    @FXML private TextField txPospago1;    // Pedido - Crediário (%)

    // ==== OS: RESUMO ====
    @FXML private TextField txFaturado1;   // OS - Total
    @FXML private TextField txDinheiro2;   // OS - Dinheiro (R$)
    @FXML private TextField txDinheiro3;   // OS - Dinheiro (%)
    @FXML private TextField txQuantOS;     // OS - Quantidade de OS
    @FXML private TextField txCheque2;     // OS - Cheque/Banco (R$)
    @FXML private TextField txCheque3;     // OS - Cheque/Banco (%)
    @FXML private TextField txKitMedioOS;  // OS - Venda Kit Médio (R$)
    @FXML private TextField txCartao2;     // OS - Cartão (R$)
    @FXML private TextField txCartao3;     // OS - Cartão (%)
    @FXML private TextField txUltCompra1;  // OS - Última compra (data)
    @FXML private TextField txPospago2;    // OS - Crediário (R$)
    @FXML private TextField txPospago3;    // OS - Crediário (%)

    // ==== Duplicatas ====
    @FXML private TextField txValorAB;
    @FXML private TextField txTotalVencido; // Vencido
    @FXML private TextField txTotalVencer;  // A vencer
    @FXML private TextField txTotalDeletado;// Deletado
    @FXML private TextField txTotalPago;    // Pago


    // ====== Pedidos ======
    @FXML private DatePicker txAno1Pedido;
    /**
     * `datasPadrao` sets this to today and `txAno1Pedido` to one year earlier. The pair bounds the
     * range passed to `carregarPedidos`.
     */
    @FXML private DatePicker txAno2Pedido;
    @FXML private Button bCarregarPedido;
    @FXML private Button jButton1; // Exportar Excel
    /**
     * Displays `dadosPedido`. Clearing or refilling that list updates the table directly.
     */
    @FXML private TableView<ClienteDetalheListaPedido> tabelaPedido;
    /**
     * These three fields and their labels are filled only by `carregarPedidos`, from the totals it
     * returns.
     */
    @FXML private TextField txPedidoAberto;
    @FXML private Label lbPedidoAberto;
    @FXML private TextField txOrcamento;
    @FXML private Label lbOrcamento;
    @FXML private TextField txPedidoFaturado;
    @FXML private Label lbPedidoFaturado;

    // ====== O.S (aba OS Histórico) ======
    @FXML private DatePicker txAno1OS;
    /**
     * `datasPadrao` sets this to today and `txAno1OS` to one year earlier, for `carregarOS`.
     */
    @FXML private DatePicker txAno2OS;
    @FXML private Button bCarregarOS; // aba OS Histórico
    @FXML private TableView<ClienteDetalheListaOS> tabelaHistorioco; // <- nome correto do FXML

    // ===== Estado
    private Stage stage;
    /**
     * Null until the `Platform.runLater` block in `initialize` runs. It is then the owner for
     * alerts, and the print actions cast it to Stage.
     */
    private javafx.stage.Window owner;
    /**
     * Decides which save path `botaoCadastrar` takes. It becomes ALTERAR in `padraoCadastroLayout`
     * and RESTAURAR in `modoRestaurar`.
     */
    private ClienteFuncao funcao = ClienteFuncao.CADASTRAR;
    /**
     * Zero for a new client. `altCadastro` and `restaurarCadastro` set it, and
     * `atualizarCreditoLoja` treats any value above zero as a saved client.
     */
    private int idCliente;

    /**
     * Remembers the UF for which `cliqueNoUF` last reloaded municipalities; only that method
     * writes it.
     */
    private String ufVariavel;//Guarda o valor do uf

    /**
     * Set only after a successful update in `altCliPF`, and null otherwise.
     */
    private ClientePF clienteSelecionado;//Guarda o cliente atualizado
    /**
     * Set only after a successful insert in `cadCliPF`, and null otherwise.
     */
    private ClientePF clienteSelecionadoCad;//Guarda o cliente cadastrado

    /**
     * Loaded from the service when an existing client opens and appended to by the inscription
     * dialog. The same list object is passed to the service and to the outbox on each save, delete
     * and restore.
     */
    private final ArrayList<IEClientePF> listaIECliente = new ArrayList<>(); //LISTA DE DADOS SOBRE A IE

    // TableViews
    private final ObservableList<ClienteDetalheListaPedido> dadosPedido = FXCollections.observableArrayList();
    /**
     * Backs `tabelaHistorioco`. `carregarOS` clears it and the detail service fills it.
     */
    private final ObservableList<ClienteDetalheListaOS> dadosOS = FXCollections.observableArrayList();

    // ===== Serviços
    private final ClientePfService service = new ClientePfService();
    /**
     * Supplies the store-credit balance shown in `txSaldoCreditoLoja`.
     */
    private final CreditoLojaService creditoLojaService = new CreditoLojaService();
    private final ClientePfDetalheService serviceDetalhe = new ClientePfDetalheService();
    /**
     * Each save, delete or restore queues an event here only after the service call before it has
     * returned normally.
     */
    private final ClienteOutboxService clienteOutboxService = new ClienteOutboxService();

    /**
     * The keys passed to `registrar` tie each toggle to its section's entry in the "cliente-pf"
     * group.
     */
    private void configurarPaineisRecolhiveis() {
        norvotor.ui.util.EstadoPaineisSessao estado = new norvotor.ui.util.EstadoPaineisSessao("cliente-pf");
        estado.registrar("identificacao", alternarIdentificacaoCliente);
        estado.registrar("endereco", alternarEnderecoCliente);
        estado.registrar("contato", alternarContatoCliente);
        estado.registrar("condicoes", alternarCondicoesCliente);
    }

    /**
     * The FXML loader calls this after injection. The scene may not be attached yet, so the window
     * lookup and default date ranges are deferred with `Platform.runLater`. Everything else runs
     * at once, and the method ends with tabs 1 to 3 locked.
     */
    @FXML
    private void initialize() {
        configurarPaineisRecolhiveis();
        ajuste.layout.service.BotoesTemaInvertido.instalar(raizCadastroMenu);
        // Without this binding, a hidden delete button would still take up space in its container.
        bDeletar.managedProperty().bind(bDeletar.visibleProperty());

        // The null check covers the case where the button is still not in a scene; `stage` and
        // `owner` then stay null and `fechar` uses its fallback.
        Platform.runLater(() -> {
            if (btnCadastrar.getScene() != null) {
                owner = btnCadastrar.getScene().getWindow();
                // `stage` is assigned only when the owner window is a Stage; otherwise it stays
                // null.
                if (owner instanceof Stage s) {
                    stage = s;
                    stage.setResizable(true);
                }
            }
            datasPadrao();
        });
        // Every fresh form starts in insert mode. The public entry points switch the mode
        // afterwards.
        funcao = ClienteFuncao.CADASTRAR;
        inicializarCampos();  // Configura os campos do formulário
        inicializarEventos();
        inicializarTabelaPedido();
        inicializarTabelaOS();
        menuContextoPedido();
        menuContextoOS();
        bloquearAbas();
    }

    // ==== Abre o cadastro em modo de restauração
    public void restaurarCadastro(int id) throws SQLException {
        // Opens a deleted client read-only: it loads the client by id, fills the form, locks the
        // inputs and switches the button to restore. The id must be stored first because
        // `atualizarCreditoLoja`, called from `setarCampos`, reads it.
        this.idCliente = id;
        // A client being restored cannot also be deleted from this form.
        bDeletar.setVisible(false);

        ClientePF cliente = service.consultarClientePeloID(idCliente);
        setarCampos(cliente); // Preenche os campos com os dados do cliente
        // `modoRestaurar` runs after `setarCampos`, so the fields are filled before they are
        // disabled.
        modoRestaurar();

        liberarAbas();
    }

    /**
     * Returns null unless an insert has succeeded in this form.
     */
    public ClientePF retornoClienteCad() {
        return this.clienteSelecionadoCad;
    }

    /**
     * Uses fixed tab indexes. `get` throws if the pane has fewer than four tabs.
     */
    private void bloquearAbas() {
        PainelPrincipal.getTabs().get(1).setDisable(true);
        PainelPrincipal.getTabs().get(2).setDisable(true);
        PainelPrincipal.getTabs().get(3).setDisable(true);
    }

    /**
     * Called by both entry points for existing clients. Without the report permission the history
     * tabs stay disabled for the whole session of this form.
     */
    private void liberarAbas() {
        // Verifica se o usuário tem permissão para relatório de clientes
        if (!Permissao.isPermClienteRelatorio()) {
            return; // Sai do método se não tiver permissão
        }

        // Libera as abas (índices 1, 2 e 3)
        PainelPrincipal.getTabs().get(1).setDisable(false);
        PainelPrincipal.getTabs().get(2).setDisable(false);
        PainelPrincipal.getTabs().get(3).setDisable(false);
    }

    // ===== Tabelas
    @SuppressWarnings("unchecked")
    private void inicializarTabelaPedido() {
        // Removes any columns declared in the FXML, so this method's columns are the only ones
        // shown.
        tabelaPedido.getColumns().clear();

        TableColumn<ClienteDetalheListaPedido, Integer> colId = new TableColumn<>("ID");
        TableColumn<ClienteDetalheListaPedido, LocalDateTime> colData = new TableColumn<>("DATA");
        TableColumn<ClienteDetalheListaPedido, BigDecimal> colValor = new TableColumn<>("VALOR");
        TableColumn<ClienteDetalheListaPedido, String> colStatus = new TableColumn<>("STATUS");
        // The hidden column only keeps the XML next to each row. The print and detail actions read
        // `getXml()` from the selected item, not from this column.
        TableColumn<ClienteDetalheListaPedido, String> colXml = new TableColumn<>("XML"); // coluna oculta

        // `PropertyValueFactory` finds getters by name at runtime: "idPedido" resolves to
        // `getIdPedido()`. A misspelled name leaves the cells empty instead of failing at compile
        // time.
        colId.setCellValueFactory(new PropertyValueFactory<>("idPedido"));
        colData.setCellValueFactory(new PropertyValueFactory<>("datahora"));
        colValor.setCellValueFactory(new PropertyValueFactory<>("valor"));
        colStatus.setCellValueFactory(new PropertyValueFactory<>("status"));
        colXml.setCellValueFactory(new PropertyValueFactory<>("xml"));

        colId.setPrefWidth(80);
        colData.setPrefWidth(150);
        colValor.setPrefWidth(120);
        colStatus.setPrefWidth(200);
        // Setting min, max and preferred width to zero hides the column while it stays in the
        // table.
        colXml.setMinWidth(0);
        colXml.setMaxWidth(0);
        colXml.setPrefWidth(0);

        // The date-time and decimal formatters from `FormatGeral` control how cells render. The
        // sort order still follows the underlying LocalDateTime and BigDecimal values.
        FormatGeral.formatoColLocalDateTime(colData);
        FormatGeral.formatoColDecimalAte3(colValor);

        // The call to `addAll` with generic typed columns is what the unchecked suppression on
        // this method covers.
        tabelaPedido.getColumns().addAll(colId, colData, colValor, colStatus, colXml);
        tabelaPedido.setItems(dadosPedido);
    }


    /**
     * The suppression covers the generic varargs call to `addAll` at the end of the method.
     */
    @SuppressWarnings("unchecked")
    private void inicializarTabelaOS() {
        // Define a política de redimensionamento
        tabelaHistorioco.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        // Clears any FXML-declared columns so only the four built here remain.
        tabelaHistorioco.getColumns().clear();

        TableColumn<ClienteDetalheListaOS, Integer> colId = new TableColumn<>("ID");
        TableColumn<ClienteDetalheListaOS, LocalDateTime> colData = new TableColumn<>("DATA");
        TableColumn<ClienteDetalheListaOS, BigDecimal> colValor = new TableColumn<>("VALOR");
        TableColumn<ClienteDetalheListaOS, String> colStatus = new TableColumn<>("STATUS");

        // Vincula as colunas com o model
        colId.setCellValueFactory(new PropertyValueFactory<>("idOS"));
        // Properties resolve to getters by name, so "idOS" must match `getIdOS()` on the model.
        colData.setCellValueFactory(new PropertyValueFactory<>("datahora"));
        colValor.setCellValueFactory(new PropertyValueFactory<>("valor"));
        colStatus.setCellValueFactory(new PropertyValueFactory<>("status"));

        FormatGeral.formatoColLocalDateTime(colData);
        FormatGeral.formatoColDecimalAte3(colValor);


        // Equal widths suit the unconstrained resize policy, which does not stretch columns to
        // fill the table.
        colId.setPrefWidth(150);
        colData.setPrefWidth(150);
        colValor.setPrefWidth(150);
        colStatus.setPrefWidth(150);

        tabelaHistorioco.getColumns().addAll(colId, colData, colValor, colStatus);
        tabelaHistorioco.setItems(dadosOS);
    }


    /**
     * Applies input masks and defaults before any client data is loaded. `setarCampos` later
     * overwrites the values for an existing client.
     */
    private void inicializarCampos() {
        Texto.campoTextoMaiu(txNome);
        Texto.campoCPF(txCpf);
        Texto.campoTextoMaiu(txEndereco);
        Texto.campoCEP(txCep);
        Texto.campoTextoMaiu(txComplemento);
        Texto.campoTextoMaiu(txNumero);
        Texto.campoTextoMaiu(txBairro);
        Texto.campoTelefone(txTelefone1);
        Texto.campoTelefone(txTelefone2);
        Texto.campoTextoMaiu(txEmail, btnCadastrar);
        // The birth-date picker starts at the default date, not empty.
        Tempo.inicializarDataEscolhida(dpDataDeNascimento, DATA_NASCIMENTO_PADRAO);
        Valor.campoValor(txLimiteDeCredito, btnCadastrar);

        // Limite vindo da permissao tambem governa se o campo aceita alteracao.
        txLimiteDeCredito.setText(Valor.formataValor(Permissao.getLimiteCreditoClienteCadast()));
        // Permission governs only editability here; the permission's default value still reaches
        // the saved client.
        txLimiteDeCredito.setDisable(!Permissao.isPermClienteCredito());

        // UF/Municipio
        ComboBx.carregarEstados(cbUf, cbMunicipio);
        // Must run after `carregarEstados`, so the emitter's UF is already among the UF options
        // when it is selected.
        carregarMunicipioPadrao();

        // Stays hidden for new clients; only edit mode shows it.
        bDeletar.setVisible(false);

        // The ToggleGroup keeps the two price options exclusive. Varejo is the default, so a new
        // client is saved with atacado 0 unless changed.
        ToggleGroup grupoPreco = new ToggleGroup();
        rbPrecoAtacado.setToggleGroup(grupoPreco);
        rbPrecoVarejo.setToggleGroup(grupoPreco);
        rbPrecoVarejo.setSelected(true);
    }

    /**
     * The load buttons throw SQLException, and the inscription action throws a checked Exception.
     * Each handler turns the failure into an alert so the form stays open.
     */
    private void inicializarEventos() {
        btnCadastrar.setOnAction(e -> botaoCadastrar());
        btnProcurar.setOnAction(e -> buscarPeloCep());
        bDeletar.setOnAction(e -> deletarCliente());
        bExtratoCredito.setOnAction(e -> abrirExtratoCredito());
        cbUf.setOnAction(e -> cliqueNoUF());

        bCarregarPedido.setOnAction(e -> {
            try {
                carregarPedidos();
            } catch (SQLException ex) {
                Alerta.mostrarAlerta(owner,ex.getMessage());
            }
        });

        bCarregarOS.setOnAction(e -> {
            try {
                carregarOS();
            } catch (SQLException ex) {
                Alerta.mostrarAlerta(owner,ex.getMessage());
            }
        });

        // Exports whatever `dadosPedido` currently holds.
        jButton1.setOnAction(e -> exportarExcel());

        // The handler catches any Exception, including failures to load the dialog's FXML.
        txInscricaoEstadual.setOnAction(e ->{
            try {
                iniciarInscriaoEstadual();
            } catch (Exception ex) {
                Alerta.mostrarAlerta(owner,ex.getMessage());
            }
        });
    }

        /**
         * Validation runs before any write. If `validacao` throws, nothing is persisted and
         * `botaoCadastrar` shows the message.
         */
        private void alterar() throws Exception {
            ClientePF cliente = montarClienteDoFormulario();
            service.validacao(cliente);
            altCliPF(cliente);
        }

    /**
     * Builds a snapshot of the form without touching the database. Save, delete, restore and the
     * inscription dialog all call it, so every outbox event carries the form's current values.
     * `idCliente` is copied as is: zero for a new client.
     */
    private ClientePF montarClienteDoFormulario() {
        ClientePF cliente = new ClientePF();

        cliente.setIdCliente(this.idCliente);
        cliente.setNome(FabioUtil.textoSimples(txNome.getText()));
        cliente.setCpf(FabioUtil.soNumeros(txCpf.getText()));
        cliente.setDataNasc(dpDataDeNascimento.getValue());
        cliente.setEndereco(FabioUtil.textoSimples(txEndereco.getText()));
        cliente.setBairro(FabioUtil.textoSimples(txBairro.getText()));
        cliente.setMunicipio(cbMunicipio.getValue());
        cliente.setUf(cbUf.getValue());
        cliente.setCep(FabioUtil.soNumeros(txCep.getText()));
        cliente.setTelefone1(FabioUtil.soNumeros(txTelefone1.getText()));
        cliente.setTelefone2(FabioUtil.soNumeros(txTelefone2.getText()));
        cliente.setEmail(FabioUtil.textoSimples(txEmail.getText()));
        cliente.setObservacao(FabioUtil.textoSimples(txaObservacao.getText()));
        cliente.setNumero(FabioUtil.textoSimples(txNumero.getText()));
        cliente.setComplemento(FabioUtil.textoSimples(txComplemento.getText()));
        // Encodes the price type as 1 for atacado and 0 for varejo, the same rule `setarCampos`
        // reads back.
        cliente.setAtacado(rbPrecoAtacado.isSelected() ? 1 : 0);
        cliente.setInscricaoEstadual(txInscricaoEstadual.getText());
        // The static service helper converts the formatted limit text before it reaches the model.
        cliente.setLimiteDeCredito(ClientePfService.normalizarLimiteCredito(txLimiteDeCredito.getText()));
        return cliente;
    }

    /**
     * Updates the client and then queues the update event. Any failure in either step becomes a
     * SQLException carrying only the message. If the event step fails after the update succeeded,
     * the alert appears and the window stays open.
     */
    private void altCliPF(ClientePF cliente) throws SQLException {
        try {
            service.altCliPF(cliente, listaIECliente);
            // The final argument matches the status used elsewhere: 0 in delete after
            // `statusCliPF(0, ...)`, 1 here and in restore.
            clienteOutboxService.enfileirarPfSePossivel(cliente, listaIECliente, TipoEvento.ATUALIZADO, 1);
            Alerta.mostrarInfo(owner, "REGISTRO ATUALIZADO!");
            // Stores the client only after both steps succeed, so `retornoCliente` returns null on
            // failure.
            clienteSelecionado = cliente;
            fechar();

        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Deleting calls no remove method: it passes status 0 to `statusCliPF` for this id, and
     * `restaurar` later passes 1 for the same id. Cancelling the confirmation leaves everything
     * unchanged.
     */
    private void deletarCliente() {
        if (!Alerta.confirmar(owner, "Deseja DELETAR este cadastro?")) return;
        try {
            // The form is read before the status change so the queued event carries the client's
            // data.
            ClientePF cliente = montarClienteDoFormulario();
            service.statusCliPF(0, idCliente);
            clienteOutboxService.enfileirarPfSePossivel(cliente, listaIECliente, TipoEvento.ATUALIZADO, 0);
            fechar();
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner,"Erro ao deletar cliente:\n" + e.getMessage());
        }
    }

    // MÉTODO PARA RETORNO DE CLIENTE AO PDV VENDA
    public ClientePF retornoCliente() {
        // Holds the updated client only after `altCliPF` succeeded; otherwise null.
        return clienteSelecionado;
    }

    // ==== ATUALIZAR CLIENTE =====
    public void altCadastro(int id) throws SQLException {
        // The layout switches to edit mode before loading, so a failed load still leaves the form
        // in ALTERAR mode with this id. The SQLException is shown as an alert rather than thrown.
        this.idCliente = id;
        padraoCadastroLayout(); // padrão cadastro layout

        try {
            // Obtém cliente do service
            ClientePF cliente = service.consultarClientePeloID(id);
            // `setarCampos` needs `idCliente` to be set already, because the credit balance is
            // fetched by that id.
            setarCampos(cliente); // Preenche campos do formulário

            // Carrega inscrições estaduais
            listaIECliente.clear();
            // Clearing first keeps inscriptions from doubling if the same controller is loaded
            // twice.
            listaIECliente.addAll(service.dadosIE(id));

            // Carrega dados de compra detalhados
            dadosCompraDetalhes(id);

        } catch (SQLException e) {
            Alerta.mostrarAlerta(owner, "Erro ao abrir cliente: " + e);
        }
    }

    /**
     * Selects the UF, rebuilds the municipality list for it, and only then selects the
     * municipality, because `carregarMunicipio` clears the items. A null UF keeps the current
     * selection and reloads that UF's list.
     */
    private void setarMunicipio(String uf, String municipio) throws SQLException {
        // Seleciona o UF na ComboBox
        if (uf != null) {
            cbUf.getSelectionModel().select(uf);
        }
        // Runs even when `uf` is null, so the list always matches whatever UF is selected.
        carregarMunicipio();

        // Seleciona o Municipio, mesmo se for null
        cbMunicipio.getSelectionModel().select(municipio);
    }

    /**
     * Puts the form in edit mode. If the icon resource is missing, `getResource` returns null and
     * `toExternalForm` throws before `funcao` changes.
     */
    private void padraoCadastroLayout() {
        bDeletar.setVisible(true);
        liberarAbas();
        btnCadastrar.setText("ATUALIZAR");
        ImageView icone = new ImageView(getClass().getResource("/imagens/alterar.png").toExternalForm());
        icone.setFitWidth(16);
        icone.setFitHeight(16);
        btnCadastrar.setGraphic(icone);
        btnCadastrar.setContentDisplay(ContentDisplay.LEFT);
        // From here on `botaoCadastrar` routes to `alterar`.
        funcao = ClienteFuncao.ALTERAR;
    }

    /**
     * Clears before the UF check, so a null or empty UF leaves the municipality combo empty. Any
     * service failure is rethrown as SQLException with only its message.
     */
    private void carregarMunicipio() throws SQLException {
        cbMunicipio.getItems().clear();
        String ufSelecionada = cbUf.getSelectionModel().getSelectedItem();

        if (ufSelecionada == null || ufSelecionada.isEmpty()) return;

        try {
            service.carregarMunicipio(ufSelecionada, cbMunicipio);
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * O municipio padrao aparece somente depois da sessao ja conhecer a empresa.
     */
    private void carregarMunicipioPadrao() {
        // Without emitter data in the session, the combos keep no preset UF or municipality.
        if (CadastroContext.listDadosEmitente == null) return;

        try {
            setarMunicipio(
                    CadastroContext.listDadosEmitente.getUf(),
                    CadastroContext.listDadosEmitente.getMunicipio()
            );
        } catch (Exception e) {
            // Seleciona municipio/UF e' conveniencia da tela; nao deve impedir abrir o cliente.
        }
    }
    /**
     * Parses the session's employee id for the insert. For example "7" gives 7, while null or
     * "abc" throw NumberFormatException and fall back to 1.
     */
    private int funcionarioAtual() {
        try {
            return Integer.parseInt(CadastroContext.idFuncionario);
        } catch (Exception e) {
            return 1; // padrão quando o ID do funcionário não é numérico
        }
    }


    // ====== MÉTODOS ======
    private BigDecimal zeroSeNulo(BigDecimal valor) {
        // Keeps the currency formatter from receiving null when a client has no debit.
        return valor == null ? BigDecimal.ZERO : valor;
    }

    /**
     * Copies a loaded client into the form and finishes by refreshing the store-credit balance. It
     * throws SQLException if the municipality reload or the balance lookup fails.
     */
    private void setarCampos(ClientePF cliente) throws SQLException {
        txNome.setText(cliente.getNome());
        txCpf.setText(cliente.getCpf());
        // Falls back to the default date when the stored birth date is null, so the picker is
        // never blank.
        dpDataDeNascimento.setValue(cliente.getDataNasc() != null ? cliente.getDataNasc() : DATA_NASCIMENTO_PADRAO);
        txCep.setText(cliente.getCep());
        txEndereco.setText(cliente.getEndereco());
        txComplemento.setText(cliente.getComplemento());
        txNumero.setText(cliente.getNumero());
        txBairro.setText(cliente.getBairro());

        // MUNICÍPIO
        setarMunicipio(cliente.getUf(), cliente.getMunicipio());

        // Telephone fields receive the stored text, and the mask set in `inicializarCampos`
        // governs its display.
        txTelefone1.setText(cliente.getTelefone1());
        txTelefone2.setText(cliente.getTelefone2());
        txEmail.setText(cliente.getEmail());
        txaObservacao.setText(cliente.getObservacao());

        // RADIO BUTTON - 0 varejo, 1 atacado
        rbPrecoAtacado.setSelected(cliente.getAtacado() == 1);
        // Any value other than 1, such as 0 or 2, selects varejo.
        rbPrecoVarejo.setSelected(cliente.getAtacado() != 1);

        // LIMITE DE CRÉDITO
        txLimiteDeCredito.setText(norvotor.ui.util.Valor.formataValor(cliente.getLimiteDeCredito()));

        // DÉBITO
        txValorDebito.setText(norvotor.ui.metodos.FormatGeral.formatDinheiro().format(zeroSeNulo(cliente.getDebito())));

        // DATAS E FUNCIONÁRIO
        if (cliente.getDataHora() != null)
            txDataDoCadastro.setText(Datas.dataTimeView(cliente.getDataHora()));

        // Each date and the employee name are written only when non-null. A null leaves the
        // field's previous text, which is empty on a freshly loaded form.
        if (cliente.getDataAtualizacao() != null)
            txDataUltimaAtualizacao.setText(Datas.dataTimeView(cliente.getDataAtualizacao()));

        if (cliente.getNomeFuncionario() != null)
            txFuncionario.setText(cliente.getNomeFuncionario());
        // Once a client with a CPF is loaded, the CPF can no longer be edited; nothing in this
        // controller makes it editable again.
        if (cliente.getCpf() != null)
            txCpf.setEditable(false);
        // `verificaNulo` keeps the inscription button's label from being set to null.
        txInscricaoEstadual.setText(FabioUtil.verificaNulo(cliente.getInscricaoEstadual()));
        // Must come last and after `idCliente` is set, since the balance lookup is keyed by that
        // id.
        atualizarCreditoLoja();
    }

    /**
     * Example: with `idCliente` 0 the statement button is disabled and the label shows zero
     * without calling the service; with `idCliente` 42 the service is asked for client 42's
     * balance.
     */
    private void atualizarCreditoLoja() throws SQLException {
        boolean clienteSalvo = idCliente > 0;
        bExtratoCredito.setDisable(!clienteSalvo);
        java.math.BigDecimal saldo = clienteSalvo
                ? creditoLojaService.saldoClientePf(idCliente)
                : java.math.BigDecimal.ZERO;
        // O saldo vem do service de crédito; cliente ainda não salvo mostra zero.
        txSaldoCreditoLoja.setText(FormatGeral.formatoDinheiro(saldo));
    }

    /**
     * The guard mirrors the disabled button: there is no statement for an unsaved client.
     */
    private void abrirExtratoCredito() {
        if (idCliente <= 0) {
            return;
        }
        try {
            // `stage` can be null if the owner window was not a Stage; it is passed on unchanged.
            JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
            janelaAuxiliar.showComEscalaDaOrigem(
                    "Crédito da loja - " + txNome.getText(),
                    "/fxml/cadastro/cliente/creditoLoja.fxml",
                    (CreditoLojaController controller) -> controller.carregarClientePf(idCliente, txNome.getText())
            );
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner, e.getMessage());
        }
    }

    /**
     * Builds the purchase-history report for the id and fills the three summary groups from it.
     * The date masks are applied after the texts are set.
     */
    private void dadosCompraDetalhes(int idCliente) throws SQLException {
        RelClienteHistCompra rel = new RelClienteHistCompra(idCliente);

        preencherResumoPedidos(rel);
        preencherResumoOS(rel);
        preencherResumoFinanceiro(rel);

        // The data masks are attached only here, so they apply only to the edit path, which calls
        // this method.
        Texto.campoData(txDataDoCadastro);
        Texto.campoData(txDataUltimaAtualizacao);
        Texto.campoData(txUltCompra);
    }

    /**
     * Copies report values as ready-made strings; this method does no formatting or arithmetic.
     */
    private void preencherResumoPedidos(RelClienteHistCompra rel) {
        // datas
        txUltCompra.setText(rel.getPedidoDataUltimaCompra());

        // totais
        txDinheiro.setText(rel.getPedidoDinheiro());
        txCartao.setText(rel.getPedidoCartao());
        txCheque.setText(rel.getPedidoBanco());
        txPospago.setText(rel.getPedidoCrediario());
        txFaturado.setText(rel.getPedidoTotal());
        txQuantVenda.setText(rel.getPedidoQuant());
        vendaKitMedio.setText(rel.getPedidoVendaKitMedio());

        // percentuais
        txDinheiro1.setText(rel.getPedidoDinheiroPorc());
        txCartao1.setText(rel.getPedidocartaoPorc());
        txCheque1.setText(rel.getPedidoBancoPorc());
        txPospago1.setText(rel.getPedidocrediarioPorc());
    }

    /**
     * Fills the service-order summary the same way, with the report's ready-made strings.
     */
    private void preencherResumoOS(RelClienteHistCompra rel) {
        // datas
        txUltCompra1.setText(rel.getOsDataUltimaCompra());

        // quantidade e total
        txQuantOS.setText(rel.getOsQuant());
        txFaturado1.setText(rel.getOsTotal());

        // totais por tipo
        txDinheiro2.setText(rel.getOsDinheiro());
        txCheque2.setText(rel.getOsBanco());
        txCartao2.setText(rel.getOsCartao());
        txPospago2.setText(rel.getOsCrediario());
        txKitMedioOS.setText(rel.getOsVendaKitMedio());

        // percentuais por tipo
        txDinheiro3.setText(rel.getOsDinheiroPorc());
        txCartao3.setText(rel.getOscartaoPorc());
        txCheque3.setText(rel.getOsBancoPorc());
        txPospago3.setText(rel.getOscrediarioPorc());
    }

    /**
     * Fills the duplicate totals straight from the report strings.
     */
    private void preencherResumoFinanceiro(RelClienteHistCompra rel) {
        // duplicatas a vencer e pagas
        txTotalVencer.setText(rel.getDuplicataTotalVencer());
        txTotalPago.setText(rel.getDuplicataTotalPago());


        // outros cálculos
        txTotalDeletado.setText(rel.getDuplicataTotalDeletado());
        txTotalVencido.setText(rel.getDuplicataTotalVencido());
        txValorAB.setText(rel.getDuplicateValorAB());
    }


    /**
     * Opens the inscription dialog with this controller's own list object and a fresh snapshot of
     * the form. The dialog therefore sees the current address even before it has been saved.
     */
    private void iniciarInscriaoEstadual() throws Exception {
        JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
        janelaAuxiliar.showComEscalaDaOrigem(
                "Inscrição estadual",
                "/fxml/cadastro/cliente/inscricaoEstadual.fxml",
                (IncricaoEstadualController controller) -> {
                    // This is the same list later passed to the service and the outbox on save.
                    controller.iniciarComLista(listaIECliente);
                    // The snapshot is taken when the dialog opens; later edits to the form do not
                    // reach it.
                    controller.iniciarComEnderecoCliente(montarClienteDoFormulario());
                    // Inscriptions confirmed in the dialog are appended to listaIECliente and sent
                    // with the next save, and the button shows the last one as the client's IE; a
                    // null result adds nothing.
                    controller.setExecutar(ie -> {
                        if (ie != null) {
                            listaIECliente.add(ie);
                            txInscricaoEstadual.setText(ie.getIe());
                        }
                    });
                }
        );
    }


    // ====== AÇÕES ======
    private void botaoCadastrar() {
        // Any exception from validation or persistence ends here as an alert. `fechar` runs only
        // on success, so the window stays open with the user's input after a failure.
        try {
            if (funcao == ClienteFuncao.CADASTRAR) {
                cadastrar();
            } else if (funcao == ClienteFuncao.ALTERAR) {
                alterar();
            } else if (funcao == ClienteFuncao.RESTAURAR) {
                restaurar();
            }

        } catch (Exception e) {
            Alerta.mostrarAlerta(owner,"Erro ao cadastrar: " + e.getMessage());
        }
    }



        /**
         * As in `alterar`, validation precedes any write.
         */
        private void cadastrar() throws Exception {
            ClientePF cliente = montarClienteDoFormulario();
            service.validacao(cliente);
            cadCliPF(cliente);
        }


       /**
        * Inserts with the current employee id, then queues a NOVO event. The success alert, the
        * stored result and the close happen only after both steps have returned.
        */
       private void cadCliPF(ClientePF cliente) throws SQLException {
           try {
               service.cadCliPF(cliente, funcionarioAtual(), listaIECliente);
               clienteOutboxService.enfileirarPfSePossivel(cliente, listaIECliente, TipoEvento.NOVO, 1);
           } catch (Exception e) {
               throw new SQLException(e.getMessage());
           }

           Alerta.mostrarInfo(owner,"REGISTRO EFETUADO!");
           // `retornoClienteCad` exposes this client once the insert is done.
           clienteSelecionadoCad = cliente;
           fechar();
       }



    /**
     * Prefers the stage captured in `initialize`. If that never happened, it closes whatever Stage
     * currently holds the form.
     */
    private void fechar() {
        if (stage != null) {
            stage.close();
            return;
        }
        if (txBairro.getScene() != null && txBairro.getScene().getWindow() instanceof Stage s) {
            s.close();
        }
    }

    /**
     * `Objects.equals` treats null safely and skips reloading when the same UF is chosen again.
     * The municipality list is rebuilt only on a real change.
     */
    private void cliqueNoUF() {
        if (!Objects.equals(ufVariavel, cbUf.getValue())) {
            //Faz a carga no ComboBox dos municipio
            ComboBx.carregarMunicipio(cbUf, cbMunicipio);
            ufVariavel = cbUf.getValue();
        }
    }

    /**
     * A CEP with no digits skips the lookup and moves focus to the address. Any failure during the
     * lookup shows a not-found alert and also moves focus to the address.
     */
    private void buscarPeloCep() {
        if (!FabioUtil.soNumeros(txCep.getText()).equals("")) {

            try {
                ViaCEP viaCep = new ViaCEP();
                // The raw field text, mask included, is passed to the public ViaCEP lookup.
                viaCep.buscar(txCep.getText());

                txEndereco.setText(FabioUtil.textoSimples(viaCep.getLogradouro()));
                txBairro.setText(FabioUtil.textoSimples(viaCep.getBairro()));
                // In JavaFX, setting a ComboBox value fires its action handler, so `cliqueNoUF`
                // reloads municipalities before the next line sets the municipality.
                cbUf.setValue(FabioUtil.textoSimples(viaCep.getUf()));
                cbMunicipio.setValue(FabioUtil.textoSimples(viaCep.getLocalidade()));

                // On success, focus moves to the number, which the lookup does not provide.
                txNumero.requestFocus();
            } catch (Exception e) {
                Alerta.mostrarAlerta(owner,"Não foi possível encontrar o CEP");
                txEndereco.requestFocus();

            }
        } else {
            txEndereco.requestFocus(); //Foca o campo de endereço
        }
    }


    /**
     * Clears the table, lets the detail service refill `dadosPedido` for the client and date
     * range, and uses the returned summary for the counts and totals.
     */
    private void carregarPedidos() throws SQLException {
        dadosPedido.clear();

        ClienteDetalhePedido clienteDetalhePedido = serviceDetalhe.carregarPedidos(dadosPedido, idCliente, txAno1Pedido.getValue(), txAno2Pedido.getValue());

        lbOrcamento.setText(clienteDetalhePedido.getO() + " - Orçamentos");
        lbPedidoAberto.setText(clienteDetalhePedido.getP() + " - Pedidos abertos");
        lbPedidoFaturado.setText(clienteDetalhePedido.getF() + " - Pedidos faturados");

        // Totals go through the shared money formatter, the same one used for the debit in
        // `setarCampos`.
        txOrcamento.setText(norvotor.ui.metodos.FormatGeral.formatDinheiro().format(clienteDetalhePedido.getOrc()));
        txPedidoAberto.setText(norvotor.ui.metodos.FormatGeral.formatDinheiro().format(clienteDetalhePedido.getAber()));
        txPedidoFaturado.setText(norvotor.ui.metodos.FormatGeral.formatDinheiro().format(clienteDetalhePedido.getFat()));
    }

    /**
     * Refills the service-order table for the client and date range. This list is the one the OS
     * print action selects from.
     */
    private void carregarOS() throws SQLException {
        dadosOS.clear();
        serviceDetalhe.carregarOS(dadosOS, idCliente, txAno1OS.getValue(), txAno2OS.getValue());
    }



    // ===== Menu de contexto
    private void menuContextoPedido() {
        // One ContextMenu is shared by all rows. A right-click on a filled row first selects that
        // row, because `imprimirPedido` and `detalhePedido` read the selection model. Empty rows
        // show no menu.
        MenuItem itemImprimir = new MenuItem("Imprimir Pedido");
        MenuItem itemDetalhe = new MenuItem("Detalhe");

        itemImprimir.setOnAction(e -> imprimirPedido());
        itemDetalhe.setOnAction(e -> detalhePedido());

        ContextMenu menu = new ContextMenu(itemImprimir, itemDetalhe);

        tabelaPedido.setRowFactory(tv -> {
            TableRow<ClienteDetalheListaPedido> row = new TableRow<>();
            row.setOnContextMenuRequested((ContextMenuEvent e) -> {
                if (!row.isEmpty()) {
                    // Selecting before showing makes the menu act on the clicked row, not on an
                    // earlier selection.
                    tabelaPedido.getSelectionModel().select(row.getIndex());
                    menu.show(row, e.getScreenX(), e.getScreenY());
                }
            });
            return row;
        });
      }

    /**
     * Same row-factory pattern as the order table, with print as the only action.
     */
    private void menuContextoOS() {
        MenuItem itemImprimir = new MenuItem("Imprimir OS");
        itemImprimir.setOnAction(e -> imprimirOS());

        ContextMenu menu = new ContextMenu(itemImprimir);
        tabelaHistorioco.setRowFactory(tv -> {
            TableRow<ClienteDetalheListaOS> row = new TableRow<>();
            row.setOnContextMenuRequested((ContextMenuEvent e) -> {
                if (!row.isEmpty()) {
                    tabelaHistorioco.getSelectionModel().select(row.getIndex());
                    menu.show(row, e.getScreenX(), e.getScreenY());
                }
            });
            return row;
        });


    }

    /* ==================== IMPRESSÃO ==================== */
    private void imprimirPedido() {
        // Uses the XML already loaded with the row, without another query. The print dialog is
        // opened with `owner` cast to Stage; that cast sits inside the try, so a cast failure
        // becomes an alert.
        ClienteDetalheListaPedido cod = tabelaPedido.getSelectionModel().getSelectedItem();
        if (cod == null) return;

        int idPedido = cod.getIdPedido();
        String xml = cod.getXml();

        if (xml == null || xml.isEmpty()) {
           Alerta.mostrarAlerta(owner,"Pedido sem XML para impressão.");
            return;
        }

        try {
            ParametroImpressao p = new ParametroImpressao(
                    AlvoImpressao.PEDIDO, xml);
            p.setTitulo("PEDIDO N.º " + idPedido);

            // The print dialog is constructed inside the try; any exception it throws is shown as
            // an alert.
            new Imprimir((Stage) owner, "Impressão de Pedido", p);
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner,e.getMessage());
        }
    }

    /* ==================== IMPRESSÃO OS ==================== */
    private void imprimirOS() {
        // Unlike orders, the OS XML is not loaded with the row but fetched by id from the detail
        // service when printing.
        ClienteDetalheListaOS cod = tabelaHistorioco.getSelectionModel().getSelectedItem();
        if (cod == null) return;

        int idOS = cod.getIdOS();
        String xml;

        try {
            // A null or empty XML stops before any print dialog opens.
            xml = serviceDetalhe.buscarXmlOS(idOS);

            if (xml == null || xml.isEmpty()) {
                Alerta.mostrarAlerta(owner,"OS sem dados para impressão.");
                return;
            }

            ParametroImpressao p = new ParametroImpressao(AlvoImpressao.ORDEM_SERVICO, xml);
            p.setTitulo("ORDEM DE SERVIÇO N.º " + idOS);
            new Imprimir((Stage) owner, "Impressão de OS", p);
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner,e.getMessage());
        }
    }


    /* ==================== DETALHE PEDIDO ==================== */

    private void detalhePedido() {
        // Opens the order as a receipt view using the XML stored on the selected row.
        ClienteDetalheListaPedido cod = tabelaPedido.getSelectionModel().getSelectedItem();
        if (cod == null) return;

        int idPedido = cod.getIdPedido();
        String xml = cod.getXml();

        if (xml == null || xml.isEmpty()) {
            Alerta.mostrarAlerta(owner,"Pedido sem XML para visualização.");
            return;
        }

        try {
            JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
            // The receipt controller is handled as a plain Object, and the XML goes to it through
            // `carregarCupom`.
            janelaAuxiliar.show("PEDIDO N.º " + idPedido,"/fxml/pdv/legacy/cupom.fxml",(controller) -> carregarCupom(controller, xml));
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner,"Erro ao abrir cupom:\n" + e.getMessage());
        }
    }

    /**
     * Finds a public method `carregar(String, Stage)` by reflection and calls it. A missing
     * method, or an exception thrown inside it, is rethrown as RuntimeException.
     */
    private void carregarCupom(Object controller, String xml) {
        try {
            controller.getClass().getMethod("carregar", String.class, Stage.class)
                    .invoke(controller, xml, stage);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // MÉTODOS PADRÃO
    private void modoRestaurar() {
        // Disables every data input so a restore cannot change the record's values; `btnCadastrar`
        // stays active to perform the restore.
        txNome.setDisable(true);
        txCpf.setDisable(true);
        dpDataDeNascimento.setDisable(true);
        txEndereco.setDisable(true);
        txBairro.setDisable(true);
        cbMunicipio.setDisable(true);
        cbUf.setDisable(true);
        txCep.setDisable(true);
        txTelefone1.setDisable(true);
        txTelefone2.setDisable(true);
        txEmail.setDisable(true);
        txaObservacao.setDisable(true);
        txLimiteDeCredito.setDisable(true);
        txNumero.setDisable(true);
        txComplemento.setDisable(true);
        txInscricaoEstadual.setDisable(true);
        rbPrecoAtacado.setDisable(true);
        rbPrecoVarejo.setDisable(true);


        // From now on `botaoCadastrar` routes to `restaurar`.
        btnCadastrar.setText("RESTAURAR");
        btnCadastrar.setGraphic(new ImageView(getClass().getResource("/imagens/restaurar.png").toExternalForm()));

        // Define a função atual como RESTAURAR
        funcao = ClienteFuncao.RESTAURAR;
    }

    /**
     * Restoring passes status 1 for the id and queues an update event. The disabled fields can
     * still be read, so the snapshot carries the stored data.
     */
    private void restaurar() throws Exception {
        ClientePF cliente = montarClienteDoFormulario(); // idCliente + dados da tela
        service.statusCliPF(1, idCliente);               // reativa o cadastro
        clienteOutboxService.enfileirarPfSePossivel(cliente, listaIECliente, TipoEvento.ATUALIZADO, 1);
        Alerta.mostrarInfo(owner,"REGISTRO RESTAURADO!");
        fechar();
    }

    /**
     * The range starts one year before today. `minusYears` clamps a leap day, so February 29
     * becomes February 28.
     */
    private void datasPadrao() {
        LocalDate hoje = LocalDate.now();
        LocalDate umAnoAtras = hoje.minusYears(1);

        txAno1OS.setValue(umAnoAtras);
        txAno2OS.setValue(hoje);
        txAno1Pedido.setValue(umAnoAtras);
        txAno2Pedido.setValue(hoje);
    }

    /* ==================== EXPORTAÇÃO EXCEL ==================== */

    private void exportarExcel() {
        // Opens a save dialog limited to the .xls filter. Cancelling returns null and nothing is
        // written.
        FileChooser fileChooser = new FileChooser();

        fileChooser.setTitle("Salvar como");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Planilha Excel (*.xls)", "*.xls")
        );

        // Starts in the home Desktop folder only if it exists; otherwise the chooser's own default
        // is used.
        File dir = new File(System.getProperty("user.home"), "Desktop");
        if (dir.exists()) fileChooser.setInitialDirectory(dir);

        File arquivo = fileChooser.showSaveDialog(stage);

        if (arquivo != null) {
            String caminho = arquivo.getAbsolutePath();
            // Appends the extension case-insensitively: "clientes" becomes "clientes.xls", while
            // "CLIENTES.XLS" stays as is.
            if (!caminho.toLowerCase().endsWith(".xls")) caminho += ".xls";

            ExportarPlanilha(caminho);
        }
    }

    /**
     * Writes only the rows currently in `dadosPedido`, that is the last order load. An empty list
     * gives a header-only sheet.
     */
    private void ExportarPlanilha(String origem) {

        HSSFWorkbook workbook = new HSSFWorkbook();
        CreationHelper createHelper = workbook.getCreationHelper();
        CellStyle cellStyle = workbook.createCellStyle();
        // The "0.00" style is applied only to the value column, so amounts show two decimal
        // places.
        cellStyle.setDataFormat(createHelper.createDataFormat().getFormat("0.00"));

        // Aba PEDIDOS
        HSSFSheet sheet = workbook.createSheet("PEDIDOS");

        // Cabeçalho
        Row row = sheet.createRow(0);
        // Header in row 0; the data rows are offset by one below.
        row.createCell(0).setCellValue("PEDIDO");
        row.createCell(1).setCellValue("DATA HORA");
        row.createCell(2).setCellValue("VALOR");
        row.createCell(3).setCellValue("STATUS");

        // Valores
        for (int i = 0; i < dadosPedido.size(); i++) {
            ClienteDetalheListaPedido p = dadosPedido.get(i);

            // For example, list index 0 goes to sheet row 1, under the header.
            row = sheet.createRow(i + 1);
            // The order id is written as text, not as a number.
            row.createCell(0).setCellValue(String.valueOf(p.getIdPedido()));
            row.createCell(1).setCellValue(p.getDatahora());

            Cell cellValor = row.createCell(2);
            cellValor.setCellValue(p.getValor().doubleValue());
            cellValor.setCellStyle(cellStyle);

            row.createCell(3).setCellValue(p.getStatus());
        }

        // Try-with-resources closes the output stream even if writing fails, and the failure
        // message is shown as an alert.
        try (FileOutputStream out = new FileOutputStream(origem)) {
            workbook.write(out);
            workbook.close();
            Alerta.mostrarInfo(owner,"Arquivo Excel criado com sucesso!");
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner,"Erro ao gerar Excel:\n" + e.getMessage());
        }
    }

}
