/*
 * Runs the NF-e screen, which swaps between two panels: a list of saved notes loaded from the
 * database for a date range, and an editing form whose fields, tables and totals make up one note.
 * Saving collects the form into an NfeSalvarDados map, generates the XML and stores it through
 * NfeServidorDao. Sending locks the series and number in the database, saves the note if needed,
 * then signs, validates and transmits the XML to SEFAZ and records the answer. The string field
 * status decides which edit buttons work and whether the form can be changed, and most actions end
 * by reloading the list. Printing, e-mail, queries, correction letters and exports act on the rows
 * checked in the list, while cancellation acts on the key of the note open in the form, and all
 * SEFAZ calls use the certificate and issuer data held in FiscalContext.
 */
package financeiro.nfc.controller;

import norvotor.ui.util.pesquisa.service.PesquisaService;

import financeiro.nfc.dao.NfeServidorDao;
import financeiro.nfc.model.NfeServidorLinha;
import financeiro.nfc.model.PedidoProdutoNfeModel;
import financeiro.nfc.service.NfeDanfeService;
import financeiro.nfc.service.NfeServidorExcelService;
import financeiro.nfc.service.PedidoRealizadoNfeService;
import cadastro.clientepf.controller.IncricaoEstadualController;
import fiscal.nfe.HttpServicoNfe;
import fiscal.nfe.controller.InutilizarNfceController;
import fiscal.nfe.ProdutoList;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.Texto;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import norvotor.ui.util.FormatGeral;
import java.time.LocalDate;
import java.util.function.Function;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.cell.PropertyValueFactory;
import financeiro.nfc.model.NfeSalvarDados;
import financeiro.nfc.service.NfeXmlService;
import fiscal.nfe.ListDadosEmitente;
import java.util.Locale;
import java.util.stream.Collectors;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import financeiro.nfc.model.NfeEdicaoDados;
import java.math.RoundingMode;
import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.FabioUtil;
import financeiro.nfc.model.NfeCancelamentoDados;
import financeiro.nfc.service.NfeXmlRecusadoService;
import fiscal.certificado.AssinaturaXML;
import fiscal.nfe.CancelaNfe;
import fiscal.nfe.EnviaNfe;
import fiscal.nfe.FiscalContext;
import fiscal.nfe.RespostaSefaz;
import fiscal.nfe.SefazTimeoutException;
import fiscal.nfe.StatusAutorizacaoNfe;
import fiscal.nfe.ValidaXmlNfe;
import java.nio.file.Path;
import java.util.Map;
import norvotor.ui.util.JanelaAuxiliar;
import br.com.swconsultoria.certificado.util.DocumentoUtil;
import conexao.ConexaoBD;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Optional;
import java.util.regex.Matcher;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import norvotor.ui.metodos.Validacao;
import norvotor.ui.util.FXMLResources;
import norvotor.ui.util.pesquisa.model.ItemPesquisado;
import javafx.fxml.FXMLLoader;
import cadastro.clientepf.model.IEClientePF;
import cadastro.informarcliente.controller.InformarClienteController;
import cadastro.informarcliente.model.InformaCliente;
import cadastro.informarcliente.model.ModoInformarCliente;
import cadastro.informarcliente.model.TipoCliente;
import cadastro.informarcliente.model.TipoPesquisa;
import java.util.Random;
import br.com.parg.viacep.ViaCEP;
import financeiro.nfc.model.NfeDocumentoImpressao;
import java.io.File;
import javafx.beans.value.ObservableValue;
import javafx.stage.DirectoryChooser;
import financeiro.nfc.model.NfeCartaCorrecaoDados;
import financeiro.nfc.model.NfeConsultaDados;
import financeiro.nfc.model.NfeEmailEnvio;
import fiscal.certificado.VerificarValidadeCertificado;
import fiscal.nfe.EnviarEmailNFe;
import fiscal.nfe.ListRespostaSefaz;
import fiscal.nfe.StatusServico;
import java.util.Iterator;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public class NfcController {

    private static final String FXML_CERTIFICADO = "/fxml/nfe/certificado.fxml";
    private static final String FXML_INUTILIZAR_NFCE = "/fxml/nfe/inutilizarNfce.fxml";
    private static final String FXML_CARTA_CORRECAO = "/fxml/nfe/cartaCorrecao.fxml";
    private static final String FXML_PRODUTO_NFE = "/fxml/financeiro/extrairnfe/produtoNfe.fxml";
    private static final String FXML_PEDIDO_REALIZADO_NFE = "/fxml/financeiro/extrairnfe/pedidoRealizadoNfe.fxml";
    private static final String FXML_NOTAS_REF = "/fxml/financeiro/extrairnfe/notasRef.fxml";
    private static final String FXML_MARKETING = "/fxml/financeiro/extrairnfe/marketing.fxml";
    private static final String FXML_NFE_ENDERECO = "/fxml/financeiro/extrairnfe/nfeEndereco.fxml";
    private static final String FXML_MACRO = "/fxml/financeiro/extrairnfe/macro.fxml";
    private static final String FXML_INFORMAR_CLIENTE = "/fxml/main/informarcliente.fxml";
    private static final String FXML_INSCRICAO_ESTADUAL = "/fxml/cadastro/cliente/inscricaoEstadual.fxml";
    private static final String FXML_VOLUME_TRANSPORTADO = "/fxml/financeiro/extrairnfe/volumeTransportado.fxml";

    /**
     * Captures an 11- or 14-digit run at the end of the text, allowing trailing spaces, with no
     * digit just before or after it. "NAME:12345678000199" yields the 14 digits. A 12-digit tail
     * such as "123456789012" matches nothing, because neither length can start right after another
     * digit or stop just before one.
     */
    private static final Pattern DOCUMENTO_NO_FINAL = Pattern.compile("(?<!\\d)(\\d{11}|\\d{14})(?!\\d)\\s*$");

    /**
     * The 27 state abbreviations loaded into every UF combo. The selected text, not its index, is
     * what montarDadosSalvar stores, so the order here only affects display.
     */
    private static final String[] UFS = {"AC", "AL", "AP", "AM", "BA", "CE", "DF", "ES", "GO", "MA", "MT", "MS", "MG",
        "PR", "PB", "PA", "PE", "PI", "RJ", "RN", "RS", "RO", "RR", "SC", "SE", "SP", "TO"};

    /**
     * Service types shown in txTipoAtendimento1. Codes 2, 3 and 9 each appear twice, so the value
     * saved as "tipo_atendimento" is the list index from 0 to 7, not the leading code. setarTxTipo
     * treats indices 3, 5 and 7, the entries that mention third-party platforms, as the ones that
     * need an intermediary, so reordering this array changes both saved data and that rule.
     */
    private static final String[] TIPOS_ATENDIMENTO = {
        "0 - Não se aplica",
        "1 - Operação Presencial",
        "2 - Operação pela internet - sem intermediador (em site ou plataforma própria)",
        "2 - Operação pela internet - em site ou plataforma de terceiros (intermediadores/marketplace) ",
        "3 - Operação teleatendimento- sem intermediador (em site ou plataforma própria)",
        "3 - Operação teleatendimento - em site ou plataforma de terceiros (intermediadores/marketplace) ",
        "9 - Outros - sem intermediador (em site ou plataforma própria)",
        "9 - Outros  - em site ou plataforma de terceiros (intermediadores/marketplace) "};

    /**
     * Payment methods for jComboBox1. Each payment row stores the whole text, such as "03=Cartão
     * de Crédito". addPagamento asks for the card fields at indices 2 and 3 and for a free
     * description at index 15, "99=Outros", so these positions must stay as they are.
     */
    private static final String[] FORMAS_PAGAMENTO = {
        "01=Dinheiro",
        "02=Cheque",
        "03=Cartão de Crédito",
        "04=Cartão de Débito",
        "05=Crédito Loja",
        "10=Vale Alimentação",
        "11=Vale Refeição",
        "12=Vale Presente",
        "13=Vale Combustível",
        "15=Duplicata Mercantil",
        "16=Depósito Bancário",
        "17=Pagamento Instantâneo (PIX)",
        "18=Transferência bancária, Carteira Digital",
        "19=Programa de fidelidade, Cashback, Crédito Virtual",
        "90=Sem pagamento ",
        "99=Outros"
    };

    /**
     * Owner window for dialogs and auxiliary windows; set by setStage, or filled on first use by
     * stage() from the scene of painelcorpo1.
     */
    private Stage stage;
    /**
     * Rebuilt by criarHttpServicoNfe before every SEFAZ operation, so a change to the contingency
     * toggle or the issuer UF takes effect on the next call. The inutilization and
     * correction-letter windows receive the instance that was current when they opened.
     */
    private HttpServicoNfe httpServico;
    private final NfeServidorDao nfeServidorDao = new NfeServidorDao();
    private final NfeDanfeService nfeDanfeService = new NfeDanfeService();
    private final NfeServidorExcelService nfeServidorExcelService = new NfeServidorExcelService();
    private final PedidoRealizadoNfeService pedidoRealizadoNfeService = new PedidoRealizadoNfeService();
    /**
     * Backing list of the saved-notes table. The table shows it through notasServidorFiltradas and
     * a SortedList, while notasSelecionadas reads this list directly, so checked rows hidden by
     * the filter still count.
     */
    private final ObservableList<NfeServidorLinha> notasServidor = FXCollections.observableArrayList();
    /**
     * Items of tabelaProduto. fazerCalculoTotais, the IBS/CBS text and CFOP correction all read
     * this list, and the product editor changes it through inserirProduto and atualizarProduto.
     */
    private final ObservableList<ProdutoList> relacaoProduto = FXCollections.observableArrayList();

    /**
     * Rows of the auxiliary tables, one List<String> per row whose positions match the FXML column
     * order. Payments keep the method text at 0 and the formatted amount at 1; installments keep
     * number, due date and amount at 0 to 2; reference notes, trailers and volumes keep a 1-based
     * sequence at 0.
     */
    private final ObservableList<List<String>> relacaoNotaRef = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoEvento = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoPagamento = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoDuplicata = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoReboque = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoVolume = FXCollections.observableArrayList();
    /**
     * Seal lists kept parallel to relacaoVolume: entry i belongs to volume i. It is a plain list,
     * not observable, so normalizarLacresVolume pads or trims it to the volume count after loads
     * and deletions.
     */
    private final List<List<String>> relacaoLacreVolume = new ArrayList<>();
    /**
     * Filtered view over notasServidor whose predicate is replaced by aplicarFiltroTabelaServidor;
     * it is created in inicializarTabelaServidor and is null only before that call.
     */
    private FilteredList<NfeServidorLinha> notasServidorFiltradas;
    /**
     * The last background load started by carregarNotas, kept so a new search can cancel it while
     * it still runs.
     */
    private Task<List<NfeServidorLinha>> tarefaCarregarNotas;
    /**
     * Increased by each load. The handlers of a task compare their own number with this field and
     * drop their result once a newer load has started.
     */
    private int versaoCarregamentoNotas;
    /**
     * Placeholders swapped by alterarEstadoCarregamentoNotas: a spinner with text while loading
     * and a no-results label otherwise; both are built in prepararIndicadoresCarregamentoNotas.
     */
    private Node placeholderCarregandoNotas;
    private Node placeholderSemNotas;

    /**
     * Product searches built on first use by pesquisaProdutoNfe and pesquisaProdutoPedidoNfe. The
     * first opens the product editor for the chosen item; the second turns order lines into
     * products without showing the editor.
     */
    private PesquisaService pesquisaProdutoNfe;
    private PesquisaService pesquisaProdutoPedidoNfe;

    /**
     * Order line being added while carregandoItemPedido loops over an order. The order search
     * callback reads it to copy quantity and prices, and it is reset to null when the loop ends or
     * fails, so a stray callback adds nothing.
     */
    private PedidoProdutoNfeModel produtoPedidoAtual;

    /**
     * Edit state read by setarBotoesEdicao and by the save and send flows. setarBotoesEdicao
     * labels "0" typing, "1" pending send, "2" batch processing, "3" refused, "4" and "8"
     * authorized, "5" cancelled, "6" denied and "7" pending reconciliation; "-1" is set only by
     * salvarNfeEdicao when a saved note is reopened for changes.
     */
    private String status = "";
    /**
     * Database id of the note in the form, 0 for one not yet saved. It is written by saving,
     * loading and renumbering and passed to the DAO when a SEFAZ result is recorded.
     */
    private int idNfeAtual = 0;
    /**
     * Value stored under "codigo_numerico": a random eight-digit number for a new note, replaced
     * by the code returned by NfeXmlService each time XML is generated.
     */
    private int cNF = 0;
    /**
     * Last XML kept for the note: the generated XML after a save, the processed XML after
     * authorization, or the stored XML after loading. montarDadosSalvar places it under
     * "xml_envio".
     */
    private String xmlAutorizado = "";
    /**
     * Set by cancelarXmlEdicao when SEFAZ reports a divergent event author, so cancelarNfe opens
     * the certificate window only after the answer dialog has been closed.
     */
    private boolean abrirCertificadoDepoisRespostaCancelamento;

    @FXML
    private AnchorPane painelcorpo1;
    @FXML
    private AnchorPane telaEdicaoNfe;
    @FXML
    private HBox painelcabecalho2;
    @FXML
    private TabPane painelcorpo2;
    @FXML
    private TabPane jTabbedPane1;
    @FXML
    private TabPane jTabbedPane2;

    @FXML
    private TabPane jTabbedPane3;

    @FXML
    private TabPane jTabbedPane4;

    /**
     * Top-bar buttons, wired in inicializarEventosBotoesSuperiores to new note, export, DANFE,
     * certificate, e-mail, service status, inutilization, query, duplicate, correction letter and
     * mirror print.
     */
    @FXML
    private Button jButton22;
    @FXML
    private Button jButton31;
    @FXML
    private Button jButton23;
    @FXML
    private Button jButton26;
    @FXML
    private Button jButton24;
    @FXML
    private Button jButton34;
    @FXML
    private Button jButton36;
    @FXML
    private Button jButton35;
    @FXML
    private Button jButton38;
    @FXML
    private Button jButton37;
    @FXML
    private Button jButton39;
    /**
     * Its selected state is passed as the third argument of every HttpServicoNfe built, so
     * toggling it affects later SEFAZ calls.
     */
    @FXML
    private ToggleButton btContigencia;
    @FXML
    private DatePicker dataFiltro1;
    @FXML
    private DatePicker dataFiltro2;
    @FXML
    private Button jButton21;
    @FXML
    private TextField txServidorChaveAcessoNFe;
    @FXML
    private ToggleButton jToggleButton1;
    @FXML
    private Button jButton15;
    @FXML
    private TableView<NfeServidorLinha> tabelaServidor;
    @FXML
    private TextField txStatus;
    /**
     * Mirror of the note number, refreshed when txNumero1 loses focus and whenever the number is
     * set by loading, new-note preparation or renumbering.
     */
    @FXML
    private TextField txNumeroCopia;
    @FXML
    private TextField txChave;
    /**
     * Edit-screen buttons: jButton9 saves or reopens, jButton20 sends, jButton19 cancels,
     * jButton27 prints and jButton28 e-mails, as wired in inicializarEventosEdicao and enabled by
     * setarBotoesEdicao.
     */
    @FXML
    private Button jButton20;
    @FXML
    private Button jButton27;
    @FXML
    private Button jButton28;
    @FXML
    private Button jButton9;
    @FXML
    private Button jButton19;
    @FXML
    private Button jButton18;
    @FXML
    private TextField txModelo1;

    @FXML
    private TextField txSerie1;
    @FXML
    private TextField txNumero1;
    @FXML
    private TextField txDatahoraEmissao1;

    @FXML
    private TextField txDataEntSaida1;
    @FXML
    private ComboBox<?> txTipoDocumento1;
    @FXML
    private ComboBox<?> txComsumidorFinal1;
    @FXML
    private TextField txNaturezaOp1;
    @FXML
    private ComboBox<?> txTipoAtendimento1;

    @FXML
    private ComboBox<?> txFinalidadeEmissao1;

    @FXML
    private ComboBox<?> txTipoAtendimento2;

    @FXML
    private Button jButton13;

    @FXML
    private ComboBox<?> txUF1;

    @FXML
    private ComboBox<?> txMunicipio1;

    @FXML
    private TableView<List<String>> tabelaNotaRef;

    @FXML
    private TableView<List<String>> tabelaEvento;

    @FXML
    private Button jButton7;

    @FXML
    private ComboBox<?> cbTipoDocumento;

    @FXML
    private TextField txCnpjCpfDest;

    @FXML
    private Button btPesquisarPorNomeCliente;

    @FXML
    private TextField txNomeDest;

    @FXML
    private ComboBox<?> txTipoContribuinte2;

    @FXML
    private TextField txInsEst2;
    @FXML
    private TextField txSuframa2;
    @FXML
    private TextField txIncMun2;
    @FXML
    private TextField txCep2;

    @FXML
    private Button jButton14;

    @FXML
    private TextField txLogradouro2;
    @FXML
    private TextField txNumero2;
    @FXML
    private TextField txComp2;
    @FXML
    private TextField txBairro2;
    @FXML
    private ComboBox<?> txUF2;

    @FXML
    private ComboBox<?> txMunicipio2;
    @FXML
    private TextField txTelefone2;
    @FXML
    private TextField txEmail2;

    @FXML
    private ComboBox<?> jComboBox4;

    @FXML
    private CheckBox bLocalRetirada;

    @FXML
    private Button bEnderecoLocalRetiradaEmitente;

    @FXML
    private Button bEndereçolEntregaDest;

    @FXML
    private CheckBox bLocalEntrega;

    @FXML
    private TextField txProd3;

    @FXML
    private Button jButton3;

    @FXML
    private TableView<ProdutoList> tabelaProduto;

    @FXML
    private TextField txValorTotalNota1;

    @FXML
    private TextField txTotalDoTrib3;

    @FXML
    private TextField txBaseDeCal3;

    @FXML
    private TextField txTotalICMS3;

    @FXML
    private TextField txBCICMSST3;

    @FXML
    private TextField txTotalICMSST3;

    @FXML
    private TextField txTotalProdutoServ3;
    @FXML
    private TextField txTotalFrete3;
    @FXML
    private TextField txTotalICMSPartilha3;
    @FXML
    private TextField txTotalICMSDest3;
    @FXML
    private TextField txTotalII3;
    @FXML
    private TextField txTotalIPI3;
    @FXML
    private TextField txPIS3;
    @FXML
    private TextField txCOFINS3;
    @FXML
    private TextField txTotalSeguro3;
    @FXML
    private TextField txTotalDesconto3;
    @FXML
    private TextField txOutrasDespesas3;
    @FXML
    private TextField txTotalICMSDesconerado3;
    @FXML
    private TextField txTotalICMSFCP3;
    @FXML
    private TextField txTotalNota3;
    @FXML
    private TextField txValorRetidoPIS;
    @FXML
    private TextField txRetidoCOFINS3;
    @FXML
    private TextField txValorRetidoCSLL3;
    @FXML
    private TextField txBaseCalculoIRRF3;
    @FXML
    private TextField txValorRetidoIRRF3;
    @FXML
    private TextField txBCRetencaoPrevSocial3;
    @FXML
    private TextField txRetencaoPrevSocial3;

    @FXML
    private ComboBox<?> jComboBox1;

    /**
     * Payment summary fields written by calculoPagamento: note total, sum of payments and change;
     * validation also rewrites the last two.
     */
    @FXML
    private TextField qNota;

    @FXML
    private TextField qPagamento;

    @FXML
    private TextField qTroco;
    /**
     * Amount of the payment being added. addPagamento refuses zero or negative values and resets
     * the field to zero afterwards; leaving it blank also writes zero.
     */
    @FXML
    private TextField jFormattedTextField5;

    @FXML
    private Button jButton8;

    @FXML
    private ComboBox<?> jComboBox2;

    @FXML
    private ComboBox<?> jComboBox3;

    @FXML
    private TextField jTextField1;

    @FXML
    private TextField jTextField2;

    @FXML
    private TableView<List<String>> tabelaPagamento;

    @FXML
    private TableView<List<String>> tabelaPg;

    @FXML
    private TextField txValor;

    @FXML
    private Button jButton4;

    @FXML
    private TextField txNumeroFatura;

    @FXML
    private TextField txValorTotalNota2;

    @FXML
    private DatePicker txDataVencimento;

    @FXML
    private ComboBox<?> txModFrete5;
    @FXML
    private TextField txCpfCnpjTransp;
    @FXML
    private TextField txRazaoSocialTransp;
    @FXML
    private TextField txIETransp;
    @FXML
    private CheckBox cIsentoICMSTransp;
    @FXML
    private TextField txLogTransporte;
    @FXML
    private ComboBox<?> txUFTransp;

    @FXML
    private ComboBox<?> txMunicipioTransp;
    @FXML
    private CheckBox jCheckBox1;
    /**
     * Transport ICMS retention fields (base, rate, service value and retained amount), cleared and
     * disabled while jCheckBox1 is unchecked.
     */
    @FXML
    private TextField jFormattedTextField3;
    @FXML
    private TextField jFormattedTextField6;
    @FXML
    private TextField jFormattedTextField8;

    @FXML
    private ComboBox<?> txUF6;

    @FXML
    private ComboBox<?> txMunicipio6;

    @FXML
    private ComboBox<?> jComboBox9;
    @FXML
    private TextField jFormattedTextField9;
    @FXML
    private CheckBox jCheckBox2;
    @FXML
    private RadioButton radio1;
    @FXML
    private TextField txPlaca;

    @FXML
    private ComboBox<?> txUF8;
    @FXML
    private TextField txRNTC;
    @FXML
    private TextField txPlaca1;

    @FXML
    private ComboBox<?> txUF9;
    @FXML
    private TextField txRNTC1;

    @FXML
    private Button jButton5;

    @FXML
    private TableView<List<String>> tabelaReboque;

    @FXML
    private RadioButton radio2;

    @FXML
    private TextField txBalsa;

    @FXML
    private RadioButton radio3;

    @FXML
    private TextField txVagao;

    @FXML
    private TextField txQuantidade;
    @FXML
    private TextField txEspecie;
    @FXML
    private TextField txMarca;
    @FXML
    private TextField txNumeracao;
    @FXML
    private TextField txPesoLiquido;
    @FXML
    private TextField txPesoBruto;

    @FXML
    private Button jButton6;

    @FXML
    private TableView<List<String>> tabelaVolume;

    @FXML
    private TextArea txInfAdInteresseFisco;

    @FXML
    private TextArea txInfCompInterresseCont;

    @FXML
    private Button jButton10;

    @FXML
    private Button jButton11;

    @FXML
    private Button jButton12;

    /**
     * Called by FXMLLoader after injection. Tables are built before event wiring so row factories
     * and menus exist; setarServidor fills the date filters that carregarNotas checks;
     * prepararIndicadoresCarregamentoNotas runs before carregarNotas because the loading state
     * swaps in its placeholders; and the list panel is shown without reload so only one load
     * starts.
     */
    @FXML
    private void initialize() {
        debugNFe("initialize inicio");
        ajustarAlturaPainelTotais();
        debugNFe("inicializarTabelaServidor inicio");
        inicializarTabelaServidor();
        debugNFe("inicializarTabelaServidor fim");
        debugNFe("inicializarTabelaProduto inicio");
        inicializarTabelaProduto();
        debugNFe("inicializarTabelaProduto fim");
        debugNFe("inicializarTabelasAuxiliares inicio");
        inicializarTabelasAuxiliares();
        debugNFe("inicializarTabelasAuxiliares fim");
        debugNFe("inicializarFormularioEdicao inicio");
        inicializarFormularioEdicao();
        debugNFe("inicializarFormularioEdicao fim");
        debugNFe("inicializarEventosBotoesSuperiores inicio");
        inicializarEventosBotoesSuperiores();
        debugNFe("inicializarEventosBotoesSuperiores fim");
        debugNFe("inicializarEventosTabelaServidor inicio");
        inicializarEventosTabelaServidor();
        debugNFe("inicializarEventosTabelaServidor fim");
        debugNFe("inicializarEventosEdicao inicio");
        inicializarEventosEdicao();
        debugNFe("inicializarEventosEdicao fim");
        debugNFe("inicializarAtalhosSwing inicio");
        inicializarAtalhosSwing();
        debugNFe("inicializarAtalhosSwing fim");
        debugNFe("setarServidor inicio");
        setarServidor();
        debugNFe("setarServidor fim");
        debugNFe("exibirPainelServidor inicio");
        exibirPainelServidor(false);
        debugNFe("exibirPainelServidor fim");
        prepararIndicadoresCarregamentoNotas();
        debugNFe("carregarNotas inicial inicio");
        carregarNotas();
        debugNFe("carregarNotas inicial agendado");
        ajustarTabelaServidorAoExibir();
        debugNFe("initialize fim");
    }

    private void ajustarAlturaPainelTotais() {
        if (jTabbedPane2 == null) {
            return;
        }
        // -1 restores the computed preferred height, and Vgrow lets the totals tab pane take the
        // spare height of its VBox.
        jTabbedPane2.setPrefHeight(-1);
        VBox.setVgrow(jTabbedPane2, javafx.scene.layout.Priority.ALWAYS);
    }

    private void debugNFe(String etapa) {
        // Trace on standard error, flushed at once so steps appear in order with other error
        // output.
        System.err.println("[NFE DEBUG] NfcController - " + etapa);
        System.err.flush();
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    private void inicializarFormularioEdicao() {
        // One ToggleGroup keeps the vehicle, barge and wagon choices exclusive.
        ToggleGroup grupoTransporte = new ToggleGroup();
        radio1.setToggleGroup(grupoTransporte);
        radio2.setToggleGroup(grupoTransporte);
        radio3.setToggleGroup(grupoTransporte);

        // The combos hold plain strings and most of them are saved by selected index, so the order
        // of these items is part of the stored data.
        preencherCombo(txTipoDocumento1, "0 - Entrada", "1 -Saída");
        preencherCombo(txComsumidorFinal1, "0 - Não", "1 - Sim");
        preencherCombo(txTipoAtendimento1, TIPOS_ATENDIMENTO);
        preencherCombo(txFinalidadeEmissao1, "1 - NF-e normal", "2 - NF-e Complementar", "3 - NF-e de ajuste",
                "4 - Devolução de mercadoria");
        preencherCombo(txTipoAtendimento2, "NÃO INFORMADO");
        preencherCombo(cbTipoDocumento, "CNPJ/CPF", "Estrangeiro");
        preencherCombo(txTipoContribuinte2, "Contribuinte ICMS", "Contribuinte ISENTO", "Não Contribuinte");
        preencherCombo(jComboBox4, "BRASIL", "ESTADOS UNIDOS");
        preencherCombo(txUF1, UFS);
        preencherCombo(txUF2, UFS);
        preencherCombo(txUFTransp, UFS);
        preencherCombo(txUF6, UFS);
        preencherCombo(txUF8, UFS);
        preencherCombo(txUF9, UFS);
        preencherCombo(txModFrete5, "0 - Por conta do emitente", "1 - Por conta do destinatário/remetente",
                "2 - Por conta de terceiros", "9 - Sem Frete", " ");
        preencherCombo(jComboBox1, FORMAS_PAGAMENTO);
        preencherCombo(jComboBox2, "1= TEF", "2= POS");
        preencherCombo(jComboBox3, "01=Visa", "02=Mastercard", "03=American Express", "04=Sorocred", "05=Diners Club",
                "06=Elo", "07=Hipercard", "08=Aura", "09=Cabal", "99=Outros", " ");
        // Transport CFOP choices; the selected text is stored as "trans_cfop", and the blank last
        // entry is also selectable.
        preencherCombo(jComboBox9, "5351", "5352", "5353", "5354", "5355", "5356", "5357", "5359", "5360",
                "5931", "5932", "6351", "6352", "6353", "6354", "6355", "6356", "6357", "6359", "6360",
                "6931", "6932", "7358", " ");
        // Replaces the intermediary items set just above with rows from tbl_marketing; "NÃO
        // INFORMADO" comes back only when the query yields nothing.
        carregarMarketingIntermediadores();

        // Defaults for a blank form: "1 -Saída", final consumer "1 - Sim", the first service type
        // and purpose, "9 - Sem Frete" for freight and "2= POS" for card integration.
        selecionarIndice(txTipoDocumento1, 1);
        selecionarIndice(txComsumidorFinal1, 1);
        selecionarIndice(txTipoAtendimento1, 0);
        selecionarIndice(txFinalidadeEmissao1, 0);
        selecionarIndice(txTipoAtendimento2, 0);
        selecionarIndice(cbTipoDocumento, 0);
        selecionarIndice(txTipoContribuinte2, 0);
        selecionarIndice(jComboBox4, 0);
        selecionarIndice(txModFrete5, 3);
        selecionarIndice(jComboBox1, 0);
        selecionarIndice(jComboBox2, 1);
        selecionarIndice(jComboBox3, 0);
    }

    private void inicializarEventosEdicao() {
        // The save button steps through the states in salvarNfeEdicao; send, cancel, print and
        // e-mail act on the note open in the form.
        jButton18.setOnAction(e -> gerenciarNotas());
        jButton9.setOnAction(e -> salvarNfeEdicao());
        jButton20.setOnAction(e -> enviarNfeEdicao());
        jButton19.setOnAction(e -> cancelarNfe());
        jButton27.setOnAction(e -> imprimirNfeEdicao());
        jButton28.setOnAction(e -> enviarEmailEdicao());
        jButton3.setOnAction(e -> abrirPedidoRealizadoNfe());
        jButton7.setOnAction(e -> abrirNotasRef());
        jButton6.setOnAction(e -> incluirVolume());
        jButton4.setOnAction(e -> incluirPg());
        jButton8.setOnAction(e -> addPagamento());
        jButton13.setOnAction(e -> abrirMarketing());
        // Both the address buttons and the pickup and delivery checkboxes open the address window.
        // Its callback sets the matching checkbox, so a checkbox ends with the value the window
        // passes back.
        bEnderecoLocalRetiradaEmitente.setOnAction(e -> abrirEnderecoNfe(NfeEnderecoController.EnderecoEnum.EMITENTE));
        bEndereçolEntregaDest.setOnAction(e -> abrirEnderecoNfe(NfeEnderecoController.EnderecoEnum.DESTINATARIO));
        bLocalRetirada.setOnAction(e -> abrirEnderecoNfe(NfeEnderecoController.EnderecoEnum.EMITENTE));
        bLocalEntrega.setOnAction(e -> abrirEnderecoNfe(NfeEnderecoController.EnderecoEnum.DESTINATARIO));
        btPesquisarPorNomeCliente.setOnAction(e -> pesquisarDestinatarioPorNome());
        jButton14.setOnAction(e -> buscarPeloCep());
        jButton10.setOnAction(e -> abrirMacro(1));
        jButton11.setOnAction(e -> abrirMacro(2));
        jButton12.setOnAction(e -> abrirMacro(3));
        // Changing the service type decides again whether the intermediary combo and its button
        // may be used.
        txTipoAtendimento1.setOnAction(e -> setarTxTipo());
        jButton10.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                abrirMacro(1);
            }
        });
        jButton11.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                abrirMacro(2);
            }
        });
        jButton12.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                abrirMacro(3);
            }
        });
        // These handlers enable or clear the dependent transport fields;
        // aplicarBloqueiosCondicionaisTransporte runs all three again after loads.
        cIsentoICMSTransp.setOnAction(e -> aplicarIsentoIcmsTransporte());
        jCheckBox1.setOnAction(e -> aplicarRetencaoIcmsTransporte());
        // Picking a transporter UF reloads its municipality list and keeps the current
        // municipality selected, adding it to the list if that UF lacks it.
        txUFTransp.setOnAction(e -> carregarMunicipioTransporte(txUFTransp, txMunicipioTransp, valorCombo(txMunicipioTransp)));
        txUFTransp.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                carregarMunicipioTransporte(txUFTransp, txMunicipioTransp, valorCombo(txMunicipioTransp));
                txMunicipioTransp.requestFocus();
            }
        });
        txMunicipioTransp.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                jCheckBox1.requestFocus();
            }
        });
        txUF6.setOnAction(e -> carregarMunicipioTransporte(txUF6, txMunicipio6, valorCombo(txMunicipio6)));
        txUF6.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                carregarMunicipioTransporte(txUF6, txMunicipio6, valorCombo(txMunicipio6));
                txMunicipio6.requestFocus();
            }
        });
        // The destination UF reloads only the destination municipalities; Enter also moves focus
        // to that combo.
        txUF2.setOnAction(e -> carregarMunicipiosDestinatario(valorCombo(txUF2), valorCombo(txMunicipio2)));
        txUF2.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                carregarMunicipiosDestinatario(valorCombo(txUF2), valorCombo(txMunicipio2));
                txMunicipio2.requestFocus();
            }
        });
        // The occurrence UF reloads only txMunicipio1, while carregarMunicipios fills all four
        // municipality combos from one UF.
        txUF1.setOnAction(e -> carregarMunicipioOcorrencia(valorCombo(txMunicipio1)));
        txUF1.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                carregarMunicipioOcorrencia(valorCombo(txMunicipio1));
                txMunicipio1.requestFocus();
            }
        });
        // The transport toggle and the mode radios decide which of the plate, barge or wagon
        // fields can be edited.
        jCheckBox2.setOnAction(e -> aplicarInformarTransporte());
        radio1.setOnAction(e -> aplicarRadioVeiculo());
        radio2.setOnAction(e -> aplicarRadioBalsa());
        radio3.setOnAction(e -> aplicarRadioVagao());
        jButton5.setOnAction(e -> inserirReboque());
        // Enter on the add-trailer button adds a trailer and sends focus to the vehicle plate;
        // consuming the event stops it from travelling further.
        jButton5.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                inserirReboque();
                focar(txPlaca);
                e.consume();
            }
        });
        txPlaca1.setOnAction(e -> txUF9.requestFocus());
        txUF9.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                txRNTC1.requestFocus();
            }
        });
        txRNTC1.setOnAction(e -> jButton5.requestFocus());
        txPlaca.setOnAction(e -> txPlaca.requestFocus());
        txRNTC.setOnAction(e -> txRNTC.requestFocus());
        // Enter in the product field starts a product search with the typed term.
        txProd3.setOnAction(e -> pesquisarProdutoNfe());
        // Changing the final-consumer flag recalculates totals and the payment summary.
        txComsumidorFinal1.setOnAction(e -> fazerCalculoTotais());
        txValor.setOnAction(e -> jButton4.requestFocus());
        jFormattedTextField5.setOnAction(e -> jButton8.requestFocus());
        jButton7.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                abrirNotasRef();
            }
        });
        jButton4.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                incluirPg();
            }
        });
        jButton8.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                addPagamento();
                focar(jFormattedTextField5);
            }
        });
        jButton14.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                buscarPeloCep();
            }
        });
        jButton6.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                incluirVolume();
            }
        });
        btPesquisarPorNomeCliente.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                pesquisarDestinatarioPorNome();
            }
        });
        // Delete removes the selected product and Enter opens it in the product editor.
        tabelaProduto.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.DELETE) {
                deletarProdutoSelecionado();
            } else if (e.getCode() == KeyCode.ENTER) {
                editarProdutoSelecionado();
            }
        });

        // The normalizers wired below change a field only when it loses focus, so a value typed
        // but not left yet is read as typed by save and send.
        configurarNavegacaoEnterEdicao();
        configurarSelectAll(txSerie1);
        configurarSelectAll(txNumero1);
        configurarSelectAll(txProd3);
        configurarSelectAll(txCnpjCpfDest);
        configurarSelectAll(txInsEst2);
        configurarSelectAll(txSuframa2);
        configurarSelectAll(txIncMun2);
        configurarSelectAll(txTelefone2);
        configurarSelectAll(txCpfCnpjTransp);
        configurarSelectAll(txRazaoSocialTransp);
        configurarSelectAll(txIETransp);
        configurarSelectAll(txLogTransporte);
        configurarSelectAll(txPlaca);
        configurarSelectAll(txRNTC);
        configurarSelectAll(txPlaca1);
        configurarSelectAll(txRNTC1);
        configurarSelectAll(txEspecie);
        configurarSelectAll(txMarca);
        configurarSelectAll(txNumeroFatura);
        configurarSelectAll(txQuantidade);
        configurarSelectAll(txNumeracao);
        configurarSelectAll(txPesoLiquido);
        configurarSelectAll(txPesoBruto);
        // Money fields are rewritten with two decimals on focus loss, and a negative amount
        // becomes zero.
        configurarCampoValor(txValor);
        configurarCampoValor(jFormattedTextField5);
        configurarCampoValor(jFormattedTextField3);
        configurarCampoValor(jFormattedTextField6);
        configurarCampoValor(jFormattedTextField8);
        configurarCampoValor(jFormattedTextField9);
        txSerie1.setOnAction(e -> txNumero1.requestFocus());
        txNumero1.setOnAction(e -> txDatahoraEmissao1.requestFocus());
        // Keeps txNumeroCopia equal to the note number once the user leaves the field.
        txNumero1.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado) {
                texto(txNumeroCopia, txNumero1.getText());
            }
        });
        // Leaving the contributor combo on index 2, "Não Contribuinte", while final consumer is "0
        // - Não" switches final consumer to "1 - Sim".
        txTipoContribuinte2.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado && indiceSelecionado(txTipoContribuinte2) == 2 && indiceSelecionado(txComsumidorFinal1) == 0) {
                selecionarIndice(txComsumidorFinal1, 1);
            }
        });
        configurarDatasDaNfe();
        // Free-text fields are simplified and cut to 60 characters on focus loss;
        // textoSimplesLimitado turns an empty result into "0".
        configurarCampoLimitadoAoPerderFoco(txNaturezaOp1, 60);
        configurarCampoLimitadoAoPerderFoco(txNomeDest, 60);
        configurarCampoLimitadoAoPerderFoco(txLogradouro2, 60);
        configurarCampoLimitadoAoPerderFoco(txNumero2, 60);
        configurarCampoLimitadoAoPerderFoco(txComp2, 60);
        configurarCampoLimitadoAoPerderFoco(txBairro2, 60);
        configurarCampoLimitadoAoPerderFoco(txEmail2, 60);
        // Document, registration and phone fields keep only their digits after focus loss.
        configurarSomenteNumerosAoPerderFoco(txCnpjCpfDest);
        // The destination IE has its own handler so that typing ISENTO marks the destination as
        // exempt.
        configurarInscricaoEstadualDestinatario();
        configurarSomenteNumerosAoPerderFoco(txIncMun2);
        configurarSomenteNumerosAoPerderFoco(txSuframa2);
        configurarSomenteNumerosAoPerderFoco(txTelefone2);
        configurarCepDestinatario();
        configurarValorPagamentoNfe();
        configurarSomenteNumerosAoPerderFoco(txCpfCnpjTransp);
        configurarSomenteNumerosAoPerderFoco(txIETransp);
        // The transporter name is first limited by Texto and then simplified by a second listener;
        // both fire on the same focus loss.
        Texto.limitarCampoAoPerderFoco(txRazaoSocialTransp, 60);
        configurarTextoSimplesAoPerderFoco(txRazaoSocialTransp);
        configurarTextoSimplesAoPerderFoco(txLogTransporte);
        configurarTextoSimplesAoPerderFoco(txEspecie);
        configurarTextoSimplesAoPerderFoco(txMarca);
        configurarTextoSimplesAoPerderFoco(txPlaca);
        configurarTextoSimplesAoPerderFoco(txRNTC);
        configurarTextoSimplesAoPerderFoco(txPlaca1);
        configurarTextoSimplesAoPerderFoco(txRNTC1);
        // The two information areas get select-on-focus, Tab blocking and a 2000-character limit.
        configurarAreaInformacoesNfe();
    }

    private void inicializarEventosBotoesSuperiores() {
        jButton22.setOnAction(e -> novaNfe());
        jButton31.setOnAction(e -> exportarSelecionadas());
        jButton23.setOnAction(e -> imprimirDanfe());
        jButton26.setOnAction(e -> abrirCertificadoDigital());
        jButton24.setOnAction(e -> enviarEmail());
        jButton34.setOnAction(e -> consultarStatusServico());
        jButton36.setOnAction(e -> inutilizarNumero());
        jButton35.setOnAction(e -> consultarNfe());
        jButton38.setOnAction(e -> duplicarNota());
        jButton37.setOnAction(e -> cartaCorrecao());
        jButton39.setOnAction(e -> imprimirEspelho());
        // The contingency toggle only rebuilds httpServico and reports the new state; later SEFAZ
        // calls read the toggle again.
        btContigencia.setOnAction(e -> alternarContigencia());
    }

    private void inicializarEventosTabelaServidor() {
        // Search reloads the list for the chosen dates, while typing in the key field only filters
        // the rows already loaded.
        jButton21.setOnAction(e -> carregarNotas());
        jToggleButton1.setOnAction(e -> selecionarTodosRegistrosVisiveis());
        jButton15.setOnAction(e -> exportarExcel());
        txServidorChaveAcessoNFe.textProperty().addListener((obs, antigo, texto) -> aplicarFiltroTabelaServidor(texto));
        configurarSelectAll(txServidorChaveAcessoNFe);
        txServidorChaveAcessoNFe.setOnAction(e -> tabelaServidor.requestFocus());
        // A single primary click toggles the row's check mark. A double click arrives as a click
        // with count 1 and then one with count 2, so the mark toggles twice and ends as it was
        // while the note opens in the form.
        tabelaServidor.setRowFactory(table -> {
            TableRow<NfeServidorLinha> linha = new TableRow<>();
            linha.setOnMouseClicked(event -> {
                if (!linha.isEmpty()
                        && event.getButton() == MouseButton.PRIMARY
                        && event.getClickCount() > 1) {
                    alternarSelecaoServidor(linha.getItem(), linha.getIndex());
                    abrirNotaEdicao(linha.getItem());
                    event.consume();
                } else if (!linha.isEmpty()
                        && event.getButton() == MouseButton.PRIMARY
                        && event.getClickCount() == 1) {
                    alternarSelecaoServidor(linha.getItem(), linha.getIndex());
                }
            });
            return linha;
        });
    }

    /**
     * The key filter is attached to whichever scene the list panel joins, so F1 and F3 work
     * throughout the window once it is shown.
     */
    private void inicializarAtalhosSwing() {
        painelcorpo1.sceneProperty().addListener((obs, cenaAntiga, cenaNova) -> {
            if (cenaNova != null) {
                cenaNova.addEventFilter(KeyEvent.KEY_PRESSED, this::executarAtalhoSwing);
            }
        });
    }

    private void executarAtalhoSwing(KeyEvent evento) {
        // Keys pressed with Alt, Ctrl or Meta are left to other handlers. F1 starts a new note and
        // F3 opens the advanced product search; both are consumed so the focused control does not
        // also act on them.
        if (evento.isAltDown() || evento.isControlDown() || evento.isMetaDown()) {
            return;
        }
        if (evento.getCode() == KeyCode.F1) {
            novaNfe();
            evento.consume();
        } else if (evento.getCode() == KeyCode.F3) {
            abrirPesquisaAvancadaProdutoNfe();
            evento.consume();
        }
    }

    private void abrirPesquisaAvancadaProdutoNfe() {
        // The search needs an owner stage; before the window exists it cannot be built and the
        // user is told so.
        PesquisaService pesquisa = pesquisaProdutoNfe();
        if (pesquisa == null) {
            Alerta.mostrarAlerta(owner(), "Atenção", "Janela da pesquisa de produto não foi inicializada.");
            return;
        }
        pesquisa.abrirPesquisaAvancada(texto(txProd3));
    }

    private void alternarSelecaoServidor(NfeServidorLinha nota, int indice) {
        if (nota == null) {
            return;
        }
        // Flips the model flag, selects the row and refreshes so the check box cell is repainted.
        nota.setSelecionado(!nota.isSelecionado());
        tabelaServidor.getSelectionModel().select(indice);
        tabelaServidor.refresh();
    }

    private void inicializarTabelaServidor() {
        // The style class is added once; the columns are then rebuilt in code, replacing any from
        // FXML.
        ignorarResponsivoTabela(tabelaServidor);
        tabelaServidor.getColumns().clear();
        TableColumn<NfeServidorLinha, Boolean> colSelecionado = colunaSelecionado();
        // Property names are resolved by PropertyValueFactory through accessors of
        // NfeServidorLinha, so a renamed accessor leaves its column blank without a compile error.
        TableColumn<NfeServidorLinha, String> colSerie = colunaTexto("Série", "serie", 50.0, 50.0);
        TableColumn<NfeServidorLinha, String> colNumero = colunaTexto("Número", "numero", 100.0, 140.0);
        TableColumn<NfeServidorLinha, LocalDateTime> colSalvo = colunaDataHora("Última edição", "salvo", 120.0, 140.0);
        TableColumn<NfeServidorLinha, LocalDateTime> colAutorizacao = colunaDataHora("Data Autorização", "datahoraAutorizado", 120.0, 140.0);
        TableColumn<NfeServidorLinha, String> colNatureza = colunaTexto("Natureza da Operação", "natureza", 220.0, 260.0);
        TableColumn<NfeServidorLinha, String> colTipo = colunaTexto("Tipo", "tipo", 120.0, 140.0);
        TableColumn<NfeServidorLinha, String> colSituacao = colunaTexto("Situação", "situacao", 140.0, 180.0);
        TableColumn<NfeServidorLinha, Boolean> colDanfe = colunaBoolean("DANFE Impresso", "danfeImpresso", 120.0);
        TableColumn<NfeServidorLinha, Boolean> colEmail = colunaBoolean("E-mail enviado", "emailEnviado", 120.0);
        TableColumn<NfeServidorLinha, String> colDestinatario = colunaTexto("Destinatário", "destinatario", 190.0, 260.0);
        TableColumn<NfeServidorLinha, String> colCnpj = colunaCpfCnpj("Dest. CNPJ/CPF", "cnpj", 120.0, 140.0);
        TableColumn<NfeServidorLinha, Integer> colIdNfe = colunaTexto("id_nfe", "idNfe", 0.0, 0.0);
        TableColumn<NfeServidorLinha, BigDecimal> colValorNota = colunaDinheiro("Valor da Nota", "valorNota", 150.0, 150.0);

        tabelaServidor.getColumns().setAll(
                colSelecionado,
                colSerie,
                colNumero,
                colSalvo,
                colAutorizacao,
                colNatureza,
                colTipo,
                colSituacao,
                colDanfe,
                colEmail,
                colDestinatario,
                colCnpj,
                colIdNfe,
                colValorNota);
        // id_nfe stays among the columns but is hidden and zero-width.
        ocultar(colIdNfe);
        tabelaServidor.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        // Filter first, then sort: the SortedList follows the table's comparator, so header clicks
        // order the filtered view while notasServidor keeps load order.
        notasServidorFiltradas = new FilteredList<>(notasServidor, nota -> true);
        SortedList<NfeServidorLinha> ordenado = new SortedList<>(notasServidorFiltradas);
        ordenado.comparatorProperty().bind(tabelaServidor.comparatorProperty());
        tabelaServidor.setItems(ordenado);
    }

    private void ignorarResponsivoTabela(TableView<?> tabela) {
        if (tabela != null && !tabela.getStyleClass().contains("alra-rem-ignorar")) {
            tabela.getStyleClass().add("alra-rem-ignorar");
        }
    }

    /**
     * A redraw is scheduled now and again each time the table joins a scene.
     */
    private void ajustarTabelaServidorAoExibir() {
        tabelaServidor.sceneProperty().addListener((obs, cenaAntiga, cenaNova) -> {
            if (cenaNova != null) {
                agendarRedesenhoTabelaServidor();
            }
        });
        agendarRedesenhoTabelaServidor();
    }

    private void agendarRedesenhoTabelaServidor() {
        // Two nested runLater calls push the redraw behind the next pulse, so the table's CSS and
        // layout have been applied before it is forced.
        Platform.runLater(() -> Platform.runLater(this::redesenharTabelaServidor));
    }

    private void redesenharTabelaServidor() {
        if (tabelaServidor == null) {
            return;
        }
        // Applies CSS, lays out and refreshes the cells so column widths and the placeholder
        // render with the final size.
        tabelaServidor.applyCss();
        tabelaServidor.layout();
        tabelaServidor.refresh();
    }

    private void inicializarTabelaProduto() {
        tabelaProduto.getColumns().clear();
        // Product columns read ProdutoList getters through wrappers, so a null value or a throwing
        // getter shows as blank instead of breaking the row.
        tabelaProduto.getColumns().setAll(
                colunaProdutoItem(),
                colunaProdutoTexto("Código barras", ProdutoList::getEan, 130),
                colunaProdutoTexto("Código Produto", ProdutoList::getCodItem, 130),
                colunaProdutoTexto("Descrição", ProdutoList::getProduto, 260),
                colunaProdutoTexto("Unid Com", ProdutoList::getUniComercial, 80),
                colunaProdutoDecimalAte3("Quantidade", ProdutoList::getQuantidade, 90),
                colunaProdutoDinheiro("Valor Unitário", ProdutoList::getValorComercial, 110),
                colunaProdutoDinheiro("Valor Total", ProdutoList::getValorTotalBruto, 100),
                colunaProdutoTexto("CFOP", ProdutoList::getCFOP, 80),
                colunaProdutoTexto("NCM", ProdutoList::getNCM, 90),
                colunaProdutoTexto("CEST", ProdutoList::getCEST, 90),
                colunaProdutoTexto("CST", ProdutoList::getCstIcms, 80),
                colunaProdutoDinheiro("BC ICMS", ProdutoList::getBcICMS, 90),
                colunaProdutoPercentual("ICMS ALIQ", ProdutoList::getIcmsAliq, 90),
                colunaProdutoDinheiro("Valor ICMS", ProdutoList::getICMSValor, 90),
                colunaProdutoDinheiro("BC ICMSST", ProdutoList::getBcICMSST, 90),
                colunaProdutoPercentual("ICMS ALIQ ST", ProdutoList::getIcmsAliqST, 100),
                colunaProdutoDinheiro("Valor ICMS ST", ProdutoList::getICMSValorST, 110),
                colunaProdutoTexto("Grupo PIS", ProdutoList::getCstPis, 100),
                colunaProdutoDinheiro("BC PIS", ProdutoList::getPisBc, 90),
                colunaProdutoPercentual("PIS ALIQ", ProdutoList::getPisPorcentagem, 90),
                colunaProdutoDinheiro("Valor PIS", ProdutoList::getPisValor, 90),
                colunaProdutoTexto("Grupo COFINS", ProdutoList::getCstCofins, 110),
                colunaProdutoDinheiro("BC COFINS", ProdutoList::getCofinsBC, 100),
                colunaProdutoPercentual("COFINS ALIQ", ProdutoList::getCofinsPorcentagem, 100),
                colunaProdutoDinheiro("Valor COFINS", ProdutoList::getCofinsValor, 100),
                colunaProdutoDinheiro("Desconto", ProdutoList::getDesc, 90),
                colunaProdutoDinheiro("Outras Desp", ProdutoList::getOutrasDesp, 100),
                colunaProdutoDinheiro("Seguro", ProdutoList::getSeguro, 90),
                colunaProdutoDinheiro("Frete", ProdutoList::getFrete, 90),
                colunaProdutoTexto("Grupo IPI", ProdutoList::getCstIpi, 90),
                colunaProdutoDinheiro("BC IPI", ProdutoList::getIPIBC, 90),
                colunaProdutoPercentual("IPI ALIQ", ProdutoList::getIPIPorcentagem, 90),
                colunaProdutoDinheiro("Valor IPI", ProdutoList::getIPIValor, 90)
        );
        tabelaProduto.setItems(relacaoProduto);
        tabelaProduto.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        // The context menu is replaced by null while the form is locked; see
        // aplicarMenusTabelaEdicao.
        tabelaProduto.setContextMenu(menuProduto());
        tabelaProduto.setRowFactory(table -> {
            TableRow<ProdutoList> linha = new TableRow<>();
            // A right press selects the row under the pointer so the context menu acts on that
            // row; a primary double click opens it for editing.
            linha.setOnMousePressed(event -> {
                if (!linha.isEmpty() && event.getButton() == MouseButton.SECONDARY) {
                    tabelaProduto.getSelectionModel().select(linha.getIndex());
                }
            });
            linha.setOnMouseClicked(event -> {
                if (!linha.isEmpty() && event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
                    tabelaProduto.getSelectionModel().select(linha.getIndex());
                    editarProdutoSelecionado();
                }
            });
            return linha;
        });
    }

    /**
     * Columns of these tables come from FXML; inicializarTabelaLista binds them to the row lists
     * by position before menus and Delete keys are added.
     */
    private void inicializarTabelasAuxiliares() {
        inicializarTabelaLista(tabelaNotaRef, relacaoNotaRef);
        inicializarTabelaLista(tabelaEvento, relacaoEvento);
        inicializarTabelaLista(tabelaPagamento, relacaoPagamento);
        inicializarTabelaLista(tabelaPg, relacaoDuplicata);
        inicializarTabelaLista(tabelaReboque, relacaoReboque);
        inicializarTabelaLista(tabelaVolume, relacaoVolume);
        configurarTabelaNotaRef();
        configurarTabelaPagamento();
        configurarTabelaDuplicata();
        configurarTabelaReboque();
        configurarTabelaVolume();
    }

    private void configurarTabelaNotaRef() {
        if (tabelaNotaRef == null) {
            return;
        }

        // Context menu and Delete key remove a reference note; the right press selects the row
        // first so the action hits the row clicked.
        tabelaNotaRef.setContextMenu(menuNotaRef());

        tabelaNotaRef.setRowFactory(table -> {
            TableRow<List<String>> linha = new TableRow<>();

            linha.setOnMousePressed(event -> {
                if (!linha.isEmpty() && event.getButton() == javafx.scene.input.MouseButton.SECONDARY) {
                    tabelaNotaRef.getSelectionModel().select(linha.getIndex());
                }
            });

            return linha;
        });

        tabelaNotaRef.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.DELETE) {
                deletarNotaRefSelecionada();
            }
        });
    }

    private void configurarTabelaPagamento() {
        if (tabelaPagamento == null) {
            return;
        }

        // Same pattern for payments; deleting recalculates the payment summary.
        tabelaPagamento.setContextMenu(menuPagamento());

        tabelaPagamento.setRowFactory(table -> {
            TableRow<List<String>> linha = new TableRow<>();

            linha.setOnMousePressed(event -> {
                if (!linha.isEmpty() && event.getButton() == javafx.scene.input.MouseButton.SECONDARY) {
                    tabelaPagamento.getSelectionModel().select(linha.getIndex());
                }
            });

            return linha;
        });

        tabelaPagamento.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.DELETE) {
                deletarPagamentoSelecionado();
            }
        });
    }

    private void configurarTabelaDuplicata() {
        if (tabelaPg == null) {
            return;
        }

        // Same pattern for installments; deleting renumbers the rest.
        tabelaPg.setContextMenu(menuDuplicata());

        tabelaPg.setRowFactory(table -> {
            TableRow<List<String>> linha = new TableRow<>();

            linha.setOnMousePressed(event -> {
                if (!linha.isEmpty() && event.getButton() == javafx.scene.input.MouseButton.SECONDARY) {
                    tabelaPg.getSelectionModel().select(linha.getIndex());
                }
            });

            return linha;
        });

        tabelaPg.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.DELETE) {
                deletarDuplicataSelecionada();
            }
        });
    }

    private void configurarTabelaReboque() {
        if (tabelaReboque == null) {
            return;
        }

        // Same pattern for trailers; deleting renumbers the rest.
        tabelaReboque.setContextMenu(menuReboque());

        tabelaReboque.setRowFactory(table -> {
            TableRow<List<String>> linha = new TableRow<>();

            linha.setOnMousePressed(event -> {
                if (!linha.isEmpty() && event.getButton() == javafx.scene.input.MouseButton.SECONDARY) {
                    tabelaReboque.getSelectionModel().select(linha.getIndex());
                }
            });

            return linha;
        });

        tabelaReboque.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.DELETE) {
                deletarReboqueSelecionado();
            }
        });
    }

    private void configurarTabelaVolume() {
        if (tabelaVolume == null) {
            return;
        }

        // Volumes get a context menu with seal details and deletion; no Delete key handler is
        // attached to this table.
        tabelaVolume.setContextMenu(menuVolume());

        tabelaVolume.setRowFactory(table -> {
            TableRow<List<String>> linha = new TableRow<>();

            linha.setOnMousePressed(event -> {
                if (!linha.isEmpty() && event.getButton() == javafx.scene.input.MouseButton.SECONDARY) {
                    tabelaVolume.getSelectionModel().select(linha.getIndex());
                }
            });

            return linha;
        });
    }

    private void inicializarTabelaLista(TableView<List<String>> tabela, ObservableList<List<String>> itens) {
        if (tabela == null) {
            return;
        }
        // Column i shows element i of each row list. The cast assumes every FXML column holds
        // String values, and short rows show blanks.
        for (int i = 0; i < tabela.getColumns().size(); i++) {
            int indice = i;
            @SuppressWarnings("unchecked")
            TableColumn<List<String>, String> coluna = (TableColumn<List<String>, String>) tabela.getColumns().get(i);
            coluna.setCellValueFactory(cell -> new ReadOnlyStringWrapper(valorLinha(cell.getValue(), indice)));
        }
        tabela.setItems(itens);
        tabela.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
    }

    private TableColumn<ProdutoList, Integer> colunaProdutoItem() {
        TableColumn<ProdutoList, Integer> coluna = new TableColumn<>("Item");
        // The number is the row's position plus one, looked up with indexOf each time the cell
        // value is built; the third product shows 3, and after a deletion the refresh renumbers
        // the rest.
        coluna.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(tabelaProduto.getItems().indexOf(cell.getValue()) + 1));
        largura(coluna, 70, Double.MAX_VALUE);
        return coluna;
    }

    private TableColumn<ProdutoList, String> colunaProdutoTexto(String titulo, Function<ProdutoList, String> getter, double pref) {
        TableColumn<ProdutoList, String> coluna = new TableColumn<>(titulo);
        coluna.setCellValueFactory(cell -> new ReadOnlyStringWrapper(valorTextoProduto(cell.getValue(), getter)));
        largura(coluna, pref, Double.MAX_VALUE);
        return coluna;
    }

    /**
     * Numeric columns keep BigDecimal values so sorting is numeric, and FormatGeral supplies the
     * cell text.
     */
    private TableColumn<ProdutoList, BigDecimal> colunaProdutoDinheiro(String titulo, Function<ProdutoList, BigDecimal> getter, double pref) {
        TableColumn<ProdutoList, BigDecimal> coluna = colunaProdutoDecimal(titulo, getter, pref);
        FormatGeral.formatoColDinheiro(coluna);
        return coluna;
    }

    private TableColumn<ProdutoList, BigDecimal> colunaProdutoDecimalAte3(String titulo, Function<ProdutoList, BigDecimal> getter, double pref) {
        TableColumn<ProdutoList, BigDecimal> coluna = colunaProdutoDecimal(titulo, getter, pref);
        FormatGeral.formatoColDecimalAte3(coluna);
        return coluna;
    }

    private TableColumn<ProdutoList, BigDecimal> colunaProdutoDecimal(String titulo, Function<ProdutoList, BigDecimal> getter, double pref) {
        TableColumn<ProdutoList, BigDecimal> coluna = new TableColumn<>(titulo);
        coluna.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(valorDecimalProduto(cell.getValue(), getter)));
        largura(coluna, pref, Double.MAX_VALUE);
        return coluna;
    }

    /**
     * Rates are shown as text with up to three decimals and a percent sign; a null rate shows
     * empty.
     */
    private TableColumn<ProdutoList, String> colunaProdutoPercentual(String titulo, Function<ProdutoList, BigDecimal> getter, double pref) {
        TableColumn<ProdutoList, String> coluna = new TableColumn<>(titulo);
        coluna.setCellValueFactory(cell -> new ReadOnlyStringWrapper(percentualProduto(cell.getValue(), getter)));
        largura(coluna, pref, Double.MAX_VALUE);
        return coluna;
    }

    /**
     * A new menu on each call, so aplicarMenusTabelaEdicao can attach a fresh one when the form
     * unlocks.
     */
    private ContextMenu menuProduto() {
        MenuItem deletar = new MenuItem("Deletar");
        deletar.setOnAction(e -> deletarProdutoSelecionado());

        MenuItem deletarTudo = new MenuItem("Deletar tudo");
        deletarTudo.setOnAction(e -> deletarTodosProdutos());

        MenuItem editar = new MenuItem("Editar");
        editar.setOnAction(e -> editarProdutoSelecionado());

        return new ContextMenu(deletar, deletarTudo, editar);
    }

    private TableColumn<NfeServidorLinha, Boolean> colunaSelecionado() {
        TableColumn<NfeServidorLinha, Boolean> coluna = new TableColumn<>("");
        // Bound to the row's selection property, so the box follows toggles made through the
        // model.
        coluna.setCellValueFactory(cell -> cell.getValue().selecionadoProperty());
        coluna.setCellFactory(tc -> celulaCheckBox());
        largura(coluna, 30, 30);
        coluna.setMinWidth(20);
        return coluna;
    }

    private <T> TableColumn<NfeServidorLinha, T> colunaTexto(String titulo, String propriedade, double pref, double max) {
        TableColumn<NfeServidorLinha, T> coluna = new TableColumn<>(titulo);
        coluna.setCellValueFactory(new PropertyValueFactory<>(propriedade));
        largura(coluna, pref, max);
        return coluna;
    }

    /**
     * Typed wrapper over colunaTexto that adds the date-time cell format; the money and CPF/CNPJ
     * wrappers below work the same way.
     */
    private TableColumn<NfeServidorLinha, java.time.LocalDateTime> colunaDataHora(String titulo, String propriedade, double pref, double max) {
        TableColumn<NfeServidorLinha, java.time.LocalDateTime> coluna = colunaTexto(titulo, propriedade, pref, max);
        FormatGeral.formatoColLocalDateTime(coluna);
        return coluna;
    }

    private TableColumn<NfeServidorLinha, BigDecimal> colunaDinheiro(String titulo, String propriedade, double pref, double max) {
        TableColumn<NfeServidorLinha, BigDecimal> coluna = colunaTexto(titulo, propriedade, pref, max);
        FormatGeral.formatoColDinheiro(coluna);
        return coluna;
    }

    private TableColumn<NfeServidorLinha, String> colunaCpfCnpj(String titulo, String propriedade, double pref, double max) {
        TableColumn<NfeServidorLinha, String> coluna = colunaTexto(titulo, propriedade, pref, max);
        FormatGeral.formatoColCpfCnpj(coluna);
        return coluna;
    }

    private TableColumn<NfeServidorLinha, Boolean> colunaBoolean(String titulo, String propriedade, double largura) {
        TableColumn<NfeServidorLinha, Boolean> coluna = new TableColumn<>(titulo);
        // Booleans are fetched by property name through valorBoolean; only danfeImpresso and
        // emailEnviado are known, and any other name shows unchecked.
        coluna.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(valorBoolean(cell.getValue(), propriedade)));
        coluna.setCellFactory(tc -> celulaCheckBox());
        largura(coluna, largura, largura);
        return coluna;
    }

    private boolean valorBoolean(NfeServidorLinha linha, String propriedade) {
        if ("danfeImpresso".equals(propriedade)) {
            return linha.isDanfeImpresso();
        }
        if ("emailEnviado".equals(propriedade)) {
            return linha.isEmailEnviado();
        }
        return false;
    }

    private javafx.scene.control.TableCell<NfeServidorLinha, Boolean> celulaCheckBox() {
        return new javafx.scene.control.TableCell<NfeServidorLinha, Boolean>() {
            // Display-only check box: mouse-transparent and out of focus traversal, so clicks fall
            // through to the row handler that toggles selection.
            private final CheckBox checkBox = new CheckBox();

            {
                checkBox.setMouseTransparent(true);
                checkBox.setFocusTraversable(false);
                setStyle("-fx-alignment: CENTER;");
            }

            // Empty rows show nothing; filled rows show the box checked only for Boolean.TRUE, so
            // null shows unchecked.
            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setGraphic(null);
                    setText(null);
                } else {
                    checkBox.setSelected(Boolean.TRUE.equals(item));
                    setGraphic(checkBox);
                    setText(null);
                }
            }
        };
    }

    private void largura(TableColumn<?, ?> coluna, double pref, double max) {
        // Columns with a positive preferred width can shrink to 10 pixels; a preferred width of 0,
        // as for the hidden id column, allows 0.
        coluna.setMinWidth(pref > 0 ? 10 : 0);
        coluna.setPrefWidth(pref);
        coluna.setMaxWidth(max);
    }

    private void ocultar(TableColumn<?, ?> coluna) {
        coluna.setVisible(false);
        coluna.setMinWidth(0);
        coluna.setPrefWidth(0);
        coluna.setMaxWidth(0);
    }

    private void setarServidor() {
        // Default search range runs from two months before today up to today, and the key filter
        // starts empty.
        LocalDate hoje = LocalDate.now();
        dataFiltro2.setValue(hoje);
        dataFiltro1.setValue(hoje.minusMonths(2));
        txServidorChaveAcessoNFe.clear();
    }

    private void carregarNotas() {
        // Reschedules itself on the FX thread when called from elsewhere, because it reads
        // controls and changes the table.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::carregarNotas);
            return;
        }

        debugNFe("carregarNotas inicio assincrono");
        LocalDate dataInicial = dataFiltro1.getValue();
        LocalDate dataFinal = dataFiltro2.getValue();
        debugNFe("carregarNotas periodo " + dataInicial + " ate " + dataFinal);

        // Both dates are required and the first may not follow the second; either failure warns
        // and starts no load.
        if (dataInicial == null || dataFinal == null) {
            Alerta.mostrarAlerta(owner(), "Período inválido", "Informe a data inicial e final para pesquisar.");
            return;
        }

        if (dataInicial.isAfter(dataFinal)) {
            Alerta.mostrarAlerta(owner(), "Período inválido", "A data inicial não pode ser maior que a data final.");
            return;
        }

        // Each load gets a version number so results of superseded loads are ignored
        int versao = ++versaoCarregamentoNotas;
        // Cancels a load still running; its handlers would ignore the stale version anyway.
        if (tarefaCarregarNotas != null && tarefaCarregarNotas.isRunning()) {
            tarefaCarregarNotas.cancel();
        }
        // Clearing the toggle and the filter text resets the filtered view before the new rows
        // arrive.
        jToggleButton1.setSelected(false);
        txServidorChaveAcessoNFe.clear();
        alterarEstadoCarregamentoNotas(true);

        Task<List<NfeServidorLinha>> tarefa = new Task<List<NfeServidorLinha>>() {
            @Override
            protected List<NfeServidorLinha> call() throws Exception {
                debugNFe("carregarNotas antes dao.listar em segundo plano");
                // The DAO query runs on the worker thread; the result is read later in handlers
                // that JavaFX runs on the FX thread.
                return nfeServidorDao.listar(dataInicial, dataFinal);
            }
        };
        tarefaCarregarNotas = tarefa;

        tarefa.setOnSucceeded(evento -> {
            // A newer search owns the controls and the list, so this result is dropped.
            if (versao != versaoCarregamentoNotas) {
                return;
            }

            // setAll replaces the rows in one change, and the filtered and sorted views follow it.
            notasServidor.setAll(tarefa.getValue());
            alterarEstadoCarregamentoNotas(false);
            agendarRedesenhoTabelaServidor();
            debugNFe("carregarNotas concluido total=" + notasServidor.size());
        });

        tarefa.setOnFailed(evento -> {
            if (versao != versaoCarregamentoNotas) {
                return;
            }

            alterarEstadoCarregamentoNotas(false);
            Throwable erro = tarefa.getException();
            // Uses the exception's message when there is one, otherwise a generic text.
            String mensagem = erro == null || erro.getMessage() == null
                    ? "Não foi possível consultar as NF-e."
                    : erro.getMessage();
            debugNFe("erro carregarNotas: " + (erro == null ? "desconhecido" : erro.getClass().getName())
                    + " - " + mensagem);
            if (erro != null) {
                erro.printStackTrace();
            }
            Alerta.mostrarAlerta(owner(), "Erro ao carregar notas", mensagem);
        });

        tarefa.setOnCancelled(evento -> {
            // Only the current load restores the controls on cancel; a load cancelled by a newer
            // one leaves the loading state to the newer task.
            if (versao == versaoCarregamentoNotas) {
                alterarEstadoCarregamentoNotas(false);
            }
        });

        // Daemon thread, so an unfinished query does not keep the application running; its name
        // carries the version number.
        Thread thread = new Thread(tarefa, "nfe-carregar-notas-" + versao);
        thread.setDaemon(true);
        thread.start();
    }

    private void prepararIndicadoresCarregamentoNotas() {
        // The spinner with its label is kept for loading and the no-results label is shown at
        // first.
        ProgressIndicator indicador = new ProgressIndicator();
        indicador.setMaxSize(42, 42);
        Label mensagem = new Label("Carregando NF-e...");
        mensagem.getStyleClass().add("letra-secundaria-h2");
        VBox carregando = new VBox(10, indicador, mensagem);
        carregando.setAlignment(Pos.CENTER);
        placeholderCarregandoNotas = carregando;

        Label semNotas = new Label("Nenhuma NF-e encontrada no período.");
        semNotas.getStyleClass().add("letra-secundaria-h2");
        placeholderSemNotas = semNotas;
        tabelaServidor.setPlaceholder(placeholderSemNotas);
    }

    private void alterarEstadoCarregamentoNotas(boolean carregando) {
        // While loading, search and date controls are disabled and the table shows the spinner.
        jButton21.setDisable(carregando);
        jButton21.setText(carregando ? "Carregando..." : "Pesquisar");
        dataFiltro1.setDisable(carregando);
        dataFiltro2.setDisable(carregando);
        tabelaServidor.setPlaceholder(carregando ? placeholderCarregandoNotas : placeholderSemNotas);
    }

    private void aplicarFiltroTabelaServidor(String filtro) {
        if (notasServidorFiltradas == null) {
            return;
        }

        // The filter text is trimmed, upper-cased with the root locale and split on whitespace;
        // empty text shows every row.
        String texto = filtro == null ? "" : filtro.trim().toUpperCase(Locale.ROOT);
        if (texto.isEmpty()) {
            notasServidorFiltradas.setPredicate(nota -> true);
            return;
        }

        String[] termos = texto.split("\\s+");
        // Every term must appear in nota.textoFiltro() in the order typed, and the comparison is
        // case-sensitive against that text.
        notasServidorFiltradas.setPredicate(nota -> contemTermosNaOrdem(nota.textoFiltro(), termos));
    }

    private boolean contemTermosNaOrdem(String texto, String[] termos) {
        // Each term is searched after the end of the previous match. For "ABC DEF GHI", the terms
        // ABC and GHI find 0 and then 8, giving true; DEF and ABC find 4 but no ABC after 7,
        // giving false.
        int indice = 0;
        for (String termo : termos) {
            int encontrado = texto.indexOf(termo, indice);
            if (encontrado < 0) {
                return false;
            }
            indice = encontrado + termo.length();
        }
        return true;
    }

    private void selecionarTodosRegistrosVisiveis() {
        // Applies to the table's items, which are the filtered rows, so rows hidden by the filter
        // keep their mark.
        boolean selecionado = jToggleButton1.isSelected();
        for (NfeServidorLinha nota : tabelaServidor.getItems()) {
            nota.setSelecionado(selecionado);
        }
        tabelaServidor.refresh();
    }

    private List<NfeServidorLinha> notasSelecionadas() {
        // Reads the full list, so a checked row hidden by the filter is still included.
        return notasServidor.stream()
                .filter(NfeServidorLinha::isSelecionado)
                .collect(Collectors.toList());
    }

    private void novaNfe() {
        // The form is prepared before the issuer check, so a failure still leaves it reset; a
        // missing issuer field sends the user back to the list.
        exibirPainelEdicao();
        prepararNovaNfe();
        if (!verificarRequisitoEmitente()) {
            exibirPainelServidor(false);
        }
    }

    private void abrirNotaEdicao(NfeServidorLinha nota) {
        // Same as a new note, then the saved note is loaded on top of the prepared form.
        if (nota == null) {
            return;
        }

        exibirPainelEdicao();
        prepararNovaNfe();
        if (!verificarRequisitoEmitente()) {
            exibirPainelServidor(false);
            return;
        }

        // false loads the saved note as itself, keeping its id, status, key and XML.
        carregarNotaEdicao(nota.getIdNfe(), false);
    }

    private void gerenciarNotas() {
        // Returning to the list always reloads it.
        exibirPainelServidor(true);
    }

    private void salvarNfeEdicao() {
        // State "0" (new): validate, reject a used series and number, save asking the DAO for a
        // next number, then move to "1" and lock the form.
        if ("0".equals(status)) {
            if (verificarRequisito() && verificarDuplicidadeSerialNum()) {
                if (salvarDadosServidor(true)) {
                    status = "1";
                    setarBotoesEdicao();
                }
            }
            return;
        }

        // States "1" and "3" act as Edit: the form unlocks in state "-1" with the key cleared,
        // while series and number stay locked and the later save passes false for proximoNumero.
        if ("1".equals(status) || "3".equals(status)) {
            status = "-1";
            jButton9.setText("Salvar");
            texto(txStatus, "Em edição");
            texto(txChave, "");
            habilitarTelaEdicao(true);
            habilitar(txSerie1, false);
            habilitar(txNumero1, false);
            setarTxTipo();
            return;
        }

        // State "-1": validate and save without a new number, then lock the form as pending send.
        if ("-1".equals(status) && verificarRequisito()) {
            if (salvarDadosServidor(false)) {
                status = "1";
                texto(txStatus, "Pendente de envio");
                jButton9.setText("Editar");
                habilitarTelaEdicao(false);
            }
        }
    }

    private boolean verificarRequisitoEmitente() {
        // obterDadosEmitente returns null when issuer data cannot be read, which blocks the note.
        ListDadosEmitente dadosEmitente = obterDadosEmitente();
        if (dadosEmitente == null) {
            return false;
        }

        StringBuilder mensagem = new StringBuilder();
        validarObrigatorio(mensagem, dadosEmitente.getCnpj(), "CNPJ/CPF", 10);
        validarObrigatorio(mensagem, dadosEmitente.getRazaoSocial(), "RazaoSocial", 1);
        validarObrigatorio(mensagem, dadosEmitente.getLogadouro(), "Logradouro", 1);
        validarObrigatorio(mensagem, dadosEmitente.getNumero(), "numero", 1);
        validarObrigatorio(mensagem, dadosEmitente.getBairro(), "Bairro", 1);
        validarObrigatorio(mensagem, dadosEmitente.getMunicipio(), "Municipio", 1);
        validarObrigatorio(mensagem, dadosEmitente.getUf(), "UF", 1);

        // Each missing field adds at least five characters, so any failure makes the buffer longer
        // than 2.
        if (mensagem.length() > 2) {
            Alerta.mostrarAlerta(
                    owner(),
                    "Campos obrigatórios do emitente não foi preenchido",
                    "Acesse o menu Administrativo/Dados da empresa e preencha os campos\n" + mensagem
            );
            return false;
        }
        return true;
    }

    private void validarObrigatorio(StringBuilder mensagem, String valor, String campo, int tamanhoMinimo) {
        // Null or shorter than the minimum counts as missing; the CNPJ/CPF needs 10 characters and
        // the others one.
        if (valor == null || valor.length() < tamanhoMinimo) {
            mensagem.append(" \"").append(campo).append("\";");
        }
    }

    private boolean verificarDuplicidadeSerialNum() {
        try {
            // Series and number come from the form with non-digits removed; on a duplicate the
            // header tab opens with the number field focused.
            if (!nfeServidorDao.existeSerieNumero(inteiro(txSerie1), inteiro(txNumero1))) {
                return true;
            }
            Alerta.mostrarAlerta(owner(), "Duplicidade de registro", "Altere o campo \"número\"");
            selecionarAba(painelcorpo2, 0);
            focar(txNumero1);
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao verificar duplicidade", e.getMessage());
        }
        return false;
    }

    private boolean verificarRequisito() {
        // Checks run in order and stop at the first failure, each opening the main tab, and where
        // given the inner tab, that holds the field. Name, street and district need at least two
        // characters after trimming.
        if (texto(txNomeDest).length() < 2) {
            return erroValidacao("O Campo \"Razão social/Nome\" não foi preenchido", 1, null, txNomeDest);
        }
        if (texto(txLogradouro2).length() < 2) {
            return erroValidacao("O Campo \"Logradouro\" não foi preenchido", 1, null, txLogradouro2);
        }
        if (texto(txBairro2).length() < 2) {
            return erroValidacao("O Campo \"Bairro\" não foi preenchido", 1, null, txBairro2);
        }
        // An IE is required only for "Contribuinte ICMS" (index 0), and the transporter's IE only
        // while its exemption box is unchecked.
        if (indiceSelecionado(txTipoContribuinte2) == 0 && texto(txInsEst2).length() < 2) {
            return erroValidacao("O Campo \"Inscrição Estadual\" não foi preenchido", 1, null, txInsEst2);
        }
        if (!cIsentoICMSTransp.isSelected() && texto(txIETransp).length() < 2) {
            return erroValidacao("O Campo \"Inscrição Estadual\" não foi preenchido", 4, null, txIETransp);
        }
        if (linhas(tabelaProduto) == 0) {
            return erroValidacao("Nenhum produto foi add na nota fiscal", 2, null, null);
        }
        // With payments listed, payments minus change must equal the note total. Total 100,00 with
        // payments 120,00 gives change 20,00 and a net 100,00, which passes; payments 80,00 give
        // change 0 and a net 80,00, which fails with a difference of 20,00.
        if (linhas(tabelaPagamento) != 0) {
            BigDecimal totalNota = decimal(qNota);
            BigDecimal totalPagamentos = somarColuna(relacaoPagamento, 1);
            BigDecimal troco = calcularTroco(totalNota, totalPagamentos);
            BigDecimal pagamentoLiquido = totalPagamentos.subtract(troco);
            // The payment and change fields are refreshed as a side effect of validation.
            textoValor(qPagamento, totalPagamentos);
            textoValor(qTroco, troco);

            if (totalNota.compareTo(pagamentoLiquido) != 0) {
                String mensagem = "Divergência na Forma de Pagamento.\n"
                        + "Total da nota: " + FormatGeral.formatoDinheiro(totalNota) + "\n"
                        + "Pagamentos adicionados: " + FormatGeral.formatoDinheiro(totalPagamentos) + "\n"
                        + "Diferença: " + FormatGeral.formatoDinheiro(totalNota.subtract(pagamentoLiquido).abs());
                return erroValidacao(mensagem, 3, null, jFormattedTextField5);
            }
        }
        // With ICMS retention on transport, base, rate and service value must each have at least
        // two characters.
        if (jCheckBox1.isSelected()) {
            if (texto(jFormattedTextField3).length() < 2) {
                return erroValidacao("O Campo \"Base de calculo\" não foi preenchido", 4, jTabbedPane3, jFormattedTextField3);
            }
            if (texto(jFormattedTextField6).length() < 2) {
                return erroValidacao("O Campo \"Base de calculo\" não foi preenchido", 4, jTabbedPane3, jFormattedTextField6);
            }
            if (texto(jFormattedTextField8).length() < 2) {
                return erroValidacao("O Campo \"Base de calculo\" não foi preenchido", 4, jTabbedPane3, jFormattedTextField8);
            }
        }
        // With transport information on, the field of the chosen mode is required and its inner
        // tab 2 is opened.
        if (jCheckBox2.isSelected()) {
            if (radio1.isSelected() && texto(txPlaca).length() < 2) {
                return erroValidacao("O Campo \"Placa\" não foi preenchido", 4, jTabbedPane3, 2, txPlaca);
            }
            if (radio2.isSelected() && texto(txBalsa).length() < 2) {
                return erroValidacao("O Campo \"Identificação da balsa\" não foi preenchido", 4, jTabbedPane3, 2, txBalsa);
            }
            if (radio3.isSelected() && texto(txVagao).length() < 2) {
                return erroValidacao("O Campo \"Identificação do vagão\" não foi preenchido", 4, jTabbedPane3, 2, txVagao);
            }
        }
        // Purpose index 3, "4 - Devolução de mercadoria", requires at least one referenced note.
        if (indiceSelecionado(txFinalidadeEmissao1) == 3 && linhas(tabelaNotaRef) == 0) {
            return erroValidacao("Deve ser preenchida a nota referenciada", 0, null, jButton7);
        }
        // The installment amounts in column 2 must add up exactly to the total shown in
        // txValorTotalNota2.
        if (linhas(tabelaPg) != 0) {
            BigDecimal valorParcelas = BigDecimal.ZERO;
            for (int i = 0; i < linhas(tabelaPg); i++) {
                valorParcelas = valorParcelas.add(decimal(valorTabela(tabelaPg, i, 2)));
            }
            if (decimal(txValorTotalNota2).compareTo(valorParcelas) != 0) {
                return erroValidacao("Valor das parcelas Duplicatas diferente \"VALOR TOTAL DA NOTA\"", 6, null, null);
            }
        }

        return true;
    }

    private boolean erroValidacao(String mensagem, int abaPrincipal, TabPane abaInterna, Node foco) {
        // Defaults the inner tab to index 1.
        return erroValidacao(mensagem, abaPrincipal, abaInterna, 1, foco);
    }

    private boolean erroValidacao(String mensagem, int abaPrincipal, TabPane abaInterna, int indiceAbaInterna, Node foco) {
        // Always returns false so callers can return it directly as the validation result.
        Alerta.mostrarAlerta(owner(), "Atenção", mensagem);
        selecionarAba(painelcorpo2, abaPrincipal);
        if (abaInterna != null) {
            selecionarAba(abaInterna, indiceAbaInterna);
        }
        focar(foco);
        return false;
    }

    private boolean salvarDadosServidor(boolean proximoNumero) {
        try {
            // The IBS/CBS text is written into the form first, so both the saved data and the
            // generated XML contain it.
            colocarIBSCampo();
            NfeSalvarDados dados = montarDadosSalvar();
            // A fresh HttpServicoNfe is built and kept because NfeXmlService uses it while
            // generating the XML.
            httpServico = criarHttpServicoNfe();

            NfeXmlService.Resultado xmlGerado = new NfeXmlService().gerar(dados, httpServico);
            // The numeric code and XML returned by the generator replace the values
            // montarDadosSalvar put in the map, so the database stores the XML that matches this
            // save.
            cNF = xmlGerado.getCodigoNumerico();
            dados.put("codigo_numerico", cNF);
            dados.put("xml_envio", xmlGerado.getXmlEnvio());

            // proximoNumero is true for new notes and for the renumbering fallback, false when
            // saving a reopened note; the returned id becomes the current note.
            int idSalvo = nfeServidorDao.salvarDadosServidor(dados, proximoNumero);
            idNfeAtual = idSalvo;
            xmlAutorizado = dados.texto("xml_envio");
            return true;
        } catch (Exception e) {
            // Any failure, in XML generation or in the database, is reported and returns false,
            // leaving status unchanged.
            Alerta.mostrarAlerta(owner(), "Salvar NF-e", "ERRO: " + e.getMessage());
            return false;
        }
    }

    private NfeSalvarDados montarDadosSalvar() {
        // Combos are stored by index except UF, municipalities, country, intermediary and
        // transport CFOP, which are stored as text; monetary fields go through decimal, so invalid
        // text becomes zero.
        NfeSalvarDados dados = new NfeSalvarDados();
        dados.put("modelo", texto(txModelo1));
        dados.put("serie", inteiro(txSerie1));
        dados.put("numero", inteiro(txNumero1));
        dados.put("codigo_numerico", cNF);
        dados.put("datahora_emissao", texto(txDatahoraEmissao1));
        dados.put("tipo_documento", indiceSelecionado(txTipoDocumento1));
        dados.put("data_ent_sai", texto(txDataEntSaida1));
        dados.put("finalidade_emissao", indiceSelecionado(txFinalidadeEmissao1));
        dados.put("consumidor_final", indiceSelecionado(txComsumidorFinal1));
        dados.put("tipo_atendimento", indiceSelecionado(txTipoAtendimento1));
        dados.put("natureza", texto(txNaturezaOp1));
        dados.put("uf", valorCombo(txUF1));
        dados.put("municipio_ocorrencia", valorCombo(txMunicipio1));
        dados.put("valor_total_nota", decimal(txValorTotalNota1));
        dados.put("intermediador", valorCombo(txTipoAtendimento2));

        dados.put("dest_tipo_documento", indiceSelecionado(cbTipoDocumento));
        dados.put("dest_cnpj", texto(txCnpjCpfDest));
        dados.put("dest_nome", texto(txNomeDest));
        dados.put("dest_tipo_contribuinte", indiceSelecionado(txTipoContribuinte2));
        dados.put("dest_ie", texto(txInsEst2));
        dados.put("dest_suframa", texto(txSuframa2));
        dados.put("dest_im", texto(txIncMun2));
        dados.put("dest_logradouro", texto(txLogradouro2));
        dados.put("dest_numero", texto(txNumero2));
        dados.put("dest_complemento", texto(txComp2));
        dados.put("dest_bairro", texto(txBairro2));
        dados.put("dest_uf", valorCombo(txUF2));
        dados.put("dest_municipio", valorCombo(txMunicipio2));
        dados.put("dest_pais", valorCombo(jComboBox4));
        dados.put("dest_cep", texto(txCep2));
        dados.put("dest_telefone", texto(txTelefone2));
        dados.put("dest_email", texto(txEmail2));

        dados.put("inf_fisco", texto(txInfAdInteresseFisco));
        dados.put("inf_contribuinte", texto(txInfCompInterresseCont));

        dados.put("trans_modalidade", indiceSelecionado(txModFrete5));
        dados.put("trans_cnpj", texto(txCpfCnpjTransp));
        dados.put("trans_nome", texto(txRazaoSocialTransp));
        dados.put("trans_ie", texto(txIETransp));
        dados.put("trans_isento_icms", cIsentoICMSTransp != null && cIsentoICMSTransp.isSelected());
        dados.put("trans_logradouro", texto(txLogTransporte));
        dados.put("trans_uf_transportador", valorCombo(txUFTransp));
        dados.put("trans_municipio_transportador", valorCombo(txMunicipioTransp));
        dados.put("trans_retencao_icms", jCheckBox1 != null && jCheckBox1.isSelected());
        dados.put("trans_bc", texto(jFormattedTextField3));
        dados.put("trans_aliquota", texto(jFormattedTextField6));
        dados.put("trans_valor_servico", texto(jFormattedTextField8));
        dados.put("trans_uf_retencao", valorCombo(txUF6));
        dados.put("trans_municipio", valorCombo(txMunicipio6));
        dados.put("trans_cfop", valorCombo(jComboBox9));
        dados.put("trans_icms_retido", texto(jFormattedTextField9));
        dados.put("trans_informar", jCheckBox2 != null && jCheckBox2.isSelected());
        dados.put("trans_placa", texto(txPlaca));
        dados.put("trans_uf_veiculo", valorCombo(txUF8));
        dados.put("trans_rntc", texto(txRNTC));
        dados.put("trans_index", indiceTransporte());
        dados.put("trans_balsa", texto(txBalsa));
        dados.put("trans_vagao", texto(txVagao));

        dados.put("fatura_numero", texto(txNumeroFatura));
        dados.put("pag_troco", decimal(qTroco));
        // Carries the previous XML; salvarDadosServidor replaces it with the newly generated one
        // before the database call.
        dados.put("xml_envio", xmlAutorizado);

        // The issuer object is shared through FiscalContext, so setting the pickup and delivery
        // flags here changes it for every later reader.
        ListDadosEmitente emitente = obterDadosEmitente();
        atualizarEnderecoNotaSalvar(emitente);
        dados.setListEndereco(emitente);

        // Tables are copied so later edits in the form do not alter this data object.
        dados.setProdutos(new ArrayList<>(relacaoProduto));
        dados.setNotasReferenciadas(copiarLinhas(relacaoNotaRef));
        dados.setPagamentos(copiarLinhas(relacaoPagamento));
        dados.setDuplicatas(copiarLinhas(relacaoDuplicata));
        dados.setReboques(copiarLinhas(relacaoReboque));
        dados.setVolumes(copiarLinhas(relacaoVolume));
        dados.setLacresVolumes(copiarLinhas(relacaoLacreVolume));
        return dados;
    }

    /**
     * Escreve o bloco de IBS/CBS no fim do campo de informacoes
     * complementares de interesse do contribuinte, sem repetir um bloco
     * anterior.
     */
    private void colocarIBSCampo() {
        // Line breaks become spaces before the previous block is removed, so the text is
        // flattened; the new block is then appended right after the remaining text with no
        // separator and the result is trimmed. Running it twice still leaves one block.
        String informacaoJaEstaNoCampo =
                texto(txInfCompInterresseCont).replace("\n", " ").replace("\r", " ");
        informacaoJaEstaNoCampo = removerBlocoIBSCBS(informacaoJaEstaNoCampo);
        texto(txInfCompInterresseCont, campoAdicionalIBS(informacaoJaEstaNoCampo).trim());
    }

    /**
     * Acrescenta um trecho ao fim das informacoes complementares da NF-e
     * sem substituir o texto atual.
     *
     * @param retorno texto que deve ser acrescentado ao campo de informacoes
     * complementares; quando vier nulo, o campo permanece com seu conteudo
     * atual.
     */
    public void textoCampoAoConsumidor(String retorno) {
        // Appends to the untrimmed text with no separator; the macro window receives this method
        // as its callback.
        txInfCompInterresseCont.setText(textoCompleto(txInfCompInterresseCont)
                + (retorno == null ? "" : retorno));
    }

    private String campoAdicionalIBS(String texto) {
        // The base is gross product value minus discounts, floored at zero. Products worth 1000,00
        // with 50,00 of discount give a base of 950,00, so IBS is 0,95 and CBS 8,55 at the fixed
        // rates below, each rounded half-up to cents.
        BigDecimal totalBase = somaProduto(ProdutoList::getValorTotalBruto)
                .subtract(somaProduto(ProdutoList::getDesc));

        if (totalBase.compareTo(BigDecimal.ZERO) < 0) {
            totalBase = BigDecimal.ZERO;
        }

        BigDecimal aliquotaIBS = new BigDecimal("0.001");
        BigDecimal aliquotaCBS = new BigDecimal("0.009");

        BigDecimal totalIBS = totalBase.multiply(aliquotaIBS)
                .setScale(2, RoundingMode.HALF_UP);
        BigDecimal totalCBS = totalBase.multiply(aliquotaCBS)
                .setScale(2, RoundingMode.HALF_UP);

        // A null prefix is treated as empty.
        String prefixo = texto == null ? "" : texto;

        return prefixo
                + "IBS/CBS - EC 132/2023 (teste 2026) - "
                + "IBS: Base " + FormatGeral.formatoDinheiro(totalBase)
                + " | Alíquota " + FormatGeral.formatoPercentual(aliquotaIBS)
                + " | Valor " + FormatGeral.formatoDinheiro(totalIBS)
                + " - CBS: Base " + FormatGeral.formatoDinheiro(totalBase)
                + " | Alíquota " + FormatGeral.formatoPercentual(aliquotaCBS)
                + " | Valor " + FormatGeral.formatoDinheiro(totalCBS)
                + " - Sem recolhimento.";
    }

    /**
     * Remove blocos anteriores de IBS/CBS, de {@code IBS/CBS - EC 132/2023}
     * ate {@code Sem recolhimento.}, mantendo o texto antes e depois de cada
     * bloco; um bloco sem fim corta o texto a partir do seu inicio.
     */
    private String removerBlocoIBSCBS(String texto) {
        String inicio = "IBS/CBS - EC 132/2023";
        String fim = "Sem recolhimento.";
        String retorno = texto == null ? "" : texto;

        // Each pass cuts one complete block and joins the text around it with a newline; for "A "
        // plus a block plus " B" the result is "A \n B", keeping the spaces beside the joint.
        while (true) {
            int posicaoInicio = retorno.indexOf(inicio);
            if (posicaoInicio < 0) {
                break;
            }

            int posicaoFim = retorno.indexOf(fim, posicaoInicio);
            if (posicaoFim >= 0) {
                int depois = posicaoFim + fim.length();
                String antes = retorno.substring(0, posicaoInicio);
                String resto = depois < retorno.length() ? retorno.substring(depois) : "";
                retorno = (antes + "\n" + resto).trim();
                continue;
            }

            retorno = retorno.substring(0, posicaoInicio);
            break;
        }

        // Runs of three or more line-break characters collapse to one blank line before the final
        // trim.
        return retorno.replaceAll("[\\n\\r]{3,}", "\n\n").trim();
    }

    private void atualizarEnderecoNotaSalvar(ListDadosEmitente emitente) {
        if (emitente == null) {
            return;
        }

        // Only the flags come from the form; the addresses themselves are already in the shared
        // issuer object.
        emitente.setRetirada(bLocalRetirada != null && bLocalRetirada.isSelected());
        emitente.setEntrega(bLocalEntrega != null && bLocalEntrega.isSelected());
    }

    private List<List<String>> copiarLinhas(List<List<String>> linhas) {
        // Copies every row; null rows become empty lists and a null input gives an empty list.
        List<List<String>> copia = new ArrayList<>();
        if (linhas == null) {
            return copia;
        }
        for (List<String> linha : linhas) {
            copia.add(linha == null ? new ArrayList<>() : new ArrayList<>(linha));
        }
        return copia;
    }

    private int indiceTransporte() {
        // Barge maps to 2 and wagon to 3; vehicle or no selection gives 1.
        if (radio2 != null && radio2.isSelected()) {
            return 2;
        }
        if (radio3 != null && radio3.isSelected()) {
            return 3;
        }
        return 1;
    }

    private void carregarNotaEdicao(int idNfe, boolean duplicar) {
        // For duplication the freshly prepared date, series and numbers are captured first,
        // because loading writes the source note's values into these fields.
        String dataHoraNova = texto(txDatahoraEmissao1);
        String serieNova = texto(txSerie1);
        String numeroNovo = texto(txNumero1);
        String numeroCopiaNovo = texto(txNumeroCopia);

        try {
            // Every query runs on the FX thread; a failure at any point leaves the form partly
            // filled and shows the error.
            NfeEdicaoDados dados = nfeServidorDao.buscarDadosEdicao(idNfe);
            aplicarDadosNotaEdicao(dados, duplicar);

            relacaoProduto.setAll(nfeServidorDao.buscarProdutosEdicao(idNfe));
            relacaoNotaRef.setAll(nfeServidorDao.buscarNotasReferenciadasEdicao(idNfe));
            relacaoPagamento.setAll(nfeServidorDao.buscarPagamentosEdicao(idNfe));
            relacaoDuplicata.setAll(nfeServidorDao.buscarDuplicatasEdicao(idNfe));
            relacaoReboque.setAll(nfeServidorDao.buscarReboquesEdicao(idNfe));
            relacaoVolume.setAll(nfeServidorDao.buscarVolumesEdicao(idNfe));
            // The seal list is not observable, so it is cleared and refilled, then padded or
            // trimmed to the volume rows.
            relacaoLacreVolume.clear();
            relacaoLacreVolume.addAll(nfeServidorDao.buscarLacresVolumesEdicao(idNfe));
            normalizarLacresVolume();
            // A duplicate starts without the events of its source.
            if (duplicar) {
                relacaoEvento.clear();
            } else {
                relacaoEvento.setAll(nfeServidorDao.buscarEventosEdicao(idNfe));
            }

            // Recomputes derived values: payment sum, CFOPs for the current destination UF and
            // purpose, then totals.
            textoValor(qPagamento, somarColuna(relacaoPagamento, 1));
            atualizarCFOP();
            fazerCalculoTotais();

            // A duplicate becomes a new unsaved note: status "0", no id, XML or key, and the
            // prepared date and numbering restored.
            if (duplicar) {
                status = "0";
                idNfeAtual = 0;
                xmlAutorizado = "";
                texto(txChave, "");
                texto(txDatahoraEmissao1, dataHoraNova);
                texto(txSerie1, serieNova);
                texto(txNumero1, numeroNovo);
                texto(txNumeroCopia, numeroCopiaNovo);
            }

            // Buttons and locks follow the loaded status, then the transport locks are applied on
            // top.
            setarBotoesEdicao();
            aplicarBloqueiosCondicionaisTransporte();
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao carregar NF-e", e.getMessage());
        }
    }

    private void aplicarDadosNotaEdicao(NfeEdicaoDados dados, boolean duplicar) {
        // Only a note opened as itself takes status, id, XML and key from the database; an empty
        // status counts as "1".
        if (!duplicar) {
            status = valorOuPadrao(dados.texto("nfe_status"), "1");
            idNfeAtual = dados.inteiro("id_nfe");
            xmlAutorizado = dados.texto("nfe_xmlenvio");
            texto(txChave, dados.texto("nfe_chave"));
        }

        texto(txModelo1, valorOuPadrao(dados.texto("dados_modelo"), "55"));
        // Series and number are zero-padded to 3 and 9 digits, so series 1 and number 42 show as
        // 001 and 000000042.
        texto(txSerie1, formatarNumero(dados.inteiro("dados_serie"), 3));
        texto(txNumero1, formatarNumero(dados.inteiro("dados_numero"), 9));
        texto(txNumeroCopia, texto(txNumero1));
        texto(txDatahoraEmissao1, dados.texto("dados_datahoraemissao"));
        selecionarIndice(txTipoDocumento1, dados.inteiro("dados_tipodocumento"));
        texto(txDataEntSaida1, dados.texto("dados_datahoraentsai"));
        selecionarIndice(txComsumidorFinal1, dados.inteiro("dados_consumidorfinal"));
        selecionarIndice(txTipoAtendimento1, dados.inteiro("dados_tipoatendimento"));
        texto(txNaturezaOp1, dados.texto("dados_natureza"));

        selecionarValor(txUF1, dados.texto("dados_uf"));
        // Loads the occurrence UF's municipalities into all four municipality combos; the
        // destination and transport combos then get their saved municipality added if absent and
        // selected.
        carregarMunicipios(dados.texto("dados_uf"), dados.texto("dados_municipioocorrencia"));
        selecionarValor(txMunicipio1, dados.texto("dados_municipioocorrencia"));
        selecionarIndice(txFinalidadeEmissao1, dados.inteiro("dados_finalidadeemissao"));
        textoValor(txValorTotalNota1, dados.decimal("dados_valortotal"));
        textoValor(txValorTotalNota2, dados.decimal("dados_valortotal"));
        selecionarValor(txTipoAtendimento2, dados.texto("dados_intermediador"));

        selecionarIndice(cbTipoDocumento, dados.inteiro("dest_tipodocumento"));
        texto(txCnpjCpfDest, dados.texto("dest_cnpj"));
        texto(txNomeDest, dados.texto("dest_razaosocial"));
        selecionarIndice(txTipoContribuinte2, dados.inteiro("dest_tipocontribuinte"));
        texto(txInsEst2, dados.texto("dest_ie"));
        texto(txSuframa2, dados.texto("dest_isuframa"));
        texto(txIncMun2, dados.texto("dest_im"));
        texto(txLogradouro2, dados.texto("dest_logradouro"));
        texto(txNumero2, dados.texto("dest_numero"));
        texto(txComp2, dados.texto("dest_complemento"));
        texto(txBairro2, dados.texto("dest_bairro"));

        selecionarValor(txUF2, dados.texto("dest_uf"));
        adicionarItemCombo(txMunicipio2, dados.texto("dest_municipio"));
        selecionarValor(txMunicipio2, dados.texto("dest_municipio"));
        selecionarValor(jComboBox4, dados.texto("dest_pais"));
        texto(txCep2, dados.texto("dest_cep"));
        texto(txTelefone2, dados.texto("dest_telefone"));
        texto(txEmail2, dados.texto("dest_email"));
        // The pickup and delivery checkboxes are restored first, then the saved addresses go into
        // the shared issuer object.
        marcar(bLocalRetirada, dados.bool("lista_retirada"));
        marcar(bLocalEntrega, dados.bool("lista_entrega"));
        aplicarEnderecoNota(dados);
        texto(txInfAdInteresseFisco, dados.texto("inf_inffisco"));
        texto(txInfCompInterresseCont, dados.texto("inf_infcontribuinte"));

        selecionarIndice(txModFrete5, dados.inteiro("trans_modalidade"));
        texto(txCpfCnpjTransp, dados.texto("trans_cnpj"));
        texto(txRazaoSocialTransp, dados.texto("trans_nome"));
        texto(txIETransp, dados.texto("trans_ie"));
        marcar(cIsentoICMSTransp, dados.bool("trans_isentoicms"));
        texto(txLogTransporte, dados.texto("trans_logradouro"));
        selecionarValor(txUFTransp, dados.texto("trans_uftransportador"));
        adicionarItemCombo(txMunicipioTransp, dados.texto("trans_municipiotransportador"));
        selecionarValor(txMunicipioTransp, dados.texto("trans_municipiotransportador"));

        marcar(jCheckBox1, dados.bool("trans_retencaoicms"));
        texto(jFormattedTextField3, dados.texto("trans_bc"));
        texto(jFormattedTextField6, dados.texto("trans_aliquota"));
        texto(jFormattedTextField8, dados.texto("trans_valorservico"));
        selecionarValor(txUF6, dados.texto("trans_ufretencao"));
        adicionarItemCombo(txMunicipio6, dados.texto("trans_municipio"));
        selecionarValor(txMunicipio6, dados.texto("trans_municipio"));
        selecionarValor(jComboBox9, dados.texto("trans_cfop"));
        texto(jFormattedTextField9, dados.texto("trans_icmsretido"));

        marcar(jCheckBox2, dados.bool("trans_informartransporte"));
        // trans_index 1 or lower, including 0, selects the vehicle radio.
        marcar(radio1, dados.inteiro("trans_index") <= 1);
        marcar(radio2, dados.inteiro("trans_index") == 2);
        marcar(radio3, dados.inteiro("trans_index") == 3);
        texto(txPlaca, dados.texto("trans_placa"));
        selecionarValor(txUF8, dados.texto("trans_uftransporte"));
        texto(txRNTC, dados.texto("trans_rntc"));
        texto(txBalsa, dados.texto("trans_balsa"));
        texto(txVagao, dados.texto("trans_vagao"));
        texto(txNumeroFatura, dados.texto("fat_numero"));

        // The locks run after all checkboxes are set, so each dependent field matches its box.
        aplicarBloqueiosCondicionaisTransporte();
    }

    private void aplicarEnderecoNota(NfeEdicaoDados dados) {
        // Writes the saved pickup and delivery addresses into the shared issuer object, which
        // montarDadosSalvar later attaches to the note; without issuer data nothing is written.
        ListDadosEmitente emitente = obterDadosEmitente();

        if (emitente == null || dados == null) {
            return;
        }

        emitente.setRetirada(dados.bool("lista_retirada"));
        emitente.setCNPJR(dados.texto("lista_cnpjr"));
        emitente.setLogadouroR(dados.texto("lista_logadouror"));
        emitente.setNumeroR(dados.texto("lista_numeror"));
        emitente.setComplementoR(dados.texto("lista_complementor"));
        emitente.setBairroR(dados.texto("lista_bairror"));
        emitente.setUFR(dados.texto("lista_ufr"));
        emitente.setMunicipioR(dados.texto("lista_municipior"));
        emitente.setCEPR(dados.texto("lista_cepr"));

        emitente.setEntrega(dados.bool("lista_entrega"));
        emitente.setCNPJE(dados.texto("lista_cnpje"));
        emitente.setLogadouroE(dados.texto("lista_logadouroe"));
        emitente.setNumeroE(dados.texto("lista_numeroe"));
        emitente.setComplementoE(dados.texto("lista_complementoe"));
        emitente.setBairroE(dados.texto("lista_bairroe"));
        emitente.setUFE(dados.texto("lista_ufe"));
        emitente.setMunicipioE(dados.texto("lista_municipioe"));
        emitente.setCEPE(dados.texto("lista_cepe"));
    }

    private void aplicarBloqueiosCondicionaisTransporte() {
        aplicarIsentoIcmsTransporte();
        aplicarRetencaoIcmsTransporte();
        aplicarInformarTransporte();
    }

    private void aplicarIsentoIcmsTransporte() {
        // Fields are re-enabled only while the checkbox itself is enabled, so unchecking on a
        // locked form does not unlock them.
        boolean editavel = cIsentoICMSTransp != null && !cIsentoICMSTransp.isDisable();

        // Exempt transporter: IE and street are cleared, and IE, street, UF and municipality are
        // disabled.
        if (cIsentoICMSTransp != null && cIsentoICMSTransp.isSelected()) {
            texto(txIETransp, "");
            texto(txLogTransporte, "");
            habilitar(txIETransp, false);
            habilitar(txLogTransporte, false);
            habilitar(txUFTransp, false);
            habilitar(txMunicipioTransp, false);
        } else if (editavel) {
            habilitar(txIETransp, true);
            habilitar(txLogTransporte, true);
            habilitar(txUFTransp, true);
            habilitar(txMunicipioTransp, true);
        }
    }

    private void aplicarRetencaoIcmsTransporte() {
        boolean editavel = jCheckBox1 != null && !jCheckBox1.isDisable();

        // With the box unchecked or missing, the four values are cleared and the retention UF,
        // municipality and CFOP disabled; they re-enable only while the box is enabled.
        if (jCheckBox1 == null || !jCheckBox1.isSelected()) {
            texto(jFormattedTextField3, "");
            texto(jFormattedTextField6, "");
            texto(jFormattedTextField8, "");
            texto(jFormattedTextField9, "");
            habilitar(jFormattedTextField3, false);
            habilitar(jFormattedTextField6, false);
            habilitar(jFormattedTextField8, false);
            habilitar(jFormattedTextField9, false);
            habilitar(txUF6, false);
            habilitar(txMunicipio6, false);
            habilitar(jComboBox9, false);
        } else if (editavel) {
            habilitar(jFormattedTextField3, true);
            habilitar(jFormattedTextField6, true);
            habilitar(jFormattedTextField8, true);
            habilitar(jFormattedTextField9, true);
            habilitar(txUF6, true);
            habilitar(txMunicipio6, true);
            habilitar(jComboBox9, true);
        }
    }

    private void aplicarInformarTransporte() {
        // Transport information off: clears and disables every mode field including the trailer
        // inputs, while the trailer table keeps its rows.
        if (jCheckBox2 == null || !jCheckBox2.isSelected()) {
            texto(txPlaca, "");
            texto(txRNTC, "");
            texto(txBalsa, "");
            texto(txVagao, "");
            habilitar(txPlaca, false);
            habilitar(txUF8, false);
            habilitar(txRNTC, false);
            habilitar(jButton5, false);
            habilitar(txBalsa, false);
            habilitar(txVagao, false);
            habilitar(txPlaca1, false);
            habilitar(txUF9, false);
            habilitar(txRNTC1, false);
            return;
        }

        // With it on, the selected radio decides the enabled set; no selection changes nothing.
        if (radio1 != null && radio1.isSelected()) {
            aplicarRadioVeiculo();
        } else if (radio2 != null && radio2.isSelected()) {
            aplicarRadioBalsa();
        } else if (radio3 != null && radio3.isSelected()) {
            aplicarRadioVagao();
        }
    }

    private void aplicarRadioVeiculo() {
        // Vehicle mode: plate, UF, RNTC, trailer inputs and trailer table follow whether the form
        // is editable; barge and wagon are cleared and disabled.
        if (jCheckBox2 == null || !jCheckBox2.isSelected()) {
            return;
        }

        boolean editavel = !jCheckBox2.isDisable();
        habilitar(txPlaca, editavel);
        habilitar(txUF8, editavel);
        habilitar(txRNTC, editavel);
        habilitar(jButton5, editavel);
        texto(txBalsa, "");
        texto(txVagao, "");
        habilitar(txBalsa, false);
        habilitar(txVagao, false);
        habilitar(txPlaca1, editavel);
        habilitar(txUF9, editavel);
        habilitar(txRNTC1, editavel);
        habilitar(tabelaReboque, editavel);
    }

    private void aplicarRadioBalsa() {
        // Barge mode: only the barge field may be edited; plate, RNTC and wagon are cleared and
        // the vehicle and trailer inputs disabled.
        if (jCheckBox2 == null || !jCheckBox2.isSelected()) {
            return;
        }

        boolean editavel = !jCheckBox2.isDisable();
        texto(txPlaca, "");
        texto(txRNTC, "");
        texto(txVagao, "");
        habilitar(txPlaca, false);
        habilitar(txUF8, false);
        habilitar(txRNTC, false);
        habilitar(jButton5, false);
        habilitar(txBalsa, editavel);
        habilitar(txVagao, false);
        habilitar(txPlaca1, false);
        habilitar(txUF9, false);
        habilitar(txRNTC1, false);
        habilitar(tabelaReboque, false);
    }

    /**
     * Snapshot of the selected certificate used by the cancellation logs and checks: the document
     * found and its source, the subject alternative name document, alias, CN, subject and issuer
     * names, serial in upper-case hex, validity instants, algorithms and X.509 version.
     */
    private record CertificadoCancelamentoDiagnostico(
        String documento,
        String origemDocumento,
        String documentoIcpBrasil,
        String alias,
        String titular,
        String subject,
        String emissor,
        String serialHex,
        String validoDe,
        String validoAte,
        String algoritmoAssinatura,
        String algoritmoChavePublica,
        int versaoX509
    ) {

        /**
         * Used when no certificate can be read: only the alias is kept and the source reads "nao
         * identificado".
         */
        private static CertificadoCancelamentoDiagnostico vazio(String alias) {
            return new CertificadoCancelamentoDiagnostico(
                "", "nao identificado", "", alias, "", "", "", "", "", "", "", "", 0);
        }
    }

    private void aplicarRadioVagao() {
        // Wagon mode mirrors barge mode, with the wagon field as the only editable one.
        if (jCheckBox2 != null && jCheckBox2.isSelected()) {
            boolean editavel = !jCheckBox2.isDisable();
            texto(txPlaca, "");
            texto(txRNTC, "");
            texto(txBalsa, "");
            habilitar(txPlaca, false);
            habilitar(txUF8, false);
            habilitar(txRNTC, false);
            habilitar(jButton5, false);
            habilitar(txBalsa, false);
            habilitar(txVagao, editavel);
            habilitar(txPlaca1, false);
            habilitar(txUF9, false);
            habilitar(txRNTC1, false);
            habilitar(tabelaReboque, false);
        }
    }

    private void enviarNfeEdicao() {
        // The whole send runs synchronously inside the button handler; each step is traced with
        // its elapsed time.
        long inicioEnvio = System.nanoTime();
        debugEnvioNFe("clique recebido serie=" + texto(txSerie1)
            + " numero=" + texto(txNumero1)
            + " idNfe=" + idNfeAtual
            + " status=" + status, inicioEnvio);
        String resposta = enviandoNotaSefaz();
        debugEnvioNFe("rotina de envio retornou respostaPreenchida="
            + (resposta != null && !resposta.isBlank()), inicioEnvio);
        // Null means the flow stopped after showing its own message; any other text is shown in a
        // wider info dialog.
        if (resposta != null && !resposta.isBlank()) {
            Alerta.mostrarInfo(owner(), "Enviar NF-e", resposta, 700);
        }
        debugEnvioNFe("antes de recarregar notas", inicioEnvio);
        // The list is reloaded whatever the outcome.
        carregarNotas();
        debugEnvioNFe("fim", inicioEnvio);
    }

    private String enviandoNotaSefaz() {
        long inicioEnvio = System.nanoTime();
        debugEnvioNFe("antes de garantir certificado sem bloqueio no banco", inicioEnvio);
        // true also rejects an expired certificate and offers to choose a new one.
        if (!garantirCertificadoSelecionado(true)) {
            debugEnvioNFe("certificado nao selecionado; envio interrompido", inicioEnvio);
            return null;
        }
        debugEnvioNFe("certificado disponivel", inicioEnvio);

        int serieNotaNumero = inteiro(txSerie1);
        int numeroNotaNumero = inteiro(txNumero1);
        debugEnvioNFe("antes de solicitar bloqueio no banco serie=" + serieNotaNumero
            + " numero=" + numeroNotaNumero, inicioEnvio);

        // The first lock covers the series and number; if that number is already authorized,
        // ajustarNumeracaoSeNotaJaExiste moves this note to a free number while the lock is held.
        try (NfeServidorDao.BloqueioEnvioNfe bloqueio =
            nfeServidorDao.bloquearNumeroParaEnvio(serieNotaNumero, numeroNotaNumero)) {
            debugEnvioNFe("bloqueio do banco adquirido", inicioEnvio);
            debugEnvioNFe("antes de verificar numeracao existente", inicioEnvio);
            ajustarNumeracaoSeNotaJaExiste(bloqueio, serieNotaNumero, numeroNotaNumero);
            debugEnvioNFe("verificacao de numeracao concluida numeroAtual="
                + texto(txNumero1), inicioEnvio);

            // A new or reopened note is validated and saved before sending, with the same rules as
            // the save button; any failure returns null and the lock is released on exit.
            if ("0".equals(status)) {
                debugEnvioNFe("antes de validar requisitos de nova nota", inicioEnvio);
                if (!verificarRequisito() || !verificarDuplicidadeSerialNum()) {
                    debugEnvioNFe("validacao de requisitos interrompeu o envio", inicioEnvio);
                    return null;
                }
                debugEnvioNFe("requisitos validados; antes de salvar nova nota", inicioEnvio);
                if (!salvarDadosServidor(true)) {
                    debugEnvioNFe("salvamento da nova nota retornou falso", inicioEnvio);
                    return null;
                }
                status = "1";
                setarBotoesEdicao();
                debugEnvioNFe("nova nota salva", inicioEnvio);
            } else if ("-1".equals(status)) {
                debugEnvioNFe("antes de validar requisitos da nota em edicao", inicioEnvio);
                if (!verificarRequisito()) {
                    debugEnvioNFe("validacao da nota em edicao interrompeu o envio", inicioEnvio);
                    return null;
                }
                debugEnvioNFe("requisitos validados; antes de salvar nota em edicao", inicioEnvio);
                if (!salvarDadosServidor(false)) {
                    debugEnvioNFe("salvamento da nota em edicao retornou falso", inicioEnvio);
                    return null;
                }
                status = "1";
                setarBotoesEdicao();
                debugEnvioNFe("nota em edicao salva", inicioEnvio);
            }

            // Only a saved, pending note is sent. The note lock is taken before the series lock is
            // closed, so the note stays covered while other notes of the series may proceed; the
            // outer try-with-resources calls close on the series lock again when it exits.
            if ("1".equals(status)) {
                int serieEnvio = inteiro(txSerie1);
                int numeroEnvio = inteiro(txNumero1);
                debugEnvioNFe("nota pronta; antes de adquirir bloqueio especifico serie=" + serieEnvio
                    + " numero=" + numeroEnvio, inicioEnvio);
                try (NfeServidorDao.BloqueioNotaEnvioNfe bloqueioNota =
                    nfeServidorDao.bloquearNotaParaEnvio(serieEnvio, numeroEnvio)) {
                    debugEnvioNFe("bloqueio especifico da nota adquirido; "
                        + "liberando reserva da serie", inicioEnvio);
                    bloqueio.close();
                    debugEnvioNFe("reserva da serie liberada; iniciando transmissao concorrente",
                        inicioEnvio);
                    return prontoParaEnviar(bloqueioNota);
                }
            }
            // Other statuses, such as authorized or cancelled, reach here and send nothing.
            debugEnvioNFe("envio encerrado sem transmitir status=" + status, inicioEnvio);
            return null;
        } catch (NfeServidorDao.EnvioNfeEmAndamentoException e) {
            // A send already under way for this number returns the DAO's message for display.
            debugEnvioNFe("envio nao iniciado: " + e.getMessage(), inicioEnvio);
            return e.getMessage();
        } catch (Exception e) {
            debugEnvioNFe("ERRO " + e.getClass().getName() + ": " + e.getMessage(), inicioEnvio);
            e.printStackTrace(System.err);
            System.err.flush();
            // Any other error returns its text with a fixed prefix instead of throwing, and the
            // trace goes to standard error.
            return "ERRO ALRA4185:" + e.getMessage();
        }
    }

    /**
     * Runs under the series lock. When the lock reports the number as authorized, the next free
     * number is fetched; a saved note is renumbered in place when the DAO allows it, otherwise it
     * is saved again with a next number, and that save failing throws.
     */
    private void ajustarNumeracaoSeNotaJaExiste(NfeServidorDao.BloqueioEnvioNfe bloqueio,
        int serie, int numeroAnterior) throws Exception {
        if (!bloqueio.isJaAutorizada()) {
            return;
        }

        int novoNumero = nfeServidorDao.proximoNumeroDisponivel(bloqueio, serie, numeroAnterior);
        boolean registroPendenteRenumerado = idNfeAtual > 0
            && nfeServidorDao.renumerarNfePendente(bloqueio, idNfeAtual, serie, novoNumero);

        // Both number fields show the new number before any save, so the fallback save uses it.
        texto(txNumero1, formatarNumero(novoNumero, 9));
        texto(txNumeroCopia, formatarNumero(novoNumero, 9));

        if (idNfeAtual > 0 && !registroPendenteRenumerado) {
            if (!salvarDadosServidor(true)) {
                throw new Exception("Nao foi possivel preservar a NF-e na nova numeracao");
            }
            status = "1";
            setarBotoesEdicao();
        }
    }

    private String prontoParaEnviar(NfeServidorDao.BloqueioNotaEnvioNfe bloqueioNota) {
        long inicioEnvio = System.nanoTime();
        debugEnvioNFe("prontoParaEnviar inicio", inicioEnvio);
        try {
            debugEnvioNFe("antes de criar configuracao dos servicos SEFAZ", inicioEnvio);
            // The service is rebuilt, the IBS/CBS text refreshed and the XML generated again from
            // the form, so what is sent matches the screen rather than the stored XML.
            httpServico = criarHttpServicoNfe();
            debugEnvioNFe("configuracao SEFAZ criada ambiente=" + httpServico.getAmbiente()
                + " uf=" + httpServico.getIdUF(), inicioEnvio);
            debugEnvioNFe("antes de preparar campos IBS/CBS", inicioEnvio);
            colocarIBSCampo();
            debugEnvioNFe("campos IBS/CBS preparados; antes de montar dados", inicioEnvio);
            NfeSalvarDados dados = montarDadosSalvar();
            debugEnvioNFe("dados montados; antes de gerar XML", inicioEnvio);
            NfeXmlService.Resultado xmlGerado = new NfeXmlService().gerar(dados, httpServico);

            cNF = xmlGerado.getCodigoNumerico();
            String chaveGerada = xmlGerado.getChave();
            String xmlDeEnvio = xmlGerado.getXmlEnvio();
            debugEnvioNFe("XML gerado chave=" + chaveGerada
                + " tamanho=" + (xmlDeEnvio == null ? 0 : xmlDeEnvio.length()), inicioEnvio);
            debugEnvioNFe("antes de assinar XML", inicioEnvio);

            // Signs the infNFe element by its Id attribute, referenced as "#" plus the generated
            // key, with the alias, key store and password of the current certificate.
            String arquivo = AssinaturaXML.assinaXML(
                xmlDeEnvio,
                FiscalContext.obterCertificado().getAlias(),
                FiscalContext.obterCertificado().getKs(),
                FiscalContext.obterCertificado().getSenha(),
                "#" + chaveGerada,
                "NFe",
                "infNFe",
                "Id");
            debugEnvioNFe("XML assinado; antes de validar XSD", inicioEnvio);

            // Schema errors are rethrown with a prefix and reach the outer catch, so the status
            // stays "1".
            try {
                new ValidaXmlNfe().validaXmlEnvio(arquivo);
                debugEnvioNFe("validacao XSD concluida", inicioEnvio);
            } catch (Exception e) {
                throw new Exception("Erro na validacao do XML\n" + e.getMessage());
            }

            // Status moves to "2" right before transmission; any failure after this point leaves
            // it there and the form locked.
            status = "2";
            setarBotoesEdicao();
            String serieNota = texto(txSerie1);
            String numeroNota = texto(txNumero1);

            try {
                debugEnvioNFe("antes de validar bloqueio individual ativo", inicioEnvio);
                // Confirms the note lock is still held right before the network call.
                bloqueioNota.validarAtivo();
                debugEnvioNFe("antes de chamar autorizacao SEFAZ serie=" + serieNota
                    + " numero=" + numeroNota, inicioEnvio);
                RespostaSefaz respostaSefaz = new EnviaNfe().enviaNfe(arquivo, httpServico);
                debugEnvioNFe("retorno da SEFAZ recebido cStat=" + respostaSefaz.getcStat()
                    + " infProtCStat=" + respostaSefaz.getInfProtCStat(), inicioEnvio);
                debugEnvioNFe("antes de processar e persistir retorno", inicioEnvio);
                return tratarRetornoEnvioNfe(respostaSefaz, chaveGerada, serieNota, numeroNota, arquivo);
            } catch (SefazTimeoutException ex) {
                // A timeout gets its own message because authorization may or may not have
                // happened; the note is not marked either way.
                debugEnvioNFe("TIMEOUT na autorizacao; resultado fiscal incerto: "
                    + ex.getMessage(), inicioEnvio);
                ex.printStackTrace(System.err);
                System.err.flush();
                return mensagemTimeoutSefaz(serieNota, numeroNota, chaveGerada);
            } catch (Exception ex) {
                debugEnvioNFe("ERRO na autorizacao " + ex.getClass().getName() + ": "
                    + ex.getMessage(), inicioEnvio);
                ex.printStackTrace(System.err);
                System.err.flush();
                // Other failures return their text with a fixed prefix.
                return "ERRO ALRA4861:" + ex.getMessage();
            }
        } catch (Exception e) {
            debugEnvioNFe("ERRO na preparacao " + e.getClass().getName() + ": "
                + e.getMessage(), inicioEnvio);
            e.printStackTrace(System.err);
            System.err.flush();
            return "ERRO ALRA4184:" + e.getMessage() + "\n" + e;
        }
    }

    static String mensagemTimeoutSefaz(String serie, String numero, String chave) {
        // Static so it can be built without a controller; the text tells the user to query by key
        // before any resend.
        return "A SEFAZ não respondeu no tempo esperado."
            + "\nO resultado da NF-e série " + serie + ", número " + numero
            + " é incerto."
            + "\nOs bloqueios da nota e da série foram liberados automaticamente."
            + "\n\nNão envie novamente antes de consultar a NF-e pela chave:"
            + "\n" + chave;
    }

    private void debugEnvioNFe(String etapa, long inicioNanos) {
        // Elapsed time is whole milliseconds since the caller's start mark, so 2 500 000 ns prints
        // 2; each method keeps its own start.
        long duracaoMs = (System.nanoTime() - inicioNanos) / 1_000_000L;
        System.err.println("[NFE ENVIO] etapa=" + etapa
            + " duracaoMs=" + duracaoMs
            + " thread=" + Thread.currentThread().getName()
            + " fxThread=" + Platform.isFxApplicationThread());
        System.err.flush();
    }

    private String tratarRetornoEnvioNfe(RespostaSefaz respostaSefaz, String chaveGerada,
        String serieNota, String numeroNota, String xmlEnviado) throws Exception {
        // Builds the answer text from the batch and message codes; the protocol line is added and
        // results stored only when cStat is 104 or 150.
        StringBuilder mensagemRetorno = new StringBuilder();
        mensagemRetorno.append("***Retorno SEFAZ nota série: ").append(serieNota)
            .append(" numero: ").append(numeroNota).append(" ***\n");
        mensagemRetorno.append("Cód ").append(respostaSefaz.getcStat())
            .append(" : ").append(respostaSefaz.getxMotivo()).append("\n");

        if (respostaSefaz.getcMsg() != null) {
            mensagemRetorno.append("Cód ").append(respostaSefaz.getcMsg())
                .append(" : ").append(respostaSefaz.getxMsg()).append("\n");
        }

        if ("104".equals(respostaSefaz.getcStat()) || "150".equals(respostaSefaz.getcStat())) {
            mensagemRetorno.append("Cód ").append(respostaSefaz.getInfProtCStat())
                .append(" : ").append(respostaSefaz.getInfProtXMotivo()).append("\n");

            // Authorized: the processed XML is kept, written to temporary files and stored with
            // key and protocol. Status "4" and the key are shown only while the form still holds
            // the number that was sent.
            if (StatusAutorizacaoNfe.autorizada(respostaSefaz.getInfProtCStat())) {
                xmlAutorizado = respostaSefaz.getInfXmlProc();
                nfeDanfeService.salvarArquivosTemporarios(xmlAutorizado);
                nfeServidorDao.marcarNfeAutorizadaEnvio(idNfeAtual, chaveGerada,
                    respostaSefaz.getInfnProt(), xmlAutorizado);
                if (texto(txNumero1).equals(numeroNota)) {
                    status = "4";
                    texto(txChave, chaveGerada);
                    setarBotoesEdicao();
                }
            } else {
                // Refused: the sent XML is saved to disk when possible, its path or the failure is
                // added to the message, the record is marked rejected and the form moves to "3"
                // under the same number check.
                try {
                    Path arquivoRecusado = new NfeXmlRecusadoService()
                        .salvar(xmlEnviado, serieNota, numeroNota);
                    mensagemRetorno.append("XML enviado salvo em: ")
                        .append(arquivoRecusado).append('\n');
                } catch (Exception e) {
                    mensagemRetorno.append("Nao foi possivel salvar o XML recusado: ")
                        .append(e.getMessage()).append('\n');
                    System.err.println("[NFE ENVIO] Falha ao salvar XML recusado: " + e);
                }
                nfeServidorDao.marcarNfeRejeitadaEnvio(idNfeAtual, chaveGerada);
                if (texto(txNumero1).equals(numeroNota)) {
                    status = "3";
                    setarBotoesEdicao();
                }
            }
        }
        // Other cStat values only produce the message; database and status stay unchanged.
        return mensagemRetorno.toString();
    }

    private void cancelarNfe() {
        try {
            // Reset before each attempt, so only this cancellation can ask for the certificate
            // window.
            abrirCertificadoDepoisRespostaCancelamento = false;
            String resposta = cancelarXmlEdicao();
            if (resposta != null) {
                Alerta.mostrarInfo(owner(), "Cancelar NF-e", resposta);
            }
            // Opened after the dialog so the SEFAZ reason is read first.
            if (abrirCertificadoDepoisRespostaCancelamento) {
                abrirCertificadoDigital();
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Cancelar NF-e", e.getMessage());
        }
    }

    private String cancelarXmlEdicao() throws Exception {
        // Without a certificate the certificate window opens and nothing is cancelled.
        if (!garantirCertificadoSelecionado()) {
            return null;
        }

        String chave = texto(txChave);
        // The key of the note in the form identifies it; a form without a key cannot cancel.
        if (chave.isBlank()) {
            return "Dados nao encontrado no Banco de dados";
        }
        String justificativa = Alerta.pedirTexto(owner(), "Cancelar NF-e",
            "Informe a justificativa do cancelamento.\n"
            + "A Justificativa deve ter no mínimo 15 e máximo 255 caracteres",
            "Justificativa:", "");
        // null means the prompt was dismissed.
        if (justificativa == null) {
            return "Opção cancelada pelo usuário";
        }
        // Length is checked after simplification and accepts 15 to 255 characters inclusive.
        justificativa = FabioUtil.xmltextoSimples(justificativa);
        if (justificativa.length() < 15 || justificativa.length() > 255) {
            return "Justificativa deve ter mais de 15 caracteres e menos que 255";
        }

        httpServico = criarHttpServicoNfe();
        // Protocol, sequence and id come from the database by key; the issuer document comes from
        // the loaded issuer data, empty when it cannot be read.
        NfeCancelamentoDados dados = nfeServidorDao.buscarDadosCancelamento(chave);
        if (dados == null) {
            return "Dados nao encontrado no Banco de dados";
        }

        ListDadosEmitente emitente = obterDadosEmitente();
        String cnpj = emitente == null ? "" : emitente.getCnpj();
        logDadosCancelamento(dados, cnpj, justificativa);
        // The key goes without the NFe prefix; the answer map carries nfeCancelada, evento,
        // protocolo, xmlCancelamento, motivo1 and motivo2.
        Map<?, ?> dadosCancelamento = new CancelaNfe().cancelaNfe(
            FiscalContext.obterCertificado(),
            httpServico,
            chaveAcessoSemPrefixo(dados.getChave()),
            dados.getProtocolo(),
            justificativa,
            cnpj);

        // Only Boolean.TRUE counts as cancelled; then the event is stored, status becomes "5" and
        // the list reloads.
        boolean cancelado = Boolean.TRUE.equals(dadosCancelamento.get("nfeCancelada"));
        StringBuilder resposta = new StringBuilder();
        if (cancelado) {
            nfeServidorDao.gravarCancelamento(
                dados.getIdNfe(),
                dados.getSequencia(),
                Datas.dataHoraSegMilisegundo(valorMapa(dadosCancelamento, "evento")),
                valorMapa(dadosCancelamento, "protocolo"),
                valorMapa(dadosCancelamento, "xmlCancelamento"),
                justificativa);
            status = "5";
            setarBotoesEdicao();
            carregarNotas();
            resposta.append("NF-e Cancelada com sucesso");
        } else {
            resposta.append("NF-e Não foi Cancelada");
            // A divergent-author reason schedules the certificate window for after the dialog.
            if (retornoCancelamentoAutorDivergente(dadosCancelamento)) {
                abrirCertificadoDepoisRespostaCancelamento = true;
                resposta.append("\nA SEFAZ informou que o autor do evento diverge do emissor da NF-e.");
                resposta.append("\nAo fechar este aviso, a tela de Certificado sera aberta para conferencia.");
            }
        }
        // Both reasons are appended on success and on failure; missing ones become empty lines.
        resposta.append("\n").append(valorMapa(dadosCancelamento, "motivo1"));
        resposta.append("\n").append(valorMapa(dadosCancelamento, "motivo2"));
        return resposta.toString();
    }

    private String validarAutorCancelamento(NfeCancelamentoDados dados, String cnpjEmitente) {
        // Compares the document inside the access key with the loaded issuer and with the one
        // found in the certificate, logging all three. A mismatch opens the certificate window and
        // returns the blocking text, and null means no divergence was found.
        String chaveSemPrefixo = chaveAcessoSemPrefixo(dados.getChave());
        String cnpjChave = cnpjDaChaveAcesso(chaveSemPrefixo);
        String cnpjEmitenteNumeros = FabioUtil.soNumeros(cnpjEmitente);
        CertificadoCancelamentoDiagnostico certificado = diagnosticarCertificadoAtual();
        String cnpjCertificado = certificado.documento();
        logChaveAcessoCancelamento(chaveSemPrefixo);
        logCancelamentoAutor(chaveSemPrefixo, cnpjChave, cnpjEmitenteNumeros, certificado);

        // The issuer check comes first, so its message wins when both differ.
        if (cnpjDivergenteCancelamento(cnpjChave, cnpjEmitenteNumeros)) {
            abrirCertificadoDigital();
            return "Cancelamento bloqueado antes da SEFAZ."
                + "\nO CNPJ/CPF da chave da NF-e ("
                + formatarDocumentoParaMensagem(cnpjChave)
                + ") diverge do CNPJ/CPF carregado no sistema ("
                + formatarDocumentoParaMensagem(cnpjEmitenteNumeros)
                + ")."
                + "\nA tela de Certificado foi aberta para selecionar o certificado/empresa correta.";
        }

        if (cnpjDivergenteCancelamento(cnpjChave, cnpjCertificado)) {
            abrirCertificadoDigital();
            return "Cancelamento bloqueado antes da SEFAZ."
                + "\nO CNPJ/CPF da chave da NF-e ("
                + formatarDocumentoParaMensagem(cnpjChave)
                + ") diverge do CNPJ/CPF identificado no certificado ("
                + formatarDocumentoParaMensagem(cnpjCertificado)
                + ")."
                + "\nA tela de Certificado foi aberta para selecionar o certificado correto.";
        }

        return null;
    }

    private void logDadosCancelamento(NfeCancelamentoDados dados, String documentoEmitente,
        String justificativa) {
        // Logs only the justification's length, not its text.
        System.out.println("[NFe][Cancelamento][Dados] idNfe=" + dados.getIdNfe()
            + " | chave=" + valorLog(chaveAcessoSemPrefixo(dados.getChave()))
            + " | protocolo=" + valorLog(dados.getProtocolo())
            + " | sequencia=" + dados.getSequencia()
            + " | documentoEmitenteCarregado=" + valorLog(FabioUtil.soNumeros(documentoEmitente))
            + " | justificativaCaracteres=" + (justificativa == null ? 0 : justificativa.length()));
    }

    // Decompoe a chave de acesso de 44 digitos em seus campos para o log
    private void logChaveAcessoCancelamento(String chave) {
        // After removing the NFe prefix and non-digits, any length other than 44 is logged as
        // invalid with its digit count.
        String digitos = FabioUtil.soNumeros(chaveAcessoSemPrefixo(chave));
        if (digitos.length() != 44) {
            System.out.println("[NFe][Cancelamento][Chave] chave invalida | digitos=" + digitos.length() + " | valor="
                    + valorLog(digitos));
            return;
        }
        System.out.println("[NFe][Cancelamento][Chave] cUF=" + digitos.substring(0, 2) + " | AAMM="
                + digitos.substring(2, 6) + " | documentoEmitente=" + digitos.substring(6, 20) + " | modelo="
                + digitos.substring(20, 22) + " | serie=" + digitos.substring(22, 25) + " | numero="
                + digitos.substring(25, 34) + " | tipoEmissao=" + digitos.substring(34, 35) + " | codigoNumerico="
                + digitos.substring(35, 43) + " | digitoVerificador=" + digitos.substring(43, 44));
    }

    private void logCancelamentoAutor(String chave, String cnpjChave, String cnpjEmitente,
            CertificadoCancelamentoDiagnostico certificado) {
        // Two lines: the compared documents with the alias, then the certificate details; blanks
        // print as "nao identificado".
        System.out.println("[NFe][Cancelamento] Validacao autor evento | chave=" + chave + " | cnpjChave="
                + valorLog(cnpjChave) + " | cnpjEmitenteCarregado=" + valorLog(cnpjEmitente)
                + " | documentoCertificado=" + valorLog(certificado.documento()) + " | origemDocumentoCertificado="
                + valorLog(certificado.origemDocumento()) + " | aliasCertificado=" + valorLog(certificado.alias()));
        System.out.println("[NFe][Cancelamento][Certificado] documentoIcpBrasil="
                + valorLog(certificado.documentoIcpBrasil()) + " | titular=" + valorLog(certificado.titular())
                + " | subject=" + valorLog(certificado.subject()) + " | emissor=" + valorLog(certificado.emissor())
                + " | serialHex=" + valorLog(certificado.serialHex()) + " | validoDe="
                + valorLog(certificado.validoDe()) + " | validoAte=" + valorLog(certificado.validoAte())
                + " | algoritmoAssinatura=" + valorLog(certificado.algoritmoAssinatura()) + " | algoritmoChavePublica="
                + valorLog(certificado.algoritmoChavePublica()) + " | versaoX509=" + certificado.versaoX509());
    }

    private CertificadoCancelamentoDiagnostico diagnosticarCertificadoAtual() {
        // A missing certificate or store, a blank alias, a non-X.509 entry or any exception gives
        // the empty snapshot with the alias, so logging never fails.
        String alias = aliasCertificadoAtual();
        try {
            if (FiscalContext.obterCertificado() == null || FiscalContext.obterCertificado().getKs() == null
                    || alias.isBlank()) {
                return CertificadoCancelamentoDiagnostico.vazio(alias);
            }
            Certificate certificado = FiscalContext.obterCertificado().getKs().getCertificate(alias);
            if (!(certificado instanceof X509Certificate x509)) {
                return CertificadoCancelamentoDiagnostico.vazio(alias);
            }
            // Names are read in RFC 2253 form, which the LDAP name parser in atributoDn accepts.
            String subject = x509.getSubjectX500Principal().getName("RFC2253");
            String documentoIcpBrasil = documentoIcpBrasil(x509);
            // The document is searched in order: subject alternative name, end of the alias, end
            // of the subject CN.
            String documento = documentoCertificado(documentoIcpBrasil, alias, subject);
            String origemDocumento = origemDocumentoCertificado(documentoIcpBrasil, alias, subject);
            return new CertificadoCancelamentoDiagnostico(documento, origemDocumento, documentoIcpBrasil, alias,
                    atributoDn(subject, "CN"), subject, x509.getIssuerX500Principal().getName("RFC2253"),
                    x509.getSerialNumber().toString(16).toUpperCase(Locale.ROOT),
                    x509.getNotBefore().toInstant().toString(), x509.getNotAfter().toInstant().toString(),
                    x509.getSigAlgName(), x509.getPublicKey().getAlgorithm(), x509.getVersion());
        } catch (Exception e) {
            System.out.println("[NFe][Cancelamento] Nao foi possivel diagnosticar o certificado: " + e.getMessage());
            return CertificadoCancelamentoDiagnostico.vazio(alias);
        }
    }

    // Le o CPF/CNPJ da extensao SubjectAlternativeName (OID 2.5.29.17)
    private String documentoIcpBrasil(X509Certificate certificado) {
        try {
            // A missing extension or an unreadable value gives empty text; otherwise only digits
            // are kept.
            return Optional.ofNullable(certificado.getExtensionValue("2.5.29.17"))
                    .flatMap(DocumentoUtil::getDocumentoFromCertificado).map(FabioUtil::soNumeros).orElse("");
        } catch (Exception e) {
            System.out.println("[NFe][Cancelamento] Falha ao ler documento do SubjectAlternativeName: " + e.getMessage());
            return "";
        }
    }

    private String aliasCertificadoAtual() {
        return FiscalContext.obterCertificado() == null ? "" : FiscalContext.obterCertificado().getAlias();
    }

    private String valorMapa(Map<?, ?> mapa, String chave) {
        // A null map or value gives empty text, so messages never show null.
        Object valor = mapa == null ? null : mapa.get(chave);
        return valor == null ? "" : valor.toString();
    }

    static String chaveAcessoSemPrefixo(String chave) {
        // Removes every occurrence of "NFe" and trims; null becomes empty.
        return chave == null ? "" : chave.replace("NFe", "").trim();
    }

    static String cnpjDaChaveAcesso(String chave) {
        // Positions 6 to 19 of a 44-digit key hold the issuer's document; any other length gives
        // empty text.
        String digitos = FabioUtil.soNumeros(chaveAcessoSemPrefixo(chave));
        return digitos.length() == 44 ? digitos.substring(6, 20) : "";
    }

    // Compara documentos considerando CPF preenchido com "000" a esquerda como CNPJ de 14 digitos
    static boolean cnpjDivergenteCancelamento(String cnpjEsperado, String cnpjAtual) {
        // Only the listed length pairs are compared: "12345678901" against "00012345678901"
        // matches, and any pair with an empty or other-length side is not treated as divergent.
        String esperado = FabioUtil.soNumeros(cnpjEsperado);
        String atual = FabioUtil.soNumeros(cnpjAtual);
        if (esperado.length() == 14 && atual.length() == 14) {
            return !esperado.equals(atual);
        }
        if (esperado.length() == 14 && atual.length() == 11) {
            return !esperado.equals("000" + atual);
        }
        if (esperado.length() == 11 && atual.length() == 14) {
            return !("000" + esperado).equals(atual);
        }
        return false;
    }

    static boolean retornoCancelamentoAutorDivergente(Map<?, ?> dadosCancelamento) {
        // Joins both reasons and looks for "autor do evento diverge" ignoring case; a null map
        // gives false.
        if (dadosCancelamento == null) {
            return false;
        }
        String motivo = "";
        Object motivo1 = dadosCancelamento.get("motivo1");
        Object motivo2 = dadosCancelamento.get("motivo2");
        if (motivo1 != null) {
            motivo = motivo + motivo1.toString() + " ";
        }
        if (motivo2 != null) {
            motivo = motivo + motivo2.toString();
        }
        return motivo.toLowerCase(Locale.ROOT).contains("autor do evento diverge");
    }

    static String documentoCertificado(String documentoIcpBrasil, String alias, String subjectDn) {
        // Prefers the subject alternative name when it has 11 or 14 digits, then a document ending
        // the alias, then one ending the CN; empty when none is found.
        String documentoOficial = documentoValido(documentoIcpBrasil);
        if (!documentoOficial.isBlank()) {
            return documentoOficial;
        }
        String documentoAlias = documentoNoFinal(alias);
        if (!documentoAlias.isBlank()) {
            return documentoAlias;
        }
        return documentoNoFinal(atributoDn(subjectDn, "CN"));
    }

    static String origemDocumentoCertificado(String documentoIcpBrasil, String alias, String subjectDn) {
        // Names which of the three sources documentoCertificado used, checked in the same order.
        if (!documentoValido(documentoIcpBrasil).isBlank()) {
            return "SubjectAlternativeName ICP-Brasil";
        }
        if (!documentoNoFinal(alias).isBlank()) {
            return "alias";
        }
        if (!documentoNoFinal(atributoDn(subjectDn, "CN")).isBlank()) {
            return "Subject CN";
        }
        return "nao identificado";
    }

    private static String documentoValido(String valor) {
        // Digits only, accepted at 11 or 14 characters: "123.456.789-01" gives 12345678901 and
        // "1234" gives empty.
        String digitos = FabioUtil.soNumeros(valor);
        return digitos.length() != 11 && digitos.length() != 14 ? "" : digitos;
    }

    private static String documentoNoFinal(String texto) {
        // Null is treated as empty; returns the captured digits or empty.
        Matcher matcher = DOCUMENTO_NO_FINAL.matcher(texto == null ? "" : texto);
        return matcher.find() ? matcher.group(1) : "";
    }

    static String atributoDn(String dn, String atributo) {
        try {
            // Returns the first RDN of the given type, ignoring case, as text; null, empty or
            // invalid names give empty text.
            for (Rdn rdn : new LdapName(dn == null ? "" : dn).getRdns()) {
                if (rdn.getType().equalsIgnoreCase(atributo)) {
                    return String.valueOf(rdn.getValue());
                }
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    private String formatarDocumentoParaMensagem(String documento) {
        // A 14-digit value starting with 000 is shown as the 11-digit CPF inside: 00012345678901
        // shows as 123.456.789-01 and 12345678000199 as 12.345.678/0001-99. Other lengths show the
        // raw digits, or "nao identificado" when empty.
        String digitos = FabioUtil.soNumeros(documento);
        if (digitos.length() == 14 && digitos.startsWith("000")) {
            digitos = digitos.substring(3);
        }
        if (digitos.length() == 11) {
            return digitos.substring(0, 3) + "." + digitos.substring(3, 6) + "." + digitos.substring(6, 9) + "-"
                    + digitos.substring(9);
        }
        if (digitos.length() != 14) {
            return digitos.isBlank() ? "nao identificado" : digitos;
        }
        return digitos.substring(0, 2) + "." + digitos.substring(2, 5) + "." + digitos.substring(5, 8) + "/"
                + digitos.substring(8, 12) + "-" + digitos.substring(12);
    }

    private String valorLog(String valor) {
        return valor != null && !valor.isBlank() ? valor : "nao identificado";
    }

    private void abrirPedidoRealizadoNfe() {
        // The order window calls carregandoItemPedido with the chosen order id as text.
        try {
            JanelaAuxiliar janela = new JanelaAuxiliar(stage());
            janela.<PedidoRealizadoNfeController>show(
                "Selecione o Pedido",
                "/fxml/financeiro/extrairnfe/pedidoRealizadoNfe.fxml",
                controller -> controller.inicializar(this::carregandoItemPedido)
            );
        } catch (Exception e) {
            // Exceptions without a message are dropped without a dialog, as in the other window
            // openers.
            if (e.getMessage() != null && !e.getMessage().isBlank()) {
                Alerta.mostrarAlerta(owner(), "Erro ao abrir pedidos", e.getMessage());
            }
        }
    }

    private void abrirNotasRef() {
        try {
            JanelaAuxiliar janela = new JanelaAuxiliar(stage());
            // The window gets the next sequence number and adds rows straight into relacaoNotaRef.
            janela.<NotasRefController>show(
                "Notas Referenciada",
                "/fxml/financeiro/extrairnfe/notasRef.fxml",
                controller -> controller.inicializar(relacaoNotaRef.size() + 1, relacaoNotaRef::add)
            );
        } catch (Exception e) {
            if (e.getMessage() != null && !e.getMessage().isBlank()) {
                Alerta.mostrarAlerta(owner(), "Erro ao abrir notas referenciadas", e.getMessage());
            }
        }
    }

    private void abrirMarketing() {
        try {
            JanelaAuxiliar janela = new JanelaAuxiliar(stage());
            // After show returns, the intermediary list is reloaded from tbl_marketing.
            janela.<MarketingController>show("Marketing", "/fxml/financeiro/extrairnfe/marketing.fxml");
            carregarMarketingIntermediadores();
        } catch (Exception e) {
            if (e.getMessage() != null && !e.getMessage().isBlank()) {
                Alerta.mostrarAlerta(owner(), "Erro ao abrir Marketing", e.getMessage());
            }
        }
    }

    private void abrirMacro(int macro) {
        try {
            JanelaAuxiliar janela = new JanelaAuxiliar(stage());
            // The macro number is passed to the window, which appends its text through
            // textoCampoAoConsumidor.
            janela.<MacroController>show(
                "Macro",
                "/fxml/financeiro/extrairnfe/macro.fxml",
                controller -> controller.inicializar(macro, this::textoCampoAoConsumidor)
            );
        } catch (Exception e) {
            if (e.getMessage() != null && !e.getMessage().isBlank()) {
                Alerta.mostrarAlerta(owner(), "Erro ao abrir Macro", e.getMessage());
            }
        }
    }

    private void abrirEnderecoNfe(NfeEnderecoController.EnderecoEnum operacao) {
        try {
            // Without issuer data the window is not opened.
            ListDadosEmitente emitente = obterDadosEmitente();
            if (emitente == null) {
                return;
            }
            // The window starts from the current checkbox state and reports back whether the
            // address is in use, which sets the matching checkbox.
            boolean habilitado = operacao == NfeEnderecoController.EnderecoEnum.EMITENTE ?
                    bLocalRetirada.isSelected() : bLocalEntrega.isSelected();
            JanelaAuxiliar janela = new JanelaAuxiliar(stage());
            janela.<NfeEnderecoController>show(
                "Endereço",
                "/fxml/financeiro/extrairnfe/nfeEndereco.fxml",
                controller -> controller.inicializar(emitente, operacao, habilitado, selecionado -> {
                    if (operacao == NfeEnderecoController.EnderecoEnum.EMITENTE) {
                        marcar(bLocalRetirada, selecionado);
                    } else {
                        marcar(bLocalEntrega, selecionado);
                    }
                })
            );
        } catch (Exception e) {
            if (e.getMessage() != null && !e.getMessage().isBlank()) {
                Alerta.mostrarAlerta(owner(), "Erro ao abrir Endereço", e.getMessage());
            }
        }
    }

    private void carregarMarketingIntermediadores() {
        // Rebuilds the intermediary combo from every tbl_marketing row as "cnpj | login", falling
        // back to "NÃO INFORMADO", and selects the first entry.
        limparCombo(txTipoAtendimento2);
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("select * from tbl_marketing");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                adicionarItemCombo(txTipoAtendimento2, rs.getString("cnpj") + " | " + rs.getString("login"));
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), e.getMessage());
        }
        if (txTipoAtendimento2 != null && txTipoAtendimento2.getItems().isEmpty()) {
            adicionarItemCombo(txTipoAtendimento2, "NÃO INFORMADO");
        }
        selecionarIndice(txTipoAtendimento2, 0);
    }

    public void carregandoItemPedido(String pedido) {
        // Order lines reuse the product search, so it must be buildable, which needs an owner
        // stage.
        PesquisaService pesquisa = pesquisaProdutoPedidoNfe();
        if (pesquisa == null) {
            Alerta.mostrarAlerta(owner(), "Atenção", "Janela da pesquisa de produto não foi inicializada.");
            return;
        }

        try {
            // A non-numeric id throws and is reported. Each order line is fed to the search by
            // product id, and the search callback adds it using produtoPedidoAtual.
            int idPedido = Integer.parseInt(pedido);
            for (PedidoProdutoNfeModel itemPedido : pedidoRealizadoNfeService.buscarProdutosPedido(idPedido)) {
                produtoPedidoAtual = itemPedido;
                pesquisa.retornaUmItem(itemPedido.getIdProduto());
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao carregar pedido", e.getMessage());
        } finally {
            // Cleared whatever happens, so the search callback outside this loop adds nothing.
            produtoPedidoAtual = null;
        }
    }

	private void pesquisarProdutoNfe() {
		// The normalized term replaces the field text and is handed to the search, which calls
		// back with the chosen item; a blank term only refocuses the field.
		String termo = PesquisaService.normalizarTermoPesquisa(texto(txProd3));
		if (termo.isBlank()) {
			focar(txProd3);
			return;
		}

        PesquisaService pesquisa = pesquisaProdutoNfe();
        if (pesquisa == null) {
            Alerta.mostrarAlerta(owner(), "Atenção", "Janela da pesquisa de produto não foi inicializada.");
            return;
        }

		texto(txProd3, termo);
        pesquisa.setTextoPesq(termo);
	}

	/**
	 * Called by the product editor; adding recalculates totals and sends focus back to the product
	 * field.
	 */
	public void inserirProduto(ProdutoList item) {
		if (item == null) {
			return;
		}
		relacaoProduto.add(item);
		tabelaProduto.refresh();
		fazerCalculoTotais();
		focar(txProd3);
	}

	/**
	 * Removes the product at the given position for the editor's update path; invalid positions
	 * are ignored.
	 */
	public void atualizarProduto(int row) {
		if (row < 0 || row >= relacaoProduto.size()) {
			return;
		}
		relacaoProduto.remove(row);
		tabelaProduto.refresh();
		fazerCalculoTotais();
	}

	private void deletarTodosProdutos() {
		// Clears every product and zeroes the totals.
		relacaoProduto.clear();
		tabelaProduto.refresh();
		fazerCalculoTotais();
	}

	private void deletarProdutoSelecionado() {
		// Without a valid selection the user is warned and nothing changes.
		int row = tabelaProduto.getSelectionModel().getSelectedIndex();
		if (row < 0 || row >= relacaoProduto.size()) {
			Alerta.mostrarAlerta(owner(), "Atenção", "Selecione um produto para deletar.");
			return;
		}
		relacaoProduto.remove(row);
		tabelaProduto.refresh();
		fazerCalculoTotais();
	}

	private void editarProdutoSelecionado() {
		int row = tabelaProduto.getSelectionModel().getSelectedIndex();
		if (row < 0 || row >= relacaoProduto.size()) {
			Alerta.mostrarAlerta(owner(), "Atenção", "Selecione um produto para editar.");
			return;
		}
		// The editor receives the product and its index.
		abrirProdutoNfe(relacaoProduto.get(row), row, true);
	}

    private void deletarNotaRefSelecionada() {
        // Without a valid selection the user is warned; after deletion the rest are renumbered.
        int row = tabelaNotaRef.getSelectionModel().getSelectedIndex();
        if (row < 0 || row >= relacaoNotaRef.size()) {
            Alerta.mostrarAlerta(owner(), "Atenção", "Selecione uma nota referenciada para deletar.");
            return;
        }
        relacaoNotaRef.remove(row);
        renumerarNotasRef();
    }

    private void renumerarNotasRef() {
        // Rows are replaced with copies padded to three columns and renumbered from 1; the set
        // calls also make the table redraw.
        for (int i = 0; i < relacaoNotaRef.size(); i++) {
            List<String> linha = new ArrayList<>(relacaoNotaRef.get(i));
            while (linha.size() < 3) {
                linha.add("");
            }
            linha.set(0, String.valueOf(i + 1));
            relacaoNotaRef.set(i, linha);
        }
    }

	private void inserirReboque() {
		// A plate shorter than 3 characters is refused.
		if (texto(txPlaca1).length() < 3) {
			Alerta.mostrarAlerta(owner(), "ADD na Placa do Reboque");
			focar(txPlaca1);
			return;
		}
		List<String> reboque = new ArrayList<>();
		// Trailer row: sequence, simplified plate, UF and upper-case RNTC.
		reboque.add(String.valueOf(relacaoReboque.size() + 1));
		reboque.add(FabioUtil.textoSimples(texto(txPlaca1)));
		reboque.add(valorCombo(txUF9));
		reboque.add(texto(txRNTC1).toUpperCase(Locale.ROOT).trim());
		relacaoReboque.add(reboque);
		texto(txPlaca1, "");
		texto(txRNTC1, "");
		focar(txPlaca1);
	}

	private ContextMenu menuReboque() {
		MenuItem deletar = new MenuItem("Deletar");
		deletar.setOnAction(e -> deletarReboqueSelecionado());
		return new ContextMenu(deletar);
	}

	private void deletarReboqueSelecionado() {
		// No selection does nothing here, without a warning.
		int row = tabelaReboque.getSelectionModel().getSelectedIndex();
		if (row < 0 || row >= relacaoReboque.size()) {
			return;
		}
		relacaoReboque.remove(row);
		renumerarReboques();
	}

	private void renumerarReboques() {
		// Same renumbering as reference notes, padded to four columns.
		for (int i = 0; i < relacaoReboque.size(); i++) {
			List<String> reboque = new ArrayList<>(relacaoReboque.get(i));
			while (reboque.size() < 4) {
				reboque.add("");
			}
			reboque.set(0, String.valueOf(i + 1));
			relacaoReboque.set(i, reboque);
		}
	}

    private void incluirVolume() {
        // Quantity and both weights are required; species, brand and numbering are optional and
        // stored upper-case.
        if (texto(txQuantidade).isBlank()) {
            Alerta.mostrarAlerta(owner(), "Atenção", "Informe a quantidade");
            focar(txQuantidade);
            return;
        }
        if (texto(txPesoLiquido).isBlank()) {
            Alerta.mostrarAlerta(owner(), "Atenção", "Informe o peso líquido");
            focar(txPesoLiquido);
            return;
        }
        if (texto(txPesoBruto).isBlank()) {
            Alerta.mostrarAlerta(owner(), "Atenção", "Informe a peso bruto");
            focar(txPesoBruto);
            return;
        }
        List<String> volume = new ArrayList<>();
        volume.add(String.valueOf(relacaoVolume.size() + 1));
        volume.add(texto(txQuantidade));
        volume.add(texto(txEspecie).toUpperCase(Locale.ROOT));
        volume.add(texto(txMarca).toUpperCase(Locale.ROOT));
        volume.add(texto(txNumeracao).toUpperCase(Locale.ROOT));
        volume.add(texto(txPesoLiquido));
        volume.add(texto(txPesoBruto));
        relacaoVolume.add(volume);
        // Each new volume gets an empty seal list at the same index.
        relacaoLacreVolume.add(new ArrayList<>());
        texto(txQuantidade, "");
        texto(txEspecie, "");
        texto(txMarca, "");
        texto(txNumeracao, "");
        texto(txPesoLiquido, "");
        texto(txPesoBruto, "");
        focar(txQuantidade);
    }

    private ContextMenu menuNotaRef() {
        MenuItem deletar = new MenuItem("Deletar");
        deletar.setOnAction(e -> deletarNotaRefSelecionada());
        return new ContextMenu(deletar);
    }

    private ContextMenu menuVolume() {
        // Seal details first, then deletion.
        MenuItem detalhes = new MenuItem("Detalhes lacres");
        detalhes.setOnAction(e -> abrirDetalhesLacresVolume());
        MenuItem deletar = new MenuItem("Deletar");
        deletar.setOnAction(e -> deletarVolumeSelecionado());
        ContextMenu menu = new ContextMenu();
        menu.getItems().addAll(detalhes, deletar);
        return menu;
    }

    private ContextMenu menuPagamento() {
        MenuItem deletar = new MenuItem("Deletar");
        deletar.setOnAction(e -> deletarPagamentoSelecionado());
        return new ContextMenu(deletar);
    }

    private ContextMenu menuDuplicata() {
        // Removes the selected installment.
        MenuItem deletar = new MenuItem("Delete");
        deletar.setOnAction(e -> deletarDuplicataSelecionada());
        return new ContextMenu(deletar);
    }

    private void abrirDetalhesLacresVolume() {
        // Normalizes first so the volume index always has a seal list; the window receives that
        // list and edits it in place.
        int row = tabelaVolume.getSelectionModel().getSelectedIndex();
        if (row < 0 || row >= relacaoVolume.size()) {
            Alerta.mostrarAlerta(owner(), "Atenção", "Selecione um volume.");
            return;
        }
        normalizarLacresVolume();
        List<String> lacres = relacaoLacreVolume.get(row);
        try {
            new JanelaAuxiliar(stage()).<VolumeTransportadoController>show("Detalhes lacres", "/fxml/financeiro/extrairnfe/volumeTransportado.fxml",
                    controller -> controller.inicializar(lacres));
        } catch (Exception e) {
            if (e.getMessage() != null && !e.getMessage().isBlank()) {
                Alerta.mostrarAlerta(owner(), "Erro ao abrir lacres", e.getMessage());
            }
        }
    }

    private void deletarVolumeSelecionado() {
        int row = tabelaVolume.getSelectionModel().getSelectedIndex();
        if (row < 0 || row >= relacaoVolume.size()) {
            Alerta.mostrarAlerta(owner(), "Atenção", "Selecione um volume para deletar.");
            return;
        }
        relacaoVolume.remove(row);
        // Removes the matching seal list so the indexes stay aligned.
        if (row < relacaoLacreVolume.size()) {
            relacaoLacreVolume.remove(row);
        }
        renumerarVolumes();
    }

    private void renumerarVolumes() {
        // Pads rows to seven columns, renumbers them and realigns the seals.
        for (int i = 0; i < relacaoVolume.size(); i++) {
            List<String> volume = new ArrayList<>(relacaoVolume.get(i));
            while (volume.size() < 7) {
                volume.add("");
            }
            volume.set(0, String.valueOf(i + 1));
            relacaoVolume.set(i, volume);
        }
        normalizarLacresVolume();
    }

    private void normalizarLacresVolume() {
        // Pads with empty lists or drops trailing entries until both lists have the same size.
        while (relacaoLacreVolume.size() < relacaoVolume.size()) {
            relacaoLacreVolume.add(new ArrayList<>());
        }
        while (relacaoLacreVolume.size() > relacaoVolume.size()) {
            relacaoLacreVolume.remove(relacaoLacreVolume.size() - 1);
        }
    }

    private void abrirProdutoNfe(ProdutoList produto, int row, boolean editar) {
        try {
            // The editor receives this controller so it can call inserirProduto or
            // atualizarProduto back; editing loads the existing product, adding loads the new one.
            new JanelaAuxiliar(stage()).showComPerfilTelaPrincipal("Produto NF-e", "/fxml/financeiro/extrairnfe/produtoNfe.fxml",
                    (ProdutoNfeController controller) -> {
                        controller.configurarNotaFiscal(this);
                        if (editar) {
                            controller.atualizarProduto(produto, row);
                        } else {
                            controller.carregarProdutoADD(produto);
                            controller.focus();
                        }
                    });
        } catch (Exception e) {
            if (e.getMessage() != null && !e.getMessage().isBlank()) {
                Alerta.mostrarAlerta(owner(), "Erro ao abrir Produto NF-e", e.getMessage());
            }
        }
    }

    private PesquisaService pesquisaProdutoNfe() {
        // Built once per controller and only when an owner stage exists. The chosen item becomes a
        // one-unit product opened in the editor, and the search field is cleared.
        if (pesquisaProdutoNfe != null) {
            return pesquisaProdutoNfe;
        }
        Stage ownerStage = stage();
        if (ownerStage == null) {
            return null;
        }
        pesquisaProdutoNfe = new PesquisaService(ownerStage) {
            // No action for this hook on this screen.
            @Override
            public void codBalanca() {
            }

            @Override
            public void execultarAposPesquisaDinamicofinal(ItemPesquisado itemRetorno) {
                ProdutoList produto = NfcController.this.criarProdutoPesquisa(itemRetorno);
                NfcController.this.texto(NfcController.this.txProd3, "");
                NfcController.this.abrirProdutoNfe(produto, -1, false);
            }
        };
        return pesquisaProdutoNfe;
    }

    private PesquisaService pesquisaProdutoPedidoNfe() {
        // A separate search for order items: its callback acts only while produtoPedidoAtual is
        // set by carregandoItemPedido.
        if (pesquisaProdutoPedidoNfe != null) {
            return pesquisaProdutoPedidoNfe;
        }
        Stage ownerStage = stage();
        if (ownerStage == null) {
            return null;
        }
        pesquisaProdutoPedidoNfe = new PesquisaService(ownerStage) {
            @Override
            public void codBalanca() {
            }

            @Override
            public void execultarAposPesquisaDinamicofinal(ItemPesquisado itemRetorno) {
                PedidoProdutoNfeModel itemPedido = NfcController.this.produtoPedidoAtual;
                if (itemPedido != null) {
                    NfcController.this.preencherDetalheProdutoPedidoAuto(itemRetorno, itemPedido);
                }
            }
        };
        return pesquisaProdutoPedidoNfe;
    }

    private void preencherDetalheProdutoPedidoAuto(ItemPesquisado itemRetorno, PedidoProdutoNfeModel itemPedido) {
        // Any failure for one line is reported and the loop in carregandoItemPedido goes on.
        try {
            ProdutoList produto = criarProdutoPesquisa(itemRetorno);
            aplicarDadosPedido(produto, itemPedido);
            adicionarProdutoPedidoComCalculo(produto);
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao carregar produto do pedido", e.getMessage());
        }
    }

    private void aplicarDadosPedido(ProdutoList produto, PedidoProdutoNfeModel itemPedido) {
        // Order values replace the search defaults: quantity, unit price, discount, surcharge as
        // other expenses, and a gross total of price times quantity truncated to four decimals, so
        // 3 × 1,3333 gives 3,9999.
        BigDecimal quantidade = valorDecimal(itemPedido.getQuantidade());
        BigDecimal preco = valorDecimal(itemPedido.getPreco());
        produto.setPrecoUnitario(preco);
        produto.setValorComercial(preco);
        produto.setQuantTrib(quantidade);
        produto.setValorTrib(preco);
        produto.setSeguro(BigDecimal.ZERO);
        produto.setDesc(valorDecimal(itemPedido.getDesconto()));
        produto.setFrete(BigDecimal.ZERO);
        produto.setOutrasDesp(valorDecimal(itemPedido.getAcrescimo()));
        produto.setQuantidade(quantidade);
        produto.setValorTotalBruto(preco.multiply(quantidade).setScale(4, RoundingMode.DOWN));
    }

    private void adicionarProdutoPedidoComCalculo(ProdutoList produto) throws Exception {
        // Loads the product editor without showing it and lets adicionarAutomaticamente compute
        // and add the item.
        FXMLLoader loader = FXMLResources.loader("/fxml/financeiro/extrairnfe/produtoNfe.fxml");
        loader.load();
        ProdutoNfeController controller = loader.getController();
        controller.configurarNotaFiscal(this);
        controller.carregarProdutoADD(produto);
        controller.focus();
        controller.adicionarAutomaticamente();
    }

    private ProdutoList criarProdutoPesquisa(ItemPesquisado item) {
        // Builds a one-unit product from a search result with computed tax values zeroed; a null
        // item gives an empty product.
        ProdutoList produto = new ProdutoList();
        if (item == null) {
            return produto;
        }
        BigDecimal preco = valorDecimal(item.getPreco());
        BigDecimal quantidade = BigDecimal.ONE;
        // A missing unit becomes UN, used for both commercial and taxable units.
        String unidade = valorOuPadrao(item.getUnidadeComercial(), "UN");
        String codBarras = valorTexto(item.getCodBarras());
        String codItem = valorTexto(item.getCodProduto());

        produto.setIdItem(String.valueOf(item.getIdProduto()));
        produto.setProduto(valorTexto(item.getProduto()).toUpperCase(Locale.ROOT));
        produto.setCaracteristica(valorTexto(item.getCaracteristica()));
        produto.setAplicacao(valorTexto(item.getAplicacao()));
        produto.setFabricante(valorTexto(item.getFabricante()));
        produto.setLocalizacao(valorTexto(item.getLocalizacao()));

        produto.setUniComercial(unidade);
        produto.setUniComercTrib(unidade);
        produto.setPrecoUnitario(preco);
        produto.setValorComercial(preco);
        produto.setQuantTrib(quantidade);
        produto.setValorTrib(preco);
        produto.setSeguro(BigDecimal.ZERO);
        produto.setDesc(BigDecimal.ZERO);
        produto.setFrete(BigDecimal.ZERO);
        produto.setOutrasDesp(BigDecimal.ZERO);
        produto.setQuantidade(quantidade);
        produto.setValorTotalBruto(preco.multiply(quantidade));

        // A valid EAN-13 fills both barcode fields; otherwise they stay empty and the barcode
        // serves as item code when none is given.
        if (Validacao.isValidoSemZeroEAN13(codBarras)) {
            produto.setEan(codBarras);
            produto.setEanTrib(codBarras);
        } else {
            produto.setEan("");
            produto.setEanTrib("");
            if (codItem.isBlank()) {
                codItem = codBarras;
            }
        }
        // Item codes are cut to 60 characters.
        produto.setCodItem(codItem.length() > 60 ? codItem.substring(0, 60) : codItem);
        produto.setNCM(valorTexto(item.getNcm()));
        produto.setCEST(valorTexto(item.getCest()));
        produto.setCFOP(valorTexto(item.getCfop()));
        produto.setOrigem(valorTexto(item.getOrigem()));
        produto.setCstIcms(valorTexto(item.getCst()));
        produto.setIcmsAliq(valorDecimal(item.getAliqIcms()));
        produto.setIcmsredbc(valorDecimal(item.getReducaoBcIcms()));
        produto.setIcmsmodbc(item.getIndexModDetBcIcms());
        produto.setIcmsAliqST(valorDecimal(item.getAliqIcmsSt()));
        produto.setIcmsredbcst(valorDecimal(item.getReducaoBcIcmsSt()));
        produto.setIcmsmodbcSt(item.getIndexModDetBcIcmsSt());
        produto.setIcmsMVAST(valorDecimal(item.getMargValorAdicSt()));
        produto.setBcICMS(BigDecimal.ZERO);
        produto.setBcICMSST(BigDecimal.ZERO);
        produto.setICMSValor(BigDecimal.ZERO);
        produto.setICMSValorST(BigDecimal.ZERO);
        produto.setIcmsCred(BigDecimal.ZERO);
        produto.setIcmsaliqCreditoSn(BigDecimal.ZERO);

        // IPI, PIS and COFINS keep their groups and rates, with bases and values zeroed.
        produto.setIPIAtivo(false);
        produto.setCstIpi(valorTexto(item.getGrupoIpi()));
        produto.setIPIBC(BigDecimal.ZERO);
        produto.setIPIPorcentagem(valorDecimal(item.getAliqPercentualIpi()));
        produto.setIPIReais(valorDecimal(item.getAliqReaisIpi()));
        produto.setIPIValor(BigDecimal.ZERO);

        produto.setCstPis(valorTexto(item.getGrupoPis()));
        produto.setPisBc(BigDecimal.ZERO);
        produto.setPisPorcentagem(valorDecimal(item.getAliqPercentualPis()));
        produto.setPisReais(valorDecimal(item.getAliqReaisPis()));
        produto.setPisValor(BigDecimal.ZERO);

        produto.setCstCofins(valorTexto(item.getGrupoCofins()));
        produto.setCofinsBC(BigDecimal.ZERO);
        produto.setCofinsPorcentagem(valorDecimal(item.getAliqPercentualCofins()));
        produto.setCofinsReais(valorDecimal(item.getAliqReaisCofins()));
        produto.setCofinsValor(BigDecimal.ZERO);

        produto.setIIBc(BigDecimal.ZERO);
        produto.setIIDescAduaneiras(BigDecimal.ZERO);
        produto.setIIIOF(BigDecimal.ZERO);
        produto.setIIPorcentagem(BigDecimal.ZERO);
        produto.setIIValor(BigDecimal.ZERO);

        produto.setBaseCalculo(BigDecimal.ZERO);
        produto.setcBenefFiscal(valorTexto(item.getCbenef()));
        produto.setcProdANP(valorTexto(item.getAnp()));
        produto.setDescANP(valorTexto(item.getDescAnp()));
        return produto;
    }

    private void fazerCalculoTotais() {
        // Every total is a sum over relacaoProduto with null values counted as zero; II, tax total
        // and desonerated ICMS stay at zero here.
        BigDecimal vST, vProduto, vFrete, vSeg, vDesc, vII, vIPI, vPIS, vCOFINS, vOutro,
                vNF, vTotTrib, vBC, vICMS, vICMSDeston;

        somaProduto(item -> item.getVICMSUFDest());
        vICMSDeston = BigDecimal.ZERO;
        vBC = somaProduto(item -> item.getBcICMS());
        vICMS = somaProduto(item -> item.getICMSValor());
        BigDecimal vBCST = somaProduto(item -> item.getBcICMSST());
        vST = somaProduto(item -> item.getICMSValorST());
        vProduto = somaProduto(item -> item.getValorTotalBruto());
        vFrete = somaProduto(item -> item.getFrete());
        vSeg = somaProduto(item -> item.getSeguro());
        vDesc = somaProduto(item -> item.getDesc());
        vII = BigDecimal.ZERO;
        vIPI = somaProduto(item -> item.getIPIValor());
        vPIS = somaProduto(item -> item.getPisValor());
        vCOFINS = somaProduto(item -> item.getCofinsValor());
        vOutro = somaProduto(item -> item.getOutrasDesp());
        vTotTrib = BigDecimal.ZERO;

        // Note total = products + freight + insurance + other + ICMS ST + II + IPI − discount −
        // desonerated ICMS; products 100,00, freight 10,00, IPI 5,00 and discount 15,00 give
        // 100,00.
        vNF = vProduto.add(vFrete)
                .add(vSeg)
                .add(vOutro)
                .add(vST)
                .add(vII)
                .add(vIPI)
                .subtract(vDesc)
                .subtract(vICMSDeston);

        textoValor(txBaseDeCal3, vBC);
        textoValor(txTotalICMS3, vICMS);
        textoValor(txTotalICMSDesconerado3, vICMSDeston);
        textoValor(txBCICMSST3, vBCST);
        textoValor(txTotalICMSST3, vST);
        textoValor(txTotalProdutoServ3, vProduto);
        textoValor(txTotalFrete3, vFrete);
        textoValor(txTotalSeguro3, vSeg);
        textoValor(txTotalDesconto3, vDesc);
        textoValor(txTotalII3, vII);
        textoValor(txTotalIPI3, vIPI);
        textoValor(txPIS3, vPIS);
        textoValor(txCOFINS3, vCOFINS);
        textoValor(txOutrasDespesas3, vOutro);
        textoValor(txTotalDoTrib3, vTotTrib);
        textoValor(txTotalNota3, vNF);
        textoValor(txTotalICMSPartilha3, BigDecimal.ZERO);
        textoValor(txTotalICMSDest3, BigDecimal.ZERO);
        textoValor(txTotalICMSFCP3, BigDecimal.ZERO);
        textoValor(txValorTotalNota1, vNF);
        textoValor(txValorTotalNota2, vNF);

        // The payment summary follows the new total.
        calculoPagamento(vNF);
    }

    private void calculoPagamento(BigDecimal totalNota) {
        // A null total counts as zero.
        BigDecimal total = valorDecimal(totalNota);
        BigDecimal pagamento = somarColuna(relacaoPagamento, 1);
        BigDecimal troco = calcularTroco(total, pagamento);
        textoValor(qNota, total);
        textoValor(qPagamento, pagamento);
        textoValor(qTroco, troco);
    }

    /**
     * Change is payments minus total, never negative, with nulls as zero: 150 paid on 120 gives
     * 30, 100 paid on 120 gives 0.
     */
    static BigDecimal calcularTroco(BigDecimal totalNota, BigDecimal totalPagamentos) {
        BigDecimal total = totalNota == null ? BigDecimal.ZERO : totalNota;
        BigDecimal pagamentos = totalPagamentos == null ? BigDecimal.ZERO : totalPagamentos;
        BigDecimal troco = pagamentos.subtract(total);
        return troco.signum() < 0 ? BigDecimal.ZERO : troco;
    }

    private void incluirPg() {
        // An installment needs number and value; its date comes from the picker or today.
        if (texto(txNumeroFatura).isBlank()) {
            Alerta.mostrarAlerta(owner(), "Atenção", "Informe o número da fatura");
            focar(txNumeroFatura);
            return;
        }
        if (texto(txValor).isBlank()) {
            Alerta.mostrarAlerta(owner(), "Atenção", "Informe o valor da duplicata");
            focar(txValor);
            return;
        }
        BigDecimal valor = decimal(txValor);
        List<String> linha = new ArrayList<>();
        // The number is padded by numeroParcela, so the fourth row gets 004.
        linha.add(numeroParcela(relacaoDuplicata.size() + 1));
        linha.add(FormatGeral.formatoData(dataDuplicataSelecionada()));
        linha.add(FormatGeral.formatoDinheiro(valor));
        relacaoDuplicata.add(linha);
        // The date resets to today and focus returns to it for the next installment.
        setDataVencimentoHoje();
        texto(txValor, "");
        focar(txDataVencimento);
    }

    // ===============================================================================================================
    // Pagamento, cobrança, duplicatas, formas e datas auxiliares

    private boolean addPagamento() {
        // The value must be positive. At index 15, "99=Outros", a description of at least two
        // characters is asked and stored upper-case; dismissing or a shorter text adds nothing.
        BigDecimal valorPagamento = decimal(jFormattedTextField5);
        if (valorPagamento.compareTo(BigDecimal.ZERO) <= 0) {
            Alerta.mostrarAlerta(owner(), "Atenção", "Erro, valor informado");
            return false;
        }

        String outros = "";
        if (indiceSelecionado(jComboBox1) == 15) {
            outros = Alerta.pedirTexto(owner(), "Outros", null, "Discrimine o tipo de operação", "");
            if (outros == null) {
                return false;
            }
            outros = outros.toUpperCase(Locale.ROOT).trim();
            if (outros.length() < 2) {
                return false;
            }
        }

        // Row layout: method, amount, then integration type, brand and two digit-only fields for
        // the card indices 2 and 3; other methods leave those empty and put the description last.
        List<String> linha = new ArrayList<>();
        linha.add(valorCombo(jComboBox1));
        linha.add(FormatGeral.formatoDinheiro(valorPagamento));
        if (indiceSelecionado(jComboBox1) != 2 && indiceSelecionado(jComboBox1) != 3) {
            linha.add("");
            linha.add("");
            linha.add("");
            linha.add("");
            linha.add(outros);
        } else {
            linha.add(valorCombo(jComboBox2));
            linha.add(valorCombo(jComboBox3));
            linha.add(FabioUtil.soNumeros(texto(jTextField1)));
            linha.add(FabioUtil.soNumeros(texto(jTextField2)));
            linha.add("");
        }
        relacaoPagamento.add(linha);
        // Refreshes the payment sum and change, then zeroes the input.
        recalcularPagamento();
        textoValor(jFormattedTextField5, BigDecimal.ZERO);
        return true;
    }

    private void deletarPagamentoSelecionado() {
        // Without a valid selection the user is warned.
        int row = tabelaPagamento.getSelectionModel().getSelectedIndex();
        if (row >= 0 && row < relacaoPagamento.size()) {
            relacaoPagamento.remove(row);
            recalcularPagamento();
        } else {
            Alerta.mostrarAlerta(owner(), "Atenção", "Selecione um pagamento para deletar.");
        }
    }

    private void deletarDuplicataSelecionada() {
        int row = tabelaPg.getSelectionModel().getSelectedIndex();
        if (row >= 0 && row < relacaoDuplicata.size()) {
            relacaoDuplicata.remove(row);
            // Installments are renumbered after a deletion.
            renumerarDuplicatas();
        } else {
            Alerta.mostrarAlerta(owner(), "Atenção", "Selecione uma duplicata para deletar.");
        }
    }

    private void renumerarDuplicatas() {
        for (int i = 0; i < relacaoDuplicata.size(); i++) {
            List<String> linha = new ArrayList<>(relacaoDuplicata.get(i));
            while (linha.size() < 3) {
                linha.add("");
            }
            linha.set(0, numeroParcela(i + 1));
            relacaoDuplicata.set(i, linha);
        }
    }

    private void recalcularPagamento() {
        // Sums column 1 and recomputes change against the total already shown in qNota.
        textoValor(qPagamento, somarColuna(relacaoPagamento, 1));
        calculoPagamento(decimal(qNota));
    }

    private String numeroParcela(int numero) {
        // Pads single digits with two zeros and two-digit numbers with one: 7 gives 007 and 42
        // gives 042.
        String texto = String.valueOf(numero);
        if (texto.length() == 1) {
            return "00" + texto;
        }
        return "0" + texto;
    }

    private LocalDate dataDuplicataSelecionada() {
        // Falls back to today when no due date is picked.
        if (txDataVencimento != null && txDataVencimento.getValue() != null) {
            return txDataVencimento.getValue();
        }
        return LocalDate.now();
    }

    private void setDataVencimentoHoje() {
        if (txDataVencimento != null) {
            txDataVencimento.setValue(LocalDate.now());
        }
    }

    // ===============================================================================================================
    // Tela principal da NF-e, cabeçalho, números e identificação

    private BigDecimal somaProduto(Function<ProdutoList, BigDecimal> getter) {
        // Sums one getter over all products, counting null results and throwing getters as zero.
        BigDecimal total = BigDecimal.ZERO;
        for (ProdutoList produto : relacaoProduto) {
            total = total.add(valorDecimalProdutoTotal(produto, getter));
        }
        return total;
    }

    private void prepararNovaNfe() {
        // A new note starts at status "0" with a random code from 10000000 to 99999998.
        status = "0";
        cNF = new Random().nextInt(89999999) + 10000000;
        // The default series and number are read before the form is cleared.
        int[] serieNumero = buscarSerieNumeroPadrao();

        // Order: clear, issuer defaults, numbering and date, combo defaults and tabs, then
        // setarBotoesEdicao unlocks the form for status "0" and the transport locks follow.
        limparEdicaoNfe();
        aplicarDadosEmitentePadrao();

        texto(txModelo1, "55");
        texto(txSerie1, formatarNumero(serieNumero[0], 3));
        texto(txNumero1, formatarNumero(serieNumero[1], 9));
        texto(txNumeroCopia, formatarNumero(serieNumero[1], 9));
        texto(txDatahoraEmissao1, FormatGeral.formatoDataHora(LocalDateTime.now()));
        carregarMarketingIntermediadores();

        selecionarIndice(txTipoDocumento1, 1);
        selecionarIndice(txTipoAtendimento1, 0);
        selecionarIndice(txFinalidadeEmissao1, 0);
        selecionarIndice(txTipoAtendimento2, 0);
        selecionarIndice(cbTipoDocumento, 0);
        selecionarIndice(txTipoContribuinte2, 0);
        selecionarIndice(jComboBox4, 0);
        selecionarIndice(txModFrete5, 3);
        selecionarIndice(jComboBox1, 0);
        selecionarIndice(jComboBox2, 1);
        selecionarIndice(jComboBox3, 0);
        selecionarIndice(jComboBox9, 0);
        setDataVencimentoHoje();

        selecionarAba(painelcorpo2, 0);
        selecionarAba(jTabbedPane1, 0);
        selecionarAba(jTabbedPane2, 0);
        selecionarAba(jTabbedPane3, 0);
        selecionarAba(jTabbedPane4, 0);

        setarBotoesEdicao();
        aplicarBloqueiosCondicionaisTransporte();
    }

    private void limparEdicaoNfe() {
        // Blanks the form: identity fields, all text, totals written as formatted zero, tables and
        // seals emptied, and transport set to exempt with vehicle mode.
        idNfeAtual = 0;
        xmlAutorizado = "";
        texto(txStatus, "");
        texto(txChave, "");
        texto(txDataEntSaida1, "");
        texto(txNaturezaOp1, "");
        texto(txCnpjCpfDest, "");
        texto(txNomeDest, "");
        texto(txInsEst2, "");
        texto(txSuframa2, "");
        texto(txIncMun2, "");
        texto(txCep2, "");
        texto(txLogradouro2, "");
        texto(txNumero2, "");
        texto(txComp2, "");
        texto(txBairro2, "");
        texto(txTelefone2, "");
        texto(txEmail2, "");
        texto(txProd3, "");
        texto(txCpfCnpjTransp, "");
        texto(txRazaoSocialTransp, "");
        texto(txIETransp, "");
        texto(txLogTransporte, "");
        texto(jFormattedTextField3, "");
        texto(jFormattedTextField6, "");
        texto(jFormattedTextField8, "");
        texto(jFormattedTextField9, "");
        texto(txPlaca, "");
        texto(txRNTC, "");
        texto(txPlaca1, "");
        texto(txRNTC1, "");
        texto(txBalsa, "");
        texto(txVagao, "");
        texto(txQuantidade, "");
        texto(txEspecie, "");
        texto(txMarca, "");
        texto(txNumeracao, "");
        texto(txPesoLiquido, "");
        texto(txPesoBruto, "");
        texto(txNumeroFatura, "");
        texto(txValor, "");
        texto(jFormattedTextField5, "0,00");
        texto(jTextField1, "");
        texto(jTextField2, "");
        texto(txInfAdInteresseFisco, "");
        texto(txInfCompInterresseCont, "");

        zerarValores(
                txValorTotalNota1, txTotalDoTrib3, txBaseDeCal3, txTotalICMS3, txBCICMSST3, txTotalICMSST3,
                txTotalProdutoServ3, txTotalFrete3, txTotalICMSPartilha3, txTotalICMSDest3, txTotalII3, txTotalIPI3,
                txPIS3, txCOFINS3, txTotalSeguro3, txTotalDesconto3, txOutrasDespesas3, txTotalICMSDesconerado3,
                txTotalICMSFCP3, txTotalNota3, txValorRetidoPIS, txRetidoCOFINS3, txValorRetidoCSLL3,
                txBaseCalculoIRRF3, txValorRetidoIRRF3, txBCRetencaoPrevSocial3, txRetencaoPrevSocial3,
                qNota, qPagamento, qTroco, txValorTotalNota2
        );

        limparTabela(tabelaNotaRef);
        limparTabela(tabelaEvento);
        limparTabela(tabelaProduto);
        limparTabela(tabelaPagamento);
        limparTabela(tabelaPg);
        limparTabela(tabelaReboque);
        limparTabela(tabelaVolume);

        relacaoLacreVolume.clear();

        if (txDataVencimento != null) {
            txDataVencimento.setValue(null);
        }
        marcar(bLocalRetirada, false);
        marcar(bLocalEntrega, false);

        // The transporter is exempt by default, which later disables its IE, street, UF and
        // municipality.
        marcar(cIsentoICMSTransp, true);
        marcar(jCheckBox1, false);
        marcar(jCheckBox2, false);
        marcar(radio1, true);
        marcar(radio2, false);
        marcar(radio3, false);
    }

    private void aplicarDadosEmitentePadrao() {
        ListDadosEmitente dadosEmitente = obterDadosEmitente();
        if (dadosEmitente == null) {
            return;
        }

        // Calls zerarEntrega on the shared issuer object before its pickup and delivery flags are
        // copied to the checkboxes.
        dadosEmitente.zerarEntrega();
        String uf = dadosEmitente.getUf();
        String municipio = dadosEmitente.getMunicipio();

        // The issuer's UF is preselected for occurrence, destination and both transport UFs, and
        // its municipality in all four lists.
        selecionarValor(txUF1, uf);
        selecionarValor(txUF2, uf);
        selecionarValor(txUFTransp, uf);
        selecionarValor(txUF6, uf);

        carregarMunicipios(uf, municipio);
        marcar(bLocalRetirada, dadosEmitente.isRetirada());
        marcar(bLocalEntrega, dadosEmitente.isEntrega());
    }

    private void pesquisarDestinatarioPorNome() {
        try {
            JanelaAuxiliar janela = new JanelaAuxiliar(stage());
            InformarClienteController controller = janela.showComPerfilTelaPrincipal(
                    "Informar Cliente",
                    "/fxml/main/informarcliente.fxml",
                    c -> {
                        c.pegarStageJanelaPrincipal(janela, owner());
                        c.setTipoPesquisa(TipoPesquisa.CLIENTE_FORNECEDOR);
                        c.setModo(ModoInformarCliente.INFORMAR_CLIENTE);
                    }
            );

            // The chosen client is read from the controller after showComPerfilTelaPrincipal
            // returns; a client without id means nothing was chosen.
            InformaCliente cliente = controller.getCliente();
            if (cliente == null || cliente.getIdCliente() == null) {
                return;
            }

            carregarDestinatario(cliente);
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao pesquisar cliente", e.getMessage());
        }
    }

    private void carregarDestinatario(InformaCliente cliente) {
        TipoCliente tipoCliente = cliente.getTipo();
        if (tipoCliente == null) {
            return;
        }

        // The same query text serves the direct fill and the IE-address choice for individual
        // clients.
        String sqlCliente = sqlClienteDestinatario(tipoCliente);
        executarSqlDestinatario(sqlCliente, cliente.getIdCliente(), tipoCliente);
        // Individual clients may have extra state registrations; when one exists the user can pick
        // it, and its address replaces the one just filled.
        if (tipoCliente == TipoCliente.CLIENTE_PF) {
            clienteComIE(cliente.getIdCliente(), sqlCliente);
        }
    }

    private void executarSqlDestinatario(String sqlCliente, int idCliente, TipoCliente tipoCliente) {
        try (Connection conexaoBD = new ConexaoBD().conexao_2;
             PreparedStatement ps = conexaoBD.prepareStatement(sqlCliente)) {
            ps.setInt(1, idCliente);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    setDestinatario(rs.getString("nome"), rs.getString("cpf"), rs.getString("logadouro"), rs.getString("numero"), rs.getString("complemento"), rs.getString("bairro"), rs.getString("cidade"), rs.getString("uf"), rs.getString("cep"), rs.getString("tel1"), rs.getString("email"), rs.getString("ie"), rs.getString("im"), rs.getInt("consumidorfinal"), rs.getInt("contribuinte"), tipoCliente == TipoCliente.CLIENTE_PF);
                }
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao carregar destinatario", e.getMessage());
        }
    }

    private void clienteComIE(int idCliente, String sqlCliente) {
        if (!clientePossuiIE(idCliente)) {
            return;
        }

        try {
            JanelaAuxiliar janela = new JanelaAuxiliar(stage());
            janela.<IncricaoEstadualController>show("Inscricao Estadual", "/fxml/cadastro/cliente/inscricaoEstadual.fxml", c -> {
                c.iniciarComCliente(idCliente);
                c.setExecutar(ie -> {
                    aplicarEnderecoIEClientePf(sqlCliente, idCliente, ie);
                });
            });
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao abrir Inscricao Estadual", e.getMessage());
        }
    }

    private boolean clientePossuiIE(int idCliente) {
        try (Connection conexaoBD = new ConexaoBD().conexao_2;
             PreparedStatement ps = conexaoBD.prepareStatement("SELECT 1 FROM tbl_clientepf_ie WHERE id_clientepf = ?")) {
            ps.setInt(1, idCliente);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao consultar Inscricao Estadual", e.getMessage());
            return false;
        }
    }

    private void aplicarEnderecoIEClientePf(String sqlCliente, int idCliente, IEClientePF ieCliente) {
        if (ieCliente == null) {
            return;
        }

        try (Connection conexaoBD = new ConexaoBD().conexao_2;
             PreparedStatement ps = conexaoBD.prepareStatement(sqlCliente)) {
            ps.setInt(1, idCliente);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // Name, document, phone, e-mail and municipal registration come from the
                    // client row; address and IE come from the chosen registration.
                    setDestinatario(
                            rs.getString("nome"),
                            rs.getString("cpf"),
                            ieCliente.getLogradouro(),
                            ieCliente.getNumero(),
                            ieCliente.getComplemento(),
                            ieCliente.getBairro(),
                            ieCliente.getCidade(),
                            ieCliente.getUf(),
                            ieCliente.getCep(),
                            rs.getString("tel1"),
                            rs.getString("email"),
                            ieCliente.getIe(),
                            rs.getString("im"),
                            rs.getInt("consumidorfinal"),
                            rs.getInt("contribuinte"),
                            true
                    );
                }
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao carregar Inscricao Estadual", e.getMessage());
        }
    }

    private String sqlClienteDestinatario(TipoCliente tipoCliente) {
        // The three queries return the same column labels so setDestinatario reads them alike;
        // suppliers get fixed flags 1 and 2, individuals 2 and 2 with an empty municipal
        // registration.
        if (tipoCliente == TipoCliente.FORNECEDOR) {
            return """
                    select
                    rsocial as nome,
                    cnpj as cpf,
                    logadouro,
                    bairro,
                    cidade,
                    uf,
                    cep,
                    tel1,
                    email,
                    numero,
                    complemento,
                    ie,
                    im,
                    1 as consumidorfinal,
                    2 as contribuinte from tbl_fornecedorpj where id_fornecedorpj = ?""";
        } else if (tipoCliente == TipoCliente.CLIENTE_PJ) {
            return """
                    select
                    rsocial as nome,
                    cnpj as cpf,
                    logadouro,
                    bairro,
                    cidade,
                    uf,
                    cep,
                    tel1,
                    email,
                    numero,
                    complemento,
                    ie,
                    im,
                    consumidorfinal,
                    contribuinte from tbl_clientepj where id_clientepj = ?""";
        }

        return """
                select
                nome,
                cpf,
                logadouro,
                bairro,
                cidade,
                uf,
                cep,
                tel1,
                email,
                numero,
                complemento,
                '' as im,
                2 as consumidorfinal,
                2 as contribuinte,
                inscricao_estadual AS IE
                from tbl_clientepf where id_clientepf = ?
                """;
    }

    private void setDestinatario(String nome, String cpf, String logadouro, String numero, String complemento, String bairro, String cidade, String uf, String cep, String tel, String email, String ie, String im, int consumidorFinal, int contribuinte, boolean clientePf) {
        // A missing number becomes "00". Contributor type: no IE gives index 2, "Não
        // Contribuinte"; an individual with IE gives 0; others use the stored contribuinte value
        // as index.
        String ieNormalizada = normalizarInscricaoEstadualDestinatario(ie);
        texto(txNomeDest, nome);
        texto(txCnpjCpfDest, cpf);
        texto(txLogradouro2, logadouro);
        texto(txNumero2, numero != null ? numero : "00");
        texto(txComp2, complemento);
        texto(txBairro2, bairro);
        selecionarValor(txUF2, uf);
        carregarMunicipiosDestinatario(uf, cidade);
        texto(txCep2, cep);
        texto(txTelefone2, tel);
        texto(txEmail2, email);
        texto(txInsEst2, ieNormalizada);
        texto(txIncMun2, im);
        if (ieNormalizada.isBlank()) {
            selecionarIndice(txTipoContribuinte2, 2);
        } else if (clientePf) {
            selecionarIndice(txTipoContribuinte2, 0);
        } else {
            selecionarIndice(txTipoContribuinte2, contribuinte);
        }
        // CFOPs depend on the destination UF, so they are recalculated before the totals.
        atualizarCFOP();
        fazerCalculoTotais();
    }

    private String normalizarInscricaoEstadualDestinatario(String ie) {
        // Empty text or the word PESQUISAR, after simplification, counts as no IE.
        String valor = valorTexto(ie);
        if (valor.isBlank() || "PESQUISAR".equals(FabioUtil.textoSimples(valor))) {
            return "";
        }
        return valor;
    }

    private void buscarPeloCep() {
        String cep = FabioUtil.soNumeros(texto(txCep2));
        if (cep.isBlank()) {
            focar(txLogradouro2);
            return;
        }
        try {
            // The CEP is looked up with ViaCEP on the FX thread; street and district are
            // simplified and cut to 60, and the UF and city reload the destination municipalities.
            ViaCEP viaCep = new ViaCEP();
            viaCep.buscar(cep);

            String uf = FabioUtil.textoSimples(viaCep.getUf());
            String municipio = FabioUtil.textoSimples(viaCep.getLocalidade());

            texto(txLogradouro2, textoSimplesLimitado(viaCep.getLogradouro(), 60));
            texto(txBairro2, textoSimplesLimitado(viaCep.getBairro(), 60));

            selecionarValor(txUF2, uf);
            carregarMunicipiosDestinatario(uf, municipio);
            focar(txNumero2);
        } catch (Exception e) {
            // Any failure, including an unknown CEP, gives the same message and moves focus to the
            // street.
            Alerta.mostrarAlerta(owner(), "Atenção", "Não foi possível encontrar o CEP");
            focar(txLogradouro2);
        }
    }

    private String textoSimplesLimitado(String texto, int tamanhoMaximo) {
        // Simplifies, cuts to the maximum and turns an empty result into "0"; with 60, a
        // 70-character street keeps its first 60.
        String valor = FabioUtil.textoSimples(texto);
        if (valor.length() > tamanhoMaximo) {
            valor = valor.substring(0, tamanhoMaximo);
        }
        return valor.isBlank() ? "0" : valor;
    }

    private void atualizarCFOP() {
        // For each product the CFOP is adjusted to destination and purpose, and the ICMS group
        // swaps 101 with 102 and 201 with 202 by the final-consumer flag: "1 - Sim" turns 101 into
        // 102, "0 - Não" does the reverse; blank groups keep their CST.
        for (ProdutoList produto : relacaoProduto) {
            if (produto == null) continue;
            produto.setCFOP(correcaoCFOP(produto.getCFOP()));
            String grupoICMS = valorTexto(produto.getVgrupoICMS());
            if (grupoICMS.isBlank()) continue;
            if (indiceSelecionado(txComsumidorFinal1) == 1) {
                if ("101".equals(grupoICMS)) grupoICMS = "102";
                if ("201".equals(grupoICMS)) grupoICMS = "202";
            } else {
                if ("102".equals(grupoICMS)) grupoICMS = "101";
                if ("202".equals(grupoICMS)) grupoICMS = "201";
            }
            produto.setCstIcms(grupoICMS);
        }
        tabelaProduto.refresh();
    }

    private String correcaoCFOP(String cfop) {
        // Compares the issuer UF with the destination UF; purpose index 0 uses the normal mapping,
        // index 3 the return mapping, and other purposes keep the CFOP.
        String cfopAtual = valorTexto(cfop);
        if (cfopAtual.isBlank()) return cfopAtual;

        boolean dentroDoEstado = valorTexto(ufEmitente()).equals(valorTexto(valorCombo(txUF2)));
        if (indiceSelecionado(txFinalidadeEmissao1) == 0) {
            return corrigirCfopNormal(cfopAtual, dentroDoEstado);
        }
        if (indiceSelecionado(txFinalidadeEmissao1) == 3) {
            return corrigirCfopDevolucao(cfopAtual, dentroDoEstado);
        }
        return cfopAtual;
    }

    private String corrigirCfopNormal(String cfop, boolean dentroDoEstado) {
        // Same state maps the listed 6xxx codes to their 5xxx pair, such as 6403 to 5405; another
        // state does the reverse; unlisted codes stay.
        if (dentroDoEstado) {
            switch (cfop) {
                case "6102":
                    return "5102";
                case "6403":
                    return "5405";
                case "6101":
                    return "5101";
                case "6103":
                    return "5103";
                case "6104":
                    return "5104";
                case "6115":
                    return "5115";
                case "6656":
                    return "5656";
                case "6667":
                    return "5667";
                default:
                    return cfop;
            }
        }
        switch (cfop) {
            case "5102":
                return "6102";
            case "5405":
                return "6403";
            case "5101":
                return "6101";
            case "5103":
                return "6103";
            case "5104":
                return "6104";
            case "5115":
                return "6115";
            case "5656":
                return "6656";
            case "5667":
                return "6667";
            default:
                return cfop;
        }
    }

    private String corrigirCfopDevolucao(String cfop, boolean dentroDoEstado) {
        // Return notes map 5102 or 6102 to 5202 in the same state and 6202 otherwise, and 5405 or
        // 6403 to 5411 or 6411.
        if (dentroDoEstado) {
            switch (cfop) {
                case "6102":
                case "5102":
                    return "5202";
                case "6403":
                case "5405":
                    return "5411";
                default:
                    return cfop;
            }
        }
        switch (cfop) {
            case "6102":
            case "5102":
                return "6202";
            case "6403":
            case "5405":
                return "6411";
            default:
                return cfop;
        }
    }

    private String ufEmitente() {
        // Falls back to the occurrence UF when issuer data is unavailable.
        ListDadosEmitente dadosEmitente = obterDadosEmitente();
        if (dadosEmitente != null) return dadosEmitente.getUf();
        return valorCombo(txUF1);
    }

    private void carregarMunicipiosDestinatario(String uf, String municipioPadrao) {
        // Reloads destination municipalities from inf_ibge for the UF; errors are printed, and the
        // default is added and selected even when the list lacks it.
        limparCombo(txMunicipio2);
        if (uf == null || uf.isBlank()) {
            selecionarValor(txMunicipio2, municipioPadrao);
            return;
        }
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("select municipio from inf_ibge where uf = ?")) {
            ps.setString(1, uf);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    adicionarItemCombo(txMunicipio2, rs.getString("municipio"));
                }
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        selecionarValor(txMunicipio2, municipioPadrao);
    }

    private ListDadosEmitente obterDadosEmitente() {
        // Uses FiscalContext.listDadosEmitente when set; otherwise fills a new object through
        // atualizarDadosEmitente and returns it, or prints the error and returns null.
        if (FiscalContext.listDadosEmitente != null) return FiscalContext.listDadosEmitente;
        try {
            ListDadosEmitente dadosEmitente = new ListDadosEmitente();
            FiscalContext.atualizarDadosEmitente(dadosEmitente);
            return dadosEmitente;
        } catch (Exception e) {
            System.err.println(e.getMessage());
            return null;
        }
    }

    private void carregarMunicipios(String uf, String municipioPadrao) {
        // Fills all four municipality combos from one UF's list; with no UF only the default is
        // placed in each.
        limparCombo(txMunicipio1);
        limparCombo(txMunicipio2);
        limparCombo(txMunicipioTransp);
        limparCombo(txMunicipio6);
        if (uf == null || uf.isBlank()) {
            selecionarValor(txMunicipio1, municipioPadrao);
            selecionarValor(txMunicipio2, municipioPadrao);
            selecionarValor(txMunicipioTransp, municipioPadrao);
            selecionarValor(txMunicipio6, municipioPadrao);
            return;
        }
        try (Connection cx = new ConexaoBD().conexao_2;
             PreparedStatement ps = cx.prepareStatement("select municipio from inf_ibge where uf = ?")) {
            ps.setString(1, uf);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String municipio = rs.getString("municipio");
                    adicionarItemCombo(txMunicipio1, municipio);
                    adicionarItemCombo(txMunicipio2, municipio);
                    adicionarItemCombo(txMunicipioTransp, municipio);
                    adicionarItemCombo(txMunicipio6, municipio);
                }
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        selecionarValor(txMunicipio1, municipioPadrao);
        selecionarValor(txMunicipio2, municipioPadrao);
        selecionarValor(txMunicipioTransp, municipioPadrao);
        selecionarValor(txMunicipio6, municipioPadrao);
    }

    private void carregarMunicipioOcorrencia(String municipioPadrao) {
        // Reloads the occurrence municipalities for the UF now selected and keeps the given
        // default.
        limparCombo(txMunicipio1);
        String uf = valorCombo(txUF1);
        if (!uf.isBlank()) {
            try (Connection cx = new ConexaoBD().conexao_2;
                 PreparedStatement ps = cx.prepareStatement("select municipio from inf_ibge where uf = ?")) {
                ps.setString(1, uf);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        adicionarItemCombo(txMunicipio1, rs.getString("municipio"));
                    }
                }
            } catch (Exception e) {
                System.err.println(e.getMessage());
            }
        }
        selecionarValor(txMunicipio1, municipioPadrao);
    }

    private void carregarMunicipioTransporte(ComboBox<?> comboUf, ComboBox<?> comboMunicipio, String municipioPadrao) {
        // Shared by both transport UF pairs; the combos to fill are passed in.
        limparCombo(comboMunicipio);
        String uf = valorCombo(comboUf);
        if (!uf.isBlank()) {
            try (Connection cx = new ConexaoBD().conexao_2;
                 PreparedStatement ps = cx.prepareStatement("select municipio from inf_ibge where uf = ?")) {
                ps.setString(1, uf);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        adicionarItemCombo(comboMunicipio, rs.getString("municipio"));
                    }
                }
            } catch (Exception e) {
                System.err.println(e.getMessage());
            }
        }
        selecionarValor(comboMunicipio, municipioPadrao);
    }

    private int[] buscarSerieNumeroPadrao() {
        // Series and number come from the inf_versao row with id 170, columns versao and
        // informacao. When the row is missing it is inserted with 1 and 1; on any error the
        // defaults 1 and 1 are used.
        int serie = 1;
        int numero = 1;
        try (Connection cx = new ConexaoBD().conexao_2) {
            try (PreparedStatement ps = cx.prepareStatement("select * from inf_versao where id_versao = 170");
                 ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    serie = rs.getInt("versao");
                    numero = rs.getInt("informacao");
                    return new int[]{serie, numero};
                }
            }
            try (PreparedStatement ps = cx.prepareStatement("insert into inf_versao (id_versao, versao, informacao) values (170,1,'1')")) {
                ps.executeUpdate();
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        return new int[]{serie, numero};
    }

    /**
     * Sets buttons, status label and form lock from status; a value with no branch, such as "-1",
     * leaves them as they are.
     */
    private void setarBotoesEdicao() {
        if ("0".equals(status)) {
            botao(jButton20, true);
            botao(jButton27, false);
            botao(jButton28, false);
            botao(jButton9, true);
            botao(jButton19, false);
            habilitarTelaEdicao(true);
            texto(txStatus, "Em digitação");
            jButton9.setText("Salvar");
        } else if ("1".equals(status)) {
            botao(jButton20, true);
            botao(jButton27, false);
            botao(jButton28, false);
            botao(jButton9, true);
            botao(jButton19, false);
            texto(txStatus, "Pendente de enviar");
            jButton9.setText("Editar");
            habilitarTelaEdicao(false);
        } else if ("4".equals(status) || "8".equals(status)) {
            botao(jButton20, false);
            botao(jButton27, true);
            botao(jButton28, true);
            botao(jButton9, false);
            botao(jButton19, true);
            texto(txStatus, "Autorizada");
            habilitarTelaEdicao(false);
        } else if ("3".equals(status)) {
            botao(jButton20, true);
            botao(jButton27, false);
            botao(jButton28, false);
            botao(jButton9, true);
            botao(jButton19, false);
            texto(txStatus, "Recusado");
            jButton9.setText("Editar");
            habilitarTelaEdicao(false);
        } else if ("5".equals(status)) {
            botao(jButton20, false);
            botao(jButton27, false);
            botao(jButton28, false);
            botao(jButton9, false);
            botao(jButton19, false);
            texto(txStatus, "NFe Cancelada");
            jButton9.setText("Editar");
            habilitarTelaEdicao(false);
        } else if ("2".equals(status)) {
            botao(jButton20, false);
            botao(jButton27, false);
            botao(jButton28, false);
            botao(jButton9, false);
            botao(jButton19, false);
            texto(txStatus, "Lot Processamento");
            jButton9.setText("Editar");
            habilitarTelaEdicao(false);
        } else if ("6".equals(status)) {
            botao(jButton20, true);
            botao(jButton27, false);
            botao(jButton28, false);
            botao(jButton9, true);
            botao(jButton19, false);
            texto(txStatus, "Denegada");
            jButton9.setText("Salvar");
            habilitarTelaEdicao(true);
        } else if ("7".equals(status)) {
            botao(jButton20, true);
            botao(jButton27, false);
            botao(jButton28, false);
            botao(jButton9, true);
            botao(jButton19, false);
            texto(txStatus, "Pendente Conciliação");
            jButton9.setText("Salvar");
            habilitarTelaEdicao(true);
        }
        // Must run after habilitarTelaEdicao, which enables txTipoAtendimento2 and jButton13
        // unconditionally; this call narrows them again.
        setarTxTipo();
    }

    private void setarTxTipo() {
        // The intermediary controls are usable only at indices 3, 5 and 7 and only while the note
        // is new or reopened.
        int tipoAtendimento = indiceSelecionado(txTipoAtendimento1);
        boolean exigeIntermediador = tipoAtendimento == 3 || tipoAtendimento == 5 || tipoAtendimento == 7;
        boolean editavel = "0".equals(status) || "-1".equals(status);
        habilitar(txTipoAtendimento2, editavel && exigeIntermediador);
        habilitar(jButton13, editavel && exigeIntermediador);
    }

    /**
     * true enables every field and false disables them all. It ends by setting the table context
     * menus to match.
     */
    private void habilitarTelaEdicao(boolean editavel) {
        habilitar(txSerie1, editavel);
        habilitar(txNumero1, editavel);
        habilitar(txDatahoraEmissao1, editavel);
        habilitar(txTipoDocumento1, editavel);
        habilitar(txDataEntSaida1, editavel);
        habilitar(txComsumidorFinal1, editavel);
        habilitar(txTipoAtendimento1, editavel);
        habilitar(txNaturezaOp1, editavel);
        habilitar(txMunicipio1, editavel);
        habilitar(txFinalidadeEmissao1, editavel);
        habilitar(txTipoAtendimento2, editavel);
        habilitar(jButton13, editavel);
        habilitar(cbTipoDocumento, editavel);
        habilitar(txCnpjCpfDest, editavel);
        habilitar(txNomeDest, editavel);
        habilitar(txTipoContribuinte2, editavel);
        habilitar(txInsEst2, editavel);
        habilitar(txSuframa2, editavel);
        habilitar(txIncMun2, editavel);
        habilitar(btPesquisarPorNomeCliente, editavel);
        habilitar(txLogradouro2, editavel);
        habilitar(txNumero2, editavel);
        habilitar(txComp2, editavel);
        habilitar(txBairro2, editavel);
        habilitar(txUF2, editavel);
        habilitar(txMunicipio2, editavel);
        habilitar(txCep2, editavel);
        habilitar(txTelefone2, editavel);
        habilitar(txEmail2, editavel);
        habilitar(txProd3, editavel);
        habilitar(jButton3, editavel);
        habilitar(tabelaProduto, editavel);
        habilitar(txModFrete5, editavel);
        habilitar(jTabbedPane4, editavel);
        habilitar(txInfAdInteresseFisco, editavel);
        habilitar(txInfCompInterresseCont, editavel);
        habilitar(txCpfCnpjTransp, editavel);
        habilitar(txRazaoSocialTransp, editavel);
        habilitar(cIsentoICMSTransp, editavel);
        habilitar(jCheckBox1, editavel);
        habilitar(jCheckBox2, editavel);
        habilitar(txQuantidade, editavel);
        habilitar(txEspecie, editavel);
        habilitar(txMarca, editavel);
        habilitar(txNumeracao, editavel);
        habilitar(txPesoLiquido, editavel);
        habilitar(txPesoBruto, editavel);
        habilitar(jButton6, editavel);
        habilitar(radio1, editavel);
        habilitar(radio2, editavel);
        habilitar(radio3, editavel);
        habilitar(txIETransp, editavel);
        habilitar(txLogTransporte, editavel);
        habilitar(txMunicipioTransp, editavel);
        habilitar(txUFTransp, editavel);
        habilitar(tabelaReboque, editavel);
        habilitar(txNumeroFatura, editavel);
        habilitar(txDataVencimento, editavel);
        habilitar(txValor, editavel);
        habilitar(jButton4, editavel);
        habilitar(txTotalDoTrib3, editavel);
        habilitar(tabelaPg, editavel);
        habilitar(tabelaVolume, editavel);
        habilitar(jComboBox1, editavel);
        habilitar(jFormattedTextField5, editavel);
        habilitar(jButton8, editavel);
        habilitar(jComboBox2, editavel);
        habilitar(jComboBox3, editavel);
        habilitar(jTextField1, editavel);
        habilitar(jTextField2, editavel);
        habilitar(tabelaPagamento, editavel);
        habilitar(bEnderecoLocalRetiradaEmitente, editavel);
        habilitar(bEndereçolEntregaDest, editavel);
        habilitar(bLocalRetirada, editavel);
        habilitar(bLocalEntrega, editavel);
        habilitar(jButton7, editavel);
        habilitar(jButton10, editavel);
        habilitar(jButton11, editavel);
        habilitar(jButton12, editavel);
        aplicarMenusTabelaEdicao(editavel);
    }

    private void aplicarMenusTabelaEdicao(boolean editavel) {
        // Locked tables lose their context menus and unlocking attaches new ones; the
        // reference-note table keeps its menu.
        if (tabelaProduto != null) tabelaProduto.setContextMenu(editavel ? menuProduto() : null);
        if (tabelaPg != null) tabelaPg.setContextMenu(editavel ? menuDuplicata() : null);
        if (tabelaVolume != null) tabelaVolume.setContextMenu(editavel ? menuVolume() : null);
        if (tabelaReboque != null) tabelaReboque.setContextMenu(editavel ? menuReboque() : null);
        if (tabelaPagamento != null) tabelaPagamento.setContextMenu(editavel ? menuPagamento() : null);
    }

    private void exibirPainelServidor(boolean recarregar) {
        // The panels swap visibility and disabled state; only the list side can trigger a reload.
        if (painelcorpo1 != null) {
            painelcorpo1.setVisible(true);
            painelcorpo1.setDisable(false);
        }
        if (telaEdicaoNfe != null) {
            telaEdicaoNfe.setVisible(false);
            telaEdicaoNfe.setDisable(true);
        }
        if (recarregar) carregarNotas();
    }

    private void exibirPainelEdicao() {
        if (painelcorpo1 != null) {
            painelcorpo1.setVisible(false);
            painelcorpo1.setDisable(true);
        }
        if (telaEdicaoNfe != null) {
            telaEdicaoNfe.setVisible(true);
            telaEdicaoNfe.setDisable(false);
        }
    }

    /**
     * Cast to String items: these combos are declared with a wildcard but hold strings.
     */
    private void preencherCombo(ComboBox<?> combo, String... itens) {
        if (combo != null) {
            ((ComboBox<String>) combo).setItems(FXCollections.observableArrayList(itens));
        }
    }

    private void selecionarIndice(ComboBox<?> combo, int indice) {
        // Out-of-range indices are ignored, so a stored index beyond the list leaves the previous
        // choice.
        if (combo != null && indice >= 0 && indice < combo.getItems().size()) {
            combo.getSelectionModel().select(indice);
        }
    }

    private int indiceSelecionado(ComboBox<?> combo) {
        return combo == null ? -1 : combo.getSelectionModel().getSelectedIndex();
    }

    private String valorCombo(ComboBox<?> combo) {
        if (combo == null) {
            return "";
        }
        Object valor = combo.getSelectionModel().getSelectedItem();
        return valor == null ? "" : valor.toString();
    }

    /**
     * Adds the value when absent so stored text missing from the list, such as a municipality of
     * another UF, can still be selected; blank values are ignored and keep the previous selection.
     */
    @SuppressWarnings("unchecked")
    private void selecionarValor(ComboBox<?> combo, String valor) {
        if (combo == null || valor == null || valor.isBlank()) {
            return;
        }
        ComboBox<Object> raw = (ComboBox<Object>) combo;
        if (!raw.getItems().contains(valor)) {
            raw.getItems().add(valor);
        }
        raw.getSelectionModel().select(valor);
    }

    @SuppressWarnings("unchecked")
    private void limparCombo(ComboBox<?> combo) {
        if (combo != null) {
            ((ComboBox<Object>) combo).getItems().clear();
        }
    }

    @SuppressWarnings("unchecked")
    private void adicionarItemCombo(ComboBox<?> combo, String valor) {
        if (combo == null || valor == null || valor.isBlank()) {
            return;
        }
        ComboBox<Object> raw = (ComboBox<Object>) combo;
        if (!raw.getItems().contains(valor)) {
            raw.getItems().add(valor);
        }
    }

    private void selecionarAba(TabPane tabPane, int indice) {
        if (tabPane != null && indice >= 0 && indice < tabPane.getTabs().size()) {
            tabPane.getSelectionModel().select(indice);
        }
    }

    // ------------ Navegação com Enter na tela de edição ------------
    private void configurarNavegacaoEnterEdicao() {
        // Enter jumps to the first visible and enabled node of each list, so from the purpose
        // combo focus skips the intermediary when it is disabled.
        configurarEnterFoco(txDatahoraEmissao1, txDataEntSaida1);
        configurarEnterFoco(txDataEntSaida1, txTipoDocumento1);
        configurarEnterFoco(txTipoDocumento1, txComsumidorFinal1);
        configurarEnterFoco(txComsumidorFinal1, txNaturezaOp1);
        configurarEnterFoco(txNaturezaOp1, txTipoAtendimento1);
        configurarEnterFoco(txTipoAtendimento1, txFinalidadeEmissao1);
        configurarEnterFoco(txFinalidadeEmissao1, txTipoAtendimento2, txUF1, txMunicipio1);
        configurarEnterFoco(txTipoAtendimento2, txUF1, txMunicipio1);
        configurarEnterFoco(txMunicipio1, cbTipoDocumento);
        configurarEnterFoco(cbTipoDocumento, txCnpjCpfDest);
        configurarEnterFoco(txCnpjCpfDest, btPesquisarPorNomeCliente);
        configurarEnterFoco(txNomeDest, txLogradouro2);
        configurarEnterFoco(txTipoContribuinte2, txInsEst2);
        configurarEnterFoco(txInsEst2, txSuframa2);
        configurarEnterFoco(txSuframa2, txIncMun2);
        configurarEnterFoco(txIncMun2, txCep2);
        configurarEnterFoco(txCep2, jButton14);
        configurarEnterFoco(txLogradouro2, txNumero2);
        configurarEnterFoco(txNumero2, txComp2);
        configurarEnterFoco(txComp2, txBairro2);
        configurarEnterFoco(txBairro2, txUF2);
        configurarEnterFoco(txMunicipio2, txTelefone2);
        configurarEnterFoco(txTelefone2, txEmail2);
        configurarEnterFoco(txNumeroFatura, txDataVencimento);
        configurarEnterFoco(txDataVencimento, txValor);
        configurarEnterFoco(txQuantidade, txEspecie);
        configurarEnterFoco(txEspecie, txMarca);
        configurarEnterFoco(txMarca, txNumeracao);
        configurarEnterFoco(txNumeracao, txPesoLiquido);
        configurarEnterFoco(txPesoLiquido, txPesoBruto);
        configurarEnterFoco(txPesoBruto, jButton6);
    }

    private void configurarEnterFoco(Node origem, Node... destinos) {
        if (origem == null || destinos == null || destinos.length == 0) {
            return;
        }
        // Handler, not filter, so the source control sees Enter first; the event is consumed after
        // focus moves.
        origem.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.ENTER) {
                focarPrimeiroDisponivel(destinos);
                e.consume();
            }
        });
    }

    private void focarPrimeiroDisponivel(Node... destinos) {
        for (Node destino : destinos) {
            // Nodes that are null, hidden or disabled are skipped; if all are, focus stays.
            if (destino != null && destino.isVisible() && !destino.isDisabled()) {
                destino.requestFocus();
                return;
            }
        }
    }

    private void configurarSelectAll(TextField campo) {
        if (campo != null) {
            campo.focusedProperty().addListener((obs, antigo, focado) -> {
                if (focado) {
                    campo.selectAll();
                }
            });
        }
    }

    private void configurarCampoValor(TextField campo) {
        if (campo == null) {
            return;
        }
        configurarSelectAll(campo);
        campo.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado && !texto(campo).isBlank()) {
                BigDecimal valor = decimal(campo);
                if (valor.signum() < 0) {
                    valor = BigDecimal.ZERO;
                }
                textoValor(campo, valor);
            }
        });
    }

    private void configurarDatasDaNfe() {
        configurarSelectAll(txDatahoraEmissao1);
        configurarSelectAll(txDataEntSaida1);
        if (txDatahoraEmissao1 != null) {
            txDatahoraEmissao1.focusedProperty().addListener((obs, antigo, focado) -> {
                // An emission date shorter than 8 characters is replaced by the current date and
                // time; an entry date shorter than 6 is cleared.
                if (!focado && texto(txDatahoraEmissao1).length() < 8) {
                    texto(txDatahoraEmissao1, FormatGeral.formatoDataHora(LocalDateTime.now()));
                }
            });
        }
        if (txDataEntSaida1 != null) {
            txDataEntSaida1.focusedProperty().addListener((obs, antigo, focado) -> {
                if (!focado && texto(txDataEntSaida1).length() < 6) {
                    texto(txDataEntSaida1, "");
                }
            });
        }
    }

    private void configurarCampoLimitadoAoPerderFoco(TextField campo, int tamanhoMaximo) {
        if (campo == null) {
            return;
        }
        configurarSelectAll(campo);
        campo.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado) {
                texto(campo, textoSimplesLimitado(texto(campo), tamanhoMaximo));
            }
        });
    }

    private void configurarTextoSimplesAoPerderFoco(TextField campo) {
        if (campo == null) {
            return;
        }
        campo.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado) {
                texto(campo, FabioUtil.textoSimples(texto(campo)));
            }
        });
    }

    private void configurarSomenteNumerosAoPerderFoco(TextField campo) {
        if (campo == null) {
            return;
        }
        campo.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado) {
                texto(campo, FabioUtil.soNumeros(texto(campo)));
            }
        });
    }

    private void configurarInscricaoEstadualDestinatario() {
        if (txInsEst2 == null) {
            return;
        }
        txInsEst2.focusedProperty().addListener((obs, antigo, focado) -> {
            // Typing ISENTO selects "Contribuinte ISENTO" and keeps only digits in the field,
            // which for that word leaves it empty.
            if (!focado && "ISENTO".equals(FabioUtil.textoSimples(texto(txInsEst2)))) {
                selecionarIndice(txTipoContribuinte2, 1);
                texto(txInsEst2, FabioUtil.soNumeros(texto(txInsEst2)));
            }
        });
    }

    private void configurarCepDestinatario() {
        if (txCep2 == null) {
            return;
        }
        configurarSelectAll(txCep2);
        txCep2.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado) {
                String numeros = FabioUtil.soNumeros(texto(txCep2));
                // Eight digits become 12345-678; other non-empty input is left as typed.
                if (numeros.length() == 8) {
                    texto(txCep2, numeros.substring(0, 5) + "-" + numeros.substring(5));
                } else if (numeros.isBlank()) {
                    texto(txCep2, "");
                }
            }
        });
    }

    private void configurarValorPagamentoNfe() {
        if (jFormattedTextField5 == null) {
            return;
        }
        jFormattedTextField5.focusedProperty().addListener((obs, antigo, focado) -> {
            // A blank payment amount is written back as zero.
            if (!focado && texto(jFormattedTextField5).isBlank()) {
                textoValor(jFormattedTextField5, BigDecimal.ZERO);
            }
        });
    }

    private void configurarAreaInformacoesNfe() {
        configurarSelectAll(txInfAdInteresseFisco);
        configurarSelectAll(txInfCompInterresseCont);
        consumirTab(txInfAdInteresseFisco);
        consumirTab(txInfCompInterresseCont);
        // Tax-office text is simplified, cut to 2000 and simplified again; taxpayer text is only
        // cut, keeping its line breaks.
        txInfAdInteresseFisco.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado) {
                String valor = limitarTexto(FabioUtil.textoSimples(textoCompleto(txInfAdInteresseFisco)), 2000);
                texto(txInfAdInteresseFisco, FabioUtil.textoSimples(valor));
            }
        });
        txInfCompInterresseCont.focusedProperty().addListener((obs, antigo, focado) -> {
            if (!focado) {
                texto(txInfCompInterresseCont, limitarTexto(textoCompleto(txInfCompInterresseCont), 2000));
            }
        });
    }

    private void configurarSelectAll(TextArea campo) {
        if (campo != null) {
            campo.focusedProperty().addListener((obs, antigo, focado) -> {
                if (focado) {
                    campo.selectAll();
                }
            });
        }
    }

    private void consumirTab(TextArea campo) {
        if (campo != null) {
            // Tab is consumed in the text areas, so it neither inserts a tab nor moves focus.
            campo.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
                if (e.getCode() == KeyCode.TAB) {
                    e.consume();
                }
            });
        }
    }

    private String limitarTexto(String texto, int tamanhoMaximo) {
        String valor = texto == null ? "" : texto;
        return valor.length() > tamanhoMaximo ? valor.substring(0, tamanhoMaximo) : valor;
    }

    private void texto(TextField campo, String texto) {
        if (campo != null) {
            campo.setText(texto == null ? "" : texto);
        }
    }

    private String texto(TextField campo) {
        // Reads trimmed text; a null field or text gives empty, which the length checks above rely
        // on.
        return campo != null && campo.getText() != null ? campo.getText().trim() : "";
    }

    private void texto(TextArea campo, String texto) {
        if (campo != null) {
            campo.setText(texto == null ? "" : texto);
        }
    }

    private String texto(TextArea campo) {
        return campo != null && campo.getText() != null ? campo.getText().trim() : "";
    }

    private String textoCompleto(TextArea campo) {
        // Untrimmed variant for appending and length limits.
        return campo != null && campo.getText() != null ? campo.getText() : "";
    }

    private int inteiro(TextField campo) {
        // Keeps digits and minus signs; empty or a lone minus gives 0, and a value too large for
        // int throws.
        String valor = texto(campo).replaceAll("[^0-9-]", "");
        return valor.isBlank() || "-".equals(valor) ? 0 : Integer.parseInt(valor);
    }

    private BigDecimal decimal(TextField campo) {
        return decimal(texto(campo));
    }

    /**
     * Money parser used across the form; blank input or text that raises NumberFormatException
     * gives zero rather than an error.
     */
    static BigDecimal decimal(String valor) {
        if (valor == null || valor.isBlank()) {
            return BigDecimal.ZERO;
        }
        try {
            return FormatGeral.parseDinheiro(valor);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private BigDecimal valorDecimal(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    private String valorTexto(String valor) {
        return valor == null ? "" : valor.trim();
    }

    private String valorOuPadrao(String valor, String padrao) {
        String texto = valorTexto(valor);
        return texto.isBlank() ? padrao : texto;
    }

    /**
     * A null product or a throwing getter gives null, which money columns show as blank and totals
     * count as zero.
     */
    private BigDecimal valorDecimalProduto(ProdutoList produto, Function<ProdutoList, BigDecimal> getter) {
        if (produto == null) {
            return null;
        }
        try {
            return getter.apply(produto);
        } catch (Exception e) {
            return null;
        }
    }

    private BigDecimal valorDecimalProdutoTotal(ProdutoList produto, Function<ProdutoList, BigDecimal> getter) {
        return valorDecimal(valorDecimalProduto(produto, getter));
    }

    private String valorTextoProduto(ProdutoList produto, Function<ProdutoList, String> getter) {
        if (produto == null) {
            return "";
        }
        try {
            String valor = getter.apply(produto);
            return valor == null ? "" : valor;
        } catch (Exception e) {
            return "";
        }
    }

    private String percentualProduto(ProdutoList produto, Function<ProdutoList, BigDecimal> getter) {
        BigDecimal valor = valorDecimalProduto(produto, getter);
        return valor == null ? "" : FormatGeral.formatoDecimalAte3(valor) + "%";
    }

    private void textoValor(TextField campo, BigDecimal valor) {
        // Null is written as zero with two decimals.
        texto(campo, FormatGeral.formatoDecimal2(valorDecimal(valor)));
    }

    private int linhas(TableView<?> tabela) {
        return tabela == null || tabela.getItems() == null ? 0 : tabela.getItems().size();
    }

    @SuppressWarnings("unchecked")
    private String valorTabela(TableView<?> tabela, int linha, int coluna) {
        if (tabela == null || tabela.getItems() == null || linha < 0 || linha >= tabela.getItems().size()) {
            return "";
        }
        Object item = tabela.getItems().get(linha);
        if (item instanceof List<?> valores && coluna >= 0 && coluna < valores.size()) {
            Object valor = valores.get(coluna);
            return valor == null ? "" : valor.toString();
        }
        if (item instanceof Object[] valores && coluna >= 0 && coluna < valores.length) {
            Object valor = valores[coluna];
            return valor == null ? "" : valor.toString();
        }
        if (coluna < 0 || coluna >= tabela.getColumns().size()) {
            return "";
        }
        TableColumn<?, ?> coluna1 = tabela.getColumns().get(coluna);
        ObservableValue<?> observavel = ((TableColumn<Object, ?>) coluna1).getCellObservableValue(linha);
        Object valor = observavel == null ? null : observavel.getValue();
        return valor == null ? "" : valor.toString();
    }

    private static String valorLinha(List<String> linha, int coluna) {
        if (linha == null || coluna < 0 || coluna >= linha.size()) {
            return "";
        }
        String valor = linha.get(coluna);
        return valor == null ? "" : valor;
    }

    /**
     * Sums one column of string rows with the money parser; missing or unparsable cells such as
     * "x" count as zero.
     */
    static BigDecimal somarColuna(List<List<String>> linhas, int coluna) {
        BigDecimal total = BigDecimal.ZERO;
        if (linhas == null) {
            return total;
        }
        for (List<String> linha : linhas) {
            total = total.add(decimal(valorLinha(linha, coluna)));
        }
        return total;
    }

    private void focar(Node node) {
        if (node != null) {
            node.requestFocus();
        }
    }

    private void zerarValores(TextField... campos) {
        String zero = FormatGeral.formatoDecimal2(BigDecimal.ZERO);
        for (TextField campo : campos) {
            texto(campo, zero);
        }
    }

    @SuppressWarnings("unchecked")
    private void limparTabela(TableView<?> tabela) {
        if (tabela != null && tabela.getItems() != null) {
            ((TableView<Object>) tabela).getItems().clear();
        }
    }

    private void marcar(CheckBox checkBox, boolean selecionado) {
        if (checkBox != null) {
            checkBox.setSelected(selecionado);
        }
    }

    private void marcar(RadioButton radioButton, boolean selecionado) {
        if (radioButton != null) {
            radioButton.setSelected(selecionado);
        }
    }

    private void habilitar(Node node, boolean habilitado) {
        if (node != null) {
            node.setDisable(!habilitado);
        }
    }

    private void botao(Button botao, boolean habilitado) {
        if (botao != null) {
            botao.setDisable(!habilitado);
        }
    }

    private static String formatarNumero(int numero, int casas) {
        // Zero-padded to the given width with the root locale; 7 with 3 places gives 007.
        return String.format(Locale.ROOT, "%0" + casas + "d", numero);
    }

    private void exportarSelecionadas() {
        // exportarDocumento gets false for authorized notes and true for cancelled or corrected
        // ones; other notes are listed as not authorized, and any exception stops the loop.
        List<NfeServidorLinha> selecionadas = notasSelecionadas();
        if (selecionadas.isEmpty()) {
            Alerta.mostrarAlerta(owner(), "Exportar", "Selecione ao menos uma nota na tabelaServidor.");
            return;
        }
        File destino = escolherDiretorioExportacao();
        if (destino == null) {
            return;
        }
        try {
            boolean exportou = false;
            StringBuilder mensagens = new StringBuilder();
            for (NfeServidorLinha nota : selecionadas) {
                String situacao = nota.getSituacao();
                if ("Autorizada".equals(situacao)) {
                    NfeDocumentoImpressao documento = nfeServidorDao.buscarDocumentoImpressao(nota.getIdNfe());
                    nfeDanfeService.exportarDocumento(documento, destino, false);
                    exportou = true;
                } else if ("Cancelada".equals(situacao) || "Carta de correção".equals(situacao)) {
                    NfeDocumentoImpressao documento = nfeServidorDao.buscarDocumentoImpressao(nota.getIdNfe());
                    nfeDanfeService.exportarDocumento(documento, destino, true);
                    exportou = true;
                } else {
                    mensagens.append("A nota Serie: ").append(nota.getSerie())
                            .append(" Numero: ").append(nota.getNumero())
                            .append(" Nao esta autorizada para uso\n");
                }
            }
            if (mensagens.length() > 0) {
                Alerta.mostrarInfo(owner(), "Exportar", mensagens.toString());
            }
            if (exportou) {
                Alerta.mostrarInfo(owner(), "Exportar", "Exportacao concluida");
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao exportar", e.getMessage());
        }
    }

    private File escolherDiretorioExportacao() {
        // Starts at the user's Desktop folder when it exists; cancelling returns null.
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle("Salvar como");
        File desktop = new File(System.getProperty("user.home"), "Desktop");
        if (desktop.exists()) {
            directoryChooser.setInitialDirectory(desktop);
        }
        return directoryChooser.showDialog(owner());
    }

    private void imprimirNfeEdicao() {
        // The key in the form is resolved to the database id and the stored XML is printed, then
        // the list reloads.
        try {
            String chave = texto(txChave);
            if (chave.isBlank()) {
                Alerta.mostrarAlerta(owner(), "Imprimir NF-e", "Chave da NF-e não encontrada.");
                return;
            }
            int idNfe = nfeServidorDao.buscarIdPorChave(chave);
            NfeDocumentoImpressao documento = nfeServidorDao.buscarDocumentoImpressao(idNfe);
            nfeDanfeService.imprimirDanfe(stage(), "Impressao DANFE", documento.getXmlEnvio());
            carregarNotas();
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao imprimir NF-e", e.getMessage());
        }
    }

    private void imprimirDanfe() {
        // Corrected or cancelled notes print with their events; notes in other states are reported
        // in one message after the loop.
        List<NfeServidorLinha> selecionadas = notasSelecionadas();
        if (selecionadas.isEmpty()) {
            Alerta.mostrarAlerta(owner(), "Imprimir DANFE", "Selecione ao menos uma nota na tabelaServidor.");
            return;
        }

        try {
            StringBuilder mensagens = new StringBuilder();

            for (NfeServidorLinha nota : selecionadas) {
                String situacao = nota.getSituacao();

                if ("Autorizada".equals(situacao)) {
                    NfeDocumentoImpressao documento = nfeServidorDao.buscarDocumentoImpressao(nota.getIdNfe());
                    nfeDanfeService.imprimirDanfe(stage(), "Impressao DANFE", documento.getXmlEnvio());
                    continue;
                }

                if ("Carta de correção".equals(situacao) || "Cancelada".equals(situacao)) {
                    NfeDocumentoImpressao documento = nfeServidorDao.buscarDocumentoImpressao(nota.getIdNfe());
                    nfeDanfeService.imprimirDanfe(stage(), "Impressao DANFE",
                            documento.getXmlEnvio(), documento.getEventos());
                    continue;
                }

                mensagens.append("A nota Serie: ").append(nota.getSerie())
                        .append(" Numero: ").append(nota.getNumero())
                        .append(" Nao esta autorizada para impressao\n");
            }

            if (mensagens.length() > 0) {
                Alerta.mostrarInfo(owner(), "Imprimir DANFE", mensagens.toString());
            }

            carregarNotas();

        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao imprimir DANFE", e.getMessage());
        }
    }

    private void enviarEmailEdicao() {
        try {
            String chave = texto(txChave);
            if (chave.isBlank()) {
                Alerta.mostrarAlerta(owner(), "Enviar e-mail", "Chave da NF-e não encontrada.");
                return;
            }

            int idNfe = nfeServidorDao.buscarIdPorChave(chave);
            NfeDocumentoImpressao documento = nfeServidorDao.buscarDocumentoImpressao(idNfe);
            NfeEmailEnvio dadosEmail = nfeServidorDao.buscarDadosEnvioEmail(idNfe);

            nfeDanfeService.prepararArquivosEmail(documento);

            // Prefers the form's e-mail when it has at least five characters, else the stored one;
            // a reply of five characters or fewer sends nothing and shows no message.
            String emailInicial = texto(txEmail2).length() < 5
                    ? dadosEmail.getEmailInicial()
                    : texto(txEmail2);
            String email = Alerta.pedirTexto(owner(), "Enviar e-mail",
                    "E-mail do destinatário " + dadosEmail.getRazaoSocial(), "E-mail:",
                    emailInicial.toLowerCase(Locale.ROOT).trim());

            if (email != null) {
                if (email.trim().length() > 5) {
                    new EnviarEmailNFe(email.trim(), dadosEmail.getChave());
                    nfeServidorDao.marcarEmailEnviado(idNfe);
                    Alerta.mostrarInfo(owner(), "Enviar e-mail", "E-mail enviado com sucesso");
                }
            } else {
                Alerta.mostrarInfo(owner(), "Enviar e-mail", "E-mail não enviado");
            }

            carregarNotas();

        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Enviar e-mail", "ERRO: " + e.getMessage());
        }
    }

    private void enviarEmail() {
        // Asks one address per eligible note; dismissing skips that note, while a short reply
        // reports it as not sent.
        List<NfeServidorLinha> selecionadas = notasSelecionadas();
        if (selecionadas.isEmpty()) {
            Alerta.mostrarAlerta(owner(), "Enviar e-mail", "Selecione ao menos uma nota na tabelaServidor.");
            return;
        }

        try {
            StringBuilder mensagens = new StringBuilder();

            for (NfeServidorLinha nota : selecionadas) {
                String situacao = nota.getSituacao();

                if (!"Autorizada".equals(situacao) && !"Carta de correção".equals(situacao)) {
                    mensagens.append("A nota Serie: ").append(nota.getSerie())
                            .append(" Número: ").append(nota.getNumero())
                            .append(" Não está autorizada para ser enviada por e-mail\n");
                    continue;
                }

                NfeDocumentoImpressao documento = nfeServidorDao.buscarDocumentoImpressao(nota.getIdNfe());
                NfeEmailEnvio dadosEmail = nfeServidorDao.buscarDadosEnvioEmail(nota.getIdNfe());

                nfeDanfeService.prepararArquivosEmail(documento);

                String email = Alerta.pedirTexto(owner(), "Enviar e-mail",
                        "E-mail do destinatário " + dadosEmail.getRazaoSocial(), "E-mail:",
                        dadosEmail.getEmailInicial().toLowerCase(Locale.ROOT).trim());

                if (email == null) {
                    continue;
                }
                if (email.trim().length() > 5) {
                    new EnviarEmailNFe(email.trim(), dadosEmail.getChave());
                    nfeServidorDao.marcarEmailEnviado(nota.getIdNfe());
                    Alerta.mostrarInfo(owner(), "Enviar e-mail", "E-mail enviado com sucesso");
                    continue;
                }

                Alerta.mostrarInfo(owner(), "Enviar e-mail", "E-mail não enviado");
            }

            if (mensagens.length() > 0) {
                Alerta.mostrarInfo(owner(), "Enviar e-mail", mensagens.toString());
            }

            carregarNotas();

        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao enviar e-mail", e.getMessage());
        }
    }

    private void consultarStatusServico() {
        // Needs a certificate; the status answer is shown as returned.
        if (!garantirCertificadoSelecionado()) {
            return;
        }

        try {
            httpServico = criarHttpServicoNfe();
            String resposta = new StatusServico().verificaStatusServico(httpServico);
            Alerta.mostrarInfo(owner(), "Status Servico", resposta);
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao consultar Status Servico", e.getMessage());
        }
    }

    private void inutilizarNumero() {
        // The window gets the current service and carregarNotas as its callback.
        if (!garantirCertificadoSelecionado()) {
            return;
        }

        try {
            httpServico = criarHttpServicoNfe();
            new JanelaAuxiliar(stage())
                .<InutilizarNfceController>show("Inutilizar numeração nota", "/fxml/nfe/inutilizarNfce.fxml",
                    controller -> controller.configurarNfe(httpServico, this::carregarNotas));
        } catch (Exception e) {
            if (e.getMessage() == null || e.getMessage().isBlank()) {
                return;
            }
            Alerta.mostrarAlerta(owner(), "Erro ao abrir tela", e.getMessage());
        }
    }

    private void consultarNfe() {
        // Only notes in processing or rejected are queried, using the stored receipt and XML; an
        // error on one note is shown and the loop goes on.
        List<NfeServidorLinha> selecionadas = notasSelecionadas();
        if (selecionadas.isEmpty()) {
            Alerta.mostrarAlerta(owner(), "Consulta NFe", "Selecione ao menos uma nota na tabelaServidor.");
            return;
        }

        if (!garantirCertificadoSelecionado()) {
            return;
        }

        try {
            httpServico = criarHttpServicoNfe();

            EnviaNfe enviaNFe = new EnviaNfe();
            StringBuilder mensagemRetorno = new StringBuilder();

            for (NfeServidorLinha nota : selecionadas) {
                String situacao = nota.getSituacao();

                if (!"Em processamento".equals(situacao) && !"Rejeitada".equals(situacao)) {
                    continue;
                }

                NfeConsultaDados dados = nfeServidorDao.buscarDadosConsulta(nota.getIdNfe());

                try {
                    RespostaSefaz respostaSefaz = enviaNFe.consultaEnvioNfe(dados.getRecibo(),
                            dados.getXmlEnvio(), httpServico);

                    tratarRetornoConsulta(dados, respostaSefaz, mensagemRetorno);
                } catch (Exception ex) {
                    System.err.println(ex);
                    Alerta.mostrarAlerta(owner(), "Consulta NFe", "ERRO3:" + ex.getMessage());
                }
            }

            // Results are shown and the list reloads only when at least one note was queried.
            if (mensagemRetorno.length() > 2) {
                Alerta.mostrarInfo(owner(), "Consulta NFe", mensagemRetorno.toString(), 700);
                carregarNotas();
            }

        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao consultar NFe", e.getMessage());
        }
    }

    private void tratarRetornoConsulta(NfeConsultaDados dados, RespostaSefaz respostaSefaz,
                                        StringBuilder mensagemRetorno) throws Exception {
        mensagemRetorno.append("***Retorno SEFAZ nota série: ").append(dados.getSerie())
                .append(" numero: ").append(dados.getNumero())
                .append(" ***\n");

        mensagemRetorno.append("Cód ").append(respostaSefaz.getcStat())
                .append(" : ").append(respostaSefaz.getxMotivo()).append("\n");

        if (respostaSefaz.getcMsg() != null) {
            mensagemRetorno.append("Cód ").append(respostaSefaz.getcMsg())
                    .append(" : ").append(respostaSefaz.getxMsg()).append("\n");
        }

        if ("104".equals(respostaSefaz.getcStat())) {
            tratarLoteProcessado(dados, respostaSefaz, mensagemRetorno);
        } else if (!"105".equals(respostaSefaz.getcStat())) {
            nfeServidorDao.marcarNfeRejeitada(dados.getIdNfe());
        }
    }

    private void tratarLoteProcessado(NfeConsultaDados dados, RespostaSefaz respostaSefaz,
                                      StringBuilder mensagemRetorno) throws Exception {
        // Only an answer with exactly one protocol is handled; other counts change nothing and add
        // no line.
        if (respostaSefaz.size() != 1) {
            return;
        }

        ListRespostaSefaz retorno = respostaSefaz.get(0);

        // Authorized: the processed XML goes to temporary files and is stored with receipt time
        // and protocol; otherwise the note is marked rejected with that time.
        if (retorno.isAutorizado()) {
            String xmlProc = retorno.getXmlProc();
            nfeDanfeService.salvarArquivosTemporarios(xmlProc);
            nfeServidorDao.marcarNfeAutorizada(dados.getIdNfe(), xmlProc,
                    retorno.getDhRecbto(), retorno.getnProt());
        } else {
            nfeServidorDao.marcarNfeRejeitada(dados.getIdNfe(), retorno.getDhRecbto());
        }

        mensagemRetorno.append("Cód ").append(retorno.getcStar())
                .append(" : ").append(retorno.getxMotivo()).append("\n");
    }

    private void duplicarNota() {
        // Uses the highlighted row, not the check marks; a new form is prepared and then filled
        // from that note as a copy.
        NfeServidorLinha nota = notaSelecionadaServidor();
        if (nota == null) {
            Alerta.mostrarAlerta(owner(), "Duplicar", "Selecione ao menos uma nota na tabelaServidor.");
            return;
        }
        exibirPainelEdicao();
        prepararNovaNfe();
        carregarNotaEdicao(nota.getIdNfe(), true);
    }

    private NfeServidorLinha notaSelecionadaServidor() {
        if (tabelaServidor == null) {
            return null;
        }
        return tabelaServidor.getSelectionModel().getSelectedItem();
    }

    private void cartaCorrecao() {
        // Needs a certificate, and the note must be authorized or already corrected; otherwise the
        // list reloads.
        List<NfeServidorLinha> selecionadas = notasSelecionadas();
        if (selecionadas.isEmpty()) {
            Alerta.mostrarAlerta(owner(), "Carta correção", "Selecione ao menos uma nota na tabelaServidor.");
            return;
        }

        if (!garantirCertificadoSelecionado()) {
            return;
        }

        try {
            httpServico = criarHttpServicoNfe();

            Iterator<NfeServidorLinha> iterator = selecionadas.iterator();
            if (!iterator.hasNext()) {
                return;
            }

            // Apenas a primeira nota selecionada é considerada
            NfeServidorLinha nota = iterator.next();
            String situacao = nota.getSituacao();
            if (!"Autorizada".equals(situacao) && !"Carta de correção".equals(situacao)) {
                Alerta.mostrarInfo(owner(), "Carta correção", "Nota não autorizada");
                carregarNotas();
                return;
            }

            abrirCartaCorrecao(nota);

        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro carta correção", "ERRO: " + e.getMessage());
        }
    }

    private void abrirCartaCorrecao(NfeServidorLinha nota) throws Exception {
        // The window gets the service, the issuer CNPJ (empty without issuer data), the stored
        // note data and carregarNotas as callback.
        NfeCartaCorrecaoDados dados = nfeServidorDao.buscarDadosCartaCorrecao(nota.getIdNfe());
        ListDadosEmitente dadosEmitente = FiscalContext.listDadosEmitente;
        String cnpj = dadosEmitente == null ? "" : dadosEmitente.getCnpj();

        new JanelaAuxiliar(stage())
                .<CartaCorrecaoController>show("Carta de correção", "/fxml/nfe/cartaCorrecao.fxml",
                        controller -> controller.inicializar(httpServico, cnpj, dados, this::carregarNotas));
    }

    private void imprimirEspelho() {
        // The mirror prints only notes whose situation is "Em Edição"; the rest are listed in one
        // message.
        List<NfeServidorLinha> selecionadas = notasSelecionadas();
        if (selecionadas.isEmpty()) {
            Alerta.mostrarAlerta(owner(), "Espelho", "Selecione ao menos uma nota na tabelaServidor.");
            return;
        }

        try {
            StringBuilder mensagens = new StringBuilder();
            for (NfeServidorLinha nota : selecionadas) {
                if ("Em Edição".equals(nota.getSituacao())) {
                    NfeDocumentoImpressao documento = nfeServidorDao.buscarDocumentoImpressao(nota.getIdNfe());
                    nfeDanfeService.imprimirEspelho(documento.getXmlEnvio());
                } else {
                    mensagens.append("A nota Serie: ").append(nota.getSerie())
                            .append(" Numero: ").append(nota.getNumero())
                            .append(" Nao esta em edicao para ser realizado o espelho\n");
                }
            }

            if (mensagens.length() > 0) {
                Alerta.mostrarInfo(owner(), "Espelho", mensagens.toString());
            }
            carregarNotas();

        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao imprimir espelho", e.getMessage());
        }
    }

    private void exportarExcel() {
        // Starts at the Desktop when present; the .xls extension is added if missing.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Salvar como");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Planilha excel (*.xls)", "*.xls"));

        File desktop = new File(System.getProperty("user.home"), "Desktop");
        if (desktop.exists()) {
            fileChooser.setInitialDirectory(desktop);
        }

        File destino = fileChooser.showSaveDialog(owner());
        if (destino != null) {
            exportarPlanilhaServidor(garantirExtensao(destino, ".xls"));
        }
    }

    private void exportarPlanilhaServidor(File destino) {
        try {
            // Exports the table's current items, which are the filtered and sorted rows.
            nfeServidorExcelService.exportar(destino, new ArrayList<>(tabelaServidor.getItems()));
            Alerta.mostrarInfo(owner(), "Arquivo Excel criado com sucesso!");
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao gerar Excel!", e.getMessage());
        }
    }

    private File garantirExtensao(File arquivo, String extensao) {
        // Case-insensitive suffix check: "notas" becomes "notas.xls" and "NOTAS.XLS" is kept.
        String nome = arquivo.getName().toLowerCase(Locale.ROOT);
        if (nome.endsWith(extensao.toLowerCase(Locale.ROOT))) {
            return arquivo;
        }
        return new File(arquivo.getAbsolutePath() + extensao);
    }

    private void alternarContigencia() {
        try {
            // Building the service tries the new setting; on failure the toggle is switched off
            // again.
            httpServico = criarHttpServicoNfe();
            String mensagem = btContigencia.isSelected() ? "Servidor SVC-RS Habilitado"
                    : "Servidor SVC-RS Desabilitado";
            Alerta.mostrarInfo(owner(), "Contingencia", mensagem);
        } catch (Exception e) {
            btContigencia.setSelected(false);
            Alerta.mostrarAlerta(owner(), "Erro ao alterar contingencia", e.getMessage());
        }
    }

    private boolean garantirCertificadoSelecionado() {
        return garantirCertificadoSelecionado(false);
    }

    private boolean garantirCertificadoSelecionado(boolean validarVencimento) {
        // No certificate opens the certificate window and fails. With expiry checking, an expired
        // flag offers to clear certificate and flag and open the window, and fails either way.
        if (FiscalContext.obterCertificado() == null) {
            abrirCertificadoDigital();
            return false;
        }

        if (validarVencimento && VerificarValidadeCertificado.certificadoVencido) {
            boolean informarNovo = Alerta.confirmar(owner(),
                    "ERRO: Certificado Digital vencido!\nDeseja informar um novo certificado digital?");
            if (informarNovo) {
                FiscalContext.atualizarCertificado(null);
                VerificarValidadeCertificado.certificadoVencido = false;
                abrirCertificadoDigital();
            }
            return false;
        }

        return true;
    }

    private void abrirCertificadoDigital() {
        abrirTela("Certificado", "/fxml/nfe/certificado.fxml");
    }

    private void abrirTela(String titulo, String fxml) {
        // Errors without a message are dropped without a dialog.
        try {
            new JanelaAuxiliar(stage()).show(titulo, fxml);
        } catch (Exception e) {
            if (e.getMessage() == null || e.getMessage().isBlank()) {
                return;
            }
            Alerta.mostrarAlerta(owner(), "Erro ao abrir tela", e.getMessage());
        }
    }

    private HttpServicoNfe criarHttpServicoNfe() throws Exception {
        // The issuer UF and the contingency toggle configure the service; missing issuer data is
        // loaded first.
        ListDadosEmitente dadosEmitente = FiscalContext.listDadosEmitente;
        if (dadosEmitente == null) {
            dadosEmitente = new ListDadosEmitente();
            FiscalContext.atualizarDadosEmitente(dadosEmitente);
        }
        return new HttpServicoNfe(dadosEmitente.getUf(), 0, btContigencia.isSelected());
    }

    private void informarPendente(String acao, String detalhe) {
        Alerta.mostrarInfo(owner(), "Migracao pendente: " + acao, detalhe);
    }

    private Stage stage() {
        // Caches the owner window when it is a Stage, so later calls return it directly.
        if (stage != null) {
            return stage;
        }
        Window window = owner();
        if (window instanceof Stage) {
            stage = (Stage) window;
        }
        return stage;
    }

    private Window owner() {
        // Null before the list panel is in a scene, and dialogs then get no owner.
        if (stage != null) {
            return stage;
        }
        if (painelcorpo1 != null && painelcorpo1.getScene() != null) {
            return painelcorpo1.getScene().getWindow();
        }
        return null;
    }

}
