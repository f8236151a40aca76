/*
 * Drives a supplier registration form in JavaFX in three modes held in `funcao`: 0 registers a new
 * supplier, 1 updates an existing one and 2 shows a deleted one read-only so it can be restored.
 * The FXML loader calls `initialize` first to build the tables, masks, handlers and context menus;
 * the caller then picks a mode with `altCadastro` or `delCadastro` (or pre-fills the form with
 * `importacaoXML`) and may set a stage and callbacks. Saving turns the form into a
 * `FornecedorObjeto`, persists it through `CadastrarFornecedorService`, queues an outbox event and
 * closes the window. The detail tabs use `DetalheFornecedorService` to list entry notes in a date
 * range, the products of one note and the supplier's linked products, whose proportion and code
 * can be edited.
 */
package cadastro.fornecedor.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.ComboBx;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.Texto;

import cadastro.clientepf.model.FornecedorObjeto;
import cadastro.cnpj.controller.ConsultaCnpjFormulario;
import cadastro.cnpj.service.DadosEmpresaCnpj;
import cadastro.fornecedor.model.NotaEntrada;
import cadastro.fornecedor.model.NotaProdutoEntrada;
import cadastro.fornecedor.model.ProdutoFornecedor;
import cadastro.fornecedor.service.CadastrarFornecedorService;
import cadastro.fornecedor.service.DetalheFornecedorService;
import cadastro.welvivio.service.FornecedorOutboxService;

import core.permissao.Permissao;

import obdevia.xml.EntradaXML;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import welvivio.outbox.model.TipoEvento;

/**
 * Holds one form for one window: the scene it tracks, the supplier id and the mode are all per
 * instance, and each action reads them when it runs.
 */
public class CadastroFornecedorController {

    @FXML
    private Button btnBuscarCnpj;

    @FXML
    private AnchorPane raizFornecedor;

    @FXML
    private Button btVerNota;

    @FXML
    private Button btProporcao;

    @FXML
    private Button btCodigoFornecedor;

    @FXML
    private Button btDesvincular;

    @FXML
    private TabPane PainelPrincipal;

    @FXML
    private Label lbNome;

    @FXML
    private TextField txRazaoSocial;

    @FXML
    private TextField txFantasia;

    @FXML
    private TextField jFCNPJ;

    @FXML
    private TextField txIE;

    @FXML
    private TextField txIM;

    @FXML
    private TextField txEndereco;

    @FXML
    private TextField txNumero;

    @FXML
    private TextField txCompelmento;

    @FXML
    private TextField txBairro;

    @FXML
    private TextField jFCEP;

    @FXML
    private ComboBox<String> txUF;

    @FXML
    private ComboBox<String> txCidade;

    @FXML
    private TextField jFTel1;

    @FXML
    private TextField jFTel2;

    @FXML
    private TextField txEmail;

    @FXML
    private TextArea atObs;

    @FXML
    private Button bCadastrar;

    @FXML
    private Button bDeletar;

    @FXML
    private DatePicker txAno1OS;

    @FXML
    private DatePicker txAno2OS;

    @FXML
    private Button bCarregarOS;

    @FXML
    private VBox jPanel2;

    @FXML
    private VBox jPanel5;

    @FXML
    private Label jLabel20;

    @FXML
    private Label jLabel21;

    @FXML
    private Label jLabel24;

    @FXML
    private Label jLabel25;

    @FXML
    private Button jButton1;

    @FXML
    private TableView<NotaProdutoEntrada> tabelaNotaProduto;

    @FXML
    private TableView<NotaEntrada> tabelaProduto;

    @FXML
    private TableView<ProdutoFornecedor> tblOs;

    /**
     * Set by `setStage` or picked up from the scene's window; `janelaAtual` prefers it as the
     * owner for dialogs and `fechar` closes it.
     */
    private Stage stage;

    /**
     * Stays zero until `altCadastro` or `delCadastro` set it; `gerarFornecedorObj` only copies it
     * when positive, and every detail query and status change uses it.
     */
    private int idFornecedorAlterar;

    /**
     * Runs only after a successful new registration in `cadastrar`; `alterar` never calls it.
     */
    private RetornoImportacaoXML retornoImportacaoXML;

    /**
     * Receives the object built from the form after a successful insert or update, just before the
     * window closes.
     */
    private Consumer<FornecedorObjeto> retornoFornecedor;

    /**
     * Read by `botaoCadastrar` to choose insert (0, set by `iniciarPainel`), update (1,
     * `altCadastro`) or restore (2, `delCadastro`).
     */
    private int funcao;

    /**
     * Lets the importer's follow-up throw checked exceptions; `cadastrar` catches them after the
     * supplier is already saved, so the record stays stored, the alert is shown and the window is
     * not closed.
     */
    @FunctionalInterface
    public interface RetornoImportacaoXML {
        void importar() throws Exception;
    }

    /**
     * Maps each field of the CNPJ lookup result to the text field it fills, with UF and city
     * combos passed apart; `Map.entry` rejects null values, so every listed field must be injected
     * before this runs.
     */
    private void configurarConsultaCnpj() {
        ConsultaCnpjFormulario.instalar(
                btnBuscarCnpj,
                jFCNPJ,
                Map.ofEntries(
                        Map.entry(DadosEmpresaCnpj.Campo.RAZAO_SOCIAL, txRazaoSocial),
                        Map.entry(DadosEmpresaCnpj.Campo.FANTASIA, txFantasia),
                        Map.entry(DadosEmpresaCnpj.Campo.CEP, jFCEP),
                        Map.entry(DadosEmpresaCnpj.Campo.ENDERECO, txEndereco),
                        Map.entry(DadosEmpresaCnpj.Campo.NUMERO, txNumero),
                        Map.entry(DadosEmpresaCnpj.Campo.COMPLEMENTO, txCompelmento),
                        Map.entry(DadosEmpresaCnpj.Campo.BAIRRO, txBairro)
                ),
                txUF,
                txCidade
        );
    }

    /**
     * One service instance per controller, shared by insert, update, status change and form
     * loading.
     */
    CadastrarFornecedorService service = new CadastrarFornecedorService();
    /**
     * Serves all the detail tabs: notes, note products and the supplier's linked products.
     */
    DetalheFornecedorService serviceDetalhe = new DetalheFornecedorService();
    /**
     * Called after each successful insert, update or status change to queue an event carrying the
     * supplier data.
     */
    private final FornecedorOutboxService fornecedorOutboxService = new FornecedorOutboxService();

    /**
     * UF whose municipalities were last loaded; `cliqueNoUFFornecedor` compares against it so
     * picking the same UF again does not reload the city list.
     */
    private String ufVariavel;

    /**
     * True while `retornaFornecedorFormulario` sets the UF and city by code, so the UF action
     * handler does not reload municipalities a second time.
     */
    private boolean carregandoFormulario = false;

    /**
     * Scene that currently carries the shortcut filter; lets `instalarAtalhos` skip a repeat and
     * remove the filter from the previous scene.
     */
    private Scene cenaComAtalhos;

    /**
     * Scene for which the responsive button adjustment was already registered, so it is not
     * registered twice.
     */
    private Scene cenaComAjusteResponsivo;

    /**
     * Kept as one field because `removeEventFilter` needs the same handler instance that was
     * added; a new method reference each time would not match.
     */
    private final EventHandler<KeyEvent> atalhosFornecedor = this::processarAtalhos;

    /**
     * Steps run in this order partly for dependencies: states are loaded into the UF combo before
     * `iniciarEvento` attaches its action handler, the tables get their columns before selection
     * bindings are made, and `iniciarPainel` sets the default mode to new registration.
     */
    @FXML
    public void initialize() {
        observarJanela();
        inicializarTabelaObdeVia();
        inicializarTabelaProdutosFornecedor();
        inicializarTabelaNotaProduto();
        inicializarDatas();
        iniciarcampForm();
        iniciarCampos();
        iniciarEvento();
        configurarConsultaCnpj();
        configurarDuploCliqueTabelaOS();
        iniciarPainel();
        configurarContextMenuCnpj();
        configurarContextMenuProdutos();
        BotoesTemaInvertido.instalar(raizFornecedor);
        configurarAcoesDasAbas();

        ajustarBotoesCadastro();

    }

    /**
     * The stage's scene may be null if it is not shown yet; `instalarAtalhos` then does nothing
     * and the scene listener from `observarJanela` covers it later.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
        if (stage != null) {
            instalarAtalhos(stage.getScene());
        }
    }

    /**
     * During `initialize` the pane is often not yet in a scene, so besides handling an existing
     * scene it listens for the scene being set or changed.
     */
    private void observarJanela() {
        if (PainelPrincipal.getScene() != null) {
            registrarCena(PainelPrincipal.getScene());
        }

        PainelPrincipal.sceneProperty().addListener((obs, oldScene, newScene) -> registrarCena(newScene));
    }

    /**
     * Each registered scene also gets a window listener, so `stage` follows whichever `Stage` ends
     * up showing the scene; non-`Stage` windows leave it unchanged.
     */
    private void registrarCena(Scene scene) {
        if (scene == null) {
            return;
        }

        registrarAjusteResponsivoDosBotoes(scene);

        Window window = scene.getWindow();
        if (window instanceof Stage stageAtual) {
            stage = stageAtual;
        }

        scene.windowProperty().addListener((obs, oldWindow, newWindow) -> {
            if (newWindow instanceof Stage stageAtual) {
                stage = stageAtual;
            }
        });

        instalarAtalhos(scene);
    }

    /**
     * Registers the button fix as a later adjustment of the responsive layout and also queues one
     * run on the FX thread, so the first layout gets it even before any responsive pass happens.
     */
    private void registrarAjusteResponsivoDosBotoes(Scene scene) {
        if (scene == null || scene == cenaComAjusteResponsivo) {
            return;
        }

        cenaComAjusteResponsivo = scene;

        AlraResponsivo.registrarAjustePosterior(
                scene.getRoot(),
                this::restaurarAlturaNaturalDosBotoesDasAbas
        );

        Platform.runLater(this::restaurarAlturaNaturalDosBotoesDasAbas);
    }


    /**
     * Every node with the `.button` style class inside each tab that is really a `Button` gets its
     * minimum height tied to its preferred height; tabs without content are skipped, and the main
     * buttons are then pinned again.
     */
    private void restaurarAlturaNaturalDosBotoesDasAbas() {
        if (PainelPrincipal == null) {
            return;
        }

        for (Tab aba : PainelPrincipal.getTabs()) {
            Node conteudo = aba.getContent();

            if (conteudo == null) {
                continue;
            }

            conteudo.lookupAll(".button").forEach(no -> {
                if (no instanceof Button botao) {
                    botao.setMinHeight(Control.USE_PREF_SIZE);
                }
            });
        }

        // Força a atualização da aba exibida no momento.
        PainelPrincipal.requestLayout();
        ajustarBotoesCadastro();

    }

    /**
     * Pins minimum and maximum size to the preferred size so these buttons neither shrink nor
     * stretch with the layout; `List.of` rejects nulls, so all must be injected.
     */
    private void ajustarBotoesCadastro() {
        List<Button> botoes = List.of(
                bCadastrar,
                bDeletar,
                bCarregarOS,
                jButton1,
                btVerNota,
                btProporcao,
                btCodigoFornecedor,
                btDesvincular
        );

        for (Button botao : botoes) {
            botao.setMinSize(Control.USE_PREF_SIZE, Control.USE_PREF_SIZE);
            botao.setMaxSize(Control.USE_PREF_SIZE, Control.USE_PREF_SIZE);
        }
    }


    /**
     * Disable states are bound to table selection, so the buttons unlock only with a row selected;
     * a bound property cannot be set by hand afterwards.
     */
    private void configurarAcoesDasAbas() {
        btVerNota.setOnAction(e -> verNotaSelecionada());

        btVerNota.disableProperty().bind(
                tabelaProduto.getSelectionModel().selectedItemProperty().isNull()
        );

        btProporcao.setOnAction(e -> alterarProporcao());
        btCodigoFornecedor.setOnAction(e -> alterarCodigoFornecedor());
        btDesvincular.setOnAction(e -> desvincularProdutoFornecedor());

        for (Button botao : List.of(
                btProporcao,
                btCodigoFornecedor,
                btDesvincular
        )) {
            botao.disableProperty().bind(
                    tblOs.getSelectionModel().selectedItemProperty().isNull()
            );
        }
    }

    /**
     * Same path as a double-click on a note row: show the note panel, then fill it for the
     * selected note's id.
     */
    void verNotaSelecionada() {

        NotaEntrada nota =
                tabelaProduto.getSelectionModel().getSelectedItem();

        if (nota != null) {

            abrirNotaProduto();

            carregarNotaEntrada(nota.getId());

        }

    }


    /**
     * Uses an event filter so F1, F10 and Escape are seen before the focused control handles them;
     * moving to a new scene removes the filter from the old one first.
     */
    private void instalarAtalhos(Scene scene) {
        if (scene == null || scene == cenaComAtalhos) {
            return;
        }

        if (cenaComAtalhos != null) {
            cenaComAtalhos.removeEventFilter(KeyEvent.KEY_PRESSED, atalhosFornecedor);
        }

        cenaComAtalhos = scene;
        scene.addEventFilter(KeyEvent.KEY_PRESSED, atalhosFornecedor);
    }

    /**
     * F10 only moves focus to the save button and does not press it; handled keys are consumed so
     * controls never see them, other keys pass through.
     */
    private void processarAtalhos(KeyEvent event) {
        if (event.getCode() == KeyCode.F1) {
            txRazaoSocial.requestFocus();
            event.consume();
            return;
        }

        if (event.getCode() == KeyCode.F10) {
            bCadastrar.requestFocus();
            event.consume();
            return;
        }

        if (event.getCode() == KeyCode.ESCAPE) {
            fechar();
            event.consume();
        }
    }

    /**
     * Falls back to the pane's scene window when no stage is known, and returns null when the pane
     * is detached; dialogs and `fechar` get that null.
     */
    private Window janelaAtual() {
        if (stage != null) {
            return stage;
        }

        if (PainelPrincipal != null && PainelPrincipal.getScene() != null) {
            return PainelPrincipal.getScene().getWindow();
        }

        return null;
    }

    /**
     * A null UF keeps the current selection, but municipalities are still reloaded for whatever UF
     * is selected before the city is chosen, because the city list depends on the UF.
     */
    private void setarMunicipioFornecedor(String uf, String municipio) {
        if (uf != null) {
            txUF.getSelectionModel().select(uf);
        }

        ComboBx.carregarMunicipio(txUF, txCidade);
        txCidade.getSelectionModel().select(municipio);
    }

    /**
     * Reloads cities only when the UF really changed, e.g. SP to SP does nothing, SP to RJ reloads
     * and stores RJ; `Objects.equals` treats two nulls as equal.
     */
    private void cliqueNoUFFornecedor() {
        if (carregandoFormulario) {
            return;
        }

        if (!Objects.equals(ufVariavel, txUF.getValue())) {
            ComboBx.carregarMunicipio(txUF, txCidade);
            ufVariavel = txUF.getValue();
        }
    }

    public void setRetornoFornecedor(Consumer<FornecedorObjeto> retornoFornecedor) {
        this.retornoFornecedor = retornoFornecedor;
    }

    /**
     * Fills the form from an imported XML entry without changing the mode, so saving still
     * registers a new supplier. Street, number and complement are joined into the address field
     * with single spaces, e.g. "RUA A", "10", "FUNDOS" gives "RUA A 10 FUNDOS"; IM, second phone
     * and email are left untouched.
     */
    public void importacaoXML(EntradaXML importar) {

        txRazaoSocial.setText(importar.getRazaoSocial());

        txFantasia.setText(importar.getFantasia());

        jFCNPJ.setText(importar.getCnpj());

        txIE.setText(importar.getIe());

        txEndereco.setText(
                importar.getLogradouro() + " " +
                        importar.getNumero() + " " +
                        importar.getComplemento());

        txBairro.setText(importar.getBairro());

        setarMunicipioFornecedor(
                importar.getUf(),
                importar.getMunicipio()
        );

        jFCEP.setText(importar.getCep());

        jFTel1.setText(importar.getFone());

    }

    /**
     * Stores the follow-up before filling the form; `cadastrar` runs it only after a successful
     * insert.
     */
    public void importacaoXML(
            RetornoImportacaoXML retornoImportacaoXML,
            EntradaXML importar) {

        this.retornoImportacaoXML = retornoImportacaoXML;

        importacaoXML(importar);

    }


    /**
     * Disables every field and loads the stored supplier read-only, then turns the save button
     * into restore. The delete button stays hidden and the detail tabs stay disabled, since
     * products are not loaded in this mode.
     */
    public void delCadastro(int id) {

        txRazaoSocial.setDisable(true);
        txFantasia.setDisable(true);

        jFCNPJ.setDisable(true);
        jFCNPJ.setEditable(false);

        txIM.setDisable(true);
        txNumero.setDisable(true);
        txCompelmento.setDisable(true);

        txIE.setDisable(true);
        txEndereco.setDisable(true);
        txBairro.setDisable(true);

        txCidade.setDisable(true);
        txUF.setDisable(true);

        jFCEP.setDisable(true);

        jFTel1.setDisable(true);
        jFTel2.setDisable(true);

        txEmail.setDisable(true);
        atObs.setDisable(true);

        idFornecedorAlterar = id;

        retornaFornecedorFormulario();

        bCadastrar.setText("RESTAURAR");

        funcao = 2;
    }

    /**
     * Enables the fields except that the CNPJ is not editable unless the user chooses "Alterar" in
     * its context menu; loads the stored data first, then the linked products, which may unlock
     * the detail tabs.
     */
    public void altCadastro(int id) {

        idFornecedorAlterar = id;

        bDeletar.setVisible(true);
        bDeletar.setManaged(true);

        jFCNPJ.setDisable(false);
        jFCNPJ.setEditable(false);

        txRazaoSocial.setDisable(false);
        txFantasia.setDisable(false);

        txIM.setDisable(false);
        txNumero.setDisable(false);
        txCompelmento.setDisable(false);

        txIE.setDisable(false);
        txEndereco.setDisable(false);
        txBairro.setDisable(false);

        txCidade.setDisable(false);
        txUF.setDisable(false);

        jFCEP.setDisable(false);

        jFTel1.setDisable(false);
        jFTel2.setDisable(false);

        txEmail.setDisable(false);
        atObs.setDisable(false);

        retornaFornecedorFormulario();

        carregarProduto();

        bCadastrar.setText("ATUALIZAR");

        funcao = 1;
    }

    /**
     * Wires buttons to the actions; the save button goes through `botaoCadastrar`, which picks the
     * action by the current mode.
     */
    private void iniciarEvento() {
        bCadastrar.setOnAction(e -> botaoCadastrar());
        bDeletar.setOnAction(e -> deletar());
        bCarregarOS.setOnAction(e -> carregarOS());
        jButton1.setOnAction(e -> voltarNotaProduto());
        txUF.setOnAction(e -> cliqueNoUFFornecedor());

    }

    /**
     * The detail tabs stay locked until `carregarProduto` unlocks them; the pane needs at least
     * three tabs or `get(2)` throws.
     */
    private void iniciarCampos() {
        bDeletar.setVisible(false);
        bDeletar.setManaged(false);

        PainelPrincipal.getTabs().get(1).setDisable(true);
        PainelPrincipal.getTabs().get(2).setDisable(true);

        ComboBx.carregarEstados(txUF, txCidade);
    }

    /**
     * Shows the notes list panel and hides the note detail panel, setting both visible and managed
     * so the hidden panel takes no space.
     */
    private void iniciarPainel() {
        funcao = 0;
        jPanel5.setVisible(false);
        jPanel5.setManaged(false);
        jPanel2.setVisible(true);
        jPanel2.setManaged(true);
    }

    private void abrirNotaProduto() {
        jPanel2.setVisible(false);
        jPanel2.setManaged(false);
        jPanel5.setVisible(true);
        jPanel5.setManaged(true);
    }

    /**
     * Returns from the note detail panel to the list without clearing the loaded note, which is
     * replaced on the next open.
     */
    private void voltarNotaProduto() {

        jPanel5.setVisible(false);
        jPanel5.setManaged(false);

        jPanel2.setVisible(true);
        jPanel2.setManaged(true);

    }

    /**
     * Default note range is one year back up to today, used by `carregarOS`.
     */
    private void inicializarDatas() {
        txAno2OS.setValue(LocalDate.now());
        txAno1OS.setValue(LocalDate.now().minusYears(1));
    }


    private void iniciarcampForm() {
        Texto.campoTextoMaiu(txRazaoSocial);
        Texto.campoCNPJ(jFCNPJ);
        Texto.campoTextoMaiu(txFantasia);

        Texto.campoCEP(jFCEP);

        Texto.campoTextoMaiu(txCompelmento);
        Texto.campoTextoMaiu(txEndereco);
        Texto.campoTextoMaiu(txNumero);
        Texto.campoTextoMaiu(txBairro);

        Texto.campoTelefone(jFTel1);
        Texto.campoTelefone(jFTel2);

        Texto.campoTextoMaiu(
                txEmail,
                bCadastrar
        );
    }

    /**
     * `PropertyValueFactory` reads each cell through the getter matching the given name; the ID
     * column is kept hidden at zero width, and the constrained policy spreads the remaining
     * columns over the full width.
     */
    private void inicializarTabelaObdeVia() {
        tabelaProduto.getColumns().clear();

// Criação das colunas
        TableColumn<NotaEntrada, String> colNota = new TableColumn<>("Nota fiscal");
        TableColumn<NotaEntrada, String> colEntrada = new TableColumn<>("Entrada");
        TableColumn<NotaEntrada, String> colData = new TableColumn<>("Data de emissão");
        TableColumn<NotaEntrada, java.math.BigDecimal> colValor = new TableColumn<>("Valor");
        TableColumn<NotaEntrada, Integer> colId = new TableColumn<>("ID");

// Associação com os dados
        colNota.setCellValueFactory(new PropertyValueFactory<>("nota"));
        colEntrada.setCellValueFactory(new PropertyValueFactory<>("entrada"));
        colData.setCellValueFactory(new PropertyValueFactory<>("data"));
        colValor.setCellValueFactory(new PropertyValueFactory<>("valor"));
        colId.setCellValueFactory(new PropertyValueFactory<>("id"));

// Larguras sugeridas
        colNota.setPrefWidth(150);
        colEntrada.setPrefWidth(120);
        colData.setPrefWidth(150);
        colValor.setPrefWidth(120);
        colId.setMinWidth(0);
        colId.setMaxWidth(0);
        colId.setPrefWidth(0);
        colId.setVisible(false);
// Políticas de redimensionamento (preenche todo o espaço)
        tabelaProduto.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        FormatGeral.formatoColDinheiro(colValor);

// Adiciona colunas à tabela
        tabelaProduto.getColumns().addAll(colNota, colEntrada, colData, colValor, colId);

    }

    /**
     * Proportion and last cost are `String` columns because `carregarProduto` and
     * `alterarProporcao` store already formatted text in those fields.
     */
    private void inicializarTabelaProdutosFornecedor() {

        tblOs.getColumns().clear();

        TableColumn<ProdutoFornecedor, Integer> colCodFornecedor =
                new TableColumn<>("Código do fornecedor");

        TableColumn<ProdutoFornecedor, String> colCodBarras =
                new TableColumn<>("Código de barras");

        TableColumn<ProdutoFornecedor, String> colProduto =
                new TableColumn<>("Produto");

        TableColumn<ProdutoFornecedor, String> colProporcao =
                new TableColumn<>("Proporção");

        TableColumn<ProdutoFornecedor, LocalDate> colUltCompra =
                new TableColumn<>("Última compra");

        TableColumn<ProdutoFornecedor, String> colUltCusto =
                new TableColumn<>("Último custo");

        TableColumn<ProdutoFornecedor, Integer> colId =
                new TableColumn<>("ID");

        colCodFornecedor.setCellValueFactory(
                new PropertyValueFactory<>("codFornecedor")
        );

        colCodBarras.setCellValueFactory(
                new PropertyValueFactory<>("codBarras")
        );

        colProduto.setCellValueFactory(
                new PropertyValueFactory<>("produto")
        );

        colProporcao.setCellValueFactory(
                new PropertyValueFactory<>("proporcao")
        );

        colUltCompra.setCellValueFactory(
                new PropertyValueFactory<>("ultimaCompra")
        );

        colUltCusto.setCellValueFactory(
                new PropertyValueFactory<>("ultimoCusto")
        );

        colId.setCellValueFactory(
                new PropertyValueFactory<>("id")
        );

        colCodFornecedor.setPrefWidth(140);
        colCodBarras.setPrefWidth(160);
        colProduto.setPrefWidth(260);
        colProporcao.setPrefWidth(120);
        colUltCompra.setPrefWidth(140);
        colUltCusto.setPrefWidth(120);

        colId.setMinWidth(0);
        colId.setMaxWidth(0);
        colId.setPrefWidth(0);
        colId.setVisible(false);

        tblOs.setColumnResizePolicy(
                TableView.CONSTRAINED_RESIZE_POLICY
        );

        FormatGeral.formatoColLocalDate(colUltCompra);

        tblOs.getColumns().addAll(
                colCodFornecedor,
                colCodBarras,
                colProduto,
                colProporcao,
                colUltCompra,
                colUltCusto,
                colId
        );

    }

    /**
     * Columns are added before their formats are applied; the item list is emptied so no rows from
     * a previous note remain.
     */
    private void inicializarTabelaNotaProduto() {
        tabelaNotaProduto.getColumns().clear();

        // Colunas
        TableColumn<NotaProdutoEntrada, String> colCodFornecedor = new TableColumn<>("Código do fornecedor");
        TableColumn<NotaProdutoEntrada, String> colCodBarras = new TableColumn<>("Código de barras");
        TableColumn<NotaProdutoEntrada, String> colProduto = new TableColumn<>("Produto");
        TableColumn<NotaProdutoEntrada, java.math.BigDecimal> colQuantidade = new TableColumn<>("Quantidade");
        TableColumn<NotaProdutoEntrada, java.math.BigDecimal> colCustoUnit = new TableColumn<>("Custo unitário");
        TableColumn<NotaProdutoEntrada, java.math.BigDecimal> colCustoTotal = new TableColumn<>("Custo total");

        // Associação com as propriedades
        colCodFornecedor.setCellValueFactory(new PropertyValueFactory<>("codFornecedor"));
        colCodBarras.setCellValueFactory(new PropertyValueFactory<>("codBarras"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("produto"));
        colQuantidade.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        colCustoUnit.setCellValueFactory(new PropertyValueFactory<>("custoUnitario"));
        colCustoTotal.setCellValueFactory(new PropertyValueFactory<>("custoTotal"));

        // Larguras iniciais
        colCodFornecedor.setPrefWidth(140);
        colCodBarras.setPrefWidth(160);
        colProduto.setPrefWidth(260);
        colQuantidade.setPrefWidth(120);
        colCustoUnit.setPrefWidth(140);
        colCustoTotal.setPrefWidth(140);

        // Adiciona as colunas primeiro
        tabelaNotaProduto.getColumns().addAll(colCodFornecedor, colCodBarras, colProduto, colQuantidade, colCustoUnit, colCustoTotal);

        // Formatação
        FormatGeral.formatoColDinheiro(colCustoUnit);
        FormatGeral.formatoColDinheiro(colCustoTotal);
        FormatGeral.formatoColDecimalAte3(colQuantidade);

        // Política de redimensionamento
        tabelaNotaProduto.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // Remove itens antigos, se houver
        tabelaNotaProduto.getItems().clear();
    }


    /**
     * Every row gets its own click handler; empty rows past the data are ignored, so
     * double-clicking blank space opens nothing.
     */
    private void configurarDuploCliqueTabelaOS() {
        tabelaProduto.setRowFactory(tv -> {
            TableRow<NotaEntrada> row = new TableRow<>();

            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    NotaEntrada nota = row.getItem();

                    abrirNotaProduto();
                    carregarNotaEntrada(nota.getId());
                }
            });

            return row;
        });
    }

    /**
     * Free-text fields go through `textoSimples` and document, CEP and phone fields through
     * `soNumeros`; an unselected UF or city becomes null, and the id is left at its default when
     * no existing supplier was loaded.
     */
    private FornecedorObjeto gerarFornecedorObj() {
        FornecedorObjeto forn = new FornecedorObjeto();

        if (idFornecedorAlterar > 0) {
            forn.setId(idFornecedorAlterar);
        }

        forn.setRazaoSocial(FabioUtil.textoSimples(txRazaoSocial.getText()));
        forn.setFantasia(FabioUtil.textoSimples(txFantasia.getText()));
        forn.setBairro(FabioUtil.textoSimples(txBairro.getText()));
        forn.setUf(txUF.getSelectionModel().getSelectedItem() != null
                ? txUF.getSelectionModel().getSelectedItem().toString()
                : null);
        forn.setCidade(txCidade.getSelectionModel().getSelectedItem() != null
                ? txCidade.getSelectionModel().getSelectedItem().toString()
                : null);
        forn.setEndereco(FabioUtil.textoSimples(txEndereco.getText()));
        forn.setEmail(FabioUtil.textoSimples(txEmail.getText()));
        forn.setObs(FabioUtil.textoSimples(atObs.getText()));
        forn.setNumero(FabioUtil.textoSimples(txNumero.getText()));
        forn.setComplemento(FabioUtil.textoSimples(txCompelmento.getText()));
        forn.setCnpj(FabioUtil.soNumeros(jFCNPJ.getText()));
        forn.setIE(FabioUtil.soNumeros(txIE.getText()));
        forn.setCep(FabioUtil.soNumeros(jFCEP.getText()));
        forn.setTel1(FabioUtil.soNumeros(jFTel1.getText()));
        forn.setTel2(FabioUtil.soNumeros(jFTel2.getText()));
        forn.setIM(FabioUtil.soNumeros(txIM.getText()));

        return forn;
    }

    /**
     * Order matters: persist, queue a NOVO event with status 1, confirm, run the import follow-up,
     * hand the object back, close. Any exception stops the remaining steps and leaves the window
     * open with an alert.
     */
    private void cadastrar() {
        try {
            FornecedorObjeto forn = gerarFornecedorObj();

            service.cadastrar(forn, idFornecedorAlterar);
            fornecedorOutboxService.enfileirarSePossivel(
                    forn,
                    TipoEvento.NOVO,
                    1
            );
            DialogosFornecedor.mostrarInfo(janelaAtual(), "Confirmação", "Registro efetuado com sucesso!");

            if (retornoImportacaoXML != null) {
                retornoImportacaoXML.importar();
            }

            if (retornoFornecedor != null) {
                retornoFornecedor.accept(forn);
            }

            fechar();

        } catch (Exception e) {
            DialogosFornecedor.mostrarAlerta(janelaAtual(), e.getMessage());
        }
    }

    /**
     * Same flow as registration but with an ATUALIZADO event and no import follow-up.
     */
    private void alterar() {
        try {
            FornecedorObjeto forn = gerarFornecedorObj();

            service.alterar(forn, idFornecedorAlterar);
            fornecedorOutboxService.enfileirarSePossivel(
                    forn,
                    TipoEvento.ATUALIZADO,
                    1
            );
            DialogosFornecedor.mostrarInfo(janelaAtual(), "Confirmação", "Registro atualizado com sucesso!");

            if (retornoFornecedor != null) {
                retornoFornecedor.accept(forn);
            }

            fechar();

        } catch (Exception e) {
            DialogosFornecedor.mostrarAlerta(janelaAtual(), e.getMessage());
        }
    }

    private void restaurar() {
        try {
            statusCliForPJ(1);
        } catch (Exception e) {
            DialogosFornecedor.mostrarAlerta(janelaAtual(), e.getMessage());
        }
    }

    /**
     * Any answer other than SIM, including closing the dialog, cancels the deletion.
     */
    private void deletar() {
        Alerta.RespostaUsuario resposta = DialogosFornecedor.confirmar(
                janelaAtual(),
                "Confirmação",
                "Deseja deletar este cadastro?"
        );

        if (resposta != Alerta.RespostaUsuario.SIM) {
            return;
        }

        statusCliForPJ(0);
    }

    /**
     * Reads the stored supplier before changing the status so the outbox event carries its full
     * data, with the id forced onto it. Status 0 marks it deleted and 1 restored, and the same
     * value picks the message.
     */
    private void statusCliForPJ(int status) {
        try {
            FornecedorObjeto forn = service.buscarPorId(idFornecedorAlterar);
            forn.setId(idFornecedorAlterar);

            service.alterarStatus(idFornecedorAlterar, status);
            fornecedorOutboxService.enfileirarSePossivel(
                    forn,
                    TipoEvento.ATUALIZADO,
                    status
            );

            String ret = status == 0 ? "DELETADO." : "RESTAURADO.";

            DialogosFornecedor.mostrarInfo(janelaAtual(), "Confirmação", "REGISTRO " + ret);

            fechar();

        } catch (Exception e) {
            DialogosFornecedor.mostrarAlerta(janelaAtual(), e.getMessage());
        }
    }

    /**
     * The flag is raised only after the supplier is fetched and reset in `finally`, so a failure
     * cannot leave the UF handler blocked. UF is selected before municipalities are loaded and the
     * city after, since the city list depends on the UF.
     */
    private void retornaFornecedorFormulario() {
        try {
            FornecedorObjeto forn = service.buscarPorId(idFornecedorAlterar);
            carregandoFormulario = true;

            txRazaoSocial.setText(forn.getRazaoSocial());
            txFantasia.setText(forn.getFantasia());
            jFCNPJ.setText(forn.getCnpj());
            txIE.setText(forn.getIE());
            txIM.setText(forn.getIM());
            txCompelmento.setText(forn.getComplemento());
            txNumero.setText(forn.getNumero());
            txEndereco.setText(forn.getEndereco());
            txBairro.setText(forn.getBairro());

            txUF.getSelectionModel().select(forn.getUf());
            ComboBx.carregarMunicipio(txUF, txCidade);
            txCidade.getSelectionModel().select(forn.getCidade());
            ufVariavel = forn.getUf();
            carregandoFormulario = false;

            jFCEP.setText(forn.getCep());

            jFTel1.setText(forn.getTel1());
            jFTel2.setText(forn.getTel2());

            txEmail.setText(forn.getEmail());
            atObs.setText(forn.getObs());
        } catch (Exception e) {
            DialogosFornecedor.mostrarAlerta(janelaAtual(), e.getMessage());
        } finally {
            carregandoFormulario = false;
        }
    }

    /**
     * Detail tabs unlock only for users with the supplier detail permission; proportion and cost
     * are replaced by formatted text before each item is shown.
     */
    private void carregarProduto() {
        try {
            if (Permissao.isPermFornecedorDetalhes()) {
                PainelPrincipal.getTabs().get(1).setDisable(false);
                PainelPrincipal.getTabs().get(2).setDisable(false);
            }

            tblOs.getItems().clear();

            for (ProdutoFornecedor item : serviceDetalhe.carregarProdutoFornecedor(idFornecedorAlterar)) {
                item.setProporcao(DetalheFornecedorService.formatarProporcao(item.getProporcao()));
                item.setUltimoCusto(DetalheFornecedorService.formatarDinheiro(item.getUltimoCusto()));
                tblOs.getItems().add(item);
            }

        } catch (Exception e) {
            DialogosFornecedor.mostrarAlerta(janelaAtual(), e.getMessage());
        }
    }

    /**
     * The mode does not change between the checks, so exactly one branch runs for modes 0, 1 and 2
     * and any other value does nothing.
     */
    private void botaoCadastrar() {
        try {
            if (funcao == 0) {
                cadastrar();
            }

            if (funcao == 1) {
                alterar();
            }

            if (funcao == 2) {
                restaurar();
            }

        } catch (Exception e) {
            DialogosFornecedor.mostrarAlerta(janelaAtual(), e.getMessage());
        }
    }

    /**
     * Replaces the notes list with those of the current supplier between the two picker dates,
     * passed on as they are.
     */
    private void carregarOS() {
        try {
            tabelaProduto.getItems().clear();

            tabelaProduto.getItems().addAll(
                    serviceDetalhe.carregarNotasFornecedor(
                            idFornecedorAlterar,
                            txAno1OS.getValue(),
                            txAno2OS.getValue()
                    )
            );

        } catch (Exception e) {
            DialogosFornecedor.mostrarAlerta(janelaAtual(), "Erro", e.getMessage());
        }
    }


    /**
     * The header labels are filled only when the note is found, but its products are loaded either
     * way after the table is emptied.
     */
    private void carregarNotaEntrada(int id) {

        try {
            tabelaNotaProduto.getItems().clear();

            NotaEntrada nota = serviceDetalhe.buscarCabecalhoNota(id);

            if (nota != null) {

                jLabel20.setText("NOTA FISCAL Nº " + nota.getNota());
                jLabel21.setText("VALOR DA NOTA: " + DetalheFornecedorService.formatarDinheiro(nota.getValor()));
                jLabel24.setText("DATA DE EMISSÃO: " + nota.getData());
                jLabel25.setText("DATA DE ENTRADA: " + nota.getEntrada());

            }

            tabelaNotaProduto.getItems().addAll(
                    serviceDetalhe.carregarProdutosNota(id)
            );

        } catch (Exception e) {
            DialogosFornecedor.mostrarAlerta(janelaAtual(), "Erro", e.getMessage());
        }

    }

    /**
     * The only way to edit the CNPJ in update mode, where `altCadastro` makes it read-only.
     */
    private void configurarContextMenuCnpj() {
        MenuItem miAlterarCnpj = new MenuItem("Alterar");

        miAlterarCnpj.setOnAction(e -> {
            jFCNPJ.setEditable(true);
            jFCNPJ.requestFocus();
            jFCNPJ.selectAll();
        });

        jFCNPJ.setContextMenu(new ContextMenu(miAlterarCnpj));
    }

    /**
     * Mirrors the three tab buttons, but menu items are not bound to selection, so each handler
     * checks for a selected row itself.
     */
    private void configurarContextMenuProdutos() {
        MenuItem miProporcao = new MenuItem("Proporção");
        MenuItem miAlterarCod = new MenuItem("Atualizar código do fornecedor");
        MenuItem miDesvincular = new MenuItem("Desvincular produto");

        miProporcao.setOnAction(e -> alterarProporcao());
        miAlterarCod.setOnAction(e -> alterarCodigoFornecedor());
        miDesvincular.setOnAction(e -> desvincularProdutoFornecedor());

        ContextMenu menu = new ContextMenu(miProporcao, miAlterarCod, miDesvincular);
        tblOs.setContextMenu(menu);
    }

    /**
     * A comma becomes a decimal point, so "2,5" is stored as 2.5; zero or negative values become
     * 1. Input like "1.000,5" turns into "1.000.5", which `BigDecimal` rejects, and the alert
     * shows instead.
     */
    private void alterarProporcao() {
        ProdutoFornecedor item =
                tblOs.getSelectionModel().getSelectedItem();

        if (item == null) {
            return;
        }

        String valor = DialogosFornecedor.pedirTextoObrigatorio(
                janelaAtual(),
                "Proporção",
                "1 unidade do fornecedor equivale a quantas unidades em estoque?",
                "Quantidade:"
        );

        if (valor == null) {
            return;
        }

        try {
            BigDecimal proporcao = new BigDecimal(valor.replace(",", "."));

            if (proporcao.compareTo(BigDecimal.ZERO) <= 0) {
                proporcao = BigDecimal.ONE;
            }

            serviceDetalhe.atualizarProporcaoProduto(
                    item.getId(),
                    proporcao
            );

            item.setProporcao(
                    "1 PARA " + norvotor.ui.metodos.FormatGeral.format3CasasVirgula(proporcao)
            );

            // The item is changed in place, so the table must be refreshed to redraw it.
            tblOs.refresh();

        } catch (Exception e) {
            DialogosFornecedor.mostrarAlerta(janelaAtual(), e.getMessage());
        }
    }

    /**
     * A cancelled or blank answer changes nothing; otherwise the text is saved as typed,
     * untrimmed, then shown in the row.
     */
    private void alterarCodigoFornecedor() {
        ProdutoFornecedor item =
                tblOs.getSelectionModel().getSelectedItem();

        if (item == null) {
            return;
        }

        String novoCod = DialogosFornecedor.pedirTexto(
                janelaAtual(),
                "Atualizar código",
                "Atualizar código do fornecedor",
                "Novo código:",
                item.getCodFornecedor()
        );

        if (novoCod == null || novoCod.trim().isEmpty()) {
            return;
        }

        try {
            serviceDetalhe.atualizarCodigoFornecedor(
                    idFornecedorAlterar,
                    item.getId(),
                    novoCod
            );

            item.setCodFornecedor(novoCod);
            tblOs.refresh();

        } catch (Exception e) {
            DialogosFornecedor.mostrarAlerta(janelaAtual(), e.getMessage());
        }
    }

    /**
     * The row leaves the table only after the service call succeeds; on failure it stays and an
     * alert is shown.
     */
    private void desvincularProdutoFornecedor() {
        ProdutoFornecedor item =
                tblOs.getSelectionModel().getSelectedItem();

        if (item == null) {
            return;
        }

        Alerta.RespostaUsuario resposta = DialogosFornecedor.confirmar(
                janelaAtual(),
                "Confirmação",
                "Deseja desvincular este produto do fornecedor?"
        );

        if (resposta != Alerta.RespostaUsuario.SIM) {
            return;
        }

        try {

            serviceDetalhe.desvincularProdutoFornecedor(item.getId());

            tblOs.getItems().remove(item);

        } catch (Exception e) {
            DialogosFornecedor.mostrarAlerta(janelaAtual(), e.getMessage());
        }
    }

    /**
     * Closes only when the current window is a `Stage`; a null or other window type is left as is.
     */
    private void fechar() {
        Window window = janelaAtual();

        if (window instanceof Stage stageAtual) {
            stageAtual.close();
        }
    }
}
