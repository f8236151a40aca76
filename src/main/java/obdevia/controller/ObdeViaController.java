/*
 * Drives a JavaFX stock-entry screen whose items are either added one by one after a product
 * search or loaded from an imported invoice XML. Manual items pass field parsing, fiscal-code
 * checks and up to three dialogs before joining listaTabela, the list both the table and
 * obdeViaEModel are built on. Imported items first go through a fiscal review window and then fill
 * the empty list. Saving copies the header into the model, checks lot quantities, persists through
 * CadEstoqueService, may confirm the operation, then opens the expense launch. The stage, shared
 * JanelaAuxiliar and product search are picked up lazily once the view sits in a Stage.
 */
package obdevia.controller;

import obdevia.lote.controller.LoteValidadeController;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.metodos.FormatGeral;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.AvisoPlanoVersaoFree;
import norvotor.ui.util.ConfiguracaoCfopObdeViaController;
import norvotor.ui.util.EstadoPaineisSessao;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.ModoVisualFreeController;
import norvotor.ui.util.Tempo;
import norvotor.ui.util.Valor;
import norvotor.ui.util.pesquisa.model.ItemPesquisado;
import norvotor.ui.util.pesquisa.service.PesquisaService;

import core.produto.FuncaoMargem;

import obdevia.importacao.controller.ImportacaoController;
import obdevia.lote.controller.DetalhesLoteEntradaController;
import obdevia.manifesto.service.ManifestoService;
import obdevia.model.ObdeViaEModel;
import obdevia.model.ItemObdeVia;
import obdevia.model.ProdutoAlt;
import obdevia.revisaofiscal.controller.RevisaoFiscalController;
import obdevia.revisaofiscal.model.RevisaoFiscalItem;
import obdevia.service.CadEstoqueService;
import obdevia.service.DespesaAutomaticaEntradaService;
import obdevia.service.ObdeViaImportacaoRetorno;
import obdevia.service.LoteQuantidadeEntradaService;
import obdevia.tributo.controller.DetalhesTributoEntradaController;
import obdevia.xml.EntradaXML;
import obdevia.xml.Produto;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.MathContext;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Screen controller that also receives finished XML imports through carregarImportacao and
 * restricts the import button in the free visual mode. The package-private static helpers hold the
 * fiscal rules without touching any control, so they can run without a scene.
 */
@SuppressWarnings("UseSpecificCatch")
public class ObdeViaController implements ObdeViaImportacaoRetorno, ModoVisualFreeController {

    /**
     * Resource path of the fiscal review window, opened for imported notes whose reviews are not
     * all complete.
     */
    private static final String FXML_REVISAO_FISCAL =
            "/fxml/cadastro/obdeVia/revisaoFiscal.fxml";
    /**
     * Resource path of the tax details window opened from a row's summary cell.
     */
    private static final String FXML_DETALHES_TRIBUTO =
            "/fxml/cadastro/obdeVia/detalhesTributoEntrada.fxml";
    /**
     * Resource path shared by both choice dialogs, classification and sale CFOP; its controller
     * answers "primaria", "secundaria" or another string.
     */
    private static final String FXML_DIALOGO_DECISAO_FISCAL =
            "/fxml/cadastro/obdeVia/dialogoDecisaoFiscal.fxml";

    @FXML
    private AnchorPane painelEntrada;
    /**
     * Toggle for the document and supplier panel; configurarEstadoPaineis registers it with the
     * session panel state.
     */
    @FXML
    private ToggleButton alternarPainelDocumento;
    @FXML
    private ToggleButton alternarPainelProduto;

    /**
     * Import button: it opens the XML import, is restricted in free visual mode and is disabled
     * once an import has been loaded.
     */
    @FXML
    private Button jButton1;
    @FXML
    private TextField txNotaFiscal;
    @FXML
    private DatePicker jfDataEmissao;

    @FXML
    private TextField txValorNotaFiscal;
    @FXML
    private Label lbl_produto;
    @FXML
    private Label txFantasia;
    /**
     * Opens the supplier search; the chosen supplier's document and name end up in txFantasia.
     */
    @FXML
    private Button jButton2;
    @FXML
    private Label lblCod;
    /**
     * Product search field: Enter runs the quick search, F3 the advanced one, and it is emptied
     * after a product is picked.
     */
    @FXML
    private TextField txProd;
    @FXML
    private TextField txCodProduto;
    @FXML
    private TextField txCodDistribuidor;
    @FXML
    private TextField txCodBarra;
    @FXML
    private TextField txEstoqueAtual;
    @FXML
    private TextField txCustoMedioAtual;
    @FXML
    private TextField txNCM;
    @FXML
    private TextField txCEST;
    /**
     * Shows the product's registered sale CFOP; it is compared with the suggested retail CFOP when
     * adding, and rewritten when the user accepts the update.
     */
    @FXML
    private TextField txCFOPVenda;
    /**
     * CFOP of the supplier's note; each value change fires its action, which refills txCFOPEntrada
     * with the configured entry CFOP.
     */
    @FXML
    private ComboBox<String> txCFOP;
    /**
     * Entry CFOP choice; its only item is the suggestion put there by sugerirCfopEntradaManual, so
     * it stays empty until a note CFOP with an active mapping is chosen.
     */
    @FXML
    private ComboBox<String> txCFOPEntrada;
    /**
     * Origin of goods, one of the digits 0 to 8 loaded by carregarComboBox, the same range
     * validarFiscalManual accepts.
     */
    @FXML
    private ComboBox<String> txOrigemMercadoria;
    @FXML
    private TextField txQuantidade;
    @FXML
    private TextField txCustoUni;
    @FXML
    private TextField txValorTotal;
    @FXML
    private TextField txValorVenda;
    @FXML
    private Button bAdd;
    /**
     * Item table; after iniciarTabela it shows a single full-width summary column per row.
     */
    @FXML
    private TableView<ItemObdeVia> tabela;
    @FXML
    private Button bCadastrar;

    /**
     * Window hosting the screen; set by setStage, pegarStageJanelaPrincipal or the first time the
     * scene is attached to a Stage, and used as owner of the alerts and dialogs.
     */
    private Stage stage;
    /**
     * Shared helper for child windows; janelaAuxiliarDaEntrada re-owns it to stage before use, and
     * custoDespesa hands it to the expense launch.
     */
    private JanelaAuxiliar janelaAuxiliar;
    /**
     * Product search bound to the stage; built once in configurarPesquisa and null until the
     * screen sits in a Stage.
     */
    private PesquisaService pesquisa;

    /**
     * Outcome of the classification dialog: ATUALIZAR_CADASTRO applies the typed NCM, CEST and
     * origin to the item and flags a registry update, SOMENTE_ENTRADA applies them without the
     * flag, VOLTAR aborts the add.
     */
    enum DecisaoClassificacaoFiscal {
        ATUALIZAR_CADASTRO,
        SOMENTE_ENTRADA,
        VOLTAR
    }

    /**
     * Outcome of the sale CFOP dialog: ALTERAR_CADASTRO sets the suggested CFOP and flags it,
     * MANTER_CADASTRO clears that flag, VOLTAR aborts the add.
     */
    enum DecisaoCfopVenda {
        ALTERAR_CADASTRO,
        MANTER_CADASTRO,
        VOLTAR
    }

    /**
     * Backing list of the table; obdeViaEModel is constructed on this same list, and imports,
     * deletions and proportion updates act on it directly by index.
     */
    private ObservableList<ItemObdeVia> listaTabela = FXCollections.observableArrayList();
    /**
     * The entry being built, with header values, supplier, imported XML, fiscal reviews and items;
     * it is what cadastrar saves and what the expense launch receives afterwards.
     */
    private final ObdeViaEModel obdeViaEModel = new ObdeViaEModel(listaTabela);
    private final CadEstoqueService cadEstoqueService = new CadEstoqueService();
    private final LoteQuantidadeEntradaService loteQuantidadeEntradaService = new LoteQuantidadeEntradaService();
    private final DespesaAutomaticaEntradaService despesaAutomaticaEntradaService = new DespesaAutomaticaEntradaService();
    private final ManifestoService manifestoService = new ManifestoService();

    /**
     * Product currently loaded in the entry panel. resetPanel and preencherDetalheProduto replace
     * it with a new instance, so an item already added to the table is never edited through this
     * field again.
     */
    private ItemObdeVia itemSelecionado;
    /**
     * Guards the key filter so it is installed once even though observarScene may run twice for
     * the same scene.
     */
    private boolean atalhosConfigurados;
    /**
     * Guards maximizarAoAbrir so the window is maximized only the first time a stage is seen, not
     * on later window changes or setStage calls.
     */
    private boolean maximizacaoInicialAplicada;

    /**
     * Runs after FXML injection. Events are wired last, so the focus request made by resetPanel
     * inside iniciarCampos runs no focus-lost handler, and the table and combos are ready before
     * any handler can touch them.
     */
    @FXML
    private void initialize() {
        configurarEstadoPaineis();
        BotoesTemaInvertido.instalar(painelEntrada);
        // The highlight font of the product field is reapplied through AlraResponsivo after its
        // later layout adjustment of painelEntrada.
        AlraResponsivo.registrarAjustePosterior(painelEntrada,
                () -> AlraResponsivo.aplicarFonteDestaque(txProd));
        observarStage();
        iniciarTabela();
        iniciarCampos();
        iniciarEvento();
    }

    /**
     * Registers the two panel toggles with EstadoPaineisSessao under the scope "entrada-estoque";
     * the key strings identify each toggle there, so changing them changes which recorded state
     * they match.
     */
    private void configurarEstadoPaineis() {
        EstadoPaineisSessao estado = new EstadoPaineisSessao("entrada-estoque");
        estado.registrar("documento-fornecedor", alternarPainelDocumento);
        estado.registrar("produto-valores", alternarPainelProduto);
    }

    /**
     * Free visual mode restricts only the import button, through AvisoPlanoVersaoFree with the
     * label "Importar Nf".
     */
    @Override
    public void aplicarModoVisualFree(Parent root) {
        AvisoPlanoVersaoFree.bloquearBotao(jButton1, "Importar Nf");
    }

    /**
     * The listener catches the scene whenever the field is attached or moved, and the deferred
     * call covers a scene that was already set before the listener existed.
     */
    private void observarStage() {
        txProd.sceneProperty().addListener((obs, oldScene, scene) -> observarScene(scene));
        Platform.runLater(() -> observarScene(txProd.getScene()));
    }

    /**
     * A null scene means the field was detached and is ignored. Each attached scene gets the key
     * filter, installed once, and a window listener, so stage and search are set up whether the
     * window exists now or is assigned later.
     */
    private void observarScene(Scene scene) {
        if (scene == null) {
            return;
        }
        configurarAtalhos(scene);
        scene.windowProperty().addListener((obs, oldWindow, window) -> configurarPesquisa(window));
        configurarPesquisa(scene.getWindow());
    }

    /**
     * An event filter sees F3 and F10 before the focused control handles them; consuming the event
     * stops the control from also reacting. F3 opens the advanced search with the text in txProd
     * and F10 saves the whole entry.
     */
    private void configurarAtalhos(Scene scene) {
        if (atalhosConfigurados) {
            return;
        }
        atalhosConfigurados = true;
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.F3) {
                abrirPesquisaAvancada();
                event.consume();
            } else if (event.getCode() == KeyCode.F10) {
                salvar();
                event.consume();
            }
        });
    }

    /**
     * Only a Stage can host the search and child windows, so other windows and null are skipped.
     * The stage field follows the current stage each time, JanelaAuxiliar is created only if none
     * was injected, and the search is built once; its result callback fills the panel through
     * preencherDetalheProduto.
     */
    private void configurarPesquisa(Window window) {
        if (!(window instanceof Stage stageAtual)) {
            return;
        }
        stage = stageAtual;
        maximizarAoAbrir(stageAtual);
        if (janelaAuxiliar == null) {
            janelaAuxiliar = new JanelaAuxiliar(stageAtual);
        }
        if (pesquisa != null) {
            return;
        }
        pesquisa = new PesquisaService(stage) {

            @Override
            public void execultarAposPesquisaDinamicofinal(ItemPesquisado itemRetorno) {
                preencherDetalheProduto(itemRetorno);
            }

            @Override
            public void codBalanca() {
               // nao requer implementacao
            }
        };
    }

    /**
     * Public entry for a caller that already holds the stage; it also triggers the one-time
     * maximize and keeps a JanelaAuxiliar that was injected earlier.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
        maximizarAoAbrir(stage);
        if (janelaAuxiliar == null) {
            janelaAuxiliar = new JanelaAuxiliar(stage);
        }
    }

    /**
     * A null stage returns without using up the flag, so a later real stage is still maximized.
     */
    private void maximizarAoAbrir(Stage stageAtual) {
        if (stageAtual == null || maximizacaoInicialAplicada) {
            return;
        }
        stageAtual.setMaximized(true);
        maximizacaoInicialAplicada = true;
    }

    /**
     * Unlike setStage, this always replaces the JanelaAuxiliar but keeps a stage already recorded.
     */
    public void pegarStageJanelaPrincipal(JanelaAuxiliar janelaAuxiliar, Stage stage) {
        this.janelaAuxiliar = janelaAuxiliar;
        if (this.stage == null) {
            this.stage = stage;
        }
    }

    /**
     * Builds the item table. Every per-field column gets a value factory, formatting and a width,
     * but the final setAll leaves the summary column as the only column shown, each row rendered
     * by ObdeViaItemCell at a fixed height of 112. Running it again adds no duplicate style class
     * or stylesheet, since both are added only when absent.
     */
    private void iniciarTabela() {
        tabela.getColumns().clear();

        TableColumn<ItemObdeVia, Integer> colId = new TableColumn<>("ID");
        TableColumn<ItemObdeVia, String> colCodBarras = new TableColumn<>("Cód. de barras");
        TableColumn<ItemObdeVia, String> colCodProduto = new TableColumn<>("Cód. do produto");
        TableColumn<ItemObdeVia, String> colProduto = new TableColumn<>("Produto");
        TableColumn<ItemObdeVia, BigDecimal> colQuantidade = new TableColumn<>("Quantidade");
        TableColumn<ItemObdeVia, BigDecimal> colCustoTotal = new TableColumn<>("Custo total");
        TableColumn<ItemObdeVia, BigDecimal> colCustoUnit = new TableColumn<>("Custo unit.");
        TableColumn<ItemObdeVia, BigDecimal> colMargem = new TableColumn<>("Margem %");
        TableColumn<ItemObdeVia, BigDecimal> colPrecoVenda = new TableColumn<>("Preço de venda");
        TableColumn<ItemObdeVia, Boolean> colControleLoteValidade = new TableColumn<>("Controle de lote/valid.");
        TableColumn<ItemObdeVia, String> colNumeroLote = new TableColumn<>("Número do lote");
        TableColumn<ItemObdeVia, Date> colDataFabricacao = new TableColumn<>("Data de fabricação");
        TableColumn<ItemObdeVia, Date> colDataValidade = new TableColumn<>("Data de validade");
        TableColumn<ItemObdeVia, String> colLocalizacaoEstoque = new TableColumn<>("Localização do estoque");
        TableColumn<ItemObdeVia, String> colCodigoFornecedor = new TableColumn<>("Código do fornecedor");
        TableColumn<ItemObdeVia, BigDecimal> colQuantidadeEstoque = new TableColumn<>("Quant. em Estoque");
        TableColumn<ItemObdeVia, String> colCfopEntrada = new TableColumn<>("CFOP de entrada");
        TableColumn<ItemObdeVia, String> colNcm = new TableColumn<>("NCM");
        TableColumn<ItemObdeVia, String> colOrigem = new TableColumn<>("Origem");
        TableColumn<ItemObdeVia, String> colCstIcms = new TableColumn<>("CST ICMS");
        TableColumn<ItemObdeVia, String> colModDetBcIcms = new TableColumn<>("Mod Det BC ICMS");
        TableColumn<ItemObdeVia, BigDecimal> colAliqIcms = new TableColumn<>("Aliq Icms");
        TableColumn<ItemObdeVia, BigDecimal> colRedBcIcms = new TableColumn<>("Red. BC ICMS");
        TableColumn<ItemObdeVia, BigDecimal> colValorBcIcms = new TableColumn<>("Valor BC ICMS");
        TableColumn<ItemObdeVia, BigDecimal> colValorIcms = new TableColumn<>("Valor ICMS");
        TableColumn<ItemObdeVia, String> colModDetBcIcmsSt = new TableColumn<>("Mod Det BC ICMS ST");
        TableColumn<ItemObdeVia, BigDecimal> colAliqIcmsSt = new TableColumn<>("Aliq ICMS ST");
        TableColumn<ItemObdeVia, BigDecimal> colRedBcIcmsSt = new TableColumn<>("Red. BC ICMS ST");
        TableColumn<ItemObdeVia, BigDecimal> colMargValorAdicSt = new TableColumn<>("Marg. Valor Adic ST");
        TableColumn<ItemObdeVia, BigDecimal> colValorBcIcmsSt = new TableColumn<>("Valor BC ICMS ST");
        TableColumn<ItemObdeVia, BigDecimal> colValorIcmsSt = new TableColumn<>("Valor ICMS ST");
        TableColumn<ItemObdeVia, String> colCstPis = new TableColumn<>("CST PIS");
        TableColumn<ItemObdeVia, BigDecimal> colAliqPis = new TableColumn<>("Aliq PIS");
        TableColumn<ItemObdeVia, BigDecimal> colValorPis = new TableColumn<>("Valor PIS");
        TableColumn<ItemObdeVia, String> colCstCofins = new TableColumn<>("CST COFINS");
        TableColumn<ItemObdeVia, BigDecimal> colAliqCofins = new TableColumn<>("Aliq COFINS");
        TableColumn<ItemObdeVia, BigDecimal> colValorCofins = new TableColumn<>("Valor COFINS");
        TableColumn<ItemObdeVia, Object> colCstIpi = new TableColumn<>("CST IPI ");
        TableColumn<ItemObdeVia, Object> colAliqIpi = new TableColumn<>("Aliq IPI");
        TableColumn<ItemObdeVia, Object> colValorIpi = new TableColumn<>("Valor IPI");
        TableColumn<ItemObdeVia, Object> colCodEnquadramento = new TableColumn<>("Cód. Enquadramento");
        TableColumn<ItemObdeVia, Object> colCodSelo = new TableColumn<>("Cód. Selo");
        TableColumn<ItemObdeVia, Object> colQuantidadeSelo = new TableColumn<>("Quantidade Selo");
        TableColumn<ItemObdeVia, Object> colClasseEnquadramento = new TableColumn<>("Classe Enquadramento");
        TableColumn<ItemObdeVia, Object> colCnpjProd = new TableColumn<>("CNPJ Prod");
        TableColumn<ItemObdeVia, Object> colPst = new TableColumn<>("PST");
        TableColumn<ItemObdeVia, Object> colValorIcmsSubstituto = new TableColumn<>("Valor ICMS Substituto");
        TableColumn<ItemObdeVia, Object> colValorIcmsStRet = new TableColumn<>("Valor ICMSS T Ret");
        TableColumn<ItemObdeVia, Object> colBcPis = new TableColumn<>("BC Pis");
        TableColumn<ItemObdeVia, Object> colBcCofins = new TableColumn<>("BC Cofins");
        TableColumn<ItemObdeVia, Object> colPRedBcEfet = new TableColumn<>("P Red BC Efet");
        TableColumn<ItemObdeVia, Object> colValorBcEfet = new TableColumn<>("Valor BCEfet");
        TableColumn<ItemObdeVia, Object> colPIcmsEfet = new TableColumn<>("P ICMS Efet");
        TableColumn<ItemObdeVia, Object> colValorIcmsEfet = new TableColumn<>("Valor ICMS Efet");
        TableColumn<ItemObdeVia, Object> colValorBcFcpStRet = new TableColumn<>("Valor BC FCP ST Ret");
        TableColumn<ItemObdeVia, Object> colValorFcpStRet = new TableColumn<>("Valor FCP ST Ret");
        TableColumn<ItemObdeVia, Object> colPFcpStRet = new TableColumn<>("P FCP ST Ret");
        TableColumn<ItemObdeVia, Object> colValorBcStDest = new TableColumn<>("Valor BC ST Dest");
        TableColumn<ItemObdeVia, Object> colValorIcmsStDest = new TableColumn<>("Valor ICMS ST Dest");
        TableColumn<ItemObdeVia, Object> colCsosn = new TableColumn<>("CSOSN");
        TableColumn<ItemObdeVia, Object> colValorBcStRet = new TableColumn<>("Valor BC ST Ret");
        TableColumn<ItemObdeVia, Object> colValorBcIpi = new TableColumn<>("Valor BC IPI");
        TableColumn<ItemObdeVia, Object> colNItem = new TableColumn<>("N. Item");
        TableColumn<ItemObdeVia, Object> colDesconto = new TableColumn<>("Desconto");
        TableColumn<ItemObdeVia, Object> colValorProd = new TableColumn<>("Valor Prod");
        TableColumn<ItemObdeVia, Object> colCodBeneficioFiscal = new TableColumn<>("Código Benefício Fiscal");
        TableColumn<ItemObdeVia, ItemObdeVia> colResumo = new TableColumn<>();

        // PropertyValueFactory looks these names up as properties or getters on ItemObdeVia when a
        // cell renders, so a renamed accessor shows an empty cell instead of failing to compile.
        colId.setCellValueFactory(new PropertyValueFactory<>("idProduto"));
        colCodBarras.setCellValueFactory(new PropertyValueFactory<>("codigoBarras"));
        colCodProduto.setCellValueFactory(new PropertyValueFactory<>("codigoProduto"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("produto"));
        colQuantidade.setCellValueFactory(new PropertyValueFactory<>("quantidadeInformado"));
        colCustoTotal.setCellValueFactory(new PropertyValueFactory<>("custoTotalInformado"));
        colCustoUnit.setCellValueFactory(new PropertyValueFactory<>("custoInformado"));
        colMargem.setCellValueFactory(new PropertyValueFactory<>("margemInformado"));
        colPrecoVenda.setCellValueFactory(new PropertyValueFactory<>("precoInformado"));
        colControleLoteValidade.setCellValueFactory(new PropertyValueFactory<>("loteValidade"));
        colNumeroLote.setCellValueFactory(new PropertyValueFactory<>("lote"));
        colDataFabricacao.setCellValueFactory(new PropertyValueFactory<>("fabricacao"));
        colDataValidade.setCellValueFactory(new PropertyValueFactory<>("validade"));
        colLocalizacaoEstoque.setCellValueFactory(new PropertyValueFactory<>("localizacao"));
        colCodigoFornecedor.setCellValueFactory(new PropertyValueFactory<>("codigoFornecedor"));
        colQuantidadeEstoque.setCellValueFactory(new PropertyValueFactory<>("quantidadeBD"));
        // Fiscal columns read the item's Produto through tributo, which supplies an empty Produto
        // when the item has none, so those cells show empty values instead of throwing.
        colCfopEntrada.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getCFOPEntrada()));
        colNcm.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getNcm()));
        colOrigem.setCellValueFactory(cell -> new SimpleObjectProperty<>(texto(tributo(cell.getValue()).getOrig())));
        colCstIcms.setCellValueFactory(cell -> new SimpleObjectProperty<>(texto(tributo(cell.getValue()).getCstICMS())));
        colModDetBcIcms.setCellValueFactory(cell -> new SimpleObjectProperty<>(texto(tributo(cell.getValue()).getModBC())));
        // Rates wrapped in percentualDividido show the stored value divided by 100 with seven
        // significant digits: a stored 18 becomes 0.18 before formatting, and a null rate shows as
        // 0.
        colAliqIcms.setCellValueFactory(cell -> new SimpleObjectProperty<>(percentualDividido(tributo(cell.getValue()).getpICMS())));
        colRedBcIcms.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getpRedBC()));
        colValorBcIcms.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getvBCICMS()));
        colValorIcms.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getvICMS()));
        colModDetBcIcmsSt.setCellValueFactory(cell -> new SimpleObjectProperty<>(texto(tributo(cell.getValue()).getModBCST())));
        colAliqIcmsSt.setCellValueFactory(cell -> new SimpleObjectProperty<>(percentualDividido(tributo(cell.getValue()).getpICMSST())));
        colRedBcIcmsSt.setCellValueFactory(cell -> new SimpleObjectProperty<>(percentualDividido(tributo(cell.getValue()).getpRedBCST())));
        colMargValorAdicSt.setCellValueFactory(cell -> new SimpleObjectProperty<>(percentualDividido(tributo(cell.getValue()).getpMVAST())));
        colValorBcIcmsSt.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getvBCICMSST()));
        colValorIcmsSt.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getvICMSST()));
        colCstPis.setCellValueFactory(cell -> new SimpleObjectProperty<>(texto(tributo(cell.getValue()).getCstPIS())));
        colAliqPis.setCellValueFactory(cell -> new SimpleObjectProperty<>(percentualDividido(tributo(cell.getValue()).getpPIS())));
        colValorPis.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getvPIS()));
        colCstCofins.setCellValueFactory(cell -> new SimpleObjectProperty<>(texto(tributo(cell.getValue()).getCstCOFINS())));
        colAliqCofins.setCellValueFactory(cell -> new SimpleObjectProperty<>(percentualDividido(tributo(cell.getValue()).getpCOFINS())));
        colValorCofins.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getvCOFINS()));
        colCstIpi.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getCstIPI()));
        colAliqIpi.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getpIPI()));
        colValorIpi.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getvIPI()));
        colCodEnquadramento.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getcEnq()));
        colCodSelo.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getcSelo()));
        colQuantidadeSelo.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getqSelo()));
        colClasseEnquadramento.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getClEnq()));
        colCnpjProd.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getCNPJProd()));
        colPst.setCellValueFactory(cell -> new SimpleObjectProperty<>(percentualDividido(tributo(cell.getValue()).getpST())));
        colValorIcmsSubstituto.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getvICMSSubstituto()));
        colValorIcmsStRet.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getvICMSSTRet()));
        colBcPis.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getvBCPIS()));
        colBcCofins.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getvBCCOFINS()));
        colPRedBcEfet.setCellValueFactory(cell -> new SimpleObjectProperty<>(percentualDividido(tributo(cell.getValue()).getpRedBCEfet())));
        colValorBcEfet.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getvBCEfet()));
        colPIcmsEfet.setCellValueFactory(cell -> new SimpleObjectProperty<>(percentualDividido(tributo(cell.getValue()).getpICMSEfet())));
        colValorIcmsEfet.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getvICMSEfet()));
        colValorBcFcpStRet.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getvBCFCPSTRet()));
        colValorFcpStRet.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getvFCPSTRet()));
        colPFcpStRet.setCellValueFactory(cell -> new SimpleObjectProperty<>(percentualDividido(tributo(cell.getValue()).getpFCPSTRet())));
        colValorBcStDest.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getvBCSTDest()));
        colValorIcmsStDest.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getvICMSSTDest()));
        colCsosn.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getCSOSN()));
        colValorBcStRet.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getvBCSTRet()));
        colValorBcIpi.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getvBCIPI()));
        colNItem.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getNumitem()));
        colDesconto.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getvDesc()));
        colValorProd.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getvProd()));
        colCodBeneficioFiscal.setCellValueFactory(cell -> new SimpleObjectProperty<>(tributo(cell.getValue()).getcBenef()));
        // The summary column's value is the row item itself, which ObdeViaItemCell gets along with
        // callbacks for the lot details, the tax details and the lookup of the row's fiscal
        // review.
        colResumo.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(cell.getValue()));
        colResumo.setCellFactory(coluna -> new ObdeViaItemCell(
                this::abrirDetalhesLote,
                this::abrirDetalhesTributos,
                this::revisaoFiscalDoItem));
        colResumo.setSortable(false);
        colResumo.setResizable(false);
        // Bound to the table width minus 2 so the single column follows the table as it resizes.
        colResumo.prefWidthProperty().bind(tabela.widthProperty().subtract(2));

        formatarColunaQuantidade(colQuantidade, colQuantidadeEstoque);
        formatarColunaDinheiro(colCustoTotal, colCustoUnit, colPrecoVenda, colValorBcIcms, colValorIcms,
                colValorBcIcmsSt, colValorIcmsSt, colValorPis, colValorCofins);
        formatarColunaPercentual(colMargem, colAliqIcms, colRedBcIcms, colAliqIcmsSt, colRedBcIcmsSt,
                colMargValorAdicSt, colAliqPis, colAliqCofins);
        formatarColunaData(colDataFabricacao, colDataValidade);
        formatarColunaObjetoDinheiro(colValorIpi, colValorIcmsSubstituto, colValorIcmsStRet, colBcPis, colBcCofins,
                colValorBcEfet, colValorIcmsEfet, colValorBcFcpStRet, colValorFcpStRet, colValorBcStDest,
                colValorIcmsStDest, colValorBcStRet, colValorBcIpi, colDesconto, colValorProd);
        formatarColunaObjetoPercentual(colAliqIpi, colPst, colPRedBcEfet, colPIcmsEfet, colPFcpStRet);

        colId.setPrefWidth(50);
        colCodBarras.setPrefWidth(120);
        colCodProduto.setPrefWidth(100);
        colProduto.setPrefWidth(220);
        colQuantidade.setPrefWidth(90);
        colCustoTotal.setPrefWidth(100);
        colCustoUnit.setPrefWidth(90);
        colMargem.setPrefWidth(80);
        colPrecoVenda.setPrefWidth(110);
        colControleLoteValidade.setPrefWidth(130);
        colNumeroLote.setPrefWidth(110);
        colDataFabricacao.setPrefWidth(110);
        colDataValidade.setPrefWidth(110);
        colLocalizacaoEstoque.setPrefWidth(130);
        colCodigoFornecedor.setPrefWidth(120);
        colQuantidadeEstoque.setPrefWidth(110);
        colCfopEntrada.setPrefWidth(100);
        colNcm.setPrefWidth(90);
        colOrigem.setPrefWidth(70);
        colCstIcms.setPrefWidth(90);
        colModDetBcIcms.setPrefWidth(130);
        colAliqIcms.setPrefWidth(90);
        colRedBcIcms.setPrefWidth(110);
        colValorBcIcms.setPrefWidth(120);
        colValorIcms.setPrefWidth(110);
        colModDetBcIcmsSt.setPrefWidth(150);
        colAliqIcmsSt.setPrefWidth(110);
        colRedBcIcmsSt.setPrefWidth(130);
        colMargValorAdicSt.setPrefWidth(140);
        colValorBcIcmsSt.setPrefWidth(130);
        colValorIcmsSt.setPrefWidth(130);
        colCstPis.setPrefWidth(90);
        colAliqPis.setPrefWidth(90);
        colValorPis.setPrefWidth(110);
        colCstCofins.setPrefWidth(100);
        colAliqCofins.setPrefWidth(100);
        colValorCofins.setPrefWidth(120);
        colCstIpi.setPrefWidth(90);
        colAliqIpi.setPrefWidth(90);
        colValorIpi.setPrefWidth(110);
        colCodEnquadramento.setPrefWidth(140);
        colCodSelo.setPrefWidth(100);
        colQuantidadeSelo.setPrefWidth(120);
        colClasseEnquadramento.setPrefWidth(150);
        colCnpjProd.setPrefWidth(130);
        colPst.setPrefWidth(80);
        colValorIcmsSubstituto.setPrefWidth(160);
        colValorIcmsStRet.setPrefWidth(140);
        colBcPis.setPrefWidth(100);
        colBcCofins.setPrefWidth(100);
        colPRedBcEfet.setPrefWidth(120);
        colValorBcEfet.setPrefWidth(120);
        colPIcmsEfet.setPrefWidth(110);
        colValorIcmsEfet.setPrefWidth(130);
        colValorBcFcpStRet.setPrefWidth(160);
        colValorFcpStRet.setPrefWidth(140);
        colPFcpStRet.setPrefWidth(120);
        colValorBcStDest.setPrefWidth(130);
        colValorIcmsStDest.setPrefWidth(140);
        colCsosn.setPrefWidth(90);
        colValorBcStRet.setPrefWidth(130);
        colValorBcIpi.setPrefWidth(120);
        colNItem.setPrefWidth(80);
        colDesconto.setPrefWidth(100);
        colValorProd.setPrefWidth(100);
        colCodBeneficioFiscal.setPrefWidth(170);

        tabela.getColumns().setAll(
                colId,
                colCodBarras,
                colCodProduto,
                colProduto,
                colQuantidade,
                colCustoTotal,
                colCustoUnit,
                colMargem,
                colPrecoVenda,
                colControleLoteValidade,
                colNumeroLote,
                colDataFabricacao,
                colDataValidade,
                colLocalizacaoEstoque,
                colCodigoFornecedor,
                colQuantidadeEstoque,
                colCfopEntrada,
                colNcm,
                colOrigem,
                colCstIcms,
                colModDetBcIcms,
                colAliqIcms,
                colRedBcIcms,
                colValorBcIcms,
                colValorIcms,
                colModDetBcIcmsSt,
                colAliqIcmsSt,
                colRedBcIcmsSt,
                colMargValorAdicSt,
                colValorBcIcmsSt,
                colValorIcmsSt,
                colCstPis,
                colAliqPis,
                colValorPis,
                colCstCofins,
                colAliqCofins,
                colValorCofins,
                colCstIpi,
                colAliqIpi,
                colValorIpi,
                colCodEnquadramento,
                colCodSelo,
                colQuantidadeSelo,
                colClasseEnquadramento,
                colCnpjProd,
                colPst,
                colValorIcmsSubstituto,
                colValorIcmsStRet,
                colBcPis,
                colBcCofins,
                colPRedBcEfet,
                colValorBcEfet,
                colPIcmsEfet,
                colValorIcmsEfet,
                colValorBcFcpStRet,
                colValorFcpStRet,
                colPFcpStRet,
                colValorBcStDest,
                colValorIcmsStDest,
                colCsosn,
                colValorBcStRet,
                colValorBcIpi,
                colNItem,
                colDesconto,
                colValorProd,
                colCodBeneficioFiscal);
        tabela.getColumns().setAll(colResumo);
        // A fixed cell size lets the table lay out every row at 112 pixels without measuring each
        // summary cell.
        tabela.setFixedCellSize(112);
        if (!tabela.getStyleClass().contains("entrada-itens")) {
            tabela.getStyleClass().add("entrada-itens");
        }
        // The stylesheet is looked up on the classpath; when the resource is missing the table
        // keeps its other styling and nothing fails.
        var cssItens = getClass().getResource("/css/obdevia/itemEntrada.css");
        if (cssItens != null && !tabela.getStylesheets().contains(cssItens.toExternalForm())) {
            tabela.getStylesheets().add(cssItens.toExternalForm());
        }
        // The table shows listaTabela itself, so changes to that list appear without copying.
        tabela.setItems(listaTabela);
        configurarMenuTabela();
    }

    /**
     * Each formatter gives every cell its own TableCell subclass; empty or null sets the text to
     * null so a recycled cell never keeps the previous row's value. Quantities use three decimal
     * places through format3CasasVirgula.
     */
    @SafeVarargs
    private static void formatarColunaQuantidade(TableColumn<ItemObdeVia, BigDecimal>... colunas) {
        for (TableColumn<ItemObdeVia, BigDecimal> coluna : colunas) {
            coluna.setCellFactory(tc -> new TableCell<>() {
                @Override
                protected void updateItem(BigDecimal valor, boolean empty) {
                    super.updateItem(valor, empty);
                    setText(empty || valor == null ? null : FormatGeral.format3CasasVirgula(valor));
                }
            });
        }
    }

    /**
     * Money cells format through the formatter returned by FormatGeral.formatDinheiro, fetched
     * again on every update.
     */
    @SafeVarargs
    private static void formatarColunaDinheiro(TableColumn<ItemObdeVia, BigDecimal>... colunas) {
        for (TableColumn<ItemObdeVia, BigDecimal> coluna : colunas) {
            coluna.setCellFactory(tc -> new TableCell<>() {
                @Override
                protected void updateItem(BigDecimal valor, boolean empty) {
                    super.updateItem(valor, empty);
                    setText(empty || valor == null ? null : FormatGeral.formatDinheiro().format(valor));
                }
            });
        }
    }

    /**
     * Percentage cells use formatPorcentagem on whatever value the factory produced, whether it
     * was divided by 100 first or not.
     */
    @SafeVarargs
    private static void formatarColunaPercentual(TableColumn<ItemObdeVia, BigDecimal>... colunas) {
        for (TableColumn<ItemObdeVia, BigDecimal> coluna : colunas) {
            coluna.setCellFactory(tc -> new TableCell<>() {
                @Override
                protected void updateItem(BigDecimal valor, boolean empty) {
                    super.updateItem(valor, empty);
                    setText(empty || valor == null ? null : FormatGeral.formatPorcentagem(valor));
                }
            });
        }
    }

    /**
     * Date cells format through Datas.dataView; null dates show nothing.
     */
    @SafeVarargs
    private static void formatarColunaData(TableColumn<ItemObdeVia, java.util.Date>... colunas) {
        for (TableColumn<ItemObdeVia, java.util.Date> coluna : colunas) {
            coluna.setCellFactory(tc -> new TableCell<>() {
                @Override
                protected void updateItem(java.util.Date valor, boolean empty) {
                    super.updateItem(valor, empty);
                    setText(empty || valor == null ? null : Datas.dataView(valor));
                }
            });
        }
    }

    /**
     * Object-typed columns may get a BigDecimal or another type from the Produto getters; only
     * BigDecimal is money-formatted and anything else falls back to toString.
     */
    @SafeVarargs
    private static void formatarColunaObjetoDinheiro(TableColumn<ItemObdeVia, Object>... colunas) {
        for (TableColumn<ItemObdeVia, Object> coluna : colunas) {
            coluna.setCellFactory(tc -> new TableCell<>() {
                @Override
                protected void updateItem(Object valor, boolean empty) {
                    super.updateItem(valor, empty);
                    if (empty || valor == null) {
                        setText(null);
                    } else if (valor instanceof BigDecimal decimal) {
                        setText(FormatGeral.formatDinheiro().format(decimal));
                    } else {
                        setText(valor.toString());
                    }
                }
            });
        }
    }

    /**
     * Same fallback as the money variant, with percentage formatting for BigDecimal values.
     */
    @SafeVarargs
    private static void formatarColunaObjetoPercentual(TableColumn<ItemObdeVia, Object>... colunas) {
        for (TableColumn<ItemObdeVia, Object> coluna : colunas) {
            coluna.setCellFactory(tc -> new TableCell<>() {
                @Override
                protected void updateItem(Object valor, boolean empty) {
                    super.updateItem(valor, empty);
                    if (empty || valor == null) {
                        setText(null);
                    } else if (valor instanceof BigDecimal decimal) {
                        setText(FormatGeral.formatPorcentagem(decimal));
                    } else {
                        setText(valor.toString());
                    }
                }
            });
        }
    }

    /**
     * Each menu action works on the current table selection, so the selection must point at the
     * intended row before the menu is used.
     */
    private void configurarMenuTabela() {
        MenuItem alterarProduto = new MenuItem("Alterar produto");
        alterarProduto.setOnAction(e -> editarCadastroProduto());
        MenuItem deletarRegistro = new MenuItem("Deletar registro");
        deletarRegistro.setOnAction(e -> deleteLinha());
        MenuItem proporcaoFornecedor = new MenuItem("Proporcao Fornecedor");
        proporcaoFornecedor.setOnAction(e -> atualizarProporcaoProduto());
        MenuItem loteValidade = new MenuItem("Informar Lote/Validade");
        loteValidade.setOnAction(e -> atualizarLoteValidadeItem());
        MenuItem ajusteLote = new MenuItem("Ajustar Quantidade do(s) Lote(s)");
        ajusteLote.setOnAction(e -> corrigirLoteValidadeDoCadastro());
        ContextMenu menuTabela = new ContextMenu(
                alterarProduto,
                deletarRegistro,
                proporcaoFornecedor,
                loteValidade,
                ajusteLote);
        tabela.setContextMenu(menuTabela);

        // Pressing a filled row selects it first, so a right-click picks the row under the pointer
        // before a menu action reads the selection; empty filler rows leave the selection
        // unchanged.
        tabela.setRowFactory(table -> {
            TableRow<ItemObdeVia> row = new TableRow<>();
            row.setOnMousePressed(event -> {
                if (!row.isEmpty()) {
                    tabela.getSelectionModel().select(row.getIndex());
                }
            });

            return row;
        });
    }

    /**
     * The origin list is the fixed digits 0 to 8; CFOP options come from the service and stay
     * unchanged if it returns null or empty. Errors go only to standard error, and the selections
     * are cleared in every case so nothing starts preselected.
     */
    private void carregarComboBox() {
        try {
            var origens = FXCollections.observableArrayList("0", "1", "2", "3", "4", "5", "6", "7", "8");
            txOrigemMercadoria.setItems(origens);
            List<String> cfopDisponivel = cadEstoqueService.CFOPDisponivel();
            if (cfopDisponivel != null && !cfopDisponivel.isEmpty()) {
                txCFOP.getItems().setAll(cfopDisponivel);
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        txOrigemMercadoria.getSelectionModel().clearSelection();
        txCFOP.getSelectionModel().clearSelection();
        txCFOPEntrada.getSelectionModel().clearSelection();
    }

    /**
     * Code, supplier code, barcode, stock and average cost are disabled because they are filled
     * from the chosen product; NCM and CEST stay editable so the classification can be overridden.
     * resetPanel runs after the combos are loaded so its clearing leaves them empty.
     */
    private void iniciarCampos() {
        txCodProduto.setDisable(true);
        txCodDistribuidor.setDisable(true);
        txCodBarra.setDisable(true);
        txEstoqueAtual.setDisable(true);
        txCustoMedioAtual.setDisable(true);
        txNCM.setDisable(false);
        txCEST.setDisable(false);

        carregarComboBox();
        resetPanel();
        // Valor's quantity and value setup is applied to the numeric inputs, and Tempo starts the
        // emission date at today.
        Valor.campoQuantidade(txQuantidade);
        Valor.campoValor(txCustoUni);
        Valor.campoValor(txValorTotal);
        Valor.campoValor(txValorVenda);
        Valor.campoValor(txValorNotaFiscal);
        Tempo.inicializarDataHoje(jfDataEmissao);
    }

    /**
     * The search may still be missing if no Stage window has been seen yet, so it is configured on
     * demand from the current window; with no Stage, Enter does nothing.
     */
    private void pesquisarProduto() {
        if (pesquisa == null) {
            configurarPesquisa(txProd.getScene() == null ? null : txProd.getScene().getWindow());
        }
        if (pesquisa == null) {
            return;
        }
        pesquisa.setTextoPesq(txProd.getText());
    }

    /**
     * Same lazy setup as the quick search; it opens the advanced search seeded with the product
     * field text.
     */
    private void abrirPesquisaAvancada() {
        if (pesquisa == null) {
            configurarPesquisa(txProd.getScene() == null ? null : txProd.getScene().getWindow());
        }
        if (pesquisa != null) {
            pesquisa.abrirPesquisaAvancada(txProd.getText());
        }
    }

    /**
     * Every validation failure while adding comes back as an exception whose message is shown
     * here; the panel keeps its values so the user can correct them.
     */
    private void addNaTabela() {
        try {
            adicionandoPesquisaTabela();
            txProd.requestFocus();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Order matters: the four fields are parsed first, blank or unreadable text reading as zero,
     * then the selection and duplicate checks, the fiscal format rules, the entry CFOP mapping,
     * and the quantity, cost and price rules. Only then does the price confirmation run, followed
     * by the classification and sale CFOP dialogs. When all pass, the item is filled, its margin
     * computed, its tax record synced and appended, and resetPanel gives the panel a new item.
     */
    private void adicionandoPesquisaTabela() throws Exception {
        BigDecimal precoVendaInformado = parseDecimal(txValorVenda.getText());
        BigDecimal custoUniInformado = parseDecimal(txCustoUni.getText());
        BigDecimal quantidadeInformado = parseDecimal(txQuantidade.getText());
        BigDecimal custoTotalInformado = parseDecimal(txValorTotal.getText());

        cadEstoqueService.verificaSeOProdutoSeProdutoEstaSelecionado(itemSelecionado);
        cadEstoqueService.verificaSeOProdutoJaEstaNaTabela(obdeViaEModel, itemSelecionado);
        // Returns the trimmed entry CFOP once all five fiscal fields pass; the service's
        // suggestion for the note CFOP must then equal it.
        String cfopEntradaSelecionado = validarFiscalManual(
                txNCM.getText(),
                txCEST.getText(),
                txCFOP.getValue(),
                txCFOPEntrada.getValue(),
                txOrigemMercadoria.getValue());
        String cfopEntrada = validarCorrespondenciaCfopManual(
                txCFOP.getValue(),
                cfopEntradaSelecionado,
                cadEstoqueService.sugerirCfopEntrada(txCFOP.getValue()));
        verificaSeQuantidadeECustoFoiPreenchido();
        verificaSeOPrecoInvalido(precoVendaInformado);
        cadEstoqueService.verificaSeOCustoMaiorPreco(custoUniInformado, precoVendaInformado);
        // Answering anything but yes to a changed price throws here and aborts the add before
        // either decision dialog opens.
        atualizaPrecoSeNecessarioBD(precoVendaInformado);
        // A false result means the user chose to go back in a dialog; returning quietly keeps the
        // panel filled without an error message.
        if (!atualizaTributoSeNecessarioBD()) {
            return;
        }
        if (!revisarCfopVendaSeNecessario(txCFOP.getValue(), cfopEntrada)) {
            return;
        }

        itemSelecionado.setPrecoInformado(precoVendaInformado);
        itemSelecionado.setCustoInformado(custoUniInformado);
        itemSelecionado.setQuantidadeInformado(quantidadeInformado);
        itemSelecionado.setCustoTotalInformado(custoTotalInformado);
        // The margin derives from the confirmed sale price and unit cost through FuncaoMargem.
        BigDecimal margem = FuncaoMargem.margemProdutoAtravesPrecoCusto(precoVendaInformado, custoUniInformado);
        itemSelecionado.setMargemInformado(margem);
        // Copies the final classification, both CFOPs and the cost into the item's Produto, which
        // the fiscal columns and the tax details window read.
        sincronizarTributoManual(itemSelecionado, custoUniInformado, custoTotalInformado, txCFOP.getValue(), cfopEntrada);

        obdeViaEModel.addListaItemObdeVia(itemSelecionado);
        resetPanel();
    }

    /**
     * parseDecimal turns blank or unreadable text into zero, so the zero test covers both missing
     * and malformed input; focus goes to quantity even when only the cost is missing.
     */
    private void verificaSeQuantidadeECustoFoiPreenchido() throws Exception {
        BigDecimal qtd = parseDecimal(txQuantidade.getText());
        BigDecimal custo = parseDecimal(txCustoUni.getText());
        if (qtd == null || qtd.compareTo(BigDecimal.ZERO) == 0
                || custo == null || custo.compareTo(BigDecimal.ZERO) == 0) {
            txQuantidade.requestFocus();
            throw new Exception("Defina a Quantidade e o Custo do produto");
        }
    }

    /**
     * A sale price below 0.02 is refused, so 0.01 fails and 0.02 passes; an empty or unreadable
     * field reads as zero and fails too.
     */
    private void verificaSeOPrecoInvalido(BigDecimal precoVenda) throws Exception {
        if (precoVenda == null || precoVenda.compareTo(new BigDecimal("0.02")) < 0) {
            txValorVenda.requestFocus();
            throw new Exception("Altere o preço de venda do produto,\no preço de venda não pode ser nulo.");
        }
    }

    /**
     * compareTo ignores scale, so a stored 10.00 and a typed 10.0 count as equal and no question
     * is asked. Any other difference, or no stored price, needs an explicit yes, which sets the
     * item's pending price flag.
     */
    private void atualizaPrecoSeNecessarioBD(BigDecimal precoInformado) throws Exception {
        if (itemSelecionado.getPrecoBD() == null
                || itemSelecionado.getPrecoBD().compareTo(precoInformado) != 0) {
            Alerta.RespostaUsuario retorno = Alerta.confirmar(stage, "Confirmação",
                    "Deseja CONFIRMAR o novo PREÇO DE VENDA?");
            if (retorno != Alerta.RespostaUsuario.SIM) {
                throw new Exception("Altere o preço de venda");
            }
            itemSelecionado.setAtualizacaoPrecoPendente(true);
        }
    }

    /**
     * NCM and CEST are trimmed before comparing, and Objects.equals treats a stored null and an
     * empty field as different, so a product without CEST and an empty CEST field still lists
     * "CEST". The changed names are joined with ", " into the dialog text; with no difference no
     * dialog opens.
     */
    private boolean atualizaTributoSeNecessarioBD() {
        String ncm = txNCM.getText().trim();
        String cest = txCEST.getText() == null ? "" : txCEST.getText().trim();
        String origem = txOrigemMercadoria.getValue();
        List<String> camposAlterados = new ArrayList<>();
        if (!Objects.equals(itemSelecionado.getNcm(), ncm)) {
            camposAlterados.add("NCM");
        }
        if (!Objects.equals(itemSelecionado.getCest(), cest)) {
            camposAlterados.add("CEST");
        }
        if (!Objects.equals(itemSelecionado.getOrigem(), origem)) {
            camposAlterados.add("Origem da mercadoria");
        }
        if (camposAlterados.isEmpty()) {
            return true;
        }

        DecisaoClassificacaoFiscal decisao = confirmarClassificacaoFiscalDiferente(
                String.join(", ", camposAlterados));
        return aplicarDecisaoClassificacaoFiscalManual(
                itemSelecionado,
                ncm,
                cest,
                origem,
                decisao);
    }

    /**
     * "primaria" is the first button and "secundaria" the second; any other answer, including
     * "cancelar" from a failed or closed dialog, means going back.
     */
    private DecisaoClassificacaoFiscal confirmarClassificacaoFiscalDiferente(String campos) {
        String resposta = abrirDialogoDecisaoFiscal(
                "Classificação fiscal diferente",
                "A classificação informada está diferente do cadastro do produto.",
                "Campos alterados: " + campos + ". Escolha onde os valores informados devem ser usados.",
                "Atualizar cadastro",
                "Usar somente nesta entrada",
                "Voltar para conferir");
        if ("primaria".equals(resposta)) {
            return DecisaoClassificacaoFiscal.ATUALIZAR_CADASTRO;
        }
        if ("secundaria".equals(resposta)) {
            return DecisaoClassificacaoFiscal.SOMENTE_ENTRADA;
        }
        return DecisaoClassificacaoFiscal.VOLTAR;
    }

    /**
     * Returns whether the add may continue. Both forward decisions write the typed values onto the
     * item; only ATUALIZAR_CADASTRO sets the pending tax flag, SOMENTE_ENTRADA clears it.
     */
    static boolean aplicarDecisaoClassificacaoFiscalManual(
            ItemObdeVia item,
            String ncm,
            String cest,
            String origem,
            DecisaoClassificacaoFiscal decisao) {
        if (decisao == null || decisao == DecisaoClassificacaoFiscal.VOLTAR) {
            return false;
        }
        aplicarClassificacaoFiscalManual(item, ncm, cest, origem,
                decisao == DecisaoClassificacaoFiscal.ATUALIZAR_CADASTRO);
        return true;
    }

    /**
     * Needs no control, so the rule works on any item; the pending flag is written on every call
     * and is therefore cleared when false.
     */
    static void aplicarClassificacaoFiscalManual(
            ItemObdeVia item,
            String ncm,
            String cest,
            String origem,
            boolean atualizarCadastroProduto) {
        item.setNcm(ncm);
        item.setCest(cest);
        item.setOrigem(origem);
        item.setAtualizacaoTributosPendente(atualizarCadastroProduto);
    }

    /**
     * The suggestion comes from the note and entry CFOPs, and the registered sale CFOP is read
     * from the panel field. With no suggestion, or one that already matches, no dialog opens.
     * After an accepted update the field shows the new CFOP so the panel matches the item.
     */
    private boolean revisarCfopVendaSeNecessario(String cfopNota, String cfopEntrada) {
        if (itemSelecionado == null) {
            return true;
        }
        String cfopSugerido = sugerirCfopVendaVarejista(cfopNota, cfopEntrada);
        String cfopCadastro = normalizarCfop(txCFOPVenda.getText());
        if (!deveRevisarCfopVendaVarejista(cfopCadastro, cfopNota, cfopEntrada)) {
            return true;
        }
        DecisaoCfopVenda decisao = confirmarCfopVendaDivergente(cfopCadastro, cfopSugerido);
        boolean continuar = aplicarDecisaoCfopVendaManual(itemSelecionado, cfopSugerido, decisao);
        if (continuar && itemSelecionado.isAtualizacaoCfopVendaPendente()) {
            txCFOPVenda.setText(itemSelecionado.getCfop());
        }
        return continuar;
    }

    /**
     * When the product has no sale CFOP, the text says "não informado" and the keep button reads
     * "Manter atual".
     */
    private DecisaoCfopVenda confirmarCfopVendaDivergente(String cfopCadastro, String cfopSugerido) {
        String resposta = abrirDialogoDecisaoFiscal(
                "Revisar CFOP do produto",
                "O CFOP de venda deste produto pode precisar ser atualizado.",
                "CFOP de venda atual: " + (cfopCadastro.isEmpty() ? "não informado" : cfopCadastro)
                        + ". CFOP de venda sugerido: " + cfopSugerido
                        + ". Deseja atualizar o cadastro deste produto?",
                "Atualizar para " + cfopSugerido,
                "Manter " + (cfopCadastro.isEmpty() ? "atual" : cfopCadastro),
                "Voltar");
        if ("primaria".equals(resposta)) {
            return DecisaoCfopVenda.ALTERAR_CADASTRO;
        }
        if ("secundaria".equals(resposta)) {
            return DecisaoCfopVenda.MANTER_CADASTRO;
        }
        return DecisaoCfopVenda.VOLTAR;
    }

    /**
     * Opens the shared decision dialog owned by this screen's stage and returns its answer string.
     * A null controller or any exception gives "cancelar", which both callers map to going back;
     * an exception's message is shown first.
     */
    private String abrirDialogoDecisaoFiscal(
            String titulo,
            String mensagemPrincipal,
            String mensagemDetalhe,
            String textoPrimario,
            String textoSecundario,
            String textoCancelar) {
        try {
            JanelaAuxiliar auxiliar = new JanelaAuxiliar(stage);
            DialogoDecisaoFiscalController controller = auxiliar.showComEscalaDaOrigem(
                    titulo,
                    FXML_DIALOGO_DECISAO_FISCAL,
                    modal -> modal.configurar(
                            titulo,
                            mensagemPrincipal,
                            mensagemDetalhe,
                            textoPrimario,
                            textoSecundario,
                            textoCancelar));
            return controller == null ? "cancelar" : controller.getRespostaSelecionada();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
            return "cancelar";
        }
    }

    /**
     * Separators are stripped first, so "5.405" and "5405" match alike. Note CFOPs 5401, 5402,
     * 5403, 5405, 5408, 5409, 6401, 6402, 6403, 6404, 6408 or 6409, or entry CFOPs 1403, 1409,
     * 2403 or 2409, suggest 5405; entry 1102, 2102 or 3102 suggests 5102; anything else gives
     * null. Trace: note 5102 with entry 2403 fails the first test and gives 5405 through the
     * second.
     */
    static String sugerirCfopVendaVarejista(String cfopNota, String cfopEntrada) {
        String nota = normalizarCfop(cfopNota);
        String entrada = normalizarCfop(cfopEntrada);
        if (nota.matches("5(401|402|403|405|408|409)")
                || nota.matches("6(401|402|403|404|408|409)")) {
            return "5405";
        }
        if (entrada.matches("[12](403|409)")) {
            return "5405";
        }
        if (entrada.matches("[123]102")) {
            return "5102";
        }
        return null;
    }

    /**
     * Review is needed only when a suggestion exists and differs from the registered CFOP after
     * stripping separators: registered "5.102" with note 5405 gives suggestion 5405 and needs
     * review, registered 5405 does not.
     */
    static boolean deveRevisarCfopVendaVarejista(String cfopCadastro, String cfopNota, String cfopEntrada) {
        String sugerido = sugerirCfopVendaVarejista(cfopNota, cfopEntrada);
        return sugerido != null && !sugerido.equals(normalizarCfop(cfopCadastro));
    }

    /**
     * Returns whether the add may continue. ALTERAR_CADASTRO writes the suggestion into the item's
     * CFOP and flags it; MANTER_CADASTRO leaves the CFOP and clears the flag.
     */
    static boolean aplicarDecisaoCfopVendaManual(
            ItemObdeVia item,
            String cfopSugerido,
            DecisaoCfopVenda decisao) {
        if (decisao == null || decisao == DecisaoCfopVenda.VOLTAR) {
            return false;
        }
        if (decisao == DecisaoCfopVenda.ALTERAR_CADASTRO) {
            item.setCfop(cfopSugerido);
            item.setAtualizacaoCfopVendaPendente(true);
        } else {
            item.setAtualizacaoCfopVendaPendente(false);
        }
        return true;
    }

    /**
     * Removes every non-digit; null becomes "", which never equals a suggestion.
     */
    private static String normalizarCfop(String cfop) {
        return cfop == null ? "" : cfop.replaceAll("\\D", "");
    }

    /**
     * Enter in a field normalizes it and moves focus: note number to date, and note value to
     * quantity, unit cost, total, sale price and add button. The focus listeners normalize again
     * when focus leaves, so clicking away gives the same result as Enter; value fields drop
     * formatting on focus and reformat on exit.
     */
    private void iniciarEvento() {
        txProd.setOnAction(e -> pesquisarProduto());
        txProd.focusedProperty().addListener((obs, antes, focado) -> {
            if (focado) {
                selecionarTexto(txProd);
            }
        });
        bAdd.setOnAction(e -> addNaTabela());
        bCadastrar.setOnAction(e -> salvar());
        // Enter on the focused save button also saves, besides the button's action.
        bCadastrar.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                salvar();
                e.consume();
            }
        });

        // Enter on the add button adds and sends focus back to the product field for the next
        // search.
        bAdd.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                addNaTabela();
                txProd.requestFocus();
                e.consume();
            }
        });

        jButton2.setOnAction(e -> acaoPesquisarFornecedor());

        txNotaFiscal.setOnAction(e -> {
            notaFiscalFocusLost();
            jfDataEmissao.requestFocus();
        });
        txValorNotaFiscal.setOnAction(e -> {
            valorNotaFiscalFocusLost();
            txQuantidade.requestFocus();
        });
        txQuantidade.setOnAction(e -> {
            quantidadeFocusLost();
            txCustoUni.requestFocus();
        });
        txCustoUni.setOnAction(e -> {
            custoUniFocusLost();
            txValorTotal.requestFocus();
        });
        txValorTotal.setOnAction(e -> {
            valorTotalFocusLost();
            txValorVenda.requestFocus();
        });
        txValorVenda.setOnAction(e -> {
            valorVendaFocusLost();
            bAdd.requestFocus();
        });

        txNotaFiscal.focusedProperty().addListener((obs, antes, focado) -> {
            if (focado) {
                selecionarTexto(txNotaFiscal);
            } else {
                notaFiscalFocusLost();
            }
        });
        txValorNotaFiscal.focusedProperty().addListener((obs, antes, focado) -> {
            if (focado) {
                valorNotaFiscalFocusGained();
            } else {
                valorNotaFiscalFocusLost();
            }
        });
        txQuantidade.focusedProperty().addListener((obs, antes, focado) -> {
            if (focado) {
                selecionarTexto(txQuantidade);
            } else {
                quantidadeFocusLost();
            }
        });
        txCustoUni.focusedProperty().addListener((obs, antes, focado) -> {
            if (focado) {
                valorFocusGained(txCustoUni);
            } else {
                custoUniFocusLost();
            }
        });
        txValorTotal.focusedProperty().addListener((obs, antes, focado) -> {
            if (focado) {
                valorFocusGained(txValorTotal);
            } else {
                valorTotalFocusLost();
            }
        });
        txValorVenda.focusedProperty().addListener((obs, antes, focado) -> {
            if (focado) {
                valorFocusGained(txValorVenda);
            } else {
                valorVendaFocusLost();
            }
        });
        txNCM.focusedProperty().addListener((obs, antes, focado) -> {
            if (focado) {
                selecionarTexto(txNCM);
            } else {
                ncmFocusLost();
            }
        });
        // Choosing a note CFOP fires this action and refills the entry CFOP; a ComboBox also fires
        // its action when the value is set in code, as preencherDetalheProduto does.
        txCFOP.setOnAction(e -> sugerirCfopEntradaManual());
        txCEST.focusedProperty().addListener((obs, antes, focado) -> {
            if (focado) {
                selecionarTexto(txCEST);
            } else {
                cestFocusLost();
            }
        });

        // Errors while opening the import, including the refusal when items already exist, are
        // logged and shown by mostrarErroJanela.
        jButton1.setOnAction(e -> {
            try {
                abrirImportacao();
            } catch (Exception ex) {
                mostrarErroJanela(ex);
            }
        });
    }

    /**
     * Opens the client search window in supplier mode and reads the chosen record back by
     * reflection, since its types are known here only by name. Errors from configuring or reading
     * are shown through mostrarErroJanela.
     */
    private void acaoPesquisarFornecedor() {
        try {
            JanelaAuxiliar auxiliar = new JanelaAuxiliar(stage);
            Object controller = auxiliar.showComEscalaDaOrigem(
                    "Informar Cliente",
                    "/fxml/main/informarcliente.fxml",
                    c -> configurarPesquisaFornecedor(c, auxiliar));
            // getCliente is read after showComEscalaDaOrigem returns; a null result leaves the
            // supplier unchanged.
            selecionarFornecedorInformado(invocar(controller, "getCliente"));
        } catch (RuntimeException e) {
            mostrarErroJanela(e);
        } catch (Exception e) {
            mostrarErroJanela(e);
        }
    }

    /**
     * Configures the search controller reflectively with the shared helper and this stage, the
     * FORNECEDOR search type and the INFORMAR_CLIENTE mode, looked up by name in
     * cadastro.informarcliente.model. A missing class, method or constant is rethrown as
     * IllegalStateException carrying the innermost non-blank message.
     */
    private void configurarPesquisaFornecedor(Object controller, JanelaAuxiliar auxiliar) {
        try {
            invocar(controller, "pegarStageJanelaPrincipal",
                    new Class<?>[]{JanelaAuxiliar.class, Window.class}, auxiliar, stage);
            invocar(controller, "setTipoPesquisa",
                    new Class<?>[]{Class.forName("cadastro.informarcliente.model.TipoPesquisa")},
                    enumValor("cadastro.informarcliente.model.TipoPesquisa", "FORNECEDOR"));
            invocar(controller, "setModo",
                    new Class<?>[]{Class.forName("cadastro.informarcliente.model.ModoInformarCliente")},
                    enumValor("cadastro.informarcliente.model.ModoInformarCliente", "INFORMAR_CLIENTE"));
        } catch (Exception e) {
            throw new IllegalStateException(mensagemErro(e), e);
        }
    }

    /**
     * Only a record whose getIdCliente returns a Number is accepted. The display text is document,
     * " - ", name, or just the name without a document: document "123" and name "Loja" give "123 -
     * Loja".
     */
    private void selecionarFornecedorInformado(Object fornecedor) throws Exception {
        if (fornecedor == null) {
            return;
        }
        Object id = invocar(fornecedor, "getIdCliente");
        if (!(id instanceof Number)) {
            return;
        }
        String nome = textoOuVazio(invocar(fornecedor, "getNome"));
        String documento = textoOuNull(invocar(fornecedor, "getCpfCnpj"));
        obdeViaEModel.setIdFornecedor(((Number) id).intValue());
        obdeViaEModel.setFantasia(documento == null ? nome : documento + " - " + nome);
        txFantasia.setText(obdeViaEModel.getFantasia());
    }

    /**
     * Shortcut for a public method without parameters.
     */
    private Object invocar(Object alvo, String metodo) throws Exception {
        return invocar(alvo, metodo, new Class<?>[0]);
    }

    /**
     * getMethod finds only public methods with exactly these parameter types. An Exception thrown
     * inside the called method is unwrapped and rethrown as itself so callers see the real
     * message; a thrown Error stays wrapped in the InvocationTargetException.
     */
    private Object invocar(Object alvo, String metodo, Class<?>[] tipos, Object... argumentos) throws Exception {
        try {
            Method method = alvo.getClass().getMethod(metodo, tipos);
            return method.invoke(alvo, argumentos);
        } catch (InvocationTargetException e) {
            Throwable causa = e.getCause();
            if (causa instanceof Exception exception) {
                throw exception;
            }
            throw e;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object enumValor(String classe, String valor) throws ClassNotFoundException {
        Class<? extends Enum> enumClass = Class.forName(classe).asSubclass(Enum.class);
        return Enum.valueOf(enumClass, valor);
    }

    private String textoOuNull(Object valor) {
        return valor == null ? null : valor.toString();
    }

    private String textoOuVazio(Object valor) {
        return valor == null ? "" : valor.toString();
    }

    /**
     * Used for both the import and the supplier search; when no message can be found the text
     * falls back to the import wording. The full exception is logged at ERROR through the platform
     * logger before the alert.
     */
    private void mostrarErroJanela(Exception e) {
        String mensagem = mensagemErro(e);
        if (mensagem == null || mensagem.isBlank()) {
            mensagem = "Nao foi possivel abrir a importacao da nota fiscal.";
        }
        System.getLogger(ObdeViaController.class.getName())
                .log(System.Logger.Level.ERROR, mensagem, e);
        Alerta.mostrarAlerta(stage, mensagem);
    }

    /**
     * Walks the cause chain while the message is null or blank and a cause exists, so a wrapper
     * without message yields its cause's message; returns "" when the last throwable has none
     * either.
     */
    private String mensagemErro(Throwable erro) {
        Throwable atual = erro;
        while (atual.getCause() != null && (atual.getMessage() == null || atual.getMessage().isBlank())) {
            atual = atual.getCause();
        }
        return atual.getMessage() == null ? "" : atual.getMessage();
    }

    /**
     * Nothing is persisted unless the lot check passes and cadastrar returns. When cadastrar fails
     * with the cost divergence message and the user agrees, the service redistributes item costs
     * and the table refreshes; saving must then be repeated. After success come the operation
     * question, the notice and the window close, with the expense launch last.
     */
    private void salvar() {
        try {
            preencherCabecalhoModel();
            if (!validarAjusteQuantidadeLotesAntesSalvar()) {
                return;
            }
            cadEstoqueService.cadastrar(obdeViaEModel);
        } catch (Exception e) {
            // Falls back to toString when the exception has no message, so the contains check
            // below never sees null.
            String mensagem = e.getMessage() == null ? e.toString() : e.getMessage();
            Alerta.mostrarAlerta(stage, mensagem);
            // The match is on a fixed prefix of the service's message text, so that text must stay
            // identical for the cost split offer to appear. This two-argument confirmar is used as
            // a boolean, unlike the three-argument one that returns RespostaUsuario.
            if (mensagem.contains("Divergência, a somatória do custo direfente do valor da nota em ")
                    && Alerta.confirmar(stage,
                    "Gostaria que o sistema faca o rateio do custo dos itens?")) {
                cadEstoqueService.fazerRateio(obdeViaEModel);
                tabela.refresh();
            }
            return;
        }

        confirmarManifestoAposEntradaSeSolicitado();
        try {
            Alerta.mostrarInfo(stage, "Entrada gravada com sucesso!");
            if (stage != null) {
                stage.close();
            }
        } catch (Exception e) {
            // Owned by no window because the stage was already closed just above.
            Alerta.mostrarAlerta(
                    null,
                    "A entrada de estoque foi gravada, mas a tela nao foi finalizada:\n" + mensagemErro(e));
        }
        try {
            custoDespesa();
        } catch (Exception e) {
            String mensagem = e.getMessage() == null ? e.toString() : e.getMessage();
            Alerta.mostrarAlerta(
                    null,
                    "A entrada de estoque foi gravada, mas o lancamento financeiro nao foi aberto:\n" + mensagem);
        }
    }

    /**
     * Offers the operation confirmation only for an imported XML with a manifest NSU and an origin
     * status equal to 3; otherwise it returns silently. A failure is reported but the saved entry
     * stays as it is.
     */
    private void confirmarManifestoAposEntradaSeSolicitado() {
        EntradaXML xml = obdeViaEModel.getEntradaXML();
        if (xml == null || xml.getManifestoNsu() == null || xml.getManifestoStatusOrigem() != 3) {
            return;
        }
        if (Alerta.confirmar(stage, "Confirmar operação na SEFAZ",
                "A entrada de estoque já foi gravada. Deseja enviar agora a Confirmação da Operação desta NF-e?") != Alerta.RespostaUsuario.SIM) {
            return;
        }
        try {
            manifestoService.confirmarAposEntrada(xml);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage,
                    "A entrada de estoque foi gravada, mas a Confirmação da Operação não foi concluída na SEFAZ:\n"
                    + mensagemErro(e));
        }
    }

    /**
     * Checks each lot-controlled item in order and stops at the first blocking one; null items and
     * items without lot control are skipped. Negative stock blocks. A manual item whose captured
     * registry state had no lot control blocks when its stock is nonzero. When the lot total
     * differs from stock, an imported item gets the adjust window and passes only if totals match
     * afterwards; a manual item blocks with instructions.
     */
    private boolean validarAjusteQuantidadeLotesAntesSalvar() throws Exception {
        for (ItemObdeVia item : obdeViaEModel.getListaItemObdeVia()) {
            if (item == null || !item.isLoteValidade()) {
                continue;
            }
            BigDecimal estoqueAtual = nullSafe(item.getQuantidadeBD());
            if (estoqueAtual.compareTo(BigDecimal.ZERO) < 0) {
                Alerta.mostrarAlerta(stage,
                        "Produto " + item.getProduto()
                                + " com controle de Lote/validade com estoque negativo,\npor gentileza corrigir o estoque!");
                return false;
            }
            if (item.isEntradaManual() && item.isEstadoOriginalCapturado()
                    && !item.isLoteValidadeCadastroOriginal()
                    && estoqueAtual.signum() != 0) {
                Alerta.mostrarAlerta(stage,
                        "O produto " + item.getProduto()
                                + " possui saldo sem controle de lote. Ative o controle no cadastro e reconcilie o saldo antes desta entrada.");
                return false;
            }
            if (!quantidadeLoteConfere(item)) {
                if (!item.isEntradaManual()) {
                    Alerta.mostrarAlerta(stage,
                            "Divergência de dados! \nAjuste as quantidades disponíveis em lote e validade do produto "
                                    + item.getProduto());
                    // Opens the lot details in current-balance mode so the lots can be corrected
                    // before the totals are compared again.
                    corrigirLoteValidadeDoCadastro(item);
                    if (!quantidadeLoteConfere(item)) {
                        Alerta.mostrarAlerta(stage,
                                "Divergência de dados!\nAjuste as quantidades disponíveis em lote e validade");
                        return false;
                    }
                    continue;
                }
                Alerta.mostrarAlerta(stage,
                        "Divergencia de dados!\nAjuste as quantidades de lote do produto "
                                + item.getProduto()
                                + " pela opcao 'Ajustar Quantidade do(s) Lote(s)' antes de salvar.");
                return false;
            }
        }
        return true;
    }

    /**
     * Compares stored stock with the service's current lot total for the product; compareTo
     * ignores scale, so 5.0 and 5.000 match, and null on either side counts as zero.
     */
    private boolean quantidadeLoteConfere(ItemObdeVia item) throws Exception {
        BigDecimal estoqueAtual = nullSafe(item.getQuantidadeBD());
        BigDecimal estoqueLote = nullSafe(loteQuantidadeEntradaService.somarQuantidadeAtual(item.getIdProduto()));
        return estoqueAtual.compareTo(estoqueLote) == 0;
    }

    /**
     * Hands the saved entry and the shared helper to the automatic expense service.
     */
    private void custoDespesa() throws Exception {
        despesaAutomaticaEntradaService.abrirLancamento(obdeViaEModel, janelaAuxiliar);
    }

    /**
     * Copies the header fields into the model just before saving; a blank value reads as zero and
     * an empty date becomes the current time through toDate.
     */
    private void preencherCabecalhoModel() {
        obdeViaEModel.setValorNotaFiscal(parseDecimal(txValorNotaFiscal.getText()));
        obdeViaEModel.setNumeroNF(txNotaFiscal.getText());
        obdeViaEModel.setDataEmissao(toDate(jfDataEmissao.getValue()));
    }

    /**
     * The work is posted to the FX thread so controls are only changed there, whatever thread the
     * import calls from.
     */
    @Override
    public void carregarImportacao(EntradaXML xml) {
        Platform.runLater(() -> carregarImportacaoNaThreadFx(xml));
    }

    /**
     * Refuses to merge into a non-empty entry. Date and model are built before the fiscal review,
     * so a bad date or a service error alerts without changing the screen, and a cancelled review
     * also leaves it untouched. On success, import and manual add are disabled and header, model
     * and list are filled from the XML and the imported model.
     */
    private void carregarImportacaoNaThreadFx(EntradaXML xml) {
        try {
            if (!listaTabela.isEmpty()) {
                throw new IllegalStateException(
                        "A importacao nao pode substituir itens que ja estao na entrada. "
                        + "Limpe a entrada atual antes de importar o XML.");
            }
            LocalDate dataImportada = parseDataEmissao(xml.getDhEmi());
            ObdeViaEModel importado = cadEstoqueService.carregarImportacao(xml);
            if (!revisarFiscalImportacao(importado)) {
                return;
            }
            jButton1.setDisable(true);
            bAdd.setDisable(true);
            txNotaFiscal.setText(xml.getnNF());
            txValorNotaFiscal.setText(Valor.formataValor(nullSafe(xml.getvNF())));
            jfDataEmissao.setValue(dataImportada);

            // The existing model is filled field by field because obdeViaEModel is final and is
            // the object saving and the expense launch use.
            obdeViaEModel.setIdFornecedor(importado.getIdFornecedor());
            obdeViaEModel.setFantasia(importado.getFantasia());
            obdeViaEModel.setEntradaXML(importado.getEntradaXML());
            obdeViaEModel.setRevisoesFiscais(importado.getRevisoesFiscais());
            obdeViaEModel.setRevisaoFiscalConfirmada(importado.isRevisaoFiscalConfirmada());
            obdeViaEModel.setListaDuplicatas(importado.getListaDuplicatas());
            obdeViaEModel.setValorNotaFiscal(importado.getValorNotaFiscal());
            obdeViaEModel.setNumeroNF(xml.getnNF());
            obdeViaEModel.setDataEmissao(toDate(dataImportada));
            // setAll swaps the whole content in one change, so the table updates once.
            listaTabela.setAll(importado.getListaItemObdeVia());
            txFantasia.setText("EMPRESA: " + obdeViaEModel.getFantasia());
            tabela.refresh();
            restaurarFocoEntrada();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "ERRO: " + e.getMessage());
        }
    }

    /**
     * Opens the XML product registration window and reflectively gives it the file and this
     * controller as import return target. IllegalStateException from the lambda and
     * InvocationTargetException are unwrapped so the caller gets the original exception, and an
     * Error cause is wrapped in a plain Exception. InvocationTargetException must be caught before
     * its parent ReflectiveOperationException, whose other cases report the window as not found.
     */
    public void importarXmlPeloCadastroProduto(File arquivo) throws Exception {
        try {
            JanelaAuxiliar auxiliar = janelaAuxiliarDaEntrada();
            auxiliar.showComEscalaDaOrigem(
                    "Novo cadastro de produto via XML",
                    "/fxml/cadastro/produto/cadastroprodutoxml.fxml",
                    controller -> {
                        try {
                            invocar(controller, "requisicaoObdeVia",
                                    new Class<?>[]{File.class, ObdeViaImportacaoRetorno.class},
                                    arquivo, this);
                        } catch (Exception e1) {
                            throw new IllegalStateException(e1);
                        }
                    });
        } catch (InvocationTargetException e) {
            Throwable causa = e.getCause() == null ? e : e.getCause();
            if (causa instanceof Exception exception) {
                throw exception;
            }
            throw new Exception(causa);
        } catch (IllegalStateException e) {
            Throwable causa = e.getCause() == null ? e : e.getCause();
            if (causa instanceof Exception exception) {
                throw exception;
            }
            throw new Exception(causa);
        } catch (ReflectiveOperationException e) {
            throw new Exception("Tela de cadastro de produto XML não encontrada.", e);
        }
    }

    /**
     * When every review is complete they are applied at once without a window; an empty review
     * list does not count as complete and opens the window. Only a confirmed window applies its
     * possibly edited items; closing or cancelling returns false and the import is dropped.
     */
    private boolean revisarFiscalImportacao(ObdeViaEModel importado) throws Exception {
        if (!importado.getRevisoesFiscais().isEmpty()
                && importado.getRevisoesFiscais().stream().allMatch(RevisaoFiscalItem::isCompleto)) {
            cadEstoqueService.aplicarRevisaoFiscal(importado, importado.getRevisoesFiscais());
            return true;
        }
        JanelaAuxiliar auxiliar = janelaAuxiliarDaEntrada();
        RevisaoFiscalController controller = auxiliar.showComEscalaDaOrigem(
                "Revisao fiscal da entrada",
                FXML_REVISAO_FISCAL,
                revisao -> {
                    // The review window can open the CFOP configuration, whose save callback
                    // reloads the mappings into this same review.
                    revisao.setAoAbrirConfiguracaoCfop(() -> abrirConfiguracaoCfop(importado, revisao));
                    revisao.carregarItens(importado.getRevisoesFiscais());
                });
        if (controller != null && controller.isConfirmado()) {
            cadEstoqueService.aplicarRevisaoFiscal(importado, controller.getItens());
            return true;
        }
        return false;
    }

    /**
     * Starts the configuration on the first note CFOP still lacking a mapping, or on "" when none
     * is pending. The review window owns it when it has a stage, otherwise this screen does.
     */
    private void abrirConfiguracaoCfop(ObdeViaEModel importado,
                                       RevisaoFiscalController revisao) {
        try {
            List<String> cfopsPendentes = revisao.getCfopsNotaSemMapeamento();
            String cfopPendente = cfopsPendentes.isEmpty() ? "" : cfopsPendentes.get(0);
            Stage proprietaria = revisao.getStage() == null ? stage : revisao.getStage();
            JanelaAuxiliar auxiliar = new JanelaAuxiliar(proprietaria);
            auxiliar.showFullComEscalaDaOrigem(
                    "Configuração de CFOP",
                    "/fxml/cadastro/produto/configuracaoCfop.fxml",
                    (ConfiguracaoCfopObdeViaController configuracao) -> configuracao.prepararFluxoEntrada(
                            cfopPendente,
                            () -> atualizarRevisaoAposSalvarCfop(importado, revisao)));
        } catch (Exception e) {
            Alerta.mostrarAlerta(revisao.getStage(),
                    "Nao foi possivel abrir a configuracao de CFOP: " + mensagemErro(e));
        }
    }

    /**
     * Reloads CFOP mappings for the review's current items, stores them on the imported model as
     * well as in the window, and lets the review confirm itself when nothing is left pending.
     */
    private void atualizarRevisaoAposSalvarCfop(ObdeViaEModel importado,
                                                RevisaoFiscalController revisao) {
        try {
            List<RevisaoFiscalItem> atualizadas = cadEstoqueService
                    .recarregarMapeamentosCfop(revisao.getItens());
            importado.setRevisoesFiscais(atualizadas);
            revisao.carregarItens(atualizadas);
            revisao.confirmarAutomaticamenteSeCompleta();
        } catch (Exception e) {
            Alerta.mostrarAlerta(revisao.getStage(),
                    "Nao foi possivel atualizar a revisao de CFOP: " + mensagemErro(e));
        }
    }

    /**
     * Takes an already parsed EntradaXML, which is given to requisicaoObdeVia together with this
     * controller as the import return target.
     */
    public void importarXmlPeloCadastroProduto(EntradaXML xml) throws Exception {
        try {
            JanelaAuxiliar auxiliar = janelaAuxiliarDaEntrada();
            auxiliar.showComEscalaDaOrigem(
                    "Novo cadastro de produto via XML",
                    "/fxml/cadastro/produto/cadastroprodutoxml.fxml",
                    controller -> {
                        try {
                            invocar(controller, "requisicaoObdeVia",
                                    new Class<?>[]{EntradaXML.class, ObdeViaImportacaoRetorno.class},
                                    xml, this);
                        } catch (Exception e1) {
                            throw new IllegalStateException(e1);
                        }
                    });
        } catch (InvocationTargetException e) {
            // Same unwrapping as the File overload. Only the parameter type passed to
            // requisicaoObdeVia differs.
            Throwable causa = e.getCause() == null ? e : e.getCause();
            if (causa instanceof Exception exception) {
                throw exception;
            }
            throw new Exception(causa);
        } catch (IllegalStateException e) {
            Throwable causa = e.getCause() == null ? e : e.getCause();
            if (causa instanceof Exception exception) {
                throw exception;
            }
            throw new Exception(causa);
        } catch (ReflectiveOperationException e) {
            throw new Exception("Tela de cadastro de produto XML nao encontrada.", e);
        }
    }

    private void valorNotaFiscalFocusGained() {
        valorFocusGained(txValorNotaFiscal);
    }

    /**
     * Negative note values become zero, so "-5" reads as 0; the model value follows the field on
     * every focus loss.
     */
    private void valorNotaFiscalFocusLost() {
        BigDecimal valor = parseDecimal(txValorNotaFiscal.getText());
        if (valor.compareTo(BigDecimal.ZERO) < 0) {
            valor = BigDecimal.ZERO;
        }
        obdeViaEModel.setValorNotaFiscal(valor);
        txValorNotaFiscal.setText(Valor.formataValor(valor));
    }

    /**
     * Keeps the trimmed text only if it parses as a non-negative int, so "0012" stays "0012";
     * empty, negative, non-numeric or out-of-int-range text clears the field.
     */
    private void notaFiscalFocusLost() {
        String nota = txNotaFiscal.getText() == null ? "" : txNotaFiscal.getText().trim();
        try {
            if (nota.isEmpty() || Integer.parseInt(nota) < 0) {
                txNotaFiscal.clear();
                return;
            }
            txNotaFiscal.setText(nota);
        } catch (NumberFormatException e) {
            txNotaFiscal.clear();
        }
    }

    /**
     * Deferred so the selection is applied after the focus change and any mouse press have
     * finished, which would otherwise move the caret and drop it.
     */
    private void selecionarTexto(TextField campo) {
        Platform.runLater(campo::selectAll);
    }

    /**
     * Strips the currency sign with tirarCifrao and turns dots into commas before selecting,
     * giving the comma text that parseDecimal reads back.
     */
    private void valorFocusGained(TextField campo) {
        campo.setText(FabioUtil.tirarCifrao(campo.getText()).replace(".", ","));
        selecionarTexto(campo);
    }

    /**
     * Clamps a negative quantity to zero, reformats, then recomputes the line total from quantity
     * and unit cost.
     */
    private void quantidadeFocusLost() {
        BigDecimal quantidade = parseDecimal(txQuantidade.getText());
        if (quantidade.compareTo(BigDecimal.ZERO) < 0) {
            quantidade = BigDecimal.ZERO;
        }
        txQuantidade.setText(Valor.formataQuantidade(quantidade));
        recalcularValorTotal();
    }

    private void custoUniFocusLost() {
        BigDecimal custoUni = parseDecimal(txCustoUni.getText());
        if (custoUni.compareTo(BigDecimal.ZERO) < 0) {
            custoUni = BigDecimal.ZERO;
        }
        txCustoUni.setText(Valor.formataValor(custoUni));
        recalcularValorTotal();
    }

    /**
     * The total is quantity times unit cost, so 3 times 2.50 gives 7.50; it is written back
     * formatted whenever either input loses focus.
     */
    private void recalcularValorTotal() {
        BigDecimal quantidade = parseDecimal(txQuantidade.getText());
        BigDecimal custoUni = parseDecimal(txCustoUni.getText());
        txValorTotal.setText(Valor.formataValor(quantidade.multiply(custoUni)));
    }

    /**
     * Editing the total derives the unit cost instead: 10.00 over quantity 4 gives 2.5, rounded to
     * seven significant digits by DECIMAL32. A quantity of zero or less resets quantity, total and
     * unit cost to zero, which avoids dividing by zero.
     */
    private void valorTotalFocusLost() {
        BigDecimal custoTotal = parseDecimal(txValorTotal.getText());
        if (custoTotal.compareTo(BigDecimal.ZERO) < 0) {
            custoTotal = BigDecimal.ZERO;
        }
        txValorTotal.setText(Valor.formataValor(custoTotal));
        BigDecimal quantidade = parseDecimal(txQuantidade.getText());
        if (quantidade.compareTo(BigDecimal.ZERO) <= 0) {
            txQuantidade.setText(Valor.formataQuantidade(BigDecimal.ZERO));
            txValorTotal.setText(Valor.formataValor(BigDecimal.ZERO));
            txCustoUni.setText(Valor.formataValor(BigDecimal.ZERO));
            return;
        }
        BigDecimal custoUni = custoTotal.divide(quantidade, MathContext.DECIMAL32);
        txCustoUni.setText(Valor.formataValor(custoUni));
    }

    /**
     * Only clamps and formats; the 0.02 minimum is enforced when adding.
     */
    private void valorVendaFocusLost() {
        BigDecimal preco = parseDecimal(txValorVenda.getText());
        if (preco.compareTo(BigDecimal.ZERO) < 0) {
            preco = BigDecimal.ZERO;
        }
        txValorVenda.setText(Valor.formataValor(preco));
    }

    /**
     * Null text becomes "" and surrounding spaces go, so the field shows what validation will see.
     */
    private void ncmFocusLost() {
        String ncm = txNCM.getText() == null ? "" : txNCM.getText().trim();
        txNCM.setText(ncm);
    }

    private void cestFocusLost() {
        String cest = txCEST.getText() == null ? "" : txCEST.getText().trim();
        txCEST.setText(cest);
    }

    /**
     * Starts a new blank ItemObdeVia so the previous one, already in the table, is no longer
     * edited through the panel. Amounts show formatted zeros, classification and CFOP fields are
     * emptied, and focus returns to the product search.
     */
    private void resetPanel() {
        itemSelecionado = new ItemObdeVia();
        txCodProduto.setText("");
        txCodBarra.setText("");
        txCodDistribuidor.setText("");
        txEstoqueAtual.setText("");
        lbl_produto.setText("Produto: informe o próximo produto");
        txQuantidade.setText(Valor.formataQuantidade(BigDecimal.ZERO));
        txValorTotal.setText(Valor.formataValor(BigDecimal.ZERO));
        txCustoUni.setText(Valor.formataValor(BigDecimal.ZERO));
        txValorVenda.setText(Valor.formataValor(BigDecimal.ZERO));
        txProd.requestFocus();
        txNCM.setText("");
        txCEST.setText("");
        txCFOPVenda.setText("");
        txCFOP.getSelectionModel().clearSelection();
        txCFOPEntrada.getSelectionModel().clearSelection();
        txOrigemMercadoria.getSelectionModel().clearSelection();
        txCustoMedioAtual.setText(Valor.formataValor(BigDecimal.ZERO));
    }

    /**
     * Products whose stock text is "S/C" are refused with a notice. Otherwise the result becomes a
     * new manual item and the panel shows its registry data. The entry CFOP list is emptied; a
     * sale CFOP of the form 5xxx, 6xxx or 7xxx is then proposed as note CFOP, and setting that
     * value fires the combo's action, which fills in the entry CFOP suggestion.
     */
    private void preencherDetalheProduto(ItemPesquisado itemRetorno) {
        if ("S/C".equals(itemRetorno.getEstoque())) {
            Alerta.mostrarInfo(stage, "Produto selecionado não esta sendo controlado estoque.");
            return;
        }
        itemSelecionado = itemPesquisado(itemRetorno);
        txValorVenda.setText(Valor.formataValor(itemSelecionado.getPrecoBD()));
        txQuantidade.requestFocus();
        txCodProduto.setText(itemSelecionado.getCodigoProduto());
        lbl_produto.setText("PRODUTO: " + itemSelecionado.getProduto());
        txCodBarra.setText(itemSelecionado.getCodigoBarras());
        txEstoqueAtual.setText(FormatGeral.format3CasasVirgula(itemSelecionado.getQuantidadeBD()));
        txNCM.setText(itemSelecionado.getNcm());
        txCEST.setText(itemSelecionado.getCest());
        txCFOPVenda.setText(itemSelecionado.getCfop());
        txCFOP.getSelectionModel().clearSelection();
        txCFOPEntrada.getItems().clear();
        txCFOPEntrada.getSelectionModel().clearSelection();
        txOrigemMercadoria.getSelectionModel().clearSelection();
        if (itemSelecionado.getOrigem() != null) {
            txOrigemMercadoria.getSelectionModel().select(itemSelecionado.getOrigem());
        }
        String cfopNotaSugerido = sugerirCfopNotaFornecedorManual(itemSelecionado.getCfop());
        if (cfopNotaSugerido != null) {
            txCFOP.setValue(cfopNotaSugerido);
        }
        txCustoMedioAtual.setText(Valor.formataValor(itemSelecionado.getCustoBD()));
        txProd.setText("");
        txQuantidade.requestFocus();
    }

    /**
     * Separators are removed: "5.102" gives "5102", while "1102" or null give null and leave the
     * combo empty.
     */
    static String sugerirCfopNotaFornecedorManual(String cfopVenda) {
        if (cfopVenda == null) {
            return null;
        }
        String normalizado = cfopVenda.replaceAll("\\D", "");
        return normalizado.matches("[567]\\d{3}") ? normalizado : null;
    }

    /**
     * Marks the item manual and copies identity, price, stock, cost, classification and tax
     * fields. Lot control is forced on when getClassesngpc is above zero, and a difference from
     * the registry flag is marked pending: registry off with class 2 gives lot control on and the
     * flag set. The registry's own lot flag goes to capturarEstadoOriginal.
     */
    private ItemObdeVia itemPesquisado(ItemPesquisado itemRetorno) {
        ItemObdeVia itemSelecionado = new ItemObdeVia();
        itemSelecionado.setEntradaManual(true);
        itemSelecionado.setIdProduto(itemRetorno.getIdProduto());
        itemSelecionado.setProduto(itemRetorno.getProduto());
        itemSelecionado.setCodigoProduto(itemRetorno.getCodProduto());
        itemSelecionado.setCodigoBarras(itemRetorno.getCodBarras());
        itemSelecionado.setLocalizacao(itemRetorno.getLocalizacao());
        itemSelecionado.setPrecoBD(itemRetorno.getPreco());
        itemSelecionado.setQuantidadeBD(parseQuantidadeEstoquePesquisado(itemRetorno.getEstoque()));
        itemSelecionado.setCustoBD(itemRetorno.getCustoMedio());
        itemSelecionado.setOrigem(itemRetorno.getOrigem());
        itemSelecionado.setCest(itemRetorno.getCest());
        itemSelecionado.setCfop(itemRetorno.getCfop());
        itemSelecionado.setNcm(itemRetorno.getNcm());
        itemSelecionado.setTipoLorlanex(itemRetorno.getTiposngpc());
        itemSelecionado.setClasseLorlanex(itemRetorno.getClassesngpc());
        itemSelecionado.setCodigoAnvisa(itemRetorno.getCodigoAnvisa());
        boolean loteValidadeCadastro = itemRetorno.isLoteValidade();
        itemSelecionado.setLoteValidade(loteValidadeCadastro || itemRetorno.getClassesngpc() > 0);
        itemSelecionado.setAtualizacaoControleLotePendente(
                itemSelecionado.isLoteValidade() != loteValidadeCadastro);
        itemSelecionado.setCst(itemRetorno.getCst());
        itemSelecionado.setRedBCIMCS(itemRetorno.getReducaoBcIcms());
        itemSelecionado.setIcms(itemRetorno.getAliqIcms());
        itemSelecionado.setAddBCICMSST(itemRetorno.getMargValorAdicSt());
        itemSelecionado.setRedBCIMCSST(itemRetorno.getReducaoBcIcmsSt());
        itemSelecionado.setIcmsst(itemRetorno.getAliqIcmsSt());
        itemSelecionado.setCstPIS(itemRetorno.getGrupoPis());
        itemSelecionado.setPisAliq(itemRetorno.getAliqPercentualPis());
        itemSelecionado.setCstCofins(itemRetorno.getGrupoCofins());
        itemSelecionado.setCofinsAliq(itemRetorno.getAliqPercentualCofins());
        itemSelecionado.capturarEstadoOriginal(loteValidadeCadastro);
        return itemSelecionado;
    }

    /**
     * Blank or null stock reads as zero; other text is parsed by parseDinheiro of
     * norvotor.ui.util.FormatGeral, a different class from the norvotor.ui.metodos.FormatGeral
     * imported here.
     */
    static BigDecimal parseQuantidadeEstoquePesquisado(String estoque) {
        if (estoque == null || estoque.isBlank()) {
            return BigDecimal.ZERO;
        }
        return norvotor.ui.util.FormatGeral.parseDinheiro(estoque);
    }

    /**
     * Shows a notice and returns null when nothing is selected; callers must stop on null.
     */
    private ItemObdeVia obterItemTabelaSelecionado() {
        ItemObdeVia item = tabela.getSelectionModel().getSelectedItem();
        if (item == null) {
            Alerta.mostrarInfo(stage, "Selecione um produto na tabela.");
        }
        return item;
    }

    /**
     * Returns -1 with a notice when nothing is selected; callers must stop on a negative index.
     */
    private int obterIndiceTabelaSelecionado() {
        int indice = tabela.getSelectionModel().getSelectedIndex();
        if (indice < 0) {
            Alerta.mostrarInfo(stage, "Selecione um produto na tabela.");
        }
        return indice;
    }

    /**
     * Builds a ProdutoAlt snapshot of the row including its index; altProduto later writes back to
     * listaTabela at that index, so rows must not be removed or reordered while the edit window is
     * open.
     */
    private void editarCadastroProduto() {
        int indice = obterIndiceTabelaSelecionado();
        if (indice < 0) {
            return;
        }
        ItemObdeVia item = listaTabela.get(indice);
        ProdutoAlt produto = new ProdutoAlt();
        produto.setIdProduto(item.getIdProduto());
        produto.setCodigoBarras(item.getCodigoBarras());
        produto.setCodigoProduto(item.getCodigoProduto());
        produto.setProduto(item.getProduto());
        produto.setCusto(item.getCustoInformado());
        produto.setMargemAntiga(item.getMargemInformado());
        produto.setPrecoAntigo(item.getPrecoInformado());
        produto.setEntradaManual(item.isEntradaManual());
        produto.setIndex(indice);
        mostrarJanelaAlterarProduto(produto);
    }

    /**
     * Focus goes back to the table whether the window succeeds or fails.
     */
    private void mostrarJanelaAlterarProduto(ProdutoAlt produto) {
        try {
            JanelaAuxiliar auxiliar = janelaAuxiliar != null
                    ? janelaAuxiliar : new JanelaAuxiliar(stage);
            auxiliar.showComEscalaDaOrigem(
                    "Editar Produto",
                    "/fxml/cadastro/obdeVia/alteracaoProdutoEntrada.fxml",
                    (AlteracaoProdutoEntradaController controller) -> controller.setProduto(produto, this::altProduto));
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        } finally {
            restaurarFocoEntrada();
        }
    }

    /**
     * The row object changes in place without notifying the list, so the table is refreshed by
     * hand.
     */
    private void altProduto(ProdutoAlt produto) {
        alterarProdutoModel(produto);
        alterarObdeViaModel(produto);
        tabela.refresh();
    }

    /**
     * Identity fields are always overwritten. A new price is pending only when it differs from the
     * stored one: stored 10.00 and new 10.0 are equal by compareTo and stay not pending. Every
     * edit sets the cadastro pending flag.
     */
    private void alterarObdeViaModel(ProdutoAlt produto) {
        ItemObdeVia item = listaTabela.get(produto.getIndex());
        item.setCodigoBarras(produto.getCodigoBarras());
        item.setCodigoProduto(produto.getCodigoProduto());
        item.setProduto(produto.getProduto());
        if (produto.getPrecoNovo() != null) {
            item.setPrecoInformado(produto.getPrecoNovo());
            item.setAtualizacaoPrecoPendente(item.getPrecoBD() == null
                    || item.getPrecoBD().compareTo(produto.getPrecoNovo()) != 0);
        }
        if (produto.getMargemNova() != null) {
            item.setMargemInformado(produto.getMargemNova());
        }
        item.setAtualizacaoCadastroPendente(true);
    }

    private void alterarProdutoModel(ProdutoAlt produto) {
        // Nada a alterar aqui; as mudancas ficam no item da entrada.
    }

    /**
     * Removes by selected index; later rows move up one position, and revisaoFiscalDoItem matches
     * reviews by position.
     */
    private void deleteLinha() {
        int indice = obterIndiceTabelaSelecionado();
        if (indice < 0) {
            return;
        }
        listaTabela.remove(indice);
        tabela.refresh();
    }

    /**
     * Asks how many stock units one supplier unit equals, starting at "1". Cancelling gives "1"; a
     * comma decimal is accepted, so "2,5" becomes 2.5; zero, negative or unreadable input falls
     * back to 1.
     */
    private BigDecimal retornaAQuantidadeProporcaoSolicitada() {
        TextInputDialog dialog = new TextInputDialog("1");
        dialog.setTitle("Proporcao Fornecedor");
        dialog.setHeaderText("1 unidade do fornecedor equivale a quantas unidades em seu estoque?");
        if (stage != null) {
            dialog.initOwner(stage);
        }
        JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(dialog, stage);

        String texto = dialog.showAndWait().orElse("1");
        try {
            BigDecimal novaProporcao = new BigDecimal(texto.replace(",", ".").trim());
            if (novaProporcao.compareTo(BigDecimal.ZERO) > 0) {
                return novaProporcao;
            }
        } catch (Exception ignored) {
            // Valor invalido: mantem proporcao unitaria.
        }
        return BigDecimal.ONE;
    }

    /**
     * The service returns the updated item for the current supplier, which replaces the row in
     * place; on error the old row stays.
     */
    private void atualizarProporcaoProduto() {
        int indice = obterIndiceTabelaSelecionado();
        if (indice < 0) {
            return;
        }
        ItemObdeVia item = listaTabela.get(indice);
        BigDecimal novaProporcao = retornaAQuantidadeProporcaoSolicitada();
        try {
            ItemObdeVia atualizado = cadEstoqueService.atualizarProporcaoProduto(
                    obdeViaEModel.getIdFornecedor(), item, novaProporcao);
            listaTabela.set(indice, atualizado);
            tabela.refresh();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void atualizarLoteValidadeItem() {
        ItemObdeVia item = obterItemTabelaSelecionado();
        if (item == null) {
            return;
        }
        atualizarLoteValidadeItem(item);
    }

    /**
     * Opens the lot and validity window; its callback refreshes the table because the item is
     * changed in place.
     */
    private void atualizarLoteValidadeItem(ItemObdeVia item) {
        try {
            JanelaAuxiliar auxiliar = janelaAuxiliarDaEntrada();
            auxiliar.showComEscalaDaOrigem(
                    "Lote",
                    "/fxml/cadastro/obdeVia/loteValidade.fxml",
                    (LoteValidadeController controller) -> controller.setItemObdeVia(item, atualizado -> {
                        tabela.refresh();
                        tabela.requestFocus();
                    }));
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        } finally {
            restaurarFocoEntrada();
        }
    }

    private void corrigirLoteValidadeDoCadastro() {
        ItemObdeVia item = obterItemTabelaSelecionado();
        if (item == null) {
            return;
        }
        corrigirLoteValidadeDoCadastro(item);
    }

    /**
     * Opens the lot details in current-balance mode, the mode used by both the menu action and the
     * save check.
     */
    private void corrigirLoteValidadeDoCadastro(ItemObdeVia item) {
        abrirDetalhesLote(item, true);
    }

    public void abrirImportacao() throws Exception {
        chamarimportacao();
    }

    /**
     * Refuses while items exist, so an import never mixes with manual items; the import window
     * gets this controller, the helper and the stage.
     */
    private void chamarimportacao() throws Exception {
        if (!listaTabela.isEmpty()) {
            throw new IllegalStateException(
                    "A importacao nao pode substituir itens que ja estao na entrada. "
                    + "Limpe a entrada atual antes de importar o XML.");
        }
        JanelaAuxiliar auxiliar = new JanelaAuxiliar(stage);
        auxiliar.showComEscalaDaOrigem(
                "Importação via",
                "/fxml/cadastro/obdeVia/importacao.fxml",
                (ImportacaoController controller) -> controller.setObdeViaController(this, auxiliar, stage));
    }

    /**
     * Checks format only, on trimmed values: NCM exactly 8 digits, CEST empty or 7 digits, note
     * CFOP four digits starting 5, 6 or 7, entry CFOP four digits starting 1, 2 or 3, origin one
     * digit 0 to 8. The first failure throws IllegalArgumentException, whose message the add alert
     * shows; NCM "1234.56.78" fails because dots are not stripped.
     */
    static String validarFiscalManual(
            String ncmInformado,
            String cestInformado,
            String cfopNota,
            String cfopEntrada,
            String origem) {
        String ncm = ncmInformado == null ? "" : ncmInformado.trim();
        String cest = cestInformado == null ? "" : cestInformado.trim();
        String nota = cfopNota == null ? "" : cfopNota.trim();
        String entrada = cfopEntrada == null ? "" : cfopEntrada.trim();
        String origemNormalizada = origem == null ? "" : origem.trim();
        if (!ncm.matches("\\d{8}")) {
            throw new IllegalArgumentException("Informe um NCM valido com 8 digitos.");
        }
        if (!cest.isEmpty() && !cest.matches("\\d{7}")) {
            throw new IllegalArgumentException("O CEST deve ficar vazio ou conter 7 digitos.");
        }
        if (!nota.matches("[567]\\d{3}")) {
            throw new IllegalArgumentException("Selecione o CFOP da nota/fornecedor (5xxx, 6xxx ou 7xxx).");
        }
        if (!entrada.matches("[123]\\d{3}")) {
            throw new IllegalArgumentException("Selecione o CFOP de entrada correto (1xxx, 2xxx ou 3xxx).");
        }
        if (!origemNormalizada.matches("[0-8]")) {
            throw new IllegalArgumentException("Selecione uma origem de mercadoria valida (0 a 8).");
        }
        return entrada;
    }

    /**
     * The configured entry CFOP must be a valid entry code and equal the selected one. Then the
     * first digits must differ by 4, compared as char codes: note 5xxx needs entry 1xxx, 6xxx
     * needs 2xxx, 7xxx needs 3xxx. Note 6102 with entry 2102 passes; note 5102 with entry 2102
     * throws. selecionado is a four-digit value by then, so charAt(0) cannot fail.
     */
    static String validarCorrespondenciaCfopManual(
            String cfopNota,
            String cfopSelecionado,
            String cfopConfigurado) {
        String nota = cfopNota == null ? "" : cfopNota.trim();
        String selecionado = cfopSelecionado == null ? "" : cfopSelecionado.trim();
        String configurado = cfopConfigurado == null ? "" : cfopConfigurado.trim();
        if (!configurado.matches("[123]\\d{3}")) {
            throw new IllegalArgumentException(
                    "Nao existe CFOP de entrada ativo configurado para o CFOP da nota.");
        }
        if (!configurado.equals(selecionado)) {
            throw new IllegalArgumentException(
                    "O CFOP de entrada selecionado nao corresponde ao mapeamento fiscal ativo ("
                            + configurado + ").");
        }
        if (nota.matches("[567]\\d{3}")
                && selecionado.charAt(0) == nota.charAt(0) - 4) {
            return configurado;
        }
        throw new IllegalArgumentException(
                "O CFOP de entrada " + selecionado + " e incompativel com o CFOP da nota "
                        + nota + ".");
    }

    /**
     * Empties the entry CFOP list, then adds only the service's suggestion for the chosen note
     * CFOP and selects it. With no suggestion the user is warned that the item cannot be added,
     * since validarCorrespondenciaCfopManual will refuse it.
     */
    private void sugerirCfopEntradaManual() {
        String cfopNota = txCFOP.getValue();
        txCFOPEntrada.getItems().clear();
        txCFOPEntrada.getSelectionModel().clearSelection();
        if (cfopNota == null || cfopNota.isBlank()) {
            return;
        }
        try {
            String sugerido = cadEstoqueService.sugerirCfopEntrada(cfopNota);
            if (sugerido != null) {
                txCFOPEntrada.getItems().setAll(sugerido);
                txCFOPEntrada.getSelectionModel().select(sugerido);
            } else {
                Alerta.mostrarAlerta(stage,
                        "Nao existe CFOP de entrada ativo configurado para o CFOP da nota "
                                + cfopNota + ". O item nao podera ser adicionado.");
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage,
                    "Nao foi possivel sugerir o CFOP de entrada: " + mensagemErro(e));
        }
    }

    private void abrirDetalhesLote(ItemObdeVia item) {
        abrirDetalhesLote(item, false);
    }

    /**
     * Selects the row, finds its fiscal review if any and opens the tax details window; a null
     * review is passed when the item has none.
     */
    private void abrirDetalhesTributos(ItemObdeVia item) {
        if (item == null) {
            return;
        }
        tabela.getSelectionModel().select(item);
        try {
            JanelaAuxiliar auxiliar = janelaAuxiliar != null
                    ? janelaAuxiliar : new JanelaAuxiliar(stage);
            RevisaoFiscalItem revisao = revisaoFiscalDoItem(item);
            auxiliar.showComEscalaDaOrigem(
                    "Tributos do produto",
                    FXML_DETALHES_TRIBUTO,
                    (DetalhesTributoEntradaController detalhe) -> detalhe.setItem(item, revisao));
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        } finally {
            restaurarFocoEntrada();
        }
    }

    /**
     * Review numbers are one-based row positions: the third row, index 2, looks for item number 3.
     * An item not in the list, or without a matching review, gives null.
     */
    private RevisaoFiscalItem revisaoFiscalDoItem(ItemObdeVia item) {
        if (item == null) {
            return null;
        }
        int indice = listaTabela.indexOf(item);
        if (indice < 0) {
            return null;
        }
        int numeroItem = indice + 1;
        return obdeViaEModel.getRevisoesFiscais().stream()
                .filter(revisao -> revisao.getNumeroItem() == numeroItem)
                .findFirst()
                .orElse(null);
    }

    /**
     * With abrirSaldoAtual the details open in current-balance mode. If the user asks to manage
     * lots there, the lot window opens next for the same item.
     */
    private void abrirDetalhesLote(ItemObdeVia item, boolean abrirSaldoAtual) {
        if (item == null) {
            return;
        }
        tabela.getSelectionModel().select(item);
        try {
            JanelaAuxiliar auxiliar = janelaAuxiliarDaEntrada();
            DetalhesLoteEntradaController controller = auxiliar.showComEscalaDaOrigem(
                    "Lotes do produto",
                    "/fxml/cadastro/obdeVia/detalhesLoteEntrada.fxml",
                    detalhe -> detalhe.setItem(item, abrirSaldoAtual));
            if (controller != null && controller.isGerenciarSolicitado()) {
                atualizarLoteValidadeItem(item);
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        } finally {
            restaurarFocoEntrada();
        }
    }

    /**
     * Reuses the shared helper re-owned to this stage, or creates one when none was set.
     */
    private JanelaAuxiliar janelaAuxiliarDaEntrada() {
        return janelaAuxiliar != null
                ? janelaAuxiliar.comOwner(stage)
                : new JanelaAuxiliar(stage);
    }

    /**
     * Deferred so it runs after the closing dialog has released focus; it brings the stage forward
     * and focuses the table.
     */
    private void restaurarFocoEntrada() {
        Platform.runLater(() -> {
            if (stage != null && stage.isShowing()) {
                stage.toFront();
                stage.requestFocus();
            }
            if (tabela != null) {
                tabela.requestFocus();
            }
        });
    }

    /**
     * Requires the item to already carry a Produto. Copies classification, both CFOPs and costs
     * into it, with vProd and ValorBruto both taking the line total. Numeric tax values pass
     * through nullSafe so missing ones become zero, while CST codes and cBenef are copied as they
     * are, nulls included.
     */
    void sincronizarTributoManual(ItemObdeVia item, BigDecimal custoUnitario, BigDecimal custoTotal,
                                  String cfopNota, String cfopEntrada) {
        Produto tributo = item.getTributo();
        tributo.setNcm(item.getNcm());
        tributo.setCEST(item.getCest());
        tributo.setCFOP(cfopNota);
        tributo.setCFOPEntrada(cfopEntrada);
        tributo.setOrig(item.getOrigem());
        tributo.setvUnid(custoUnitario);
        tributo.setValorBruto(custoTotal);
        tributo.setvProd(custoTotal);
        tributo.setCstICMS(item.getCst());
        tributo.setpICMS(nullSafe(item.getIcms()));
        tributo.setpRedBC(nullSafe(item.getRedBCIMCS()));
        tributo.setvBCICMS(nullSafe(item.getBcICMS()));
        tributo.setvICMS(nullSafe(item.getValorICMS()));
        tributo.setpICMSST(nullSafe(item.getIcmsst()));
        tributo.setpRedBCST(nullSafe(item.getRedBCIMCSST()));
        tributo.setpMVAST(nullSafe(item.getAddBCICMSST()));
        tributo.setvBCICMSST(nullSafe(item.getBcICMSST()));
        tributo.setvICMSST(nullSafe(item.getValorICMSST()));
        tributo.setCstPIS(item.getCstPIS());
        tributo.setpPIS(nullSafe(item.getPisAliq()));
        tributo.setvPIS(nullSafe(item.getValorPis()));
        tributo.setCstCOFINS(item.getCstCofins());
        tributo.setpCOFINS(nullSafe(item.getCofinsAliq()));
        tributo.setvCOFINS(nullSafe(item.getValorCofins()));
        tributo.setcBenef(item.getCodBeneficioFiscal());
    }

    /**
     * A fresh Produto for missing data lets the column factories call getters without null checks;
     * it is not stored on the item.
     */
    private Produto tributo(ItemObdeVia item) {
        if (item == null || item.getTributo() == null) {
            return new Produto();
        }
        return item.getTributo();
    }

    /**
     * Never returns null. After tirarCifrao, a comma marks the decimal part, so dots are dropped:
     * "1.234,56" becomes 1234.56. Without a comma the text is read as is, "12.5" giving 12.5. If
     * that fails the raw text with commas turned into dots is tried, and anything still unreadable
     * is zero.
     */
    private BigDecimal parseDecimal(String texto) {
        if (texto == null || texto.isBlank()) {
            return BigDecimal.ZERO;
        }
        try {
            String normalizado = FabioUtil.tirarCifrao(texto).trim();
            if (normalizado.contains(",")) {
                normalizado = normalizado.replace(".", "").replace(",", ".");
            }
            return new BigDecimal(normalizado);
        } catch (Exception e) {
            try {
                return new BigDecimal(texto.replace(",", ".").trim());
            } catch (Exception ignored) {
                return BigDecimal.ZERO;
            }
        }
    }

    private BigDecimal nullSafe(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    private String texto(Object valor) {
        return valor == null ? "" : valor.toString();
    }

    /**
     * Divides by 100 keeping seven significant digits, null counting as zero: 18 gives 0.18 and
     * 12.5 gives 0.125.
     */
    private BigDecimal percentualDividido(BigDecimal valor) {
        return nullSafe(valor).divide(new BigDecimal("100"), MathContext.DECIMAL32);
    }

    /**
     * An empty picker becomes the current date and time; a set date becomes midnight in the system
     * zone.
     */
    private Date toDate(LocalDate data) {
        if (data == null) {
            return new Date();
        }
        return Date.from(data.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    @SuppressWarnings("unused")
    private LocalDate toLocalDate(Date data) {
        if (data == null) {
            return LocalDate.now();
        }
        return data.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * Takes the first ten characters, the yyyy-MM-dd part of the emission timestamp, as an ISO
     * date; null or shorter text gives today. Malformed text throws, and the import handler
     * reports it.
     */
    private LocalDate parseDataEmissao(String dhEmi) {
        if (dhEmi == null || dhEmi.length() < 10) {
            return LocalDate.now();
        }
        return LocalDate.parse(dhEmi.substring(0, 10));
    }

}
