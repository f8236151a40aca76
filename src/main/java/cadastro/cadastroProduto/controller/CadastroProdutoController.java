/*
 * JavaFX controller for the product form. It keeps the record being edited in produto. initialize
 * wires fields and sections and ends in novo, which loads defaults. carregarProduto loads a stored
 * product together with its price tables, lots, grade items and history. preencherFormulario
 * copies the model to the screen and records the starting quantity, cost and price.
 * preencherModelo copies the screen back before salvar or salvarGrade, which insert or update
 * depending on whether produto has an id. After each successful write aoSalvar runs, and the form
 * reloads or resets.
 */
package cadastro.cadastroProduto.controller;

import obdevia.lote.controller.LoteValidadeController;

import ajuste.layout.service.BotoesTemaInvertido;

import cadastro.CadastroContext;
import cadastro.cadastroProduto.informacaoNutricional.controller.InformacaoNutricionalController;
import cadastro.cadastroProduto.model.Categoria;
import cadastro.cadastroProduto.model.ClasseTerap;
import cadastro.cadastroProduto.model.Fornecedor;
import cadastro.cadastroProduto.model.PersonalizacaoCadastroProduto;
import cadastro.cadastroProduto.model.ProdutoModel;
import cadastro.cadastroProduto.model.detalhe.DetalhesProdutoDto;
import cadastro.cadastroProduto.model.detalhe.MovimentoProduto;
import cadastro.cadastroProduto.model.detalhe.NotaFornecedor;
import cadastro.cadastroProduto.model.TabelaPrecoItem;
import cadastro.cadastroProduto.model.TipoMed;
import cadastro.cadastroProduto.model.grade.GradeAtributoOpcao;
import cadastro.cadastroProduto.model.grade.GradeProdutoItem;
import cadastro.cadastroProduto.model.tributo.CSTCofins;
import cadastro.cadastroProduto.model.tributo.CSTICMS;
import cadastro.cadastroProduto.model.tributo.CSTIpi;
import cadastro.cadastroProduto.model.tributo.CSTPis;
import cadastro.cadastroProduto.model.tributo.ModIcms;
import cadastro.cadastroProduto.model.tributo.ModIcmsST;
import cadastro.cadastroProduto.model.tributo.Origem;
import cadastro.cadastroProduto.service.AuxiliarProdutoService;
import cadastro.cadastroProduto.service.CadastroProdutoDetalheService;
import cadastro.cadastroProduto.service.CadastroProdutoGradeService;
import cadastro.cadastroProduto.service.CadastroProdutoListasService;
import cadastro.cadastroProduto.service.CadastroProdutoService;
import cadastro.cadastroProduto.service.PersonalizacaoCadastroProdutoService;
import cadastro.cadastroProduto.service.ProdutoMapper;
import cadastro.cadastroProduto.service.TabelaPrecoService;
import cadastro.vincularestoque.controller.VincularEstoqueController;
import cadastro.vincularestoque.model.VinculoEstoqueModel;
import cadastro.vincularestoque.service.VinculoEstoqueService;

import core.permissao.Permissao;
import core.produto.FuncaoMargem;
import core.tributacao.DadosPadraoTributo;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.pesquisa.model.ItemPesquisado;
import norvotor.ui.util.pesquisa.service.PesquisaService;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.Texto;
import norvotor.ui.util.Valor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import obdevia.ObdeViaContext;
import obdevia.model.LoteQuantidadeEntrada;
import obdevia.service.LoteQuantidadeEntradaService;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Tela de cadastro e alteração de produto. Sem produto carregado o formulário cadastra um novo;
 * carregarProduto abre um existente para alteração.
 */
public class CadastroProdutoController {

    /**
     * FXML resources that JanelaAuxiliar loads for each side window opened from this form.
     */
    private static final String FXML_CATEGORIA = "/fxml/cadastro/produto/categoriaProduto.fxml";
    private static final String FXML_NCM = "/fxml/cadastro/produto/ncm.fxml";
    private static final String FXML_INF_NUTRICIONAL = "/fxml/cadastro/produto/informacaoNutricional.fxml";
    private static final String FXML_VINCULAR_ESTOQUE = "/fxml/cadastro/produto/vincularestoque.fxml";
    private static final String FXML_LOTE = "/fxml/cadastro/obdeVia/loteValidade.fxml";
    private static final String FXML_ATRIBUTO_GRADE = "/fxml/cadastro/produto/atributoGrade.fxml";
    private static final String FXML_GRADE_OPCAO = "/fxml/cadastro/produto/produtoGradeOpcao.fxml";
    private static final String FXML_GRADE_DETALHE = "/fxml/cadastro/produto/produtoGradeDetalhe.fxml";
    private static final String FXML_PRECO_GRADE = "/fxml/cadastro/produto/alterarPrecoGrade.fxml";
    /** id_grupo do produto com estoque controlado. */
    private static final int GRUPO_CONTROLA_ESTOQUE = 15;
    /**
     * Written by preencherModelo when the stock-control box is unchecked.
     */
    private static final int GRUPO_SEM_CONTROLE = 1;

    @FXML private Parent raizCadastroProduto;
    @FXML private ScrollPane rolagem;
    @FXML private Label lbIdProduto;
    @FXML private Label lbCadastro;
    @FXML private VBox painelIdentificacao;
    @FXML private VBox painelPrecos;
    @FXML private VBox painelTabelaPreco;
    @FXML private VBox painelFiscal;
    @FXML private VBox painelLorlanex;
    @FXML private VBox painelLotes;
    @FXML private VBox painelGrade;
    @FXML private VBox painelHistorico;
    @FXML private TableView<MovimentoProduto> tbMovimentacao;
    @FXML private TableView<NotaFornecedor> tbEntradas;
    @FXML private Label lbResumoHistorico;
    @FXML private VBox campoLimitesEstoque;

    @FXML private TextField txCodigoBarra;
    @FXML private TextField txCodigoFabricante;
    @FXML private TextField txProduto;
    @FXML private TextField txCaracteristica;
    @FXML private TextField txFabricante;
    @FXML private TextField txAplicacao;
    @FXML private TextField txLocalizacao;
    @FXML private TextField txUcom;
    @FXML private TextField txValidade;
    @FXML private ComboBox<Categoria> cbCategoria;
    @FXML private ComboBox<Fornecedor> cbFornecedor;

    @FXML private TextField txCusto;
    @FXML private TextField txMargem;
    @FXML private TextField txPreco;
    @FXML private TextField txQuantidade;
    @FXML private TextField txEstMin;
    @FXML private TextField txEstMax;
    @FXML private TextField txComissao;
    @FXML private CheckBox ckAtacado;
    @FXML private TextField txQuantAtacado;
    @FXML private TextField txPrecoAtacado;
    @FXML private CheckBox ckControlaEstoque;
    @FXML private CheckBox ckLote;
    @FXML private CheckBox ckBalanca;
    @FXML private CheckBox ckCozinha;
    @FXML private CheckBox ckServico;

    @FXML private TextField txNcm;
    @FXML private TextField txCest;
    @FXML private ComboBox<String> cbCfop;
    @FXML private ComboBox<Origem> cbOrigem;
    @FXML private ComboBox<CSTICMS> cbCstIcms;
    @FXML private ComboBox<ModIcms> cbModIcms;
    @FXML private ComboBox<ModIcmsST> cbModIcmsSt;
    @FXML private TextField txIcmsAliq;
    @FXML private TextField txIcmsRedBc;
    @FXML private TextField txIcmsAliqSt;
    @FXML private TextField txIcmsRedBcSt;
    @FXML private TextField txIcmsMvaSt;
    @FXML private TextField txCbenef;
    @FXML private ComboBox<CSTPis> cbCstPis;
    @FXML private TextField txPisAliq;
    @FXML private ComboBox<CSTCofins> cbCstCofins;
    @FXML private TextField txCofinsAliq;
    @FXML private ComboBox<CSTIpi> cbCstIpi;
    @FXML private TextField txIpiAliq;
    @FXML private ComboBox<String> cbCstIbsCbs;
    @FXML private TextField txCclassTribIbsCbs;

    @FXML private ComboBox<TipoMed> cbTipoMed;
    @FXML private ComboBox<ClasseTerap> cbClasseTerap;
    @FXML private TextField txCodAnvisa;
    @FXML private TextField txTipoReceituario;
    @FXML private TextField txValidadeReceita;

    @FXML private TableView<TabelaPrecoItem> tbTabelaPreco;
    @FXML private TableColumn<TabelaPrecoItem, String> colTabelaNome;
    @FXML private TableColumn<TabelaPrecoItem, String> colTabelaPreco;
    @FXML private Button btNovaTabelaPreco;

    @FXML private TableView<LoteQuantidadeEntrada> tbLotes;
    @FXML private TableColumn<LoteQuantidadeEntrada, String> colLote;
    @FXML private TableColumn<LoteQuantidadeEntrada, String> colLoteQuantidade;
    @FXML private TableColumn<LoteQuantidadeEntrada, String> colLoteValidade;
    @FXML private Button btNovoLote;
    @FXML private Button btAlterarLote;
    @FXML private Button btInativarLote;

    @FXML private ComboBox<String> cbAtributo1;
    @FXML private ComboBox<String> cbAtributo2;
    @FXML private ComboBox<String> cbAtributo3;
    @FXML private ListView<GradeAtributoOpcao> lvVariaveis1;
    @FXML private ListView<GradeAtributoOpcao> lvVariaveis2;
    @FXML private ListView<GradeAtributoOpcao> lvVariaveis3;
    @FXML private TableView<GradeProdutoItem> tbGrade;
    @FXML private TableColumn<GradeProdutoItem, String> colGradeCodigo;
    @FXML private TableColumn<GradeProdutoItem, String> colGradeProduto;
    @FXML private TableColumn<GradeProdutoItem, String> colGradeCaracteristica;
    @FXML private TableColumn<GradeProdutoItem, String> colGradeQuantidade;
    @FXML private TableColumn<GradeProdutoItem, String> colGradePreco;
    @FXML private Button btAtributosGrade;
    @FXML private Button btGerarGrade;
    @FXML private Button btAdicionarGrade;
    @FXML private Button btRemoverGrade;
    @FXML private Button btSalvarGrade;
    @FXML private Button btPrecoGrade;
    @FXML private Button btPersonalizar;

    @FXML private Button btSalvar;
    @FXML private Button btNovo;
    @FXML private Button btInativar;
    @FXML private Button btCategoria;
    @FXML private Button btNcm;
    @FXML private Button btInfNutricional;
    @FXML private Button btVincularEstoque;

    private final CadastroProdutoService service = new CadastroProdutoService();
    private final AuxiliarProdutoService auxiliarService = new AuxiliarProdutoService();
    private final CadastroProdutoListasService listas = new CadastroProdutoListasService();
    private final VinculoEstoqueService vinculoService = new VinculoEstoqueService();
    private final TabelaPrecoService tabelaPrecoService = new TabelaPrecoService();
    private final CadastroProdutoGradeService gradeService = new CadastroProdutoGradeService();
    private final LoteQuantidadeEntradaService loteService = new LoteQuantidadeEntradaService();
    private final PersonalizacaoCadastroProdutoService personalizacaoService = new PersonalizacaoCadastroProdutoService();
    /**
     * Makes the sections collapsible. personalizar puts it into personalization mode while its
     * dialog is open.
     */
    private final PaineisRecolhiveisCadastro paineis = new PaineisRecolhiveisCadastro();
    /**
     * These lists are bound to their tables in the iniciar methods, so setAll and clear update the
     * screen directly.
     */
    private final ObservableList<TabelaPrecoItem> tabelasPreco = FXCollections.observableArrayList();
    private final ObservableList<LoteQuantidadeEntrada> lotes = FXCollections.observableArrayList();
    private final ObservableList<GradeProdutoItem> itensGrade = FXCollections.observableArrayList();
    /**
     * Grade id of the loaded product, as given by gradeService, and 0 after novo. It is passed
     * when validating added items and when saving an existing grade.
     */
    private int idGrade;

    private Stage stage;
    /**
     * A no-op by default, so salvar, inativar and salvarGrade can always run it.
     */
    private Runnable aoSalvar = () -> {
    };
    /** Produto em edição; os campos fora da tela seguem como foram lidos. */
    private ProdutoModel produto;
    /**
     * Stock links passed to cadastrar, alterar and cadastrarGrade. The stock-link window replaces
     * this with a new list when it returns one.
     */
    private List<VinculoEstoqueModel> vinculos = new ArrayList<>();
    /**
     * Baselines set by preencherFormulario from the model, with null counted as zero. alterar
     * receives them next to the edited product, and salvar compares the starting price with the
     * new one before offering a grade price update.
     */
    private BigDecimal quantidadeInicial = BigDecimal.ZERO;
    private BigDecimal custoInicial = BigDecimal.ZERO;
    private BigDecimal precoInicial = BigDecimal.ZERO;

    @FXML
    private void initialize() {
        Texto.campoTextoMaiu(txProduto);
        Texto.campoTextoMaiu(txCaracteristica);
        Texto.campoTextoMaiu(txFabricante);
        Texto.campoTextoMaiu(txAplicacao);
        Texto.campoTextoMaiu(txLocalizacao);
        Texto.campoTextoMaiu(txUcom);
        // Input formats are installed before any value is written to these fields.
        Valor.campoPorcentagem(txMargem);
        for (TextField valor : List.of(txCusto, txPreco, txPrecoAtacado, txComissao, txIcmsAliq,
                txIcmsRedBc, txIcmsAliqSt, txIcmsRedBcSt, txIcmsMvaSt, txPisAliq, txCofinsAliq, txIpiAliq)) {
            Valor.campoValor(valor);
        }
        for (TextField quantidade : List.of(txQuantidade, txEstMin, txEstMax, txQuantAtacado)) {
            Valor.campoQuantidade(quantidade);
        }
        Valor.campoNumero(txValidade);
        // The lists must be loaded before novo, which reads the PIS and COFINS CST items for its
        // defaults. They must also be loaded before preencherFormulario, which selects combo items
        // by id.
        carregarListas();
        // The three listeners act only when a field loses focus, not on each keystroke. Leaving
        // cost or margin recomputes the price, and leaving price recomputes the margin.
        txCusto.focusedProperty().addListener((obs, antes, focado) -> {
            if (!focado) {
                calcularPreco();
            }
        });
        txMargem.focusedProperty().addListener((obs, antes, focado) -> {
            if (!focado) {
                calcularPreco();
            }
        });
        txPreco.focusedProperty().addListener((obs, antes, focado) -> {
            if (!focado) {
                calcularMargem();
            }
        });
        // Wholesale quantity and price stay disabled while the wholesale box is unchecked. Because
        // the property is bound, setDisable on these fields elsewhere would fail.
        txQuantAtacado.disableProperty().bind(ckAtacado.selectedProperty().not());
        txPrecoAtacado.disableProperty().bind(ckAtacado.selectedProperty().not());
        btSalvar.setOnAction(e -> salvar());
        btNovo.setOnAction(e -> novo());
        btInativar.setOnAction(e -> inativar());
        btCategoria.setOnAction(e -> abrirCategorias());
        btNcm.setOnAction(e -> abrirNcm());
        btInfNutricional.setOnAction(e -> abrirInformacaoNutricional());
        btVincularEstoque.setOnAction(e -> abrirVinculoEstoque());
        Valor.campoNumero(txTipoReceituario);
        Valor.campoNumero(txValidadeReceita);
        iniciarTabelaPreco();
        iniciarLotes();
        iniciarGrade();
        iniciarHistorico();
        btPersonalizar.setOnAction(e -> personalizar());
        // The sections are set up before aplicarPersonalizacao hides some of them.
        paineis.instalar(painelIdentificacao, painelPrecos, painelTabelaPreco, painelFiscal, painelLorlanex,
                painelLotes, painelGrade, painelHistorico);
        NavegacaoCadastroProduto.instalar(raizCadastroProduto, rolagem, btSalvar, () -> true);
        BotoesTemaInvertido.instalar(raizCadastroProduto);
        // Personalization is applied before novo, so the first empty form already has the saved
        // section visibility.
        aplicarPersonalizacao();
        // initialize always ends with an empty new-product form. Showing an existing product takes
        // a later carregarProduto call.
        novo();
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Executado depois de cada cadastro ou alteração gravados.
     */
    public void setAoSalvar(Runnable aoSalvar) {
        // A null argument restores the no-op, so callers never see a null runnable.
        this.aoSalvar = aoSalvar != null ? aoSalvar : () -> {
        };
    }

    public void carregarProduto(int idProduto) {
        try {
            ProdutoModel carregado = auxiliarService.retornaProduto(idProduto);
            // A missing product comes back as a model with a null id. In that case the current
            // form is left untouched.
            if (carregado.getIdProduto() == null) {
                Alerta.mostrarAlerta(janela(), "Produto #" + idProduto + " não encontrado.");
                return;
            }
            produto = carregado;
            // A product without a reference id has no links. The copy lets the stock-link window
            // replace the list later without touching the service's result.
            vinculos = new ArrayList<>(carregado.getIdReferencia() == null
                    ? List.of()
                    : vinculoService.pegarListaDeModels(carregado.getIdReferencia()));
            preencherFormulario(carregado);
            tabelasPreco.setAll(tabelaPrecoService.carregar(idProduto, carregado.getPreco()));
            lotes.setAll(loteService.listarPorProduto(idProduto));
            // idGrade is fetched first because loading the grade items needs it.
            idGrade = gradeService.idGradeAtualizacao(idProduto);
            itensGrade.setAll(gradeService.carregarGradeAtualizacao(idProduto, idGrade));
            // Without the product-details permission, the history tables keep their previous
            // contents (empty after novo).
            if (Permissao.isPermProdutoDetalhes()) {
                carregarHistorico(carregado);
            }
        } catch (Exception e) {
            // If a step fails after produto has been replaced, the later lists keep what they held
            // before.
            Alerta.mostrarAlerta(janela(), "Erro ao carregar o produto", e.getMessage());
        }
    }

    private void carregarListas() {
        cbOrigem.setItems(listas.getListaOrigem());
        cbCfop.setItems(listas.getListaCFOP());
        cbCstIcms.setItems(listas.getListaCstIcms());
        cbModIcms.setItems(listas.getListaModIcms());
        cbModIcmsSt.setItems(listas.getListaModIcmsST());
        cbCstPis.setItems(listas.getListaCstPis());
        cbCstCofins.setItems(listas.getListaCstCofins());
        cbCstIpi.setItems(listas.getListaCstIpi());
        cbCstIbsCbs.setItems(listas.getListaCstIbsCbs());
        cbTipoMed.setItems(listas.getListaTipoMed());
        cbClasseTerap.setItems(listas.getListaClasseTerap());
        // Only categories and suppliers sit inside try. If they fail, a message appears and the
        // lists set above stay loaded.
        try {
            cbCategoria.setItems(listas.getListaCategoria());
            cbFornecedor.setItems(listas.getListaFornecedor());
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), "Erro ao carregar categorias e fornecedores", e.getMessage());
        }
    }

    /**
     * Limpa o formulário para um novo cadastro.
     */
    private void novo() {
        ProdutoModel vazio = new ProdutoModel();
        // A new product is saved with these values unless the user changes them. They include
        // stock control on, category 1, unit "UN", ICMS CST "00", IPI "99" and CFOP "5102".
        vazio.setEstatistica(1);
        vazio.setValidade(30);
        vazio.setIdGrupo(GRUPO_CONTROLA_ESTOQUE);
        vazio.setIdCategoria(1);
        vazio.setTipoLorlanex(0);
        vazio.setClasseLorlanex(0);
        vazio.setTxServico(false);
        vazio.setUcom("UN");
        vazio.setCst("00");
        // Padrão de tributação da empresa (tela Padrão de tributação): alíquotas e a posição do
        // CST de PIS e COFINS na lista.
        vazio.setIcmsAliq(DadosPadraoTributo.getICMS());
        vazio.setPisAliq(DadosPadraoTributo.getPIS());
        vazio.setCofinsAliq(DadosPadraoTributo.getCOFINS());
        // The stored index picks an item from the loaded combo list. For example, index 2 with
        // three or more items uses the third item's code, while -1 or an index past the end gives
        // "01".
        vazio.setGrupoPis(codigoNaPosicao(cbCstPis.getItems(), DadosPadraoTributo.getIndexPIS(), CSTPis::getIdCST, "01"));
        vazio.setGrupoCofins(codigoNaPosicao(cbCstCofins.getItems(), DadosPadraoTributo.getIndexCofins(),
                CSTCofins::getIdCST, "01"));
        vazio.setGrupoIpi("99");
        vazio.setCfop("5102");
        // Replacing produto drops any earlier product id, so the next salvar inserts.
        produto = vazio;
        vinculos = new ArrayList<>();
        preencherFormulario(vazio);
        lotes.clear();
        itensGrade.clear();
        tbMovimentacao.getItems().clear();
        tbEntradas.getItems().clear();
        lbResumoHistorico.setText("");
        idGrade = 0;
        try {
            // A null id loads the tables available to a new product at price zero. On failure the
            // list is emptied, so no rows from the previous product are sent with the next save.
            tabelasPreco.setAll(tabelaPrecoService.carregar(null, BigDecimal.ZERO));
        } catch (Exception e) {
            tabelasPreco.clear();
            Alerta.mostrarAlerta(janela(), "Erro ao carregar as tabelas de preço", e.getMessage());
        }
        txCodigoBarra.requestFocus();
    }

    private void preencherFormulario(ProdutoModel p) {
        // A product counts as existing only when it has an id. This decides the header text, the
        // enabled buttons and the quantity lock below.
        boolean existente = p.getIdProduto() != null;
        lbIdProduto.setText(existente ? "#" + p.getIdProduto() : "Novo produto");
        lbCadastro.setText(existente && p.getDataHora() != null
                ? "Cadastrado em " + p.getDataHora().toLocalDate() + (p.getNomeFuncionario() != null
                        ? " por " + p.getNomeFuncionario() : "")
                : "");
        btInativar.setDisable(!existente);
        // The lot buttons stay disabled for a new product because abrirLote unboxes the product
        // id.
        btNovoLote.setDisable(!existente);
        btAlterarLote.setDisable(!existente);
        btInativarLote.setDisable(!existente);
        txCodigoBarra.setText(texto(p.getCodigoBarra()));
        txCodigoFabricante.setText(texto(p.getCodigoFabricante()));
        txProduto.setText(texto(p.getProduto()));
        txCaracteristica.setText(texto(p.getCaracteristicaProduto()));
        txFabricante.setText(texto(p.getFabricante()));
        txAplicacao.setText(texto(p.getAplicacao()));
        txLocalizacao.setText(texto(p.getLocalizacao()));
        txUcom.setText(texto(p.getUcom()));
        // Validity is an int shown as plain digits.
        txValidade.setText(String.valueOf(p.getValidade()));
        selecionar(cbCategoria, Categoria::getIdCategoria, p.getIdCategoria());
        selecionar(cbFornecedor, Fornecedor::getIdFornecedor, p.getIdFornecedor());

        txCusto.setText(Valor.formataValor(p.getCustoMedio()));
        txMargem.setText(Valor.formataPorcentagem(p.getMargem()));
        txPreco.setText(Valor.formataValor(p.getPreco()));
        txQuantidade.setText(Valor.formataQuantidade(p.getQuantidade()));
        txEstMin.setText(Valor.formataQuantidade(p.getEstMin()));
        txEstMax.setText(Valor.formataQuantidade(p.getEstMax()));
        txComissao.setText(Valor.formataValor(p.getComissao()));
        ckAtacado.setSelected(p.getAtacado() == 1);
        txQuantAtacado.setText(Valor.formataQuantidade(p.getQuantAtacado()));
        txPrecoAtacado.setText(Valor.formataValor(p.getPrecoAtacado()));
        // Any group other than GRUPO_CONTROLA_ESTOQUE is shown unchecked.
        ckControlaEstoque.setSelected(p.getIdGrupo() == GRUPO_CONTROLA_ESTOQUE);
        ckLote.setSelected(p.getLote() == 1);
        ckBalanca.setSelected(p.getBalanca() == 1);
        ckCozinha.setSelected(p.getCozinha() == 1);
        ckServico.setSelected(Boolean.TRUE.equals(p.isTxServico()));
        // O estoque de um produto existente só muda por ajuste, lote ou entrada.
        txQuantidade.setDisable(existente && p.getLote() == 1);

        txNcm.setText(texto(p.getNcm()));
        txCest.setText(texto(p.getCest()));
        // The CFOP combo holds strings, so its value is set directly. The other combos go through
        // selecionar, which leaves a combo empty when no item matches.
        cbCfop.setValue(p.getCfop());
        selecionar(cbOrigem, Origem::getIdOrigem, p.getOrigem());
        selecionar(cbCstIcms, CSTICMS::getIdCST, p.getCst());
        selecionar(cbModIcms, ModIcms::getIdModIcms, p.getIcmsModBc());
        selecionar(cbModIcmsSt, ModIcmsST::getIdModIcmsST, p.getIcmsModBcSt());
        txIcmsAliq.setText(Valor.formataValor(p.getIcmsAliq()));
        txIcmsRedBc.setText(Valor.formataValor(p.getIcmsRedBc()));
        txIcmsAliqSt.setText(Valor.formataValor(p.getIcmsAliqSt()));
        txIcmsRedBcSt.setText(Valor.formataValor(p.getIcmsRedBcSt()));
        txIcmsMvaSt.setText(Valor.formataValor(p.getIcmsMvaSt()));
        txCbenef.setText(texto(p.getCbenef()));
        selecionar(cbCstPis, CSTPis::getIdCST, p.getGrupoPis());
        txPisAliq.setText(Valor.formataValor(p.getPisAliq()));
        selecionar(cbCstCofins, CSTCofins::getIdCST, p.getGrupoCofins());
        txCofinsAliq.setText(Valor.formataValor(p.getCofinsAliq()));
        selecionar(cbCstIpi, CSTIpi::getIdCstIpi, p.getGrupoIpi());
        txIpiAliq.setText(Valor.formataValor(p.getIpiAliq()));
        // The IBS/CBS items are "code - description" strings, matched by their leading code.
        selecionar(cbCstIbsCbs, CadastroProdutoController::codigoCstIbsCbs, p.getCstIbsCbs());
        txCclassTribIbsCbs.setText(texto(p.getCclassTribIbsCbs()));

        selecionar(cbTipoMed, TipoMed::getIdTipoMed, p.getTipoLorlanex());
        selecionar(cbClasseTerap, ClasseTerap::getIdClasseTerap, p.getClasseLorlanex());
        txCodAnvisa.setText(texto(p.getCodAnvisa()));
        txTipoReceituario.setText(p.getTipoReceituarioLorlanex() == null ? "" : p.getTipoReceituarioLorlanex().toString());
        txValidadeReceita.setText(p.getValidadeReceitaLorlanexDias() == null ? ""
                : p.getValidadeReceitaLorlanexDias().toString());

        // Taken from the model, not the screen, so they hold the values as loaded even if a field
        // formats them differently.
        quantidadeInicial = valorOuZero(p.getQuantidade());
        custoInicial = valorOuZero(p.getCustoMedio());
        precoInicial = valorOuZero(p.getPreco());
    }

    /**
     * Passa o formulário para o produto em edição; o que não está na tela fica como estava.
     */
    private void preencherModelo(ProdutoModel p) {
        // The barcode is only trimmed, while the other texts go through retornoTexto. salvar calls
        // isEmpty on it, so it is never null here.
        p.setCodigoBarra(txCodigoBarra.getText().trim());
        p.setCodigoFabricante(ProdutoMapper.retornoTexto(txCodigoFabricante.getText()));
        p.setProduto(ProdutoMapper.retornoTexto(txProduto.getText()));
        p.setCaracteristicaProduto(ProdutoMapper.retornoTexto(txCaracteristica.getText()));
        p.setFabricante(ProdutoMapper.retornoTexto(txFabricante.getText()));
        p.setAplicacao(ProdutoMapper.retornoTexto(txAplicacao.getText()));
        p.setLocalizacao(ProdutoMapper.retornoTexto(txLocalizacao.getText()));
        p.setUcom(ProdutoMapper.retornoTexto(txUcom.getText()));
        // The validity text is parsed as a number and truncated to int.
        p.setValidade(ProdutoMapper.retornarValor(txValidade.getText()).intValue());
        // With no category chosen, the model keeps its earlier category. The supplier, by
        // contrast, becomes null.
        if (cbCategoria.getValue() != null) {
            p.setIdCategoria(cbCategoria.getValue().getIdCategoria());
        }
        p.setIdFornecedor(cbFornecedor.getValue() == null ? null : cbFornecedor.getValue().getIdFornecedor());
        // The employee id is taken from CadastroContext every time the form is copied to the
        // model.
        p.setIdFuncionario(CadastroContext.idFunc);

        p.setCustoMedio(ProdutoMapper.retornarValor(txCusto.getText()));
        p.setMargem(Valor.parsePorcentagem(txMargem.getText()));
        p.setPreco(ProdutoMapper.retornarValor(txPreco.getText()));
        p.setQuantidade(ProdutoMapper.retornarValor(txQuantidade.getText()));
        p.setEstMin(ProdutoMapper.retornarValor(txEstMin.getText()));
        p.setEstMax(ProdutoMapper.retornarValor(txEstMax.getText()));
        p.setComissao(ProdutoMapper.retornarValor(txComissao.getText()));
        p.setAtacado(ckAtacado.isSelected() ? 1 : 0);
        p.setQuantAtacado(ProdutoMapper.retornarValor(txQuantAtacado.getText()));
        p.setPrecoAtacado(ProdutoMapper.retornarValor(txPrecoAtacado.getText()));
        // On save the group becomes either GRUPO_CONTROLA_ESTOQUE or GRUPO_SEM_CONTROLE, whatever
        // other group the product was loaded with.
        p.setIdGrupo(ckControlaEstoque.isSelected() ? GRUPO_CONTROLA_ESTOQUE : GRUPO_SEM_CONTROLE);
        p.setLote(ckLote.isSelected() ? 1 : 0);
        p.setBalanca(ckBalanca.isSelected() ? 1 : 0);
        p.setCozinha(ckCozinha.isSelected() ? 1 : 0);
        p.setTxServico(ckServico.isSelected());

        p.setNcm(Valor.soNumeros(txNcm.getText()));
        p.setCest(Valor.soNumeros(txCest.getText()));
        p.setCfop(cbCfop.getValue());
        p.setOrigem(cbOrigem.getValue() == null ? 0 : cbOrigem.getValue().getIdOrigem());
        // With no selection, these CST and base-mode combos keep the model's current value.
        // Origin, medicine type and therapeutic class fall back to 0 instead, and IBS/CBS to null.
        p.setCst(cbCstIcms.getValue() == null ? p.getCst() : cbCstIcms.getValue().getIdCST());
        p.setIcmsModBc(cbModIcms.getValue() == null ? p.getIcmsModBc() : cbModIcms.getValue().getIdModIcms());
        p.setIcmsModBcSt(cbModIcmsSt.getValue() == null ? p.getIcmsModBcSt() : cbModIcmsSt.getValue().getIdModIcmsST());
        p.setIcmsAliq(ProdutoMapper.retornarValor(txIcmsAliq.getText()));
        p.setIcmsRedBc(ProdutoMapper.retornarValor(txIcmsRedBc.getText()));
        p.setIcmsAliqSt(ProdutoMapper.retornarValor(txIcmsAliqSt.getText()));
        p.setIcmsRedBcSt(ProdutoMapper.retornarValor(txIcmsRedBcSt.getText()));
        p.setIcmsMvaSt(ProdutoMapper.retornarValor(txIcmsMvaSt.getText()));
        p.setCbenef(txCbenef.getText().isBlank() ? null : ProdutoMapper.retornoTexto(txCbenef.getText()));
        p.setGrupoPis(cbCstPis.getValue() == null ? p.getGrupoPis() : cbCstPis.getValue().getIdCST());
        p.setPisAliq(ProdutoMapper.retornarValor(txPisAliq.getText()));
        p.setGrupoCofins(cbCstCofins.getValue() == null ? p.getGrupoCofins() : cbCstCofins.getValue().getIdCST());
        p.setCofinsAliq(ProdutoMapper.retornarValor(txCofinsAliq.getText()));
        p.setGrupoIpi(cbCstIpi.getValue() == null ? p.getGrupoIpi() : cbCstIpi.getValue().getIdCstIpi());
        p.setIpiAliq(ProdutoMapper.retornarValor(txIpiAliq.getText()));
        p.setCstIbsCbs(cbCstIbsCbs.getValue() == null ? null : codigoCstIbsCbs(cbCstIbsCbs.getValue()));
        p.setCclassTribIbsCbs(txCclassTribIbsCbs.getText().isBlank() ? null : txCclassTribIbsCbs.getText().trim());

        p.setTipoLorlanex(cbTipoMed.getValue() == null ? 0 : cbTipoMed.getValue().getIdTipoMed());
        p.setClasseLorlanex(cbClasseTerap.getValue() == null ? 0 : cbClasseTerap.getValue().getIdClasseTerap());
        p.setCodAnvisa(txCodAnvisa.getText().isBlank() ? null : txCodAnvisa.getText().trim());
        // Tipo e validade do receituário informados na tela confirmam a regra do produto.
        p.setTipoReceituarioLorlanex(inteiro(txTipoReceituario.getText()));
        p.setValidadeReceitaLorlanexDias(inteiro(txValidadeReceita.getText()));
        // Every copy through this method clears the pending-review flag, whatever the two fields
        // hold.
        p.setRevisaoRegraLorlanexPendente(false);
    }

    private void salvar() {
        // The description is the only field checked here. Other rules are left to the services
        // called below.
        if (txProduto.getText().isBlank()) {
            Alerta.mostrarAlerta(janela(), "Informe a descrição do produto.");
            txProduto.requestFocus();
            return;
        }
        // produto is changed in place before validation, so after a failed save the model already
        // holds the typed values.
        preencherModelo(produto);
        // The price as loaded, compared with the new price to decide whether to offer a grade
        // price update.
        BigDecimal precoAnterior = precoInicial;
        try {
            // Order: cost is checked against price, then the default price table takes the form
            // price, then the draft tables are checked. An exception at any step skips every
            // write.
            service.validandoCustoXPreco(produto);
            atualizarTabelaPadrao();
            tabelaPrecoService.validarRascunho(tabelasPreco);
            boolean salvo;
            if (produto.getIdProduto() == null) {
                // Only for new products with a barcode. A false result from naoCadastroDuplicado
                // means the code is taken, and the method returns here whether or not the user
                // reactivates.
                if (!produto.getCodigoBarra().isEmpty() && !auxiliarService.naoCadastroDuplicado(produto)) {
                    // Só um cadastro inativo usa o código: oferece reativá-lo em vez de duplicar.
                    if (Alerta.confirmar(janela(), "Existe um cadastro inativo com o código de barras "
                            + produto.getCodigoBarra() + ". Reativar esse cadastro?")) {
                        auxiliarService.habilitarProduto(produto.getCodigoBarra());
                        aoSalvar.run();
                        Alerta.mostrarInfo(janela(), "Cadastro reativado.");
                    }
                    return;
                }
                // List.copyOf gives the service a snapshot, so later edits in the table do not
                // change what it received.
                salvo = service.cadastrar(produto, stage, List.copyOf(tabelasPreco), vinculos);
            } else {
                salvo = service.alterar(produto, quantidadeInicial, custoInicial, precoInicial, vinculos);
                // Price tables are written after alterar whatever salvo is. An exception from
                // alterar skips them.
                tabelaPrecoService.salvar(produto.getIdProduto(), List.copyOf(tabelasPreco));
                // Grade prices change only when the service says the price change applies and the
                // user confirms.
                if (gradeService.deveAtualizarPrecoDaGrade(itensGrade, precoAnterior, produto.getPreco())
                        && Alerta.confirmar(janela(), "Aplicar o novo preço a todos os itens da grade?")) {
                    gradeService.atualizarPrecoGrade(List.copyOf(itensGrade), produto.getPreco());
                }
            }
            if (salvo) {
                Alerta.mostrarInfo(janela(), "Produto #" + produto.getIdProduto() + " salvo.");
                aoSalvar.run();
                // Reloading refreshes the baselines, lots and grade from storage, so the next
                // alterar compares against what was just saved.
                carregarProduto(produto.getIdProduto());
            }
        } catch (Exception e) {
            // The service builds the error text from the exception and the barcode.
            Alerta.mostrarAlerta(janela(), "Erro ao salvar o produto",
                    service.mensagemErroCadastro(e, produto.getCodigoBarra()));
        }
    }

    private void inativar() {
        // Does nothing for an unsaved product or when the user declines.
        if (produto.getIdProduto() == null
                || !Alerta.confirmar(janela(), "Inativar o produto #" + produto.getIdProduto() + "?")) {
            return;
        }
        try {
            service.inativar(produto.getIdProduto());
            aoSalvar.run();
            // After inactivation the form resets to a new product.
            novo();
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), "Erro ao inativar o produto", e.getMessage());
        }
    }

    /**
     * Preço a partir do custo e da margem, pelo método de margem configurado.
     */
    private void calcularPreco() {
        BigDecimal custo = ProdutoMapper.retornarValor(txCusto.getText());
        BigDecimal margem = Valor.parsePorcentagem(txMargem.getText());
        // The price is rewritten only when both cost and margin are positive. Otherwise the typed
        // price stays.
        if (custo.signum() > 0 && margem.signum() > 0) {
            txPreco.setText(Valor.formataValor(FuncaoMargem.precoProdutoAtravesMargem(margem, custo)));
        }
    }

    /**
     * Unlike calcularPreco, this always rewrites the margin, even for zero cost or price, with
     * whatever FuncaoMargem returns.
     */
    private void calcularMargem() {
        txMargem.setText(Valor.formataPorcentagem(FuncaoMargem.margemProdutoAtravesPrecoCusto(
                ProdutoMapper.retornarValor(txPreco.getText()), ProdutoMapper.retornarValor(txCusto.getText()))));
    }

    private void abrirCategorias() {
        try {
            new JanelaAuxiliar(stage).showComEscalaDaOrigem("Categorias de produto", FXML_CATEGORIA);
            // The current choice is kept across the reload by its id. With no choice, category 1
            // is selected.
            Categoria atual = cbCategoria.getValue();
            cbCategoria.setItems(listas.getListaCategoria());
            selecionar(cbCategoria, Categoria::getIdCategoria, atual == null ? 1 : atual.getIdCategoria());
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), e.getMessage());
        }
    }

    private void abrirNcm() {
        try {
            // The NCM window writes the chosen code straight into txNcm.
            new JanelaAuxiliar(stage).showComEscalaDaOrigem("NCM", FXML_NCM,
                    (NcmController c) -> c.setAoSelecionar(txNcm::setText));
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), e.getMessage());
        }
    }

    private void abrirInformacaoNutricional() {
        try {
            // The nutrition window writes through produto's setter, so the change is stored only
            // with the next salvar.
            new JanelaAuxiliar(stage).showComEscalaDaOrigem("Informação nutricional", FXML_INF_NUTRICIONAL,
                    (InformacaoNutricionalController c) -> c.carregar(
                            produto.getInformacaoNutricionalDetalhada(),
                            produto::setInformacaoNutricionalDetalhada));
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), e.getMessage());
        }
    }

    private void abrirVinculoEstoque() {
        try {
            // The returned list replaces vinculos as a new copy. It is stored only with the next
            // save.
            new JanelaAuxiliar(stage).showComEscalaDaOrigem("Vincular estoque", FXML_VINCULAR_ESTOQUE,
                    (VincularEstoqueController c) -> c.carregarResumoCadastroProduto(vinculos,
                            lista -> vinculos = new ArrayList<>(lista)));
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), e.getMessage());
        }
    }

    // ===== TABELAS DE PREÇO =====

    private void iniciarTabelaPreco() {
        tbTabelaPreco.setItems(tabelasPreco);
        tbTabelaPreco.setEditable(true);
        colTabelaNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
        colTabelaPreco.setCellValueFactory(new PropertyValueFactory<>("preco"));
        colTabelaPreco.setCellFactory(TextFieldTableCell.forTableColumn());
        // The edited text is parsed and reformatted. Editing the default table also rewrites the
        // form price and recomputes the margin, keeping the two in step.
        colTabelaPreco.setOnEditCommit(e -> {
            TabelaPrecoItem item = e.getRowValue();
            item.setPreco(Valor.formataValor(ProdutoMapper.retornarValor(e.getNewValue())));
            // A tabela padrão é o preço de venda do formulário.
            if (item.isPadrao()) {
                txPreco.setText(item.getPreco());
                calcularMargem();
            }
            tbTabelaPreco.refresh();
        });
        btNovaTabelaPreco.setOnAction(e -> {
            // A cancelled or blank name adds nothing. A new table starts at the current form
            // price, and its name is trimmed and put in upper case.
            String nome = Alerta.pedirTexto(janela(), "Tabela de preço", null, "Nome da nova tabela:", "");
            if (nome != null && !nome.isBlank()) {
                tabelasPreco.add(tabelaPrecoService.novoItem(nome.trim().toUpperCase(),
                        ProdutoMapper.retornarValor(txPreco.getText())));
            }
        });
    }

    /**
     * Runs after preencherModelo, so every default table takes the model's price before the tables
     * are validated or saved.
     */
    private void atualizarTabelaPadrao() {
        for (TabelaPrecoItem item : tabelasPreco) {
            if (item.isPadrao()) {
                item.setPreco(Valor.formataValor(produto.getPreco()));
            }
        }
        tbTabelaPreco.refresh();
    }

    // ===== LOTES =====

    private void iniciarLotes() {
        tbLotes.setItems(lotes);
        // Cell values are built on demand from each lot. A null validity shows as empty.
        colLote.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(c.getValue().getLote()));
        colLoteQuantidade.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(
                Valor.formataQuantidade(c.getValue().getQuantidadeAtual())));
        colLoteValidade.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(
                c.getValue().getValidade() == null ? "" : norvotor.ui.util.FormatGeral.formatoData(c.getValue().getValidade())));
        btNovoLote.setOnAction(e -> abrirLote(null));
        btAlterarLote.setOnAction(e -> {
            LoteQuantidadeEntrada lote = tbLotes.getSelectionModel().getSelectedItem();
            if (lote != null) {
                abrirLote(lote);
            }
        });
        btInativarLote.setOnAction(e -> inativarLote());
    }

    /**
     * Novo lote com lote nulo; senão altera o lote dado. Gravado, a tela relê o produto.
     */
    private void abrirLote(LoteQuantidadeEntrada lote) {
        // Unboxing needs a saved product. preencherFormulario keeps the lot buttons disabled when
        // there is none.
        int idProduto = produto.getIdProduto();
        try {
            new JanelaAuxiliar(stage).showComEscalaDaOrigem("Lote do produto", FXML_LOTE,
                    (LoteValidadeController c) -> {
                        if (lote == null) {
                            // Either way, a saved lot reloads the whole product, which refreshes
                            // the lot list and the quantity.
                            c.setNovoLote(idProduto, salvo -> carregarProduto(idProduto));
                        } else {
                            c.setAlterarLote(lote, salvo -> carregarProduto(idProduto));
                        }
                    });
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), e.getMessage());
        }
    }

    private void inativarLote() {
        LoteQuantidadeEntrada lote = tbLotes.getSelectionModel().getSelectedItem();
        if (lote == null) {
            return;
        }
        // Cancelling does nothing. A blank motive is refused with a message.
        TextInputDialog dialogo = DialogosLoteProduto.inativacao(janela(), lote.getLote());
        dialogo.showAndWait().ifPresent(motivo -> {
            if (motivo.isBlank()) {
                Alerta.mostrarAlerta(janela(), "Informe o motivo da inativação.");
                return;
            }
            try {
                // The employee id is copied into ObdeViaContext just before the lot service call.
                ObdeViaContext.idFunc = CadastroContext.idFunc;
                loteService.inativar(lote, motivo.trim());
                carregarProduto(produto.getIdProduto());
            } catch (Exception e) {
                Alerta.mostrarAlerta(janela(), "Erro ao inativar o lote", e.getMessage());
            }
        });
    }

    // ===== GRADE =====

    private void iniciarGrade() {
        tbGrade.setItems(itensGrade);
        colGradeCodigo.setCellValueFactory(new PropertyValueFactory<>("codigoBarra"));
        colGradeProduto.setCellValueFactory(new PropertyValueFactory<>("produto"));
        colGradeCaracteristica.setCellValueFactory(new PropertyValueFactory<>("caracteristica"));
        colGradeQuantidade.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        colGradePreco.setCellValueFactory(new PropertyValueFactory<>("preco"));
        for (ListView<GradeAtributoOpcao> lista : List.of(lvVariaveis1, lvVariaveis2, lvVariaveis3)) {
            // The check boxes bind to each option's selected property. gerarGrade passes the
            // options, with their state, to the grade service.
            lista.setCellFactory(CheckBoxListCell.forListView(GradeAtributoOpcao::selecionadoProperty));
        }
        // Choosing an attribute replaces the matching list with that attribute's options, so
        // earlier checks in that list are lost.
        cbAtributo1.valueProperty().addListener((obs, antes, atual) -> carregarVariaveis(atual, lvVariaveis1));
        cbAtributo2.valueProperty().addListener((obs, antes, atual) -> carregarVariaveis(atual, lvVariaveis2));
        cbAtributo3.valueProperty().addListener((obs, antes, atual) -> carregarVariaveis(atual, lvVariaveis3));
        carregarAtributos();
        tbGrade.setOnMouseClicked(e -> {
            int linha = tbGrade.getSelectionModel().getSelectedIndex();
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2 && linha >= 0) {
                // The index is read at click time. The detail window gets the item, its index and
                // the whole list, and refreshes the table through the callback.
                abrirItemGrade(c -> c.carregar(itensGrade.get(linha), linha, itensGrade, tbGrade::refresh));
            }
        });
        btAtributosGrade.setOnAction(e -> {
            try {
                new JanelaAuxiliar(stage).showComEscalaDaOrigem("Atributos da grade", FXML_ATRIBUTO_GRADE,
                        (AtributoGradeController c) -> c.setAoFechar(this::carregarAtributos));
            } catch (Exception ex) {
                Alerta.mostrarAlerta(janela(), ex.getMessage());
            }
        });
        btGerarGrade.setOnAction(e -> gerarGrade());
        btAdicionarGrade.setOnAction(e -> adicionarItemGrade());
        btRemoverGrade.setOnAction(e -> {
            GradeProdutoItem item = tbGrade.getSelectionModel().getSelectedItem();
            if (item != null) {
                itensGrade.remove(item);
            }
        });
        btSalvarGrade.setOnAction(e -> salvarGrade());
        btPrecoGrade.setOnAction(e -> alterarPrecoGrade());
    }

    private void carregarAtributos() {
        try {
            List<String> atributos = gradeService.listarAtributos();
            for (ComboBox<String> combo : List.of(cbAtributo1, cbAtributo2, cbAtributo3)) {
                String atual = combo.getValue();
                combo.getItems().setAll(atributos);
                // A combo keeps its choice only if the attribute still exists. Clearing it fires
                // the listener above, which reloads that options list.
                combo.setValue(atributos.contains(atual) ? atual : null);
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), "Erro ao carregar os atributos da grade", e.getMessage());
        }
    }

    private void carregarVariaveis(String atributo, ListView<GradeAtributoOpcao> lista) {
        try {
            lista.getItems().setAll(gradeService.listarVariaveis(atributo));
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), e.getMessage());
        }
    }

    /**
     * Gera um item por combinação das variáveis marcadas, a partir dos dados do formulário.
     */
    private void gerarGrade() {
        if (txProduto.getText().isBlank()) {
            Alerta.mostrarAlerta(janela(), "Informe a descrição do produto antes de gerar a grade.");
            return;
        }
        // Generated items are appended to the existing ones. An empty result is reported as no
        // options marked.
        List<GradeProdutoItem> gerados = gradeService.gerarProdutos(baseGrade(),
                lvVariaveis1.getItems(), lvVariaveis2.getItems(), lvVariaveis3.getItems());
        if (gerados.isEmpty()) {
            Alerta.mostrarAlerta(janela(), "Marque as variáveis da grade.");
            return;
        }
        itensGrade.addAll(gerados);
    }

    private CadastroProdutoGradeService.GradeProdutoBase baseGrade() {
        // Built from the current form fields, saved or not. It is the base of every generated or
        // newly added grade item.
        return new CadastroProdutoGradeService.GradeProdutoBase(
                ProdutoMapper.retornoTexto(txProduto.getText()),
                ProdutoMapper.retornoTexto(txCaracteristica.getText()),
                ProdutoMapper.retornarValor(txQuantidade.getText()),
                ProdutoMapper.retornarValor(txCusto.getText()),
                ProdutoMapper.retornarValor(txPreco.getText()),
                ProdutoMapper.retornoTexto(txFabricante.getText()),
                ProdutoMapper.retornoTexto(txAplicacao.getText()),
                ProdutoMapper.retornoTexto(txLocalizacao.getText()),
                ProdutoMapper.retornoTexto(txCodigoFabricante.getText()),
                ProdutoMapper.retornoTexto(txUcom.getText()));
    }

    private void abrirItemGrade(java.util.function.Consumer<ProdutoGradeDetalheController> init) {
        try {
            new JanelaAuxiliar(stage).showComEscalaDaOrigem("Item da grade", FXML_GRADE_DETALHE, init);
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), e.getMessage());
        }
    }

    /**
     * Pergunta se o item é um produto novo ou um cadastro já existente.
     */
    private void adicionarItemGrade() {
        try {
            ProdutoGradeOpcaoController opcao = new JanelaAuxiliar(stage)
                    .showComEscalaDaOrigem("Adicionar à grade", FXML_GRADE_OPCAO);
            // Returns when the option window closes without a choice.
            if (opcao == null || opcao.getOpcao() == null) {
                return;
            }
            if (opcao.getOpcao() == ProdutoGradeOpcaoController.Opcao.NOVO) {
                // The last argument lets the detail window start another fresh item, so several
                // can be added in a row.
                abrirItemGrade(c -> c.carregarParaAdicionar(novoItemGrade(), itensGrade, itensGrade::add,
                        this::novoItemGrade));
            } else {
                adicionarCadastroExistente();
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), e.getMessage());
        }
    }

    private GradeProdutoItem novoItemGrade() {
        CadastroProdutoGradeService.GradeProdutoBase base = baseGrade();
        GradeProdutoItem item = new GradeProdutoItem();
        item.setProduto(base.produto());
        item.setCaracteristica(base.caracteristica());
        // A new item starts with quantity "0" and takes cost and price as plain strings. For
        // example, a form cost of 12.50 becomes "12.50".
        item.setQuantidade("0");
        item.setCusto(base.custo().toPlainString());
        item.setPreco(base.preco().toPlainString());
        item.setFabricante(base.fabricante());
        item.setAplicacao(base.aplicacao());
        item.setLocalizacao(base.localizacao());
        item.setCodigoProduto(base.codigoProduto());
        item.setUnidadeComercial(base.unidadeComercial());
        return item;
    }

    private void adicionarCadastroExistente() {
        CadastroExistenteGradeDialogo dialogo = new CadastroExistenteGradeDialogo(janela(), itensGrade);
        // A one-element array lets the anonymous search callback set the item that the add button
        // reads.
        GradeProdutoItem[] selecionado = new GradeProdutoItem[1];
        PesquisaService pesquisa = new PesquisaService(stage) {
            @Override
            public void execultarAposPesquisaDinamicofinal(ItemPesquisado item) {
                GradeProdutoItem escolhido = new GradeProdutoItem();
                escolhido.setIdProduto(item.getIdProduto());
                escolhido.setCodigoBarra(item.getCodBarras());
                escolhido.setProduto(item.getProduto());
                escolhido.setCaracteristica(item.getCaracteristica());
                escolhido.setQuantidade(item.getEstoque());
                escolhido.setPreco(Valor.formataValor(item.getPreco()));
                selecionado[0] = escolhido;
                dialogo.produto.setText(texto(item.getProduto()));
                dialogo.caracteristica.setText(texto(item.getCaracteristica()));
            }

            @Override
            public void codBalanca() {
            }
        };
        dialogo.configurarPesquisa(() -> pesquisa.setTextoPesq(dialogo.pesquisa.getText()),
                pesquisa::abrirPesquisaAvancada);
        dialogo.adicionar.setOnAction(e -> {
            try {
                // The chosen item is added only after validation. Then the choice and the shown
                // fields are cleared for the next search.
                gradeService.validarAddGrade(itensGrade, selecionado[0], idGrade);
                itensGrade.add(selecionado[0]);
                selecionado[0] = null;
                dialogo.produto.clear();
                dialogo.caracteristica.clear();
            } catch (Exception ex) {
                Alerta.mostrarAlerta(janela(), ex.getMessage());
            }
        });
        dialogo.dialogo.showAndWait();
    }

    /**
     * Produto novo: cadastra todos os itens da grade com os dados do formulário. Produto já
     * cadastrado: grava a grade dele, cadastrando os itens novos.
     */
    private void salvarGrade() {
        // The form is copied to produto before either path.
        preencherModelo(produto);
        try {
            if (produto.getIdProduto() == null) {
                // For a new product, the default price table takes the form price, every item is
                // registered and the form resets. For an existing one, the grade is saved under
                // idGrade and the product reloaded.
                atualizarTabelaPadrao();
                gradeService.cadastrarGrade(produto, List.copyOf(itensGrade), List.copyOf(tabelasPreco), vinculos);
                Alerta.mostrarInfo(janela(), "Grade cadastrada com " + itensGrade.size() + " itens.");
                aoSalvar.run();
                novo();
            } else {
                gradeService.salvarGradeAtualizada(idGrade, List.copyOf(itensGrade), produto);
                Alerta.mostrarInfo(janela(), "Grade salva.");
                aoSalvar.run();
                carregarProduto(produto.getIdProduto());
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), "Erro ao salvar a grade", e.getMessage());
        }
    }

    private void alterarPrecoGrade() {
        if (itensGrade.isEmpty()) {
            return;
        }
        try {
            new JanelaAuxiliar(stage).showComEscalaDaOrigem("Preço da grade", FXML_PRECO_GRADE,
                    (AlterarPrecoGradeController c) -> c.carregar(gradeService.maiorCusto(itensGrade), novoPreco -> {
                        gradeService.atualizarPrecoGrade(List.copyOf(itensGrade), novoPreco);
                        tbGrade.refresh();
                    }));
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), e.getMessage());
        }
    }

    // ===== HISTÓRICO =====

    private void iniciarHistorico() {
        // Columns are built in code by property name. Each name must match a getter on
        // MovimentoProduto or NotaFornecedor, or that column's cells stay empty.
        tbMovimentacao.getColumns().setAll(List.of(
                coluna("Data", "data"), coluna("Movimento", "tipo"), coluna("Documento", "documento"),
                coluna("Funcionário", "funcionario"), coluna("Quantidade", "quantidadeMovimentoFormatada"),
                coluna("Custo", "custoUnitarioMovimentoFormatado"), coluna("Preço", "precoUnitarioMovimentoFormatado")));
        tbEntradas.getColumns().setAll(List.of(
                coluna("Data", "datahora"), coluna("Fornecedor", "fantasia"), coluna("Nota fiscal", "notaFiscal"),
                coluna("Quantidade", "quantidade"), coluna("Custo unitário", "custoUni"),
                coluna("Funcionário", "nomeFuncionario")));
    }

    private static <S> TableColumn<S, Object> coluna(String titulo, String propriedade) {
        TableColumn<S, Object> coluna = new TableColumn<>(titulo);
        coluna.setCellValueFactory(new PropertyValueFactory<>(propriedade));
        return coluna;
    }

    /**
     * Movimentações, entradas por nota e o resumo da última compra do produto.
     */
    private void carregarHistorico(ProdutoModel p) throws Exception {
        // Four empty lists filled by the detail service. try-with-resources closes the service
        // before the tables are bound to the lists.
        DetalhesProdutoDto detalhe = new DetalhesProdutoDto(FXCollections.observableArrayList(),
                FXCollections.observableArrayList(), FXCollections.observableArrayList(),
                FXCollections.observableArrayList());
        try (CadastroProdutoDetalheService detalheService = new CadastroProdutoDetalheService(detalhe,
                p.getIdProduto(), valorOuZero(p.getPreco()), valorOuZero(p.getQuantidade()))) {
            detalheService.carregarDetalhesProduto();
            // Only the first 50 entries, from offset 0, are loaded.
            detalheService.carregarPaginaEntradas(0, 50);
            detalheService.carregarResumoUltimaCompra();
        }
        tbMovimentacao.setItems(detalhe.getMovimentacoes());
        tbEntradas.setItems(detalhe.getNotasFornecedor());
        lbResumoHistorico.setText("Custo da última compra: " + Valor.formataValor(detalhe.getCustoUltComp())
                + "   Margem: " + Valor.formataPorcentagem(detalhe.getMargem()));
    }

    // ===== PERSONALIZAÇÃO =====

    /**
     * Painéis ocultos pela personalização gravada; "limites_estoque" oculta estoque mínimo e
     * máximo.
     */
    private void aplicarPersonalizacao() {
        try {
            PersonalizacaoCadastroProduto personalizacao = personalizacaoService.carregar();
            for (VBox painel : paineisPersonalizaveis()) {
                // Each panel's FXML id is the key looked up in the saved personalization.
                exibir(painel, !personalizacao.painelOculto(painel.getId()));
            }
            // O histórico só aparece para quem tem a permissão de detalhes do produto.
            exibir(painelHistorico, painelHistorico.isVisible() && Permissao.isPermProdutoDetalhes());
            // The stock limits field is shown or hidden on its own, independent of the panels.
            exibir(campoLimitesEstoque, !personalizacao.campoOculto("limites_estoque"));
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), "Erro ao carregar a personalização do cadastro", e.getMessage());
        }
    }

    private void personalizar() {
        try {
            PersonalizacaoCadastroProduto personalizacao = personalizacaoService.carregar();
            // The panels go into personalization mode while the dialog is open and leave it after
            // both OK and cancel.
            paineis.iniciarPersonalizacao();
            javafx.scene.control.Dialog<javafx.scene.control.ButtonType> dialogo = new javafx.scene.control.Dialog<>();
            dialogo.initOwner(janela());
            dialogo.setTitle("Personalizar cadastro de produto");
            VBox opcoes = new VBox(8);
            List<CheckBox> marcas = new ArrayList<>();
            for (VBox painel : paineisPersonalizaveis()) {
                CheckBox marca = new CheckBox(tituloPainel(painel));
                marca.setUserData(painel.getId());
                marca.setSelected(!personalizacao.painelOculto(painel.getId()));
                marcas.add(marca);
                opcoes.getChildren().add(marca);
            }
            CheckBox limites = new CheckBox("Estoque mínimo e máximo");
            limites.setSelected(!personalizacao.campoOculto("limites_estoque"));
            opcoes.getChildren().add(limites);
            dialogo.getDialogPane().setContent(opcoes);
            dialogo.getDialogPane().getButtonTypes().addAll(javafx.scene.control.ButtonType.OK,
                    javafx.scene.control.ButtonType.CANCEL);
            // Closing the dialog any way other than OK counts as cancel, and nothing is saved.
            boolean confirmado = dialogo.showAndWait().orElse(null) == javafx.scene.control.ButtonType.OK;
            paineis.encerrarPersonalizacao();
            if (!confirmado) {
                return;
            }
            for (CheckBox marca : marcas) {
                // A checked box means shown, so the hidden flag stored is its inverse.
                personalizacao.definirPainelOculto((String) marca.getUserData(), !marca.isSelected());
            }
            personalizacao.definirCampoOculto("limites_estoque", !limites.isSelected());
            personalizacaoService.salvar(personalizacao);
            // Applied again at once, so the form matches the saved setting.
            aplicarPersonalizacao();
        } catch (Exception e) {
            Alerta.mostrarAlerta(janela(), "Erro ao salvar a personalização", e.getMessage());
        }
    }

    private List<VBox> paineisPersonalizaveis() {
        return List.of(painelTabelaPreco, painelFiscal, painelLorlanex, painelLotes, painelGrade, painelHistorico);
    }

    /**
     * Título do cabeçalho do painel: o botão que PaineisRecolhiveisCadastro pôs no lugar do rótulo.
     */
    private static String tituloPainel(VBox painel) {
        // Reads the title from the first child of the panel's header box. If the panel is built
        // differently, the FXML id is returned instead.
        if (painel.getChildren().getFirst() instanceof javafx.scene.layout.HBox cabecalho
                && cabecalho.getChildren().getFirst() instanceof javafx.scene.control.Labeled titulo) {
            return titulo.getText();
        }
        return painel.getId();
    }

    private static void exibir(javafx.scene.Node node, boolean visivel) {
        node.setVisible(visivel);
        // The node is also unmanaged, so a hidden node takes no layout space.
        node.setManaged(visivel);
    }

    private static <T> void selecionar(ComboBox<T> combo, Function<T, ?> id, Object valor) {
        // Selects the first item whose id equals valor through Objects.equals, so an Integer id
        // never matches a String value. When no item matches, the combo is cleared.
        combo.setValue(combo.getItems().stream()
                .filter(item -> Objects.equals(id.apply(item), valor))
                .findFirst()
                .orElse(null));
    }

    private static <T> String codigoNaPosicao(List<T> itens, int indice, Function<T, String> codigo, String padrao) {
        // An index that is negative or not below the list size gives padrao.
        return indice >= 0 && indice < itens.size() ? codigo.apply(itens.get(indice)) : padrao;
    }

    /** Código de três dígitos do item da lista de CST IBS/CBS, antes de " - ". */
    private static String codigoCstIbsCbs(String item) {
        // A string without " - " is returned whole.
        return item.split(" - ")[0];
    }

    private static Integer inteiro(String valor) {
        String numeros = Valor.soNumeros(valor);
        // A null or empty result from soNumeros gives null. Otherwise the digits are parsed as
        // Integer, which throws when they exceed the int range.
        return numeros == null || numeros.isEmpty() ? null : Integer.valueOf(numeros);
    }

    private static String texto(String valor) {
        return valor == null ? "" : valor;
    }

    private static BigDecimal valorOuZero(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    private Window janela() {
        // Uses the stage given by setStage if there is one, then the window of the root's scene,
        // then null. Alerts raised during initialize may come before either exists.
        return stage != null ? stage : raizCadastroProduto.getScene() == null ? null
                : raizCadastroProduto.getScene().getWindow();
    }
}
