package financeiro.nfc.controller;

import norvotor.ui.util.pesquisa.service.PesquisaService;

import financeiro.nfc.dao.NfeServidorDao;
import financeiro.nfc.model.NfeServidorLinha;
import financeiro.nfc.model.PedidoProdutoNfeModel;
import financeiro.nfc.service.NfeDanfeService;
import financeiro.nfc.service.NfeServidorExcelService;
import financeiro.nfc.service.PedidoRealizadoNfeService;
import fiscal.nfe.HttpServicoNfe;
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
     * Matches an 11- or 14-digit run (the lengths of a CPF and a CNPJ) at the very end of a text,
     * with only trailing spaces allowed after it. The lookarounds reject longer digit runs.
     * "CLIENTE 12345678901 " captures "12345678901", but "CLIENTE 123456789012" does not match.
     */
    private static final Pattern DOCUMENTO_NO_FINAL = Pattern.compile("(?<!\\d)(\\d{11}|\\d{14})(?!\\d)\\s*$");

    /**
     * The 27 state codes, shared by all six UF combos. Nothing selects a UF by index, so
     * reordering this array changes only the display order.
     */
    private static final String[] UFS = {"AC", "AL", "AP", "AM", "BA", "CE", "DF", "ES", "GO", "MA", "MT", "MS", "MG",
        "PR", "PB", "PA", "PE", "PI", "RJ", "RN", "RS", "RO", "RR", "SC", "SE", "SP", "TO"};

    /**
     * Codes 2, 3 and 9 each appear twice, once without and once with an intermediary, so a combo
     * index is not the leading code. Index 0 is "0 - Não se aplica", the default chosen in
     * inicializarFormularioEdicao.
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
     * The codes skip values (no 06-09, 14 or 20-89), so a combo index never equals the code. Index
     * 0 is "01=Dinheiro", the default selected for jComboBox1.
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

    private Stage stage;
    private HttpServicoNfe httpServico;
    private final NfeServidorDao nfeServidorDao = new NfeServidorDao();
    private final NfeDanfeService nfeDanfeService = new NfeDanfeService();
    private final NfeServidorExcelService nfeServidorExcelService = new NfeServidorExcelService();
    private final PedidoRealizadoNfeService pedidoRealizadoNfeService = new PedidoRealizadoNfeService();
    private final ObservableList<NfeServidorLinha> notasServidor = FXCollections.observableArrayList();
    private final ObservableList<ProdutoList> relacaoProduto = FXCollections.observableArrayList();

    /**
     * Each row is a List<String> holding one string per column, matching the
     * TableView<List<String>> tables below.
     */
    private final ObservableList<List<String>> relacaoNotaRef = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoEvento = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoPagamento = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoDuplicata = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoReboque = FXCollections.observableArrayList();
    private final ObservableList<List<String>> relacaoVolume = FXCollections.observableArrayList();
    /**
     * This is a plain ArrayList, not an ObservableList, so it cannot back a TableView directly and
     * changes to it raise no list events.
     */
    private final List<List<String>> relacaoLacreVolume = new ArrayList<>();
    private FilteredList<NfeServidorLinha> notasServidorFiltradas;
    private Task<List<NfeServidorLinha>> tarefaCarregarNotas;
    private int versaoCarregamentoNotas;
    private Node placeholderCarregandoNotas;
    private Node placeholderSemNotas;

    private PesquisaService pesquisaProdutoNfe;
    private PesquisaService pesquisaProdutoPedidoNfe;

    private PedidoProdutoNfeModel produtoPedidoAtual;

    private String status = "";
    private int idNfeAtual = 0;
    private int cNF = 0;
    private String xmlAutorizado = "";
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
    @FXML
    private TextField txNumeroCopia;
    @FXML
    private TextField txChave;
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

    @FXML
    private TextField qNota;

    @FXML
    private TextField qPagamento;

    @FXML
    private TextField qTroco;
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

    /**
     * Returns quietly when the FXML does not define jTabbedPane2.
     */
    private void ajustarAlturaPainelTotais() {
        if (jTabbedPane2 == null) {
            return;
        }
        // -1 is Region.USE_COMPUTED_SIZE, so the pane's height comes from its content instead of a
        // fixed value.
        jTabbedPane2.setPrefHeight(-1);
        // Lets the pane take spare vertical space. This only has an effect while its parent is a
        // VBox.
        VBox.setVgrow(jTabbedPane2, javafx.scene.layout.Priority.ALWAYS);
    }

    /**
     * Always prints, with no switch to turn it off. The flush makes each line appear at once, even
     * if the application dies right after.
     */
    private void debugNFe(String etapa) {
        System.err.println("[NFE DEBUG] NfcController - " + etapa);
        System.err.flush();
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * The lists filled here and the indices selected at the end must stay in step. Every
     * selecionarIndice call picks a position, not a value, so inserting or reordering an entry
     * changes the default.
     */
    private void inicializarFormularioEdicao() {
        // Putting the three radio buttons in one group makes them mutually exclusive. Only the
        // buttons hold a reference to the group.
        ToggleGroup grupoTransporte = new ToggleGroup();
        radio1.setToggleGroup(grupoTransporte);
        radio2.setToggleGroup(grupoTransporte);
        radio3.setToggleGroup(grupoTransporte);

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
        // The trailing " " entry acts as a blank choice. Because it is last, it does not shift the
        // default at index 3.
        preencherCombo(txModFrete5, "0 - Por conta do emitente", "1 - Por conta do destinatário/remetente",
                "2 - Por conta de terceiros", "9 - Sem Frete", " ");
        preencherCombo(jComboBox1, FORMAS_PAGAMENTO);
        preencherCombo(jComboBox2, "1= TEF", "2= POS");
        // The trailing " " is a blank choice. The default at index 0 is "01=Visa".
        preencherCombo(jComboBox3, "01=Visa", "02=Mastercard", "03=American Express", "04=Sorocred", "05=Diners Club",
                "06=Elo", "07=Hipercard", "08=Aura", "09=Cabal", "99=Outros", " ");
        preencherCombo(jComboBox9, "5351", "5352", "5353", "5354", "5355", "5356", "5357", "5359", "5360",
                "5931", "5932", "6351", "6352", "6353", "6354", "6355", "6356", "6357", "6359", "6360",
                "6931", "6932", "7358", " ");
        carregarMarketingIntermediadores();

        // Index 1 is "1 -Saída".
        selecionarIndice(txTipoDocumento1, 1);
        // Index 1 is "1 - Sim".
        selecionarIndice(txComsumidorFinal1, 1);
        selecionarIndice(txTipoAtendimento1, 0);
        selecionarIndice(txFinalidadeEmissao1, 0);
        selecionarIndice(txTipoAtendimento2, 0);
        selecionarIndice(cbTipoDocumento, 0);
        selecionarIndice(txTipoContribuinte2, 0);
        selecionarIndice(jComboBox4, 0);
        // Index 3 is "9 - Sem Frete", not code 3, because the codes jump from 2 to 9.
        selecionarIndice(txModFrete5, 3);
        selecionarIndice(jComboBox1, 0);
        // Index 1 is "2= POS".
        selecionarIndice(jComboBox2, 1);
        selecionarIndice(jComboBox3, 0);
    }

}
