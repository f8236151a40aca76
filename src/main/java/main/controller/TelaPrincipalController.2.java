package main.controller;

import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;

import core.carrinho.model.CarrinhoStore;
import java.io.IOException;
import java.util.Locale;
import java.util.logging.Logger;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;
import pdv.painel.controller.PainelLadoProdutoController;
import pdv.painel.controller.PainelLadoVendaProdutoController;

public class TelaPrincipalController {
	
	private static final Logger LOGGER = Logger.getLogger(TelaPrincipalController.class.getName());
	
	@FXML private AnchorPane PainelGeralLadoESQUERDO; // Painel central da tela
	@FXML private AnchorPane painelGERALlAdoDIREITO; // Painel direito
	@FXML private HBox painelPrincipalConteudo;
	@FXML private VBox menuLateralAcoes; // Barra lateral esquerda com botões
	
	private Stage stage; // Guarda a janela principal carregada por esta tela.
	private final CarrinhoStore carrinho = new CarrinhoStore();
	private PainelLadoProdutoController painelProdutoController;
	private PainelLadoVendaProdutoController painelVendaProdutoController;
	private PauseTransition reaplicacaoDepoisDoRedimensionamento;
	private Rectangle2D ultimaAreaUtilJanelaPrincipal;

	private void registrarDiagnosticoLarguraBotoes(String evento) {
		Button alterar = localizarBotaoPainelPrincipal("#bAlterarProduto");
		if (alterar == null) {
			LOGGER.info(() -> "[TELA-PRINCIPAL-LARGURA-BOTOES] evento=" + evento + " alterarProduto=ausente");
			return;
		}

		Node painelCarregado = PainelGeralLadoESQUERDO != null
				&& !PainelGeralLadoESQUERDO.getChildren().isEmpty()
				? PainelGeralLadoESQUERDO.getChildren().get(0)
				: null;

		double fonte = alterar.getFont() == null ? 0d : alterar.getFont().getSize();
		boolean possuiClasse = alterar.getStyleClass().contains("alra-largura-botao-acessivel");
		boolean motorNaHierarquia = possuiMotorResponsivoNaHierarquia(alterar);
		double larguraEsperada = AlraResponsivo.larguraBotaoAcessivel(fonte);
		boolean larguraAplicada = larguraAplicada(alterar, larguraEsperada);

		// Locale.ROOT keeps a decimal point in the numbers. The supplier formats only when INFO is
		// logged.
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
	 * All three widths must match within 0.01 for the width to count as applied.
	 */
	private static boolean larguraAplicada(Button botao, double esperada) {
		return botao != null
				&& Math.abs(botao.getMinWidth() - esperada) < 0.01d
				&& Math.abs(botao.getPrefWidth() - esperada) < 0.01d
				&& Math.abs(botao.getMaxWidth() - esperada) < 0.01d;
	}

	private Button localizarBotaoPainelPrincipal(String seletorCss) {
		if (PainelGeralLadoESQUERDO == null) {
			return null;
		}
		Node node = PainelGeralLadoESQUERDO.lookup(seletorCss);
		// The first match of the selector is used; a match that is not a Button counts as absent.
		return node instanceof Button botao ? botao : null;
	}

	private static boolean possuiMotorResponsivoNaHierarquia(Node node) {
		for (Node atual = node; atual != null; atual = atual.getParent()) {
			if (AlraResponsivo.estaInstalado(atual)) {
				return true;
			}
		}
		return false;
	}

	private static String medidasBotao(Button botao) {
		if (botao == null) {
			return "ausente";
		}
		return String.format(Locale.ROOT, "[min=%.1f,pref=%.1f,max=%.1f,real=%.1f]",
				Double.valueOf(botao.getMinWidth()), Double.valueOf(botao.getPrefWidth()),
				Double.valueOf(botao.getMaxWidth()), Double.valueOf(botao.getWidth()));
	}

	private void configurarEscalaVisualTelaPrincipal() {
		if (painelPrincipalConteudo == null) {
			return;
		}

		// The scene size is used when present, since the panel's own size may not be laid out yet.
		double largura = painelPrincipalConteudo.getScene() != null
				? painelPrincipalConteudo.getScene().getWidth()
				: painelPrincipalConteudo.getWidth();
		double altura = painelPrincipalConteudo.getScene() != null
				? painelPrincipalConteudo.getScene().getHeight()
				: painelPrincipalConteudo.getHeight();

		AlraRem.definirEscalaForcada(painelPrincipalConteudo,
				escalaPorViewport(largura, altura));
	}

	private boolean configurarTamanhoMinimoJanela(Stage janela) {
		Screen tela = Screen.getScreensForRectangle(
				janela.getX(),
				janela.getY(),
				Math.max(1d, janela.getWidth()),
				Math.max(1d, janela.getHeight())).stream()
				.findFirst()
				.orElse(Screen.getPrimary());

		Rectangle2D areaUtil = tela.getVisualBounds();
		// On the first call the stored area is null, so the monitor always counts as changed.
		boolean monitorAlterado = !areaUtil.equals(ultimaAreaUtilJanelaPrincipal);
		ultimaAreaUtilJanelaPrincipal = areaUtil;

		janela.setMinWidth(limitarMinimoAoDisponivel(1024d, areaUtil.getWidth()));
		janela.setMinHeight(limitarMinimoAoDisponivel(720d, areaUtil.getHeight()));
		return monitorAlterado;
	}

	static double limitarMinimoAoDisponivel(double minimoNominal, double disponivel) {
		// A missing or non-positive area keeps the nominal minimum. Otherwise the minimum is
		// capped to the screen, so 1024 on an 800-wide area becomes 800.
		if (!Double.isFinite(disponivel) || disponivel <= 0d) {
			return minimoNominal;
		}
		return Math.min(minimoNominal, disponivel);
	}

	static double escalaPorViewport(double larguraDisponivel, double alturaDisponivel) {
		return AlraRem.escalaTelaPrincipal(larguraDisponivel, alturaDisponivel);
	}

	private void reaplicarEscalaPaineisPrincipais() {
		if (painelProdutoController != null) {
			painelProdutoController.reaplicarEscalaResponsiva();
		}
		if (painelVendaProdutoController != null) {
			painelVendaProdutoController.reaplicarEscalaResponsiva();
		}
		// Button widths are applied before the split, because the left minimum is read from those
		// widths.
		aplicarLargurasBotoesAcessiveisTelaPrincipal();
		ajustarDivisaoPainelPrincipal();
	}

	private void aplicarLargurasBotoesAcessiveisTelaPrincipal() {
		AlraResponsivo.aplicarLargurasBotoesAcessiveis(PainelGeralLadoESQUERDO);
	}

	private void ajustarDivisaoPainelPrincipal() {
		if (painelPrincipalConteudo == null || PainelGeralLadoESQUERDO == null || painelGERALlAdoDIREITO == null) {
			return;
		}

		double larguraConteudo = painelPrincipalConteudo.getWidth();
		// Before the first layout pass the width is still 0, so the split is skipped rather than
		// shrinking both panels to nothing.
		if (larguraConteudo <= 0d) {
			return;
		}

		double escala = AlraRem.escala(PainelGeralLadoESQUERDO);
		DivisaoPainelPrincipal divisao = calcularDivisaoPainelPrincipal(
				larguraConteudo,
				painelPrincipalConteudo.getSpacing(),
				escala,
				larguraMinimaPainelEsquerdoParaDuasAcoes());

		ajustarPainelPrincipal(PainelGeralLadoESQUERDO, divisao.larguraEsquerda());
		ajustarPainelPrincipal(painelGERALlAdoDIREITO, divisao.larguraDireita());
	}

	static DivisaoPainelPrincipal calcularDivisaoPainelPrincipal(
			double larguraConteudo,
			double espacamento,
			double escalaConteudo) {
		return calcularDivisaoPainelPrincipal(larguraConteudo, espacamento, escalaConteudo, 435d);
	}

	static DivisaoPainelPrincipal calcularDivisaoPainelPrincipal(
			double larguraConteudo,
			double espacamento,
			double escalaConteudo,
			double larguraMinimaEsquerdaAcoes) {
		// Spacing is subtracted once, and a negative spacing counts as zero; if nothing is left,
		// both panels get zero, which also keeps the later divisions from running on an empty
		// width.
		double larguraDisponivel = Math.max(0d, larguraConteudo - Math.max(0d, espacamento));
		if (larguraDisponivel == 0d) {
			return new DivisaoPainelPrincipal(0d, 0d);
		}

		double larguraMinimaDireita = AlraRem.rem(escalaConteudo, 790);
		// The left minimum never drops below the width needed for two footer actions, even when
		// the scaled value is smaller.
		double larguraMinimaEsquerda = Math.max(AlraRem.rem(escalaConteudo, 600), larguraMinimaEsquerdaAcoes);
		double somaMinimos = larguraMinimaEsquerda + larguraMinimaDireita;
		double larguraDireita;

		// If the width cannot hold both minimums, the width is shared in proportion to them. With
		// minimums of 600 and 790 and 1000 available, the left share is 1000 * 600 / 1390 ≈ 431.7.
		if (somaMinimos > 0d && larguraDisponivel <= somaMinimos) {
			double larguraEsquerdaProporcional = larguraDisponivel * larguraMinimaEsquerda / somaMinimos;
			// The left panel still gets the two-action width when it fits. In the example it rises
			// to 435, which leaves 565 for the right.
			double larguraEsquerda = Math.max(
					larguraEsquerdaProporcional,
					Math.min(larguraMinimaEsquerdaAcoes, larguraDisponivel));
			larguraDireita = larguraDisponivel - larguraEsquerda;
		} else {
			// Preserva o piso funcional da direita e, em caso de sobra, distribui a largura disponível entre os
			// painéis.
			larguraDireita = Math.max(larguraDisponivel / 2d, larguraMinimaDireita);
			// The right is capped so the left always keeps its minimum in this branch.
			larguraDireita = Math.min(larguraDireita, larguraDisponivel - larguraMinimaEsquerda);
		}

		// The clamp keeps both results between zero and the available width.
		larguraDireita = Math.max(0d, Math.min(larguraDireita, larguraDisponivel));
		return new DivisaoPainelPrincipal(larguraDisponivel - larguraDireita, larguraDireita);
	}

	private double larguraMinimaPainelEsquerdoParaDuasAcoes() {
		if (PainelGeralLadoESQUERDO == null) {
			return 435d;
		}

		Node rodapeNode = PainelGeralLadoESQUERDO.lookup("#rodapeProduto");
		if (!(rodapeNode instanceof FlowPane rodape)) {
			return 435d;
		}

		// Only managed buttons count. Each uses the larger of min and pref, and the widest wins.
		// If every value is negative or none exist, the result is at most 0 and the nominal 435 is
		// used.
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
		Node layoutNode = PainelGeralLadoESQUERDO.lookup("#layoutProdutoPrincipal");
		if (layoutNode instanceof VBox layout) {
			padding = layout.getPadding();
		}

		// For example, buttons of 200, a gap of 10 and padding of 12 on each side give 434, which
		// is raised to the 435 floor.
		double larguraDuasAcoes = larguraBotao * 2d + rodape.getHgap()
				+ padding.getLeft() + padding.getRight();
		return Math.max(435d, larguraDuasAcoes);
	}



	record DivisaoPainelPrincipal(double larguraEsquerda, double larguraDireita) {
	}

	private void ajustarPainelPrincipal(AnchorPane painel, double largura) {
		HBox.setHgrow(painel, Priority.ALWAYS);
		// A zero minimum lets the panel shrink below its content. The preferred width carries the
		// split, and Hgrow hands out any extra.
		painel.setMinWidth(0d);
		painel.setPrefWidth(largura);
		painel.setMaxWidth(Double.MAX_VALUE);
	}

	private void configurarEscalaRemTelaPrincipal() {
		Platform.runLater(() -> {
			aplicarEscalaRemTelaPrincipal();
			// The window is only reachable once the panel is in a scene; without one, no listeners
			// are registered.
			if (PainelGeralLadoESQUERDO == null || PainelGeralLadoESQUERDO.getScene() == null) {
				return;
			}
			Stage janela = (Stage) PainelGeralLadoESQUERDO.getScene().getWindow();
			if (janela != null) {
				janela.widthProperty().addListener((obs, oldVal, newVal) -> agendarLayoutAposRedimensionamento());
				janela.heightProperty().addListener((obs, oldVal, newVal) -> agendarLayoutAposRedimensionamento());
				// Moving the window only triggers a relayout when the usable area of its screen
				// has changed.
				janela.xProperty().addListener((obs, oldVal, newVal) -> atualizarLayoutDepoisDeTrocarMonitor(janela));
				janela.yProperty().addListener((obs, oldVal, newVal) -> atualizarLayoutDepoisDeTrocarMonitor(janela));
			}
		});
	}

	private void agendarLayoutAposRedimensionamento() {
		// The timer is created once. Each resize restarts the 180 ms wait, so the layout is
		// reapplied once after the resizing stops.
		if (reaplicacaoDepoisDoRedimensionamento == null) {
			reaplicacaoDepoisDoRedimensionamento = new PauseTransition(Duration.millis(180));
			reaplicacaoDepoisDoRedimensionamento.setOnFinished(event -> reaplicarLayoutTelaPrincipalDepoisDoPulso());
		}
		reaplicacaoDepoisDoRedimensionamento.stop();
		reaplicacaoDepoisDoRedimensionamento.playFromStart();
	}

	private void atualizarLayoutDepoisDeTrocarMonitor(Stage janela) {
		if (configurarTamanhoMinimoJanela(janela)) {
			reaplicarLayoutTelaPrincipalDepoisDoPulso();
		}
	}

	private void aplicarEscalaRemTelaPrincipal() {
		if (PainelGeralLadoESQUERDO == null) {
			return;
		}

		double escala = AlraRem.escala(PainelGeralLadoESQUERDO);
		if (painelPrincipalConteudo != null) {
			// A largura útil é calculada em pixels e depois dividida entre os dois painéis.
			painelPrincipalConteudo.setSpacing(AlraRem.rem(escala, 5));
			AnchorPane.setLeftAnchor(painelPrincipalConteudo, 48d);
			AnchorPane.setBottomAnchor(painelPrincipalConteudo, 0d);
		}
		atualizarAncoragemAbaixoMenu();

		if (menuLateralAcoes == null) {
			return;
		}

		// Buttons are counted as buttons and any other Pane as a separator; other node types are
		// not counted.
		int quantidadeBotoes = 0;
		int quantidadeSeparadores = 0;
		for (Node node : menuLateralAcoes.getChildren()) {
			if (node instanceof Button) {
				quantidadeBotoes++;
			} else if (node instanceof Pane) {
				quantidadeSeparadores++;
			}
		}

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

		for (Node node : menuLateralAcoes.getChildren()) {
			// Margins are cleared so that only the computed spacing separates items, matching the
			// height calculation.
			VBox.setMargin(node, Insets.EMPTY);
			if (node instanceof Button botao) {
				double tamanho = layoutMenu.tamanhoBotao();
				botao.setMinSize(tamanho, tamanho);
				botao.setPrefSize(tamanho, tamanho);
				botao.setMaxSize(tamanho, tamanho);
				// Padding scales with the button but never passes 4: a 30 button gets 4, a 24
				// button gets 3.2.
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

	static LayoutMenuLateral calcularLayoutMenuLateral(
			double escalaConteudo,
			double alturaDisponivel,
			int quantidadeBotoes,
			int quantidadeSeparadores) {

		int botoes = Math.max(0, quantidadeBotoes);
		int separadores = Math.max(0, quantidadeSeparadores);
		int quantidadeItens = botoes + separadores;
		int quantidadeEspacos = Math.max(0, quantidadeItens - 1);

		// A button is never smaller than 24, and its icon stays at least 4 smaller than the
		// button.
		double tamanhoBotao = Math.max(24d, AlraRem.rem(escalaConteudo, 30));
		double tamanhoIcone = Math.min(tamanhoBotao - 4d,
				Math.max(16d, AlraRem.rem(escalaConteudo, 22)));
		double alturaSeparador = AlraRem.rem(escalaConteudo, 28);
		double espacamento = AlraRem.rem(escalaConteudo, 10);

		double alturaBotoes = botoes * tamanhoBotao;
		double alturaFlexivel = separadores * alturaSeparador + quantidadeEspacos * espacamento;
		double alturaTotal = alturaBotoes + alturaFlexivel;

		// Buttons never shrink here. If buttons alone exceed the height, the factor becomes 0 and
		// the separators and spacing collapse to zero.
		if (alturaDisponivel > 0d && alturaTotal > alturaDisponivel && alturaFlexivel > 0d) {
			// Os botões preservam a escala; apenas separadores e espaços comprimem para o menu
			// caber na altura disponível.
			double alturaFlexivelDisponivel = Math.max(0d, alturaDisponivel - alturaBotoes);
			// For example, 5 buttons of 30, 2 separators of 28 and 6 gaps of 10 make 150 + 116 =
			// 266. With 220 available, the factor is 70 / 116 ≈ 0.603, so separators become ≈16.9
			// and gaps ≈6.0.
			double fatorCompressao = Math.min(1d, alturaFlexivelDisponivel / alturaFlexivel);
			alturaSeparador *= fatorCompressao;
			espacamento *= fatorCompressao;
		}

		return new LayoutMenuLateral(tamanhoBotao, tamanhoIcone, alturaSeparador, espacamento);
	}

	record LayoutMenuLateral(
			double tamanhoBotao,
			double tamanhoIcone,
			double alturaSeparador,
			double espacamento) {

		/**
		 * This uses the same sum as calcularLayoutMenuLateral, so it reports the height a computed
		 * layout takes.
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
		// Each panel loads in its own try block, so a failure in one still lets the other load.
		Platform.runLater(() -> {
			try {
				// Carrega painelLadoProduto.fxml dentro do painel 
				FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/pdv/painel/painelLadoProduto.fxml"));
				AnchorPane pe = loader.load();
				PainelLadoProdutoController controller = (PainelLadoProdutoController) loader.getController();
				painelProdutoController = controller;
				// Both panels receive the same cart instance.
				controller.passarEstanciaCarrinho(carrinho);
				controller.atualizarUsuarioLogado();
				// Wiring only happens once both controllers exist, so the call after the second
				// panel loads is the one that connects them.
				conectarPaineisPdv();
			
				// A zero minimum stops the loaded panel from forcing its parent wider than the
				// computed split.
				pe.setMinSize(0, 0);
				AnchorPane.setTopAnchor(pe, 0.0);
				AnchorPane.setRightAnchor(pe, 0.0);
				AnchorPane.setBottomAnchor(pe, 0.0);
				AnchorPane.setLeftAnchor(pe, 0.0);	
				// setAll replaces any earlier content instead of stacking panels.
				PainelGeralLadoESQUERDO.getChildren().setAll(pe);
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
			controller.pegarStageJanelaPrincipal(stage);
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
	

	private void conectarPaineisPdv() {
		if (painelProdutoController == null || painelVendaProdutoController == null) {
			return;
		}
		painelVendaProdutoController.setAoLimparCampos(() -> painelProdutoController.limparPesquisaProduto());
		painelVendaProdutoController.setAoReceberPedido(this::abrirRecebimentoPedido);
		configurarAtalhosPdvPrincipal();
	}

}
