/*
 * Drives the JavaFX sales screen for the third point-of-sale layout. FXML injection and initialize
 * prepare the header, the permissions and the original layout values. setStage then schedules a
 * single window setup on the FX thread, which fixes the minimum window size, installs the rem
 * scaling callback, starts a PdvSessao bound to this screen's labels, fields and item table, wires
 * the events and the clock, and loads any queued order. On every responsive pass the viewport is
 * sorted into a PerfilLayout3 and spacing, widths, fonts and button heights are applied again,
 * with per-node property keys remembering the original values and pending font fits. Button
 * presses are logged and forwarded as a PdvAcao to the session only while it is active.
 */
package pdv.controller;

import norvotor.ui.layoutitens.controller.LayoutItensController;
import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.responsivo.ViewportResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaAuxiliar;

import br.com.velmeno.VelmeNoConfiguracao;

import core.carrinho.model.ListProd;
import core.model.AppContext;
import core.model.SegmentoRegra;
import core.model.SessaoAplicacao;
import core.model.TipoRamoAtividade;
import core.permissao.Permissao;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.AccessibleRole;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import pdv.PdvAcao;
import pdv.PdvAtalhos;
import pdv.PdvNotificacaoTef;
import pdv.PdvPedidoPendente;
import pdv.PdvSessao;
import pdv.PdvTelaAcoes;
import pdv.PdvTelaBindings;

/**
 * The host hands over the window through setStage and may queue an order through
 * carregarPedidoParaRecebimento at any moment. All other work is driven by FXML initialization,
 * window events and the responsive scaling callback.
 */
public class LayoutPdv3Controller implements PdvPrincipalController {

    // Tamanho mínimo desejado da janela, limitado à área útil do monitor.
    private static final double LARGURA_MINIMA_JANELA = 1024;
    private static final double ALTURA_MINIMA_JANELA = 720;
    // Tamanho base usado quando a cena ainda não possui medidas válidas.
    private static final double LARGURA_BASE_LAYOUT3 = 1338;
    private static final double ALTURA_BASE_LAYOUT3 = 749;
    /**
     * Base sizes in rem units for the narrow profiles, converted with AlraRem.rem at the current
     * scale before use. The panel width feeds larguraBasePainelProduto and the three button
     * heights feed aplicarBotoesLayout3 for the left-column buttons.
     */
    private static final double LARGURA_PAINEL_PRODUTO_ESTREITA = 255;
    private static final double ALTURA_BOTAO_ESQUERDO_ESTREITA = 42;
    private static final double ALTURA_BOTAO_PRINCIPAL_ESQUERDO_ESTREITA = 42;
    private static final double ALTURA_BOTAO_CANCELAMENTO_ESTREITA = 52;
    /**
     * Heights applied in the last stage of a pass by aplicarAjustesFinaisPerfil. Later calls
     * replace earlier ones, so in every compact profile the cancellation buttons and the jButton39
     * and jButton4 pair end at 42, and the other listed action buttons end at 38.
     */
    private static final double ALTURA_FINAL_LINHA_BOTAO_ESTREITA = 34;
    private static final double ALTURA_FINAL_LINHA_CANCELAMENTO_ESTREITA = 44;
    private static final double ALTURA_FINAL_BOTAO_ACAO_COMPACTA = 38;
    private static final double ALTURA_BOTAO_CONSULTA_PRECO_COMPACTA = 42;
    /**
     * Low-profile sizes in rem units: fixed widths for the product and action side panels, the
     * minimum height of the two value panels, the height of the cancellation buttons, and the
     * vertical gap between rows of action buttons.
     */
    private static final double LARGURA_PAINEL_PRODUTO_BAIXA = 205;
    private static final double LARGURA_PAINEL_ACOES_BAIXA = 230;
    private static final double ALTURA_PAINEL_VALOR_BAIXA = 48;
    private static final double ALTURA_BOTOES_CANCELAMENTO_BAIXA = 42;
    private static final double ESPACAMENTO_VERTICAL_ACOES_BAIXA = 2;
    /**
     * Keys into each node's properties map. They hold the vgrow, max height, HBox spacing and VBox
     * margin captured before the narrow profile changes them, so that leaving the profile can
     * restore the first captured values.
     */
    private static final String KEY_VGROW_ANTES_PERFIL_ESTREITO = "layout3.vgrowAntesPerfilEstreito";
    private static final String KEY_MAX_HEIGHT_ANTES_PERFIL_ESTREITO = "layout3.maxHeightAntesPerfilEstreito";
    private static final String KEY_SPACING_ANTES_PERFIL_ESTREITO = "layout3.spacingAntesPerfilEstreito";
    private static final String KEY_MARGIN_ANTES_PERFIL_ESTREITO = "layout3.marginAntesPerfilEstreito";
    /**
     * Keys for the adaptive button font: the base size, the size first read from the active CSS,
     * the minimum size, a flag for installed listeners, a flag for a pending runLater fit, the
     * last size written and the text as first seen.
     */
    private static final String KEY_FONTE_BASE_BOTAO = "layout3.fonteBaseBotao";
    private static final String KEY_FONTE_CSS_BASE = "layout3.fonteCssBase";
    private static final String KEY_FONTE_MINIMA_BOTAO = "layout3.fonteMinimaBotao";
    private static final String KEY_FONTE_ADAPTATIVA_CONFIGURADA = "layout3.fonteAdaptativaConfigurada";
    private static final String KEY_AJUSTE_FONTE_AGENDADO = "layout3.ajusteFonteAgendado";
    private static final String KEY_ULTIMA_FONTE_AJUSTADA = "layout3.ultimaFonteAjustada";
    private static final String KEY_TEXTO_ORIGINAL_BOTAO = "layout3.textoOriginalBotao";
    /**
     * Sentinels stored when a node had no vgrow or margin, so restoring can clear the constraint
     * instead of leaving the narrow value in place.
     */
    private static final String VGROW_NAO_DEFINIDO = "nao-definido";
    private static final String MARGEM_NAO_DEFINIDA = "margem-nao-definida";
    /**
     * Smallest size, in px, that the button font fit may reach. ajustarBotaoEsquerdoRem stores one
     * of these two per button; any button without a stored value falls back to the first.
     */
    private static final double TAMANHO_MINIMO_FONTE_BOTAO = 8;
    private static final double TAMANHO_MINIMO_FONTE_BOTAO_ESTREITA = 8;
    /**
     * Thresholds for formatarAcaoCompacta: a button wider than 160 px keeps its text as given, and
     * a narrower one moves the bracketed shortcut to its own line when the whole text has at least
     * 18 characters.
     */
    private static final double LARGURA_QUEBRA_ACAO_LONGA = 160;
    private static final int TAMANHO_MINIMO_ACAO_LONGA = 18;
    /**
     * Extra size passed to AlraRem.fonteComAjuste for the four labels of the sale total.
     */
    private static final double AJUSTE_FONTE_TOTAL_VENDA = 12;

    /**
     * Root of the layout: its scene size selects the profile, it carries the forced rem scale, and
     * every font pass and responsive pass starts from it.
     */
    @FXML
    private AnchorPane layout3Raiz;

    @FXML
    private VBox layout3Conteudo;

    @FXML
    private HBox layout3Cabecalho;

    @FXML
    private HBox layout3BarraProduto;

    @FXML
    private HBox layout3Corpo;

    @FXML
    private StackPane layout3PainelProduto;

    @FXML
    private VBox layout3TabelaVenda;

    @FXML
    private VBox layout3TabelaItens;

    /**
     * FXMLLoader fills resumoVendaController from the included node resumoVenda by the fx:id plus
     * "Controller" naming rule, so both fields refer to the same included summary.
     */
    @FXML
    private Parent resumoVenda;

    @FXML
    private PdvResumoVendaController resumoVendaController;

    @FXML
    private VBox layout3AcoesPagamento;

    @FXML
    private VBox layout3ProdutoImagemContainer;

    @FXML
    private VBox layout3ValorUnitarioContainer;

    @FXML
    private VBox layout3ValorTotalContainer;

    /**
     * Five viewport classes produced by perfilLayout3. estreita covers the two narrow ones, baixa
     * covers the three low ones, and compacta is their union, so REGULAR is the only non-compact
     * profile.
     */
    enum PerfilLayout3 {
        ESTREITA_BAIXA,
        ESTREITA,
        PADRAO_BAIXA,
        BAIXA,
        REGULAR;

        boolean estreita() {
            return this == ESTREITA || this == ESTREITA_BAIXA;
        }

        boolean baixa() {
            return this == ESTREITA_BAIXA
                    || this == PADRAO_BAIXA
                    || this == BAIXA;
        }

        boolean compacta() {
            return estreita() || baixa();
        }
    }

    /**
     * Single spacer instance that configurarEspacoAntesBotoesPerfilBaixo inserts into painelC in
     * low profiles and removes otherwise; reusing the one instance keeps the panel from gaining
     * copies.
     */
    private final Region layout3EspacadorAcoesProdutoBaixa = new Region();

    @FXML
    private Label    lblCliente;

    @FXML
    private Label    txCpf;

    @FXML
    private Label    lblVeiculoTitulo;

    @FXML
    private Label    lblVeiculo;

    @FXML
    private Label    txFuncionario;

    @FXML
    private Label    lblVendedor;

    // Labels criados fora do FXML; recebem a data e a hora do relógio.
    private final Label dataOperacao = new Label();
    private final Label horaOperacao = new Label();


    @FXML
    private Label    txCodigo;


    @FXML
    private TextField txProduto;


    @FXML
    private Label    txValorUnitario;


    @FXML
    private TextField txQuantidade;

    @FXML
    private Label    txSubTotal;


    @FXML
    private TableView<ListProd> tabelaTela;

    /**
     * The only table column, built in iniciarTabela. Each cell holds the whole row item and
     * renders it as a loaded item panel, and aplicarTabelaLayout3 sizes it to the table width.
     */
    private TableColumn<ListProd, ListProd> colPainelItem;


    // Totais do rodapé
    private final Label  txPospago            = new Label();

    /**
     * These value labels are created in code and never added to the scene by this class;
     * criarBindings passes them to the session together with the injected controls.
     */
    private final Label  txCartao             = new Label();

    private final Label  txCheque             = new Label();

    private final Label  txDinheiro           = new Label();

    @FXML
    private Label    txCredito;

    private final Label txTotalGeral1         = new Label();

    private final Label labelInformacaoLayout = new Label();


    @FXML
    private Label    txLimite;


    /**
     * Clickable area rather than a button: configurarAreaAcionavel makes it trigger
     * INFORMAR_CLIENTE, and it carries the tooltip with the customer's credit and limit.
     */
    @FXML
    private VBox jButton19;
    /**
     * Clickable area that triggers INFORMAR_VENDEDOR through configurarAreaAcionavel.
     */
    @FXML
    private VBox jButton37;

    //CONSULTAR VENDAS
    @FXML
    private Button jButton38;

    @FXML
    private Button bMarcarEntrega;

    @FXML
    private Button bDevolucaoProduto;

    /**
     * Receives the same vertical spacing as the payment actions panel on each responsive pass.
     */
    @FXML
    private VBox painelBotoesCancelamento;

    /**
     * Clickable area for INFORMAR_VEICULO_OU_EQUIPAMENTO, shown and laid out only when the
     * business segment uses a vehicle or equipment.
     */
    @FXML
    private VBox jButton44;

    @FXML
    private Label    txInfQuantidade;

    @FXML
    private Button  jButton34;

    @FXML
    private Button  jButton15;

    @FXML
    private Button  jButton41;

    @FXML
    private Button  jButton5;

    @FXML
    private Button  jButton28;

    @FXML
    private Button  jButton4;

    @FXML
    private Button  bPedido;

    @FXML
    private Button  jButton39;

    @FXML
    private Button  jButton33;

    @FXML
    private ToggleButton jToggleButton3;

    @FXML
    private Button  jButton40;
    @FXML
    private Button  jButton31;
    @FXML
    private Button  jButton35;
    @FXML
    private Button  jButton12;

    @FXML
    private Button jButton21;

    @FXML
    private Button jButton24;

    @FXML
    private Button jButton23;

    @FXML
    private Button bCreditoLoja;

    @FXML
    private Button jButton22;


    @FXML
    private Button jButton29;

    @FXML
    private Button jButton13;

    @FXML
    private Button jButton25;


    //Opção de NFCe
    @FXML
    private Button jButton30;



    //botões de alteração de venda
    @FXML
    private Button jButton36;

    @FXML
    private Button jButton32;

    @FXML
    private Button jButton43;

    @FXML
    private Button jButton27;

    @FXML
    private ImageView txImagem;

    @FXML
    private TextField txCodProduto;

    @FXML
    private Label    lblPedido;


    @FXML
    private Button jButton14;


    /**
     * Surcharge and discount labels, given to the session through criarBindings and disabled by
     * padrao when the user lacks discount permission.
     */
    private final Label txPAcrescimo = new Label();
    private final Label txRAcrescimo = new Label();
    private final Label txPDesconto  = new Label();
    private final Label txRDesconto  = new Label();
    private final Label txFaltaReceber = new Label();

    private final Label txTroco = new Label();

    @FXML
    private Label lblCaixa;

    @FXML
    private Label lblConsultaPrecoA;
    @FXML
    private Label jLabeConsultaQ;

    private final Label txTotalGeral = new Label();

    private final Label lblValorTotalVenda = new Label();


    // Contém os painéis do produto
    @FXML
    private VBox painelC;

    // Contém os painéis de consulta
    @FXML
    private VBox painelConsulta;

    // Campos da consulta de produtos
    @FXML
    private TextField txConsultaProduto;

    @FXML
    private  TextField txConsultarPreco;


    @FXML
    private TextField txConsultarQuantidade;


    @FXML
    private TextField txConsultarPrecoAtacado;

    /**
     * Holds an order id queued before the session could load it, or received while the screen is
     * open, until one of the load paths consumes it.
     */
    private final PdvPedidoPendente pedidoPendenteRecebimento = new PdvPedidoPendente();
    /**
     * Callbacks handed to PdvSessao so the session can switch between the sale and price-query
     * panels and ask for the window to close through the same guarded path used by the close
     * button.
     */
    private final PdvTelaAcoes acoesTela = new PdvTelaAcoes() {
        /** Retorna ao painel de venda. */
        @Override
        public void exibirVenda() {
            menu();
        }

        /** Abre o painel de consulta de preço. */
        @Override
        public void exibirConsultaPreco() {
            painelConsultar();
        }

        /** Encaminha o pedido de fechamento ao verificador do PDV. */
        @Override
        public void solicitarFechamento() {
            solicitarFechamentoPdv();
        }
    };

    /**
     * Null before the window setup finishes and again after encerrarSessaoPdv; every action path
     * checks it first.
     */
    private PdvSessao sessaoPdv;
    private Timeline relogioTimeline;
    private Stage stage;
    /**
     * Set while a close request is being handled, so a second request does not start another
     * confirmation and a close request arriving meanwhile is let through.
     */
    private boolean fechamentoEmAndamento;
    private boolean tabelaResponsivaConfigurada;
    /**
     * Setup guards: done, running, and queued on the FX thread. Together they let the one-time
     * window setup run at most once even when several scene events schedule it.
     */
    private boolean inicializacaoJanelaConcluida;
    private boolean inicializacaoJanelaEmAndamento;
    private boolean inicializacaoJanelaAgendada;
    /**
     * Ensures the close handlers and the monitor listeners are added only once per controller.
     */
    private boolean cicloJanelaConfigurado;
    /**
     * Prevents a second scene listener when setStage is called again before the stage has a scene.
     */
    private boolean aguardandoScene;
    /**
     * Set while AlraResponsivo.reaplicar runs from inside aplicarEscalaRemLayout3, so the nested
     * pass does the full work instead of starting another reapply.
     */
    private boolean reaplicandoEscalaLayout3;
    /**
     * Collapses the x and y move events of one window drag step into a single deferred monitor
     * check.
     */
    private boolean atualizacaoMonitorAgendada;
    /**
     * Visual bounds of the monitor seen on the previous check; a different value means the window
     * moved to another monitor or the work area changed.
     */
    private Rectangle2D ultimaAreaUtilMonitor;
    // Tooltip do cliente, reaproveitado a cada atualização de crédito e limite.
    private Tooltip tooltipCliente;

    /**
     * Runs after FXML injection. The base layout values are captured here, before any profile can
     * change them, and the tooltip exists before the session starts sending credit updates.
     */
    @FXML
    private void initialize() {
        configurarVisibilidadeDevolucao(bDevolucaoProduto, Permissao.isPermEstornoProduto());
        configurarCapitalizacaoCabecalho();
        capturarEstadoBaseLayout3();
        // Os textos do tooltip são atualizados depois, pela sessão do PDV.
        configurarTooltipCliente();
    }

    /**
     * Three cases: a null stage only clears the field; a stage with a scene schedules setup at
     * once; a stage without a scene waits for one. The scene listener is never removed, but
     * further calls return early once setup is done.
     */
    @Override
    public void setStage(final Stage pStage) {
        this.stage = pStage;
        if (pStage == null) return;

        if (pStage.getScene() != null) {
            agendarInicializacaoJanela();
            return;
        }

        if (aguardandoScene) return;
        aguardandoScene = true;
        pStage.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null) {
                aguardandoScene = false;
                agendarInicializacaoJanela();
            }
        });
    }

    /**
     * Agenda a inicialização da janela uma única vez.
     */
    private void agendarInicializacaoJanela() {
        // Any of the three flags means setup is finished, running or already queued, so repeated
        // scene events cause no second setup.
        if (inicializacaoJanelaConcluida || inicializacaoJanelaEmAndamento || inicializacaoJanelaAgendada) {
            return;
        }

        inicializacaoJanelaAgendada = true;
        // Deferred to the FX event queue; the queued flag is cleared first so a failed setup can
        // be scheduled again later.
        Platform.runLater(() -> {
            inicializacaoJanelaAgendada = false;
            inicializarJanelaSeNecessario();
        });
    }

    /**
     * Builds the whole screen once. Window sizing and rem scaling are installed before the session
     * starts, the session must exist before padrao and the pending order load, and any failure
     * closes the session, alerts the user and closes the stage.
     */
    private void inicializarJanelaSeNecessario() {
        if (inicializacaoJanelaConcluida || inicializacaoJanelaEmAndamento) {
            return;
        }

        if (stage == null) {
            // Without a Stage from setStage, the window is taken from the code field's scene. If
            // the field is not yet in a Stage the call ends without setting any flag, so it can
            // run again.
            if (txCodProduto.getScene() == null || !(txCodProduto.getScene().getWindow() instanceof Stage janela)) {
                return;
            }
            stage = janela;
        }

        inicializacaoJanelaEmAndamento = true;
        configurarCicloJanela();
        configurarTamanhoMinimoJanela();
        configurarEscalaRemLayout3();
        configurarImagensResponsivas();

        try {
            // The session receives this screen's controls and callbacks; the two setters below let
            // it update the customer tooltip and push orders chosen while the screen is open.
            sessaoPdv = PdvSessao.iniciar(stage, criarBindings(), acoesTela);

            sessaoPdv.definirAtualizadorCreditoLimite(this::atualizarTooltipCliente);
            sessaoPdv.definirCarregadorPedidoAberto(this::receberPedidoSolicitadoComPdvAberto);

            // Table, events and default state are set up after the session exists, because padrao
            // returns at once when sessaoPdv is null.
            iniciarTabela();
            iniciarEvento();
            padrao();

            txCodProduto.requestFocus();

            // Carrega um pedido escolhido antes de a interface estar aberta.
            tentarCarregarPedidoPendenteSemInterromper();
            relogio();
            
            PdvNotificacaoTef.verificar(stage);
            // Marked done only after every step has succeeded; on failure the flag stays false.
            inicializacaoJanelaConcluida = true;

        } catch (Exception e) {
            // A partially started session and the clock are shut down before the alert, so no
            // timer or session outlives the failed window.
            encerrarSessaoPdv();
            System.err.println("Erro ao inicializar PDV: " + e.getMessage());
            e.printStackTrace();
            Alerta.mostrarAlerta(stage, "Frente Caixa", "Nao foi possivel inicializar o PDV: " + e.getMessage());
            if (stage != null) stage.close();
        } finally {
            // Cleared in every case so the in-progress guard never blocks a later attempt.
            inicializacaoJanelaEmAndamento = false;
        }
    }

    /**
     * Runs once per controller. The close request is consumed and routed through
     * solicitarFechamentoPdv so the session can confirm it; hiding the window by any path ends the
     * session and removes the stage from JanelaAuxiliar.
     */
    private void configurarCicloJanela() {
        if (cicloJanelaConfigurado || stage == null) return;

        cicloJanelaConfigurado = true;
        configurarTrocaDeMonitor();

        stage.setOnCloseRequest(e -> {
            // While a close is already in progress the request is not consumed and the window
            // closes normally.
            if (fechamentoEmAndamento) return;

            e.consume();
            solicitarFechamentoPdv();
        });
        stage.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> {
            encerrarSessaoPdv();
            JanelaAuxiliar.removerRegistro(stage);
        });
    }

    /**
     * Can be called repeatedly: the null checks make later calls no-ops. The close flag is reset
     * so a reopened flow starts clean.
     */
    private void encerrarSessaoPdv() {
        fechamentoEmAndamento = false;

        if (relogioTimeline != null) {
            relogioTimeline.stop();
            relogioTimeline = null;
        }

        if (sessaoPdv != null) {
            sessaoPdv.close();
            sessaoPdv = null;
        }
    }

    /**
     * Reúne os componentes da tela do Layout 3 para a sessão compartilhada do PDV.
     */
    private PdvTelaBindings criarBindings() {
        // Groups the controls by role for the session: identification header, current product,
        // sale input and table, payment summary, and price query.
        return new PdvTelaBindings(
                new PdvTelaBindings.Identificacao(
                        lblVeiculo, lblCliente, txCpf, txCredito, txLimite, lblPedido,
                        lblVendedor, lblCaixa, txFuncionario, dataOperacao, horaOperacao
                ),
                new PdvTelaBindings.ProdutoAtual(
                        txProduto, txValorUnitario, txInfQuantidade, txSubTotal, txImagem
                ),
                new PdvTelaBindings.Venda(
                        txCodProduto, txQuantidade, tabelaTela
                ),
                new PdvTelaBindings.Resumo(
                        txDinheiro, txCartao, txCheque, txPospago, txFaltaReceber, txTroco,
                        txPAcrescimo, txRAcrescimo, txPDesconto, txRDesconto, txTotalGeral1,
                        txTotalGeral, labelInformacaoLayout, lblValorTotalVenda, resumoVendaController
                ),
                new PdvTelaBindings.ConsultaPreco(
                        txConsultaProduto, txConsultarPreco, lblConsultaPrecoA, jLabeConsultaQ,
                        txConsultarPrecoAtacado, txConsultarQuantidade
                )
        );
    }

    /** Com a sessão ativa, a confirmação do fechamento fica a cargo dela. */
    private void solicitarFechamentoPdv() {
        // With an active session the session decides whether to close; otherwise the stage closes
        // directly. The flag is cleared afterwards only if the window is still showing, meaning
        // the close was declined or nothing was closed.
        if (fechamentoEmAndamento) return;

        fechamentoEmAndamento = true;
        try {
            if (sessaoPdv != null && sessaoPdv.isAtiva()) {
                sessaoPdv.verificarFechamento();
            } else if (stage != null) {
                stage.close();
            }
        } finally {
            if (stage == null || stage.isShowing()) {
                fechamentoEmAndamento = false;
            }
        }
    }
    
    /**
     * Finds the monitor under the window, caps the window minimum at that monitor's work area and
     * returns whether the work area changed. Width and height are raised to at least 1 so a window
     * not yet sized still matches a screen; with no match the primary screen is used.
     */
    private boolean configurarTamanhoMinimoJanela() {
        if (stage == null || layout3Raiz == null) {
            return false;
        }

        Screen tela = Screen.getScreensForRectangle(
                stage.getX(),
                stage.getY(),
                Math.max(1, stage.getWidth()),
                Math.max(1, stage.getHeight())
        ).stream().findFirst().orElse(Screen.getPrimary());

        Rectangle2D areaUtil = tela.getVisualBounds();
        // Rectangle2D.equals(null) is false, so the first call always reports a change.
        boolean monitorAlterado = !areaUtil.equals(ultimaAreaUtilMonitor);
        ultimaAreaUtilMonitor = areaUtil;

        // O mínimo efetivo nunca ultrapassa a área útil do monitor atual.
        stage.setMinWidth(limitarMinimoAoDisponivel(LARGURA_MINIMA_JANELA, areaUtil.getWidth()));
        stage.setMinHeight(limitarMinimoAoDisponivel(ALTURA_MINIMA_JANELA, areaUtil.getHeight()));

        // A raiz não impõe tamanho mínimo próprio abaixo do stage.
        layout3Raiz.setMinWidth(0);
        layout3Raiz.setMinHeight(0);
        return monitorAlterado;
    }

    /**
     * Reavalia a área útil sempre que a janela muda de posição, como ao
     * passar para outro monitor.
     */
    private void configurarTrocaDeMonitor() {
        // Each move, including dragging to another monitor, schedules one deferred check.
        stage.xProperty().addListener((obs, antigo, atual) -> agendarAtualizacaoMonitor());
        stage.yProperty().addListener((obs, antigo, atual) -> agendarAtualizacaoMonitor());
    }

    /**
     * Only one check is queued at a time. The full responsive chain runs again only when the
     * monitor's work area actually changed, not on every pixel of movement.
     */
    private void agendarAtualizacaoMonitor() {
        if (atualizacaoMonitorAgendada) {
            return;
        }

        atualizacaoMonitorAgendada = true;
        Platform.runLater(() -> {
            atualizacaoMonitorAgendada = false;
            if (configurarTamanhoMinimoJanela() && layout3Raiz != null) {
                // Reaplica a cadeia responsiva para a nova área útil.
                AlraResponsivo.reaplicar(layout3Raiz);
            }
        });
    }

    /**
     * Limita o mínimo nominal à área disponível; sem medida válida, mantém o nominal.
     */
    static double limitarMinimoAoDisponivel(double minimoNominal, double disponivel) {
        // Example: (720, 680) gives 680, (720, 900) gives 720, and (720, NaN) or (720, 0) gives
        // 720.
        if (!Double.isFinite(disponivel) || disponivel <= 0) {
            return minimoNominal;
        }

        return Math.min(minimoNominal, disponivel);
    }

    /**
     * Sets the forced rem scale for the current viewport, wires the header height recalculation
     * once, and registers aplicarEscalaRemLayout3 as the responsive callback on the root.
     */
    private void configurarEscalaRemLayout3() {
        if (layout3Raiz == null) return;

        ViewportResponsivo viewport = viewportLayout3();
        AlraRem.definirEscalaForcada(layout3Raiz, escalaLayout3(viewport));

        // Recalcula a altura do cabeçalho quando uma coluna muda de largura.
        if (layout3Cabecalho != null
                && layout3Cabecalho.getProperties().putIfAbsent("pdv3.alturaCabecalhoConfigurada", Boolean.TRUE) == null) {
            for (Node filho : layout3Cabecalho.getChildren()) {
                if (!(filho instanceof Region coluna)) {
                    continue;
                }

                coluna.widthProperty().addListener((obs, antigo, atual) ->
                        ajustarAlturaCabecalho(layout3Cabecalho));
            }

            // Textos preenchidos depois não redimensionam o HBox; por isso os
            // rótulos também disparam o recálculo da altura.
            for (Node node : layout3Cabecalho.lookupAll(".label")) {
                if (node instanceof Labeled rotulo) {
                    rotulo.textProperty().addListener((obs, antigo, atual) ->
                            Platform.runLater(() -> ajustarAlturaCabecalho(layout3Cabecalho)));
                }
            }
        }

        AlraResponsivo.instalar(layout3Raiz, this::aplicarEscalaRemLayout3);
    }

    /**
     * Ajusta a altura do cabeçalho à maior altura preferida entre as colunas
     * gerenciadas, somando os insets do próprio cabeçalho.
     */
    static void ajustarAlturaCabecalho(HBox cabecalho) {
        // Null headers are ignored, and so are unmanaged columns and columns not yet laid out
        // (width 0).
        if (cabecalho == null) {
            return;
        }

        // CSS is applied first so fonts and insets are current; prefHeight at the real width
        // accounts for text that wraps inside a column.
        cabecalho.applyCss();
        double altura = 0;
        for (Node filho : cabecalho.getChildren()) {
            if (!filho.isManaged() || !(filho instanceof Region coluna)) {
                continue;
            }

            double largura = coluna.getWidth();
            if (largura > 0) {
                altura = Math.max(altura, coluna.prefHeight(largura));
            }
        }

        // If no column has been measured yet, the previous header height is kept.
        if (altura <= 0) {
            return;
        }

        // Example: tallest column 37.2 with 4 top and 4 bottom insets gives ceil(45.2) = 46 for
        // both minimum and preferred height.
        altura = Math.ceil(altura
                + cabecalho.getInsets().getTop()
                + cabecalho.getInsets().getBottom());
        cabecalho.setMinHeight(altura);
        cabecalho.setPrefHeight(altura);
    }

    /**
     * Aplica a escala única do Layout 3 a espaçamentos, paddings, larguras,
     * fontes, botões e tabela conforme o perfil do viewport.
     */
    private void aplicarEscalaRemLayout3() {
        // Runs on every responsive pass. The viewport gives the profile and the scale, the scale
        // is stored on the root, and the sizes of every region follow from the profile, with
        // compact profiles using the smaller number of each pair, converted through AlraRem.rem.
        if (layout3Raiz == null) return;

        ViewportResponsivo viewport = viewportLayout3();
        PerfilLayout3 perfil = perfilLayout3(viewport);
        double escala = escalaLayout3(viewport);
        // The value under alra.rem.escalaForcada is read before definirEscalaForcada runs, so a
        // scale change since the previous pass can be detected.
        Object escalaAnterior = layout3Raiz.getProperties().get("alra.rem.escalaForcada");
        AlraRem.definirEscalaForcada(layout3Raiz, escala);

        // Se a escala mudou, reaplica a cadeia responsiva completa e encerra esta passagem.
        if (!reaplicandoEscalaLayout3
                && escalaAnterior instanceof Number anterior
                && Math.abs(anterior.doubleValue() - escala) > 0.0001) {
            reaplicandoEscalaLayout3 = true;
            try {
                AlraResponsivo.reaplicar(layout3Raiz);
            } finally {
                reaplicandoEscalaLayout3 = false;
            }
            return;
        }
        boolean compacto = perfil.compacta();
        boolean estreita = perfil.estreita();
        // Called on every pass so the window minimum follows the current monitor even without a
        // move event.
        configurarTamanhoMinimoJanela();

        if (layout3Conteudo != null) {
            // Example: compact profiles use rem(escala, 3) between rows and 2, 10, 2, 10 padding;
            // REGULAR uses 8 and 10 on every side.
            layout3Conteudo.setSpacing(AlraRem.rem(escala, compacto ? 3 : 8));
            Insets paddingConteudo = compacto
                    ? paddingConteudoCompacto(escala)
                    : AlraRem.insets(escala, 10, 10, 10, 10);
            layout3Conteudo.setPadding(
                    paddingConteudoEstreito(estreita, paddingConteudo, escala)
            );
        }

        if (layout3Cabecalho != null) {
            layout3Cabecalho.setSpacing(AlraRem.rem(escala, compacto ? 10 : 18));
        }

        if (layout3BarraProduto != null) {
            layout3BarraProduto.setSpacing(AlraRem.rem(escala, compacto ? 6 : 10));
            layout3BarraProduto.setPadding(compacto
                    ? AlraRem.insets(escala, 3, 6, 3, 6)
                    : AlraRem.insets(escala, 6, 14, 6, 14));
        }

        if (layout3Corpo != null) {
            layout3Corpo.setSpacing(compacto
                    ? espacamentoCorpoCompacto(escala)
                    : AlraRem.rem(escala, 12));
            // Narrow profiles replace the body's VBox margin with small top and bottom values;
            // other profiles restore the margin captured in initialize.
            configurarMargemCorpoEstreito(layout3Corpo, estreita, escala);
        }

        double larguraProduto = AlraRem.rem(
                escala,
                larguraBasePainelProduto(compacto, estreita)
        );

        // In narrow profiles the minimum equals the preferred width, so the product panel cannot
        // shrink. Elsewhere a smaller minimum (150 or 285 rem) lets it give way when space runs
        // short.
        if (layout3PainelProduto != null) {
            layout3PainelProduto.setMinWidth(
                    estreita
                            ? larguraProduto
                            : AlraRem.rem(escala, compacto ? 150 : 285)
            );
            layout3PainelProduto.setPrefWidth(larguraProduto);
            layout3PainelProduto.setMaxWidth(larguraProduto);
        }

        if (painelC != null) {
            // The side panels fill the column's width, and the column width is fixed here, so the
            // panel width follows larguraProduto.
            prepararPainelLateralParaPreencherColuna(painelC);
            painelC.setSpacing(espacamentoVerticalBotoesEstreito(
                    estreita,
                    AlraRem.rem(escala, compacto ? 3 : 6),
                    escala
            ));
            painelC.setPadding(compacto
                    ? AlraRem.insets(escala, 4, 4, 4, 4)
                    : AlraRem.insets(escala, 10, 10, 10, 10));
        }

        if (painelConsulta != null) {
            prepararPainelLateralParaPreencherColuna(painelConsulta);
            painelConsulta.setSpacing(AlraRem.rem(escala, compacto ? 8 : 15));
            painelConsulta.setPadding(compacto
                    ? AlraRem.insets(escala, 8, 6, 6, 6)
                    : AlraRem.insets(escala, 20, 10, 10, 10));
        }

        if (layout3TabelaVenda != null) {
            // A região central não impõe largura mínima aos painéis vizinhos.
            layout3TabelaVenda.setMinWidth(0);
            layout3TabelaVenda.setSpacing(AlraRem.rem(escala, compacto ? 4 : 8));
            layout3TabelaVenda.setPadding(compacto
                    ? AlraRem.insets(escala, 4, 4, 4, 4)
                    : AlraRem.insets(escala, 10, 10, 10, 10));
            HBox.setHgrow(layout3TabelaVenda, Priority.ALWAYS);
        }

        if (layout3TabelaItens != null) {
            layout3TabelaItens.setMinWidth(0);
            layout3TabelaItens.setSpacing(0);
            VBox.setVgrow(layout3TabelaItens, Priority.ALWAYS);
        }

        // Zero minimum on the included summary so it cannot force the central column wider.
        if (resumoVenda instanceof Region resumo) {
            resumo.setMinWidth(0);
        }

        if (resumoVendaController != null) {
            resumoVendaController.aplicarEspacamento(
                    AlraRem.rem(escala, compacto ? 5 : 8),
                    AlraRem.rem(escala, compacto ? 4 : 6)
            );
        }

        if (layout3AcoesPagamento != null) {
            // Actions panel width: 270 rem in compact profiles, 360 otherwise; narrow profiles
            // also fix the minimum to that width.
            double larguraAcoes = AlraRem.rem(escala, compacto ? 270 : 360);
            layout3AcoesPagamento.setMinWidth(
                    estreita ? larguraAcoes : AlraRem.rem(escala, compacto ? 180 : 320)
            );
            layout3AcoesPagamento.setPrefWidth(larguraAcoes);
            layout3AcoesPagamento.setMaxWidth(larguraAcoes);
            double espacamentoBotoes = espacamentoVerticalBotoesEstreito(
                    estreita,
                    AlraRem.rem(escala, compacto ? 4 : 8),
                    escala
            );
            layout3AcoesPagamento.setSpacing(espacamentoBotoes);
            // The cancellation button group uses the same gap, so all rows of the actions panel
            // are evenly spaced.
            if (painelBotoesCancelamento != null) {
                painelBotoesCancelamento.setSpacing(espacamentoBotoes);
            }
            layout3AcoesPagamento.setPadding(compacto
                    ? AlraRem.insets(escala, 4, 4, 4, 4)
                    : AlraRem.insets(escala, 10, 10, 10, 10));
        }

        // The image container gets the height AlraRem returns for this viewport; a non-positive
        // value lets it grow freely.
        aplicarImagemContainerLayout3(
                layout3ProdutoImagemContainer,
                AlraRem.tamanhoImagemProduto(viewport)
        );
        // The row distribution is applied after the container height so the container is skipped
        // and keeps its size.
        configurarDistribuicaoPainelEstreito(
                painelC,
                layout3ProdutoImagemContainer,
                estreita,
                escala
        );
        if (layout3ProdutoImagemContainer != null) {
            layout3ProdutoImagemContainer.setAlignment(Pos.CENTER);
        }
        // Order matters: fonts come before buttons because button sizing reads the captured CSS
        // sizes, and the final profile adjustments come last so their heights replace the button
        // heights set just before.
        configurarImagensResponsivas();
        aplicarFontesLayout3(escala);
        aplicarBotoesLayout3(escala, perfil);
        aplicarTabelaLayout3(escala);
        aplicarAjustesFinaisPerfil(perfil, escala);
        // The header height is recalculated after the new fonts and spacing are in place.
        ajustarAlturaCabecalho(layout3Cabecalho);

        // refresh makes existing cells rebuild their item panels at the new scale.
        if (tabelaTela != null) {
            tabelaTela.refresh();
        }
    }

    /**
     * Aplica os ajustes finais dos perfis estreito e baixo: larguras e
     * espaçamentos dos painéis, alturas dos painéis de valor e das linhas de
     * botões, e o padding compacto dos botões de ação.
     */
    private void aplicarAjustesFinaisPerfil(final PerfilLayout3 perfil, final double escala) {
        // The minimum heights of the structural regions are cleared first so fixed heights from an
        // earlier, larger profile cannot keep the layout taller than the window.
        if (layout3Raiz == null) return;
        boolean estreita = perfil.estreita();
        boolean baixa = perfil.baixa();

        liberarAlturasMinimasEstruturais(
            layout3Conteudo,
            layout3Corpo,
            layout3PainelProduto,
            painelC,
            layout3TabelaVenda,
            layout3TabelaItens,
            layout3AcoesPagamento
        );

        // Low profiles pin the two side panels to 205 and 230 rem and tighten the gap between
        // action rows to 2 rem.
        if (baixa) {
            configurarLarguraPainelPerfilBaixo(
                layout3PainelProduto,
                AlraRem.rem(escala, LARGURA_PAINEL_PRODUTO_BAIXA)
            );
            configurarLarguraPainelPerfilBaixo(
                layout3AcoesPagamento,
                AlraRem.rem(escala, LARGURA_PAINEL_ACOES_BAIXA)
            );
            configurarEspacamentoVerticalPerfilBaixo(
                painelC,
                AlraRem.rem(escala, ESPACAMENTO_VERTICAL_ACOES_BAIXA)
            );
            configurarEspacamentoVerticalPerfilBaixo(
                layout3AcoesPagamento,
                AlraRem.rem(escala, ESPACAMENTO_VERTICAL_ACOES_BAIXA)
            );
        }

        // Called in every profile, so the value panels get a fixed height when low and return to
        // computed sizes otherwise.
        configurarAlturaPainelValorPerfilBaixo(
            layout3ValorUnitarioContainer,
            baixa,
            AlraRem.rem(escala, ALTURA_PAINEL_VALOR_BAIXA)
        );
        configurarAlturaPainelValorPerfilBaixo(
            layout3ValorTotalContainer,
            baixa,
            AlraRem.rem(escala, ALTURA_PAINEL_VALOR_BAIXA)
        );
        configurarEspacoAntesBotoesPerfilBaixo(
            painelC,
            layout3EspacadorAcoesProdutoBaixa,
            baixa
        );

        // When estreita is false these calls leave the buttons alone but still return their rows
        // to computed heights and clear the rows' vgrow.
        configurarAlturaLinhaBotoesPerfilEstreito(
            estreita,
            AlraRem.rem(escala, ALTURA_FINAL_LINHA_CANCELAMENTO_ESTREITA),
            jButton13,
            jButton12,
            bDevolucaoProduto
        );
        configurarAlturaLinhaBotoesPerfilEstreito(
            estreita,
            AlraRem.rem(escala, ALTURA_FINAL_LINHA_BOTAO_ESTREITA),
            jButton34,
            jButton36,
            jButton15,
            jButton41,
            jButton14,
            jButton5,
            jButton39,
            jButton4,
            jButton32,
            jToggleButton3,
            jButton27
        );

        configurarAlturaBotoesCancelamentoPerfilBaixo(
            baixa,
            AlraRem.rem(escala, ALTURA_BOTOES_CANCELAMENTO_BAIXA),
            jButton13,
            jButton12
        );
        // These compact calls run after the narrow ones and therefore win: in every compact
        // profile the cancellation group ends at 42 rem and the other listed buttons at 38, and
        // jButton39 and jButton4 are then raised to 42.
        configurarAlturaLinhaBotoesPerfilEstreito(
            perfil.compacta(),
            AlraRem.rem(escala, ALTURA_BOTAO_CONSULTA_PRECO_COMPACTA),
            jButton13,
            jButton12,
            bDevolucaoProduto
        );
        configurarAlturaLinhaBotoesPerfilEstreito(
            perfil.compacta(),
            AlraRem.rem(escala, ALTURA_FINAL_BOTAO_ACAO_COMPACTA),
            jButton34,
            jButton36,
            jButton15,
            jButton41,
            jButton14,
            jButton5,
            jButton39,
            jButton4,
            jButton32,
            jToggleButton3,
            jButton27,
            jButton38,
            bMarcarEntrega,
            jButton21,
            jButton22,
            jButton23,
            jButton24,
            bCreditoLoja,
            jButton30,
            jButton25,
            jButton31,
            jButton35,
            jButton28,
            jButton33,
            jButton40,
            jButton29,
            jButton43
        );
        configurarAlturaLinhaBotoesPerfilEstreito(
            perfil.compacta(),
            AlraRem.rem(escala, ALTURA_BOTAO_CONSULTA_PRECO_COMPACTA),
            jButton39,
            jButton4
        );

        ButtonBase[] botoesAcoes = {
            jButton13, jButton12, jButton34, jButton36, jButton15, jButton41,
            jButton14, jButton5, jButton39, jButton4, jButton32, jToggleButton3,
            jButton27, jButton38, bMarcarEntrega, jButton21, jButton22, jButton23,
            jButton24, bCreditoLoja, jButton30, jButton25, jButton31, jButton35,
            jButton28, jButton33, jButton40, jButton29, bDevolucaoProduto, jButton43
        };
        // Nos perfis compactos o padding interno dos botões é zerado.
        for (ButtonBase botao : botoesAcoes) {
            configurarPaddingBotaoResponsivo(botao, perfil.compacta());
            agendarAjusteFonteBotao(botao);
        }

        // One layout request on the root after all constraints have changed, instead of waiting
        // for each node to request its own.
        layout3Raiz.requestLayout();
    }

    /**
     * Keeps every other inline declaration. Example: "-fx-padding: 3px 4px; -fx-font-size: 12px"
     * becomes "-fx-font-size: 12px;", with " -fx-padding: 0;" appended when compact.
     */
    private static void configurarPaddingBotaoResponsivo(
        final ButtonBase botao,
        final boolean compacto
    ) {
        if (botao == null) return;
        String estilo = botao.getStyle() == null ? "" : botao.getStyle();
        estilo = estilo.replaceAll("(?i)-fx-padding\\s*:\\s*[^;]+;?", "").trim();
        if (!estilo.isEmpty() && !estilo.endsWith(";")) {
            estilo += ";";
        }
        if (compacto) {
            estilo += " -fx-padding: 0;";
        }
        botao.setStyle(estilo.trim());
    }

    /**
     * Ajusta a tipografia do Layout 3 à escala atual, com destaque para os
     * campos principais e os valores de produto e total.
     */
    private void aplicarFontesLayout3(double escala) {
        // Remove o font-size inline anterior, relê o tamanho vindo do CSS ativo e
        // recalcula todos os filhos a partir dessas referências.
        removerTamanhoFonteInlineRecursivo(layout3Raiz);
        layout3Raiz.applyCss();
        aplicarFonteCssRecursiva(layout3Raiz, escala);

        // The highlight sizes are applied after the recursive pass, so they replace the generic
        // size these four fields just received.
        aplicarFonteDestaque(txCodProduto, escala);
        aplicarFonteDestaque(txQuantidade, escala);
        aplicarFonteDestaque(txProduto, escala);
        aplicarFonteDestaque(txConsultaProduto, escala);

        aplicarFonteDestaqueValoresProduto(escala);
        aplicarFonteDestaqueTotalVenda(escala);
    }

    /** Acréscimo em px aplicado aos valores do painel do produto. */
    private static final double AJUSTE_VALOR_DESTAQUE_PRODUTO = 3;

    /** Destaca o valor unitário e o subtotal do produto. */
    private void aplicarFonteDestaqueValoresProduto(final double escala) {
        // Each value gets the responsive size of its captured CSS size plus 3 px; a null label is
        // skipped.
        for (Label valor : new Label[] {txValorUnitario, txSubTotal}) {
            if (valor == null) continue;

            double tamanhoBase = AlraRem.fonteResponsiva(escala, tamanhoFonteCssBase(valor));
            aplicarTamanhoFonte(valor, tamanhoFonteDestaquePainelProduto(tamanhoBase));
        }
    }

    /**
     * Example: a responsive base of 16 px gives 19 px.
     */
    static double tamanhoFonteDestaquePainelProduto(final double tamanhoBase) {
        return tamanhoBase + AJUSTE_VALOR_DESTAQUE_PRODUTO;
    }

    /** Ajusta os quatro elementos fixos da seção Total da venda. */
    private void aplicarFonteDestaqueTotalVenda(final double escala) {
        // The four labels are given to the session but never placed in the scene here, so the
        // recursive font pass does not reach them and they are sized only here.
        for (Label label : new Label[] {
                labelInformacaoLayout,
                txTotalGeral1,
                lblValorTotalVenda,
                txTotalGeral
        }) {
            if (label == null) continue;

            aplicarTamanhoFonte(
                    label,
                    tamanhoFonteTotalVenda(tamanhoFonteCssBase(label), escala)
            );
        }
    }

    static double tamanhoFonteTotalVenda(
            final double tamanhoBase,
            final double escala
    ) {
        // The CSS base size, the scale and the fixed 12 are combined by AlraRem.fonteComAjuste.
        return AlraRem.fonteComAjuste(escala, tamanhoBase, AJUSTE_FONTE_TOTAL_VENDA);
    }

    /**
     * Mantém os textos do cabeçalho em minúsculas com a primeira letra
     * maiúscula, inclusive quando são alterados depois.
     */
    private void configurarCapitalizacaoCabecalho() {
        // Each label gets a listener that writes the normalized form back. That write fires the
        // listener again, but then the text already equals its normal form and the loop stops.
        Label[] textosDinamicos = {
                lblCliente,
                txCpf,
                lblVendedor,
                lblVeiculo,
                txFuncionario,
                lblPedido,
                lblCaixa
        };

        for (Label label : textosDinamicos) {
            if (label == null) continue;

            label.textProperty().addListener((obs, antigo, atual) -> {
                String normalizado = normalizarTextoCabecalho(atual);
                if (atual != null && !atual.equals(normalizado)) {
                    label.setText(normalizado);
                }
            });

            // Normalizes the text already present, since the listener only sees later changes.
            label.setText(normalizarTextoCabecalho(label.getText()));
        }
    }

    /**
     * Converte o conteúdo para minúsculas e torna maiúsculo o primeiro code
     * point, usando as regras de pt-BR. Textos nulos ou em branco voltam iguais.
     */
    static String normalizarTextoCabecalho(final String texto) {
        // Example: "CONSUMIDOR FINAL" becomes "Consumidor final". Lowercasing runs first on the
        // whole text, and the first character is found by code point so a character made of two
        // UTF-16 units is uppercased whole.
        if (texto == null || texto.isBlank()) {
            return texto;
        }

        String normalizado = texto.toLowerCase(Locale.forLanguageTag("pt-BR"));
        int primeiroCaractere = normalizado.offsetByCodePoints(0, 1);
        return normalizado.substring(0, primeiroCaractere)
                .toUpperCase(Locale.forLanguageTag("pt-BR"))
                + normalizado.substring(primeiroCaractere);
    }

    /**
     * Retira o font-size inline de rótulos e campos de toda a árvore, para que
     * voltem a herdar o CSS ativo; as demais propriedades do estilo permanecem.
     */
    private void removerTamanhoFonteInlineRecursivo(final Node node) {
        // Walks the whole tree through getChildrenUnmodifiable, so labels inside controls whose
        // skins already exist are reached as well.
        if (node == null) return;

        if (node instanceof Labeled || node instanceof TextInputControl) {
            removerTamanhoFonteInline(node);
        }

        if (node instanceof Parent) {
            for (final Node filho : ((Parent) node).getChildrenUnmodifiable()) {
                removerTamanhoFonteInlineRecursivo(filho);
            }
        }
    }

    /**
     * Same walk as the removal pass; each label or text input gets the responsive size of its
     * captured CSS size.
     */
    private void aplicarFonteCssRecursiva(
        final Node node,
        final double escala
    ) {
        if (node == null) return;

        if (node instanceof Labeled || node instanceof TextInputControl) {
            aplicarFontePadrao(node, escala);
        }

        if (node instanceof Parent) {
            for (final Node filho : ((Parent) node).getChildrenUnmodifiable()) {
                aplicarFonteCssRecursiva(filho, escala);
            }
        }
    }

    /** Aplica a fonte responsiva calculada a partir do tamanho base do CSS. */
    private void aplicarFontePadrao(
        final Node node,
        final double escala
    ) {
        // Example: a label whose stylesheet size was 14 px gets AlraRem.fonteResponsiva(escala,
        // 14) as an inline size.
        if (node == null) return;

        aplicarTamanhoFonte(
                node,
                AlraRem.fonteResponsiva(escala, tamanhoFonteCssBase(node))
        );
    }

    /**
     * Aplica a fonte de destaque calculada a partir do tamanho base do CSS.
     */
    private void aplicarFonteDestaque(
        final Node node,
        final double escala
    ) {
        // Same as aplicarFontePadrao but through AlraRem.fonteDestaque, for the main input fields.
        if (node == null) return;

        aplicarTamanhoFonte(
                node,
                AlraRem.fonteDestaque(escala, tamanhoFonteCssBase(node))
        );
    }

    /**
     * Substitui o font-size inline pelo tamanho informado, em px.
     */
    private void aplicarTamanhoFonte(
        final Node node,
        final double tamanhoFonte
    ) {
        // Replaces only the size. Example: "-fx-text-fill: red" with 14.5 becomes "-fx-text-fill:
        // red; -fx-font-size: 14.5px;".
        if (node == null) return;

        removerTamanhoFonteInline(node);
        String estilo = node.getStyle() == null
                ? ""
                : node.getStyle().trim();
        if (!estilo.isEmpty() && !estilo.endsWith(";")) estilo += ";";

        node.setStyle((estilo + " -fx-font-size: "
                + tamanhoFonte
                + "px;").trim());
    }

    /**
     * A primeira leitura captura o valor vindo do CSS ativo. Reaplicações
     * reutilizam esse valor e não multiplicam o tamanho já calculado.
     */
    private double tamanhoFonteCssBase(final Node node) {
        // The first call stores the current font size; later calls return the stored value, so
        // reapplying never scales an already scaled size. The first call must therefore come after
        // inline sizes are removed and CSS is applied, as in aplicarFontesLayout3.
        final Object tamanhoCapturado = node.getProperties()
                .get(KEY_FONTE_CSS_BASE);
        if (tamanhoCapturado instanceof Number numero) {
            return numero.doubleValue();
        }

        // Nodes that are neither labels nor text inputs are recorded with 12.
        double tamanho = node instanceof Labeled labeled
            ? labeled.getFont().getSize()
            : node instanceof TextInputControl campo
                ? campo.getFont().getSize()
            : 12d;
        node.getProperties().put(KEY_FONTE_CSS_BASE, tamanho);
        return tamanho;
    }

    /** Remove apenas a declaração de font-size, preservando o restante do estilo. */
    private void removerTamanhoFonteInline(final Node node) {
        // Case-insensitive match of the property with its value and optional semicolon; a null
        // style becomes an empty one.
        String estilo = node.getStyle();
        estilo = estilo == null
            ? ""
            : estilo.replaceAll("(?i)-fx-font-size\\s*:\\s*[^;]+;?", "")
                .trim();
        node.setStyle(estilo);
    }

    private double escalaLayout3() {
        return escalaLayout3(viewportLayout3());
    }

    /**
     * Size source in order: the scene, then the root's own size, then the 1338 x 749 base;
     * non-finite or non-positive values fall through to the next source.
     */
    private ViewportResponsivo viewportLayout3() {
        double largura = 0;
        double altura = 0;

        if (layout3Raiz != null && layout3Raiz.getScene() != null) {
            largura = layout3Raiz.getScene().getWidth();
            altura = layout3Raiz.getScene().getHeight();
        }

        if (!Double.isFinite(largura) || largura <= 0) {
            largura = layout3Raiz != null ? layout3Raiz.getWidth() : 0;
        }
        if (!Double.isFinite(altura) || altura <= 0) {
            altura = layout3Raiz != null ? layout3Raiz.getHeight() : 0;
        }
        if (!Double.isFinite(largura) || largura <= 0) largura = LARGURA_BASE_LAYOUT3;
        if (!Double.isFinite(altura) || altura <= 0) altura = ALTURA_BASE_LAYOUT3;

        return AlraRem.viewport(largura, altura);
    }

    /**
     * The same viewport always gives the same scale, so the comparison in aplicarEscalaRemLayout3
     * only sees a change when the window size moves the result.
     */
    static double escalaLayout3(final ViewportResponsivo viewport) {
        return AlraRem.fatorTelaPrincipal(
            viewport.largura(),
            viewport.altura()
        );
    }

    /**
     * Classifica o viewport conforme as faixas de largura e altura.
     */
    static PerfilLayout3 perfilLayout3(final ViewportResponsivo viewport) {
        // Decision table: narrow and low gives ESTREITA_BAIXA, narrow alone ESTREITA, low with
        // PADRAO width PADRAO_BAIXA, low with any other width BAIXA, and everything else REGULAR.
        boolean estreita = viewport.faixaLargura()
            == ViewportResponsivo.FaixaLargura.ESTREITA;
        boolean baixa = viewport.faixaAltura()
            == ViewportResponsivo.FaixaAltura.BAIXA;
        if (estreita && baixa) return PerfilLayout3.ESTREITA_BAIXA;
        if (estreita) return PerfilLayout3.ESTREITA;
        if (baixa && viewport.faixaLargura()
            == ViewportResponsivo.FaixaLargura.PADRAO) {
            return PerfilLayout3.PADRAO_BAIXA;
        }
        if (baixa) return PerfilLayout3.BAIXA;
        return PerfilLayout3.REGULAR;
    }

    /**
     * Narrow profiles use a fixed 3 rem gap between stacked button rows; other profiles keep the
     * gap the caller computed.
     */
    static double espacamentoVerticalBotoesEstreito(
            final boolean perfilEstreito,
            final double espacamentoOriginal,
            final double escala
    ) {
        return perfilEstreito ? AlraRem.rem(escala, 3) : espacamentoOriginal;
    }

    /**
     * Narrow profiles use a fixed 5 rem gap between buttons in a row; otherwise the given gap is
     * returned unchanged.
     */
    static double espacamentoHorizontalBotoesEstreito(
            final boolean perfilEstreito,
            final double espacamentoOriginal,
            final double escala
    ) {
        return perfilEstreito ? AlraRem.rem(escala, 5) : espacamentoOriginal;
    }

    /**
     * Gives the same 12 rem as the non-compact branch of the caller.
     */
    static double espacamentoCorpoCompacto(final double escala) {
        return AlraRem.rem(escala, 12);
    }

    static Insets paddingConteudoCompacto(final double escala) {
        return AlraRem.insets(escala, 2, 10, 2, 10);
    }

    /**
     * Insets take top, right, bottom, left, so only the bottom is replaced with 4 rem; a null
     * padding or a non-narrow profile returns the given padding unchanged.
     */
    static Insets paddingConteudoEstreito(
            final boolean perfilEstreito,
            final Insets paddingOriginal,
            final double escala
    ) {
        if (!perfilEstreito || paddingOriginal == null) {
            return paddingOriginal;
        }

        return new Insets(
                paddingOriginal.getTop(),
                paddingOriginal.getRight(),
                AlraRem.rem(escala, 4),
                paddingOriginal.getLeft()
        );
    }

    /**
     * Deixa o painel lateral ocupar toda a largura da coluna.
     */
    static void prepararPainelLateralParaPreencherColuna(final Region painel) {
        // Zero minimum, computed preferred width and unbounded maximum let the column's fixed
        // width decide the panel width.
        if (painel == null) return;

        painel.setMinWidth(0);
        painel.setPrefWidth(Region.USE_COMPUTED_SIZE);
        painel.setMaxWidth(Double.MAX_VALUE);
    }

    /**
     * Altura proporcional à disponível, limitada entre o mínimo e o máximo em
     * rem. Sem altura disponível válida, devolve o mínimo.
     */
    static double alturaImagemCompacta(
            final double alturaDisponivel,
            final double escala,
            final double alturaMinimaBase,
            final double alturaMaximaBase,
            final double proporcao
    ) {
        // Example: available 400 with proportion 0.72 gives 288, then clamped between rem(escala,
        // min) and rem(escala, max); NaN or a non-positive height returns the minimum.
        double minima = AlraRem.rem(escala, alturaMinimaBase);
        double maxima = AlraRem.rem(escala, alturaMaximaBase);
        if (!Double.isFinite(alturaDisponivel) || alturaDisponivel <= 0) {
            return minima;
        }

        double desejada = alturaDisponivel * proporcao;
        return Math.max(minima, Math.min(maxima, desejada));
    }

    /**
     * Product image: 72% of the available height, kept between 140 and 520 rem.
     */
    static double alturaImagemProdutoCompacta(
            final double alturaDisponivel,
            final double escala
    ) {
        return alturaImagemCompacta(
                alturaDisponivel,
                escala,
                140,
                520,
                0.72
        );
    }

    /**
     * 315 rem outside compact profiles, 255 in narrow ones and 240 in the other compact ones.
     */
    static double larguraBasePainelProduto(
            final boolean perfilCompacto,
            final boolean perfilEstreito
    ) {
        if (!perfilCompacto) return 315;

        return perfilEstreito
                ? LARGURA_PAINEL_PRODUTO_ESTREITA
                : 240;
    }

    /**
     * Gives a square image as wide as the panel's inner width. Example: width 255 with left and
     * right padding of 4 gives 247; never negative, and a null padding counts as zero.
     */
    static double alturaImagemProdutoPerfilEstreito(
            final double larguraPainel,
            final Insets paddingPainel
    ) {
        Insets padding = paddingPainel == null
                ? Insets.EMPTY
                : paddingPainel;

        return Math.max(
                0,
                larguraPainel - padding.getLeft() - padding.getRight()
        );
    }

    /**
     * Logo image: 82% of the available height, kept between 150 and 600 rem.
     */
    static double alturaImagemLogoCompacta(
            final double alturaDisponivel,
            final double escala
    ) {
        return alturaImagemCompacta(
                alturaDisponivel,
                escala,
                150,
                600,
                0.82
        );
    }

    /**
     * False only when the profile is compact and the image sets the minimum width; every other
     * combination keeps the aspect ratio.
     */
    static boolean devePreservarProporcaoImagemProduto(
            final boolean perfilCompacto,
            final boolean imagemCapturaLarguraMinima
    ) {
        return !perfilCompacto || !imagemCapturaLarguraMinima;
    }

    /**
     * Com altura positiva o container fica fixo nessa altura; caso contrário
     * volta ao tamanho calculado e cresce livremente na VBox.
     */
    private void aplicarImagemContainerLayout3(
            final VBox container,
            final double altura
    ) {
        // With a positive height the container is pinned and does not grow. Its minimum is 50 or
        // the height if smaller, so a 30 px target gives min, pref and max of 30.
        if (container == null) return;

        container.setAlignment(Pos.CENTER);

        if (altura > 0) {
            container.setMinHeight(Math.min(50d, altura));
            container.setPrefHeight(altura);
            container.setMaxHeight(altura);
            VBox.setVgrow(container, Priority.NEVER);
        } else {
            container.setMinHeight(0);
            container.setPrefHeight(Region.USE_COMPUTED_SIZE);
            container.setMaxHeight(Double.MAX_VALUE);
            VBox.setVgrow(container, Priority.ALWAYS);
        }
    }

    /**
     * Guarda a margem e a expansão vertical originais antes de os perfis as
     * alterarem.
     */
    private void capturarEstadoBaseLayout3() {
        // Must run before the first responsive pass, because the capture helpers keep only the
        // first value seen.
        capturarMargemBase(layout3Corpo);
        capturarEstadoBasePainel(painelC, layout3ProdutoImagemContainer);
    }

    /**
     * Skips when a margin was already stored, so a later call cannot overwrite the original with a
     * narrow-profile margin. A missing margin is stored as the sentinel.
     */
    private static void capturarMargemBase(final Node corpo) {
        if (corpo == null
            || corpo.getProperties().containsKey(KEY_MARGIN_ANTES_PERFIL_ESTREITO)) {
            return;
        }

        final Insets margemOriginal = VBox.getMargin(corpo);
        corpo.getProperties().put(
            KEY_MARGIN_ANTES_PERFIL_ESTREITO,
            margemOriginal == null ? MARGEM_NAO_DEFINIDA : margemOriginal
        );
    }

    /**
     * Records the layout values of each row of the product panel except the image container: max
     * height and vgrow of every row, the spacing of HBox rows, and the max height of each control
     * inside those rows.
     */
    private static void capturarEstadoBasePainel(
            final VBox painel,
            final VBox containerImagem
    ) {
        if (painel == null) return;

        for (final Node filho : painel.getChildren()) {
            if (filho == containerImagem || !(filho instanceof Region regiao)) {
                continue;
            }

            capturarExpansaoVerticalBase(filho, regiao, true);
            if (filho instanceof HBox linha) {
                linha.getProperties().putIfAbsent(
                    KEY_SPACING_ANTES_PERFIL_ESTREITO,
                    linha.getSpacing()
                );
                for (final Node controle : linha.getChildren()) {
                    if (controle instanceof Region regiaoControle) {
                        capturarExpansaoVerticalBase(
                            controle,
                            regiaoControle,
                            false
                        );
                    }
                }
            }
        }
    }

    /**
     * putIfAbsent keeps the first recorded value; vgrow is stored only for direct children of the
     * VBox, since it has no effect inside an HBox.
     */
    private static void capturarExpansaoVerticalBase(
        final Node node,
        final Region regiao,
        final boolean controlarVgrow
    ) {
        node.getProperties().putIfAbsent(
            KEY_MAX_HEIGHT_ANTES_PERFIL_ESTREITO,
            regiao.getMaxHeight()
        );

        if (controlarVgrow) {
            final Priority vgrow = VBox.getVgrow(node);
            node.getProperties().putIfAbsent(
                KEY_VGROW_ANTES_PERFIL_ESTREITO,
                vgrow == null ? VGROW_NAO_DEFINIDO : vgrow
            );
        }
    }

    /**
     * No perfil estreito as linhas do painel (exceto a imagem) e seus botões
     * crescem verticalmente; fora dele voltam aos valores capturados.
     */
    static void configurarDistribuicaoPainelEstreito(
            final VBox painel,
            final VBox containerImagem,
            final boolean perfilEstreito,
            final double escala
    ) {
        // Narrow profiles let every row except the image container grow vertically and tighten the
        // horizontal gap inside button rows; other profiles restore the values captured earlier.
        if (painel == null) return;

        for (final Node filho : painel.getChildren()) {
            if (filho == containerImagem
                    || !(filho instanceof Region regiao)) {
                continue;
            }

            configurarExpansaoVerticalEstreita(
                    filho,
                    regiao,
                    perfilEstreito,
                    true
            );

            if (filho instanceof HBox linha) {
                configurarEspacamentoHorizontalEstreito(
                        linha,
                        perfilEstreito,
                        escala
                );
                for (final Node controle : linha.getChildren()) {
                    if (controle instanceof Region regiaoControle) {
                        configurarExpansaoVerticalEstreita(
                                controle,
                                regiaoControle,
                                perfilEstreito,
                                false
                        );
                    }
                }
            }
        }
    }

    /**
     * Com o perfil ativo fixa a altura dos botões e limita a linha (HBox) que
     * os contém; sem ele a linha volta ao tamanho calculado.
     */
    static void configurarAlturaLinhaBotoesPerfilEstreito(
            final boolean perfilEstreito,
            final double alturaRealNoViewport,
            final Region... botoes
    ) {
        // A null array or non-positive height does nothing. The -1 values are
        // Region.USE_COMPUTED_SIZE. Example: active with 38 fixes each button at 38 and caps its
        // row at 38 with no vertical growth; inactive leaves the buttons but returns the row to
        // computed sizes and clears its vgrow.
        if (botoes == null || alturaRealNoViewport <= 0) return;

        for (final Region botao : botoes) {
            if (botao == null) continue;

            if (perfilEstreito) {
                botao.setMinHeight(alturaRealNoViewport);
                botao.setPrefHeight(alturaRealNoViewport);
                botao.setMaxHeight(alturaRealNoViewport);
            }

            if (botao.getParent() instanceof HBox linha) {
                linha.setMinHeight(-1);
                linha.setPrefHeight(-1);
                linha.setMaxHeight(perfilEstreito
                        ? alturaRealNoViewport
                        : -1);
                VBox.setVgrow(
                        linha,
                        perfilEstreito ? Priority.NEVER : null
                );
            }
        }
    }

    /**
     * Only the minimum height is cleared; preferred and maximum heights stay as they are.
     */
    static void liberarAlturasMinimasEstruturais(final Region... regioes) {
        if (regioes == null) return;

        for (final Region regiao : regioes) {
            if (regiao == null) continue;
            // Remove a altura mínima imposta, deixando a árvore recalcular a altura.
            regiao.setMinHeight(0);
        }
    }

    /**
     * Pins minimum, preferred and maximum to the same width so the panel neither grows nor
     * shrinks; non-positive widths and null panels are ignored.
     */
    static void configurarLarguraPainelPerfilBaixo(
        final Region painel,
        final double largura
    ) {
        if (painel == null || largura <= 0) return;

        painel.setMinWidth(largura);
        painel.setPrefWidth(largura);
        painel.setMaxWidth(largura);
    }

    /**
     * O container da imagem passa a aceitar todo o espaço livre acima dos botões.
     */
    static void configurarEspacoEntreImagemEBotoesPerfilBaixo(
            final VBox containerImagem
    ) {
        // Top alignment keeps the image at the top while the container absorbs the free height
        // below it.
        if (containerImagem == null) return;

        containerImagem.setAlignment(Pos.TOP_CENTER);
        containerImagem.setMinHeight(0);
        containerImagem.setPrefHeight(Region.USE_COMPUTED_SIZE);
        containerImagem.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(containerImagem, Priority.ALWAYS);
    }

    /**
     * No perfil baixo insere um espaçador expansível antes da primeira linha
     * de botões do painel; fora dele o espaçador é removido.
     */
    static void configurarEspacoAntesBotoesPerfilBaixo(
            final VBox painel,
            final Region espacador,
            final boolean perfilBaixo
    ) {
        // The spacer goes right before the first HBox child of the panel; if there is none it is
        // not inserted and nothing else is set. The contains check keeps repeated passes from
        // inserting it twice.
        if (painel == null || espacador == null) return;

        if (!perfilBaixo) {
            painel.getChildren().remove(espacador);
            VBox.setVgrow(espacador, null);
            return;
        }

        if (!painel.getChildren().contains(espacador)) {
            int primeiraLinhaBotoes = -1;
            for (int indice = 0; indice < painel.getChildren().size(); indice++) {
                if (painel.getChildren().get(indice) instanceof HBox) {
                    primeiraLinhaBotoes = indice;
                    break;
                }
            }

            if (primeiraLinhaBotoes < 0) return;
            painel.getChildren().add(primeiraLinhaBotoes, espacador);
        }

        // Zero preferred height with ALWAYS vgrow means the spacer takes only leftover space,
        // pushing the button rows to the bottom.
        espacador.setMinHeight(0);
        espacador.setPrefHeight(0);
        espacador.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(espacador, Priority.ALWAYS);
    }

    /**
     * The preferred height is reset and CSS applied before measuring, so prefHeight(-1) reflects
     * the content and not the previous fixed value. Example: target 48 with content needing 55
     * gives 55 for min, pref and max; outside low profiles the panel returns to computed sizes
     * with an unbounded maximum.
     */
    static void configurarAlturaPainelValorPerfilBaixo(
        final Region painelValor,
        final boolean perfilBaixo,
        final double altura
    ) {
        if (painelValor == null || altura <= 0) return;

        painelValor.setPrefHeight(-1);
        painelValor.applyCss();
        final double alturaConteudo = perfilBaixo
            ? Math.max(altura, painelValor.prefHeight(-1))
            : -1;
        painelValor.setMinHeight(alturaConteudo);
        painelValor.setPrefHeight(alturaConteudo);
        painelValor.setMaxHeight(perfilBaixo
            ? alturaConteudo
            : Double.MAX_VALUE);
    }

    /**
     * No perfil baixo fixa a altura dos botões de cancelamento.
     */
    static void configurarAlturaBotoesCancelamentoPerfilBaixo(
        final boolean perfilBaixo,
        final double altura,
        final Region... botoes
    ) {
        // Outside low profiles the buttons are left as they are.
        if (botoes == null || altura <= 0) return;

        for (final Region botao : botoes) {
            if (botao == null || !perfilBaixo) continue;

            botao.setMinHeight(altura);
            botao.setPrefHeight(altura);
            botao.setMaxHeight(altura);
        }
    }

    static void configurarEspacamentoVerticalPerfilBaixo(
        final VBox painel,
        final double espacamento
    ) {
        // A negative spacing or null panel is ignored; zero is accepted.
        if (painel == null || espacamento < 0) return;

        painel.setSpacing(espacamento);
    }

    /**
     * Captures the original margin just before the first narrow override, in case initialize did
     * not. When leaving narrow, the stored margin is restored, the sentinel clears it, and with
     * nothing stored the margin is left as it is.
     */
    static void configurarMargemCorpoEstreito(
        final Node corpo,
        final boolean perfilEstreito,
        final double escala
    ) {
        if (corpo == null) return;

        if (perfilEstreito) {
            capturarMargemBase(corpo);
            VBox.setMargin(
                corpo,
                new Insets(
                    AlraRem.rem(escala, 3),
                    0,
                    AlraRem.rem(escala, 3),
                    0
                )
            );
            return;
        }

        final Object margemOriginal = corpo.getProperties().get(
            KEY_MARGIN_ANTES_PERFIL_ESTREITO
        );
        if (margemOriginal instanceof Insets margem) {
            VBox.setMargin(corpo, margem);
        } else if (MARGEM_NAO_DEFINIDA.equals(margemOriginal)) {
            VBox.setMargin(corpo, null);
        }
    }

    /**
     * The first spacing seen is stored once. Restoring passes that stored value through
     * AlraRem.rem, so it is treated as a base rem value, not a pixel value.
     */
    private static void configurarEspacamentoHorizontalEstreito(
            final HBox linha,
            final boolean perfilEstreito,
            final double escala
    ) {
        linha.getProperties().putIfAbsent(
                KEY_SPACING_ANTES_PERFIL_ESTREITO,
                linha.getSpacing()
        );

        if (perfilEstreito) {
            linha.setSpacing(
                    espacamentoHorizontalBotoesEstreito(
                            true,
                            linha.getSpacing(),
                            escala
                    )
            );
            return;
        }

        final Object spacingOriginal = linha.getProperties().get(
                KEY_SPACING_ANTES_PERFIL_ESTREITO
        );
        if (spacingOriginal instanceof Number numero) {
            linha.setSpacing(AlraRem.rem(escala, numero.doubleValue()));
        }
    }

    /**
     * Capture always comes first, so the original is stored before the first narrow override.
     */
    private static void configurarExpansaoVerticalEstreita(
            final Node node,
            final Region regiao,
            final boolean perfilEstreito,
            final boolean controlarVgrow
    ) {
        capturarExpansaoVerticalBase(node, regiao, controlarVgrow);

        // Narrow: unbounded max height and, for direct VBox children, vgrow ALWAYS so the rows
        // share the panel height.
        if (perfilEstreito) {
            regiao.setMaxHeight(Double.MAX_VALUE);
            if (controlarVgrow) {
                VBox.setVgrow(node, Priority.ALWAYS);
            }
            return;
        }

        // Restoring uses only what was captured; a missing entry leaves the current value.
        final Object maxHeightOriginal = node.getProperties().get(
                KEY_MAX_HEIGHT_ANTES_PERFIL_ESTREITO
        );
        if (maxHeightOriginal instanceof Number numero) {
            regiao.setMaxHeight(numero.doubleValue());
        }

        if (controlarVgrow) {
            final Object vgrowOriginal = node.getProperties().get(
                    KEY_VGROW_ANTES_PERFIL_ESTREITO
            );
            if (vgrowOriginal instanceof Priority prioridade) {
                VBox.setVgrow(node, prioridade);
            } else if (VGROW_NAO_DEFINIDO.equals(vgrowOriginal)) {
                VBox.setVgrow(node, null);
            }
        }
    }

    private void aplicarBotoesLayout3(
        final double escala,
        final PerfilLayout3 perfil
    ) {
        // Base heights in rem units: 40 for ordinary buttons, 42 for the main left one and 44 for
        // the cancellation ones. Narrow profiles use 42, 42 and 52 for the left-column buttons.
        // Left-column buttons also record a minimum font size before the common sizing.
        final boolean perfilEstreito = perfil.estreita();

        final double alturaBotao = 40,
                alturaBotaoPrincipal = 42,
                alturaBotaoCancelamento = 44,
                alturaBotaoEsquerdo = perfilEstreito
                        ? ALTURA_BOTAO_ESQUERDO_ESTREITA
                        : alturaBotao,
                alturaBotaoPrincipalEsquerdo = perfilEstreito
                        ? ALTURA_BOTAO_PRINCIPAL_ESQUERDO_ESTREITA
                        : alturaBotaoPrincipal,
                alturaBotaoCancelamentoEsquerdo = perfilEstreito
                        ? ALTURA_BOTAO_CANCELAMENTO_ESTREITA
                        : alturaBotaoCancelamento;
        ajustarBotaoEsquerdoRem(
            jButton32,
            escala,
            alturaBotaoPrincipalEsquerdo,
            perfilEstreito
        );
        ajustarBotaoEsquerdoRem(
            jToggleButton3,
            escala,
            alturaBotaoEsquerdo,
            perfilEstreito
        );
        // The balance pair is laid out after both have their heights, splitting its row evenly.
        configurarDistribuicaoBotoesBalanca(jButton32, jToggleButton3);

        // Width arguments of 0 leave preferred and maximum widths untouched.
        ajustarBotaoRem(jButton38, escala, alturaBotaoCancelamento, 0, 0);
        ajustarBotaoRem(bMarcarEntrega, escala, alturaBotaoCancelamento, 0, 0);

        ajustarBotaoEsquerdoRem(
            jButton39,
            escala,
            alturaBotaoEsquerdo,
            perfilEstreito
        );
        ajustarBotaoEsquerdoRem(
            jButton34,
            escala,
            alturaBotaoEsquerdo,
            perfilEstreito
        );
        ajustarBotaoEsquerdoRem(
            jButton15,
            escala,
            alturaBotaoEsquerdo,
            perfilEstreito
        );
        ajustarBotaoEsquerdoRem(
            jButton41,
            escala,
            alturaBotaoEsquerdo,
            perfilEstreito
        );

        ajustarBotaoRem(jButton21, escala, alturaBotao, 0, 0);
        ajustarBotaoRem(jButton22, escala, alturaBotao, 0, 0);
        ajustarBotaoRem(jButton23, escala, alturaBotao, 0, 0);
        ajustarBotaoRem(jButton24, escala, alturaBotao, 0, 0);
        ajustarBotaoRem(bCreditoLoja, escala, alturaBotao, 0, 0);
        ajustarBotaoRem(jButton30, escala, alturaBotao, 0, 0);
        ajustarBotaoRem(jButton25, escala, alturaBotao, 0, 0);

        ajustarBotaoEsquerdoRem(
            jButton12,
            escala,
            alturaBotaoCancelamentoEsquerdo,
            perfilEstreito
        );
        ajustarBotaoEsquerdoRem(
            jButton13,
            escala,
            alturaBotaoCancelamentoEsquerdo,
            perfilEstreito
        );
        ajustarBotaoEsquerdoRem(
            jButton14,
            escala,
            alturaBotaoEsquerdo,
            perfilEstreito
        );

        ajustarBotaoRem(jButton31, escala, alturaBotao, 0, 0);

        ajustarBotaoEsquerdoRem(
            jButton5,
            escala,
            alturaBotaoEsquerdo,
            perfilEstreito
        );
        ajustarBotaoEsquerdoRem(
            jButton27,
            escala,
            alturaBotaoEsquerdo,
            perfilEstreito
        );
        ajustarBotaoEsquerdoRem(
            jButton4,
            escala,
            alturaBotaoEsquerdo,
            perfilEstreito
        );

        ajustarBotaoRem(jButton35, escala, alturaBotao, 0, 0);
        ajustarBotaoRem(jButton28, escala, alturaBotao, 0, 0);
        ajustarBotaoRem(jButton33, escala, alturaBotao, 0, 0);
        ajustarBotaoRem(jButton40, escala, alturaBotao, 0, 0);
        ajustarBotaoRem(jButton29, escala, alturaBotao, 0, 0);
        ajustarBotaoEsquerdoRem(
            bDevolucaoProduto,
            escala,
            alturaBotaoCancelamentoEsquerdo,
            perfilEstreito
        );
        ajustarBotaoEsquerdoRem(
            jButton36,
            escala,
            alturaBotaoEsquerdo,
            perfilEstreito
        );
        ajustarBotaoRem(jButton43, escala, alturaBotao, 0, 0);
    }

    /**
     * Registra a fonte mínima do botão da coluna esquerda e aplica o ajuste comum.
     */
    private void ajustarBotaoEsquerdoRem(
        final ButtonBase botao,
        final double escala,
        final double alturaBase,
        final boolean perfilEstreito
    ) {
        // The minimum font is stored on the button before sizing, so the queued font fit reads it.
        if (botao == null) return;

        botao.getProperties().put(
                KEY_FONTE_MINIMA_BOTAO,
                perfilEstreito
                        ? TAMANHO_MINIMO_FONTE_BOTAO_ESTREITA
                        : TAMANHO_MINIMO_FONTE_BOTAO
        );
        ajustarBotaoRem(botao, escala, alturaBase, 0, 0);
    }

    /**
     * Turns off wrapping and uses CLIP overrun, so the font fit handles space instead of an
     * ellipsis. The base font comes from the captured CSS size, the inline style is rewritten, and
     * the height is pinned to the converted base height; positive width arguments also set
     * preferred and maximum width.
     */
    private void ajustarBotaoRem(
        final ButtonBase botao,
        final double escala,
        final double alturaBase,
        final double larguraBase,
        final double larguraMaxBase
    ) {
        if (botao == null) return;

        botao.setWrapText(false);
        botao.setTextOverrun(OverrunStyle.CLIP);
        final double tamanhoFonteBase = AlraRem.fonteResponsiva(
            escala,
            tamanhoFonteCssBase(botao)
        );
        aplicarEstiloBotaoLayout3(botao, escala);
        configurarFonteAdaptativaBotao(botao, tamanhoFonteBase);

        final double altura = AlraRem.rem(escala, alturaBase);
        // Zero minimum width lets the parent shrink the button, leaving the font fit to make the
        // text fit.
        botao.setMinWidth(0);
        botao.setMinHeight(altura);
        botao.setPrefHeight(altura);
        botao.setMaxHeight(altura);

        if (larguraBase > 0) {
            final double largura = AlraRem.rem(escala, larguraBase);
            botao.setPrefWidth(largura);
        }

        if (larguraMaxBase > 0) {
            final double larguraMaxima = AlraRem.rem(escala, larguraMaxBase);
            botao.setMaxWidth(larguraMaxima);
        }
        agendarAjusteFonteBotao(botao);
    }

    /**
     * The text is recorded once, so later multi-line versions written by the fit never become the
     * source text. Clearing the last written size makes the next fit rewrite the font even if the
     * size is unchanged. Listeners on size, text and scene are added only the first time.
     */
    private void configurarFonteAdaptativaBotao(
            final ButtonBase botao,
            final double tamanhoFonteBase) {
        botao.getProperties().putIfAbsent(
                KEY_TEXTO_ORIGINAL_BOTAO,
                botao.getText()
        );
        botao.getProperties().put(KEY_FONTE_BASE_BOTAO, tamanhoFonteBase);
        botao.getProperties().remove(KEY_ULTIMA_FONTE_AJUSTADA);

        if (Boolean.TRUE.equals(
                botao.getProperties().get(KEY_FONTE_ADAPTATIVA_CONFIGURADA))) {
            return;
        }

        botao.getProperties().put(KEY_FONTE_ADAPTATIVA_CONFIGURADA, true);
        botao.widthProperty().addListener(
                (obs, antigo, atual) -> agendarAjusteFonteBotao(botao));
        botao.heightProperty().addListener(
                (obs, antigo, atual) -> agendarAjusteFonteBotao(botao));
        botao.textProperty().addListener(
                (obs, antigo, atual) -> agendarAjusteFonteBotao(botao));
        botao.sceneProperty().addListener(
                (obs, antigo, atual) -> agendarAjusteFonteBotao(botao));
    }

    /**
     * The flag stored on the button collapses many size and text events in one pulse into a single
     * deferred fit, and it is removed before the fit runs.
     */
    private void agendarAjusteFonteBotao(final ButtonBase botao) {
        if (botao == null
                || Boolean.TRUE.equals(
                botao.getProperties().get(KEY_AJUSTE_FONTE_AGENDADO))) {
            return;
        }

        botao.getProperties().put(KEY_AJUSTE_FONTE_AGENDADO, true);
        Platform.runLater(() -> {
            botao.getProperties().remove(KEY_AJUSTE_FONTE_AGENDADO);
            ajustarFonteBotaoAoEspaco(botao);
        });
    }

    /**
     * Escolhe o texto (com ou sem quebra) e a maior fonte, entre a base e a
     * mínima configurada, que cabem na área interna do botão.
     */
    private void ajustarFonteBotaoAoEspaco(final ButtonBase botao) {
        // Buttons not yet laid out are skipped; their width and height listeners bring them back
        // once sized.
        if (botao == null || botao.getWidth() <= 0 || botao.getHeight() <= 0) {
            return;
        }

        final Object fonteBase = botao.getProperties().get(
                KEY_FONTE_BASE_BOTAO
        );
        if (!(fonteBase instanceof Number numero)) return;

        // Works from the recorded original text, so repeated fits do not split an already split
        // text again.
        final String textoOriginal = String.valueOf(
                botao.getProperties().getOrDefault(
                        KEY_TEXTO_ORIGINAL_BOTAO,
                        botao.getText()
                )
        );
        final String textoPreferencial = formatarAcaoCompacta(
                textoOriginal,
                botao.getWidth()
        );
        // A split text needs all the inner height, so the inline padding is cleared before the
        // insets are read below.
        if (textoPreferencial.contains("\n")) {
            // Texto em várias linhas usa o botão sem padding interno.
            configurarPaddingBotaoResponsivo(botao, true);
        }

        botao.applyCss();
        final Insets bordas = botao.getInsets();
        // The space is the button size minus its insets and a 6 px safety margin in each
        // direction, and minus the visible graphic and its gap.
        double larguraDisponivel = botao.getWidth()
                - bordas.getLeft()
                - bordas.getRight()
                - 6;
        final double alturaDisponivel = botao.getHeight()
                - bordas.getTop()
                - bordas.getBottom()
                - 6;

        if (botao.getGraphic() != null
                && botao.getGraphic().isVisible()) {
            larguraDisponivel -= botao.getGraphic()
                    .getLayoutBounds()
                    .getWidth()
                    + botao.getGraphicTextGap();
        }

        final Object fonteMinimaConfigurada = botao.getProperties()
            .get(KEY_FONTE_MINIMA_BOTAO);
        final double tamanhoMinimo = fonteMinimaConfigurada instanceof Number numeroMinimo
            ? numeroMinimo.doubleValue()
            : TAMANHO_MINIMO_FONTE_BOTAO;
        // Free line splitting is allowed only when formatarAcaoCompacta returned the text
        // unchanged; a text it already split is only shrunk.
        final AjusteTextoFonte ajusteTexto = calcularAjusteTextoFonte(
                textoPreferencial,
                botao.getFont(),
                larguraDisponivel,
                alturaDisponivel,
                numero.doubleValue(),
                tamanhoMinimo,
            textoPreferencial.equals(textoOriginal));

        final double tamanhoAjustado = ajusteTexto.tamanhoFonte();
        final String textoExibido = ajusteTexto.texto();
        // Text and wrap flag are updated even when the size is unchanged; the style is rewritten
        // only when the size moved by 0.01 px or more.
        if (!textoExibido.equals(botao.getText())) {
            botao.setText(textoExibido);
        }
        botao.setWrapText(textoExibido.contains("\n"));

        final Object ultimoTamanho = botao.getProperties()
                .get(KEY_ULTIMA_FONTE_AJUSTADA);
        if (ultimoTamanho instanceof Number ultimo
                && Math.abs(ultimo.doubleValue() - tamanhoAjustado) < 0.01) {
            return;
        }

        botao.getProperties().put(KEY_ULTIMA_FONTE_AJUSTADA, tamanhoAjustado);
        definirTamanhoFonteBotao(botao, tamanhoAjustado);
    }

    /**
     * Divide igualmente a largura da linha entre o botão da balança e o de
     * pesagem.
     */
    static void configurarDistribuicaoBotoesBalanca(
        final Region botaoBalanca,
        final Region botaoCheckout
    ) {
        // Preferred width 0 with Hgrow ALWAYS splits the row's width equally between the two
        // buttons, whatever their text.
        if (botaoBalanca == null || botaoCheckout == null) return;

        for (final Region botao : new Region[] {botaoBalanca, botaoCheckout}) {
            botao.setMinWidth(0);
            botao.setPrefWidth(0);
            botao.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(botao, Priority.ALWAYS);
        }
    }

    /**
     * Atualiza as classes CSS do botão da balança: remove as classes de estado
     * anteriores e adiciona "botao" quando ativa ou "botao-vermelho" quando
     * inativa.
     */
    static void atualizarEstiloBalancaCheckout(
        final List<String> estilos,
        final boolean balancaIntegradaAtiva) {
        // All four state classes are removed first, so the list ends with exactly one of "botao"
        // or "botao-vermelho".
        estilos.remove("toggle-botao");
        estilos.remove("botao");
        estilos.remove("botao-verde");
        estilos.remove("botao-vermelho");
        estilos.add(balancaIntegradaAtiva
                ? "botao"
                : "botao-vermelho");
    }

    /**
     * Em botões estreitos, separa o atalho entre colchetes da descrição em
     * linhas; ações "CANCELAR ..." ficam com o atalho e "CANCELAR" na primeira
     * linha. Botões largos mantêm o texto original.
     */
    static String formatarAcaoCompacta(
        final String pTexto,
        final double larguraBotao) {
        // Null returns null. A text with no closing bracket, or nothing after it, returns the
        // cleaned text with line breaks turned into spaces.
        if (pTexto == null) return pTexto;

        String textoLimpo = pTexto.replace('\n', ' ').trim();
        int fimAtalho = textoLimpo.indexOf(']');

        if (fimAtalho < 0 || fimAtalho + 1 >= textoLimpo.length()) {
            return textoLimpo;
        }

        String atalho = textoLimpo.substring(0, fimAtalho + 1).trim();
        String acao = textoLimpo.substring(fimAtalho + 1).trim();

        // Wide buttons return the text exactly as given, including any line breaks.
        if (larguraBotao > LARGURA_QUEBRA_ACAO_LONGA) {
            return pTexto;
        }

        // Example for a narrow button: "[F2] CANCELAR ITEM" becomes "[F2] CANCELAR" then "ITEM" on
        // a new line.
        if (acao.startsWith("CANCELAR ")) {
            String complemento = acao.substring("CANCELAR ".length()).trim();

            if (complemento.isEmpty()) {
                return atalho + "\nCANCELAR";
            }

            return atalho + " CANCELAR\n" + complemento;
        }

        // Example: "[F5] CONSULTAR PREÇO" has 20 characters, so the shortcut goes alone on the
        // first line; "[F9] DINHEIRO" has 13 and stays on one line.
        if (textoLimpo.length() >= TAMANHO_MINIMO_ACAO_LONGA) {
            return atalho + "\n" + acao;
        }

        return textoLimpo;
    }

    /**
     * Reduz a fonte em passos de 0,25 a partir da base até caber no espaço,
     * sem passar do mínimo.
     */
    static double calcularTamanhoFonteParaEspaco(
        final String texto,
        final Font fonteReferencia,
        final boolean usarQuebraAutomatica,
        final double larguraDisponivel,
        final double alturaDisponivel,
        final double tamanhoBase,
        final double tamanhoMinimo) {
        // Blank text or no space returns the larger of base and minimum without measuring.
        if (texto == null || texto.isBlank()
                || larguraDisponivel <= 0
                || alturaDisponivel <= 0) {
            return Math.max(tamanhoMinimo, tamanhoBase);
        }

        final Font referencia = fonteReferencia == null
                ? Font.getDefault()
                : fonteReferencia;
        // The floor is the minimum, but never above the base and never below 1 px. Example: base 6
        // with minimum 8 tries only 6.
        final double minimo = Math.min(
                tamanhoBase,
                Math.max(1, tamanhoMinimo)
        );

        // Example: base 14 with minimum 8 tries 14, 13.75, 13.5 and so on, and returns the first
        // size that fits or 8 if none does. Steps of 0.25 are exact in binary, so the loop reaches
        // the floor without drift.
        for (double tamanho = tamanhoBase;
             tamanho >= minimo;
             tamanho -= 0.25) {
            if (textoCabeNoEspaco(
                    texto,
                    referencia,
                    usarQuebraAutomatica,
                    larguraDisponivel,
                    alturaDisponivel,
                    tamanho)) {
                return tamanho;
            }
        }

        return minimo;
    }

    /**
     * Measures with the text's own line breaks only, never automatic wrapping, so the line breaks
     * chosen here are the ones written to the button.
     */
    static AjusteTextoFonte calcularAjusteTextoFonte(
            final String texto,
            final Font fonteReferencia,
            final double larguraDisponivel,
            final double alturaDisponivel,
            final double tamanhoBase,
            final double tamanhoMinimo,
            final boolean permitirQuebra
    ) {
        // Prefere uma linha; tenta 2 ou 3 linhas só quando permitido e quando
        // nem o menor tamanho cabe em uma linha.
        final double tamanhoUmaLinha = calcularTamanhoFonteParaEspaco(
                texto,
                fonteReferencia,
                false,
                larguraDisponivel,
                alturaDisponivel,
                tamanhoBase,
                tamanhoMinimo
        );
        // Without permission, or when the one-line size really fits, that result is final.
        if (!permitirQuebra
                || textoCabeNoEspaco(
                texto,
                fonteReferencia,
                false,
                larguraDisponivel,
                alturaDisponivel,
                tamanhoUmaLinha
        )) {
            return new AjusteTextoFonte(texto, tamanhoUmaLinha);
        }

        // Two lines are tried before three; the first split that fits at its best size is used.
        for (int quantidadeLinhas = 2;
             quantidadeLinhas <= 3;
             quantidadeLinhas++) {
            final String textoQuebrado = quebrarTextoEmLinhas(
                    texto,
                    fonteReferencia,
                    quantidadeLinhas
            );
            // An unchanged text means a split with that many lines was impossible, such as too few
            // words.
            if (textoQuebrado.equals(texto)) {
                continue;
            }

            final double tamanhoQuebrado = calcularTamanhoFonteParaEspaco(
                    textoQuebrado,
                    fonteReferencia,
                    false,
                    larguraDisponivel,
                    alturaDisponivel,
                    tamanhoBase,
                    tamanhoMinimo
            );
            if (textoCabeNoEspaco(
                    textoQuebrado,
                    fonteReferencia,
                    false,
                    larguraDisponivel,
                    alturaDisponivel,
                    tamanhoQuebrado
            )) {
                return new AjusteTextoFonte(textoQuebrado, tamanhoQuebrado);
            }
        }

        // If no split fits, the one-line text at its best size is kept, which may still overflow.
        return new AjusteTextoFonte(texto, tamanhoUmaLinha);
    }

    static boolean textoCabeNoEspaco(
            final String texto,
            final Font fonteReferencia,
            final boolean usarQuebraAutomatica,
            final double larguraDisponivel,
            final double alturaDisponivel,
            final double tamanhoFonte
    ) {
        // Null or blank text, no space and a non-positive font size never fit.
        if (texto == null || texto.isBlank()
                || larguraDisponivel <= 0
                || alturaDisponivel <= 0
                || tamanhoFonte <= 0) {
            return false;
        }

        final Font referencia = fonteReferencia == null
                ? Font.getDefault()
                : fonteReferencia;
        // A detached Text node measures the size the text would take; 0.5 px of tolerance absorbs
        // rounding in the measured bounds.
        final Text medidor = new Text(texto);
        medidor.setFont(criarFonteComTamanho(referencia, tamanhoFonte));
        if (usarQuebraAutomatica) {
            medidor.setWrappingWidth(larguraDisponivel);
        }

        return medidor.getLayoutBounds().getWidth()
                <= larguraDisponivel + 0.5
                && medidor.getLayoutBounds().getHeight()
                <= alturaDisponivel + 0.5;
    }

    /**
     * Pair returned by the fit: the text to show, possibly with line breaks, and its font size in
     * px.
     */
    record AjusteTextoFonte(String texto, double tamanhoFonte) {}

    /**
     * Quebra o texto em duas linhas, escolhendo o ponto que minimiza a maior
     * largura medida.
     */
    static String quebrarTextoEmDuasLinhas(
        final String pTexto,
        final Font fonteReferencia) {
        return quebrarTextoEmLinhas(pTexto, fonteReferencia, 2);
    }

    static String quebrarTextoEmLinhas(
        final String pTexto,
        final Font fonteReferencia,
        final int quantidadeLinhas) {
        // The space test uses the given text, so a text with line breaks but no spaces is returned
        // unchanged.
        if (pTexto == null || pTexto.isBlank()
                || !pTexto.contains(" ")) {
            return pTexto;
        }

        final Font fonte = fonteReferencia == null
                ? Font.getDefault()
                : fonteReferencia;
        final String textoLimpo = pTexto.replace('\n', ' ').trim();
        final String[] palavras = textoLimpo.split("\\s+");

        // With fewer words than lines, or one line requested, the cleaned single-line text is
        // returned.
        if (quantidadeLinhas <= 1 || palavras.length < quantidadeLinhas) {
            return textoLimpo;
        }

        // Three lines: every pair of word boundaries is tried, and the split whose widest line is
        // narrowest wins; ties keep the earliest split. Example: four words give three candidate
        // splits.
        if (quantidadeLinhas >= 3) {
            String melhorResultado = textoLimpo;
            double menorLarguraMaxima = Double.MAX_VALUE;

            for (int primeiraQuebra = 1;
                 primeiraQuebra < palavras.length - 1;
                 primeiraQuebra++) {
                for (int segundaQuebra = primeiraQuebra + 1;
                     segundaQuebra < palavras.length;
                     segundaQuebra++) {
                    final String primeiraLinha = String.join(
                            " ",
                            Arrays.copyOfRange(
                                    palavras,
                                    0,
                                    primeiraQuebra
                            )
                    );
                    final String segundaLinha = String.join(
                            " ",
                            Arrays.copyOfRange(
                                    palavras,
                                    primeiraQuebra,
                                    segundaQuebra
                            )
                    );
                    final String terceiraLinha = String.join(
                            " ",
                            Arrays.copyOfRange(
                                    palavras,
                                    segundaQuebra,
                                    palavras.length
                            )
                    );
                    final double larguraMaxima = Math.max(
                            larguraTexto(primeiraLinha, fonte),
                            Math.max(
                                    larguraTexto(segundaLinha, fonte),
                                    larguraTexto(terceiraLinha, fonte)
                            )
                    );

                    if (larguraMaxima < menorLarguraMaxima) {
                        menorLarguraMaxima = larguraMaxima;
                        melhorResultado = primeiraLinha
                                + "\n"
                                + segundaLinha
                                + "\n"
                                + terceiraLinha;
                    }
                }
            }

            return melhorResultado;
        }

        // Two lines: each space of the cleaned text is a candidate break, and breaks leaving an
        // empty half, as with doubled spaces, are skipped.
        String melhorResultado = textoLimpo;
        double menorLarguraMaxima = Double.MAX_VALUE;

        for (int indice = textoLimpo.indexOf(' ');
             indice >= 0;
             indice = textoLimpo.indexOf(' ', indice + 1)) {
            final String primeiraLinha = textoLimpo.substring(
                    0,
                    indice
            ).trim();
            final String segundaLinha = textoLimpo.substring(
                    indice + 1
            ).trim();

            if (primeiraLinha.isEmpty() || segundaLinha.isEmpty()) {
                continue;
            }

            final double larguraPrimeira = larguraTexto(
                    primeiraLinha,
                    fonte
            );
            final double larguraSegunda = larguraTexto(
                    segundaLinha,
                    fonte
            );
            final double larguraMaxima = Math.max(
                    larguraPrimeira,
                    larguraSegunda
            );

            if (larguraMaxima < menorLarguraMaxima) {
                menorLarguraMaxima = larguraMaxima;
                melhorResultado = primeiraLinha + "\n" + segundaLinha;
            }
        }

        return melhorResultado;
    }

    private static double larguraTexto(
        final String texto,
        final Font fonte) {
        // A detached Text node gives the rendered width for the given font.
        final Text medidor = new Text(texto);
        medidor.setFont(fonte);
        return medidor.getLayoutBounds().getWidth();
    }

    /**
     * Cria uma fonte da mesma família, com peso e postura deduzidos do estilo
     * da referência, no tamanho informado.
     */
    private static Font criarFonteComTamanho(
        final Font referencia,
        final double tamanho) {
        // Weight and posture are read from the style name by substring, so any style containing
        // "bold" is treated as bold; the family is kept and the size replaced.
        final String estilo = referencia.getStyle() == null
                ? ""
                : referencia.getStyle().toLowerCase();
        final FontWeight peso = estilo.contains("bold")
                ? FontWeight.BOLD
                : FontWeight.NORMAL;
        final FontPosture postura = estilo.contains("italic")
                ? FontPosture.ITALIC
                : FontPosture.REGULAR;

        return Font.font(
                referencia.getFamily(),
                peso,
                postura,
                tamanho
        );
    }

    private void definirTamanhoFonteBotao(
        final ButtonBase botao,
        final double tamanho) {
        // Removes any earlier size before appending, so the style never holds two font-size
        // declarations.
        String estilo = botao.getStyle();
        estilo = estilo == null
                ? ""
                : estilo.replaceAll("(?i)-fx-font-size\\s*:\\s*[^;]+;?", "")
                    .trim();
        if (!estilo.isEmpty() && !estilo.endsWith(";")) {
            estilo += ";";
        }
        botao.setStyle(
                estilo + " -fx-font-size: " + tamanho + "px;"
        );
    }

    /**
     * Remove font-size, pref-height e padding inline e aplica um padding
     * reduzido, proporcional à escala.
     */
    private void aplicarEstiloBotaoLayout3(
            final ButtonBase botao,
            final double escala) {
        // Font size, preferred height and padding are stripped because they are managed elsewhere.
        // Padding is rewritten as 3 rem top and bottom and 4 rem left and right; the Insets order
        // here is top, right, bottom, left.
        String estilo = botao.getStyle();
        estilo = estilo == null
                ? ""
                : estilo.replaceAll(
                        "(?i)-fx-font-size\\s*:\\s*[^;]+;?",
                        ""
                ).replaceAll(
                        "(?i)-fx-pref-height\\s*:\\s*[^;]+;?",
                        ""
                ).replaceAll(
                        "(?i)-fx-padding\\s*:\\s*[^;]+;?",
                        ""
                ).trim();
        if (!estilo.isEmpty() && !estilo.endsWith(";")) {
            estilo += ";";
        }

        botao.setStyle(
                estilo
                        + " -fx-padding: "
                        + AlraRem.rem(escala, 3)
                        + "px "
                        + AlraRem.rem(escala, 4)
                        + "px "
                        + AlraRem.rem(escala, 3)
                        + "px "
                        + AlraRem.rem(escala, 4)
                        + "px;"
        );
    }

    /**
     * Before the table is laid out its width is 0, so the column falls back to 900 rem. Otherwise
     * it takes the table width minus 24 rem for the scroll bar area, but never less than 380 rem
     * (compact) or 650 rem (regular); the minimum is 320 or 560 rem.
     */
    private void aplicarTabelaLayout3(double escala) {
        if (tabelaTela == null) return;

        // A coluna de itens acompanha a largura atual da tabela, com mínimo em rem.
        if (colPainelItem != null) {
            boolean compacto = perfilLayout3(viewportLayout3()).compacta();
            double larguraTabela = tabelaTela.getWidth();
            double larguraItens = larguraTabela > 0
                ? larguraTabela - AlraRem.rem(escala, 24)
                : AlraRem.rem(escala, 900);
            colPainelItem.setMinWidth(AlraRem.rem(escala, compacto ? 320 : 560));
            double pref = Math.max(
                AlraRem.rem(escala, compacto ? 380 : 650),
                larguraItens
            );
            colPainelItem.setPrefWidth(pref);
        }
    }

    private void configurarImagensResponsivas() {
        // Only the product image is bound; the call is repeated on each pass but binds only once.
        configurarImagemResponsiva(txImagem, layout3ProdutoImagemContainer);
    }

    /**
     * Liga o tamanho da imagem ao menor lado interno do container, sem
     * preservar a proporção automaticamente.
     */
    private void configurarImagemResponsiva(
            final ImageView imagem,
            final VBox container
    ) {
        // Makes the image a square the size of the container's smaller inner side; with
        // preserveRatio off the picture is stretched to that square.
        if (imagem == null || container == null) return;

        // Marca a imagem para ser ignorada pelo ajuste em REM.
        if (!imagem.getStyleClass().contains("alra-rem-ignorar")) {
            imagem.getStyleClass().add("alra-rem-ignorar");
        }

        // A null viewport shows the whole image with no cropping.
        imagem.setViewport(null);
        imagem.setPreserveRatio(false);
        imagem.setSmooth(true);
        // A bound fitWidth means the binding already exists, and binding again would replace it
        // for no gain.
        if (imagem.fitWidthProperty().isBound()) {
            return;
        }

        // Recomputed whenever the width, height or padding of the container changes; never
        // negative.
        DoubleBinding tamanho = Bindings.createDoubleBinding(
                () -> Math.max(0, Math.min(
                        larguraInterna(container),
                        container.getHeight()
                                - container.getPadding().getTop()
                                - container.getPadding().getBottom()
                )),
                container.widthProperty(),
                container.heightProperty(),
                container.paddingProperty()
        );
        imagem.fitWidthProperty().bind(tamanho);
        imagem.fitHeightProperty().bind(tamanho);
    }

    private static double larguraInterna(final Region regiao) {
        return Math.max(
                0,
                regiao.getWidth()
                        - regiao.getPadding().getLeft()
                        - regiao.getPadding().getRight()
        );
    }

    /**
     * Runs once; afterwards every change in table width resizes the item column at the current
     * scale.
     */
    private void configurarTabelaResponsiva() {
        if (tabelaTela == null || tabelaResponsivaConfigurada) return;

        tabelaResponsivaConfigurada = true;
        tabelaTela.widthProperty().addListener((obs, oldValue, newValue) ->
                aplicarTabelaLayout3(escalaLayout3())
        );
    }

    /**
     * Replaces whatever columns the FXML declared with the single panel column, sets single
     * selection, the row context menu, auto-selection of the last row, a constrained resize policy
     * and the Delete key.
     */
    private void iniciarTabela() {
            tabelaTela.getColumns().clear();

            colPainelItem = new TableColumn<>();
            // The cell value is the row item itself, so the cell receives the whole ListProd.
            colPainelItem.setCellValueFactory(param ->
                new ReadOnlyObjectWrapper<>(param.getValue())
            );
            // Each non-empty update loads a fresh item panel from layoutItens.fxml and fills it
            // from the item; a loading failure prints the stack trace and leaves the cell empty.
            colPainelItem.setCellFactory(col -> new TableCell<ListProd, ListProd>() {

                @Override
                protected void updateItem(ListProd item, boolean empty) {
                    super.updateItem(item, empty);

                    if (empty || item == null) {
                        setGraphic(null);
                        return;
                    }

                    try {
                        FXMLLoader loader = new FXMLLoader(
                                getClass().getResource("/fxml/layout/layoutItens.fxml")
                        );

                        Parent painel = loader.load();
                        LayoutItensController controller =
                                (LayoutItensController) loader.getController();

                        controller.aplicarEscala(escalaLayout3());
                        // Sequence number from the cell index, 1-based and padded to three digits:
                        // index 0 shows 001, index 41 shows 042, index 999 shows 1000.
                        controller.setId(String.format("%03d", getIndex() + 1));

                        controller.setCodigoBarra(item.getCodBarras());
                        controller.setCodigo(item.getCodProduto());
                        controller.setProduto(item.getProduto());
                        controller.setCaracteristica(item.getCaracteristica());
                        controller.setQuantidade(FormatGeral.formatoDecimalAte3(item.getQuantidade()));
                        controller.setValorUnitario(FormatGeral.formatoDinheiro(item.getPrecoUni()));
                        controller.setPrecoLiquido(FormatGeral.formatoDinheiro(item.getValorLiquido()));
                        controller.setPrecoBruto(FormatGeral.formatoDinheiro(item.getDescAcrescReal()));
                        controller.setObservcao(item.getObservacao() != null ? item.getObservacao() : "");

                        PdvTabelaItens.ajustarPainelNaCelula(painel, this);

                        setGraphic(painel);

                    } catch (Exception e) {
                        e.printStackTrace();
                        setGraphic(null);
                    }
                }
            });

            // Starting width before the first responsive pass resizes the column.
            colPainelItem.setPrefWidth(900);
            tabelaTela.getColumns().add(colPainelItem);
            tabelaTela.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);


        /* =========================
                MENU DE CONTEXTO
                 ========================= */
            tabelaTela.setRowFactory(tv -> new TableRow<ListProd>() {

                // Every row action first selects its row, so the session acts on the clicked item
                // and not on the previous selection.
                private final MenuItem miEditar = new MenuItem("Editar item");
                private final MenuItem miRemover = new MenuItem("Remover item");
                private final MenuItem miCorrigirLote = new MenuItem("Corrigir lote/validade");
                private final ContextMenu menu = new ContextMenu(miEditar, miRemover, miCorrigirLote);
                private final Tooltip problemaLote = new Tooltip();

                {

                    miEditar.setOnAction(e -> {
                        if (!isEmpty()) {
                            tabelaTela.getSelectionModel().clearAndSelect(getIndex());
                            editarItemSelecionado();
                        }
                    });

                    miRemover.setOnAction(e -> {
                        if (!isEmpty()) {
                            tabelaTela.getSelectionModel().clearAndSelect(getIndex());
                            removerItemSelecionado();
                        }
                    });

                    miCorrigirLote.setOnAction(e -> {
                        if (!isEmpty()) {
                            tabelaTela.getSelectionModel().clearAndSelect(getIndex());
                            sessaoPdv.executar(
                                    PdvAcao.CORRIGIR_LOTE_PRODUTO_SELECIONADO
                            );
                        }
                    });
                }

                @Override
                protected void updateItem(ListProd item, boolean empty) {
                    super.updateItem(item, empty);

                    // Rows are reused for other items, so an empty row drops the lot highlight,
                    // tooltip and menu of its previous item.
                    if (empty || item == null) {
                        atualizarDestaqueProblemaLote(false);
                        setContextMenu(null);
                        Tooltip.uninstall(this, problemaLote);
                        return;
                    }

                    // A lot problem adds the highlight style, a tooltip with the problem text and
                    // the correction entry; other items keep the menu without that entry.
                    if (item.temProblemaLoteVenda()) {
                        atualizarDestaqueProblemaLote(true);
                        miCorrigirLote.setVisible(true);
                        problemaLote.setText(
                                item.getProblemaLoteVenda()
                                        + "\nClique com o botão direito para corrigir."
                        );
                        Tooltip.install(this, problemaLote);
                        setContextMenu(menu);
                    } else {
                        atualizarDestaqueProblemaLote(false);
                        miCorrigirLote.setVisible(false);
                        Tooltip.uninstall(this, problemaLote);
                        setContextMenu(menu);
                    }
                }

                private void atualizarDestaqueProblemaLote(boolean ativo) {
                    // Removing before adding keeps the style class present at most once.
                    getStyleClass().remove("linha-problema-lote");
                    if (ativo) {
                        getStyleClass().add("linha-problema-lote");
                    }
                }
            });


        /* =========================
                FOCO NA ÚLTIMA LINHA
                 ========================= */
            tabelaTela.getItems().addListener((ListChangeListener<Object>) change -> {
                // After any change that leaves items, the last row is scrolled to and selected;
                // the deferral lets the table process the change first. Removals also move the
                // selection to the last row.
                if (!tabelaTela.getItems().isEmpty()) {
                    Platform.runLater(() -> {
                        int last = tabelaTela.getItems().size() - 1;
                        tabelaTela.scrollTo(last);
                        tabelaTela.getSelectionModel().clearAndSelect(last);
                    });
                }
            });

        // The constrained policy makes the single column fill the table width.
        tabelaTela.setColumnResizePolicy(
                TableView.CONSTRAINED_RESIZE_POLICY
        );
        tabelaTela.setPrefHeight(Region.USE_COMPUTED_SIZE);
        tabelaTela.setMaxHeight(Double.MAX_VALUE);

            tabelaTela.setOnKeyPressed(e -> {
                // Delete removes the selected item through the session, and the event is consumed.
                if (e.getCode() == KeyCode.DELETE) {
                    removerItemSelecionado();
                    e.consume();
                }
            });
        }

    private void editarItemSelecionado() {
        if (sessaoPdv != null) {
            // "Edit item" in the row menu applies a discount to the selected item.
            sessaoPdv.executar(PdvAcao.APLICAR_DESCONTO_ITEM_SELECIONADO);
        }
    }

    private void removerItemSelecionado() {
        if (sessaoPdv != null) {
            sessaoPdv.executar(PdvAcao.EXCLUIR_ITEM_SELECIONADO);
        }
    }

    /**
     * Torna uma área sem onAction acionável como botão: cursor de mão, foco e
     * confirmação por clique, Enter ou Espaço.
     */
    private void configurarAreaAcionavel(
            final Node area,
            final Runnable acao
    ) {
        // Lets a non-button node act as a button by hand cursor, keyboard focus, accessible role,
        // mouse click, and Enter or Space. Key events are consumed so they do not also reach the
        // screen's other key handlers. The log name is "area-" followed by the node id.
        if (area == null || acao == null) return;

        area.setCursor(Cursor.HAND);
        area.setFocusTraversable(true);
        area.setAccessibleRole(AccessibleRole.BUTTON);
        area.setOnMouseClicked(event -> executarAcaoLayout3(
                area,
                "area-" + area.getId(),
                acao
        ));
        area.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER
                    || event.getCode() == KeyCode.SPACE) {
                event.consume();
                executarAcaoLayout3(
                        area,
                        "area-" + area.getId(),
                        acao
                );
            }
        });
    }

    /** Liga a ação do botão, registrando cada acionamento. */
    private void configurarAcaoBotao(
            final ButtonBase botao,
            final String nome,
            final Runnable acao
    ) {
        // Replaces any existing onAction of the button, so this is the only action handler for it.
        if (botao == null || acao == null) return;
        botao.setOnAction(event -> executarAcaoLayout3(
                botao,
                nome,
                acao
        ));
    }

    /** Registra estado e foco no momento em que o usuário confirma uma ação. */
    private void executarAcaoLayout3(
            final Node origem,
            final String nome,
            final Runnable acao
    ) {
        // The log line is written before the action runs, so it records the state at the moment of
        // the click even if the action fails.
        logAcaoLayout3(origem, nome);
        acao.run();
    }

    /**
     * Writes one line to standard output with the time, the action name, the source id and
     * disabled state, the root's disabled and mouse-transparent flags, the edit and focus state of
     * the code and quantity fields, and the class of the focused node.
     */
    private void logAcaoLayout3(
            final Node origem,
            final String nome
    ) {
        final String origemId = origem == null
                ? "null"
                : origem.getId();
        final boolean origemDisabled = origem != null && origem.isDisabled();
        final boolean raizDisabled = layout3Raiz != null
                && layout3Raiz.isDisabled();
        final boolean raizMouseTransparent = layout3Raiz != null
                && layout3Raiz.isMouseTransparent();
        final String entradaProduto = txCodProduto == null
                ? "null"
                : "disabled=" + txCodProduto.isDisabled()
                + ",editable=" + txCodProduto.isEditable()
                + ",focused=" + txCodProduto.isFocused();
        final String quantidade = txQuantidade == null
                ? "null"
                : "disabled=" + txQuantidade.isDisabled()
                + ",editable=" + txQuantidade.isEditable()
                + ",focused=" + txQuantidade.isFocused();
        final String focusOwner = layout3Raiz == null
                || layout3Raiz.getScene() == null
                || layout3Raiz.getScene().getFocusOwner() == null
                ? "null"
                : layout3Raiz.getScene().getFocusOwner()
                .getClass()
                .getSimpleName();

        System.out.println("[PDV_LAYOUT3_ACAO] "
                + LocalDateTime.now()
                + " | acao=" + nome
                + " | origemId=" + origemId
                + " | origemDisabled=" + origemDisabled
                + " | raizDisabled=" + raizDisabled
                + " | raizMouseTransparent="
                + raizMouseTransparent
                + " | entradaProduto="
                + entradaProduto
                + " | quantidade=" + quantidade
                + " | focusOwner=" + focusOwner);
    }

    /**
     * Instala na área do cliente o tooltip com crédito e limite.
     */
    private void configurarTooltipCliente() {
        // Without the client area nothing is installed and tooltipCliente stays null.
        if (jButton19 == null) return;

        tooltipCliente = new Tooltip(
                textoTooltipCliente("0,00", "0,00")
        );
        Tooltip.install(jButton19, tooltipCliente);
    }

    /**
     * Tries to create the tooltip if initialize could not; if the area is still missing the update
     * is dropped.
     */
    private void atualizarTooltipCliente(
            final String credito,
            final String limite
    ) {
        if (tooltipCliente == null) {
            configurarTooltipCliente();
        }
        if (tooltipCliente != null) {
            tooltipCliente.setText(textoTooltipCliente(credito, limite));
        }
    }

    private String textoTooltipCliente(
            final String credito,
            final String limite
    ) {
        return "Credito: " + textoOuZero(credito)
                + "\nLimite: " + textoOuZero(limite);
    }

    /**
     * Example: null, "" or "  " become "0,00"; any other text is kept as given.
     */
    private String textoOuZero(final String valor) {
        return valor == null || valor.trim().isEmpty()
                ? "0,00"
                : valor;
    }

    /**
     * Routes input from the code field, the price query field and the quantity field to the
     * session, then binds each clickable area and button to its action and keeps the balance
     * toggle's style in step with its state.
     */
    private void iniciarEvento(){
        txCodProduto.addEventFilter(
                MouseEvent.MOUSE_PRESSED,
                evento -> {
                    // A primary click on a read-only code field with an active session is consumed
                    // and asks the session to enable editing; other clicks pass through.
                    if (evento.getButton() != MouseButton.PRIMARY
                            || txCodProduto.isEditable()
                            || sessaoPdv == null
                            || !sessaoPdv.isAtiva()) {
                        return;
                    }
                    evento.consume();
                    sessaoPdv.ativarEdicaoPeloCampoPesquisa();
                }
        );

        txCodProduto.setOnAction(e -> {
            if (sessaoPdv != null) sessaoPdv.confirmarCodigoProduto();
        });
        txConsultaProduto.setOnAction(e -> {
            if (sessaoPdv != null)
            sessaoPdv.consultarProduto(txConsultaProduto.getText());
        });
        // Event filters run before the field's own handling, so the session sees each key first.
        txCodProduto.addEventFilter(KeyEvent.KEY_PRESSED, evt -> {
            if (sessaoPdv != null) sessaoPdv.tratarTeclaCodigoProduto(evt);
        });
        txCodProduto.addEventFilter(KeyEvent.KEY_TYPED, evt -> {
            // Typing "*" asks the session for a quantity instead of inserting the character.
            if (sessaoPdv != null && "*".equals(evt.getCharacter())) {
                sessaoPdv.informarQuantidadePeloCodigo();
                evt.consume();
            }
        });
        // Selecting all is deferred so it runs after the focus change has been processed.
        txCodProduto.focusedProperty().addListener((obs, antigo, focado) -> {
            if (focado) Platform.runLater(txCodProduto::selectAll);
        });
        txConsultaProduto.focusedProperty().addListener((obs, antigo, focado) -> {
            if (focado) Platform.runLater(txConsultaProduto::selectAll);
        });

        PdvCampoQuantidade.configurar(
                txQuantidade,
                txCodProduto,
                () -> {
                    if (sessaoPdv != null) sessaoPdv.confirmarQuantidade();
                }
        );

        configurarAreaAcionavel(jButton19, this::jButton19A);
        configurarAreaAcionavel(jButton37, this::jButton37A);
        configurarAreaAcionavel(jButton44, this::jButton44A);
        configurarAcaoBotao(
                jButton34,
                "jButton34-desconto-item",
                this::jButton34
        );
        configurarAcaoBotao(jButton15, "jButton15-obs-item", this::jButton15A);
        configurarAcaoBotao(jButton41, "jButton41-obs-cupom", this::jButton41A);
        configurarAcaoBotao(
                jButton36,
                "jButton36-desconto-rateio",
                this::jButton36A
        );
        configurarAcaoBotao(
                jButton38,
                "jButton38-consultar-venda",
                this::jButton38A
        );
        configurarAcaoBotao(
                bMarcarEntrega,
                "bMarcarEntrega",
                this::marcarPedidoParaEntrega
        );
        configurarAcaoBotao(
                bDevolucaoProduto,
                "bDevolucaoProduto",
                this::abrirDevolucaoProduto
        );
        configurarAcaoBotao(jButton5, "jButton5-novo-pedido", this::jButton5A);
        configurarAcaoBotao(jButton27, "jButton27-buscar-pedido", this::jButton27A);
        configurarAcaoBotao(
                jButton4,
                "jButton4-consultar-preco",
                () -> executar(PdvAcao.CONSULTAR_PRECO)
        );
        configurarAcaoBotao(
                jButton35,
                "jButton35-receber-pospago",
                this::jButton35A
        );
        configurarAcaoBotao(
                jButton12,
                "jButton12-cancelar-ultimo-item",
                this::jButton12A
        );
        configurarAcaoBotao(jButton21, "jButton21-dinheiro", this::jButton21A);
        configurarAcaoBotao(jButton24, "jButton24-pospago", this::jButton24A);
        configurarAcaoBotao(jButton22, "jButton22-cartao", this::jButton22A);
        configurarAcaoBotao(
                bCreditoLoja,
                "bCreditoLoja",
                this::bCreditoLojaA
        );
        configurarAcaoBotao(
                jButton28,
                "jButton28-abrir-pedido",
                this::jButton28A
        );
        configurarAcaoBotao(
                jButton33,
                "jButton33-consultar-nfce",
                this::jButton33A
        );
        configurarAcaoBotao(
                jButton40,
                "jButton40-abrir-caixa",
                this::jButton40A
        );
        configurarAcaoBotao(
                jButton31,
                "jButton31-sangria",
                this::jButton31A
        );
        configurarAcaoBotao(
                jButton29,
                "jButton29-fechar-caixa",
                this::jButton29A
        );
        configurarAcaoBotao(
                jButton13,
                "jButton13-cancelar-item",
                this::jButton13A
        );
        configurarAcaoBotao(
                jButton14,
                "jButton14-deletar-pedido",
                this::jButton14A
        );
        configurarAcaoBotao(
                jButton25,
                "jButton25-finalizar-venda",
                this::jButton25A
        );
        configurarAcaoBotao(
                jButton23,
                "jButton23-banco",
                this::jButton23A
        );
        configurarAcaoBotao(
                jToggleButton3,
                "jToggleButton3-balanca",
                this::jToggleButton3A
        );
        // The listener keeps the style in step with later changes; the direct call sets the style
        // for the current state.
        jToggleButton3.selectedProperty().addListener(
                (obs, anterior, selecionado) ->
                        atualizarEstiloBalancaCheckout(
                                jToggleButton3.getStyleClass(),
                                selecionado
                        )
        );
        atualizarEstiloBalancaCheckout(
                jToggleButton3.getStyleClass(),
                jToggleButton3.isSelected()
        );
        configurarAcaoBotao(
                jButton32,
                "jButton32-pegar-peso",
                this::jButton32A
        );
        configurarAcaoBotao(
                jButton39,
                "jButton39-gaveta",
                this::jButton39A
        );
        configurarAcaoBotao(
                jButton43,
                "jButton43-tef-adm",
                this::jButton43A
        );
        configurarAcaoBotao(
                jButton30,
                "jButton30-finalizar-nfce",
                this::jButton30A
        );

    }

    /**
     * Restores the default sale state: the session restarts, keyboard shortcuts are installed, the
     * employee name is shown, optional controls follow configuration and segment, and the discount
     * and finalize controls follow permissions.
     */
    private void padrao(){
        if (sessaoPdv == null) return;

        sessaoPdv.reiniciar();
        atalhos();

        txFuncionario.setText(SessaoAplicacao.nomeFuncionario);

        // O botão TEF só aparece com o VelmeNo habilitado.
        jButton43.setVisible(VelmeNoConfiguracao.isHabilitado());
        aplicarVisibilidadeBalanca(AppContext.tipoRamoAtividade);

        aplicarVisibilidadeVeiculoEquipamento(AppContext.tipoRamoAtividade);

        boolean podeDesconto = Permissao.isPermDesc();
        txPAcrescimo.setDisable(!podeDesconto);
        txRAcrescimo.setDisable(!podeDesconto);
        txRDesconto.setDisable(!podeDesconto);
        txPDesconto.setDisable(!podeDesconto);

        // A finalização permanece visível, mas fica desabilitada sem permissão de venda.
        boolean podeFinalizarVenda = Permissao.isPermVender();
        // The button stays visible but disabled and dimmed to 55% opacity; jButton25A checks the
        // permission again on click.
        jButton25.setDisable(!podeFinalizarVenda);
        jButton25.setOpacity(podeFinalizarVenda ? 1.0 : 0.55);

        Platform.runLater(() -> txCodProduto.requestFocus());
    }

    private void aplicarVisibilidadeBalanca(final TipoRamoAtividade tipoRamoAtividade) {
        // Visible and managed change together, so hidden balance buttons also leave no gap.
        boolean mostrarBalanca = deveMostrarBalanca(tipoRamoAtividade);

        jToggleButton3.setVisible(mostrarBalanca);
        jToggleButton3.setManaged(mostrarBalanca);
        jButton32.setVisible(mostrarBalanca);
        jButton32.setManaged(mostrarBalanca);
    }

    static boolean deveMostrarBalanca(final TipoRamoAtividade tipoRamoAtividade) {
        return SegmentoRegra.usaBalancaProduto(tipoRamoAtividade);
    }

    private void aplicarVisibilidadeVeiculoEquipamento(final TipoRamoAtividade tipoRamoAtividade) {
        // Title, value and the clickable area are shown or hidden together; the title text is
        // always updated.
        boolean mostrar = deveMostrarVeiculoEquipamento(tipoRamoAtividade);

        lblVeiculoTitulo.setVisible(mostrar);
        lblVeiculoTitulo.setManaged(mostrar);
        lblVeiculo.setVisible(mostrar);
        lblVeiculo.setManaged(mostrar);

        if (jButton44 != null) {
            jButton44.setVisible(mostrar);
            jButton44.setManaged(mostrar);
        }

        lblVeiculoTitulo.setText(SegmentoRegra.textoVeiculoEquipamento(tipoRamoAtividade)
                + " [Alt+E]");
    }

    static boolean deveMostrarVeiculoEquipamento(final TipoRamoAtividade tipoRamoAtividade) {
        return SegmentoRegra.usaVeiculoOuEquipamento(tipoRamoAtividade);
    }

    static boolean deveInformarEquipamento(final TipoRamoAtividade tipoRamoAtividade) {
        return SegmentoRegra.usaEquipamento(tipoRamoAtividade);
    }

    /** Instala na cena os atalhos de teclado que executam ações da sessão. */
    private void atalhos() {
        // Shortcuts need the scene and the session; the session's executar handles every shortcut
        // action.
        if (stage == null || stage.getScene() == null || sessaoPdv == null) return;
        PdvAtalhos.instalar(stage.getScene(), sessaoPdv::executar);
    }

    /**
     * A null id is ignored. The id is always queued, and loaded at once only when the session is
     * already active; otherwise window setup loads it later.
     */
    @Override
    public void carregarPedidoParaRecebimento(final Integer idPedido) {
        if (idPedido == null) return;

        pedidoPendenteRecebimento.agendar(idPedido);
        if (sessaoPdv != null && sessaoPdv.isAtiva()) {
            tentarCarregarPedidoPendenteSemInterromper();
        }
    }

    /**
     * Path used by the session for orders chosen while the screen is open; a loading failure goes
     * back to the caller.
     */
    private void receberPedidoSolicitadoComPdvAberto(
            final int idPedido
    ) throws Exception {
        pedidoPendenteRecebimento.agendar(idPedido);
        carregarPedidoPendenteRecebimento();
    }

    /**
     * Tenta carregar o pedido pendente; uma falha é exibida em alerta.
     */
    private void tentarCarregarPedidoPendenteSemInterromper() {
        // Loads through the session and shows any failure in an alert instead of throwing.
        if (sessaoPdv == null || !sessaoPdv.isAtiva()) return;

        pedidoPendenteRecebimento.tentarCarregarSemInterromper(
                sessaoPdv::carregarPedido,
                falha -> Alerta.mostrarAlerta(stage, falha.getMessage())
        );
    }

    private void carregarPedidoPendenteRecebimento() throws Exception {
        // Does nothing without a session or a queued order; failures are thrown to the caller.
        if (sessaoPdv == null || !pedidoPendenteRecebimento.existe()) return;

        pedidoPendenteRecebimento.tentarCarregar(
                sessaoPdv::carregarPedido
        );
    }

    /**
     * Atualiza a data e a hora da operação a cada segundo.
     */
    private void relogio(){
        // The zero-time frame updates at once and the one-second frame sets the cycle length, so
        // with INDEFINITE the date and time refresh every second until encerrarSessaoPdv stops the
        // timeline. The formatters are used only on the FX thread.
        SimpleDateFormat formatData = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat formatHora = new SimpleDateFormat("HH:mm:ss");

        relogioTimeline = new Timeline(
                new KeyFrame(Duration.ZERO, e -> {
                    Date agora = new Date();
                    dataOperacao.setText(formatData.format(agora));
                    horaOperacao.setText(formatHora.format(agora));
                }), new KeyFrame(Duration.seconds(1))
                );
        relogioTimeline.setCycleCount(Animation.INDEFINITE);
        relogioTimeline.play();
    }

    private void jButton19A(){
        // The clickable area handlers translate into session actions; executar drops them when the
        // session is missing or inactive.
        executar(PdvAcao.INFORMAR_CLIENTE);
    }
    
    private void jButton37A(){
        executar(PdvAcao.INFORMAR_VENDEDOR);
    }

    private void jButton44A(){
        executar(PdvAcao.INFORMAR_VEICULO_OU_EQUIPAMENTO);
    }
    
    private void jButton34(){
        executar(PdvAcao.APLICAR_DESCONTO_ITEM);
    }
 
    private void jButton15A(){
        executar(PdvAcao.ADICIONAR_OBSERVACAO_ITEM);
    }
 
    private void jButton41A(){
        executar(PdvAcao.ADICIONAR_OBSERVACAO_CUPOM);
    }
    
    private void jButton36A(){
        executar(PdvAcao.APLICAR_DESCONTO_RATEIO);           
    }

    private void jButton38A(){
        executar(PdvAcao.CONSULTAR_PEDIDOS_FATURADOS);
    }

    private void marcarPedidoParaEntrega() {
        executar(acaoParaMarcarPedidoParaEntrega());
    }

    /**
     * Static so the chosen action can be read without a controller.
     */
    static PdvAcao acaoParaMarcarPedidoParaEntrega() {
        return PdvAcao.MARCAR_PEDIDO_PARA_ENTREGA;
    }

    private void abrirDevolucaoProduto() {
        executar(acaoParaAbrirDevolucaoProduto());
    }

    static PdvAcao acaoParaAbrirDevolucaoProduto() {
        return PdvAcao.ABRIR_DEVOLUCAO_PRODUTO;
    }

    /**
     * Esconde e desabilita o botão quando o usuário não possui permissão.
     */
    static void configurarVisibilidadeDevolucao(
            final Button botaoDevolucao,
            final boolean permitido
    ) {
        // Visible, managed and disabled all follow the permission, so a hidden button leaves no
        // gap and cannot fire.
        if (botaoDevolucao == null) return;

        botaoDevolucao.setVisible(permitido);
        botaoDevolucao.setManaged(permitido);
        botaoDevolucao.setDisable(!permitido);
    }
    
    private void jButton5A(){
        executar(PdvAcao.NOVO_REGISTRO);
    }

    private void jButton27A(){
        executar(PdvAcao.PESQUISAR_PEDIDO_ABERTO);
    }
    
    // Abre o painel de consulta, ocultando o de produto
    private void painelConsultar(){

    // Valores padrão, substituídos quando o usuário digitar
           txConsultaProduto.setText("PESQUISE O PRODUTO");
           txConsultarPreco.setText("0,00");
           // The price-query panel opens with placeholder values and the wholesale price and
           // quantity controls hidden; the product panel becomes unmanaged so the query panel
           // takes its space.
           lblConsultaPrecoA.setVisible(false);
           jLabeConsultaQ.setVisible(false);
           txConsultarPrecoAtacado.setVisible(false);
           txConsultarQuantidade.setVisible(false);

           painelConsulta.setVisible(true);
           painelConsulta.setManaged(true);

           painelC.setVisible(false); 
           painelC.setManaged(false); 
            
    //foco no produto
    txConsultaProduto.requestFocus();

    }
    
    // Oculta a consulta e retorna ao painel do PDV
    private void menu(){
            // The reverse swap: the query panel leaves the layout, the product panel returns, and
            // focus goes back to the code field.
            painelConsulta.setVisible(false);
            painelConsulta.setManaged(false);
            painelC.setVisible(true);
            painelC.setManaged(true);

          //foco no produto
          txCodProduto.requestFocus();
        
    }
    
 
    private void jButton35A(){
        executar(PdvAcao.RECEBER_POS_PAGO);
    }
    
 
    private void jButton12A(){
         executar(PdvAcao.EXCLUIR_ULTIMO_ITEM);
    }
    

    private void jButton21A(){
      
      executar(PdvAcao.PAGAR_DINHEIRO);

    }
   
    private void jButton24A(){
        executar(PdvAcao.PAGAR_POS_PAGO);
    }

    private void jButton22A(){
       executar(PdvAcao.PAGAR_CARTAO);
    }
    
    
    private void bCreditoLojaA(){
        executar(PdvAcao.PAGAR_CREDITO_LOJA);
     
    }
    
    
    private void jButton28A(){
        executar(PdvAcao.ABRIR_PEDIDO);

    }

    private void jButton33A(){
        executar(PdvAcao.PESQUISAR_PEDIDO_SAT);
    
    }

    private void jButton40A(){
        executar(PdvAcao.ABRIR_CAIXA);
    }
    
    private void jButton31A(){
        executar(PdvAcao.SANGRIA);        
    
    }
   
    private void jButton29A(){
        executar(PdvAcao.FECHAR_CAIXA);
    }
    // Exclui item
    private void jButton13A(){
        executar(PdvAcao.EXCLUIR_ITEM);

    }
    
  
    private void jButton14A(){
        executar(PdvAcao.EXCLUIR_PEDIDO);
    }
    
 
    private void jButton25A(){
        // Bloqueia a finalização sem permissão de venda.
        if (!Permissao.isPermVender()) {
            Alerta.mostrarAlerta(stage, "Restricao", "Acesso bloqueado pelo administrador!");
            return;
        }

        executar(PdvAcao.FINALIZAR_FATURAMENTO);

    }
    
    private void jButton23A() {
        executar(PdvAcao.PAGAR_BANCO);
    }
    

    private void jToggleButton3A(){
        // Runs from the toggle's action, so isSelected already holds the new state passed to the
        // session.
        if (sessaoPdv != null) {
            sessaoPdv.definirBalancaAtiva(jToggleButton3.isSelected());
        }
    }

    private void jButton32A(){
        executar(PdvAcao.PESAR_PRODUTO);
    }
    

    private void jButton39A(){
        executar(PdvAcao.ABRIR_GAVETA);
    }
    
    private void jButton43A(){
        executar(PdvAcao.ABRIR_ADMINISTRATIVO_TEF);
    }

    private void jButton30A(){
        executar(PdvAcao.EMITIR_NOTA_FISCAL);
    }

    /**
     * Every action button goes through here; actions are ignored when the session is missing or
     * inactive.
     */
    private void executar(final PdvAcao acao) {
        if (sessaoPdv != null && sessaoPdv.isAtiva()) {
            sessaoPdv.executar(acao);
        }
    }
}
