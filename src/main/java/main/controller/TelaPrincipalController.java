/*
 * Runs the main window of the desktop system. It embeds the two PDV sale panels, applies
 * permission, business-segment and free-plan rules to the menu bar and the side action bar, and
 * opens the other screens when asked. JavaFX calls initialize first: it binds menu and button
 * actions to the private opener methods (partly through the TelaPrincipal*Menu helpers), loads the
 * icons and both panels, and defers anything that needs the window through Platform.runLater.
 * setStage must then supply the window, because it creates the shared JanelaAuxiliarPrincipal the
 * openers use, and acessoSistema runs after login to map permissions and show, hide or dim
 * controls. Layout is recomputed in deferred, flag-guarded passes covering the rem scale, the
 * side-bar sizes and the width split between the left and right panels. Logoff and window close go
 * through deslogar and fecharSistema, which refuse while a PDV window is open and record hide
 * reasons for DiagnosticoEncerramento.
 */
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
import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import java.io.IOException;
import java.util.Locale;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.stage.Screen;
import javafx.util.Duration;
import norvotor.ui.util.Alerta;
import core.config.PdvLayoutPreferencia;
import core.diagnostico.DiagnosticoEncerramento;
import core.permissao.Permissao;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.WindowEvent;
import main.anuncio.AnuncioFreeService;
import main.model.LoginParametrosStatic;
import operacional.caixa.model.StatusCaixa;
import operacional.entrega.model.FormaPagamentoEntrega;
import operacional.entrega.service.RecebimentoEntregaContext;
import pdv.PdvContext;
import pdv.PdvLegacyContext;
import pdv.RecebimentoEntregaPdv;
import financeiro.boleto.api.AcessoModuloBoletos;
import financeiro.boleto.ui.BoletosTela;
import financeiro.boleto.ui.ConfiguracaoBoletosTela;
import javafx.scene.control.Tooltip;
import administrativo.api.PixNaTela;
import ajuda.AjudaActions;
import norvotor.ui.util.JanelaAuxiliar;
import conexao.ConexaoBD;
import core.model.JanelaPrincipalContext;
import core.permissao.Modulos;
import ifood.FuncaoIfood;
import ifood.janelas.ExibirPedidos;
import java.text.Collator;
import java.util.Comparator;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import main.relatorio.RelatoriosHomologacao;
import welvivio.WelvivioContext;
import welvivio.ultimate.TransferenciaPedidoWelvivio;
import welvivio.ultimate.cliente.RelatorioClienteWelvivio;
import welvivio.ultimate.fechamentocaixa.RelatorioFechamentoCaixaWelvivio;
import welvivio.ultimate.inventario.RelatorioInventarioWelvivio;
import welvivio.ultimate.pedido.RelatorioPedidoWelvivio;
import welvivio.ultimate.status.StatusUltimateWelvivio;
import financeiro.conciliacao.api.ConfiguracaoBancariaController;
import java.util.Objects;
import javafx.scene.control.Alert;
import main.assistente.FabricaAssistenteLocal;
import relatorio.creditoloja.model.RelatorioCreditoLojaSaldo;
import relatorio.faturamento.model.PeriodoFaturamento;
import core.model.AppContext;
import core.model.SegmentoRegra;
import administrativo.atualizacaoAgendada.service.VersaoService;
import administrativo.licenca.legacy.AvisoTeste;
import administrativo.licenca.legacy.SolicitaAssinarPlano;
import norvotor.ui.util.JanelaFXML;
import cadastro.informarcliente.model.ModoInformarCliente;
import cadastro.informarcliente.model.TipoPesquisa;
import cadastro.lembretes.legacy.Lembretes;
import cadastro.os.localizar.model.LocalizarOsItem;
import cadastro.veiculo.controller.VeiculoController;
import core.util.AtualizarPrograma;
import financeiro.boleto.service.AgendadorBoletos;
import java.awt.Cursor;
import java.util.function.Consumer;
import main.cadastro.AvisoAlterarProduto;
import main.dao.LoginDao;
import pdv.PdvLayoutResolver;
import pdv.controller.PdvPrincipalController;
import core.model.SessaoAplicacao;
import main.permissao.TelaPrincipalPermissaoMapper;
import norvotor.ui.util.BarraTituloWindows;
import conexao.config.ArquivoConfiguracao;
import core.model.TipoRamoAtividade;
import administrativo.atualizacaoAgendada.controller.StatusAtualizacaoController;
import ajuda.controller.CertificadoDigitalController;
import cadastro.cadastroProduto.controller.CadastroProdutoController;
import cadastro.creditoloja.controller.CreditoLojaController;
import cadastro.fornecedor.controller.AlterarFornecedorController;
import cadastro.fornecedor.controller.CadastroFornecedorController;
import cadastro.informarcliente.controller.InformarClienteController;
import cadastro.os.localizar.controller.LocalizarOsController;
import cadastro.os.novaOS.controller.OsController;
import cadastro.rtc.controller.CentralRtcController;
import main.relatorio.RelatorioHomologacaoController;
import obdevia.controller.ObdeViaController;
import operacional.aberturacx.controller.AberturaCaixaController;
import relatorio.creditoloja.controller.RelatorioCreditoLojaController;
import relatorio.faturamento.controller.FaturamentoDiadiaController;
import main.assistente.AssistenteController;

/**
 * CONTROLLER PRINCIPAL DO SISTEMA
 *
 * Responsável por:
 * - Menu dinâmico por permissão
 * - Botões laterais por permissão e bloqueio do plano free
 *
 * Main-screen controller: each action opens one screen through janelaAuxiliar, and any exception
 * from opening it is caught and shown as an alert rather than passed on. Since the calls sit
 * inside try, even a missing janelaAuxiliar ends in an alert, not a crash.
 */
public class TelaPrincipalController {

    /**
     * Logger for the button-width diagnostic lines. Their text is built inside suppliers, so the
     * String.format cost is paid only when INFO logging is enabled.
     */
    private static final Logger LOGGER = Logger.getLogger(TelaPrincipalController.class.getName());

    /**
     * Tag at the start of each button-width diagnostic line, so those lines can be filtered out of
     * a mixed log.
     */
    private static final String LOG_LARGURA_BOTOES = "[TELA-PRINCIPAL-LARGURA-BOTOES]";

    /**
     * Nominal minimum window size in pixels. configurarTamanhoMinimoJanela applies these same 1024
     * x 720 figures, but lowers each one to the usable area of the current screen when that screen
     * is smaller.
     */
    static final double LARGURA_MINIMA_JANELA = 1024;
    static final double ALTURA_MINIMA_JANELA = 720;
    /**
     * Width in pixels of the side action bar. aplicarEscalaRemTelaPrincipal anchors the panel row
     * 48 px from the left, unscaled, so the panels start right where the bar ends.
     */
    private static final double LARGURA_MENU_LATERAL = 48;
    /**
     * Base floor for the right sale panel. calcularDivisaoPainelPrincipal passes 790 through
     * AlraRem.rem with the current scale before comparing widths.
     */
    private static final double LARGURA_BASE_MINIMA_PAINEL_DIREITO = 790;
    /**
     * Base floor for the left product panel. It is scaled like the right floor and then raised, if
     * needed, to the width two footer actions require.
     */
    private static final double LARGURA_BASE_MINIMA_PAINEL_ESQUERDO = 600;
    /**
     * Fallback left width that fits two footer buttons side by side. It is used whenever the real
     * footer row cannot be found or measured.
     */
    private static final double LARGURA_MINIMA_PAINEL_ESQUERDO_DUAS_ACOES = 435;
    /**
     * Base side-bar sizes: button edge, icon edge, separator height and gap between items.
     * calcularLayoutMenuLateral scales each of them before use.
     */
    private static final double TAMANHO_BASE_BOTAO_LATERAL = 30;
    private static final double TAMANHO_BASE_ICONE_LATERAL = 22;
    private static final double ALTURA_BASE_SEPARADOR_LATERAL = 28;
    private static final double ESPACAMENTO_BASE_MENU_LATERAL = 10;
    static final double ESCALA_MAXIMA_TELA_PRINCIPAL_FULL_HD = 1.25;

    /**
     * Side-bar buttons injected by fx:id. After login, visualizarBotao and visualizarPorSegmento
     * decide whether each one is shown, enabled or dimmed.
     */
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
    /**
     * Operational menu items. iniciarEventoOperacional hands them to the operational helper as a
     * positional list, so the argument order there must keep matching the helper.
     */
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
    private AnchorPane PainelGeralLadoESQUERDO; // Painel central da tela
    @FXML
    private AnchorPane painelGERALlAdoDIREITO; // Painel direito
    /**
     * Row holding the two panels. Its width and spacing listeners drive
     * ajustarDivisaoPainelPrincipal, and its top anchor follows the menu bar height.
     */
    @FXML
    private HBox painelPrincipalConteudo;
    @FXML
    private VBox menuLateralAcoes; // Barra lateral esquerda com botões
    /**
     * Menu bar whose measured height becomes the top anchor of both the panel row and the side
     * bar.
     */
    @FXML
    private MenuBar menuBarPrincipal;
    /**
     * Main window. It stays null until setStage runs or the deferred block in initialize reads it
     * from the scene, so methods that can run earlier check it before use.
     */
    private Stage stage;
    /**
     * Login flag. It is set true only at the end of a completed acessoSistema and back to false by
     * deslogar. altCliente, cadProduto and abrirCadastraFornecedor return silently while it is
     * false, and deslogar relies on it so a second logoff in a row does nothing.
     */
    private boolean Enabled;
    /**
     * One cart store handed to both sale panels in iniciarPanel, so both panels receive this same
     * instance.
     */
    private final CarrinhoStore carrinho = new CarrinhoStore();
    private FuncaoPDV funcaoPDV;
    /**
     * Service used for menu and button icons and for refreshing the cash-register opening status
     * before PDV access.
     */
    private final TelaPrincipalService service = new TelaPrincipalService();
    /**
     * Shared screen opener, created in setStage around the given window. Openers triggered before
     * setStage find it still null.
     */
    private JanelaAuxiliarPrincipal janelaAuxiliar;
    /**
     * The operational helper receives suppliers instead of values because stage and janelaAuxiliar
     * are still null while fields are initialised. Each supplier reads the field at call time.
     * deslogar is passed so the helper's logoff button and item run the same logoff path as this
     * class.
     */
    private final TelaPrincipalOperacionalMenu operacionalMenu =
            new TelaPrincipalOperacionalMenu(service, () -> stage, () -> janelaAuxiliar, this::deslogar);
    /**
     * Cadastro callbacks in positional order. iniciarEventoCadastro passes the menu items to
     * configurarMenu in the matching order. altCliente appears twice because the PF and the PJ
     * change items both open the same customer search screen.
     */
    private final TelaPrincipalCadastroMenu cadastroMenu =
            new TelaPrincipalCadastroMenu(
                    this::abrirAlterarProdutoTab,
                    this::cadProduto,
                    this::abrirAlteraProduto,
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
                    this::abrirCadastroRTeFarmaceutico,
                    this::abrirPrescritor,
                    this::abrirReceitasLorlanex);
    /**
     * Financial callbacks, in the same order as the items listed in iniciarEventoFinanceiro's
     * configurarMenu call.
     */
    private final TelaPrincipalFinanceiroMenu financeiroMenu =
            new TelaPrincipalFinanceiroMenu(
                    this::menuDuplicata,
                    this::abrirFluxoDespesas,
                    this::abrirGerarOrdemCompra,
                    this::RelatorioOrdemComp,
                    this::abrirComparaOrcamento,
                    this::abrirFormaPGtranferencia,
                    this::abrirFormaDePGCartao,
                    this::chamaConfTEF,
                    this::chamaRelatorioComissoes,
                    this::abrirConfiguracaoComissoes,
                    this::emissaoNFe,
                    this::abrirExtrairNFe,
                    this::abrirGerarSped,
                    this::chamaSpedGerados);
    /**
     * Report callbacks, in the order of the items given to relatorioMenu.configurarMenu in
     * iniciarEventoRelatorio. The annual inventory and the assistant items are bound directly
     * there instead of through this helper.
     */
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
    /**
     * Administrative callbacks, in the order iniciarEventoADM lists the items. The bank-connection
     * opener is last on both sides.
     */
    private final TelaPrincipalAdministrativoMenu administrativoMenu =
            new TelaPrincipalAdministrativoMenu(
                    this::chamaVisualizarBoleto,
                    this::chamaInflicenca,
                    this::abrirDadosEmpresa,
                    this::abrirFuncionario,
                    this::abrirImportaClientePF,
                    this::abrirImportaClientePJ,
                    this::abrirImportaFornecedor,
                    this::abrirImportaContasPagar,
                    this::abrirImportaProduto,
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
    /**
     * Welvivio callbacks. Each target runs semAcessoWelvivio with its own permission before
     * opening anything.
     */
    private final TelaPrincipalWelvivioMenu welvivioMenu =
            new TelaPrincipalWelvivioMenu(
                    this::chamaTranferenciaWelvivio,
                    this::abrirFechamentoCaixaWelvivio,
                    this::abrirInventarioWelvivio,
                    this::abrirPedido,
                    this::abrirCliente,
                    this::abrirStatusUltimate);
    /**
     * Settings callbacks. PDV choice, the alternate printer item and remote support are bound
     * directly in iniciarEventoAjuste instead.
     */
    private final TelaPrincipalAjusteMenu ajusteMenu =
            new TelaPrincipalAjusteMenu(
                    this::iniciarImpressora,
                    this::iniciarConfgBalanca,
                    this::iniciargaveta,
                    this::iniciarParcelamento,
                    this::abrirStatusAtualizacao,
                    this::iniciarLayout);
    /**
     * Help callbacks for the site, the video channel, the manual and the certificate screen.
     */
    private final TelaPrincipalAjudaMenu ajudaMenu =
            new TelaPrincipalAjudaMenu(
                    this::abrirNossoSite,
                    this::abrirYoutube,
                    this::abrirManualSistema,
                    this::iniciarCertificado);
    /**
     * Single PDV callback, used by both the side button and the receive-payment menu item.
     */
    private final TelaPrincipalPdvMenu pdvMenu =
            new TelaPrincipalPdvMenu(this::abrirPDV);
    /**
     * Controllers of the two embedded panels. Each stays null until its FXML has loaded in
     * iniciarPanel, and every use below checks for null first.
     */
    private PainelLadoProdutoController painelProdutoController;
    private PainelLadoVendaProdutoController painelVendaProdutoController;
    /**
     * Ensures the scene-wide key filter is installed at most once. configurarAtalhosPdvPrincipal
     * is reached from both initialize and conectarPaineisPdv.
     */
    private boolean atalhosPdvPrincipalConfigurados;
    /**
     * True only while deslogar hides the window and opens the login. During that time the
     * close-request handler lets the event pass instead of starting a shutdown.
     */
    private boolean fechandoPorLogoff;
    /**
     * Blocks repeated shutdown attempts. finalizarSistema resets it when it refuses to exit.
     */
    private boolean encerramentoSistemaEmAndamento;
    /**
     * Reason recorded by ocultarComMotivo just before hiding. The WINDOW_HIDDEN handler reads and
     * clears it to tell expected hides from unexpected ones.
     */
    private String motivoOcultacaoPendente;
    /**
     * Keep the window diagnostics and the panel-split listeners from being installed twice.
     */
    private boolean diagnosticoJanelaPrincipalInstalado;
    private boolean divisaoPainelPrincipalConfigurada;
    /**
     * True while a two-pulse layout pass is queued. Further requests in that window are dropped,
     * because the queued pass will cover them.
     */
    private boolean reaplicacaoLayoutAgendada;
    /**
     * Debounce timer for window resizes, created on first use.
     */
    private PauseTransition reaplicacaoDepoisDoRedimensionamento;
    /**
     * Guards for the button-width update: one stylesheet listener in total, and at most one queued
     * update at a time.
     */
    private boolean listenerLarguraBotoesCssInstalado;
    private boolean atualizacaoLarguraBotoesAgendada;
    /**
     * Usable screen area seen at the last minimum-size check. It is compared on each window move
     * to detect a change of monitor.
     */
    private Rectangle2D ultimaAreaUtilJanelaPrincipal;

    /**
     * Runs once after FXML injection, when no stage is known yet. Steps that need the window are
     * queued with runLater. If the root still has no scene when the queued block runs, the block
     * returns without setting stage.
     */
    @FXML
    public void initialize() {
        // Installed before the menus are built. abrirRelatorioCreditoLoja later reads
        // ConsultasRelatorioLocal.creditoLoja() from it.
        ConsultasRelatorioLocal.instalar();
        // Event binding comes before the icon and tooltip step and before the panels are queued.
        // The lambdas bound here read stage and janelaAuxiliar only when clicked, so their later
        // assignment is still seen.
        iniciarEvento();
        iniciarIcones();
        configurarDivisaoPainelPrincipal();
        configurarAncoragemAbaixoMenu();
        configurarEscalaRemTelaPrincipal();
        iniciarPanel();
        // Deferred so the scene and its window exist. The window found here is stored as stage
        // even when setStage has not been called yet.
        Platform.runLater(() -> {
            if (PainelGeralLadoESQUERDO.getScene() == null) {
                return;
            }
            Window janelaAtual = PainelGeralLadoESQUERDO.getScene().getWindow();
            if (janelaAtual instanceof Stage) {
                stage = (Stage) janelaAtual;
                configurarAtualizacaoLarguraBotoes();
                // The minimum size is taken from the screen the window is on before maximizing, so
                // the window's resize limits fit that screen.
                configurarTamanhoMinimoJanela(stage);
                stage.setMaximized(true);
                // Can run before both panels have loaded, in which case it returns early.
                // conectarPaineisPdv then installs the keys once the panels are ready.
                configurarAtalhosPdvPrincipal();
                reaplicarLayoutTelaPrincipalDepoisDoPulso();
            }
        });
    }

    /**
     * Installs the split listeners once. If the row was not injected, the split is never adjusted.
     */
    private void configurarDivisaoPainelPrincipal() {
        if (divisaoPainelPrincipalConfigurada || painelPrincipalConteudo == null) {
            return;
        }
        divisaoPainelPrincipalConfigurada = true;

        // Width and spacing both change the room left for the panels, so each change triggers a
        // recompute.
        painelPrincipalConteudo.widthProperty().addListener((obs, oldVal, newVal) -> ajustarDivisaoPainelPrincipal());
        painelPrincipalConteudo.spacingProperty().addListener((obs, oldVal, newVal) -> ajustarDivisaoPainelPrincipal());
        // Queues a first split for after layout has given the row a real width.
        reaplicarLayoutTelaPrincipalDepoisDoPulso();
    }

    /**
     * Keeps the panel row and side bar directly below the menu bar, whose height is only known
     * after layout.
     */
    private void configurarAncoragemAbaixoMenu() {
        if (menuBarPrincipal == null) {
            return;
        }

        menuBarPrincipal.heightProperty().addListener((obs, anterior, atual) -> atualizarAncoragemAbaixoMenu());
        // Deferred because the menu bar reports no height before its first layout pass.
        Platform.runLater(this::atualizarAncoragemAbaixoMenu);
    }

    private void atualizarAncoragemAbaixoMenu() {
        if (menuBarPrincipal == null) {
            return;
        }

        // The side bar's current top anchor is the fallback for both nodes while the menu has no
        // usable height.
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
     * Returns the menu height when it is a positive finite number, and the current top otherwise.
     * Example: (32, 10) gives 32, while (0, 10) or (NaN, 10) gives 10, so a menu not yet laid out
     * does not pull the content up to the window edge.
     */
    static double topoAbaixoMenu(double alturaMenu, double topoAtual) {
        return Double.isFinite(alturaMenu) && alturaMenu > 0 ? alturaMenu : topoAtual;
    }

    /**
     * Full layout pass: visual scale, rem sizes, panel split, then panel rescale, in that order so
     * the split is computed with the new scale. Listeners, panel loads, show and the resize timer
     * all end up here.
     */
    private void reaplicarLayoutTelaPrincipalDepoisDoPulso() {
        if (reaplicacaoLayoutAgendada) {
            return;
        }
        // Set before queuing and cleared in finally. One pending pass absorbs every request made
        // before it runs, and an exception in any step does not block later passes.
        reaplicacaoLayoutAgendada = true;
        // Dois pulsos de atraso para que o layout já esteja calculado
        Platform.runLater(() -> Platform.runLater(() -> {
            // Duration of the pass is recorded by LoginPerformance under a fixed key.
            long inicio = LoginPerformance.agora();
            try {
                configurarEscalaVisualTelaPrincipal();
                aplicarEscalaRemTelaPrincipal();
                ajustarDivisaoPainelPrincipal();
                reaplicarEscalaPaineisPrincipais();
            } finally {
                reaplicacaoLayoutAgendada = false;
                LoginPerformance.registrar("login.tela_principal.layout_responsivo_pos_pulso", inicio);
            }
        }));
    }

    /**
     * Needs stage and its scene. It is called from initialize's deferred block once stage has been
     * found.
     */
    private void configurarAtualizacaoLarguraBotoes() {
        if (listenerLarguraBotoesCssInstalado || stage == null || stage.getScene() == null) {
            return;
        }
        listenerLarguraBotoesCssInstalado = true;
        // Any change to the scene's stylesheet list queues a fresh width update, since new CSS can
        // change font size and so the accessible button width.
        stage.getScene().getStylesheets().addListener((ListChangeListener<Object>) alteracao ->
                agendarAtualizacaoLarguraBotoes("css-recarregado"));
        // First width update, once the window is known.
        agendarAtualizacaoLarguraBotoes("tela-principal-carregada");
    }

    /**
     * Coalesces requests. The event name logged is that of the first trigger; triggers arriving
     * before the run are not logged separately.
     */
    private void agendarAtualizacaoLarguraBotoes(String evento) {
        if (atualizacaoLarguraBotoesAgendada) {
            return;
        }
        atualizacaoLarguraBotoesAgendada = true;
        Platform.runLater(() -> {
            // Cleared at the start of the run, so a request made during this run queues a new one
            // instead of being lost.
            atualizacaoLarguraBotoesAgendada = false;
            if (stage != null && stage.getScene() != null && stage.getScene().getRoot() != null) {
                // CSS and layout are forced so fonts and sizes are current before the accessible
                // widths are applied.
                stage.getScene().getRoot().applyCss();
                stage.getScene().getRoot().layout();
            }
            aplicarLargurasBotoesAcessiveisTelaPrincipal();
            ajustarDivisaoPainelPrincipal();
            registrarDiagnosticoLarguraBotoes(evento);
        });
    }

	/**
	 * Logs how the change-product button ended up: whether the responsive engine is installed at
	 * the scene root, the left panel, the loaded panel or any ancestor; whether the
	 * accessible-width class and width are present; and the min, pref, max and actual widths of
	 * four footer buttons. It only reads state and changes nothing.
	 */
	private void registrarDiagnosticoLarguraBotoes(String evento) {
		Button alterar = localizarBotaoPainelPrincipal("#bAlterarProduto");
		if (alterar == null) {
			LOGGER.info(() -> "[TELA-PRINCIPAL-LARGURA-BOTOES] evento=" + evento + " alterarProduto=ausente");
			return;
		}

		// The left panel's first child is the loaded product panel, or null before iniciarPanel
		// has placed it.
		Node painelCarregado = PainelGeralLadoESQUERDO != null
				&& !PainelGeralLadoESQUERDO.getChildren().isEmpty()
				? PainelGeralLadoESQUERDO.getChildren().get(0)
				: null;

		// A button without a font counts as size 0 when the expected width is computed.
		double fonte = alterar.getFont() == null ? 0d : alterar.getFont().getSize();
		boolean possuiClasse = alterar.getStyleClass().contains("alra-largura-botao-acessivel");
		boolean motorNaHierarquia = possuiMotorResponsivoNaHierarquia(alterar);
		double larguraEsperada = AlraResponsivo.larguraBotaoAcessivel(fonte);
		boolean larguraAplicada = larguraAplicada(alterar, larguraEsperada);

		// regraAtiva is true only when the button has both the accessible class and the expected
		// width.
		LOGGER.info(() -> String.format(Locale.ROOT,
				"%s evento=%s motorRaizCena=%s motorPainelEsquerdo=%s motorPainelCarregado=%s motorNaHierarquia=%s classeAcessivel=%s aplicacaoLocal=%s regraAtiva=%s fonte=%.2f larguraEsperada=%.1f alterar=%s grade=%s vender=%s venderRapido=%s",
				"[TELA-PRINCIPAL-LARGURA-BOTOES]",
				evento,
				Boolean.valueOf(stage != null
						&& stage.getScene() != null
						&& AlraResponsivo.estaInstalado(stage.getScene().getRoot())),
				Boolean.valueOf(AlraResponsivo.estaInstalado(PainelGeralLadoESQUERDO)),
				Boolean.valueOf(AlraResponsivo.estaInstalado(painelCarregado)),
				Boolean.valueOf(motorNaHierarquia),
				Boolean.valueOf(possuiClasse),
				Boolean.valueOf(larguraAplicada),
				Boolean.valueOf(possuiClasse && larguraAplicada),
				Double.valueOf(fonte),
				Double.valueOf(larguraEsperada),
				medidasBotao(alterar),
				medidasBotao(localizarBotaoPainelPrincipal("#bGrade")),
				medidasBotao(localizarBotaoPainelPrincipal("#bVenderAvancado")),
				medidasBotao(localizarBotaoPainelPrincipal("#bVenderRapido"))));
	}

	/**
	 * True when min, pref and max widths all match the expected width within 0.01 px. For example,
	 * 120.004 against 120 passes and 120.02 does not. A null button gives false.
	 */
	private static boolean larguraAplicada(Button botao, double esperada) {
		return botao != null
				&& Math.abs(botao.getMinWidth() - esperada) < 0.01d
				&& Math.abs(botao.getPrefWidth() - esperada) < 0.01d
				&& Math.abs(botao.getMaxWidth() - esperada) < 0.01d;
	}

	/**
	 * Looks the selector up inside the left panel only. It returns null when the node is missing
	 * or is not a Button.
	 */
	private Button localizarBotaoPainelPrincipal(String seletorCss) {
		if (PainelGeralLadoESQUERDO == null) {
			return null;
		}
		Node node = PainelGeralLadoESQUERDO.lookup(seletorCss);
		return node instanceof Button botao ? botao : null;
	}

	/**
	 * Checks the node itself and then each parent in turn, stopping at the first one that reports
	 * the responsive engine installed.
	 */
	private static boolean possuiMotorResponsivoNaHierarquia(Node node) {
		for (Node atual = node; atual != null; atual = atual.getParent()) {
			if (AlraResponsivo.estaInstalado(atual)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Formats min, pref, max and actual width with one decimal in the root locale, so the log
	 * always uses dots. A null button prints "ausente".
	 */
	private static String medidasBotao(Button botao) {
		if (botao == null) {
			return "ausente";
		}
		return String.format(Locale.ROOT, "[min=%.1f,pref=%.1f,max=%.1f,real=%.1f]",
				Double.valueOf(botao.getMinWidth()), Double.valueOf(botao.getPrefWidth()),
				Double.valueOf(botao.getMaxWidth()), Double.valueOf(botao.getWidth()));
	}

	/**
	 * Forces a scale on the panel row based on the viewport. AlraRem.escalaTelaPrincipal turns the
	 * size into the scale value.
	 */
	private void configurarEscalaVisualTelaPrincipal() {
		if (painelPrincipalConteudo == null) {
			return;
		}

		// Uses the scene size when the row is attached to a scene, and the row's own size
		// otherwise.
		double largura = painelPrincipalConteudo.getScene() != null
				? painelPrincipalConteudo.getScene().getWidth()
				: painelPrincipalConteudo.getWidth();
		double altura = painelPrincipalConteudo.getScene() != null
				? painelPrincipalConteudo.getScene().getHeight()
				: painelPrincipalConteudo.getHeight();

		AlraRem.definirEscalaForcada(painelPrincipalConteudo,
				escalaPorViewport(largura, altura));
	}

	/**
	 * Applies the nominal 1024 x 720 minimum, clamped to the usable area of the screen the window
	 * is on. It returns true when that area differs from the previous call, which
	 * atualizarLayoutDepoisDeTrocarMonitor treats as a monitor change.
	 */
	private boolean configurarTamanhoMinimoJanela(Stage janela) {
		// Queries the screens overlapping the window's rectangle. Width and height are raised to
		// at least 1 so a window not yet sized still gives a valid rectangle, and the primary
		// screen is the fallback when none overlaps.
		Screen tela = Screen.getScreensForRectangle(
				janela.getX(),
				janela.getY(),
				Math.max(1d, janela.getWidth()),
				Math.max(1d, janela.getHeight())).stream()
				.findFirst()
				.orElse(Screen.getPrimary());

		Rectangle2D areaUtil = tela.getVisualBounds();
		// The first call always counts as a change, because the stored area starts null and
		// equals(null) is false.
		boolean monitorAlterado = !areaUtil.equals(ultimaAreaUtilJanelaPrincipal);
		ultimaAreaUtilJanelaPrincipal = areaUtil;

		janela.setMinWidth(limitarMinimoAoDisponivel(1024d, areaUtil.getWidth()));
		janela.setMinHeight(limitarMinimoAoDisponivel(720d, areaUtil.getHeight()));
		return monitorAlterado;
	}

	/**
	 * Keeps the nominal minimum unless the available size is smaller; non-finite or non-positive
	 * sizes are ignored. Examples: (1024, 1366) gives 1024, (1024, 900) gives 900, and (1024, 0)
	 * gives 1024.
	 */
	static double limitarMinimoAoDisponivel(double minimoNominal, double disponivel) {
		if (!Double.isFinite(disponivel) || disponivel <= 0d) {
			return minimoNominal;
		}
		return Math.min(minimoNominal, disponivel);
	}

	/**
	 * Static wrapper over AlraRem.escalaTelaPrincipal, callable without a controller instance.
	 */
	static double escalaPorViewport(double larguraDisponivel, double alturaDisponivel) {
		return AlraRem.escalaTelaPrincipal(larguraDisponivel, alturaDisponivel);
	}

	/**
	 * Asks each loaded panel to rescale, then reapplies accessible widths and the split, because
	 * the panels' new sizes affect both.
	 */
	private void reaplicarEscalaPaineisPrincipais() {
		if (painelProdutoController != null) {
			painelProdutoController.reaplicarEscalaResponsiva();
		}
		if (painelVendaProdutoController != null) {
			painelVendaProdutoController.reaplicarEscalaResponsiva();
		}
		aplicarLargurasBotoesAcessiveisTelaPrincipal();
		ajustarDivisaoPainelPrincipal();
	}

	/**
	 * Only buttons under the left panel get accessible widths.
	 */
	private void aplicarLargurasBotoesAcessiveisTelaPrincipal() {
		AlraResponsivo.aplicarLargurasBotoesAcessiveis(PainelGeralLadoESQUERDO);
	}

	/**
	 * Converts the row width into pref widths for the two panels. It does nothing until the row
	 * has a positive width, so calls made before the first layout have no effect.
	 */
	private void ajustarDivisaoPainelPrincipal() {
		if (painelPrincipalConteudo == null || PainelGeralLadoESQUERDO == null || painelGERALlAdoDIREITO == null) {
			return;
		}

		double larguraConteudo = painelPrincipalConteudo.getWidth();
		if (larguraConteudo <= 0d) {
			return;
		}

		// The scale is read from the left panel and used for both panels' floors.
		double escala = AlraRem.escala(PainelGeralLadoESQUERDO);
		DivisaoPainelPrincipal divisao = calcularDivisaoPainelPrincipal(
				larguraConteudo,
				painelPrincipalConteudo.getSpacing(),
				escala,
				larguraMinimaPainelEsquerdoParaDuasAcoes());

		// Both panels are given pref widths here, and ajustarPainelPrincipal lets each grow, so
		// the HBox shares any extra width between them.
		ajustarPainelPrincipal(PainelGeralLadoESQUERDO, divisao.larguraEsquerda());
		ajustarPainelPrincipal(painelGERALlAdoDIREITO, divisao.larguraDireita());
	}

	/**
	 * Overload with the fixed 435 px actions floor, for callers that have no live footer to
	 * measure.
	 */
	static DivisaoPainelPrincipal calcularDivisaoPainelPrincipal(
			double larguraConteudo,
			double espacamento,
			double escalaConteudo) {
		return calcularDivisaoPainelPrincipal(larguraConteudo, espacamento, escalaConteudo, 435d);
	}

	/**
	 * Splits the row width between left and right. Spacing is removed first. If both scaled floors
	 * fit, the right panel gets half the width or its floor, whichever is larger, capped so the
	 * left keeps its floor. Otherwise the width is shared in proportion to the floors, with the
	 * left held at the actions floor.
	 */
	static DivisaoPainelPrincipal calcularDivisaoPainelPrincipal(
			double larguraConteudo,
			double espacamento,
			double escalaConteudo,
			double larguraMinimaEsquerdaAcoes) {
		// Negative spacing counts as zero, and the available width is never below zero.
		double larguraDisponivel = Math.max(0d, larguraConteudo - Math.max(0d, espacamento));
		// Zero available width gives a 0/0 split before any division is attempted.
		if (larguraDisponivel == 0d) {
			return new DivisaoPainelPrincipal(0d, 0d);
		}

		double larguraMinimaDireita = AlraRem.rem(escalaConteudo, 790);
		// The left floor is the larger of the scaled base and the width two footer actions need.
		double larguraMinimaEsquerda = Math.max(AlraRem.rem(escalaConteudo, 600), larguraMinimaEsquerdaAcoes);
		double somaMinimos = larguraMinimaEsquerda + larguraMinimaDireita;
		double larguraDireita;

		// Example with scaled floors of 600 and 790 (sum 1390) and 1000 px available: the left's
		// proportional share is 1000 x 600 / 1390, about 431.7. The actions floor raises it to
		// 435, and the right gets 565.
		if (somaMinimos > 0d && larguraDisponivel <= somaMinimos) {
			double larguraEsquerdaProporcional = larguraDisponivel * larguraMinimaEsquerda / somaMinimos;
			// The min with the available width keeps the actions floor from exceeding the whole
			// row. At 300 px available the left gets all 300 and the right 0.
			double larguraEsquerda = Math.max(
					larguraEsquerdaProporcional,
					Math.min(larguraMinimaEsquerdaAcoes, larguraDisponivel));
			larguraDireita = larguraDisponivel - larguraEsquerda;
		} else {
			// Preserva o piso funcional da direita e, em caso de sobra, distribui a largura disponível entre os
			// painéis.
			larguraDireita = Math.max(larguraDisponivel / 2d, larguraMinimaDireita);
			// Examples with floors of 600 and 790: at 2000 px the right gets max(1000, 790) = 1000
			// and the left 1000. At 1500 px the right gets 790, still below 1500 - 600, and the
			// left 710.
			larguraDireita = Math.min(larguraDireita, larguraDisponivel - larguraMinimaEsquerda);
		}

		// Final clamp keeps the right width between 0 and the available width. The left is always
		// whatever remains.
		larguraDireita = Math.max(0d, Math.min(larguraDireita, larguraDisponivel));
		return new DivisaoPainelPrincipal(larguraDisponivel - larguraDireita, larguraDireita);
	}

	/**
	 * Measures the footer: the widest managed button (the larger of its min and pref) times two,
	 * plus the gap and the layout's side padding, never below 435. Example: widest 220, gap 8 and
	 * padding 10 + 10 give 440 + 8 + 20 = 468. A widest of 180 gives 388, so 435 is used.
	 */
	private double larguraMinimaPainelEsquerdoParaDuasAcoes() {
		if (PainelGeralLadoESQUERDO == null) {
			return 435d;
		}

		// A missing footer, or a footer that is not a FlowPane, falls back to 435.
		Node rodapeNode = PainelGeralLadoESQUERDO.lookup("#rodapeProduto");
		if (!(rodapeNode instanceof FlowPane rodape)) {
			return 435d;
		}

		// Unmanaged buttons are skipped because they take no space in the FlowPane. Non-finite
		// size values are dropped before the max is taken.
		double larguraBotao = rodape.getChildren().stream()
				.filter(Node::isManaged)
				.filter(Button.class::isInstance)
				.map(Button.class::cast)
				.mapToDouble(botao -> Math.max(botao.getMinWidth(), botao.getPrefWidth()))
				.filter(Double::isFinite)
				.max()
				.orElse(0d);
		if (larguraBotao <= 0d) {
			return 435d;
		}

		Insets padding = Insets.EMPTY;
		// Padding comes from the product layout VBox when it is found, and is zero otherwise.
		Node layoutNode = PainelGeralLadoESQUERDO.lookup("#layoutProdutoPrincipal");
		if (layoutNode instanceof VBox layout) {
			padding = layout.getPadding();
		}

		double larguraDuasAcoes = larguraBotao * 2d + rodape.getHgap()
				+ padding.getLeft() + padding.getRight();
		return Math.max(435d, larguraDuasAcoes);
	}



	/**
	 * Pref widths for the left and right panels, as returned by calcularDivisaoPainelPrincipal.
	 */
	record DivisaoPainelPrincipal(double larguraEsquerda, double larguraDireita) {
	}

	/**
	 * A min of 0 and an unbounded max let the HBox shrink or grow the panel freely around the pref
	 * width set here.
	 */
	private void ajustarPainelPrincipal(AnchorPane painel, double largura) {
		HBox.setHgrow(painel, Priority.ALWAYS);
		painel.setMinWidth(0d);
		painel.setPrefWidth(largura);
		painel.setMaxWidth(Double.MAX_VALUE);
	}

	/**
	 * Deferred so the scene exists. It applies the rem sizes once, then hooks the window's size
	 * and position properties.
	 */
	private void configurarEscalaRemTelaPrincipal() {
		Platform.runLater(() -> {
			aplicarEscalaRemTelaPrincipal();
			if (PainelGeralLadoESQUERDO == null || PainelGeralLadoESQUERDO.getScene() == null) {
				return;
			}
			// The cast relies on the scene's window being a Stage.
			Stage janela = (Stage) PainelGeralLadoESQUERDO.getScene().getWindow();
			if (janela != null) {
				// Size changes go through the debounce timer; position changes only check for a
				// monitor change.
				janela.widthProperty().addListener((obs, oldVal, newVal) -> agendarLayoutAposRedimensionamento());
				janela.heightProperty().addListener((obs, oldVal, newVal) -> agendarLayoutAposRedimensionamento());
				// Moving the window can put it on another monitor, which changes the usable area
				// and therefore the minimum size.
				janela.xProperty().addListener((obs, oldVal, newVal) -> atualizarLayoutDepoisDeTrocarMonitor(janela));
				janela.yProperty().addListener((obs, oldVal, newVal) -> atualizarLayoutDepoisDeTrocarMonitor(janela));
			}
		});
	}

	/**
	 * Each size change restarts a 180 ms timer, and the layout pass runs only after 180 ms with no
	 * further change. A resize drag therefore produces one pass at the end, not one per step.
	 */
	private void agendarLayoutAposRedimensionamento() {
		if (reaplicacaoDepoisDoRedimensionamento == null) {
			reaplicacaoDepoisDoRedimensionamento = new PauseTransition(Duration.millis(180));
			reaplicacaoDepoisDoRedimensionamento.setOnFinished(event -> reaplicarLayoutTelaPrincipalDepoisDoPulso());
		}
		reaplicacaoDepoisDoRedimensionamento.stop();
		reaplicacaoDepoisDoRedimensionamento.playFromStart();
	}

	/**
	 * Reapplies layout only when the usable area actually changed. A move within the same monitor
	 * only refreshes the minimum size.
	 */
	private void atualizarLayoutDepoisDeTrocarMonitor(Stage janela) {
		if (configurarTamanhoMinimoJanela(janela)) {
			reaplicarLayoutTelaPrincipalDepoisDoPulso();
		}
	}

	/**
	 * Sizes the row spacing, the content anchors and each side-bar child, using the left panel's
	 * scale and the side bar's current height.
	 */
	private void aplicarEscalaRemTelaPrincipal() {
		if (PainelGeralLadoESQUERDO == null) {
			return;
		}

		double escala = AlraRem.escala(PainelGeralLadoESQUERDO);
		if (painelPrincipalConteudo != null) {
			// A largura útil é calculada em pixels e depois dividida entre os dois painéis.
			painelPrincipalConteudo.setSpacing(AlraRem.rem(escala, 5));
			// The left offset equals the unscaled side-bar width.
			AnchorPane.setLeftAnchor(painelPrincipalConteudo, 48d);
			AnchorPane.setBottomAnchor(painelPrincipalConteudo, 0d);
		}
		// Re-anchors the row and the bar below the menu after the bottom anchor is set.
		atualizarAncoragemAbaixoMenu();

		if (menuLateralAcoes == null) {
			return;
		}

		// Counts Button children and Pane separators. Other node types are neither counted nor
		// resized.
		int quantidadeBotoes = 0;
		int quantidadeSeparadores = 0;
		for (Node node : menuLateralAcoes.getChildren()) {
			if (node instanceof Button) {
				quantidadeBotoes++;
			} else if (node instanceof Pane) {
				quantidadeSeparadores++;
			}
		}

		// The bar's current height is the height budget. It is 0 before layout, and
		// calcularLayoutMenuLateral then skips compression.
		LayoutMenuLateral layoutMenu = calcularLayoutMenuLateral(
				escala,
				menuLateralAcoes.getHeight(),
				quantidadeBotoes,
				quantidadeSeparadores);

		menuLateralAcoes.setAlignment(Pos.CENTER);
		menuLateralAcoes.setSpacing(layoutMenu.espacamento());
		menuLateralAcoes.setPadding(AlraRem.insets(escala, 0, 5, 0, 5));
		AnchorPane.setLeftAnchor(menuLateralAcoes, 0d);
		AnchorPane.setBottomAnchor(menuLateralAcoes, 0d);

		// Margins are cleared so only the computed VBox spacing separates items.
		for (Node node : menuLateralAcoes.getChildren()) {
			VBox.setMargin(node, Insets.EMPTY);
			if (node instanceof Button botao) {
				double tamanho = layoutMenu.tamanhoBotao();
				botao.setMinSize(tamanho, tamanho);
				botao.setPrefSize(tamanho, tamanho);
				botao.setMaxSize(tamanho, tamanho);
				// Padding grows with the button but stops at 4 px. A 30 px button gets min(4, 4) =
				// 4, and a 24 px button gets 24 / 7.5 = 3.2.
				botao.setStyle("-fx-padding: " + Math.min(4d, tamanho / 7.5d) + "px;");
				if (botao.getGraphic() instanceof ImageView icone) {
					icone.setFitWidth(layoutMenu.tamanhoIcone());
					icone.setFitHeight(layoutMenu.tamanhoIcone());
				}
			} else if (node instanceof Pane espaco) {
				double altura = layoutMenu.alturaSeparador();
				espaco.setMinHeight(altura);
				espaco.setPrefHeight(altura);
				espaco.setMaxHeight(altura);
			}
		}
	}

	/**
	 * Scales the base sizes and, when the result overflows the height available, compresses only
	 * the separators and gaps.
	 */
	static LayoutMenuLateral calcularLayoutMenuLateral(
			double escalaConteudo,
			double alturaDisponivel,
			int quantidadeBotoes,
			int quantidadeSeparadores) {

		// Negative counts are treated as zero.
		int botoes = Math.max(0, quantidadeBotoes);
		int separadores = Math.max(0, quantidadeSeparadores);
		int quantidadeItens = botoes + separadores;
		// n items have n - 1 gaps; an empty bar has none.
		int quantidadeEspacos = Math.max(0, quantidadeItens - 1);

		// The button edge is at least 24 px. The icon is at least 16 px but always 4 px smaller
		// than the button.
		double tamanhoBotao = Math.max(24d, AlraRem.rem(escalaConteudo, 30));
		double tamanhoIcone = Math.min(tamanhoBotao - 4d,
				Math.max(16d, AlraRem.rem(escalaConteudo, 22)));
		double alturaSeparador = AlraRem.rem(escalaConteudo, 28);
		double espacamento = AlraRem.rem(escalaConteudo, 10);

		// Example with scaled sizes of 30, 22, 28 and 10: ten buttons and two separators need 300
		// + (56 + 110) = 466 px. With 400 px available the flexible part gets 100 px, a factor of
		// 100 / 166, about 0.60. Separators shrink to about 16.9 px and gaps to about 6.0 px.
		double alturaBotoes = botoes * tamanhoBotao;
		double alturaFlexivel = separadores * alturaSeparador + quantidadeEspacos * espacamento;
		double alturaTotal = alturaBotoes + alturaFlexivel;

		// No compression when the height is unknown (0), when everything fits, or when there is
		// nothing flexible to shrink.
		if (alturaDisponivel > 0d && alturaTotal > alturaDisponivel && alturaFlexivel > 0d) {
			// Os botões preservam a escala; apenas separadores e espaços comprimem para o menu
			// caber na altura disponível.
			double alturaFlexivelDisponivel = Math.max(0d, alturaDisponivel - alturaBotoes);
			// If the buttons alone exceed the height, the factor is 0. Separators and gaps then
			// collapse to 0 while the buttons keep their size.
			double fatorCompressao = Math.min(1d, alturaFlexivelDisponivel / alturaFlexivel);
			alturaSeparador *= fatorCompressao;
			espacamento *= fatorCompressao;
		}

		return new LayoutMenuLateral(tamanhoBotao, tamanhoIcone, alturaSeparador, espacamento);
	}

	/**
	 * Scaled sizes for the side bar, as chosen by calcularLayoutMenuLateral.
	 */
	record LayoutMenuLateral(
			double tamanhoBotao,
			double tamanhoIcone,
			double alturaSeparador,
			double espacamento) {

		/**
		 * Total height the bar takes with these sizes for the given counts. It uses the same
		 * formula as the total in calcularLayoutMenuLateral.
		 */
		double alturaOcupada(int quantidadeBotoes, int quantidadeSeparadores) {
			int botoes = Math.max(0, quantidadeBotoes);
			int separadores = Math.max(0, quantidadeSeparadores);
			int quantidadeEspacos = Math.max(0, botoes + separadores - 1);
			return botoes * tamanhoBotao + separadores * alturaSeparador + quantidadeEspacos * espacamento;
		}
	}

	// Carrega os paineis da venda dentro da tela principal
	
	private void iniciarPanel() {
		// Both panels load in one deferred task with separate try blocks, so a failed left panel
		// does not stop the right one. Each panel is stretched to all four anchors and replaces
		// its host's children.
		Platform.runLater(() -> {
			try {
				// Carrega painelLadoProduto.fxml dentro do painel 
				FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/pdv/painel/painelLadoProduto.fxml"));
				AnchorPane pe = loader.load();
				// The controller is stored before any wiring, so conectarPaineisPdv can find it.
				PainelLadoProdutoController controller = (PainelLadoProdutoController) loader.getController();
				painelProdutoController = controller;
				// The same cart instance is handed to both panels.
				controller.passarEstanciaCarrinho(carrinho);
				controller.atualizarUsuarioLogado();
				// At this point the right panel is not loaded, so this call returns early. The
				// call after the right load does the actual wiring.
				conectarPaineisPdv();
			
				pe.setMinSize(0, 0);
				AnchorPane.setTopAnchor(pe, 0.0);
				AnchorPane.setRightAnchor(pe, 0.0);
				AnchorPane.setBottomAnchor(pe, 0.0);
				AnchorPane.setLeftAnchor(pe, 0.0);	
				// setAll replaces any previous content of the host panel.
				PainelGeralLadoESQUERDO.getChildren().setAll(pe);
				// The footer buttons now exist, so their widths and the diagnostic can be
				// computed.
				agendarAtualizacaoLarguraBotoes("painel-esquerdo-carregado");
				reaplicarLayoutTelaPrincipalDepoisDoPulso();
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println("Erro ao carregar painel: " + e.getMessage());
			}
			
			try {	
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/pdv/painel/painelLadoVendaProduto.fxml"));
			AnchorPane pd= loader.load();
			PainelLadoVendaProdutoController controller = (PainelLadoVendaProdutoController) loader.getController();
			painelVendaProdutoController = controller;
			controller.passarEstanciaCarrinho(carrinho);
			// Passes the stage field as it is right now. It can still be null when neither
			// setStage nor initialize's deferred block has run.
			controller.pegarStageJanelaPrincipal(stage);
			// Both controllers now exist, so this call wires them and the keys.
			conectarPaineisPdv();
			
			pd.setMinSize(0, 0);
			AnchorPane.setTopAnchor(pd, 0.0);
			AnchorPane.setRightAnchor(pd, 0.0);
			AnchorPane.setBottomAnchor(pd, 0.0);
			AnchorPane.setLeftAnchor(pd, 0.0);	
			painelGERALlAdoDIREITO.getChildren().setAll(pd);
			reaplicarLayoutTelaPrincipalDepoisDoPulso();
			}catch (IOException e) {
				System.out.println("Erro ao carregar: " + e.getMessage());
			}
		});
	}
	

	/**
	 * Wires the panels to each other once both are loaded: clearing the sale also clears the
	 * product search, and a receive-order request goes to abrirRecebimentoPedido.
	 */
	private void conectarPaineisPdv() {
		if (painelProdutoController == null || painelVendaProdutoController == null) {
			return;
		}
		painelVendaProdutoController.setAoLimparCampos(() -> painelProdutoController.limparPesquisaProduto());
		painelVendaProdutoController.setAoReceberPedido(this::abrirRecebimentoPedido);
		// Also the point where the keys are installed when the panels finish loading after the
		// scene is ready.
		configurarAtalhosPdvPrincipal();
	}

    /**
     * Installs one scene-level key filter that routes function keys and Alt shortcuts to the
     * panels. It needs both panel controllers and a scene, so whichever caller first sees all
     * three installs it.
     */
    private void configurarAtalhosPdvPrincipal() {
        if (atalhosPdvPrincipalConfigurados
                || painelProdutoController == null
                || painelVendaProdutoController == null
                || PainelGeralLadoESQUERDO == null
                || PainelGeralLadoESQUERDO.getScene() == null) {
            return;
        }

        // Set before the filter is added, so a repeated call cannot add a second filter.
        atalhosPdvPrincipalConfigurados = true;

        // A filter runs before the focused control handles the key, and consume stops the key
        // there. These shortcuts therefore act anywhere in the window, even inside a text field.
        PainelGeralLadoESQUERDO.getScene().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.F1) {
                painelProdutoController.focarPesquisaProduto();
                event.consume();
                return;
            }

            if (event.getCode() == KeyCode.F2) {
                painelProdutoController.acionarVendaRapida();
                event.consume();
                return;
            }

            if (event.getCode() == KeyCode.F3) {
                painelProdutoController.acionarPesquisaAvancada();
                event.consume();
                return;
            }

            if (event.getCode() == KeyCode.F9) {
                painelVendaProdutoController.acionarSelecionarCliente();
                event.consume();
                return;
            }

            if (event.getCode() == KeyCode.F10) {
                painelVendaProdutoController.acionarFinalizar();
                event.consume();
                return;
            }

            // Alt combinations are checked after the plain F-keys. Keys not listed pass through to
            // the focused control untouched.
            if (event.isAltDown() && event.getCode() == KeyCode.A) {
                painelProdutoController.acionarAlterarProduto();
                event.consume();
                return;
            }

            if (event.isAltDown() && event.getCode() == KeyCode.B) {
                painelVendaProdutoController.acionarBuscarPedido();
                event.consume();
                return;
            }

            if (event.isAltDown() && event.getCode() == KeyCode.E) {
                painelVendaProdutoController.acionarSelecionarVeiculo();
                event.consume();
                return;
            }

            if (event.isAltDown() && event.getCode() == KeyCode.G) {
                painelProdutoController.acionarAbrirGrade();
                event.consume();
                return;
            }

            if (event.isAltDown() && event.getCode() == KeyCode.I) {
                painelVendaProdutoController.acionarImprimirOrcamento();
                event.consume();
                return;
            }

            if (event.isAltDown() && event.getCode() == KeyCode.K) {
                painelVendaProdutoController.acionarBuscarOrcamento();
                event.consume();
                return;
            }

            if (event.isAltDown() && event.getCode() == KeyCode.L) {
                painelVendaProdutoController.acionarLimparCampos();
                event.consume();
                return;
            }

            if (event.isAltDown() && event.getCode() == KeyCode.M) {
                painelProdutoController.acionarVenderAvancado();
                event.consume();
                return;
            }

            if (event.isAltDown() && event.getCode() == KeyCode.S) {
                painelVendaProdutoController.acionarSalvarOrcamento();
                event.consume();
                return;
            }

            if (event.isAltDown() && event.getCode() == KeyCode.V) {
                painelVendaProdutoController.acionarSelecionarVendedor();
                event.consume();
                return;
            }

            // Alt with minus and Alt with plus both run the same discount action, covering both
            // keypad and main-row keys. EQUALS is accepted because plus shares that key on many
            // layouts.
            if (event.isAltDown() && (event.getCode() == KeyCode.SUBTRACT || event.getCode() == KeyCode.MINUS)) {
                painelVendaProdutoController.acionarDescontoRateado();
                event.consume();
                return;
            }

            if (event.isAltDown() && (event.getCode() == KeyCode.ADD
                    || event.getCode() == KeyCode.PLUS
                    || event.getCode() == KeyCode.EQUALS)) {
                painelVendaProdutoController.acionarDescontoRateado();
                event.consume();
            }
        });
    }

    /**
     * Opens an order for payment. It goes into the running legacy PDV if one is open, otherwise
     * into a new PDV window whose controller loads the order. A null id does nothing.
     */
    private void abrirRecebimentoPedido(Integer idPedido) {
        if (idPedido == null) {
            return;
        }

        try {
            if (PdvLegacyContext.pdvEstaAberto) {
                PdvContext.carregarPedidoAberto(stage, idPedido);
            } else {
                // The initializer runs on the new PdvPrincipalController after its FXML has
                // loaded.
                abrirPdvSelecionado(
                        PdvLayoutPreferencia.carregar(),
                        controller -> controller.carregarPedidoParaRecebimento(idPedido)
                );
            }
        } catch (Exception e) {
            // Exceptions with no message, or a blank one, are dropped without any alert.
            if (e.getMessage() != null && !e.getMessage().isBlank()) {
                Alerta.mostrarAlerta(stage, e.getMessage());
            }
        }
    }

    /**
     * Must be called with the main window before any action that opens a screen, since it creates
     * janelaAuxiliar. It registers this controller as the delivery-order receiver in two places,
     * then installs the diagnostics and the close handler, which both need stage.
     */
    public void setStage(Stage stage) {
        operacionalMenu.configurarRecebedorPedidoEntrega(this::receberPedidoDaEntrega);
        RecebimentoEntregaContext.configurar(this::receberPedidoDaEntrega);
        // The opener is created with the given window before that window is stored in the stage
        // field.
        this.janelaAuxiliar = new JanelaAuxiliarPrincipal(stage);
        this.stage = stage;
        configurarDiagnosticoJanelaPrincipal();
        configurarFechamentoSistema();
    }

    /**
     * Receives a delivery order in the PDV. It checks PDV permission, then refreshes and checks
     * that the cash register is open. Either failure throws IllegalStateException with a
     * user-facing message, before anything is prepared.
     */
    private void receberPedidoDaEntrega(
            int idPedido,
            FormaPagamentoEntrega forma,
            Runnable aoFaturar
    ) throws Exception {
        if (!Permissao.isPermPDV()) {
            throw new IllegalStateException(
                    "Acesso ao recebimento bloqueado pelo administrador."
            );
        }
        // The cached opening status is refreshed before it is read.
        service.atualizarParametrosAberturaCx();
        if (LoginParametrosStatic.aberturaDeCaixaStatus.getStatus()
                != StatusCaixa.ABERTO) {
            throw new IllegalStateException(
                    "Abra o caixa antes de receber o pedido da entrega."
            );
        }

        // The pending receipt is prepared before the PDV opens. If opening fails, the catch below
        // undoes it.
        RecebimentoEntregaPdv.preparar(idPedido, forma, aoFaturar);
        try {
            if (PdvLegacyContext.pdvEstaAberto) {
                PdvContext.carregarPedidoAberto(stage, idPedido);
            } else {
                abrirPdvSelecionado(
                        PdvLayoutPreferencia.carregar(),
                        controller -> controller.carregarPedidoParaRecebimento(
                                idPedido)
                );
            }
        } catch (Exception e) {
            // Clears the pending receipt so a failed open leaves nothing behind, then rethrows to
            // the caller.
            RecebimentoEntregaPdv.cancelarPendente();
            throw e;
        }
    }

    /**
     * Installs the window listeners that feed DiagnosticoEncerramento, once per controller.
     * Filters capture close requests and the start of a hide; handlers capture the shown and
     * hidden states.
     */
    private void configurarDiagnosticoJanelaPrincipal() {
        if (stage == null || diagnosticoJanelaPrincipalInstalado) {
            return;
        }

        diagnosticoJanelaPrincipalInstalado = true;
        // Records the call stack of each close request, together with whether the event was
        // already consumed.
        stage.addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, event ->
                DiagnosticoEncerramento.registrarPilhaAtual(
                        "JANELA_PRINCIPAL_PEDIDO_FECHAMENTO",
                        detalhesEstadoJanela("eventoConsumido=" + event.isConsumed())
                )
        );
        // A hide with no recorded reason is logged with its stack at the start of hiding, while
        // the stack still shows what triggered it.
        stage.addEventFilter(WindowEvent.WINDOW_HIDING, event -> {
            if (motivoOcultacaoPendente == null) {
                DiagnosticoEncerramento.registrarPilhaAtual(
                        "JANELA_PRINCIPAL_COMECANDO_OCULTAR_SEM_MOTIVO",
                        detalhesEstadoJanela("esperada=false")
                );
            }
        });
        stage.addEventHandler(WindowEvent.WINDOW_SHOWN, event ->
                DiagnosticoEncerramento.registrarEvento(
                        "JANELA_PRINCIPAL_EXIBIDA",
                        detalhesEstadoJanela("")
                )
        );
        // Reads and clears the reason so the next hide starts clean. NAO_INFORMADO counts as
        // unexpected, so a plain hide() ends in a thread-state dump.
        stage.addEventHandler(WindowEvent.WINDOW_HIDDEN, event -> {
            String motivo = motivoOcultacaoPendente;
            motivoOcultacaoPendente = null;
            boolean esperada = motivo != null && !"NAO_INFORMADO".equals(motivo);
            String detalhes = detalhesEstadoJanela(
                    "motivo=" + (motivo != null ? motivo : "NAO_INFORMADO")
                            + System.lineSeparator()
                            + "esperada=" + esperada
            );
            if (esperada) {
                DiagnosticoEncerramento.registrarEvento(
                        "JANELA_PRINCIPAL_OCULTADA",
                        detalhes
                );
            } else {
                DiagnosticoEncerramento.registrarEstadoThreads(
                        "JANELA_PRINCIPAL_OCULTADA_INESPERADAMENTE",
                        detalhes
                );
            }
        });
        // Records that the window diagnostics are now active.
        DiagnosticoEncerramento.registrarEvento(
                "DIAGNOSTICO_JANELA_PRINCIPAL_INSTALADO",
                detalhesEstadoJanela("")
        );
    }

    /**
     * The path that hides the main window with a reason. It logs and returns without hiding when
     * there is no stage or the window is already hidden.
     */
    private void ocultarComMotivo(String motivo) {
        if (stage == null) {
            DiagnosticoEncerramento.registrarPilhaAtual(
                    "FALHA_OCULTAR_TELA_PRINCIPAL",
                    "motivo=" + motivo + System.lineSeparator() + "stage=null"
            );
            return;
        }

        if (!stage.isShowing()) {
            DiagnosticoEncerramento.registrarPilhaAtual(
                    "SOLICITACAO_OCULTAR_TELA_PRINCIPAL_JA_OCULTA",
                    detalhesEstadoJanela("motivo=" + motivo)
            );
            return;
        }

        // Set before hide so the HIDING filter and the HIDDEN handler both see it.
        motivoOcultacaoPendente = motivo;
        DiagnosticoEncerramento.registrarEvento(
                "SOLICITACAO_OCULTAR_TELA_PRINCIPAL",
                detalhesEstadoJanela("motivo=" + motivo)
        );
        stage.hide();
    }

    /**
     * Builds a multi-line snapshot of the logoff, shutdown and PDV flags, plus title, showing,
     * focus and iconified state when a stage exists. A null or blank prefix is left out.
     */
    private String detalhesEstadoJanela(String prefixo) {
        StringBuilder detalhes = new StringBuilder();
        if (prefixo != null && !prefixo.isBlank()) {
            detalhes.append(prefixo).append(System.lineSeparator());
        }
        detalhes.append("fechandoPorLogoff=")
                .append(fechandoPorLogoff)
                .append(System.lineSeparator())
                .append("encerramentoSistemaEmAndamento=")
                .append(encerramentoSistemaEmAndamento)
                .append(System.lineSeparator())
                .append("pdvLegacyAberto=")
                .append(PdvLegacyContext.pdvEstaAberto)
                .append(System.lineSeparator())
                .append("pdvJavaFxAberto=")
                .append(LoginParametrosStatic.PDVEstaAberto);
        if (stage != null) {
            detalhes.append(System.lineSeparator())
                    .append("titulo=")
                    .append(stage.getTitle())
                    .append(System.lineSeparator())
                    .append("showing=")
                    .append(stage.isShowing())
                    .append(System.lineSeparator())
                    .append("focused=")
                    .append(stage.isFocused())
                    .append(System.lineSeparator())
                    .append("iconified=")
                    .append(stage.isIconified());
        }
        return detalhes.toString();
    }

    /**
     * Shows the window, queues a layout pass, then calls AnuncioFreeService.tentarExibirAoAbrir
     * with the stage and opener. The show call and the whole method are timed separately.
     */
    public void show() {
        long inicioTotal = LoginPerformance.agora();
        long inicioShow = LoginPerformance.agora();
        try {
            stage.show();
        } finally {
            LoginPerformance.registrar("login.tela_principal.stage_show", inicioShow);
        }
        reaplicarLayoutTelaPrincipalDepoisDoPulso();
        AnuncioFreeService.tentarExibirAoAbrir(stage, janelaAuxiliar);
        LoginPerformance.registrar("login.tela_principal.show_total", inicioTotal);
    }

    /**
     * Warms up CSS and layout before login: it shows the window fully transparent, computes scales
     * and the split, then hides it again. It must run on the FX thread with a scene root;
     * otherwise it throws IllegalStateException before touching the window.
     */
    public void prepararParaLogin() {
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalStateException(
                    "A preparacao da tela principal deve ocorrer na thread JavaFX."
            );
        }
        if (stage == null || stage.getScene() == null || stage.getScene().getRoot() == null) {
            throw new IllegalStateException(
                    "A tela principal ainda nao possui uma Scene pronta."
            );
        }

        long inicio = LoginPerformance.agora();
        // The original opacity is restored in finally, so the window is not left invisible even if
        // a layout step throws.
        double opacidadeOriginal = stage.getOpacity();
        stage.setOpacity(0.0);
        try {
            long inicioRealizacao = LoginPerformance.agora();
            stage.show();
            LoginPerformance.registrar(
                    "startup.tela_principal.pre_realizar_stage",
                    inicioRealizacao
            );

            // Aplica CSS, layout e escalas com a janela ainda invisivel.
            stage.getScene().getRoot().applyCss();
            stage.getScene().getRoot().layout();
            // The sizing steps run between two CSS and layout passes, so the second pass sees the
            // new scale and widths.
            configurarTamanhoMinimoJanela(stage);
            configurarEscalaVisualTelaPrincipal();
            aplicarEscalaRemTelaPrincipal();
            ajustarDivisaoPainelPrincipal();
            reaplicarEscalaPaineisPrincipais();
            stage.getScene().getRoot().applyCss();
            stage.getScene().getRoot().layout();
        } finally {
            // Hidden with a named reason, so the diagnostics treat it as expected. The hide is
            // skipped when show itself failed.
            if (stage.isShowing()) {
                ocultarComMotivo("AQUECIMENTO_LAYOUT_INICIAL");
            }
            stage.setOpacity(opacidadeOriginal);
        }
        LoginPerformance.registrar(
                "startup.tela_principal.aquecer_css_layout",
                inicio
        );
    }

    /**
     * Hide without a reason: it records the caller's stack first, then hides as NAO_INFORMADO,
     * which the hidden handler reports as unexpected.
     */
    public void hide() {
        DiagnosticoEncerramento.registrarPilhaAtual(
                "SOLICITACAO_OCULTAR_TELA_PRINCIPAL_SEM_MOTIVO",
                detalhesEstadoJanela("motivo=NAO_INFORMADO")
        );
        ocultarComMotivo("NAO_INFORMADO");
    }

    /**
     * Hide used when the PDV opens directly. The PDV_DIRETO reason marks it as expected.
     */
    public void hideParaPdvDireto() {
        ocultarComMotivo("PDV_DIRETO");
    }

    /**
     * Each call pairs a menu or item with a classpath image path. The service does the loading.
     */
    private void carregarIcones() {

        service.setMenuIcon(imAberturaDeCaixa, "/icon/abertura caixaPreto.png");
        service.setMenuIcon(imRetiradaDeCaixa, "/icon/retirada caixaPreto.png");
        service.setMenuIcon(imFechamentoDeCaixa, "/icon/fechamento caixa2Preto.png");
        service.setMenuIcon(imFechamentoSuper, "/icon/fechamento caixaPreto.png");
        service.setMenuIcon(imEstornoProdutoVendido, "/icon/estorno produto.png");
        service.setMenuIcon(imBaixarProdutoDef, "/icon/produtos defeito.png");
        service.setMenuIcon(imCentralEntregas, "/icon/veiculoPreto.png");
        service.setMenuIcon(imReceberPagamento, "/icon/dinheiroPreto.png");
        service.setMenuIcon(imImpEtique, "/icon/impressora.png");
        service.setMenuIcon(imCargaBalanca, "/icon/balança.png");
        service.setMenuIcon(imLogoff, "/icon/logoffPreto.png");

        service.setMenuIcon(menuProduto, "/icon/cadernoPreto.png");
        service.setMenuIcon(imNovoProduto, "/icon/cadernoPreto.png");
        service.setMenuIcon(imAlterarProdutos, "/icon/cadernoPreto.png");
        service.setMenuIcon(imnAlterarProdutoTabela, "/icon/cadernoPreto.png");
        service.setMenuIcon(imProdutosInativos, "/icon/deletarPreto.png");
        service.setMenuIcon(imNovoProdutoViaXML, "/icon/importPreto.png");
        service.setMenuIcon(imimVincularEStoquePr, "/icon/entrada estoquePreto.png");
        service.setMenuIcon(imUnirCadastroPro, "/icon/pluginPreto.png");
        service.setMenuIcon(menuMenuKitDProdutos, "/icon/pluginPreto.png");
        service.setMenuIcon(imExecutarP, "/icon/positivoPreto.png");
        service.setMenuIcon(imConfiguracaoP, "/icon/pluginPreto.png");
        service.setMenuIcon(imHistoricoP, "/icon/relatorio2Preto.png");
        service.setMenuIcon(imPadraoTRibutarioCadastro, "/icon/grupo tributarioPreto.png");
        service.setMenuIcon(imConfiguracaoCfop, "/icon/grupo tributarioPreto.png");
        service.setMenuIcon(imCentralRtc, "/icon/grupo tributarioPreto.png");
        service.setMenuIcon(imEstoque, "/icon/entrada estoquePreto.png");
        service.setMenuIcon(imEstornoObdeVia, "/icon/entrada estoquePreto.png");
        service.setMenuIcon(imPromocao, "/icon/promocaoPreto.png");

        service.setMenuIcon(menuOS, "/icon/osPreto.png");
        service.setMenuIcon(imNovoOS, "/icon/os2Preto.png");
        service.setMenuIcon(imLocalizarOS, "/icon/lupa.png");
        service.setMenuIcon(imVeiculo, "/icon/veiculoPreto.png");

        service.setMenuIcon(menuLORLANEX, "/icon/lorlanexPreto.png");
        service.setMenuIcon(IMovLORLANEX, "/icon/lorlanexPreto.png");
        service.setMenuIcon(IEntSaiLORLANEX, "/icon/lorlanexPreto.png");
        service.setMenuIcon(iInventarioLORLANEX, "/icon/inventarioPreto.png");
        service.setMenuIcon(iCardFarm, "/icon/lorlanexPreto.png");
        service.setMenuIcon(iPrescritor, "/icon/lorlanexPreto.png");
        service.setMenuIcon(iReceitasLorlanex, "/icon/lorlanexPreto.png");

        service.setMenuIcon(menuMENUclientes, "/icon/clientes.png");
        service.setMenuIcon(imVendaPorCliente, "/icon/clientes.png");
        service.setMenuIcon(imVendaPorClientePedido, "/icon/clientes.png");
        service.setMenuIcon(MCadastro, "/icon/clientes.png");
        service.setMenuIcon(imAnisversariantes, "/icon/clientes.png");
        service.setMenuIcon(imCreditoLoja, "/icon/clientes.png");
        service.setMenuIcon(menuClientes, "/icon/clientesPreto.png");
        service.setMenuIcon(imPessoaFisica, "/icon/clientesPreto.png");
        service.setMenuIcon(imPessoaJuridica, "/icon/clientesPreto.png");
        service.setMenuIcon(imCadastrarPF, "/icon/clientesPreto.png");
        service.setMenuIcon(imAlterarPF, "/icon/bClientePreto.png");
        service.setMenuIcon(imCadastrarPJ, "/icon/clientesPreto.png");
        service.setMenuIcon(imAlterarPJ, "/icon/bClientePreto.png");

        service.setMenuIcon(mFornecedor, "/icon/fornecedorPreto.png");
        service.setMenuIcon(imCadastrarFOR, "/icon/fornecedorPreto.png");
        service.setMenuIcon(imAtualizarFOR, "/icon/fornecedorPreto.png");

        service.setMenuIcon(menuRecDebito, "/icon/cartaoPreto.png");
        service.setMenuIcon(imFormaPagamentoTranferencia, "/icon/cheque relaPreto.png");
        service.setMenuIcon(imFormaPagCartao, "/icon/cartao de creditoPreto.png");
        service.setMenuIcon(imConfiguracaoTEF, "/icon/cartao de creditoPreto.png");

        service.setMenuIcon(menuOrdemCompra, "/icon/ordemCompraPreto.png");
        service.setMenuIcon(imimGerarOrdemCompra, "/icon/ordemCompraPreto.png");
        service.setMenuIcon(imRealatorioOrdeComp, "/icon/ordemCompraPreto.png");
        service.setMenuIcon(imCompararOrcamento, "/icon/ordemCompraPreto.png");

        service.setMenuIcon(menuItemComissoes, "/icon/money2Preto.png");
        service.setMenuIcon(menuItemRelComissoes, "/icon/relatorio2Preto.png");
        service.setMenuIcon(menuConfComissoes, "/icon/moneyPreto.png");

        service.setMenuIcon(menuSped, "/icon/contabilPreto.png");
        service.setMenuIcon(menuGerarSped, "/icon/exportarPreto.png");
        service.setMenuIcon(menuSpedGerados, "/icon/cadernoPreto.png");

        service.setMenuIcon(imDuplicataRec, "/icon/dup recebPreto.png");
        service.setMenuIcon(imFluxoDespesas, "/icon/despesasPreto.png");

        service.setMenuIcon(imNFe, "/icon/emitirNfPreto.png");
        service.setMenuIcon(imExtrairNFe, "/icon/contabilPreto.png");

        service.setMenuIcon(menuFaturamento, "/icon/faturamento.png");
        service.setMenuIcon(menuVendasProdutos, "/icon/relatorio2.png");
        service.setMenuIcon(menuEstoqueRelatorios, "/icon/inventario.png");
        service.setMenuIcon(menuFinanceiroRelatorios, "/icon/despesasPreto.png");


        service.setMenuIcon(imDre, "/icon/faturamento.png");
        service.setMenuIcon(imAssistenteIA, "/icon/assistente ia.png");
        service.setMenuIcon(imFaturamnetoMes, "/icon/faturamento.png");
        service.setMenuIcon(imFaturamentoDia, "/icon/faturamento.png");
        service.setMenuIcon(imFaturamnetoHora, "/icon/faturamento.png");
        service.setMenuIcon(imProdutoVendidoMatgemDeContribuicao, "/icon/relatorio2.png");
        service.setMenuIcon(imItemVeiculo, "/icon/veiculo.png");
        service.setMenuIcon(imFaturamentoDeCaixa, "/icon/fechamento caixa rela.png");
        service.setMenuIcon(imInventario, "/icon/inventario.png");
        service.setMenuIcon(imInventarioAnual, "/icon/inventario.png");

        service.setMenuIcon(imPedidos, "/icon/pedido6.png");
        service.setMenuIcon(imAtualizacaoCadastroProduto, "/icon/ajustar estoque.png");
        service.setMenuIcon(imEntradaDeEStoque, "/icon/entrada estoque (2).png");
        service.setMenuIcon(imEstornoDePrtoduto, "/icon/estorno (2).png");
        service.setMenuIcon(imProdutosDefeitos, "/icon/produtos defeito.png");
        service.setMenuIcon(imReiComissoes, "/imagens/relatorio comissao.png");
        service.setMenuIcon(imLoteValidade, "/icon/lote validade.png");
        service.setMenuIcon(imTranferenciaBancaria, "/icon/cheque rela.png");
        service.setMenuIcon(imFluxoCartao, "/icon/cartao de credito.png");
        service.setMenuIcon(imLicencaBoleto, "/icon/finalizar.png");

        service.setMenuIcon(imLicencaSistema, "/icon/Licenca do sistema.png");
        service.setMenuIcon(menuDadosEmpresa, "/icon/fornec.png");
        service.setMenuIcon(imFuncionario, "/icon/bClientePre.png");

        service.setMenuIcon(menuBancoDado, "/icon/import.png");
        service.setMenuIcon(IMiMPORTApf, "/icon/import.png");
        service.setMenuIcon(imImportarPJ, "/icon/import.png");
        service.setMenuIcon(imImportaFornecedor, "/icon/import.png");
        service.setMenuIcon(imImportaContasPagar, "/icon/import.png");
        service.setMenuIcon(imImportaFornecedor, "/icon/import.png");
        service.setMenuIcon(imImportarProduto, "/icon/import.png");

        service.setMenuIcon(menuConfNFCe, "/icon/emitirNf.png");
        service.setMenuIcon(imNFCeContigencia, "/icon/emitirNf.png");
        service.setMenuIcon(imConfiguracao, "/icon/emitirNf.png");
        service.setMenuIcon(imAtivarContigencia, "/icon/emitirNf.png");

        service.setMenuIcon(MAPI, "/icon/plugin.png");

        service.setMenuIcon(ultTranfer, "/imagens/mult loja.png");
        service.setMenuIcon(imStatusUltimat, "/imagens/mult loja.png");
        service.setMenuIcon(ultFaturamento, "/imagens/relatorio1.png");
        service.setMenuIcon(ultInventario, "/imagens/mult loja.png");
        service.setMenuIcon(ultPedido, "/imagens/pedido6.png");
        service.setMenuIcon(ultCliente, "/imagens/conj.png");

        service.setMenuIcon(imImpressora1, "/imagens/caderno.png");
        service.setMenuIcon(imImpressora, "/icon/impressora.png");
        service.setMenuIcon(imLayoutSitema, "/icon/layout.png");
        service.setMenuIcon(imConfEmail, "/imagens/email.png");

        service.setMenuIcon(imConfBalanca, "/icon/balança.png");
        service.setMenuIcon(imGaveta, "/icon/dup receber.png");
        service.setMenuIcon(imParcelamento, "/icon/cartao de creditoPreto.png");
        service.setMenuIcon(imStatusAtualizacao, "/icon/status atualizacao.png");
        service.setMenuIcon(imNossoSite, "/icon/site.png");
        service.setMenuIcon(imCanalDoYoutube, "/icon/youtube.png");
        service.setMenuIcon(imManualDoSistema, "/icon/manual.png");
        service.setMenuIcon(imValidadeCertificadoDigital, "/icon/validade.png");
        service.setMenuIcon(imPastaBakupNFeNFCe, "/icon/backup.png");
    }

    // Método para carregar icones botões
    private void carregarIconesBotao() {

        // Side-bar icons. aplicarEscalaRemTelaPrincipal later resizes any ImageView graphic these
        // produce.
        service.setButtonIcon(bAberturacx, "/icon/abertura caixa.png");
        service.setButtonIcon(bSangria, "/icon/retirada caixa.png");
        service.setButtonIcon(bFecharCaixa, "/icon/fechamento caixa2.png");
        service.setButtonIcon(bFecharCaixaSuper, "/icon/fechamento caixa.png");
        service.setButtonIcon(bCadProduto, "/icon/caixa.png");
        service.setButtonIcon(bEstoque, "/icon/entrada estoque.png");
        service.setButtonIcon(bReceberPedido, "/icon/dinheiro.png");
        service.setButtonIcon(bClienteA, "/icon/bCliente.png");
        service.setButtonIcon(bEstoque3, "/icon/dup receb.png");
        service.setButtonIcon(bEstoque4, "/icon/despesas.png");
        service.setButtonIcon(bOS, "/icon/os.png");
        service.setButtonIcon(bOSAltera, "/icon/os2.png");
        service.setButtonIcon(bNf, "/icon/nfe.png");
        service.setButtonIcon(btLogoff, "/icon/logoff.png");

    }

    /**
     * Groups the image and tooltip setup that initialize runs after the event binding.
     */
    private void iniciarIcones(){
        carregarIconesBotao();
        carregarIcones();
        carregarTooltip();
    }

    /**
     * The shortcut text only appears inside the tooltip; no key is bound here.
     */
    private void carregarTooltip() {

        configurarTooltip(bAberturacx, "Abertura de caixa", "Alt+Q");
        configurarTooltip(bSangria, "Sangria", "F6");
        configurarTooltip(bFecharCaixa, "Fechamento de caixa", "F7");
        configurarTooltip(bFecharCaixaSuper, "Fechamento de caixa supervisor", "F8");
        configurarTooltip(bCadProduto, "Cadastro de produto", "F12");
        configurarTooltip(bEstoque, "Entrada estoque", null);
        configurarTooltip(bReceberPedido, "PDV", "F5");
        configurarTooltip(bClienteA, "Alterar cliente", "Alt+Y");
        configurarTooltip(bEstoque3, "Cadastro rapido", null);
        configurarTooltip(bEstoque4, "Lembrete", null);
        configurarTooltip(bOS, "Ordem de servico", null);
        configurarTooltip(bOSAltera, "Localizar ordem de serviço", null);
        configurarTooltip(bNf, "NFe", null);
        configurarTooltip(btLogoff, "Logoff", "Alt+X");

    }

    /**
     * Replaces any tooltip the button already has with one built by textoTooltip.
     */
    private static void configurarTooltip(Button botao, String descricao, String atalho) {

        botao.setTooltip(new Tooltip(textoTooltip(descricao, atalho)));

    }

    // Acrescenta o atalho entre "< >" quando houver um
    static String textoTooltip(String descricao, String atalho) {

        // Examples: ("Sangria", "F6") gives "Sangria <F6>", and a null or blank shortcut gives
        // just "Sangria".
        if (atalho == null || atalho.isBlank()) {

            return descricao;

        }

        return descricao + " <" + atalho + ">";

    }


    /*********************************************************************************************************
     * CONFIGURANDO OS EVENTOS DO MENU
     * *******************************************************************************************************/

    //configurando do botão
    private void iniciarEventoBotao(){
        // Operational and cadastro buttons are bound by their helpers; the remaining buttons are
        // bound inline below.
        operacionalMenu.configurarBotoes(bAberturacx, bSangria, bFecharCaixa, bFecharCaixaSuper, btLogoff);
        cadastroMenu.configurarBotoes(bCadProduto, bClienteA);
        bEstoque.setOnAction(e-> entEstoque());
        pdvMenu.configurarBotao(bReceberPedido);
        // These two buttons are removed from the bar instead of being bound.
        ocultarBotaoLateral(bEstoque3);
        ocultarBotaoLateral(bEstoque4);
        bOS.setOnAction(e-> novaOS());
        bOSAltera.setOnAction(e-> localizarOS());
        bNf.setOnAction(e-> emissaoNFe());
    }

    /**
     * Hides, unmanages, disables and clears the action. The button takes no space in the VBox and
     * stays inert even if someone later makes it visible. A null button is ignored.
     */
    private void ocultarBotaoLateral(Button botao) {

        if (botao == null) {

            return;

        }

        botao.setVisible(false);
        botao.setManaged(false);
        botao.setDisable(true);
        botao.setOnAction(null);

    }

    //configurando menu operacional e PDV
    private void iniciarEventoOperacional(){
        // Items must follow the order the operational helper expects.
        operacionalMenu.configurarMenu(
                imAberturaDeCaixa,
                imRetiradaDeCaixa,
                imFechamentoDeCaixa,
                imFechamentoSuper,
                imEstornoProdutoVendido,
                imBaixarProdutoDef,
                imCentralEntregas,
                imImpEtique,
                imCargaBalanca,
                imLogoff
        );
        // The receive-payment item opens the PDV exactly like the side button.
        pdvMenu.configurarMenu(imReceberPagamento);
    }
    //configurando menu cadastro
    private void iniciarEventoCadastro(){
        // Same positional rule as the operational menu. The list covers items from several visual
        // groups: products, customers, suppliers, service orders and LORLANEX. Adding an item to the
        // FXML without adding it here leaves it with no action.
        cadastroMenu.configurarMenu(
                imnAlterarProdutoTabela,
                imNovoProduto,
                imAlterarProdutos,
                imProdutosInativos,
                imNovoProdutoViaXML,
                imimVincularEStoquePr,
                imUnirCadastroPro,
                imExecutarP,
                imConfiguracaoP,
                imHistoricoP,
                imPadraoTRibutarioCadastro,
                imConfiguracaoCfop,
                imCentralRtc,
                imEstoque,
                imEstornoObdeVia,
                imCadastrarPF,
                imAlterarPF,
                imCadastrarPJ,
                imAlterarPJ,
                imCadastrarFOR,
                imAtualizarFOR,
                imPromocao,
                imNovoOS,
                imLocalizarOS,
                imVeiculo,
                IMovLORLANEX,
                IEntSaiLORLANEX,
                iInventarioLORLANEX,
                iCardFarm,
                iPrescritor,
                iReceitasLorlanex
        );

    }

    private void iniciarEventoFinanceiro(){
        // Boleto items check access at click time and do nothing, with no message, when access is
        // missing.
        imBoletosErp.setOnAction(e-> {
            if (AcessoModuloBoletos.podeAbrirFinanceiro()) {
                BoletosTela.abrir(stage);
            }
        });
        imBoletosApi.setOnAction(e-> {
            if (AcessoModuloBoletos.podeConfigurar()) {
                ConfiguracaoBoletosTela.abrir(stage);
            }
        });
        financeiroMenu.configurarMenu(
                imDuplicataRec,
                imFluxoDespesas,
                imimGerarOrdemCompra,
                imRealatorioOrdeComp,
                imCompararOrcamento,
                imFormaPagamentoTranferencia,
                imFormaPagCartao,
                imConfiguracaoTEF,
                menuItemRelComissoes,
                menuConfComissoes,
                imNFe,
                imExtrairNFe,
                menuGerarSped,
                menuSpedGerados
        );

    }

    /**
     * Builds one menu item per report option from RelatoriosHomologacao, adds each to its group
     * menu, then sorts the groups and binds the fixed report items.
     */
    private void iniciarEventoRelatorio() {
        for (RelatoriosHomologacao.Opcao opcao : RelatoriosHomologacao.opcoes()) {
            MenuItem item = new MenuItem(opcao.nome());
            service.setMenuIcon(item, opcao.icone());
            item.setOnAction(e -> {
                // Checked at click time; a denied click does nothing, with no message.
                if (!Permissao.isPermRelatorio()) {
                    return;
                }
                try {
                    String fxml = RelatoriosHomologacao.fxml(opcao);
                    // These two report screens open with the origin window's scale and no
                    // controller setup. Every other option opens with the main-screen profile, and
                    // its controller receives the option through configurar.
                    if ("/fxml/main/curvaAbcProdutos.fxml".equals(fxml)) {
                        janelaAuxiliar.showFullComEscalaDaOrigem(opcao.nome(), fxml, controller -> {});
                    } else if ("/fxml/main/perfilSemanalHorario.fxml".equals(fxml)) {
                        janelaAuxiliar.showFullComEscalaDaOrigem(opcao.nome(), fxml, controller -> {});
                    } else {
                        janelaAuxiliar.showFullComPerfilTelaPrincipal(opcao.nome(), fxml, (RelatorioHomologacaoController c) -> c.configurar(opcao));
                    }
                } catch (Exception ex) {
                    Alerta.mostrarAlerta(stage, "Não foi possível abrir o relatório.");
                }
            });
            // Items are appended after the group's FXML items; the later sort interleaves both by
            // name.
            grupoDoRelatorio(opcao.grupo()).getItems().add(item);
        }
        ordenarRelatoriosPorNome();
        // Forced visible here; visualizarItemMenu does not change this item.
        imAssistenteIA.setVisible(true);
        imAssistenteIA.setOnAction(e -> abrirAssistenteIA());
        relatorioMenu.configurarMenu(imFaturamentoDia, imFaturamnetoMes, imFaturamnetoHora, imProdutoVendidoMatgemDeContribuicao,
                imItemVeiculo, imFaturamentoDeCaixa, imInventario, imPedidos, imAtualizacaoCadastroProduto,
                imEntradaDeEStoque, imEstornoDePrtoduto, imProdutosDefeitos,
                imReiComissoes, imLoteValidade,
                imVendaPorCliente, imVendaPorClientePedido, MCadastro, imAnisversariantes,
                imTranferenciaBancaria, imFluxoCartao, imCreditoLoja);
        // The annual inventory item is bound directly rather than through the report helper.
        imInventarioAnual.setOnAction(e -> abrirInventarioAnual());
    }

    private void ordenarRelatoriosPorNome() {
        Collator portugues = Collator.getInstance(Locale.forLanguageTag("pt-BR"));
        portugues.setStrength(Collator.PRIMARY);
        Comparator<MenuItem> porNome = Comparator.comparing(MenuItem::getText, portugues)
                .thenComparing(MenuItem::getText);
        menuFaturamento.getItems().sort(porNome);
        menuVendasProdutos.getItems().sort(porNome);
        menuEstoqueRelatorios.getItems().sort(porNome);
        menuMENUclientes.getItems().sort(porNome);
        menuFinanceiroRelatorios.getItems().sort(porNome);
    }

    /**
     * A switch expression over the enum with no default, so a new group constant without a case
     * here stops compilation.
     */
    private Menu grupoDoRelatorio(RelatoriosHomologacao.Grupo grupo) {
        return switch (grupo) {
            case GERENCIAL_FATURAMENTO -> menuFaturamento;
            case VENDAS_PRODUTOS -> menuVendasProdutos;
            case ESTOQUE -> menuEstoqueRelatorios;
            case CLIENTES -> menuMENUclientes;
            case FINANCEIRO -> menuFinanceiroRelatorios;
        };
    }

    /**
     * Administrative items in the order the helper expects.
     */
    private void iniciarEventoADM() {
        administrativoMenu.configurarMenu(imLicencaBoleto, imLicencaSistema,
                menuDadosEmpresa, imFuncionario, IMiMPORTApf, imImportarPJ,
                imImportaFornecedor, imImportaContasPagar, imImportarProduto, imNFCeContigencia, imConfiguracao,
                imAtivarContigencia, imDeOlhoNimpostoIBPT, imVincularIfood, imINicioIfood, imStatusIfood, imPedidoIfood, imPastaBakupNFeNFCe
                , imConciliacaoBancariaApi
        );
    }

    /**
     * Welvivio items in the same order as the callbacks given to the helper.
     */
    private void iniciarEventoWelviVio() {
        welvivioMenu.configurarMenu(
                ultTranfer,
                ultFaturamento,
                ultInventario,
                ultPedido,
                ultCliente,
                imStatusUltimat
        );
    }

    private void iniciarEventoAjuste() {
        ajusteMenu.configurarMenu(imImpressora, imConfBalanca, imGaveta, imParcelamento, imStatusAtualizacao, imLayoutSitema);
        // Items 1 and 2 call escolherPdv with the matching number.
        itemPDV1.setOnAction(e -> escolherPdv(1));
        itemPDV2.setOnAction(e -> escolherPdv(2));
        // Opens a different FXML from iniciarImpressora under the same title. Errors show the
        // exception message.
        imImpressora1.setOnAction(e -> {
            try {
                janelaAuxiliar.showComPerfilTelaPrincipal("Configuração De impressora", "/fxml/ajuste/impressora/configuracaoImpressora.fxml", null);
            } catch (Exception ex) {
                Alerta.mostrarAlerta(stage, ex.getMessage());
            }
        });
        // Remote support uses the installation location held in AjudaContext. Failures show the
        // exception message.
        imSolicitarSuporteRemoto.setOnAction(e -> {
            try {
                AjudaActions.solicitarSuporteRemoto(ajuda.AjudaContext.localInstalacao);
            } catch (Exception ex) {
                Alerta.mostrarAlerta(stage, ex.getMessage());
            }
        });
    }

    /**
     * Opens the layout editor with the main-screen profile. On error the message is shown and the
     * stack printed.
     */
    private void iniciarLayout() {
        try {
            janelaAuxiliar.showComPerfilTelaPrincipal("Layout", "/fxml/layout/editarLayout.fxml", null);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Printer setup with the main-screen profile; the alternate printer screen is a separate item.
     */
    private void iniciarImpressora() {
        try {
            janelaAuxiliar.showComPerfilTelaPrincipal("Configuração De impressora", "/fxml/ajuste/impressora/impressora.fxml", null);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Opened with plain show, without the main-screen profile the neighbouring settings screens
     * use.
     */
    private void iniciarConfgBalanca() {
        try {
            janelaAuxiliar.show("Configuração Balança", "/fxml/ajuste/balanca/configuracaoBalanca.fxml");
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Installment settings with the main-screen profile.
     */
    private void iniciarParcelamento() {
        try {
            janelaAuxiliar.showComPerfilTelaPrincipal("Configuração de parcelamento", "/fxml/ajuste/parcelamento/configuracaoParcelamento.fxml", null);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Binds the shared status model into the screen. On failure it shows the error, then a second
     * alert with the model's text summary, so the update status is still readable.
     */
    private void abrirStatusAtualizacao() {
        try {
            janelaAuxiliar.showComPerfilTelaPrincipal("Status da Atualização", "/fxml/administrativo/atualizacaoAgendada/statusAtualizacao/status_atualizacao.fxml",
                    (StatusAtualizacaoController controller) -> controller.bind(LoginParametrosStatic.statusModel));
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, LoginParametrosStatic.statusModel.toResumo());
        }
    }

    private void iniciarEventoAjuda() {
        ajudaMenu.configurarMenu(
                imNossoSite,
                imCanalDoYoutube,
                imManualDoSistema,
                imValidadeCertificadoDigital
        );
        // The help menu's update-info item reuses the same status screen.
        imInformacaoAtualizacao.setOnAction(e -> abrirStatusAtualizacao());
    }

    /**
     * Certificate screen with its checkbox hidden through the controller.
     */
    private void iniciarCertificado() {
        try {
            janelaAuxiliar.showComPerfilTelaPrincipal("Faça o certificado com nossa empresa", "/fxml/ajuda/certificadoDigital.fxml",
                    (CertificadoDigitalController controller) -> controller.setMostrarCheckBox(false));
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Cash drawer settings with the main-screen profile.
     */
    private void iniciargaveta() {
        try {
            janelaAuxiliar.showComPerfilTelaPrincipal("Gaveta", "/fxml/ajuste/gaveta/gavetadimdim.fxml", null);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs each binding step once, from initialize.
     */
    private void iniciarEvento() {
        iniciarEventoBotao();
        iniciarEventoOperacional();
        iniciarEventoCadastro();
        iniciarEventoFinanceiro();
        iniciarEventoRelatorio();
        iniciarEventoADM();
        iniciarEventoWelviVio();
        iniciarEventoAjuste();
        iniciarEventoAjuda();
    }

    /**
     * Each Welvivio opener runs semAcessoWelvivio with its own permission and opens its window
     * only when that returns false.
     */
    private void abrirStatusUltimate() {
        if (semAcessoWelvivio(Permissao.isPermStatusUltimateWelvivio())) return;
        StatusUltimateWelvivio.abrir(stage);
    }

    private void abrirPedido() {
        if (semAcessoWelvivio(Permissao.isPermRelPedidoWelvivio())) return;
        RelatorioPedidoWelvivio.abrir(stage);
    }

    private void abrirCliente() {
        if (semAcessoWelvivio(Permissao.isPermRelClienteFornecedorWelvivio())) return;
        RelatorioClienteWelvivio.abrir(stage);
    }

    private void abrirFechamentoCaixaWelvivio() {
        if (semAcessoWelvivio(Permissao.isPermRelFechamentoCaixaWelvivio())) return;
        RelatorioFechamentoCaixaWelvivio.abrir(stage);
    }

    private void abrirInventarioWelvivio() {
        if (semAcessoWelvivio(Permissao.isPermRelInventarioWelvivio())) return;
        RelatorioInventarioWelvivio.abrir(stage);
    }

    /**
     * Passes the main window bounds on to WelvivioContext. The null check skips this while no
     * stage has been set.
     */
    private void atualizarJanelaPrincipalWelvivio() {
        if (stage != null) {
            WelvivioContext.configurarJanelaPrincipalBounds(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
        }
    }

    private void chamaTranferenciaWelvivio() {
        if (semAcessoWelvivio(Permissao.isPermTransferenciaPedidoWelvivio())) return;
        TransferenciaPedidoWelvivio.abrir(stage);
    }

    /**
     * Returns true after showing a message when access is refused. The general and specific
     * permissions are checked before the module subscription, so a user without rights sees the
     * restriction rather than the subscription notice. Example: module off with both permissions
     * granted gives the info notice.
     */
    private boolean semAcessoWelvivio(boolean permissaoEspecifica) {
        if (!podeAcessarWelvivio() || !permissaoEspecifica) {
            Alerta.mostrarAlerta(stage, "Restrição", "Acesso bloqueado pelo administrador!");
            return true;
        }
        if (!Modulos.isWELVIVIO()) {
            Alerta.mostrarInfo(stage,
                    "Módulo Welvivio não está ativo",
                    "O Welvivio é um módulo adicional por assinatura e não está ativo neste sistema. Para habilitar a gestão integrada entre lojas, entre em contato com nosso atendimento.");
            return true;
        }
        return false;
    }

    /**
     * The same rule configurarVisibilidadeWelvivio uses to show the Welvivio menu.
     */
    private boolean podeAcessarWelvivio() {
        return Permissao.isPermFuncaoWelvivio();
    }

    /**
     * Opens the XML backup folder setting with the origin window's scale.
     */
    private void chamaNFeBackupPasta() {
        try {
            janelaAuxiliar.showComEscalaDaOrigem("Definir Pasta de backup de xml ", "/fxml/administrativo/backup de xml/backupXml.fxml", null);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Constructing ExibirPedidos is the whole action. A construction error becomes an error dialog
     * prepared with the main window's scale.
     */
    private void abrirPedidoIfood() {
        try {
            new ExibirPedidos();
        } catch (Exception e) {
            var alert = new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.ERROR);
            alert.setTitle("Erro");
            alert.setHeaderText(null);
            alert.setContentText(e.getMessage());
            JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(alert, stage);
            alert.showAndWait();
        }
    }

    /**
     * Manual, site and channel openers delegate to AjudaActions and show any exception message as
     * an alert.
     */
    private void abrirManualSistema() {
        try {
            AjudaActions.abrirManualSistema();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void abrirNossoSite() {
        try {
            AjudaActions.abrirNossoSite();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void abrirYoutube() {
        try {
            AjudaActions.abrirCanalYoutube();
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Shows the current status value as text. String.valueOf turns a null status into the text
     * "null".
     */
    private void abrirStatusifood() {
        var alert = new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.INFORMATION);
        alert.setTitle("Informação");
        alert.setHeaderText(null);
        alert.setContentText(String.valueOf(LoginParametrosStatic.funcaoIfood.getStatus()));
        JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(alert, stage);
        alert.showAndWait();
    }

    private void abrirInicio() {
        new ifood.funcao.StatusServico();
    }

    /**
     * Toggles the link. A status of 1 means linked, and the user may confirm unlinking, which
     * deletes a row through ConexaoBD and sets the in-memory status to 0. Any other status opens
     * the linking window.
     */
    private void abrirVincularIFOOD() {

        if (FuncaoIfood.getIfood().getStatus() == 1) {
            var confirm = new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.CONFIRMATION);
            confirm.setTitle("Confirmação");
            confirm.setHeaderText("Aplicativo já vinculado");
            confirm.setContentText("Aplicativo Nuvix já vinculado, deseja desfazer o vínculo com iFood?");

            ButtonType btnSim = new ButtonType("Sim");
            ButtonType btnNao = new ButtonType("Não", ButtonBar.ButtonData.CANCEL_CLOSE);
            confirm.getButtonTypes().setAll(btnSim, btnNao);
            JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(confirm, stage);

            confirm.showAndWait().ifPresent(response -> {
                if (response == btnSim) {
                    // try-with-resources closes the connection after the delete and the info
                    // dialog, or when either throws.
                    try (var cx = new ConexaoBD();) {
                        cx.codSQL("delete from inf_versao where id_versao = 4867700");
                        LoginParametrosStatic.funcaoIfood.getIfood().setStatus(0);
                        var info = new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.INFORMATION);
                        info.setTitle("Informação");
                        info.setHeaderText(null);
                        info.setContentText("Aplicativo desvinculado do iFood");
                        JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(info, stage);
                        info.showAndWait();
                    } catch (Exception e) {
                        var error = new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.ERROR);
                        error.setTitle("Erro");
                        error.setHeaderText(null);
                        error.setContentText(e.getMessage());
                        JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(error, stage);
                        error.showAndWait();
                    }
                }
            });

        } else {
            // The main window is disabled through JanelaPrincipalContext before the linking window
            // opens; this method does not enable it again.
            JanelaPrincipalContext.setEnabled(false);

            try {
                new ifood.janelas.FazendoVinculo();
            } catch (Exception e) {
                var error = new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.ERROR);
                error.setTitle("Erro");
                error.setHeaderText(null);
                error.setContentText(e.getMessage());
                JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(error, stage);
                error.showAndWait();
            }

        }

    }

    private void chamaPixNaTela() {
        new PixNaTela();
    }

	/**
	 * Errors show a fixed message instead of the exception text.
	 */
	private void abrirConexaoBancariaApi() {
		try {
			ConfiguracaoBancariaController.abrir(stage);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, "Conexão bancária",
					"Não foi possível abrir a configuração da conexão bancária.");
		}
	}

	/**
	 * Token definition screen, opened with the origin window's scale.
	 */
	private void abrirDeOlhoIBPT() {
		try {
			janelaAuxiliar.showComEscalaDaOrigem("Definir Token ",
					"/fxml/administrativo/pluginApi/definirToken.fxml",
					null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	/**
	 * Toggles the static NFC-e contingency flag. Turning it on needs confirmation; turning it off
	 * is immediate. The flag lives in memory, which is why the prompt says it lasts until restart.
	 */
	private void abrirContigencia() {
		if (!Permissao.NFCeContigencia) {
			boolean go = Alerta.confirmar(stage,
					"Ao ativar a contingência,\n" +
							"todas as NFC-e emitidas serão geradas em contingência até que o sistema seja reiniciado.\n"
							+
							"Esta função deve ser utilizada somente se a SEFAZ estiver apresentando instabilidade.\n" +
							"Deseja continuar?");
			if (go) {
				Permissao.NFCeContigencia = true;
				Alerta.mostrarInfo(stage, "Contingência da NFC-e ativa");
			}
		} else {
			Permissao.NFCeContigencia = false;
			Alerta.mostrarInfo(stage, "Contingência da NFC-e desativada");
		}
	}

	/**
	 * NFC-e configuration and contingency screens share a title but load different FXML files.
	 */
	private void abrirConfiguracao() {
		try {
			janelaAuxiliar.showComEscalaDaOrigem("Configuração NFCe",
					"/fxml/administrativo/configuracaoNFCe/configuracao.fxml",
					null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirNFCe() {
		try {
			janelaAuxiliar.showComEscalaDaOrigem("Configuração NFCe",
					"/fxml/administrativo/configuracaoNFCe/contigencia.fxml",
					null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	/**
	 * The import screens share one pattern: origin-window scale, no controller setup, and the
	 * exception message shown on error.
	 */
	private void abrirImportaProduto() {
		try {
			janelaAuxiliar.showComEscalaDaOrigem("Atualizar Dados através Excel Produto",
					"/fxml/administrativo/importaDados/importaProduto.fxml",
					null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirImportaContasPagar() {
		try {
			janelaAuxiliar.showComEscalaDaOrigem("Atualizar Dados através Excel Função Contas a Pagar",
					"/fxml/administrativo/importaDados/importaContasPagar.fxml",
					null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirImportaFornecedor() {
		try {
			janelaAuxiliar.showComEscalaDaOrigem("Atualizar Dados através Excel Fornecedor",
					"/fxml/administrativo/importaDados/importaFornecedor.fxml",
					null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirImportaClientePJ() {
		try {
			janelaAuxiliar.showComEscalaDaOrigem("Atualizar Dados através Excel Cliente pj ",
					"/fxml/administrativo/importaDados/importaPj.fxml",
					null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirImportaClientePF() {
		try {
			janelaAuxiliar.showComEscalaDaOrigem("Atualizar Dados através Excel Pessoa Fisica",
					"/fxml/administrativo/importaDados/importaPf.fxml",
					null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	/**
	 * Employee administration, opened with the origin window's scale.
	 */
	private void abrirFuncionario() {
		try {
			janelaAuxiliar.showComEscalaDaOrigem("Funcionario",
					"/fxml/administrativo/funcionario/funcionarioadm.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	/**
	 * Company data opens with the main-screen profile. Its menu visibility also depends on the
	 * free-plan check.
	 */
	private void abrirDadosEmpresa() {
		try {
			janelaAuxiliar.showComPerfilTelaPrincipal("Dados da empresa",
					"/fxml/administrativo/dadosempresa/dadosempresaadm.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	/**
	 * Delegates to janelaAuxiliar, so it needs setStage to have run before visualizarItemMenu
	 * calls it.
	 */
	private boolean podeAbrirNaVersaoFree(String recurso) {
		return janelaAuxiliar.podeAbrirNaVersaoFree(recurso);
	}

	/**
	 * System licence screen with the main-screen profile.
	 */
	private void chamaInflicenca() {
		try {
			janelaAuxiliar.showComPerfilTelaPrincipal("Licença do sistema",
					"/fxml/administrativo/licencasistema/admlicenca.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}

	}

	/**
	 * Licence boleto screen with the main-screen profile.
	 */
	private void chamaVisualizarBoleto() {
		try {
			janelaAuxiliar.showComPerfilTelaPrincipal("Boletos Da Licença do sistema",
					"/fxml/administrativo/boletoslicensasistema/boletolicensa.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	@FXML
	private void abrirDRE() {
		if (!Permissao.isPermRelatorio() || !Permissao.isPermRelDRE()) {
			Alerta.mostrarAlerta(stage, "Acesso à DRE bloqueado pelo administrador.");
			return;
		}
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("DRE gerencial",
					"/fxml/relatorio/dre/dre.fxml",
					null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, "Não foi possível abrir a DRE.");
		}
	}

	private void abrirPIXtela() {
		if (!Permissao.isPixNaTela()) {
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setTitle("Aviso");
			alert.setHeaderText(null);
			alert.setContentText("A função PIX na tela não está habilitada em seu sistema");
			alert.showAndWait();
		} else {
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.setTitle("Informação");
			alert.setHeaderText(null);
			alert.setContentText("Relatório em desenvolvimento");
			alert.showAndWait();
		}
	}

	/**
	 * The report openers below share one pattern: a full-size window, either with the main-screen
	 * profile or with the origin scale, and the exception message on error.
	 */
	private void chamaCartaoCompensacao() {
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("Fluxo Compensação de cartão",
					"/fxml/relatorio/fluxorecebimentocartao/fluxocartao.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirTranferenciaBancaria() {
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("Banco",
					"/fxml/relatorio/trasnferenciabancaria/banco.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}
	
	private void chamaRelatorioAniversariantes() {
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("Relatório cliente aniversario",
					"/fxml/relatorio/cliente/clienteaniversario.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}
	
	private void abrirCadastroCLFa() {
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("Relatório cadastro",
					"/fxml/relatorio/cliente/cadastro.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}
	
	private void abrirVendaPClientePedido() {
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("Relatório Cliente Pedido",
					"/fxml/relatorio/cliente/clientepedido.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}
	/**
	 * Blocks only when the user lacks report permission and the free plan does not mark the
	 * screen. A marked screen opens even without permission, which matches
	 * configurarItemMenuComBloqueioFree showing such items.
	 */
	private void abrirVendaPCliente() {
		if (!Permissao.isPermRelatorio() && !isTelaBloqueadaPlanoFree(
				"/fxml/relatorio/vendaporclienteitem.fxml")) {
			Alerta.mostrarAlerta(stage, "Acesso bloqueado pelo administrador!");
			return;
		}

		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("Relatório Cliente Item",
					"/fxml/relatorio/vendaporclienteitem.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	/**
	 * Opened with plain showFull, without a profile or origin scale.
	 */
	private void chamaLoteAnalise() {
		try {
			janelaAuxiliar.showFull("Analise Lote Validade", "/fxml/relatorio/lotesvalidade/analiselotes.fxml");
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirComissoes() {
		try {
			janelaAuxiliar.showFullComEscalaDaOrigem("Relatório Comissões",
					"/fxml/relatorio/comissoes/comissaorel.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void chamaRelatorioDefeituoso() {
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("Produto Defeituoso",
					"/fxml/relatorio/produtodefeituoso/produtodefeituosorell.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void chamaRelatorioEstornoVendido() {
		try {
			janelaAuxiliar.showFullComEscalaDaOrigem("Relatório Estorno Produto Vendido",
					"/fxml/relatorio/estornoprodutovendido/estornoproduto.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	/**
	 * Requires report permission. FabricaAssistenteLocal configures the controller after load, and
	 * a load failure shows a fixed message.
	 */
	private void abrirAssistenteIA() {
		if (!Permissao.isPermRelatorio()) {
			Alerta.mostrarAlerta(stage, "Restrição", "Acesso bloqueado pelo administrador!");
			return;
		}

		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal(
					"Assistente ALRA",
					"/fxml/main/assistenteIA.fxml",
					(AssistenteController controller) -> FabricaAssistenteLocal.configurar(controller));
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, "Não foi possível abrir o assistente IA.");
		}
	}

	/**
	 * Requires both the report and the store-credit permissions.
	 */
	private void abrirRelatorioCreditoLoja() {
		if (!Permissao.isPermRelatorio() || !Permissao.isPermRelCreditoLoja()) {
			Alerta.mostrarAlerta(stage, "Restrição", "Acesso bloqueado pelo administrador!");
			return;
		}

		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal(
					"Relatório de crédito da loja",
					"/fxml/relatorio/creditoloja/creditoLoja.fxml",
					(RelatorioCreditoLojaController controller) -> {
						// The query source and extract callback are set before carregarSaldos, so
						// the first load already uses them.
						controller.configurarConsultaSaldos(ConsultasRelatorioLocal.creditoLoja());
						controller.configurarAberturaExtrato(this::abrirExtratoCreditoCliente);
						controller.carregarSaldos();
					});
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	/**
	 * Opens a customer's store-credit statement owned by the report window, not the main one. A PF
	 * id is used when present; otherwise the PJ id is.
	 */
	private void abrirExtratoCreditoCliente(Stage owner, RelatorioCreditoLojaSaldo cliente) {
		try {
			new JanelaAuxiliar(owner).show(
					"Crédito da loja - " + cliente.cliente(),
					"/fxml/cadastro/cliente/creditoLoja.fxml",
					(CreditoLojaController controller) -> {
						if (cliente.idClientePf() != null) {
							controller.carregarClientePf(cliente.idClientePf(), cliente.cliente());
						} else {
							controller.carregarClientePj(cliente.idClientePj(), cliente.cliente());
						}
					});
		} catch (Exception e) {
			Alerta.mostrarAlerta(owner, e.getMessage());
		}
	}

	private void abrirEntradaDeEstoque() {
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("Entrada estoque",
					"/fxml/relatorio/obdevia/entradaestoquerell.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirAtualizacaoCADproduto() {
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("Atualização no Cadastro",
					"/fxml/relatorio/atualizacaocadastro/atualizacaoproduto.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirPedidos() {
		try {
			janelaAuxiliar.showFullComEscalaDaOrigem("Pedido",
					"/fxml/relatorio/pedidorel/pedidosPainel.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	/**
	 * The annual and regular inventory reports load different FXML files with the same profile.
	 */
	private void abrirInventarioAnual() {
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("Inventário Anual",
					"/fxml/relatorio/inventariorelatorio/inventarioAnual.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirInventario() {
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("Inventario",
					"/fxml/relatorio/inventariorelatorio/inventariorell.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirFechamentoDeCaixa() {
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("Relatório Fechamento Caixa",
					"/fxml/relatorio/fechamentocaixa/fechamentocxrelatorio.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void chamaRelatorioVeiculo() {
		try {
			janelaAuxiliar.showFullComEscalaDaOrigem("Relatório Veiculo",
					"/fxml/relatorio/veiculo/veiculos-painel.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void chamarRelatorioFatItens() {
		try {
			janelaAuxiliar.showFullComEscalaDaOrigem("Relatório Margem de Contribuição",
					"/fxml/relatorio/margemcontr/margem-painel.fxml", null);
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	/**
	 * Day, month and hour billing share one FXML and differ only in the PeriodoFaturamento set on
	 * the controller.
	 */
	private void abrirFaturamentoMes() {
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("Faturamento por Mês",
					"/fxml/relatorio/faturamento/faturamentodia.fxml",
					(FaturamentoDiadiaController c) -> c.setPeriodoFaturamento(PeriodoFaturamento.MES));
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

	private void abrirFaturamentoDia() {
		try {
			janelaAuxiliar.showFullComPerfilTelaPrincipal("Faturamento por Dia",
					"/fxml/relatorio/faturamento/faturamentodia.fxml",
					(FaturamentoDiadiaController c) -> c.setPeriodoFaturamento(PeriodoFaturamento.DIA));
		} catch (Exception e) {
			Alerta.mostrarAlerta(stage, e.getMessage());
		}
	}

    private void abrirFaturamentoHora() {
        try {
            janelaAuxiliar.showFullComPerfilTelaPrincipal(
                    "Faturamento por Hora",
                    "/fxml/relatorio/faturamento/faturamentodia.fxml",
                    (FaturamentoDiadiaController c) -> c.setPeriodoFaturamento(PeriodoFaturamento.HORA));
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());

        }
    }

    /**
     * Both SPED openers stop after the notice when the module is inactive, and use plain show
     * otherwise.
     */
    private void chamaSpedGerados() {
        if (avisarSeSpedInativo()) {
            return;
        }
        try {
            janelaAuxiliar.show(
                    "Sped Gerados",
                    "/fxml/financeiro/sped/spedGerados.fxml");
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void abrirGerarSped() {
        if (avisarSeSpedInativo()) {
            return;
        }
        try {
            janelaAuxiliar.show(
                    "Gerar Sped",
                    "/fxml/financeiro/sped/gerarSped.fxml");
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Returns true after showing the subscription notice; false means the caller may continue.
     */
    private boolean avisarSeSpedInativo() {
        if (Modulos.isSPED()) {
            return false;
        }
        Alerta.mostrarInfo(
                stage,
                "Módulo SPED não está ativo",
                "O SPED é um módulo adicional por assinatura e não está ativo neste sistema. Para habilitar a geração e a consulta dos arquivos SPED, entre em contato com nosso atendimento.");
        return true;
    }

    /**
     * Export requires the isPermNFCont permission.
     */
    private void abrirExtrairNFe() {
        if (!Permissao.isPermNFCont()) {
            Alerta.mostrarAlerta(stage, "Restrição", "Acesso bloqueado pelo administrador!");
            return;
        }
        try {
            janelaAuxiliar.showFullComPerfilTelaPrincipal(
                    "Exporta NFe e NFCe",
                    "/fxml/financeiro/extrairnfe/exportarnfe.fxml",
                    null);

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * When the free plan marks the screen, the permission check is skipped and the screen opens.
     * Otherwise a missing commission permission blocks it.
     */
    private void abrirConfiguracaoComissoes() {

        if (isTelaBloqueadaPlanoFree("/fxml/financeiro/comissoes/ajusstecomisssoes.fxml")) {

        } else if (!Permissao.isPermComissao()) {
            Alerta.mostrarAlerta(stage, "Acesso bloqueado pelo administrador!");
            return;
        }

        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Ajuste Das Comissão",
                    "/fxml/financeiro/comissoes/ajusstecomisssoes.fxml",
                    null);

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Same report FXML that abrirComissoes opens, under a different title.
     */
    private void chamaRelatorioComissoes() {
        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Relatório Comissão",
                    "/fxml/relatorio/comissoes/comissaorel.fxml",
                    null);

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Only the TEF module is checked before opening; there is no permission check here.
     */
    private void chamaConfTEF() {
        if (!Modulos.isTEF()) {
            Alerta.mostrarInfo(
                    stage,
                    "Módulo TEF não está ativo",
                    "O TEF é um módulo adicional por assinatura e não está ativo neste sistema. Para habilitar os pagamentos integrados ao sistema, entre em contato com nosso atendimento.");
            return;
        }
        try {
            janelaAuxiliar.showComEscalaDaOrigem(
                    "Conf.tef",
                    "/fxml/financeiro/configuracaobanco/conftef.fxml",
                    null);

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());

        }
    }

    /**
     * Card machine settings, with the origin window's scale.
     */
    private void abrirFormaDePGCartao() {
        try {
            janelaAuxiliar.showComEscalaDaOrigem(
                    "Configuração maquina de cartão",
                    "/fxml/financeiro/configuracaobanco/confcartao.fxml",
                    null);

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());

        }

    }

    /**
     * Uses the two-argument overload, with no controller initializer.
     */
    private void abrirFormaPGtranferencia() {
        try {
            janelaAuxiliar.showComEscalaDaOrigem(
                    "Conf.banco",
                    "/fxml/financeiro/configuracaobanco/confbanco.fxml");

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }

    }

    /**
     * Quote comparison has no permission check of its own here.
     */
    private void abrirComparaOrcamento() {
        try {
            janelaAuxiliar.showFullComPerfilTelaPrincipal(
                    "Comparar Orçamentos",
                    "/fxml/financeiro/ordemcompra/compararorcamentos.fxml",
                    null);

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());

        }
    }

    /**
     * Same free-plan rule as the commission setup: a marked screen opens whatever the permission.
     */
    private void RelatorioOrdemComp() {

        if (isTelaBloqueadaPlanoFree("/fxml/financeiro/ordemcompra/relatorioordemcompra.fxml")) {

        } else if (!Permissao.isPermOrdemCompra()) {

            Alerta.mostrarAlerta(stage, "Restrição", "Acesso bloqueado pelo administrador!");
            return;
        }

        try {
            janelaAuxiliar.showFullComPerfilTelaPrincipal(
                    "Ordem Compra",
                    "/fxml/financeiro/ordemcompra/relatorioordemcompra.fxml",
                    null);

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Same rule for generating a purchase order.
     */
    private void abrirGerarOrdemCompra() {

        if (isTelaBloqueadaPlanoFree("/fxml/financeiro/ordemcompra/gerarordemcompra.fxml")) {

        } else if (!Permissao.isPermOrdemCompra()) {
            Alerta.mostrarAlerta(stage, "Restrição", "Acesso bloqueado pelo administrador!");
            return;
        }
        try {
            janelaAuxiliar.showFullComPerfilTelaPrincipal(
                    "Gerar ordem de Compra",
                    "/fxml/financeiro/ordemcompra/gerarordemcompra.fxml",
                    null);

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());

        }
    }

    /**
     * Denied access uses a plain Alert with no owner window.
     */
    private void abrirFluxoDespesas() {
        if (Permissao.isPermDesp()) {
            try {
                janelaAuxiliar.showFullComEscalaDaOrigem(
                        "Despesas da Loja e Conciliação bancária",
                        "/fxml/financeiro/despesa/JuncaoDespesaEBanco.fxml",
                        null);

            } catch (Exception e) {
                Alerta.mostrarAlerta(stage, e.getMessage());
            }
        } else {

            Alert alert = new Alert(Alert.AlertType.WARNING);

            alert.setTitle("Restrição");
            alert.setHeaderText(null);
            alert.setContentText("Acesso bloqueado pelo administrador!");

            alert.showAndWait();
        }
    }

    /**
     * Requires the duplicatas permission.
     */
    private void menuDuplicata() {
        if (!Permissao.isPermDuplicatas()) {
            Alerta.mostrarAlerta(stage, "Restrição", "Acesso bloqueado pelo administrador!");
            return;
        } else {
            try {
                janelaAuxiliar.showFullComPerfilTelaPrincipal(
                        "Duplicatas a Receber",
                        "/fxml/financeiro/duplicatas/duplicatasreceber.fxml",
                        null);
            } catch (Exception e) {
                Alerta.mostrarAlerta(stage, e.getMessage());
            }
        }
    }

    /**
     * Returns true when access is blocked and a message has already been shown, so callers only
     * need to return. The permission and segment check runs before the subscription check. A user
     * without LORLANEX access therefore sees the administrator restriction, not the subscription
     * notice.
     */
    private boolean semAcessoLorlanex() {
        if (!podeAcessarFuncoesLorlanex()) {
            Alerta.mostrarAlerta(stage, "Restrição", "Acesso bloqueado pelo administrador!");
            return true;
        }
        if (!Modulos.isLORLANEX()) {
            Alerta.mostrarInfo(
                    stage,
                    "Módulo LORLANEX não está ativo",
                    "O LORLANEX é um módulo adicional por assinatura e não está ativo neste sistema. Para habilitar os recursos do LORLANEX, entre em contato com nosso atendimento.");
            return true;
        }
        return false;
    }

    /**
     * Both conditions are required: the business segment in AppContext.tipoRamoAtividade must use
     * LORLANEX, and the user must hold the LORLANEX permission. The same rule decides menu visibility in
     * aplicarRestricoesModulos, so the visible menu and the click-time checks agree.
     */
    private boolean podeAcessarFuncoesLorlanex() {
        return SegmentoRegra.usaLorlanex(AppContext.tipoRamoAtividade) && Permissao.isPermfuncaoLORLANEX();
    }

    /**
     * SPED and LORLANEX stay enabled even when their modules are off. A click must still reach
     * avisarSeSpedInativo or semAcessoLorlanex so the subscription notice is shown. iFood has no such
     * notice, so it is simply disabled.
     */
    private void aplicarRestricoesModulos() {

        menuSped.setDisable(false);
        menuIfood.setDisable(!Modulos.isIFOOD());

        boolean exibeLorlanex = podeAcessarFuncoesLorlanex();
        // Without LORLANEX access the menu is hidden entirely, not just greyed out.
        menuLORLANEX.setVisible(exibeLorlanex);
        menuLORLANEX.setDisable(false);

    }

    /**
     * LORLANEX openers run semAcessoLorlanex first and stop when it returns true.
     */
    private void abrirPrescritor() {
        if (semAcessoLorlanex()) {
            return;
        }
        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Prescritor LORLANEX",
                    "/fxml/cadastro/LORLANEX/prescritorLorlanex.fxml");

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());

        }
    }

    private void abrirReceitasLorlanex() {
        if (semAcessoLorlanex()) {
            return;
        }
        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Receitas LORLANEX",
                    "/fxml/cadastro/LORLANEX/receitaLorlanex.fxml");

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());

        }
    }

    /**
     * Pharmacist registration uses the three-argument overload with a null initializer.
     */
    private void abrirCadastroRTeFarmaceutico() {
        if (semAcessoLorlanex()) {
            return;
        }
        try {
            janelaAuxiliar.showComEscalaDaOrigem(
                    "Cadastro LORLANEX",
                    "/fxml/cadastro/LORLANEX/cadastroFamaceuticoLorlanex.fxml",
                    null);

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());

        }
    }

    /**
     * These three go through abrirTelaLorlanex, which throws instead of alerting, so the catch
     * here shows the error.
     */
    private void abrirInventarioProdutosLORLANEX() {
        if (semAcessoLorlanex()) {
            return;
        }
        try {
            abrirTelaLorlanex("Inventário LORLANEX", "/fxml/cadastro/LORLANEX/inventarioLorlanex.fxml");
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());

        }
    }

    private void abrirEntradaeSaidaLORLANEX() {
        if (semAcessoLorlanex()) {
            return;
        }
        try {
            abrirTelaLorlanex("Movimentação LORLANEX", "/fxml/cadastro/LORLANEX/movimentacaoLorlanex.fxml");
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());

        }
    }

    private void abrirHistoricoMOvLORLANEX() {
        if (semAcessoLorlanex()) {
            return;
        }
        try {
            abrirTelaLorlanex("Histórico de envio LORLANEX", "/fxml/cadastro/LORLANEX/historicoEnvioLorlanex.fxml");
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());

        }
    }

    /**
     * Shared opener for LORLANEX screens. It rethrows instead of alerting, so each caller shows its
     * own error. Callers must run semAcessoLorlanex first.
     */
    private void abrirTelaLorlanex(String titulo, String fxml) throws Exception {
        janelaAuxiliar.showComEscalaDaOrigem(
                titulo,
                fxml,
                null);
    }

    /**
     * Requires the supplier-edit permission. The controller receives the stage, and its selection
     * callback prints the chosen supplier's id.
     */
    private void alterarFornecedor() {
        if (!Permissao.isPermEditarForn()) {
            Alerta.mostrarAlerta(stage, "Restrição", "Acesso bloqueado pelo administrador!");
            return;
        }
        if (Permissao.isPermEditarForn()) {
            try {
                janelaAuxiliar.showComEscalaDaOrigem(
                        "Alterar fornecedor",
                        "/fxml/cadastro/cliente/alterarFornecedor.fxml",
                        (AlterarFornecedorController c) -> {

                            c.setGridStage(stage);

                            c.setRetornoFornecedor(fornecedor -> {
                                System.out.println("Fornecedor selecionado: " + fornecedor.getId());
                            });
                        });

            } catch (Exception e) {
                Alerta.mostrarAlerta(stage, e.getMessage());
            }
        }
    }

    /**
     * Returns silently while not logged in, then requires the supplier permission.
     */
    private void abrirCadastraFornecedor() {

        if (!Enabled) {
            return;
        } else if (!Permissao.isPermFor()) {
            Alerta.mostrarAlerta(stage, "Restrição", "Acesso bloqueado pelo administrador!");
            return;
        }

        if (Enabled && Permissao.isPermFor()) {
            try {
                janelaAuxiliar.showComEscalaDaOrigem(
                        "Cadastro de fornecedor",
                        "/fxml/cadastro/cliente/fornecedor.fxml",
                        (CadastroFornecedorController c) -> {
                            c.setRetornoFornecedor(fornecedor -> {
                                System.out.println("ID: " + fornecedor.getId());
                            });

                        });
            } catch (Exception e) {

                Alerta.mostrarAlerta(stage, e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * PF and PJ registration report failures through mostrarErroAoAbrirTela, which digs out the
     * root-cause message.
     */
    private void abrirCadastroPJ() {
        if (!Permissao.isPermCliente()) {
            Alerta.mostrarAlerta(stage, "Restrição", "Acesso bloqueado pelo administrador!");
            return;
        }
        try {
            janelaAuxiliar.showComEscalaDaOrigem(
                    "Cadastro de cliente - pessoa jurídica",
                    "/fxml/cadastro/cliente/clientepj.fxml",
                    null);
        } catch (Exception e) {
            mostrarErroAoAbrirTela("Cadastro de Cliente Pessoa Juridica", e);
        }
    }

    private void cadastroCliente() {
        if (!Permissao.isPermCliente()) {
            Alerta.mostrarAlerta(stage, "Restrição", "Acesso bloqueado pelo administrador!");
            return;
        }
        try {
            janelaAuxiliar.showComEscalaDaOrigem(
                    "Cadastro de cliente - pessoa física",
                    "/fxml/cadastro/cliente/clientepf.fxml",
                    null);
        } catch (Exception e) {
            mostrarErroAoAbrirTela("Cadastro de Cliente Pessoa Fisica", e);
        }
    }

    /**
     * Prints the stack, then shows the root cause's message, falling back to the top exception's
     * message and then to its class name. Example: a wrapper around an IOException saying "arquivo
     * ausente" shows "Motivo: arquivo ausente", and an IllegalStateException with no message
     * anywhere shows "Motivo: IllegalStateException".
     */
    private void mostrarErroAoAbrirTela(String tela, Exception erro) {
        erro.printStackTrace();

        Throwable causa = causaRaiz(erro);
        String detalhe = mensagemExcecao(causa);
        if (detalhe == null || detalhe.isBlank()) {
            detalhe = mensagemExcecao(erro);
        }
        if (detalhe == null || detalhe.isBlank()) {
            detalhe = erro.getClass().getSimpleName();
        }

        Alerta.mostrarAlerta(
                stage,
                "Erro ao abrir tela",
                "Nao foi possivel abrir " + tela + ".\nMotivo: " + detalhe);
    }

    /**
     * Follows getCause down to the deepest cause, or returns the argument itself when it has no
     * cause.
     */
    private Throwable causaRaiz(Throwable erro) {
        Throwable causa = erro;
        while (causa.getCause() != null) {
            causa = causa.getCause();
        }
        return causa;
    }

    /**
     * Null-safe read of the message.
     */
    private String mensagemExcecao(Throwable erro) {
        return erro == null ? null : erro.getMessage();
    }

    /**
     * Tax default screen, with no permission check here.
     */
    private void abrirPadraoTRIcadastro() {
        try {
            janelaAuxiliar.showComEscalaDaOrigem(
                    "Padrão da Tributação",
                    "/fxml/cadastro/produto/padraotributacao.fxml",
                    null);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Errors show a titled alert with the exception's own message.
     */
    private void abrirConfiguracaoCfop() {
        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Configuração de CFOP da nota e de entrada",
                    "/fxml/cadastro/produto/configuracaoCfop.fxml",
                    null);
        } catch (Exception e) {
            Alerta.mostrarAlerta(
                    stage,
                    "Erro ao abrir configuração de CFOP",
                    mensagemExcecao(e));
        }
    }

    /**
     * carregar runs on the controller right after load.
     */
    private void abrirCentralRtc() {
        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Central da Reforma Tributária",
                    "/fxml/cadastro/produto/centralRtc.fxml",
                    (CentralRtcController c) -> c.carregar());
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * The three kit screens share one pattern: full size, origin scale, no permission check here.
     */
    private void abrirConfigurarDeKItProd() {
        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Configurar subprodutos",
                    "/fxml/cadastro/produto/configurarprodsub.fxml",
                    null);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void abrirExecutarDeKItProd() {
        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Executar sub-produtos",
                    "/fxml/cadastro/produto/executarprodsub.fxml",
                    null);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void abrirHistoricoDeKitProduto() {
        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Histórico de kits e subprodutos",
                    "/fxml/cadastro/produto/historicoprodsub.fxml",
                    null);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Requires product permission; otherwise it shows the restriction alert.
     */
    private void abrirUnirCadProDuplicados() {
        if (Permissao.isPermProduto()) {
            try {
                janelaAuxiliar.showFullComEscalaDaOrigem(
                        "Unir cadastros de produtos duplicados",
                        "/fxml/cadastro/produto/mesclarcadastroproduto.fxml",
                        null);
            } catch (Exception ex) {
                Alerta.mostrarAlerta(stage, ex.getMessage());
            }
        } else {
            Alerta.mostrarAlerta(
                    stage,
                    "Restrição",
                    "Acesso bloqueado pelo administrador!");
        }
    }

    private void abrirVincularEstoqueP() {
        if (Permissao.isPermProduto()) {
            try {
                janelaAuxiliar.showFullComEscalaDaOrigem(
                        "cadastro vincular estoque",
                        "/fxml/cadastro/produto/vincularestoque.fxml",
                        null);
            } catch (Exception ex) {
                Alerta.mostrarAlerta(stage, ex.getMessage());
            }
        } else {
            Alerta.mostrarAlerta(
                    stage,
                    "Restrição",
                    "Acesso bloqueado pelo administrador!");
        }
    }

    /**
     * Requires product permission and stops before opening when it is missing.
     */
    private void abrirNovoProdutoXML() {
        if (!Permissao.isPermProduto()) {
            Alerta.mostrarAlerta(
                    stage,
                    "Restrição",
                    "Acesso bloqueado pelo administrador!");
            return;
        }

        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Novo cadastro de produto via xml",
                    "/fxml/cadastro/produto/cadastroprodutoxml.fxml",
                    null);
        } catch (Exception ex) {
            Alerta.mostrarAlerta(stage, ex.getMessage());
        }
    }

    private void abrirProdutosInativos() {
        if (!Permissao.isPermProduto()) {
            Alerta.mostrarAlerta(
                    stage,
                    "Restrição",
                    "Acesso bloqueado pelo administrador!");
            return;
        }

        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Cadastro Inativos",
                    "/fxml/cadastro/produto/cadastroinativo.fxml",
                    null);
        } catch (Exception ex) {
            Alerta.mostrarAlerta(stage, ex.getMessage());
        }
    }

    /**
     * Shows the notice window built by AvisoAlterarProduto and waits for it to close. There is no
     * permission check here.
     */
    private void abrirAlteraProduto() {
        AvisoAlterarProduto.criar(stage).showAndWait();
    }

    /**
     * The segment chooses between the vehicle and the equipment screen. A segment that uses
     * neither leaves the item doing nothing.
     */
    private void abrirVeiculo() {
        if (SegmentoRegra.usaVeiculo(AppContext.tipoRamoAtividade)) {
            informarVeiculo();
        } else if (SegmentoRegra.usaEquipamento(AppContext.tipoRamoAtividade)) {
            informarEquipamento();
        }
    }

    /**
     * Equipment screen, using the two-argument overload.
     */
    private void informarEquipamento() {
        try {
            janelaAuxiliar.showComEscalaDaOrigem("Equipamento",
                    "/fxml/cadastro/veiculo_equipamento/equipamento.fxml");
        } catch (Exception ex) {
            Alerta.mostrarAlerta(stage, ex.getMessage());
        }
    }

    /**
     * The vehicle controller receives the shared opener and the stage.
     */
    private void informarVeiculo() {
        try {
            JanelaAuxiliarPrincipal aux = janelaAuxiliar;
            VeiculoController informarVeiculoController = aux.showComEscalaDaOrigem("Veiculo",
                    "/fxml/main/veiculo/veiculoCompleto.fxml", (VeiculoController c) -> c.pegarStageJanelaPrincipal(this.janelaAuxiliar, stage));
        } catch (Exception ex) {
            Alerta.mostrarAlerta(stage, ex.getMessage());
        }
    }

    /**
     * Stock entry requires stock permission. The controller receives the opener and the stage.
     */
    private void entEstoque() {
        if (!Permissao.isPermEstoque()) {
            Alerta.mostrarAlerta(
                    stage,
                    "Restrição",
                    "Acesso bloqueado pelo administrador!");
            return;
        }

        try {
            janelaAuxiliar.showComEscalaDaOrigem(
                    "Entrada de estoque",
                    "/fxml/cadastro/obdeVia/obdevia.fxml",
                    (ObdeViaController c) -> {
                        c.pegarStageJanelaPrincipal(janelaAuxiliar, stage);
                    });
        } catch (Exception ex) {
            Alerta.mostrarAlerta(stage, ex.getMessage());
        }
    }

    /**
     * Same free-plan rule as abrirVendaPCliente: a marked screen opens without stock permission.
     */
    private void abrirEstornoObdeVia() {
        if (!isTelaBloqueadaPlanoFree("/fxml/cadastro/obdeVia/estornoObdeVia.fxml")
                && !Permissao.isPermEstoque()) {
            Alerta.mostrarAlerta(
                    stage,
                    "Restrição",
                    "Acesso bloqueado pelo administrador!");
            return;
        }

        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Estorno de entrada",
                    "/fxml/cadastro/obdeVia/estornoObdeVia.fxml",
                    null);
        } catch (Exception ex) {
            Alerta.mostrarAlerta(stage, ex.getMessage());
        }
    }

    /**
     * Requires the promotion permission.
     */
    private void abrirPromocao() {
        if (!Permissao.isPermPromocao()) {
            Alerta.mostrarAlerta(stage, "Restrição",
                    "Acesso bloqueado pelo administrador!");
            return;
        }
        try {
            janelaAuxiliar.showComEscalaDaOrigem("Promoção", "/fxml/cadastro/promocao/promocao.fxml", null);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Requires both the product and the product-edit permissions, the same pair that controls the
     * item's visibility in visualizarItemMenu.
     */
    private void abrirAlterarProdutoTab() {
        if (!Permissao.isPermProduto() || !Permissao.isPermEditarCadProd()) {
            Alerta.mostrarAlerta(stage, "Restrição",
                    "Acesso bloqueado pelo administrador!");
            return;
        }

        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Alterar Produtos pela Tabela",
                    "/fxml/cadastro/produto/alterarProdutoTabela.fxml",
                    null);
        } catch (Exception ex) {
            Alerta.mostrarAlerta(stage, ex.getMessage());
        }
    }

    private void lembrete() {
        Lembretes lembrete = new Lembretes(null) {
            @Override
            public void execultarApos() {
            }
        };
        lembrete.setNovo(null, "", "", "", "");
    }

    private void buscarPedido() {
        if (Enabled) {
        }
    }

    /**
     * Checks the NF-e permission, shows the homologation notice when the fiscal module is off and
     * the notice has not yet been shown, then opens the emission screen. Each step is traced to
     * stderr.
     */
    private void emissaoNFe() {
        try {
            System.err.println("[NFE DEBUG] TelaPrincipal - clique recebido");
            System.err.flush();
            System.err.println("[NFE DEBUG] TelaPrincipal - antes isPermNFe");
            System.err.flush();
            boolean permissaoNFe = Permissao.isPermNFe();
            System.err.println("[NFE DEBUG] TelaPrincipal - permissaoNFe=" + permissaoNFe);
            System.err.flush();

            if (!permissaoNFe) {
                System.err.println("[NFE DEBUG] TelaPrincipal - bloqueado por permissao");
                System.err.flush();
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Restrição");
                alert.setHeaderText(null);
                alert.setContentText("Acesso bloqueado pelo administrador!");
                alert.showAndWait();
                return;
            }

            System.err.println("[NFE DEBUG] TelaPrincipal - antes Modulos.isNOTAFISCAL");
            System.err.flush();
            boolean moduloNotaFiscal = Modulos.isNOTAFISCAL();
            System.err.println("[NFE DEBUG] TelaPrincipal - moduloNotaFiscal=" + moduloNotaFiscal
                    + ", janelaNFe=" + LoginParametrosStatic.janelaNFe);
            System.err.flush();

            // janelaNFe is set after the notice, so later clicks skip it while the flag stays
            // true.
            if (!moduloNotaFiscal && !LoginParametrosStatic.janelaNFe) {
                System.err.println("[NFE DEBUG] TelaPrincipal - antes aviso homologacao JavaFX");
                System.err.flush();
                Alert avisoHomologacao = new Alert(Alert.AlertType.INFORMATION);
                avisoHomologacao.setTitle("Aviso");
                avisoHomologacao.setHeaderText("Bem vindo ao ambiente de homologação da NF-e e DANFE (sem validade jurídica).");
                avisoHomologacao.setContentText("Aproveite para treinar e testar a emissão da NF-e e DANFE, qualquer problema consulte o manual ou nosso suporte técnico.\n\n" +
                        "Assim que estiver pronto assine o módulo FISCAL e fique em dia com o FISCO!");
                avisoHomologacao.showAndWait();
                System.err.println("[NFE DEBUG] TelaPrincipal - depois aviso homologacao JavaFX");
                System.err.flush();
                LoginParametrosStatic.janelaNFe = true;
                System.err.println("[NFE DEBUG] TelaPrincipal - janelaNFe=true");
                System.err.flush();
            }

            System.err.println("[NFE DEBUG] TelaPrincipal - chamando abrirEmissaoNFe");
            System.err.flush();
            abrirEmissaoNFe();
            System.err.println("[NFE DEBUG] TelaPrincipal - abrirEmissaoNFe retornou");
            System.err.flush();
        } catch (Exception ex) {
            System.err.println("[NFE DEBUG] TelaPrincipal - erro em emissaoNFe: "
                    + ex.getClass().getName() + " - " + ex.getMessage());
            System.err.flush();
            ex.printStackTrace();

            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Erro");
            alert.setHeaderText(null);
            alert.setContentText(ex.getMessage());
            alert.showAndWait();
        }
    }

    /**
     * Rethrows only exceptions with a non-blank message. Others are traced and swallowed, so the
     * caller shows no dialog for them.
     */
    private void abrirEmissaoNFe() throws Exception {
        try {
            debugNFe("antes showFullComPerfilTelaPrincipal FINANCEIRO_NFE");
            janelaAuxiliar.showFullComPerfilTelaPrincipal(
                    "Emissão NF-e",
                    "/fxml/financeiro/extrairnfe/nfe.fxml",
                    null);
            debugNFe("depois showFullComPerfilTelaPrincipal FINANCEIRO_NFE");
        } catch (Exception ex) {
            debugNFe("erro no showFullComPerfilTelaPrincipal FINANCEIRO_NFE: "
                    + ex.getClass().getName() + " - " + ex.getMessage());
            ex.printStackTrace();
            if (ex.getMessage() != null && !ex.getMessage().isBlank()) {
                throw ex;
            }
        }

    }

    /**
     * Writes one tagged line to stderr and flushes it immediately.
     */
    private void debugNFe(String etapa) {
        System.err.println("[NFE DEBUG] TelaPrincipal - " + etapa);
        System.err.flush();
    }

    /**
     * Requires OS permission; the denial message has no title.
     */
    private void novaOS() {
        if (Permissao.isPermOS()) {
            try {
                janelaAuxiliar.showFullComEscalaDaOrigem("Nova os", "/fxml/cadastro/ordemServico/os.fxml", null);
            } catch (Exception ex) {
                Alerta.mostrarAlerta(stage, ex.getMessage());
            }
        } else {
            Alerta.mostrarAlerta(stage, "Acesso bloqueado pelo administrador!");
        }
    }

    /**
     * The search window receives abrirOsLocalizada as its open action.
     */
    private void localizarOS() {
        if (!Permissao.isPermOS()) {
            Alerta.mostrarAlerta(stage, "Acesso bloqueado pelo administrador!");
            return;
        }
        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Localizar OS",
                    "/fxml/cadastro/ordemServico/localizarOs.fxml",
                    (LocalizarOsController c) -> c.setAbrirOsAction(this::abrirOsLocalizada));
        } catch (Exception ex) {
            Alerta.mostrarAlerta(stage, ex.getMessage());
        }
    }

    /**
     * Client id, OS id and status reach the OS controller as strings.
     */
    private void abrirOsLocalizada(LocalizarOsItem os) {
        try {
            janelaAuxiliar.showFullComEscalaDaOrigem(
                    "Ordem de serviço",
                    "/fxml/cadastro/ordemServico/os.fxml",
                    (OsController c) -> c.carregarOS(
                            String.valueOf(os.getIdCliente()),
                            String.valueOf(os.getIdOs()),
                            String.valueOf(os.getStatusId())));
        } catch (Exception ex) {
            Alerta.mostrarAlerta(stage, ex.getMessage());
        }
    }

    /**
     * Logoff. It is refused while a PDV window is open; otherwise it runs once per login, guarded
     * by Enabled.
     */
    public void deslogar() {
        if (pdvEstaAberto()) {
            Alerta.mostrarAlerta(stage, "Erro: A janela frente de caixa está aberta.\nÉ necessário fechar");
        } else if (Enabled) {
            Enabled = false;
            // Tells the close handler to let the coming hide pass without any shutdown logic.
            fechandoPorLogoff = true;

            // Steps in order: clear the delivery receiver, stop the boleto scheduler, close the
            // login data, hide with reason LOGOFF, then open the login window.
            RecebimentoEntregaContext.configurar(null);
            AgendadorBoletos.instancia().parar();
            new LoginDao().fechar();
            ocultarComMotivo("LOGOFF");

            try {
                new JanelaFXML().mainLogin();
            } catch (Exception e) {
                DiagnosticoEncerramento.registrarExcecao(
                        "FALHA_ABRIR_LOGIN_APOS_LOGOFF",
                        Thread.currentThread(),
                        e);
                Alerta.mostrarAlerta(stage, e.getMessage());
            } finally {
                // Reset in finally whether the login window opened or failed.
                fechandoPorLogoff = false;
            }
        }
    }

    /**
     * Either PDV flag being set counts as an open PDV.
     */
    private boolean pdvEstaAberto() {
        return PdvLegacyContext.pdvEstaAberto || LoginParametrosStatic.PDVEstaAberto;
    }

    /**
     * Intercepts the close button. During logoff the event passes through; otherwise it is
     * consumed and fecharSistema decides what happens.
     */
    private void configurarFechamentoSistema() {
        stage.setOnCloseRequest(event -> {
            if (fechandoPorLogoff) {
                return;
            }

            event.consume();
            fecharSistema();
        });
    }

    /**
     * Shutdown. It refuses while a PDV is open. For an inactive system it shows the subscription
     * window and finishes only from its apos callback. During a trial it shows a notice first and
     * then finishes.
     */
    private void fecharSistema() {
        if (encerramentoSistemaEmAndamento) {
            return;
        }

        if (pdvEstaAberto()) {
            Alerta.mostrarAlerta(stage,
                    "Erro: A janela frente de caixa está aberta.\nÉ necessário fechar antes de sair.");
            return;
        }

        // Set before any dialog, so further close clicks are ignored while one is open.
        encerramentoSistemaEmAndamento = true;

        if (!Modulos.isSISTEMAATIVO()) {
            new SolicitaAssinarPlano(stage, true) {
                @Override
                public void apos() {
                    TelaPrincipalController.this.finalizarSistema();
                }
            };
            return;
        }

        if (LoginParametrosStatic.teste15Dias) {
            new AvisoTeste(stage, true);
        }

        finalizarSistema();
    }

    /**
     * Refuses to exit while a mandatory update is pending but not yet prepared, and resets the
     * shutdown flag so the user can try again. Otherwise it closes the login data, starts
     * AtualizarPrograma, records the exit and ends the JVM with code 0.
     */
    private void finalizarSistema() {
        if (VersaoService.existeAtualizacaoObrigatoriaPendente()
                && !VersaoService.existeAtualizacaoObrigatoriaPreparada()) {
            encerramentoSistemaEmAndamento = false;
            Alerta.mostrarInfo(stage,
                    "A atualizacao obrigatoria ainda esta sendo preparada.\n"
                            + "Aguarde o status 'Obrigatoria pronta' e tente fechar novamente.");
            return;
        }

        new LoginDao().fechar();
        new AtualizarPrograma();
        DiagnosticoEncerramento.registrarSaida("TELA_PRINCIPAL_FECHAMENTO_CONFIRMADO", 0);
        // System.exit halts the JVM, so nothing after this call runs.
        System.exit(0);
    }

    /**
     * Customer change requires login plus both customer rights. It builds its own
     * JanelaAuxiliarPrincipal and passes it to the controller along with the stage.
     */
    private void altCliente() {
        if (!Enabled) {
            return;
        }

        if (!podeEditarCliente()) {
            Alerta.mostrarAlerta(stage, "Acesso bloqueado pelo administrador!");
            return;
        }

        try {
            JanelaAuxiliarPrincipal aux = new JanelaAuxiliarPrincipal(stage);
            aux.showComEscalaDaOrigem("Informar Cliente", "/fxml/main/informarcliente.fxml", (InformarClienteController c) -> {
                c.pegarStageJanelaPrincipal(aux, stage);
                c.setTipoPesquisa(TipoPesquisa.ClIENTE);
                c.setModo(ModoInformarCliente.ALTERAR_CLIENTE);
            });
        } catch (Exception ex) {
            Alerta.mostrarAlerta(stage, ex.getMessage());
        }
    }

    /**
     * Public entry for the PDV; the boolean result is discarded.
     */
    public void abrirPDV() {
        abrirPDVComRegraCaixa();
    }

    /**
     * Refreshes the register status. If the register is not open, it warns and offers the opening
     * screen (function 2), then re-reads the status after that call returns. It opens the PDV only
     * when the register is open, and returns false otherwise or on error.
     */
    private boolean abrirPDVComRegraCaixa() {
        try {
            service.atualizarParametrosAberturaCx();

            if (LoginParametrosStatic.aberturaDeCaixaStatus.getStatus() != StatusCaixa.ABERTO) {
                Alerta.mostrarAlerta(stage, "Faça a abertura do caixa.");
                janelaAuxiliar.showComPerfilTelaPrincipal(
                        "Abertura de Caixa",
                        "/fxml/operacional/aberturacx/aberturaCaixa.fxml",
                        (AberturaCaixaController c) -> c.setFuncao(2));

                service.atualizarParametrosAberturaCx();

                if (LoginParametrosStatic.aberturaDeCaixaStatus.getStatus() != StatusCaixa.ABERTO) {
                    return false;
                }
            }

            abrirPdvSelecionado(PdvLayoutPreferencia.carregar());
            return true;
        } catch (Exception ex) {
            if (ex.getMessage() != null && !ex.getMessage().isBlank()) {
                Alerta.mostrarAlerta(stage, ex.getMessage());
            }
            return false;
        }
    }

    /**
     * Opens the chosen PDV without the register check. It returns false, after showing any
     * non-blank message, on error.
     */
    public boolean abrirPDVDireto() {
        try {
            abrirPdvSelecionado(PdvLayoutPreferencia.carregar());
            return true;
        } catch (Exception ex) {
            if (ex.getMessage() != null && !ex.getMessage().isBlank()) {
                Alerta.mostrarAlerta(stage, ex.getMessage());
            }
            return false;
        }
    }

    private void abrirPdvSelecionado(int tipoPdv) throws Exception {
        abrirPdvSelecionado(tipoPdv, null);
    }

    /**
     * Resolves the FXML for the layout number. Layouts that map to pdvlayout1 or pdvlayout2 open
     * with the main-screen profile; the rest open full size without it. The initializer may be
     * null.
     */
    private void abrirPdvSelecionado(int tipoPdv, Consumer<PdvPrincipalController> inicializacao) throws Exception {
        String caminho = PdvLayoutResolver.resolver(tipoPdv);
        if (usaPerfilTelaPrincipalNoPdv(tipoPdv)) {
            janelaAuxiliar.showFullComPerfilTelaPrincipal(
                    "Frente Caixa",
                    caminho,
                    inicializacao);
            return;
        }

        janelaAuxiliar.showFull(
                "Frente Caixa",
                caminho,
                inicializacao);
    }

    /**
     * Resolves the path again, so the rule depends on the FXML rather than the number: two numbers
     * mapping to the same file get the same treatment.
     */
    static boolean usaPerfilTelaPrincipalNoPdv(int tipoPdv) {
        String layout = PdvLayoutResolver.resolver(tipoPdv);
        return "/fxml/pdv/pdvlayout1.fxml".equals(layout)
                || "/fxml/pdv/pdvlayout2.fxml".equals(layout);
    }

    /**
     * Grava o modelo do Frente Caixa, como a escolha de PDV da tela de layout; vale na próxima
     * abertura do PDV.
     */
    private void escolherPdv(int tipoPdv) {
        try {
            PdvLayoutPreferencia.salvar(tipoPdv);
            Alerta.mostrarInfo(stage, "Escolha de PDV", "O PDV " + tipoPdv + " será aberto ao iniciar uma venda.");
        } catch (IOException ex) {
            Alerta.mostrarAlerta(stage, "Escolha de PDV", "Nao foi possivel salvar o PDV escolhido em "
                    + PdvLayoutPreferencia.caminhoArquivo() + ": " + ex.getMessage());
        }
    }

    /**
     * Path of the PDV FXML for the stored layout preference.
     */
    static String caminhoLayoutPdvSelecionado() {
        return PdvLayoutResolver.resolver(PdvLayoutPreferencia.carregar());
    }

    /**
     * Requires login and product permission. After a save in the product screen, the left panel's
     * search is cleared.
     */
    private void cadProduto() {
        if (Enabled) {
            if (Enabled) {
                Cursor cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
                if (Permissao.isPermProduto()) {
                    try {
                        janelaAuxiliar.showFullComEscalaDaOrigem(
                                "Cadastro de Produto",
                                "/fxml/main/cadastroProduto.fxml",
                                (CadastroProdutoController c) -> {
                                    c.setAoSalvar(() -> {
                                        if (painelProdutoController != null) {
                                            painelProdutoController.limparPesquisaProduto();
                                        }
                                    });
                                });
                    } catch (Exception ex) {
                        Alerta.mostrarAlerta(stage, ex.getMessage());
                    }
                } else {
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle("Restrição");
                    alert.setHeaderText(null);
                    alert.setContentText("Acesso bloqueado pelo administrador!");
                    alert.showAndWait();
                }
                cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
            }
        }
    }

    /**
     * Feeds the session permissions into TelaPrincipalPermissaoMapper. The later steps of
     * acessoSistema read Permissao, so this must run first.
     */
    private void carregandoPermissao() {
        TelaPrincipalPermissaoMapper.aplicar(SessaoAplicacao.permissao);
    }

    /**
     * Side buttons after login. Most stay visible and are only disabled and dimmed when not
     * allowed; free-plan blocked ones stay clickable but dimmed.
     */
    private void visualizarBotao() {
        configurarBotaoLateral(bCadProduto, Permissao.isPermProduto());
        configurarBotaoLateralComBloqueioFree(bFecharCaixa, Permissao.isPermFechamentoCx(),
                operacionalMenu.isFechamentoCaixaBloqueadoPlanoFree());
        configurarBotaoLateral(bReceberPedido, Permissao.isPermPDV());
        configurarBotaoLateral(bAberturacx, Permissao.isPermPDV());
        configurarBotaoLateralComBloqueioFree(bSangria, operacionalMenu.podeAcessarSangria(),
                operacionalMenu.isSangriaBloqueadaPlanoFree());
        configurarBotaoLateralComBloqueioFree(bFecharCaixaSuper, Permissao.isPermPDV(),
                operacionalMenu.isFechamentoSuperBloqueadoPlanoFree());
        configurarBotaoLateral(bEstoque, Permissao.isPermEstoque());
        configurarBotaoLateral(bClienteA, podeEditarCliente());
        configurarBotaoLateral(bNf, Permissao.isPermNFe());

        configurarBotaoLateral(bOS, Permissao.isPermOS());
        configurarBotaoLateral(bOSAltera, Permissao.isPermOS());
    }

    /**
     * Allowed means full opacity. Denied means a disabled button at 0.72 opacity with its icon at
     * 0.22, still taking its place in the bar.
     */
    private void configurarBotaoLateral(Button botao, boolean permitido) {
        botao.setVisible(true);
        botao.setManaged(true);
        botao.setDisable(!permitido);
        botao.setOpacity(permitido ? 1.0 : 0.72);

        if (botao.getGraphic() != null) {
            botao.getGraphic().setOpacity(permitido ? 1.0 : 0.22);
        }
    }

    /**
     * A free-plan block takes precedence over the permission and keeps the button enabled.
     */
    private void configurarBotaoLateralComBloqueioFree(Button botao, boolean permitido, boolean bloqueadoFree) {
        if (bloqueadoFree) {
            botao.setVisible(true);
            botao.setManaged(true);
            botao.setDisable(false);
            botao.setOpacity(0.72);
            if (botao.getGraphic() != null) {
                botao.getGraphic().setOpacity(0.22);
            }
            return;
        }
        configurarBotaoLateral(botao, permitido);
    }

    /**
     * Like configurarBotaoLateral, except the segment can hide the button and remove it from
     * layout.
     */
    private void configurarBotaoLateralPorSegmento(Button botao, boolean visivel, boolean permitido) {
        botao.setVisible(visivel);
        botao.setManaged(visivel);
        botao.setDisable(!permitido);
        botao.setOpacity(permitido ? 1.0 : 0.72);
        if (botao.getGraphic() != null) {
            botao.getGraphic().setOpacity(permitido ? 1.0 : 0.22);
        }
    }

    /**
     * Requires both the customer and the customer-edit permissions.
     */
    private boolean podeEditarCliente() {
        return Permissao.isPermCliente()
                && Permissao.isPermEditarCliente();
    }

    /**
     * Applies permissions to the menu bar after login. Plain items are shown or hidden; items
     * whose screen the free plan may mark go through configurarItemMenuComBloqueioFree.
     */
    private void visualizarItemMenu() {
        boolean podeProduto = Permissao.isPermProduto();
        // Edit items need both the product and the edit rights.
        boolean podeEditarProduto = podeProduto
                && Permissao.isPermEditarCadProd();

        /* ============ PRODUTO ============ */
        menuProduto.setVisible(podeProduto);

        imNovoProduto.setVisible(podeProduto);
        imProdutosInativos.setVisible(podeProduto);
        imNovoProdutoViaXML.setVisible(podeProduto);
        imimVincularEStoquePr.setVisible(podeProduto);
        imUnirCadastroPro.setVisible(podeProduto);

        menuMenuKitDProdutos.setVisible(podeProduto);
        imPadraoTRibutarioCadastro.setVisible(podeProduto);
        imConfiguracaoCfop.setVisible(podeProduto);
        imCentralRtc.setVisible(podeProduto);

        imnAlterarProdutoTabela.setVisible(podeEditarProduto);
        imAlterarProdutos.setVisible(podeEditarProduto);
        imEstoque.setVisible(Permissao.isPermEstoque());
        // The stock reversal item stays visible, dimmed, when the free plan marks its screen.
        configurarItemMenuComBloqueioFree(imEstornoObdeVia, Permissao.isPermEstoque(),
                isTelaBloqueadaPlanoFree("/fxml/cadastro/obdeVia/estornoObdeVia.fxml"));

        /* ============ CLIENTES ============ */
        menuClientes.setVisible(Permissao.isPermCliente());

        imPessoaFisica.setVisible(Permissao.isPermCliente());
        imPessoaJuridica.setVisible(Permissao.isPermCliente());

        imCadastrarPF.setVisible(Permissao.isPermCliente());
        imCadastrarPJ.setVisible(Permissao.isPermCliente());

        imAlterarPF.setVisible(podeEditarCliente());
        imAlterarPJ.setVisible(podeEditarCliente());

        /* ============ FORNECEDOR / PROMOÇÃO ============ */
        mFornecedor.setVisible(Permissao.isPermFor());
        imPromocao.setVisible(Permissao.isPermPromocao());

        /* ============ FINANCEIRO ============ */
        imFluxoDespesas.setVisible(Permissao.isPermDesp());
        // The purchase-order menu shows if any of its three screens is marked by the free plan.
        boolean ordemCompraBloqueadaPlanoFree = isOrdemCompraBloqueadaPlanoFree();
        configurarItemMenuComBloqueioFree(menuOrdemCompra, Permissao.isPermOrdemCompra(), ordemCompraBloqueadaPlanoFree);
        configurarItemMenuComBloqueioFree(imimGerarOrdemCompra, Permissao.isPermOrdemCompra(),
                isTelaBloqueadaPlanoFree("/fxml/financeiro/ordemcompra/gerarordemcompra.fxml"));
        configurarItemMenuComBloqueioFree(imRealatorioOrdeComp, Permissao.isPermOrdemCompra(),
                isTelaBloqueadaPlanoFree("/fxml/financeiro/ordemcompra/relatorioordemcompra.fxml"));
        configurarItemMenuComBloqueioFree(imCompararOrcamento, Permissao.isPermOrdemCompra(),
                isTelaBloqueadaPlanoFree("/fxml/financeiro/ordemcompra/compararorcamentos.fxml"));

        menuRecDebito.setVisible(Permissao.isPermRecCartao());

        // Either commission report right is enough for the report items.
        boolean podeRelatorioComissoes = Permissao.isPermRelTodasComissao()
                || Permissao.isPermRelComissaoPropria();
        boolean podeConfigurarComissoes = Permissao.isPermComissao();
        boolean comissoesBloqueadaPlanoFree = isComissoesBloqueadaPlanoFree();

        configurarItemMenuComBloqueioFree(menuItemComissoes, podeRelatorioComissoes || podeConfigurarComissoes,
                comissoesBloqueadaPlanoFree);
        configurarItemMenuComBloqueioFree(menuConfComissoes, podeConfigurarComissoes,
                isTelaBloqueadaPlanoFree("/fxml/financeiro/comissoes/ajusstecomisssoes.fxml"));

        imNFe.setVisible(Permissao.isPermNFe());
        imExtrairNFe.setVisible(Permissao.isPermNFCont());

        /* ============ RELATÓRIOS ============ */
        menuRelatorio.setVisible(Permissao.isPermRelatorio());

        menuFaturamento.setVisible(Permissao.isPermRelatorio());
        menuVendasProdutos.setVisible(Permissao.isPermRelatorio());
        menuEstoqueRelatorios.setVisible(Permissao.isPermRelatorio());
        menuMENUclientes.setVisible(Permissao.isPermRelatorio());
        // This group is explicitly enabled and cleared of style, unlike its sibling groups.
        menuMENUclientes.setDisable(false);
        menuMENUclientes.setStyle("");
        menuFinanceiroRelatorios.setVisible(Permissao.isPermRelatorio());

        imFaturamentoDia.setVisible(Permissao.isPermRelFaturamento());
        imFaturamnetoMes.setVisible(Permissao.isPermRelFaturamento());
        imFaturamnetoHora.setVisible(Permissao.isPermRelFaturamento());
        imDre.setVisible(Permissao.isPermRelDRE());

        configurarItemMenuComBloqueioFree(imProdutoVendidoMatgemDeContribuicao, Permissao.isPermRelProdutoVend(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/margemcontr/margemcontribuicao.fxml"));
        configurarItemMenuComBloqueioFree(imFaturamentoDeCaixa, Permissao.isPermRelFechamentoCx(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/fechamentocaixa/fechamentocxrelatorio.fxml"));
        configurarItemMenuComBloqueioFree(imInventario, Permissao.isPermRelInventario(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/inventariorelatorio/inventariorell.fxml"));
        configurarItemMenuComBloqueioFree(imInventarioAnual, Permissao.isPermRelInventario(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/inventariorelatorio/inventarioAnual.fxml"));
        imPedidos.setVisible(Permissao.isPermRelPedido());
        configurarItemMenuComBloqueioFree(imAtualizacaoCadastroProduto, Permissao.isPermRelAtualCadProd(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/atualizacaocadastro/atualizacaoproduto.fxml"));
        configurarItemMenuComBloqueioFree(imEntradaDeEStoque, Permissao.isPermRelEntEstoque(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/obdevia/entradaestoquerell.fxml"));
        configurarItemMenuComBloqueioFree(imEstornoDePrtoduto, Permissao.isPermRelEstornoProdVend(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/estornoprodutovendido/estornoproduto.fxml"));
        configurarItemMenuComBloqueioFree(imCreditoLoja, Permissao.isPermRelCreditoLoja(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/creditoloja/creditoLoja.fxml"));
        configurarItemMenuComBloqueioFree(imProdutosDefeitos, Permissao.isPermRelProdDef(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/produtodefeituoso/produtodefeituosorell.fxml"));
        configurarItemMenuComBloqueioFree(imReiComissoes, podeRelatorioComissoes,
                isTelaBloqueadaPlanoFree("/fxml/relatorio/comissoes/comissaorel.fxml"));
        configurarItemMenuComBloqueioFree(menuItemRelComissoes, podeRelatorioComissoes,
                isTelaBloqueadaPlanoFree("/fxml/relatorio/comissoes/comissaorel.fxml"));
        configurarItemMenuComBloqueioFree(imLoteValidade, Permissao.isPermRelLoteValidade(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/lotesvalidade/analiselotes.fxml"));

        configurarItemMenuComBloqueioFree(imVendaPorCliente, Permissao.isPermRelCliente(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/vendaporclienteitem.fxml"));
        configurarItemMenuComBloqueioFree(imVendaPorClientePedido, Permissao.isPermRelCliente(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/cliente/clientepedido.fxml"));
        configurarItemMenuComBloqueioFree(MCadastro, Permissao.isPermRelCliente(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/cliente/cadastro.fxml"));
        configurarItemMenuComBloqueioFree(imAnisversariantes, Permissao.isPermRelCliente(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/cliente/clienteaniversario.fxml"));

        configurarItemMenuComBloqueioFree(imTranferenciaBancaria, Permissao.isPermRelCheque(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/trasnferenciabancaria/banco.fxml"));
        configurarItemMenuComBloqueioFree(imFluxoCartao, Permissao.isPermRelFluxoCompCartao(),
                isTelaBloqueadaPlanoFree("/fxml/relatorio/fluxorecebimentocartao/fluxocartao.fxml"));

        /* ============ ADMINISTRATIVO ============ */
        boolean podeMenuAdministrativo = Permissao.isPermMenuAdm();
        // The administrative menu stays visible but is disabled when the user lacks the right.
        menuAdministrativo.setVisible(true);
        menuAdministrativo.setDisable(!podeMenuAdministrativo);

        imLicencaBoleto.setVisible(podeMenuAdministrativo);
        imLicencaSistema.setVisible(podeMenuAdministrativo && Permissao.isPermLicSistema());

        // Company data also requires that the free plan allow its screen to open.
        menuDadosEmpresa.setVisible(podeMenuAdministrativo
                && Permissao.isPermDadosEmpresa()
                && podeAbrirNaVersaoFree("/fxml/administrativo/dadosempresa/dadosempresaadm.fxml"));
        imFuncionario.setVisible(podeMenuAdministrativo
                && Permissao.isPermCadastrarFunc());

        menuBancoDado.setVisible(podeMenuAdministrativo && Permissao.isPermBancoDado());

        menuConfNFCe.setVisible(podeMenuAdministrativo && Permissao.isPermConfNFCe());
        MAPI.setVisible(podeMenuAdministrativo);

        imPastaBakupNFeNFCe.setVisible(podeMenuAdministrativo);
        configurarVisibilidadeWelvivio();

        /* ============ EXTRAS ============ */
        menuAjuste.setVisible(Permissao.isPermAjuste());
    }

    /**
     * Monta o título da janela principal com modo e versão atual.
     */
    private void tituloDaJanela() {
        // The terminal name from ArquivoConfiguracao ends the title, and the free marker is added
        // when the system is not active.
        String versaoTitulo = LoginParametrosStatic.getVersaoSistemaTitulo();
        String titulo;

        if (Modulos.isSISTEMAATIVO()) {
            titulo = "LUMEN GESTAO V." + versaoTitulo + " - Terminal: " + ArquivoConfiguracao.getMaquina();
        } else {
            titulo = "LUMEN GESTAO V." + versaoTitulo + " - FREE - Terminal: " + ArquivoConfiguracao.getMaquina();
        }

        // BarraTituloWindows is applied after the title has been set.
        stage.setTitle(titulo);
        BarraTituloWindows.aplicar(stage);
    }

    /**
     * Shown when permitted or free-plan marked, and never disabled, so a click always reaches the
     * opener. Marked items are dimmed to 0.55 opacity. Example: not permitted but marked gives
     * visible and dimmed; neither gives hidden.
     */
    private void configurarItemMenuComBloqueioFree(
            MenuItem item,
            boolean permitido,
            boolean bloqueadoFree) {
        item.setVisible(permitido || bloqueadoFree);
        item.setDisable(false);
        item.setStyle(bloqueadoFree ? "-fx-opacity: 0.55;" : "");
    }

    /**
     * Each item needs the general Welvivio right plus its own. The report submenu shows when at
     * least one of its four reports is allowed.
     */
    private void configurarVisibilidadeWelvivio() {
        boolean acesso = podeAcessarWelvivio();
        boolean relatorioPedido = acesso && Permissao.isPermRelPedidoWelvivio();
        boolean relatorioCliente = acesso && Permissao.isPermRelClienteFornecedorWelvivio();
        boolean relatorioFechamento = acesso && Permissao.isPermRelFechamentoCaixaWelvivio();
        boolean relatorioInventario = acesso && Permissao.isPermRelInventarioWelvivio();

        menuWelvivio.setVisible(acesso);
        ultTranfer.setVisible(acesso && Permissao.isPermTransferenciaPedidoWelvivio());
        ultPedido.setVisible(relatorioPedido);
        ultCliente.setVisible(relatorioCliente);
        ultFaturamento.setVisible(relatorioFechamento);
        ultInventario.setVisible(relatorioInventario);
        ultRelatorio.setVisible(relatorioPedido || relatorioCliente || relatorioFechamento || relatorioInventario);
        imStatusUltimat.setVisible(acesso && Permissao.isPermStatusUltimateWelvivio());
    }

    /**
     * Always visible, and disabled only when the item is neither permitted nor marked.
     */
    private void configurarItemMenuSempreVisivelComBloqueioFree(
            MenuItem item,
            boolean permitido,
            boolean bloqueadoFree) {
        item.setVisible(true);
        item.setDisable(!permitido && !bloqueadoFree);
        item.setStyle(bloqueadoFree ? "-fx-opacity: 0.55;" : "");
    }

    /**
     * The segment is checked first: an item for a segment that is not in use is hidden whatever
     * the permission.
     */
    private void configurarItemMenuPorSegmentoComBloqueioFree(
            MenuItem item,
            boolean visivel,
            boolean permitido,
            boolean bloqueadoFree) {
        item.setVisible(visivel && (permitido || bloqueadoFree));
        item.setDisable(false);
        item.setStyle(bloqueadoFree ? "-fx-opacity: 0.55;" : "");
    }

    /**
     * Asks janelaAuxiliar whether this FXML is read-only with a free-plan notice. It needs
     * setStage to have run.
     */
    private boolean isTelaBloqueadaPlanoFree(String fxml) {
        return janelaAuxiliar.isTelaSomenteLeituraComAvisoPlanoVersaoFree(fxml);
    }

    /**
     * True when any of the three purchase-order screens is marked.
     */
    private boolean isOrdemCompraBloqueadaPlanoFree() {
        return isTelaBloqueadaPlanoFree("/fxml/financeiro/ordemcompra/gerarordemcompra.fxml")
                || isTelaBloqueadaPlanoFree("/fxml/financeiro/ordemcompra/relatorioordemcompra.fxml")
                || isTelaBloqueadaPlanoFree("/fxml/financeiro/ordemcompra/compararorcamentos.fxml");
    }

    /**
     * The same test over the commission screens.
     */
    private boolean isComissoesBloqueadaPlanoFree() {
        return isTelaBloqueadaPlanoFree("/fxml/relatorio/comissoes/comissaorel.fxml")
                || isTelaBloqueadaPlanoFree("/fxml/financeiro/comissoes/ajusstecomisssoes.fxml")
                || isTelaBloqueadaPlanoFree("/fxml/relatorio/comissoes/comissaorel.fxml");
    }

    /**
     * Decide quais menus e botões principais aparecem de acordo com o segmento.
     */
    private void visualizarPorSegmento() {
        // A null segment is treated as OUTRO.
        TipoRamoAtividade ramo = AppContext.tipoRamoAtividade != null ? AppContext.tipoRamoAtividade : TipoRamoAtividade.OUTRO;
        boolean usaBalanca = SegmentoRegra.usaBalancaMenu(ramo);
        boolean usaOrdemServico = SegmentoRegra.usaOrdemServico(ramo);
        boolean usaVeiculoEquipamento = SegmentoRegra.usaVeiculoOuEquipamento(ramo);

        imReceberPagamento.setVisible(Permissao.isPermPDV());
        imDuplicataRec.setVisible(Permissao.isPermDuplicatas());
        imBoletosErp.setVisible(AcessoModuloBoletos.podeAbrirFinanceiro());
        imBoletosApi.setVisible(AcessoModuloBoletos.podeConfigurar());

        imAberturaDeCaixa.setVisible(Permissao.isPermPDV());
        // Operational items reuse the helper's permission and free-plan answers, so the menu
        // agrees with the side buttons.
        configurarItemMenuComBloqueioFree(
                imRetiradaDeCaixa,
                operacionalMenu.podeAcessarSangria(),
                operacionalMenu.isSangriaBloqueadaPlanoFree());
        configurarItemMenuComBloqueioFree(
                imFechamentoDeCaixa,
                Permissao.isPermFechamentoCx(),
                operacionalMenu.isFechamentoCaixaBloqueadoPlanoFree());
        configurarItemMenuSempreVisivelComBloqueioFree(
                imFechamentoSuper,
                Permissao.isPermPDV(),
                operacionalMenu.isFechamentoSuperBloqueadoPlanoFree());
        configurarItemMenuSempreVisivelComBloqueioFree(
                imEstornoProdutoVendido,
                Permissao.isPermEstornoProduto(),
                operacionalMenu.isEstornoProdutoVendidoBloqueadoPlanoFree());
        configurarItemMenuComBloqueioFree(
                imBaixarProdutoDef,
                Permissao.isPermBaixaProdutoD(),
                operacionalMenu.isBaixarProdutoDefeituosoBloqueadoPlanoFree());
        configurarItemMenuComBloqueioFree(
                imCentralEntregas,
                operacionalMenu.podeAcessarCentralEntregas(),
                operacionalMenu.isCentralEntregasBloqueadaPlanoFree());

        imImpEtique.setVisible(Permissao.isPermImpressaoEtiqueta());
        // The helper resets disable to false, so the setDisable call that follows must stay after
        // it.
        configurarItemMenuPorSegmentoComBloqueioFree(
                imCargaBalanca,
                usaBalanca,
                Permissao.isPermCargaBalanca(),
                operacionalMenu.isCargaBalancaBloqueadaPlanoFree());
        // Sem bloqueio do plano free, a carga de balança exige também permissão de produto
        imCargaBalanca.setDisable(usaBalanca
                && !operacionalMenu.isCargaBalancaBloqueadaPlanoFree()
                && !Permissao.isPermProduto());
        imConfBalanca.setVisible(usaBalanca);

        menuOS.setVisible(usaOrdemServico && Permissao.isPermOS());
        configurarBotaoLateralPorSegmento(bOS, usaOrdemServico, Permissao.isPermOS());
        configurarBotaoLateralPorSegmento(bOSAltera, usaOrdemServico, Permissao.isPermOS());

        // The item's label comes from the segment, so vehicle and equipment segments each see
        // their own wording.
        imVeiculo.setText(SegmentoRegra.textoVeiculoEquipamento(ramo));
        imVeiculo.setVisible(usaVeiculoEquipamento);
        configurarItemMenuPorSegmentoComBloqueioFree(
                imItemVeiculo,
                usaVeiculoEquipamento,
                true,
                isTelaBloqueadaPlanoFree("/fxml/relatorio/veiculo/veiculorel.fxml"));

        // Set here and again in aplicarRestricoesModulos, using the same rule.
        menuLORLANEX.setVisible(podeAcessarFuncoesLorlanex());

        // Panels update their own segment-dependent parts first; module restrictions are applied
        // last.
        atualizarPaineisPorSegmento();
        aplicarRestricoesModulos();
    }

    /**
     * Each loaded panel refreshes for the current segment.
     */
    private void atualizarPaineisPorSegmento() {
        if (painelProdutoController != null) {
            painelProdutoController.atualizarSegmento();
        }
        if (painelVendaProdutoController != null) {
            painelVendaProdutoController.atualizarSegmento();
        }
    }

    /**
     * Aplica permissões, painéis, botões, menus, segmento e título da tela principal no login.
     */
    public void acessoSistema() {
        long inicioTotal = LoginPerformance.agora();
        try {
            long inicioPermissao = LoginPerformance.agora();
            // The permission mapping comes first because every later step reads Permissao.
            carregandoPermissao();
            // The boleto scheduler runs only when the user can open the boleto finance screen and
            // is stopped otherwise, so a later login with fewer rights stops it.
            if (AcessoModuloBoletos.podeAbrirFinanceiro()) {
                AgendadorBoletos.instancia().iniciar();
            } else {
                AgendadorBoletos.instancia().parar();
            }
            LoginPerformance.registrar("login.tela_principal.mapear_permissoes", inicioPermissao);
            long inicioPaineis = LoginPerformance.agora();
            if (painelProdutoController != null) {
                painelProdutoController.atualizarUsuarioLogado();
            }
            if (painelVendaProdutoController != null) {
                painelVendaProdutoController.atualizarPermissoesTelaPrincipal();
            }
            LoginPerformance.registrar("login.tela_principal.atualizar_paineis_pdv", inicioPaineis);
            long inicioBotoes = LoginPerformance.agora();
            visualizarBotao();
            LoginPerformance.registrar("login.tela_principal.configurar_botoes", inicioBotoes);
            long inicioMenus = LoginPerformance.agora();
            visualizarItemMenu();
            LoginPerformance.registrar("login.tela_principal.configurar_menus", inicioMenus);
            long inicioSegmento = LoginPerformance.agora();
            visualizarPorSegmento();
            LoginPerformance.registrar("login.tela_principal.configurar_segmento", inicioSegmento);
            long inicioTitulo = LoginPerformance.agora();
            tituloDaJanela();
            LoginPerformance.registrar("login.tela_principal.configurar_titulo", inicioTitulo);
            // Set only after every step above has completed. If one throws, Enabled keeps its
            // previous value, and the finally still records the total time.
            Enabled = true;
        } finally {
            LoginPerformance.registrar("login.tela_principal.acesso_sistema_total", inicioTotal);
        }
    }
}
