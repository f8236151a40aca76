package main.controller;

import core.carrinho.model.CarrinhoStore;
import java.util.logging.Logger;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import main.administrativo.TelaPrincipalAdministrativoMenu;
import main.ajuda.TelaPrincipalAjudaMenu;
import main.ajuste.TelaPrincipalAjusteMenu;
import main.cadastro.TelaPrincipalCadastroMenu;
import main.financeiro.TelaPrincipalFinanceiroMenu;
import main.welvivio.TelaPrincipalWelvivioMenu;
import main.operacional.TelaPrincipalOperacionalMenu;
import main.pdv.TelaPrincipalPdvMenu;
import main.performance.LoginPerformance;
import main.relatorio.ConsultasRelatorioLocal;
import main.relatorio.TelaPrincipalRelatorioMenu;
import main.service.JanelaAuxiliarPrincipal;
import main.service.TelaPrincipalService;

import pdv.FuncaoPDV;
import pdv.painel.controller.PainelLadoProdutoController;
import pdv.painel.controller.PainelLadoVendaProdutoController;

public class TelaPrincipalController {

    private static final Logger LOGGER = Logger.getLogger(TelaPrincipalController.class.getName());

    /**
     * Prefix for log lines about button-width diagnostics, so those entries can be filtered
     * together.
     */
    private static final String LOG_LARGURA_BOTOES = "[TELA-PRINCIPAL-LARGURA-BOTOES]";

    /**
     * Package-private so other code in this package shares the same minimum window size.
     */
    static final double LARGURA_MINIMA_JANELA = 1024;
    static final double ALTURA_MINIMA_JANELA = 720;
    private static final double LARGURA_MENU_LATERAL = 48;
    private static final double LARGURA_BASE_MINIMA_PAINEL_DIREITO = 790;
    private static final double LARGURA_BASE_MINIMA_PAINEL_ESQUERDO = 600;
    private static final double LARGURA_MINIMA_PAINEL_ESQUERDO_DUAS_ACOES = 435;
    private static final double TAMANHO_BASE_BOTAO_LATERAL = 30;
    private static final double TAMANHO_BASE_ICONE_LATERAL = 22;
    private static final double ALTURA_BASE_SEPARADOR_LATERAL = 28;
    private static final double ESPACAMENTO_BASE_MENU_LATERAL = 10;
    /**
     * Caps the main screen's scale factor. It is package-private so the same limit can be read
     * elsewhere in the package.
     */
    static final double ESCALA_MAXIMA_TELA_PRINCIPAL_FULL_HD = 1.25;

    @FXML
    private Button bAberturacx, bSangria, bFecharCaixa, bFecharCaixaSuper;
    @FXML
    private Button bCadProduto, bEstoque, bReceberPedido;
    @FXML
    private Button bClienteA;
    @FXML
    private Button bEstoque3, bEstoque4;
    @FXML
    private Button bOS, bOSAltera;
    @FXML
    private Button bNf;
    @FXML
    private Button btLogoff;
    @FXML
    private MenuItem imAberturaDeCaixa, imRetiradaDeCaixa, imFechamentoDeCaixa, imFechamentoSuper;
    @FXML
    private MenuItem imEstornoProdutoVendido;
    @FXML
    private MenuItem imBaixarProdutoDef;
    @FXML
    private MenuItem imCentralEntregas;
    @FXML
    private MenuItem imReceberPagamento;
    @FXML
    private MenuItem imImpEtique;
    @FXML
    private MenuItem imCargaBalanca;
    @FXML
    private MenuItem imLogoff;
    @FXML
    private MenuItem imnAlterarProdutoTabela;
    @FXML
    private Menu menuProduto;
    @FXML
    private MenuItem imNovoProduto, imAlterarProdutos, imProdutosInativos, imNovoProdutoViaXML;
    @FXML
    private MenuItem imimVincularEStoquePr,imUnirCadastroPro;
    @FXML
    private MenuItem imEstoque;
    @FXML
    private MenuItem imEstornoObdeVia;
    @FXML
    private Menu menuClientes;
    @FXML
    private Menu imPessoaFisica, imPessoaJuridica;
    @FXML
    private MenuItem imCadastrarPF, imAlterarPF, imCadastrarPJ, imAlterarPJ;
    @FXML
    private Menu mFornecedor;
    @FXML
    private MenuItem imCadastrarFOR, imAtualizarFOR;
    @FXML
    private MenuItem imPromocao;
    @FXML
    private Menu menuOS;
    @FXML
    private MenuItem imNovoOS, imLocalizarOS;
    @FXML
    private MenuItem imVeiculo;
    @FXML
    private Menu menuLORLANEX;
    @FXML
    private MenuItem IMovLORLANEX, IEntSaiLORLANEX, iInventarioLORLANEX, iCardFarm, iPrescritor, iReceitasLorlanex;
    @FXML
    private MenuItem MenuItemClienteDaEmpresa;
    @FXML
    private Menu menuMenuKitDProdutos;
    @FXML
    private MenuItem imExecutarP,imConfiguracaoP, imHistoricoP;
    @FXML
    private MenuItem imPadraoTRibutarioCadastro;
    @FXML
    private MenuItem imConfiguracaoCfop;
    @FXML
    private MenuItem imCentralRtc;
    @FXML
    private MenuItem imDuplicataRec;
    @FXML
    private MenuItem imFluxoDespesas;
    @FXML
    private Menu menuOrdemCompra;
    @FXML
    private MenuItem imimGerarOrdemCompra,imRealatorioOrdeComp;
    @FXML
    private MenuItem imCompararOrcamento;
    @FXML
    private Menu menuRecDebito;
    @FXML
    private MenuItem  imFormaPagamentoTranferencia, imFormaPagCartao, imConfiguracaoTEF;
    @FXML
    private Menu menuItemComissoes;
    @FXML
    private MenuItem menuItemRelComissoes,menuConfComissoes;
    @FXML
    private MenuItem imNFe;
    @FXML
    private MenuItem imExtrairNFe;
    @FXML
    private Menu menuSped;
    @FXML
    private MenuItem menuGerarSped, menuSpedGerados;
    @FXML
    private Menu menuRelatorio;
    @FXML
    private Menu menuFaturamento, menuVendasProdutos, menuEstoqueRelatorios, menuFinanceiroRelatorios;
    @FXML
    private MenuItem imFaturamentoDia;
    @FXML
    private MenuItem imDre;
    @FXML
    private MenuItem imFaturamnetoMes;
    @FXML
    private MenuItem imFaturamnetoHora;
    @FXML
    private MenuItem imProdutoVendidoMatgemDeContribuicao;
    @FXML
    private MenuItem imItemVeiculo, imFaturamentoDeCaixa;
    @FXML
    private MenuItem imInventario, imInventarioAnual;
    @FXML
    private MenuItem imPedidos;
    @FXML
    private MenuItem imAtualizacaoCadastroProduto;
    @FXML
    private MenuItem imEntradaDeEStoque;
    @FXML
    private MenuItem imEstornoDePrtoduto;
    @FXML
    private MenuItem imCreditoLoja;
    @FXML
    private MenuItem imAssistenteIA;
    @FXML
    private MenuItem imProdutosDefeitos;
    @FXML
    private MenuItem imReiComissoes;
    @FXML
    private MenuItem imLoteValidade;
    @FXML
    private Menu menuMENUclientes;
    @FXML
    private MenuItem imVendaPorCliente, imVendaPorClientePedido;
    @FXML
    private MenuItem MCadastro, imAnisversariantes;
    @FXML
    private MenuItem imTranferenciaBancaria;
    @FXML
    private MenuItem imFluxoCartao;
    @FXML
    private Menu menuAdministrativo;
    @FXML
    private MenuItem imLicencaBoleto, imLicencaSistema;
    @FXML
    private MenuItem menuDadosEmpresa;
    @FXML
    private MenuItem imFuncionario;
    @FXML
    private Menu menuBancoDado;
    @FXML
    private MenuItem IMiMPORTApf, imImportarPJ,imImportaFornecedor, imImportaContasPagar, imImportarProduto;
    @FXML
    private Menu menuConfNFCe;
    @FXML
    private MenuItem imNFCeContigencia;
    @FXML
    private MenuItem imConfiguracao;
    @FXML
    private MenuItem imAtivarContigencia;
    @FXML
    private Menu MAPI;
    @FXML
    private MenuItem imDeOlhoNimpostoIBPT;
    @FXML
    private MenuItem imConciliacaoBancariaApi;
    @FXML
    private MenuItem imBoletosErp, imBoletosApi;
    @FXML
    private Menu menuIfood;
    @FXML
    private MenuItem imVincularIfood,imINicioIfood,imStatusIfood, imPedidoIfood;
    @FXML
    private MenuItem imPastaBakupNFeNFCe;
    @FXML
    private Menu menuWelvivio;
    @FXML
    private MenuItem ultTranfer;
    @FXML
    private Menu ultRelatorio;
    @FXML
    private MenuItem ultFaturamento, ultInventario, ultPedido, ultCliente;
    @FXML
    private MenuItem imStatusUltimat;
    @FXML
    private Menu menuAjuste;
    @FXML
    private MenuItem itemPDV1, itemPDV2, imImpressora1, imImpressora, imConfEmail, imConfBalanca, imGaveta, imParcelamento, imStatusAtualizacao, imSolicitarSuporteRemoto;
    @FXML
    private MenuItem imNossoSite, imCanalDoYoutube, imManualDoSistema, imInformacaoAtualizacao, imValidadeCertificadoDigital, imLayoutSitema;
    @FXML
    private AnchorPane PainelGeralLadoESQUERDO;
    @FXML
    private AnchorPane painelGERALlAdoDIREITO;
    @FXML
    private HBox painelPrincipalConteudo;
    @FXML
    private VBox menuLateralAcoes;
    @FXML
    private MenuBar menuBarPrincipal;
    /**
     * Assigned only inside the deferred block in initialize, and stays null until then.
     */
    private Stage stage;
    private boolean Enabled;
    private final CarrinhoStore carrinho = new CarrinhoStore();
    private FuncaoPDV funcaoPDV;
    private final TelaPrincipalService service = new TelaPrincipalService();
    private JanelaAuxiliarPrincipal janelaAuxiliar;
    /**
     * The stage and auxiliary window are passed as suppliers because both fields are still null
     * when this menu is built. The menu reads their current value each time it needs them.
     */
    private final TelaPrincipalOperacionalMenu operacionalMenu =
            new TelaPrincipalOperacionalMenu(service, () -> stage, () -> janelaAuxiliar, this::deslogar);
    /**
     * The arguments are positional and must follow the constructor's parameter order. Swapping two
     * references silently rewires which menu item opens which screen. altCliente is passed twice
     * on purpose, in two separate positions.
     */
    private final TelaPrincipalCadastroMenu cadastroMenu =
            new TelaPrincipalCadastroMenu(
                    this::abrirAlterarProdutoTab,
                    this::cadProduto,
                    this::abrirAlteraProoduto,
                    this::abrirProdutosInativos,
                    this::abrirNovoProdutoXML,
                    this::abrirVincularEstoqueP,
                    this::abrirUnirCadProDuplicados,
                    this::abrirExecutarDeKItProd,
                    this::abrirConfigurarDeKItProd,
                    this::abrirHistoricoDeKitProduto,
                    this::abrirPadraoTRIcadastro,
                    this::abrirConfiguracaoCfop,
                    this::abrirCentralRtc,
                    this::entEstoque,
                    this::abrirEstornoObdeVia,
                    this::cadastroCliente,
                    this::altCliente,
                    this::abrirCadastroPJ,
                    this::altCliente,
                    this::abrirCadastraFornecedor,
                    this::alterarFornecedor,
                    this::abrirPromocao,
                    this::novaOS,
                    this::localizarOS,
                    this::abrirVeiculo,
                    this::abrirHistoricoMOvLORLANEX,
                    this::abrirEntradaeSaidaLORLANEX,
                    this::abrirInventarioProdutosLORLANEX,
                    this::abrirCadastroRTeFArmaucetico,
                    this::abrirPrescritor,
                    this::abrirReceitasLorlanex);
    private final TelaPrincipalFinanceiroMenu financeiroMenu =
            new TelaPrincipalFinanceiroMenu(
                    this::menuDuplicata,
                    this::abrirFluxoDespesas,
                    this::abrirGerarOrdemCompra,
                    this::RelatorioOrdemComp,
                    this::abrirComparaOrcamento,
                    this::abrirFormaPGtranferencia,
                    this::abrirFormaDePGCartao,
                    this::chamaConfTEEF,
                    this::chamaRelatorioComissoes,
                    this::abrirConfiguracaoComissoes,
                    this::emissaoNFe,
                    this::abrirExtrairNFe,
                    this::abrirGerarSeped,
                    this::chamaSpedGerados);
    private final TelaPrincipalRelatorioMenu relatorioMenu =
            new TelaPrincipalRelatorioMenu(
                    this::abrirFaturamentoDia,
                    this::abrirFaturamentoMes,
                    this::abrirFaturamentoHora,
                    this::chamarRelatorioFatItens,
                    this::chamaRelatorioVeiculo,
                    this::abrirFechamentoDeCaixa,
                    this::abrirInventario,
                    this::abrirPedidos,
                    this::abrirAtualizacaoCADproduto,
                    this::abrirEntradaDeEstoque,
                    this::chamaRelatorioEstornoVendido,
                    this::chamaRelatorioDefeituoso,
                    this::abrirComissoes,
                    this::chamaLoteAnalise,
                    this::abrirVendaPCliente,
                    this::abrirVendaPClientePedido,
                    this::abrirCadastroCLFa,
                    this::chamaRelatorioAniversariantes,
                    this::abrirTranferenciaBancaria,
                    this::chamaCartaoCompensacao,
                    this::abrirRelatorioCreditoLoja);
    private final TelaPrincipalAdministrativoMenu administrativoMenu =
            new TelaPrincipalAdministrativoMenu(
                    this::chamaVisualizarBoleto,
                    this::chamaInflicenca,
                    this::abrirDadosEmpresa,
                    this::abrirFuncionario,
                    this::abrirImportaCLientePF,
                    this::abrirImporttCLientePJ,
                    this::abrirImportaFornecedor,
                    this::abrirImportaContasPagaar,
                    this::abrirIMportaProduto,
                    this::abrirNFCe,
                    this::abrirConfiguracao,
                    this::abrirContigencia,
                    this::abrirDeOlhoIBPT,
                    this::abrirVincularIFOOD,
                    this::abrirInicio,
                    this::abrirStatusifood,
                    this::abrirPedidoIfood,
                    this::chamaNFeBackupPasta,
                    this::abrirConexaoBancariaApi);
    private final TelaPrincipalWelvivioMenu welvivioMenu =
            new TelaPrincipalWelvivioMenu(
                    this::chamaTranferenciaWelvivio,
                    this::abrirFechamentoCaixaWelvivio,
                    this::abrirInventarioWelvivio,
                    this::abrirPedido,
                    this::abrirCliente,
                    this::abrirStausUltimate);
    private final TelaPrincipalAjusteMenu ajusteMenu =
            new TelaPrincipalAjusteMenu(
                    this::iniciarImpressora,
                    this::iniciarConfgBalanca,
                    this::iniciargaveta,
                    this::iniciarParcelamento,
                    this::imStatusAtualizacao,
                    this::iniciarLayout);
    private final TelaPrincipalAjudaMenu ajudaMenu =
            new TelaPrincipalAjudaMenu(
                    this::abrirNossoSite,
                    this::abriYoutube,
                    this::abrirManualSistema,
                    this::iniciarCertificado);
    private final TelaPrincipalPdvMenu pdvMenu =
            new TelaPrincipalPdvMenu(this::abrirPDV);
    private PainelLadoProdutoController painelProdutoController;
    private PainelLadoVendaProdutoController painelVendaProdutoController;
    private boolean atalhosPdvPrincipalConfigurados;
    private boolean fechandoPorLogoff;
    private boolean encerramentoSistemaEmAndamento;
    private String motivoOcultacaoPendente;
    private boolean diagnosticoJanelaPrincipalInstalado;
    private boolean divisaoPainelPrincipalConfigurada;
    /**
     * True from the moment a deferred layout reapply is scheduled until that run finishes.
     */
    private boolean reaplicacaoLayoutAgendada;
    private PauseTransition reaplicacaoDepoisDoRedimensionamento;
    private boolean listenerLarguraBotoesCssInstalado;
    /**
     * True while a button-width update is queued but has not started yet.
     */
    private boolean atualizacaoLarguraBotoesAgendada;
    private Rectangle2D ultimaAreaUtilJanelaPrincipal;

    @FXML
    public void initialize() {
        ConsultasRelatorioLocal.instalar();
        iniciarEvento();
        iniciarIcones();
        configurarDivisaoPainelPrincipal();
        configurarAncoragemAbaixoMenu();
        configurarEscalaRemTelaPrincipal();
        iniciarPanel();
        // During initialize the root is not yet attached to a window, so the scene and stage are
        // resolved one pulse later. If there is still no scene, nothing here runs. The stage is
        // stored only when the window is a Stage.
        Platform.runLater(() -> {
            if (PainelGeralLadoESQUERDO.getScene() == null) {
                return;
            }
            Window janelaAtual = PainelGeralLadoESQUERDO.getScene().getWindow();
            if (janelaAtual instanceof Stage) {
                stage = (Stage) janelaAtual;
                // Must run after stage is assigned, because it returns early when stage or its
                // scene is null.
                configurarAtualizacaoLarguraBotoes();
                // The minimum size is set before maximizing, so the window bounds are constrained
                // before it first fills the screen.
                configurarTamanhoMinimoJanela(stage);
                stage.setMaximized(true);
                configurarAtalhosPdvPrincipal();
                // If a reapply from configurarDivisaoPainelPrincipal is still pending, this call
                // is a no-op and that pending run does the work.
                reaplicarLayoutTelaPrincipalDepoisDoPulso();
            }
        });
    }

    private void configurarDivisaoPainelPrincipal() {
        // Guards against registering the width and spacing listeners twice. When the panel is null
        // the flag stays false, so a later call can still install them.
        if (divisaoPainelPrincipalConfigurada || painelPrincipalConteudo == null) {
            return;
        }
        divisaoPainelPrincipalConfigurada = true;

        // Any change in the content width or in the gap between panels recomputes the left/right
        // split.
        painelPrincipalConteudo.widthProperty().addListener((obs, oldVal, newVal) -> ajustarDivisaoPainelPrincipal());
        painelPrincipalConteudo.spacingProperty().addListener((obs, oldVal, newVal) -> ajustarDivisaoPainelPrincipal());
        reaplicarLayoutTelaPrincipalDepoisDoPulso();
    }

    private void configurarAncoragemAbaixoMenu() {
        if (menuBarPrincipal == null) {
            return;
        }

        menuBarPrincipal.heightProperty().addListener((obs, anterior, atual) -> atualizarAncoragemAbaixoMenu());
        // The listener only fires on later changes. This deferred call covers the height the bar
        // reaches after its first layout pass.
        Platform.runLater(this::atualizarAncoragemAbaixoMenu);
    }

    private void atualizarAncoragemAbaixoMenu() {
        if (menuBarPrincipal == null) {
            return;
        }

        // Reads the side menu's current top anchor as the fallback value. It uses 0 when the side
        // menu is absent or has no anchor set.
        double topoAtual = menuLateralAcoes != null
                && AnchorPane.getTopAnchor(menuLateralAcoes) != null
                ? AnchorPane.getTopAnchor(menuLateralAcoes)
                : 0;
        double topo = topoAbaixoMenu(menuBarPrincipal.getHeight(), topoAtual);
        if (painelPrincipalConteudo != null) {
            AnchorPane.setTopAnchor(painelPrincipalConteudo, topo);
        }
        if (menuLateralAcoes != null) {
            AnchorPane.setTopAnchor(menuLateralAcoes, topo);
        }
    }

    /**
     * Uses the menu height only when it is finite and positive; otherwise keeps the current
     * anchor. Example: a height of 28 gives 28, while a height of 0 or NaN with a current anchor
     * of 30 gives 30. This keeps the content from jumping to the top while the menu bar has not
     * been measured yet.
     */
    static double topoAbaixoMenu(double alturaMenu, double topoAtual) {
        return Double.isFinite(alturaMenu) && alturaMenu > 0 ? alturaMenu : topoAtual;
    }

    private void reaplicarLayoutTelaPrincipalDepoisDoPulso() {
        if (reaplicacaoLayoutAgendada) {
            return;
        }
        // The flag is set before scheduling and cleared only in the finally block. Calls made
        // while a run is pending are dropped, so several triggers lead to one layout pass. If a
        // step throws, the flag is still cleared and later calls can schedule again.
        reaplicacaoLayoutAgendada = true;
        // Dois pulsos de atraso para que o layout já esteja calculado
        Platform.runLater(() -> Platform.runLater(() -> {
            long inicio = LoginPerformance.agora();
            try {
                configurarEscalaVisualTelaPrincipal();
                aplicarEscalaRemTelaPrincipal();
                ajustarDivisaoPainelPrincipal();
                // The order matters: the visual scale and the rem scale are applied before the
                // panel split is recomputed. The main panels are rescaled last, once the split is
                // settled.
                reaplicarEscalaPaineisPrincipais();
            } finally {
                reaplicacaoLayoutAgendada = false;
                LoginPerformance.registrar("login.tela_principal.layout_responsivo_pos_pulso", inicio);
            }
        }));
    }

    private void configurarAtualizacaoLarguraBotoes() {
        // Runs only once, and only after the stage and its scene exist.
        if (listenerLarguraBotoesCssInstalado || stage == null || stage.getScene() == null) {
            return;
        }
        listenerLarguraBotoesCssInstalado = true;
        // The cast picks the ListChangeListener overload of addListener. A one-argument lambda
        // would otherwise be ambiguous with InvalidationListener. Any stylesheet change triggers a
        // button-width update.
        stage.getScene().getStylesheets().addListener((ListChangeListener<Object>) alteracao ->
                agendarAtualizacaoLarguraBotoes("css-recarregado"));
        agendarAtualizacaoLarguraBotoes("tela-principal-carregada");
    }

    private void agendarAtualizacaoLarguraBotoes(String evento) {
        // Stylesheet changes that arrive in the same pulse collapse into a single update.
        if (atualizacaoLarguraBotoesAgendada) {
            return;
        }
        atualizacaoLarguraBotoesAgendada = true;
        Platform.runLater(() -> {
            // The flag is cleared at the start of the run, so a stylesheet change during the
            // update schedules a fresh one instead of being lost.
            atualizacaoLarguraBotoesAgendada = false;
            if (stage != null && stage.getScene() != null && stage.getScene().getRoot() != null) {
                // CSS and layout are forced first, so the button widths and the split are computed
                // from the newly applied styles rather than the previous ones.
                stage.getScene().getRoot().applyCss();
                stage.getScene().getRoot().layout();
            }
            aplicarLargurasBotoesAcessiveisTelaPrincipal();
            ajustarDivisaoPainelPrincipal();
            registrarDiagnosticoLarguraBotoes(evento);
        });
    }

}
