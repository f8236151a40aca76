/*
 * Base controller for a point-of-sale screen. Subclasses supply the nodes, and this class wires
 * them to a PdvSessao. prepararLayout sets up the input handlers, design scaling, shortcut panel,
 * price lookup and logo once. setStage then defers window initialization to the FX thread until
 * the stage has a scene; that step creates the bindings, starts the clock and opens the session.
 * User actions from shortcuts, clickable areas and the item table go through executarAcao, which
 * routes by session state and modoConsultaPreco. A queued order id waits in
 * pedidoPendenteRecebimento until a session can load it, and visual mode skips the session and
 * fills the table with sample items.
 */
package pdv.controller;

import ajuste.balanca.legacy.ACBrBalanca;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import core.carrinho.model.ListProd;
import core.model.AppContext;
import core.model.SegmentoRegra;
import core.model.SessaoAplicacao;
import core.model.TipoRamoAtividade;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.AccessibleRole;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.transform.Scale;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import javax.swing.ImageIcon;

import pdv.PdvAcao;
import pdv.PdvAtalhos;
import pdv.PdvLegacyContext;
import pdv.PdvNotificacaoTef;
import pdv.PdvPedidoPendente;
import pdv.PdvSessao;
import pdv.PdvTelaAcoes;
import pdv.PdvTelaBindings;

public abstract class AbstractLayoutPdvController implements PdvPrincipalController {

	/**
	 * Reference canvas size; calcularEscalaDesign fits this 1920x1080 area inside the root pane.
	 */
	static final double LARGURA_DESIGN = 1920;
	static final double ALTURA_DESIGN = 1080;

	/**
	 * Holds an order id queued by carregarPedidoParaRecebimento or by the session's open-order
	 * callback until the session can load it.
	 */
	private final PdvPedidoPendente pedidoPendenteRecebimento = new PdvPedidoPendente();
	/**
	 * Created with the controller and handed to criarBindings; definirDataHora writes to these
	 * labels only while bindings is still null.
	 */
	private final ControlesTecnicos controlesTecnicos = new ControlesTecnicos();
	/**
	 * Passed to PdvSessao.iniciar; switching views here toggles modoConsultaPreco, which the
	 * code-field filters, instalarAtalhos and executarAcao all read.
	 */
	private final PdvTelaAcoes acoesTela = new PdvTelaAcoes() {

		@Override
		public void exibirVenda() {
			// Captured before the reset so the code field is cleared only when leaving price
			// lookup, and a code typed during a sale is kept.
			boolean voltandoDaConsulta = modoConsultaPreco;
			modoConsultaPreco = false;
			painelAtalhos().ocultar();
			consultaPreco().ocultar();
			if (voltandoDaConsulta) {
				campoCodigoProduto().clear();
			}
			campoCodigoProduto().setPromptText(promptCodigoPadrao());
		}

		@Override
		public void exibirConsultaPreco() {
			modoConsultaPreco = true;
			painelAtalhos().ocultar();
			campoCodigoProduto().clear();
			consultaPreco().exibir();
		}

		@Override
		public void solicitarFechamento() {
			solicitarFechamentoPdv();
		}
	};

	private Stage stage;
	private PdvSessao sessaoPdv;
	private PdvTelaBindings bindings;
	private Timeline relogioTimeline;
	private Scale escalaDesign;
	/**
	 * True while the price lookup view is shown; code-field key filters then bypass the session,
	 * and shortcuts skip the shortcut panel.
	 */
	private boolean modoConsultaPreco;
	private boolean modoVisual;
	/**
	 * Lets close requests arriving while solicitarFechamentoPdv runs pass through instead of being
	 * consumed again.
	 */
	private boolean fechamentoEmAndamento;
	/**
	 * If initialization throws, this stays false, so a later agendarInicializacao call can retry.
	 */
	private boolean inicializacaoConcluida;
	/**
	 * Blocks re-entry while inicializarJanelaSeNecessario runs; agendada keeps repeated calls from
	 * stacking runLater tasks.
	 */
	private boolean inicializacaoEmAndamento;
	private boolean inicializacaoAgendada;
	/**
	 * Keeps setStage from adding a second scene listener when it is called again before the scene
	 * exists.
	 */
	private boolean aguardandoScene;
	private boolean cicloJanelaConfigurado;
	private boolean atalhosInstalados;
	private boolean tabelaConfigurada;
	private boolean layoutPreparado;

	/**
	 * Subclasses must call this once their nodes exist; each requireNonNull throws
	 * NullPointerException naming the missing node. aposPrepararLayout runs last, so subclass
	 * hooks see configured inputs.
	 */
	protected final void prepararLayout() {
		if (layoutPreparado) {
			return;
		}
		// Set before the checks, so if one throws, later calls return without retrying.
		layoutPreparado = true;

		Objects.requireNonNull(raizLayout(), "raiz do layout");
		Objects.requireNonNull(campoCodigoProduto(), "campo codigo produto");
		Objects.requireNonNull(campoQuantidade(), "campo quantidade");
		Objects.requireNonNull(tabelaItens(), "tabela de itens");
		Objects.requireNonNull(painelAtalhos(), "painel de atalhos");
		Objects.requireNonNull(consultaPreco(), "consulta de preco");
		configurarEscalaDesign();
		configurarEntradasPrincipais();
		configurarPainelAtalhos();
		configurarConsultaPreco();
		carregarLogoEmpresa();
		aposPrepararLayout();
	}

	/**
	 * Works before or after window initialization; if set first, inicializarJanelaSeNecessario
	 * creates no session. Repeat calls neither reconfigure nor refill the table.
	 */
	public final void ativarModoVisual() {
		modoVisual = true;
		prepararTabelaSeNecessario();
		preencherDadosDemonstrativos();
	}

	@Override
	public final void setStage(Stage stage) {
		this.stage = stage;
		if (stage == null) {
			return;
		}
		if (stage.getScene() != null) {
			agendarInicializacao();
			return;
		}
		if (aguardandoScene) {
			return;
		}
		aguardandoScene = true;
		stage.sceneProperty().addListener((obs, anterior, atual) -> {
			if (atual != null) {
				aguardandoScene = false;
				agendarInicializacao();
			}
		});
	}

	@Override
	public final void carregarPedidoParaRecebimento(Integer idPedido) {
		if (idPedido == null) {
			return;
		}
		pedidoPendenteRecebimento.agendar(idPedido);
		if (sessaoPdv != null && sessaoPdv.isAtiva()) {
			tentarCarregarPedidoPendenteSemInterromper();
		}
	}

	protected abstract Pane raizLayout();

	/**
	 * Optional group scaled to the design size; returning null turns scaling off.
	 */
	protected Group grupoEscalavel() {
		return null;
	}

	protected abstract TextField campoCodigoProduto();

	protected abstract TextField campoQuantidade();

	protected abstract TableView<ListProd> tabelaItens();

	protected abstract Label campoVeiculoEquipamento();

	protected abstract PdvPainelAtalhosController painelAtalhos();

	protected abstract PdvConsultaPrecoController consultaPreco();

	protected abstract PdvTelaBindings criarBindings(ControlesTecnicos controles);

	protected javafx.scene.control.ButtonBase botaoAtalhos() {
		return null;
	}

	protected ImageView imagemLogo() {
		return null;
	}

	/**
	 * Passed to PdvTabelaItens as a method reference, so an override's current value is read there
	 * on each call.
	 */
	protected double escalaComponenteItem() {
		return 1;
	}

	protected String promptCodigoPadrao() {
		return "CODIGO OU DESCRICAO DO PRODUTO";
	}

	protected void aposPrepararLayout() {
		
	}

	protected void aplicarRecursosDoSegmento(TipoRamoAtividade tipoRamoAtividade, boolean mostrarVeiculoEquipamento) {
		
	}

	/**
	 * Makes any node behave like a button for mouse clicks and Enter/Space; the key is consumed so
	 * it does not also reach other handlers. Null arguments make it a no-op.
	 */
	protected final void configurarAreaAcionavel(Node area, PdvAcao acao) {
		if (area == null || acao == null) {
			return;
		}
		area.setCursor(Cursor.HAND);
		area.setFocusTraversable(true);
		area.setAccessibleRole(AccessibleRole.BUTTON);
		area.setOnMouseClicked(evento -> executarAcao(acao));
		area.addEventHandler(KeyEvent.KEY_PRESSED, evento -> {
			if (evento.getCode() == KeyCode.ENTER || evento.getCode() == KeyCode.SPACE) {
				evento.consume();
				executarAcao(acao);
			}
		});
	}

	protected void aposSessaoReiniciada() {
		
	}

	/**
	 * Null or blank values show as "0,00"; nothing happens before bindings exist or when a label
	 * is absent.
	 */
	protected void atualizarCreditoLimite(String credito, String limite) {
		PdvTelaBindings.Identificacao identificacao = bindings == null ? null : bindings.identificacao();
		if (identificacao == null) {
			return;
		}
		if (identificacao.credito() != null) {
			identificacao.credito().setText(textoOuZero(credito));
		}
		if (identificacao.limite() != null) {
			identificacao.limite().setText(textoOuZero(limite));
		}
	}

	protected final ControlesTecnicos controlesTecnicos() {
		return controlesTecnicos;
	}

	protected final PdvSessao sessaoPdv() {
		return sessaoPdv;
	}

	/**
	 * Fit-inside scale using the smaller ratio. Example: 1280x1024 gives min(0.667, 0.948) =
	 * 0.667. Zero, negative, NaN or infinite sizes return 1.
	 */
	static double calcularEscalaDesign(double largura, double altura) {
		if (!Double.isFinite(largura) || !Double.isFinite(altura) || largura <= 0 || altura <= 0) {
			return 1;
		}
		return Math.min(largura / LARGURA_DESIGN, altura / ALTURA_DESIGN);
	}

	/**
	 * Deferred with runLater so it runs after the current event; the flag is set first so several
	 * calls in one pulse schedule a single run.
	 */
	private void agendarInicializacao() {
		if (inicializacaoConcluida || inicializacaoEmAndamento || inicializacaoAgendada) {
			return;
		}
		inicializacaoAgendada = true;
		Platform.runLater(() -> {
			inicializacaoAgendada = false;
			inicializarJanelaSeNecessario();
		});
	}

	/**
	 * Without a given stage, the code field's window is adopted; if it is not yet a Stage, this
	 * returns and waits for a later call.
	 */
	private void inicializarJanelaSeNecessario() {
		if (inicializacaoConcluida || inicializacaoEmAndamento) {
			return;
		}

		if (stage == null) {
			Scene scene = campoCodigoProduto().getScene();
			if (scene == null || !(scene.getWindow() instanceof Stage janela)) {
				return;
			}
			stage = janela;
		}

		// Order matters: shortcuts need the scene, bindings must exist before the session, and the
		// table is configured before reiniciar fills it.
		inicializacaoEmAndamento = true;
		try {
			aplicarEscalaDesign();
			instalarAtalhos();
			configurarCicloJanela();
			bindings = criarBindings(controlesTecnicos);
			iniciarRelogio();

			// Visual mode stops here, marked complete without any session.
			if (modoVisual) {
				prepararTabelaSeNecessario();
				preencherDadosDemonstrativos();
				inicializacaoConcluida = true;
				return;
			}

			// Callbacks are registered before reiniciar so credit, limit and open-order updates
			// during the restart reach this controller.
			sessaoPdv = PdvSessao.iniciar(stage, bindings, acoesTela);
			sessaoPdv.definirAtualizadorCreditoLimite(this::atualizarCreditoLimite);
			sessaoPdv.definirCarregadorPedidoAberto(this::receberPedidoSolicitadoComPdvAberto);
			prepararTabelaSeNecessario();
			sessaoPdv.reiniciar();
			bindings.identificacao().funcionario().setText(SessaoAplicacao.nomeFuncionario);
			aposSessaoReiniciada();
			// Any order queued before the window opened is loaded only after the restart, so the
			// restart does not wipe it.
			tentarCarregarPedidoPendenteSemInterromper();
			campoCodigoProduto().requestFocus();
			verificarNotificacaoTef();
			inicializacaoConcluida = true;
		} catch (Exception ex) {
			encerrarSessaoPdv();
			System.err.println("Erro ao inicializar PDV: " + ex.getMessage());
			ex.printStackTrace();
			Alerta.mostrarAlerta(stage, "Frente Caixa", "Nao foi possivel inicializar o PDV: " + ex.getMessage());
			if (stage != null) {
				stage.close();
			}
		} finally {
			inicializacaoEmAndamento = false;
		}
	}

	private void configurarEscalaDesign() {
		Group grupo = grupoEscalavel();
		if (grupo == null) {
			return;
		}
		// Pivot at the origin so scaling grows from the top-left corner; aplicarEscalaDesign then
		// centres the group with relocate.
		escalaDesign = new Scale(1, 1, 0, 0);
		grupo.getTransforms().setAll(escalaDesign);
		// Re-fit on every resize; the runLater call applies the first fit after the current layout
		// pass.
		raizLayout().widthProperty().addListener((obs, anterior, atual) -> aplicarEscalaDesign());
		raizLayout().heightProperty().addListener((obs, anterior, atual) -> aplicarEscalaDesign());
		Platform.runLater(this::aplicarEscalaDesign);
	}

	private void aplicarEscalaDesign() {
		Group grupo = grupoEscalavel();
		if (escalaDesign == null || grupo == null) {
			return;
		}
		// Before the first layout the size is 0, so the preferred size is used instead.
		double largura = raizLayout().getWidth() > 0 ? raizLayout().getWidth() : raizLayout().getPrefWidth();
		double altura = raizLayout().getHeight() > 0 ? raizLayout().getHeight() : raizLayout().getPrefHeight();
		double escala = calcularEscalaDesign(largura, altura);
		escalaDesign.setX(escala);
		escalaDesign.setY(escala);
		// Centring offsets. Example: a 1280x1024 root at scale 0.667 gives a 1280x720 canvas, so x
		// = 0 and y = (1024 - 720) / 2 = 152; Math.max keeps offsets from going negative.
		grupo.relocate(Math.max(0, (largura - LARGURA_DESIGN * escala) / 2),
				Math.max(0, (altura - ALTURA_DESIGN * escala) / 2));
	}

	private void configurarEntradasPrincipais() {
		// With the field read-only and a session active, a primary click is consumed and the
		// session turns editing on instead.
		campoCodigoProduto().addEventFilter(MouseEvent.MOUSE_PRESSED, evento -> {
			if (evento.getButton() == MouseButton.PRIMARY && !campoCodigoProduto().isEditable()
					&& sessaoPdv != null && sessaoPdv.isAtiva()) {
				evento.consume();
				sessaoPdv.ativarEdicaoPeloCampoPesquisa();
			}
		});
		campoCodigoProduto().setOnAction(evento -> {
			if (sessaoPdv == null) {
				return;
			}
			sessaoPdv.confirmarCodigoProduto();
		});
		// Event filters run before the field's own key handling; price lookup mode turns this
		// session routing off.
		campoCodigoProduto().addEventFilter(KeyEvent.KEY_PRESSED, evento -> {
			if (sessaoPdv != null && !modoConsultaPreco) {
				sessaoPdv.tratarTeclaCodigoProduto(evento);
			}
		});
		// Typing "*" hands control to quantity entry, and the event is consumed so the asterisk is
		// never inserted.
		campoCodigoProduto().addEventFilter(KeyEvent.KEY_TYPED, evento -> {
			if (sessaoPdv != null && !modoConsultaPreco && "*".equals(evento.getCharacter())) {
				sessaoPdv.informarQuantidadePeloCodigo();
				evento.consume();
			}
		});
		campoCodigoProduto().focusedProperty().addListener((obs, anterior, focado) -> {
			if (focado) {
				// Deferred so the selection is applied after the focus change has been processed.
				Platform.runLater(campoCodigoProduto()::selectAll);
			}
		});
		// Quantity confirmation reaches the session only if one exists.
		PdvCampoQuantidade.configurar(campoQuantidade(), campoCodigoProduto(), () -> {
			if (sessaoPdv != null) {
				sessaoPdv.confirmarQuantidade();
			}
		});
	}

	private void configurarPainelAtalhos() {
		// The panel gets executarAcao for its buttons and restaurarFocoPrincipal for returning
		// focus.
		painelAtalhos().configurar(this::executarAcao, this::restaurarFocoPrincipal);
		configurarRecursosSegmento();
		painelAtalhos().configurarDevolucaoProduto();
		javafx.scene.control.ButtonBase botao = botaoAtalhos();
		if (botao != null) {
			botao.setOnAction(evento -> painelAtalhos().alternar());
		}
	}

	private void configurarRecursosSegmento() {
		// Segment flags are read once from AppContext.tipoRamoAtividade during layout preparation.
		boolean usaEquipamento = SegmentoRegra.usaEquipamento(AppContext.tipoRamoAtividade);
		boolean mostrarVeiculoEquipamento = SegmentoRegra.usaVeiculoOuEquipamento(AppContext.tipoRamoAtividade);
		boolean mostrarBalanca = SegmentoRegra.usaBalancaProduto(AppContext.tipoRamoAtividade);

		// The label is hidden and unmanaged when the segment has no vehicle or equipment, so it
		// takes no layout space.
		Label identificacao = campoVeiculoEquipamento();
		if (identificacao != null) {
			identificacao.setText(SegmentoRegra.textoNaoInformadoVeiculoEquipamento(AppContext.tipoRamoAtividade));
			identificacao.setVisible(mostrarVeiculoEquipamento);
			identificacao.setManaged(mostrarVeiculoEquipamento);
		}
		aplicarRecursosDoSegmento(AppContext.tipoRamoAtividade, mostrarVeiculoEquipamento);
		painelAtalhos().configurarRecursosSegmento(
				mostrarVeiculoEquipamento,
				usaEquipamento ? "EQUIPAMENTO" : "VEÍCULO",
				mostrarBalanca,
				ACBrBalanca.IS_HABILITADA,
				ativa -> {
					// Scale toggles reach the session only while it is active.
					if (sessaoPdv != null && sessaoPdv.isAtiva()) {
						sessaoPdv.definirBalancaAtiva(ativa);
					}
				});
	}

	private void configurarConsultaPreco() {
		// Search text goes to the session only while it is active; closing the lookup calls
		// voltarDaConsulta.
		consultaPreco().configurar(texto -> {
			if (sessaoPdv != null && sessaoPdv.isAtiva()) {
				sessaoPdv.consultarProduto(texto);
			}
		}, this::voltarDaConsulta);
	}

	private void instalarAtalhos() {
		// Needs the stage's scene and installs once; repeated initialization attempts skip it.
		if (atalhosInstalados || stage == null || stage.getScene() == null) {
			return;
		}
		atalhosInstalados = true;
		PdvAtalhos.instalar(stage.getScene(), acao -> {
			// In price lookup mode the shortcut panel is bypassed entirely.
			if (modoConsultaPreco) {
				executarAcao(acao);
				return;
			}
			// Otherwise the panel handles the shortcut first; only those it does not handle fall
			// through to executarAcao.
			if (!painelAtalhos().tratarAtalho(acao)) {
				executarAcao(acao);
			}
		});
	}

	/**
	 * Routing: no active session goes to the visual fallback; sale mode goes straight to the
	 * session. In lookup mode, CONSULTAR_PRECO refocuses the lookup field, and any other action
	 * first runs FOCAR_CODIGO_PRODUTO. ABRIR_MENU then opens the panel; FOCAR_CODIGO_PRODUTO and
	 * EXIBIR_CUPOM add nothing; the rest are executed.
	 */
	private void executarAcao(PdvAcao acao) {
		if (sessaoPdv == null || !sessaoPdv.isAtiva()) {
			executarAcaoVisualSemSessao(acao);
			return;
		}
		if (!modoConsultaPreco) {
			sessaoPdv.executar(acao);
			return;
		}

		if (acao == PdvAcao.CONSULTAR_PRECO) {
			consultaPreco().focarCampo();
			return;
		}

		sessaoPdv.executar(PdvAcao.FOCAR_CODIGO_PRODUTO);
		if (acao != PdvAcao.FOCAR_CODIGO_PRODUTO && acao != PdvAcao.EXIBIR_CUPOM) {
			if (acao == PdvAcao.ABRIR_MENU) {
				painelAtalhos().exibir();
			} else {
				sessaoPdv.executar(acao);
			}
		}
	}

	/**
	 * Without a session, only lookup mode reacts: it returns to the sale view through acoesTela
	 * and opens the panel or restores focus.
	 */
	private void executarAcaoVisualSemSessao(PdvAcao acao) {
		if (!modoConsultaPreco) {
			return;
		}
		if (acao == PdvAcao.CONSULTAR_PRECO) {
			consultaPreco().focarCampo();
			return;
		}
		acoesTela.exibirVenda();
		if (acao == PdvAcao.ABRIR_MENU) {
			painelAtalhos().exibir();
		} else {
			restaurarFocoPrincipal();
		}
	}

	/**
	 * With an active session, leaving the lookup goes through the session; otherwise the view is
	 * switched locally.
	 */
	private void voltarDaConsulta() {
		if (sessaoPdv != null && sessaoPdv.isAtiva()) {
			sessaoPdv.executar(PdvAcao.FOCAR_CODIGO_PRODUTO);
		} else {
			acoesTela.exibirVenda();
			restaurarFocoPrincipal();
		}
	}

	/**
	 * Shared by the visual and session paths so the table is configured only once.
	 */
	private void prepararTabelaSeNecessario() {
		if (tabelaConfigurada) {
			return;
		}
		tabelaConfigurada = true;
		PdvTabelaItens.configurar(tabelaItens(), this::escalaComponenteItem, this::executarAcao);
	}

	/**
	 * Close requests are consumed so the session can decide through verificarFechamento; hiding
	 * the window always ends the session and unregisters it from JanelaAuxiliar.
	 */
	private void configurarCicloJanela() {
		if (cicloJanelaConfigurado || stage == null) {
			return;
		}
		cicloJanelaConfigurado = true;
		stage.setOnCloseRequest(evento -> {
			if (fechamentoEmAndamento) {
				return;
			}
			evento.consume();
			solicitarFechamentoPdv();
		});
		stage.addEventHandler(WindowEvent.WINDOW_HIDDEN, evento -> {
			encerrarSessaoPdv();
			JanelaAuxiliar.removerRegistro(stage);
		});
	}

	/**
	 * Reset in finally so an exception from verificarFechamento does not block later close
	 * attempts.
	 */
	private void solicitarFechamentoPdv() {
		if (fechamentoEmAndamento) {
			return;
		}
		fechamentoEmAndamento = true;
		try {
			if (sessaoPdv != null && sessaoPdv.isAtiva()) {
				sessaoPdv.verificarFechamento();
			} else if (stage != null) {
				stage.close();
			}
		} finally {
			fechamentoEmAndamento = false;
		}
	}

	/**
	 * Both references are nulled, so repeated calls, such as from the failure path and
	 * WINDOW_HIDDEN, do nothing further.
	 */
	private void encerrarSessaoPdv() {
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
	 * Called by the session while already open; failures from tentarCarregar propagate back to the
	 * session.
	 */
	private void receberPedidoSolicitadoComPdvAberto(int idPedido) throws Exception {
		pedidoPendenteRecebimento.agendar(idPedido);
		if (sessaoPdv != null && pedidoPendenteRecebimento.existe()) {
			pedidoPendenteRecebimento.tentarCarregar(sessaoPdv::carregarPedido);
		}
	}

	/**
	 * Unlike receberPedidoSolicitadoComPdvAberto, failures here are shown as an alert instead of
	 * thrown.
	 */
	private void tentarCarregarPedidoPendenteSemInterromper() {
		if (sessaoPdv != null && sessaoPdv.isAtiva()) {
			pedidoPendenteRecebimento.tentarCarregarSemInterromper(sessaoPdv::carregarPedido,
					falha -> Alerta.mostrarAlerta(stage, falha.getMessage()));
		}
	}

	/**
	 * The ZERO keyframe writes the time at the start of each cycle, and the one-second keyframe
	 * sets the cycle length, so the text refreshes every second.
	 */
	private void iniciarRelogio() {
		if (relogioTimeline != null) {
			return;
		}
		SimpleDateFormat formatoData = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat formatoHora = new SimpleDateFormat("HH:mm:ss");
		relogioTimeline = new Timeline(
				new KeyFrame(Duration.ZERO, evento -> {
					Date agora = new Date();
					definirDataHora(formatoData.format(agora), formatoHora.format(agora));
				}),
				new KeyFrame(Duration.seconds(1)));
		relogioTimeline.setCycleCount(Animation.INDEFINITE);
		relogioTimeline.play();
	}

	/**
	 * Before bindings exist, the time goes to the placeholder labels in controlesTecnicos.
	 */
	private void definirDataHora(String data, String hora) {
		if (bindings != null) {
			bindings.identificacao().data().setText(data);
			bindings.identificacao().hora().setText(hora);
		} else {
			controlesTecnicos.data.setText(data);
			controlesTecnicos.hora.setText(hora);
		}
	}

	/**
	 * In lookup mode with the panel open, focus goes to the lookup field; otherwise focus returns
	 * to the code field after pending events.
	 */
	private void restaurarFocoPrincipal() {
		if (modoConsultaPreco && consultaPreco().isAberta()) {
			consultaPreco().focarCampo();
			return;
		}
		Platform.runLater(campoCodigoProduto()::requestFocus);
	}

	private void verificarNotificacaoTef() {
		PdvNotificacaoTef.verificar(stage);
	}

	/**
	 * Uses the image from PdvLegacyContext, then the bundled resource; if neither exists, the view
	 * gets a null image.
	 */
	private void carregarLogoEmpresa() {
		ImageView destino = imagemLogo();
		if (destino == null) {
			return;
		}
		Image imagem = converterImagem(PdvLegacyContext.imagemPrincipal);
		if (imagem == null) {
			URL recurso = getClass().getResource("/imagens/alra sistema.png");
			imagem = recurso == null ? null : new Image(recurso.toExternalForm());
		}
		destino.setImage(imagem);
		destino.setPreserveRatio(true);
		destino.setSmooth(true);
	}

	/**
	 * A BufferedImage converts directly; otherwise the icon is painted onto an ARGB buffer of at
	 * least 1x1, since BufferedImage rejects zero or negative sizes.
	 */
	private static Image converterImagem(ImageIcon icon) {
		if (icon == null) {
			return null;
		}
		if (icon.getImage() instanceof BufferedImage buffered) {
			return SwingFXUtils.toFXImage(buffered, null);
		}
		int largura = Math.max(1, icon.getIconWidth());
		int altura = Math.max(1, icon.getIconHeight());
		BufferedImage imagemAwt = new BufferedImage(largura, altura, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = imagemAwt.createGraphics();
		icon.paintIcon(null, graphics, 0, 0);
		graphics.dispose();
		return SwingFXUtils.toFXImage(imagemAwt, null);
	}

	/**
	 * Fills only an empty table in visual mode, so repeated calls never duplicate rows. Example:
	 * the first item gets code "1401", price 49.99 and an observation; items 2 and 3 cost 150.00
	 * and 180.00; the rest 49.99.
	 */
	private void preencherDadosDemonstrativos() {
		if (!modoVisual || tabelaItens().getItems() == null || !tabelaItens().getItems().isEmpty()) {
			return;
		}
		List<String> nomes = itensDemonstrativos();
		int indice = 1;
		for (String nome : nomes) {
			ListProd item = new ListProd();
			item.setCodBarras("7899095436947");
			item.setCodProduto(String.valueOf(1400 + indice));
			item.setProduto(nome);
			item.setCaracteristica("");
			item.setQuantidade(BigDecimal.ONE);
			item.setPrecoUni(new BigDecimal(indice == 2 ? "150.00" : indice == 3 ? "180.00" : "49.99"));
			item.setObservacao(indice == 1 ? "observacao do item fica escrita aqui" : "");
			tabelaItens().getItems().add(item);
			indice++;
		}
	}

	/**
	 * Overridable sample names; each becomes one row in preencherDadosDemonstrativos.
	 */
	protected List<String> itensDemonstrativos() {
		return List.of(
				"Coca Cola Lata 350 ML",
				"Balas Fini Tubinho de Morango Doce 80g",
				"Acem Bovino Kg",
				"COCA COLA LATA 350 ML",
				"COCA COLA LATA 350 ML",
				"COCA COLA LATA 350 ML",
				"COCA COLA LATA 350 ML");
	}

	private static String textoOuZero(String texto) {
		return texto == null || texto.isBlank() ? "0,00" : texto;
	}

	/**
	 * Placeholder controls given to criarBindings; the fields are package-private, so only code in
	 * this package can read them.
	 */
	protected static final class ControlesTecnicos {

		final Label veiculo = new Label();
		final Label cliente = new Label();
		final Label cpfCnpj = new Label();
		final Label credito = new Label();
		final Label limite = new Label();
		final Label pedido = new Label();
		final Label vendedor = new Label();
		final Label caixa = new Label();
		final Label funcionario = new Label();
		final Label data = new Label();
		final Label hora = new Label();
		final TextField produto = new TextField();
		final Label valorUnitario = new Label();
		final Label quantidadeAtual = new Label();
		final Label subtotal = new Label();
		final ImageView imagemProduto = new ImageView();
		final Label dinheiro = new Label();
		final Label cartao = new Label();
		final Label banco = new Label();
		final Label pospago = new Label();
		final Label faltaReceber = new Label();
		final Label troco = new Label();
		final Label percentualAcrescimo = new Label();
		final Label valorAcrescimo = new Label();
		final Label percentualDesconto = new Label();
		final Label valorDesconto = new Label();
		final Label valorDinamico = new Label();
		final Label valorTotal = new Label();
		final Label informacaoDinamica = new Label();
		final Label tituloValorTotal = new Label();
	}

}
