/*
 * Drives the product side of a point-of-sale screen. A search box feeds PesquisaService, whose
 * callback fills the product labels and image from the chosen ItemPesquisado, and the action
 * buttons then turn that selected item into cart lines and kitchen items. The selected item
 * (itemRetorno) and the requested quantity (quantidadePesquisaAtual) are the shared state every
 * sale path reads, and limparPesquisaProduto resets both. passarEstanciaCarrinho must be called
 * before any sale, because the insert path writes to the cart store and kitchen list it sets.
 * Separately, spacing, card height, footer gaps, image size and font sizes are recomputed from the
 * scale AlraRem reports for the left panel on start, on stylesheet changes and on
 * reaplicarEscalaResponsiva.
 */
package pdv.painel.controller;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.responsivo.ViewportResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.Texto;
import norvotor.ui.util.pesquisa.model.ItemPesquisado;
import norvotor.ui.util.pesquisa.service.PesquisaService;

import cadastro.cadastroProduto.controller.CadastroProdutoController;

import core.carrinho.model.Carrinho;
import core.carrinho.model.CarrinhoStore;
import core.carrinho.model.ListProd;
import core.model.AppContext;
import core.model.SegmentoRegra;
import core.model.SessaoAplicacao;
import core.permissao.ParametrosImpressora;
import core.permissao.Permissao;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

import javax.swing.ImageIcon;

import pdv.PdvLegacyContext;
import pdv.cozinha.Cozinha;
import pdv.cozinha.ItensCozinha;
import pdv.painel.PdvJanelaAuxiliar;
import pdv.vender.controller.QuantidadeProdutoController;

import lorlanex.controller.SaidaLORLANEXController;
import lorlanex.venda.LoteVendaLorlanexRepository;

public class PainelLadoProdutoController {

    /**
     * Classpath resource loaded by carregarImagemPadraoProduto whenever neither the selected item
     * nor PdvLegacyContext supplies an image.
     */
    private static final String IMAGEM_PADRAO_PRODUTO = "/imagens/pecas.png";
    /**
     * Absolute file path read from disk for the avatar icon. If nothing can be decoded from it,
     * the avatar shows a short text instead.
     */
    private static final String ICONE_ALRA_SISTEMAS = "C:\\NovaSoft\\icone.ico";
    /**
     * Scale at which tamanhoFontePainel starts adding extra size to .letra-painel-h1 labels. The
     * extra then grows linearly until the target scale on the next line.
     */
    private static final double ESCALA_INICIO_AJUSTE_FONTE_PAINEL = 1.14;
    private static final double ESCALA_ALVO_AJUSTE_FONTE_PAINEL = 1.24;
    /**
     * Largest extra, in pixels, that tamanhoFontePainel adds once the scale reaches
     * ESCALA_ALVO_AJUSTE_FONTE_PAINEL.
     */
    private static final double AJUSTE_MAXIMO_FONTE_PAINEL = 3.5;
    /**
     * Viewports at or below this width cap the product image at TAMANHO_MAXIMO_IMAGEM_MEDIA; wider
     * ones keep AlraRem's size.
     */
    private static final double LARGURA_MAXIMA_IMAGEM_MEDIA = 1400;
    private static final double TAMANHO_MAXIMO_IMAGEM_MEDIA = 140.0;
    /**
     * Cache of the decoded avatar icon. Only a successful load is stored, so a failed load is
     * tried again on every rescale.
     */
    private Image avatarIconeAlra;
    /**
     * One ImageView reused across rescales; each pass changes only its image and fit size.
     */
    private ImageView avatarIconeAlraView;
    /**
     * Root panel: the scale and viewport are read from it, style lookups run under it, and it
     * holds the F3 key filter.
     */
    @FXML private AnchorPane PanelEsquerdaProduto;
    @FXML private VBox layoutProdutoPrincipal;
    @FXML private VBox painelPesquisaProduto;
    @FXML private VBox painelProdutoCorpo;
    @FXML private StackPane viewportProdutoCorpo;
    @FXML private HBox linhaProdutoImagem;
    @FXML private VBox colunaResumoProduto;
    @FXML private HBox linhaDetalhesProduto;
    @FXML private VBox colunaDetalhesEsquerda;
    @FXML private VBox colunaDetalhesDireita;
    @FXML private VBox painelLoginProduto;
    @FXML private HBox cabecalhoUsuarioProduto;
    @FXML private Label avatarUsuarioProduto;
    @FXML private HBox linhaVenderEnter;
    @FXML private VBox colunaImagemPreco;
    @FXML private FlowPane rodapeProduto;
    @FXML private TextField txPesquisa;
    @FXML private Label txProduto;
    @FXML private Label txCaracteristica;
    @FXML private Label txObservacao, txFabricante;
    @FXML private Label tituloEstoqueProduto, txEstoque;
    @FXML private Label txPreco;
    @FXML private VBox blocoAtacadoProduto;
    @FXML private Label txQuantidadeAtacado;
    @FXML private Label txPrecoAtacado;
    @FXML private Label txCodigoInterno, txCodigoItem;
    @FXML private Label txCodBarras;
    @FXML private Label txLocalizacao;
    @FXML private Label txlote;
    @FXML private Label txUnidadeComercial;
    @FXML private Label tituloPesquisaProduto, txUsuarioLogado;
    @FXML private ImageView txImagem;
    @FXML private CheckBox bVenderEnter;
    @FXML private Button bVenderRapido;
    @FXML private Button bVenderAvancado;
    @FXML private Button bMesa;
    @FXML private Button bAlterarProduto, bGrade;
    
    /**
     * Window that owns alerts and dialogs. It stays null until the deferred block in initialize
     * runs on a later pulse.
     */
    private Stage stage;
    /**
     * Created in the same deferred block as stage. abrirPesquisaAvancada and abrirGrade check it
     * for null before use.
     */
    private PesquisaService pesquisa;
    /**
     * Product currently shown. Null means nothing is chosen, which
     * validarProdutoSelecionadoParaVenda turns into an alert.
     */
    private ItemPesquisado itemRetorno;

    /**
     * Quantity used by quick sale. It is 1 by default, replaced by the scale weight through
     * codBalanca, and reset to 1 by every new search and by limparPesquisaProduto.
     */
    private BigDecimal quantidadePesquisaAtual = BigDecimal.ONE;

    /**
     * Turned on by inseItem when a sold item is marked for kitchen printing, and cleared only by
     * limparPesquisaProduto.
     */
    private boolean deveImprimirCozinha = false;
    /**
     * Turned on by every inseItem call and cleared only by limparPesquisaProduto.
     */
    private boolean deveImprimirConfirmacao = false;
    
    /**
     * Set by passarEstanciaCarrinho. The insert path and the wholesale price checks read it, so it
     * must be set before selling.
     */
    private CarrinhoStore carrinho;
    /**
     * Replaced with a new Cozinha on every passarEstanciaCarrinho call, so handing over a new cart
     * also starts an empty kitchen list.
     */
    private Cozinha cozinha;
    /**
     * Per-product quantity and stock totals kept for saved orders that are not quotes.
     * garantirCarrinhoCompararQt builds it lazily from the cart.
     */
    private Carrinho carrinhoCompararQt;

    /**
     * Dialog helper built with the stage in the deferred block. The LORLANEX and quantity windows
     * open through it.
     */
    private PdvJanelaAuxiliar janelaAuxiliar;
        
    /**
     * Called by the FXML loader after the fields are injected. The setup calls run in this order
     * so that fields, styles and visibility are in place before the first scale pass. Anything
     * that needs the window is deferred with runLater, because the root may not be in a scene yet
     * while initialize runs. This covers the stage, the search service and the dialog helper. The
     * image shown at start is the shared main image when present, otherwise the bundled default.
     */
    @FXML
    private void initialize() {
        inicializarCampos();
        configurarRecorteConteudoProduto();
        configurarQualidadeImagemProduto();
        configurarFonteDestaqueProduto();
        configurarAtualizacaoFontesProduto();
        atualizarUsuarioLogado();
        iniciarEventos();
        configurarTooltips();
        aplicarVisibilidadePorSegmento();
        configurarEscalaRemProduto();
        
        Platform.runLater(() -> {
            stage = (Stage) txPesquisa.getScene().getWindow();
            
            pesquisa = new PesquisaService(stage) {

                // Runs when the search settles on an item. It fills the panel and, if bVenderEnter
                // is ticked, sells the item at once.
                @Override
                public void execultarAposPesquisaDinamicofinal(ItemPesquisado itemRetorno) {
                    addItemCampos(itemRetorno);
                }

                // A null weight falls back to 1, so a failed scale read still sells one unit.
                @Override
                public void codBalanca() {
                    BigDecimal peso = getPesoBalanca();
                    quantidadePesquisaAtual = peso == null ? BigDecimal.ONE : peso;
                }

                @Override
                public void focarOrigemPesquisa() {
                    focarPesquisaProduto();
                }

                // When a product is saved from inside the search flow, the panel is cleared so
                // stale data is not shown.
                @Override
                public void cadastroProdutoSalvo() {
                    limparPesquisaProduto();
                }
                
            };
            janelaAuxiliar  = new PdvJanelaAuxiliar(stage);
        });
        if (PdvLegacyContext.imagemPrincipal != null) {
            setImagem(PdvLegacyContext.imagemPrincipal);
        } else {
            setImagemFx(carregarImagemPadraoProduto());
        }
    }

    /**
     * Does nothing if the image view was not injected. Caching is off and smoothing on for the
     * scaled product picture.
     */
    private void configurarQualidadeImagemProduto() {
        if (txImagem == null) {
            return;
        }

        configurarImagemProporcionalSemRecorte(txImagem);
        txImagem.setSmooth(true);
        txImagem.setCache(false);
    }

    /**
     * Clips the product card viewport to its own bounds. The clip size is bound to the viewport's
     * size, so it follows every resize and overflowing content is hidden instead of pushing the
     * footer. A minimum height of 0 with ALWAYS grow lets the parent VBox shrink or stretch it
     * freely.
     */
    private void configurarRecorteConteudoProduto() {
        if (viewportProdutoCorpo == null) {
            return;
        }

        Rectangle recorte = new Rectangle();
        recorte.widthProperty().bind(viewportProdutoCorpo.widthProperty());
        recorte.heightProperty().bind(viewportProdutoCorpo.heightProperty());
        viewportProdutoCorpo.setClip(recorte);
        viewportProdutoCorpo.setMinHeight(0);
        viewportProdutoCorpo.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(viewportProdutoCorpo, Priority.ALWAYS);
    }

    /**
     * The highlight labels take their size from txCodBarras, so a listener on its font reapplies
     * them whenever CSS or a rescale changes it. The deferred applyCss makes the first pass read
     * the stylesheet size rather than a default font.
     */
    private void configurarFonteDestaqueProduto() {
        if (txCodBarras == null) {
            return;
        }

        txCodBarras.fontProperty().addListener((obs, fonteAnterior, fonteAtual) -> aplicarFonteDestaqueProduto());
        Platform.runLater(() -> {
            PanelEsquerdaProduto.applyCss();
            aplicarFonteDestaqueProduto();
        });
    }

    /**
     * Any add or remove in the root's stylesheet list schedules a full rescale on the next pulse.
     * This way a theme swap recomputes the inline sizes from the new CSS.
     */
    private void configurarAtualizacaoFontesProduto() {
        if (PanelEsquerdaProduto == null || txPesquisa == null) {
            return;
        }

        PanelEsquerdaProduto.getStylesheets().addListener((javafx.collections.ListChangeListener<Object>) alteracao -> Platform.runLater(this::aplicarEscalaRemProduto));
    }

    /**
     * Sets the five highlight labels to the barcode font size plus 3; a 14 px barcode font gives
     * 17 px. estiloComTamanhoFonte keeps every other inline rule on those labels.
     */
    private void aplicarFonteDestaqueProduto() {
        if (txCodBarras == null || txCodBarras.getFont() == null) {
            return;
        }

        double tamanhoDestaque = tamanhoFonteDestaque(txCodBarras.getFont().getSize());
        for (Label label : labelsDestaqueProduto()) {
            if (label != null) {
                label.setStyle(estiloComTamanhoFonte(label.getStyle(), tamanhoDestaque));
            }
        }
    }

    private Label[] labelsDestaqueProduto() {
        return new Label[]{
            txProduto,
            txPreco,
            tituloEstoqueProduto,
            txEstoque,
            txUnidadeComercial
        };
    }

    static double tamanhoFonteDestaque(double tamanhoBase) {
        return tamanhoBase + 3.0;
    }

    static double tamanhoFontePesquisa(double tamanhoBase, double escala) {
        return AlraRem.fonteDestaque(escala, tamanhoBase);
    }

    /**
     * Replaces any inline -fx-font-size with the given size and keeps the other declarations; the
     * match ignores case and works with or without a trailing semicolon. For example,
     * '-fx-text-fill: red; -fx-font-size: 12px' with 15 becomes '-fx-text-fill: red;
     * -fx-font-size: 15.0px;'. A null or empty style yields just '-fx-font-size: 15.0px;'. The
     * size is printed as a double, hence the '.0'.
     */
    static String estiloComTamanhoFonte(String estiloAtual, double tamanho) {
        String estilo = estiloAtual == null ? "" : estiloAtual;
        estilo = estilo.replaceAll("(?i)-fx-font-size\\s*:\\s*[^;]+;?", "").trim();
        // Adds a separator when the remaining style lacks a final semicolon, so the appended size
        // does not merge into the previous declaration.
        if (!estilo.isEmpty() && !estilo.endsWith(";")) {
            estilo = estilo + ";";
        }
        return estilo + (estilo.isEmpty() ? "" : " ") + "-fx-font-size: " + tamanho + "px;";
    }

    static void configurarImagemProporcionalSemRecorte(ImageView imagem) {
        // Mostra a imagem inteira, sem viewport, mantendo a proporção.
        imagem.setViewport(null);
        imagem.setPreserveRatio(true);
    }

    /**
     * Runs the first scale pass on a later pulse, when the panel has a scene and a laid-out size
     * to read.
     */
    private void configurarEscalaRemProduto() {
        Platform.runLater(() -> {
            aplicarEscalaRemProduto();
            if (PanelEsquerdaProduto != null && PanelEsquerdaProduto.getScene() != null) {
                return;
            }
        });
    }

    /**
     * Runs the same full pass that a stylesheet change triggers, for callers that resize or
     * restyle the panel.
     */
    public void reaplicarEscalaResponsiva() {
        aplicarEscalaRemProduto();
    }

    /**
     * Reads the scale, and a compact flag from the panel height, then sets spacing and padding on
     * each container in rem units through AlraRem.rem(escala, n), skipping containers that were
     * not injected. Heights under 700 px switch to the compact values; for example, the card's
     * preferred height drops from 466 to 280 rem and the footer's vertical gap from 24 to 6. Fonts
     * are applied after sizes, then button widths. acomodarEspacosProduto runs last because it
     * measures the result.
     */
    private void aplicarEscalaRemProduto() {
        if (PanelEsquerdaProduto == null) {
            return;
        }

        double escala = AlraRem.escala(PanelEsquerdaProduto);
        boolean alturaCompacta = deveCompactarRodape(PanelEsquerdaProduto.getHeight());

        if (layoutProdutoPrincipal != null) {
            layoutProdutoPrincipal.setSpacing(AlraRem.rem(escala, 19));
            Insets padding = AlraRem.insets(escala, 45, 30, alturaCompacta ? 4 : 20, 30);
            // Top, left and right come from the scaled insets, while the bottom is a fixed 10 px.
            layoutProdutoPrincipal.setPadding(new Insets(padding.getTop(), padding.getRight(), 10, padding.getLeft()));
        }

        if (cabecalhoUsuarioProduto != null) {
            cabecalhoUsuarioProduto.setSpacing(AlraRem.rem(escala, 22));
        }

        if (avatarUsuarioProduto != null) {
            // The avatar size comes from the viewport bands. Setting the same value for min, pref
            // and max makes it a fixed square, and a radius equal to the size rounds it fully.
            ViewportResponsivo viewport = AlraRem.viewport(PanelEsquerdaProduto);
            double tamanhoAvatar = tamanhoAvatarPorViewport(viewport);
            avatarUsuarioProduto.setMinSize(tamanhoAvatar, tamanhoAvatar);
            avatarUsuarioProduto.setPrefSize(tamanhoAvatar, tamanhoAvatar);
            avatarUsuarioProduto.setMaxSize(tamanhoAvatar, tamanhoAvatar);
            // Text size is 12 below scale 0.999, otherwise 13. It only matters when the avatar
            // falls back to text.
            avatarUsuarioProduto.setStyle("-fx-background-radius: " + tamanhoAvatar + "px; -fx-text-fill: white; -fx-font-weight: bold; " + AlraRem.fonte(escala, escala < 0.999 ? 12 : 13));
            aplicarIconeAvatarUsuario(tamanhoAvatar);
        }

        if (painelPesquisaProduto != null) {
            painelPesquisaProduto.setSpacing(AlraRem.rem(escala, 3));
            painelPesquisaProduto.setPadding(Insets.EMPTY);
        }

        if (linhaVenderEnter != null) {
            linhaVenderEnter.setSpacing(AlraRem.rem(escala, 4));
        }

        if (painelProdutoCorpo != null) {
            double alturaPreferidaCardProduto = AlraRem.rem(escala, alturaCompacta ? 280 : 466);
            double alturaMinimaCardProduto = AlraRem.rem(escala, 200);
            // -1 is JavaFX's USE_COMPUTED_SIZE, so width follows the content, while the unbounded
            // max lets the card fill the row.
            painelProdutoCorpo.setMinWidth(-1);
            painelProdutoCorpo.setPrefWidth(-1);
            painelProdutoCorpo.setMaxWidth(Double.MAX_VALUE);
            painelProdutoCorpo.setMinHeight(alturaMinimaCardProduto);
            painelProdutoCorpo.setPrefHeight(alturaPreferidaCardProduto);
            painelProdutoCorpo.setMaxHeight(Double.MAX_VALUE);
            VBox.setVgrow(painelProdutoCorpo, Priority.ALWAYS);
            painelProdutoCorpo.setSpacing(AlraRem.rem(escala, 12));
            painelProdutoCorpo.setPadding(AlraRem.insets(escala, 20, 20, 18, 20));
        }

        if (linhaProdutoImagem != null) {
            linhaProdutoImagem.setMinHeight(0);
            linhaProdutoImagem.setSpacing(AlraRem.rem(escala, 20));
        }

        if (colunaResumoProduto != null) {
            colunaResumoProduto.setSpacing(AlraRem.rem(escala, 7));
        }

        if (linhaDetalhesProduto != null) {
            linhaDetalhesProduto.setSpacing(AlraRem.rem(escala, 18));
        }

        if (colunaDetalhesEsquerda != null) {
            colunaDetalhesEsquerda.setSpacing(AlraRem.rem(escala, 4));
        }

        if (colunaDetalhesDireita != null) {
            colunaDetalhesDireita.setSpacing(AlraRem.rem(escala, 4));
        }

        if (painelLoginProduto != null) {
            painelLoginProduto.setSpacing(AlraRem.rem(escala, 8));
        }

        if (colunaImagemPreco != null) {
            colunaImagemPreco.setSpacing(AlraRem.rem(escala, 10));
        }

        if (rodapeProduto != null) {
            double larguraDisponivel = larguraInternaRodapeProduto();
            // Only the gap from these metrics is applied here, and it depends on how many buttons
            // are managed. At 780 px, five buttons get a 32.5 gap, and four buttons (bMesa hidden)
            // get the full 55.
            MetricasRodapeProduto metricas = metricasRodapeProduto(larguraDisponivel, quantidadeBotoesProdutoGerenciados());
            configurarAlturaBotoesRodapeProduto();
            rodapeProduto.setHgap(metricas.espacoBotoes());
            rodapeProduto.setVgap(alturaCompacta ? 6 : 24);
            rodapeProduto.setPadding(Insets.EMPTY);
            VBox.setMargin(rodapeProduto, new Insets(alturaCompacta ? 2 : 19, 0, 0, 0));
            rodapeProduto.setMinWidth(0);
            rodapeProduto.setPrefWidth(-1);
            // Wrap length equals the usable width, so buttons move to a new row when one line
            // cannot hold them.
            rodapeProduto.setPrefWrapLength(larguraDisponivel);
            rodapeProduto.setMaxWidth(Double.MAX_VALUE);
            // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the footer is exactly as tall as its
            // wrapped rows.
            rodapeProduto.setMinHeight(Double.NEGATIVE_INFINITY);
            rodapeProduto.setMaxHeight(Double.NEGATIVE_INFINITY);
        }

        // The image gets a square fit box from the viewport. preserveRatio keeps the whole picture
        // inside it.
        double tamanhoImagem = tamanhoImagemProdutoPorViewport(AlraRem.viewport(PanelEsquerdaProduto));
        txImagem.setFitWidth(tamanhoImagem);
        txImagem.setFitHeight(tamanhoImagem);
        aplicarFontesResponsivasProduto(escala);
        AlraResponsivo.aplicarLargurasBotoesAcessiveis(rodapeProduto);
        acomodarEspacosProduto();
    }

    /**
     * Last-resort squeeze for when the laid-out content still does not fit. If the main layout's
     * minimum height exceeds the panel height, top padding becomes 12, spacing and footer gap 6,
     * footer margin 2, and the card's minimum height is lowered to what remains. Example: panel
     * 600, layout minimum 700 with card minimum 250, so the rest needs 450 and the card minimum
     * becomes max(80, min(250, 150)) = 150. A height of 0 means no layout yet, so nothing is
     * measured.
     */
    private void acomodarEspacosProduto() {
        if (layoutProdutoPrincipal == null || rodapeProduto == null || PanelEsquerdaProduto.getHeight() <= 0) {
            return;
        }
        // Applies CSS first so that minHeight reflects the styles and inline sizes just set.
        PanelEsquerdaProduto.applyCss();
        if (layoutProdutoPrincipal.minHeight(layoutProdutoPrincipal.getWidth()) > PanelEsquerdaProduto.getHeight()) {
            Insets padding = layoutProdutoPrincipal.getPadding();
            layoutProdutoPrincipal.setPadding(new Insets(12, padding.getRight(), 10, padding.getLeft()));
            layoutProdutoPrincipal.setSpacing(6);
            rodapeProduto.setVgap(6);
            VBox.setMargin(rodapeProduto, new Insets(2, 0, 0, 0));
            if (painelProdutoCorpo != null) {
                double alturaSemCard = layoutProdutoPrincipal.minHeight(layoutProdutoPrincipal.getWidth()) - painelProdutoCorpo.getMinHeight();
                painelProdutoCorpo.setMinHeight(Math.max(80, Math.min(painelProdutoCorpo.getMinHeight(), PanelEsquerdaProduto.getHeight() - alturaSemCard)));
            }
        }
    }

    /**
     * Setting -1 (USE_COMPUTED_SIZE) on min, pref and max heights drops any fixed height, so each
     * button sizes from its content and current font.
     */
    private void configurarAlturaBotoesRodapeProduto() {
        double altura = -1;
        for (Button botao : new Button[]{bGrade, bVenderAvancado, bVenderRapido, bAlterarProduto, bMesa}) {
            if (botao != null) {
                botao.setMinHeight(altura);
                botao.setPrefHeight(altura);
                botao.setMaxHeight(altura);
            }
        }
    }

    /**
     * Strips inline font sizes first and reapplies CSS, so that getFont() returns the stylesheet
     * size. Each new size is then computed from that base, which keeps repeated passes from
     * scaling an already scaled size again. .letra-campo uses the highlight formula,
     * .letra-painel-h1 its own ramp, and the rest the plain responsive formula. The five highlight
     * labels are set last, so for them that value wins.
     */
    private void aplicarFontesResponsivasProduto(double escala) {
        String[] seletores = new String[]{
            ".letra-secundaria-h1",
            ".letra-painel-h1",
            ".letra-campo",
            ".letra-campo-cb",
            ".botao"
        };

        for (String seletor : seletores) {
            for (javafx.scene.Node node : PanelEsquerdaProduto.lookupAll(seletor)) {
                node.setStyle(removerTamanhoFonteInline(node.getStyle()));
            }
        }
        PanelEsquerdaProduto.applyCss();

        aplicarFonteSeletorProduto(".letra-secundaria-h1", escala);
        aplicarFontePainelProduto(escala);
        aplicarFonteSeletorProduto(".letra-campo-cb", escala);
        aplicarFonteSeletorProduto(".botao", escala);
        aplicarFonteDestaqueSeletorProduto(".letra-campo", escala);
        aplicarFonteDestaqueProduto();
    }

    private void aplicarFonteSeletorProduto(String seletor, double escala) {
        aplicarFonteSeletorProduto(seletor, escala, false);
    }

    private void aplicarFonteDestaqueSeletorProduto(String seletor, double escala) {
        aplicarFonteSeletorProduto(seletor, escala, true);
    }

    /**
     * Uses the panel ramp from tamanhoFontePainel, based on each label's stylesheet size after the
     * strip in aplicarFontesResponsivasProduto.
     */
    private void aplicarFontePainelProduto(double escala) {
        for (javafx.scene.Node node : PanelEsquerdaProduto.lookupAll(".letra-painel-h1")) {
            if (node instanceof Labeled labeled && labeled.getFont() != null) {
                labeled.setStyle(estiloComTamanhoFonte(labeled.getStyle(), tamanhoFontePainel(labeled.getFont().getSize(), escala)));
            }
        }
    }

    /**
     * Handles Labeled controls and text inputs. Any other matching node, or a control whose font
     * is null, keeps its style unchanged.
     */
    private void aplicarFonteSeletorProduto(String seletor, double escala, boolean destaque) {
        for (javafx.scene.Node node : PanelEsquerdaProduto.lookupAll(seletor)) {
            if (node instanceof Labeled labeled && labeled.getFont() != null) {
                labeled.setStyle(estiloComTamanhoFonte(labeled.getStyle(), tamanhoFonteResponsiva(escala, labeled.getFont().getSize(), destaque)));
            } else if (node instanceof javafx.scene.control.TextInputControl campo && campo.getFont() != null) {
                campo.setStyle(estiloComTamanhoFonte(campo.getStyle(), tamanhoFonteResponsiva(escala, campo.getFont().getSize(), destaque)));
            }
        }
    }

    private double tamanhoFonteResponsiva(double escala, double tamanhoBase, boolean destaque) {
        return destaque ? AlraRem.fonteDestaque(escala, tamanhoBase) : AlraRem.fonteResponsiva(escala, tamanhoBase);
    }

    /**
     * Returns the plain responsive size plus an extra that ramps linearly from 0 at scale 1.14 to
     * 3.5 px at 1.24, clamped outside that range. At scale 1.19 the progress is 0.5, so 1.75 px is
     * added; at scale 1.0 nothing is added.
     */
    static double tamanhoFontePainel(double tamanhoBase, double escala) {
        double progresso = (escala - ESCALA_INICIO_AJUSTE_FONTE_PAINEL) / (ESCALA_ALVO_AJUSTE_FONTE_PAINEL - ESCALA_INICIO_AJUSTE_FONTE_PAINEL);
        progresso = Math.max(0, Math.min(1, progresso));
        return AlraRem.fonteResponsiva(escala, tamanhoBase) + (progresso * AJUSTE_MAXIMO_FONTE_PAINEL);
    }

    /**
     * True only for a known height under 700. A height of 0 (no layout yet) gives false, so a pass
     * before layout uses the roomy values. 650 gives true, 700 gives false.
     */
    static boolean deveCompactarRodape(double alturaDisponivel) {
        return alturaDisponivel > 0 && alturaDisponivel < 700;
    }

    /**
     * The height band decides first: BAIXA gives 76 and NORMAL gives 92. Any other height band
     * falls through to the width band: EXTRA_LARGA gives 128, everything else 112.
     */
    static double tamanhoAvatarPorViewport(ViewportResponsivo viewport) {
        if (viewport.faixaAltura() == ViewportResponsivo.FaixaAltura.BAIXA) {
            return 76;
        }
        if (viewport.faixaAltura() == ViewportResponsivo.FaixaAltura.NORMAL) {
            return 92;
        }
        if (viewport.faixaLargura() == ViewportResponsivo.FaixaLargura.EXTRA_LARGA) {
            return 128;
        }
        return 112;
    }

    /**
     * Takes AlraRem's size and caps it at 140 when the viewport is at most 1400 wide. A size of
     * 180 at width 1366 becomes 140; at 1920 it stays 180.
     */
    static double tamanhoImagemProdutoPorViewport(ViewportResponsivo viewport) {
        double tamanho = AlraRem.tamanhoImagemProduto(viewport);
        if (viewport != null && viewport.largura() <= LARGURA_MAXIMA_IMAGEM_MEDIA) {
            return Math.min(tamanho, TAMANHO_MAXIMO_IMAGEM_MEDIA);
        }
        return tamanho;
    }

    /**
     * Interpolates button width (110 to 150) and gap (10 to 55) between the narrowest and widest
     * width a single row can use. With 5 buttons the row spans 590 to 970 px, and at 780 the
     * progress is (780 − 590) / 380 = 0.5, giving width 130 and gap 32.5. Below 590 it switches to
     * two columns, each capped at 150 with gap 10. A count of 0 is treated as 1. Widths that are
     * zero, negative or not finite get the minimums.
     */
    static MetricasRodapeProduto metricasRodapeProduto(double larguraDisponivel, int quantidadeBotoes) {
        double larguraBotaoMinima = 110;
        double larguraBotaoMaxima = 150;
        double espacoMinimo = 10;
        double espacoMaximo = 55;
        int quantidade = Math.max(1, quantidadeBotoes);
        int quantidadeEspacos = Math.max(0, quantidade - 1);
        double larguraMinimaLinha = (larguraBotaoMinima * quantidade) + (espacoMinimo * quantidadeEspacos);
        double larguraMaximaLinha = (larguraBotaoMaxima * quantidade) + (espacoMaximo * quantidadeEspacos);

        if (Double.isFinite(larguraDisponivel) && larguraDisponivel > 0 && larguraDisponivel < larguraMinimaLinha) {
            int colunasCompactas = Math.min(2, quantidade);
            // At 400 px each column gets (400 − 10) / 2 = 195, capped at 150. A tiny width such as
            // 5 gives a negative share, which is clamped to 1.
            double larguraPorColuna = (larguraDisponivel - (espacoMinimo * Math.max(0, colunasCompactas - 1))) / colunasCompactas;
            return new MetricasRodapeProduto(Math.max(1, Math.min(larguraBotaoMaxima, larguraPorColuna)), espacoMinimo);
        }

        double progresso = 0;
        if (Double.isFinite(larguraDisponivel) && larguraDisponivel > larguraMinimaLinha && larguraMaximaLinha > larguraMinimaLinha) {
            progresso = Math.min(1, (larguraDisponivel - larguraMinimaLinha) / (larguraMaximaLinha - larguraMinimaLinha));
        }
        return new MetricasRodapeProduto(larguraBotaoMinima + ((larguraBotaoMaxima - larguraBotaoMinima) * progresso),
            espacoMinimo + ((espacoMaximo - espacoMinimo) * progresso));
    }

    /**
     * Button width and horizontal gap chosen by metricasRodapeProduto.
     */
    record MetricasRodapeProduto(double larguraBotao, double espacoBotoes) {
    }

    /**
     * Uses the footer's own width once it has been laid out. Before that it takes the layout width
     * minus its left and right padding (500 − 30 − 30 = 440), and if that is still unusable it
     * returns 300.
     */
    private double larguraInternaRodapeProduto() {
        double larguraRodape = rodapeProduto != null ? rodapeProduto.getWidth() : 0;
        if (Double.isFinite(larguraRodape) && larguraRodape > 0) {
            return larguraRodape;
        }

        double largura = layoutProdutoPrincipal != null ? layoutProdutoPrincipal.getWidth() : PanelEsquerdaProduto.getWidth();
        Insets padding = layoutProdutoPrincipal != null ? layoutProdutoPrincipal.getPadding() : Insets.EMPTY;
        double larguraInterna = largura - padding.getLeft() - padding.getRight();
        return Double.isFinite(larguraInterna) && larguraInterna > 0 ? larguraInterna : 300;
    }

    /**
     * Counts injected buttons that are still managed, so bMesa hidden by segment is left out.
     */
    private int quantidadeBotoesProdutoGerenciados() {
        Button[] botoes = new Button[]{bGrade, bVenderAvancado, bMesa, bVenderRapido, bAlterarProduto};
        int quantidade = 0;
        for (Button botao : botoes) {
            if (botao != null && botao.isManaged()) {
                quantidade++;
            }
        }
        return quantidade;
    }

    /**
     * Shows the icon at 60% of the avatar size (92 gives 55.2 px) in graphic-only mode. If no icon
     * loads, the graphic is cleared and the label shows text instead, so an earlier icon does not
     * linger.
     */
    private void aplicarIconeAvatarUsuario(double tamanhoAvatar) {
        Image icone = carregarIconeAlra();
        if (icone == null) {
            avatarUsuarioProduto.setGraphic(null);
            avatarUsuarioProduto.setContentDisplay(ContentDisplay.TEXT_ONLY);
            avatarUsuarioProduto.setText("AL");
            return;
        }

        if (avatarIconeAlraView == null) {
            avatarIconeAlraView = new ImageView();
            avatarIconeAlraView.setPreserveRatio(true);
            avatarIconeAlraView.setSmooth(true);
        }

        double tamanhoIcone = tamanhoAvatar * 0.60;
        avatarIconeAlraView.setImage(icone);
        avatarIconeAlraView.setFitWidth(tamanhoIcone);
        avatarIconeAlraView.setFitHeight(tamanhoIcone);
        avatarUsuarioProduto.setText(null);
        avatarUsuarioProduto.setGraphic(avatarIconeAlraView);
        avatarUsuarioProduto.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    }

    /**
     * Tries the cache first, then the embedded image read by carregarPngInternoDoIco, then Swing's
     * ImageIcon on the same path drawn into an ARGB buffer and converted to an FX image. A
     * non-positive icon size means ImageIcon decoded nothing; null is then returned and nothing is
     * cached.
     */
    private Image carregarIconeAlra() {
        if (avatarIconeAlra != null) {
            return avatarIconeAlra;
        }

        avatarIconeAlra = carregarPngInternoDoIco(ICONE_ALRA_SISTEMAS);
        if (avatarIconeAlra != null) {
            return avatarIconeAlra;
        }

        ImageIcon icon = new ImageIcon(ICONE_ALRA_SISTEMAS);
        if (icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0) {
            return null;
        }

        BufferedImage buffered = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = buffered.createGraphics();
        graphics.drawImage(icon.getImage(), 0, 0, icon.getIconWidth(), icon.getIconHeight(), null);
        graphics.dispose();
        avatarIconeAlra = SwingFXUtils.toFXImage(buffered, null);
        return avatarIconeAlra;
    }

    /**
     * Parses the file in the icon container layout the code expects: a 16-bit little-endian value
     * at byte 2 that must be 1, an entry count at byte 4, and 16-byte entries starting at byte 6.
     * Each entry holds width and height in one byte each (0 meaning 256), the data size at +8 and
     * the data offset at +12; entry 2 starts at 6 + 2 × 16 = 38. The largest-area entry whose data
     * fits in the file and starts with the expected signature is decoded. Any exception, such as a
     * missing file, returns null.
     */
    private Image carregarPngInternoDoIco(String caminhoIcone) {
        try {
            byte[] dados = Files.readAllBytes(Path.of(caminhoIcone));
            // Fewer than 22 bytes cannot hold the 6-byte header plus one 16-byte entry.
            if (dados.length < 22 || lerUnsignedShortLE(dados, 2) != 1) {
                return null;
            }

            int totalImagens = lerUnsignedShortLE(dados, 4);
            int melhorOffset = -1;
            int melhorTamanho = 0;
            int melhorArea = -1;

            for (int i = 0; i < totalImagens; i++) {
                int entrada = 6 + (i * 16);
                // Stops at the first entry that would run past the array, so a count larger than
                // the file holds never reads out of bounds.
                if (entrada + 16 > dados.length) {
                    break;
                }

                int largura = Byte.toUnsignedInt(dados[entrada]);
                int altura = Byte.toUnsignedInt(dados[entrada + 1]);
                largura = largura == 0 ? 256 : largura;
                altura = altura == 0 ? 256 : altura;
                int tamanho = lerIntLE(dados, entrada + 8);
                int offset = lerIntLE(dados, entrada + 12);
                // Skips entries with a negative offset, a non-positive size, or data ending past
                // the file.
                if (offset < 0 || tamanho <= 0 || offset + tamanho > dados.length) {
                    continue;
                }

                if (!ehPng(dados, offset)) {
                    continue;
                }

                // A strict comparison keeps the earlier of two equal areas. A 48×48 entry (2304)
                // wins over 32×32 (1024).
                int area = largura * altura;
                if (area > melhorArea) {
                    melhorArea = area;
                    melhorOffset = offset;
                    melhorTamanho = tamanho;
                }
            }

            if (melhorOffset < 0) {
                return null;
            }

            return new Image(new ByteArrayInputStream(dados, melhorOffset, melhorTamanho));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * True only when all eight bytes at the offset lie inside the array and match the fixed
     * signature compared below.
     */
    private boolean ehPng(byte[] dados, int offset) {
        return offset + 8 <= dados.length
            && dados[offset] == (byte) 0x89
            && dados[offset + 1] == 0x50
            && dados[offset + 2] == 0x4E
            && dados[offset + 3] == 0x47
            && dados[offset + 4] == 0x0D
            && dados[offset + 5] == 0x0A
            && dados[offset + 6] == 0x1A
            && dados[offset + 7] == 0x0A;
    }

    /**
     * The byte at offset is the low half and the next byte the high half, so the bytes 0x01, 0x00
     * read as 1.
     */
    private int lerUnsignedShortLE(byte[] dados, int offset) {
        return (dados[offset] & 0xFF) | ((dados[offset + 1] & 0xFF) << 8);
    }

    /**
     * Masking each byte with 0xFF stops Java's signed bytes from sign-extending. The result is
     * negative when the top bit is set, and the caller's offset and size checks reject such
     * values.
     */
    private int lerIntLE(byte[] dados, int offset) {
        return (dados[offset] & 0xFF)
            | ((dados[offset + 1] & 0xFF) << 8)
            | ((dados[offset + 2] & 0xFF) << 16)
            | ((dados[offset + 3] & 0xFF) << 24);
    }

    private void removerFonteInline(Label label) {
        if (label == null || label.getStyle() == null || label.getStyle().isBlank()) {
            return;
        }

        String style = label.getStyle().replaceAll("(?i)-fx-font-size\\s*:\\s*[^;]+;?", "").trim();
        label.setStyle(style);
    }

    /**
     * Null or blank becomes an empty string, so setStyle always receives a non-null value.
     */
    static String removerTamanhoFonteInline(String estiloAtual) {
        if (estiloAtual == null || estiloAtual.isBlank()) {
            return "";
        }

        return estiloAtual.replaceAll("(?i)-fx-font-size\\s*:\\s*[^;]+;?", "").trim();
    }

    /**
     * Must run before any sale. Each call also replaces the kitchen list with a new, empty
     * Cozinha.
     */
    public void passarEstanciaCarrinho(CarrinhoStore car) {
        carrinho = car;
        cozinha = new Cozinha();
    }

    /**
     * A null icon clears the image. An icon backed by a BufferedImage is cropped directly. Any
     * other image is first drawn at the icon's size (at least 1×1) into an ARGB buffer with
     * quality hints, so its pixels can be scanned and cropped.
     */
    private void setImagem(ImageIcon icon) {
        if (icon == null) {
            txImagem.setImage(null);
            txImagem.setViewport(null);
            return;
        }

        if (icon.getImage() instanceof BufferedImage bufferedImage) {
            BufferedImage imagemSemMargem = recortarMargensImagem(bufferedImage);
            Image imageFx = SwingFXUtils.toFXImage(imagemSemMargem, null);
            setImagemFx(imageFx);
            return;
        }

        int largura = Math.max(1, icon.getIconWidth());
        int altura = Math.max(1, icon.getIconHeight());
        BufferedImage bufferedImage = new BufferedImage(largura, altura, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = bufferedImage.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.drawImage(icon.getImage(), 0, 0, largura, altura, null);
        graphics.dispose();
        bufferedImage = recortarMargensImagem(bufferedImage);
        Image imageFx = SwingFXUtils.toFXImage(bufferedImage, null);
        setImagemFx(imageFx);
    }

    /**
     * Resets whole-image, ratio-kept display before each image set through here.
     */
    private void setImagemFx(Image imagem) {
        configurarImagemProporcionalSemRecorte(txImagem);
        txImagem.setImage(imagem);
    }

    /**
     * Crops to the bounding box of the pixels that pixelConteudo counts as content. It keeps the
     * image as is when no pixel is content, or when the box covers at least 96% of both width and
     * height. A 200×100 image with content in x 10–189 and y 5–94 gives 180×90; since 180 < 192,
     * it is cropped.
     */
    private BufferedImage recortarMargensImagem(BufferedImage imagem) {
        int largura = imagem.getWidth();
        int altura = imagem.getHeight();
        // Decided once per image: with any see-through pixel, alpha alone decides what is content;
        // in a fully opaque image, near-white counts as margin.
        boolean temTransparencia = possuiTransparencia(imagem);

        int minX = largura;
        int minY = altura;
        int maxX = -1;
        int maxY = -1;

        for (int y = 0; y < altura; y++) {
            for (int x = 0; x < largura; x++) {
                if (pixelConteudo(imagem.getRGB(x, y), temTransparencia)) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }

        if (maxX < minX || maxY < minY) {
            return imagem;
        }

        int novaLargura = maxX - minX + 1;
        int novaAltura = maxY - minY + 1;
        if (novaLargura >= largura * 0.96 && novaAltura >= altura * 0.96) {
            return imagem;
        }

        return imagem.getSubimage(minX, minY, novaLargura, novaAltura);
    }

    /**
     * Returns on the first pixel with alpha below 250, so only fully opaque images are scanned to
     * the end.
     */
    private boolean possuiTransparencia(BufferedImage imagem) {
        for (int y = 0; y < imagem.getHeight(); y++) {
            for (int x = 0; x < imagem.getWidth(); x++) {
                int argb = imagem.getRGB(x, y);
                int alpha = (argb >>> 24) & 0xff;
                if (alpha < 250) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Alpha under 16 is never content. With transparency in use, every other pixel is content.
     * Without it, a pixel is content only if some channel is below 245, so (250,250,250) is margin
     * and (250,250,200) is content.
     */
    private boolean pixelConteudo(int argb, boolean usarAlpha) {
        int alpha = (argb >>> 24) & 0xff;
        if (alpha < 16) {
            return false;
        }

        if (usarAlpha) {
            return true;
        }

        int vermelho = (argb >>> 16) & 0xff;
        int verde = (argb >>> 8) & 0xff;
        int azul = argb & 0xff;
        return vermelho < 245 || verde < 245 || azul < 245;
    }

    /**
     * Copies the selected item into the labels. The internal code gets a leading '#', the price
     * goes through the money formatter, the unit defaults to UN, and the wholesale block follows
     * the item. The image is chosen in order: the item's own image, then the shared main image,
     * then the bundled default.
     */
    private void setarCampos()
    {
        txProduto.setText(itemRetorno.getProduto());
        txCaracteristica.setText(itemRetorno.getCaracteristica());
        txCodigoInterno.setText("#"+itemRetorno.getIdProduto());
        txCodigoItem.setText(itemRetorno.getCodProduto());
        txFabricante.setText(itemRetorno.getFabricante());

        txEstoque.setText(itemRetorno.getEstoque());
        txPreco.setText(FormatGeral.formatoDinheiro(itemRetorno.getPreco()));
        atualizarAtacadoProduto(itemRetorno);
        txUnidadeComercial.setText(unidadeComercialProduto(itemRetorno.getUnidadeComercial()));
        txObservacao.setText(itemRetorno.getAplicacao());
        
        txCodBarras.setText(itemRetorno.getCodBarras());
        txlote.setText(itemRetorno.getLoteExibicao());
        
        txLocalizacao.setText(itemRetorno.getLocalizacao());
        if(itemRetorno.getImageIcon() != null)
        {
            setImagem(itemRetorno.getImageIcon());
        }else
        {
            if(PdvLegacyContext.imagemPrincipal ==  null)
            {
                setImagemFx(carregarImagemPadraoProduto());
            }else
            {
                setImagem(PdvLegacyContext.imagemPrincipal);
            }
        }
    }

    private String unidadeComercialProduto(String unidadeComercial) {
        return unidadeComercial == null || unidadeComercial.isBlank() ? "UN" : unidadeComercial;
    }

    /**
     * Resets the selection, the quantity and both print flags, restores placeholder texts and the
     * start image, and returns focus to the search box for the next entry.
     */
    public void limparPesquisaProduto() {
        itemRetorno = null;
        quantidadePesquisaAtual = BigDecimal.ONE;
        deveImprimirCozinha = false;
        deveImprimirConfirmacao = false;

        txPesquisa.clear();
        txProduto.setText("SELECIONE O PRODUTO");
        txCaracteristica.setText("");
        txCodigoInterno.setText("");
        txCodigoItem.setText("");
        txFabricante.setText("");
        txEstoque.setText("0");
        txPreco.setText(FormatGeral.formatoDinheiro(BigDecimal.ZERO));
        atualizarAtacadoProduto(null);
        txUnidadeComercial.setText("UN");
        txObservacao.setText("");
        txCodBarras.setText("");
        txlote.setText("");
        txLocalizacao.setText("");
        if (PdvLegacyContext.imagemPrincipal != null) {
            setImagem(PdvLegacyContext.imagemPrincipal);
        } else {
            txImagem.setImage(carregarImagemPadraoProduto());
        }
        txPesquisa.requestFocus();
    }

    /**
     * Requested sizes of 0, 0 load the image at its natural size, with preserveRatio and smoothing
     * on.
     */
    private Image carregarImagemPadraoProduto() {
        return new Image(getClass().getResource(IMAGEM_PADRAO_PRODUTO).toExternalForm(), 0, 0, true, true);
    }

    /**
     * Visible and managed are always set together, so a hidden wholesale block also takes no
     * layout space.
     */
    private void atualizarAtacadoProduto(ItemPesquisado produto) {
        ApresentacaoAtacado apresentacao = apresentacaoAtacado(produto);
        blocoAtacadoProduto.setVisible(apresentacao.visivel());
        blocoAtacadoProduto.setManaged(apresentacao.visivel());
        txQuantidadeAtacado.setText(apresentacao.quantidade());
        txPrecoAtacado.setText(apresentacao.preco());
    }

    /**
     * Returns a hidden block with empty texts when there is no item or the item is not wholesale.
     * Otherwise a null wholesale quantity or price shows as zero, and the quantity is formatted
     * with up to three decimals.
     */
    static ApresentacaoAtacado apresentacaoAtacado(ItemPesquisado produto) {
        if (produto == null || !produto.isAtacado()) {
            return new ApresentacaoAtacado(false, "", "");
        }

        BigDecimal quantidade = produto.getQuantAtacado() == null ? BigDecimal.ZERO : produto.getQuantAtacado();
        BigDecimal preco = produto.getPrecoAtacado() == null ? BigDecimal.ZERO : produto.getPrecoAtacado();
        return new ApresentacaoAtacado(true, FormatGeral.formatoDecimalAte3(quantidade), FormatGeral.formatoDinheiro(preco));
    }

    record ApresentacaoAtacado(boolean visivel, String quantidade, String preco) {
    }

    /**
     * Stores the item, shows it, and sells it at once with quantidadePesquisaAtual when 'sell on
     * Enter' is ticked.
     */
    private void addItemCampos(ItemPesquisado itemPesquisa)
    {
        itemRetorno = itemPesquisa;
        setarCampos();
        
        if (bVenderEnter.isSelected()) {
            vendaRapida();
        }
    }
    
    /**
     * Quick sale of quantidadePesquisaAtual. Stock text 'S/C' becomes a very large number so it
     * never limits the sale; any other stock text is parsed as a number. Items with a lot or
     * LORLANEX class are validated before selling. LORLANEX items then go through their window,
     * and all others are inserted directly.
     */
    private void vendaRapida(){
        if (!validarProdutoSelecionadoParaVenda()) {
            return;
        }

        BigDecimal estoqueAux = new BigDecimal("99999999999999");
        if (!itemRetorno.getEstoque().equals("S/C")) {
            estoqueAux = new BigDecimal(itemRetorno.getEstoque());
        }
        // The LORLANEX callback lambda captures this stock, so it needs an effectively final copy
        // of estoqueAux.
        BigDecimal estoqueAtual= estoqueAux;
        // Lot and LORLANEX checks use the quantity requested plus what is already in the cart. For
        // example, 2 units in the cart and a request for 1 are validated as 3. On failure an alert
        // is shown and nothing is sold.
        if (itemRetorno.isLoteValidade() || itemRetorno.getClassesngpc() > 0) {
            try {
                LoteVendaLorlanexRepository.validarDisponibilidadeAntesDaVenda(itemRetorno.getIdProduto(),
                    quantidadeControladaSolicitada(quantidadePesquisaAtual));
            } catch (Exception e) {
                Alerta.mostrarAlerta(stage, e.getMessage());
                return;
            }
        }
        
        if (itemRetorno.getClassesngpc() > 0) {
            try {
                // For LORLANEX products, the item goes into the cart only when the LORLANEX window calls
                // back with an id.
                janelaAuxiliar.showComPerfilTelaPrincipal("LORLANEX", "/fxml/lorlanex/saidaLorlanex.fxml", (SaidaLORLANEXController controller) -> {
                    controller.configurarProdutoLorlanex(itemRetorno.getClassesngpc(), itemRetorno.getTiposngpc(),
                            itemRetorno.getTipoReceituarioLorlanex(), itemRetorno.getValidadeReceitaLorlanexDias(),
                            itemRetorno.isRevisaoRegraLorlanexPendente());
                    controller.setExecultar(idLorlanex -> {
                        inseItem(quantidadePesquisaAtual, itemRetorno.getPreco(), idLorlanex,
                            BigDecimal.ZERO, BigDecimal.ZERO, "", estoqueAtual);
                        return true;
                    });
                });
            } catch (Exception e) {
                Alerta.mostrarAlerta(stage, e.getMessage());
            }
        } else {
            // The wholesale price applies when the wholesale quantity is exactly 1 or the cart's
            // client has wholesale status. Any exception while reading these, such as a missing
            // client, is ignored and the retail price stays.
            BigDecimal precoT = itemRetorno.getPreco();
            if (itemRetorno.isAtacado()) {
                try {
                    if (itemRetorno.getQuantAtacado().compareTo(BigDecimal.ONE) == 0 || carrinho.getCarrinho().getCliente().isStatusAtacado()) {
                        precoT = itemRetorno.getPrecoAtacado();
                    }
                } catch (Exception ignored) {
                }
            }
            inseItem(quantidadePesquisaAtual, precoT, "", BigDecimal.ZERO, BigDecimal.ZERO, "", estoqueAtual);
        }
    }

    /**
     * A null request counts as zero. With no selected item the cart is not scanned, and cart lines
     * with a null quantity are skipped.
     */
    private BigDecimal quantidadeControladaSolicitada(BigDecimal novaQuantidade) {
        BigDecimal total = novaQuantidade == null ? BigDecimal.ZERO : novaQuantidade;
        if (itemRetorno == null) {
            return total;
        }

        var carrinhoAtual = carrinho.getCarrinho();
        for (int i = 0; i < carrinhoAtual.listProdSize(); i++) {
            var item = carrinhoAtual.getListProd(i);
            if (item != null && item.getIdProduto() == itemRetorno.getIdProduto() && item.getQuantidade() != null) {
                total = total.add(item.getQuantidade());
            }
        }
        return total;
    }
    
    /**
     * Adds the sale to the cart through inserirItemc and records a matching kitchen item. The
     * kitchen code is the barcode or the product code, depending on the printer setting. The line
     * total is quantity × unit price; for example 2 × 3.50 = 7.00. The kitchen item is added only
     * after the cart insert returns, so an exception there leaves the kitchen list unchanged.
     */
    private void inseItem(BigDecimal quantidade, BigDecimal preco, String id_lorlanex , BigDecimal desconto,BigDecimal acrescimo, String obs,BigDecimal estoqueAtual) {
        
        var itensCozinha = new ItensCozinha();
        
        itensCozinha.setImprimir(itemRetorno.isImprimirCozinha());
        itensCozinha.setNovo(true);
        
        // This only ever turns the kitchen flag on; it stays on until the panel is cleared.
        if (itemRetorno.isImprimirCozinha()) {
            deveImprimirCozinha = true;
        }
        
        deveImprimirConfirmacao = true;
        
        
        if (ParametrosImpressora.isCodBarras()) {
            itensCozinha.setCodigo(itemRetorno.getCodBarras());
        } else {
            itensCozinha.setCodigo(itemRetorno.getCodProduto());
        }

        inserirItemc(quantidade, preco, id_lorlanex, desconto, acrescimo, obs,estoqueAtual);

        itensCozinha.setProduto(Texto.textoSimples(itemRetorno.getProduto()));
        itensCozinha.setQuant(norvotor.ui.metodos.FormatGeral.format3CasasPonto(quantidade));
        itensCozinha.setPrecoUni("" + preco);
        itensCozinha.setProcoTotal("" + quantidade.multiply(preco));
        itensCozinha.setIdProduto("" + itemRetorno.getIdProduto());
        itensCozinha.setUcom(itemRetorno.getUnidadeComercial());

        cozinha.addItensCozinha(itensCozinha);
    }
    
    /**
     * Builds the cart line, folding surcharge minus discount into one signed adjustment (0 − 5 =
     * −5), and appends it to the cart. For a saved order that is not a quote, the comparison list
     * is also updated.
     */
    private void inserirItemc(BigDecimal quantidade, BigDecimal preco, String id_lorlanex, BigDecimal desconto,BigDecimal acrescimo, String obs,BigDecimal estoqueAtual) {
        var prod = new ListProd();
        prod.setDescAcrescReal(acrescimo.subtract(desconto));
        prod.setCodBarras(itemRetorno.getCodBarras());
        prod.setCodProduto(itemRetorno.getCodProduto());
        prod.setProduto(FabioUtil.textoSimples(itemRetorno.getProduto()));
        prod.setQuantidade(quantidade);
        prod.setPrecoUni(preco);
        prod.setIdProduto(itemRetorno.getIdProduto());
        prod.setIdLORLANEX(id_lorlanex);
        prod.setUnComerc(itemRetorno.getUnidadeComercial());
        prod.setObservacao(obs);
        prod.setEstoqueAtual(estoqueAtual);
        prod.setTxServico(itemRetorno.isTxServico());

        carrinho.getCarrinho().addListaProdutoVend(prod);

        var precisaAddNaLista = false;

        // A lista de comparação só é mantida para pedidos que não são orçamento.
        if (carrinho.getCarrinho().getIdPedido() != null && !carrinho.getCarrinho().isOrcamento()) {
            // Makes sure the comparison list exists, seeded from cart lines already flagged as
            // compared.
            garantirCarrinhoCompararQt(carrinho.getCarrinho());

            // The stock check does not depend on i. It passes when the line's stock minus its
            // quantity is not negative, for example stock 10 and quantity 3. An entry with the
            // same id then has its quantity and stock both raised by the sold quantity, the line
            // is flagged, and the loop ends.
            for (int i = 0; i < carrinhoCompararQt.listProdSize(); i++) {
                if(zeroSeNulo(prod.getEstoqueAtual())
                .subtract(zeroSeNulo(prod.getQuantidade())).compareTo(BigDecimal.ZERO) >= 0){
                        // Só compara quando o estoque cobre a quantidade vendida.
                        precisaAddNaLista = true;

                    if (carrinhoCompararQt.getListProd(i).getIdProduto() == prod.getIdProduto()) {
                        carrinhoCompararQt.getListProd(i).setQuantidade(zeroSeNulo(carrinhoCompararQt.getListProd(i).getQuantidade())
                        .add(zeroSeNulo(prod.getQuantidade())));
                        carrinhoCompararQt.getListProd(i).setEstoqueAtual(zeroSeNulo(carrinhoCompararQt.getListProd(i).getEstoqueAtual())
                        .add(zeroSeNulo(prod.getQuantidade())));
                        prod.setProdEstaNaListaDeCompararQt(true);
                        break;
                    }
                }

            }

            // A new comparison entry is appended only when a pass saw enough stock but no entry
            // had this id.
            if (precisaAddNaLista) {
                if (!prod.isProdEstaNaListaDeCompararQt()) {
                    addProdNaListaDeCompararQuantidade(prod, true);
                }
            }
        }
        
        atualizarTelas();
    }
    
    private void atualizarTelas() {
    }

    /**
     * Rebuilds only when the list is missing or empty; a non-empty list is kept across sales.
     * Flagged cart lines are merged by id with their quantities summed.
     */
    private void garantirCarrinhoCompararQt(Carrinho carrinhoAtual) {
        if (carrinhoCompararQt != null && carrinhoCompararQt.listProdSize() > 0) {
            return;
        }

        carrinhoCompararQt = new Carrinho();
        for (int i = 0; i < carrinhoAtual.listProdSize(); i++) {
            var item = carrinhoAtual.getListProd(i);
            if (item.isProdEstaNaListaDeCompararQt()) {
                adicionarOuSomarProdutoComparacao(item);
            }
        }
    }

    /**
     * Adds the quantity to the first entry with the same id, or appends a copy when there is none.
     */
    private void adicionarOuSomarProdutoComparacao(ListProd produto) {
        for (int i = 0; i < carrinhoCompararQt.listProdSize(); i++) {
            var existente = carrinhoCompararQt.getListProd(i);
            if (existente.getIdProduto() == produto.getIdProduto()) {
                existente.setQuantidade(zeroSeNulo(existente.getQuantidade()).add(zeroSeNulo(produto.getQuantidade())));
                return;
            }
        }

        addProdNaListaDeCompararQuantidade(produto, true);
    }

    private BigDecimal zeroSeNulo(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    /**
     * Appends a new ListProd holding only stock, id, name, quantity (nulls as zero) and the given
     * flag. This makes the comparison entry a separate object from the cart line.
     */
    private void addProdNaListaDeCompararQuantidade(ListProd produto, boolean prodEstavaNaLista) {

        var prod = new ListProd();
        prod.setEstoqueAtual(zeroSeNulo(produto.getEstoqueAtual()));
        prod.setIdProduto(produto.getIdProduto());
        prod.setProduto(produto.getProduto());
        prod.setQuantidade(zeroSeNulo(produto.getQuantidade()));
        prod.setProdEstaNaListaDeCompararQt(prodEstavaNaLista);
        carrinhoCompararQt.addListaProdutoVend(prod);

    }
    

    /**
     * Wires the buttons and Enter in the search box. F3 is caught by an event filter on the root,
     * which sees the key before the focused child; consuming it stops any further handling.
     */
    private void iniciarEventos() {

        bVenderRapido.setOnAction(e -> vendaRapida());
        bVenderAvancado.setOnAction(e -> venderAvancado());
        bMesa.setOnAction(e -> abrirMesa());
        bAlterarProduto.setOnAction(e -> alterarProduto());
        bGrade.setOnAction(e -> abrirGrade());

        // Enter no campo de pesquisa dispara a pesquisa
        txPesquisa.setOnAction(e -> pesquisarProduto());

        PanelEsquerdaProduto.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.F3) {
                abrirPesquisaAvancada();
                e.consume();
            }
        });

    }

    /**
     * Shortcut text appears in the tooltips only, and no key binding is made here. Label tooltips
     * are set up on a later pulse.
     */
    private void configurarTooltips() {
        configurarTooltip(bGrade, "Buscar Grade", "Alt+G");
        configurarTooltip(bVenderAvancado, "Vender", "Alt+M");
        configurarTooltip(bMesa, "Comanda", null);
        configurarTooltip(bVenderRapido, "Vender rápido", "F2");
        configurarTooltip(bAlterarProduto, "Alterar produto", "Alt+A");
        Platform.runLater(this::configurarTooltipsLabelsProduto);
    }

    private void configurarTooltip(Button botao, String descricao, String atalho) {
        if (botao == null) {
            return;
        }
        botao.setTooltip(new Tooltip(textoTooltip(descricao, atalho)));
    }

    private void configurarTooltipsLabelsProduto() {
        if (painelProdutoCorpo == null) {
            return;
        }

        for (javafx.scene.Node node : painelProdutoCorpo.lookupAll(".label")) {
            if (node instanceof Label label) {
                configurarTooltipLabel(label);
            }
        }
    }

    /**
     * Labels that already have a tooltip are left alone. New tooltips follow the label's text as
     * it changes, with null shown as empty.
     */
    private void configurarTooltipLabel(Label label) {
        if (label == null || label.getTooltip() != null) {
            return;
        }

        Tooltip tooltip = new Tooltip(textoTooltipLabel(label.getText()));
        label.setTooltip(tooltip);
        label.textProperty().addListener((obs, oldValue, newValue) -> tooltip.setText(textoTooltipLabel(newValue)));
    }

    private String textoTooltipLabel(String texto) {
        return texto == null ? "" : texto;
    }

    /**
     * 'Vender rápido' with 'F2' gives 'Vender rápido <F2>'. A null or blank shortcut returns the
     * description alone.
     */
    static String textoTooltip(String descricao, String atalho) {
        if (atalho == null || atalho.isBlank()) {
            return descricao;
        }
        return descricao + " <" + atalho + ">";
    }

// Método para pesquisar produto
    private void pesquisarProduto() {

        quantidadePesquisaAtual = BigDecimal.ONE;
        pesquisa.setTextoPesq(txPesquisa.getText());
    }

    /**
     * Ignored until the deferred setup in initialize has created the search service.
     */
    private void abrirPesquisaAvancada() {
        if (pesquisa == null) {
            return;
        }

        quantidadePesquisaAtual = BigDecimal.ONE;
        pesquisa.abrirPesquisaAvancada(txPesquisa.getText());
    }

// Método para vender produto
    private void venderAvancado() {
        if (!validarProdutoSelecionadoParaVenda()) {
            return;
        }

        BigDecimal estoqueAtual = estoqueAvancado();
        BigDecimal precoInicial = precoVendaAvancada();
        AtomicReference<QuantidadeProdutoController.VendaQuantidade> vendaConfirmada = new AtomicReference<>();
        try {
            janelaAuxiliar.showComPerfilTelaPrincipal("Vender", "/fxml/pdv/legacy/quantidadeProduto.fxml", (QuantidadeProdutoController controller) -> {
                controller.carregar(
                    itemRetorno.isAtacado(),
                    BigDecimal.ONE,
                    precoInicial,
                    itemRetorno.getQuantAtacado(),
                    itemRetorno.getPrecoAtacado(),
                    estoqueAtual,
                    vendaConfirmada::set
                );
            });
            if (vendaConfirmada.get() != null) {
                venderItemAvancado(vendaConfirmada.get());
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Applies the same lot and LORLANEX checks as quick sale, using the quantity chosen in the
     * window. LORLANEX items are inserted only from that window's callback and the method returns.
     * Others are inserted directly with the price, discount, surcharge, note and stock from the
     * window.
     */
    private void venderItemAvancado(QuantidadeProdutoController.VendaQuantidade venda) {
        if (itemRetorno == null || venda == null) {
            return;
        }

        if (itemRetorno.isLoteValidade() || itemRetorno.getClassesngpc() > 0) {
            try {
                LoteVendaLorlanexRepository.validarDisponibilidadeAntesDaVenda(itemRetorno.getIdProduto(),
                    quantidadeControladaSolicitada(venda.getQuantidade()));
            } catch (Exception e) {
                Alerta.mostrarAlerta(stage, e.getMessage());
                return;
            }
        }

        if (itemRetorno.getClassesngpc() > 0) {
            try {
                janelaAuxiliar.showComPerfilTelaPrincipal("LORLANEX", "/fxml/lorlanex/saidaLorlanex.fxml", (SaidaLORLANEXController controller) -> {
                    controller.configurarProdutoLorlanex(itemRetorno.getClassesngpc(), itemRetorno.getTiposngpc(),
                            itemRetorno.getTipoReceituarioLorlanex(), itemRetorno.getValidadeReceitaLorlanexDias(),
                            itemRetorno.isRevisaoRegraLorlanexPendente());
                    controller.setExecultar(idLorlanex -> {
                        inseItem(venda.getQuantidade(), venda.getPreco(), idLorlanex,
                            venda.getDesconto(), venda.getAcrescimo(), venda.getObservacao(), venda.getEstoque());
                        return true;
                    });
                });
            } catch (Exception e) {
                Alerta.mostrarAlerta(stage, e.getMessage());
            }
            return;
        }

        inseItem(venda.getQuantidade(), venda.getPreco(), "", venda.getDesconto(), venda.getAcrescimo(), venda.getObservacao(), venda.getEstoque());
    }

    /**
     * The wholesale price applies only when the cart's client has wholesale status; unlike quick
     * sale, the wholesale quantity is not checked. Read failures are ignored, and a null price
     * becomes zero.
     */
    private BigDecimal precoVendaAvancada() {
        BigDecimal preco = itemRetorno.getPreco();
        if (itemRetorno.isAtacado()) {
            try {
                if (carrinho.getCarrinho().getCliente().isStatusAtacado()) {
                    preco = itemRetorno.getPrecoAtacado();
                }
            } catch (Exception ignored) {
            }
        }
        return preco == null ? BigDecimal.ZERO : preco;
    }

    /**
     * Stock minus what the cart holds of this product, for example 10 − 3 = 7. With 'S/C' stock
     * the start value is 1000000.
     */
    private BigDecimal estoqueAvancado() {
        return estoqueDoProduto().subtract(quantidadeVendidaProdutoSelecionado());
    }

    /**
     * Null, 'S/C' or unparseable stock text all give 1000000.
     */
    private BigDecimal estoqueDoProduto() {
        if (itemRetorno == null || itemRetorno.getEstoque() == null || itemRetorno.getEstoque().equals("S/C")) {
            return new BigDecimal("1000000");
        }
        try {
            return new BigDecimal(itemRetorno.getEstoque());
        } catch (Exception ignored) {
            return new BigDecimal("1000000");
        }
    }

    /**
     * Returns zero when the cart store, its cart or the selection is missing. Lines with a null
     * quantity are skipped.
     */
    private BigDecimal quantidadeVendidaProdutoSelecionado() {
        if (carrinho == null || carrinho.getCarrinho() == null || itemRetorno == null) {
            return BigDecimal.ZERO;
        }

        BigDecimal quantidadeVendida = BigDecimal.ZERO;
        var carrinhoAtual = carrinho.getCarrinho();
        for (int i = 0; i < carrinhoAtual.listProdSize(); i++) {
            ListProd produto = carrinhoAtual.getListProd(i);
            if (produto.getIdProduto() == itemRetorno.getIdProduto() && produto.getQuantidade() != null) {
                quantidadeVendida = quantidadeVendida.add(produto.getQuantidade());
            }
        }
        return quantidadeVendida;
    }

    // Método para abrir mesa
    private void abrirMesa() {
        System.out.println("🍽️ Abrindo comanda/mesa...");
    }

// Método para alterar produto
    private void alterarProduto() {
        
        if (!Permissao.isPermProduto() || !Permissao.isPermEditarCadProd()) {
            Alerta.mostrarAlerta(stage, "Restricao", "Acesso bloqueado pelo administrador!");
            
            return;
        }
        
        if (itemRetorno == null) {
            Alerta.mostrarAlerta(stage, "Selecione um produto antes de alterar.");
            return;
        }
        
        try {
            
            PdvJanelaAuxiliar janelaAuxiliar = new PdvJanelaAuxiliar(stage);
            
            janelaAuxiliar.showFull("Alteração de Produto","/fxml/main/cadastroProduto.fxml",(CadastroProdutoController cont) ->{
                
                cont.carregarProduto(itemRetorno.getIdProduto());
                cont.setAoSalvar(() -> {
                    limparPesquisaProduto();
                });
                
            } );
            
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
        
    }

// Método para abrir grade
    private void abrirGrade() {
        if (!validarProdutoSelecionadoParaVenda() || pesquisa == null) {
            return;
        }

        String produto = itemRetorno.getProduto() == null ? "" : itemRetorno.getProduto();
        txPesquisa.setText(produto);
        pesquisa.Grade(itemRetorno.getIdProduto(), produto);
    }

    /**
     * Every sale action and abrirGrade start here. With nothing selected it shows an alert and
     * returns false.
     */
    private boolean validarProdutoSelecionadoParaVenda() {
        if (itemRetorno != null) {
            return true;
        }
        Alerta.mostrarAlerta(stage, "Selecione um produto antes de vender.");
        return false;
    }

    private void inicializarCampos() {
        Texto.campoPesquisa(txPesquisa);
    }

    /**
     * Reads the session's employee name at call time; nothing here refreshes it on its own.
     */
    public void atualizarUsuarioLogado() {
        txUsuarioLogado.setText(valorPadrao(SessaoAplicacao.nomeFuncionario, "NÃO INFORMADO"));
    }

    private String valorPadrao(String valor, String padrao) {
        return valor == null || valor.isBlank() ? padrao : valor;
    }

    /**
     * Hiding bMesa also unmanages it, so it leaves no gap and quantidadeBotoesProdutoGerenciados
     * stops counting it. The footer metrics only pick this up on the next rescale.
     */
    private void aplicarVisibilidadePorSegmento() {
        boolean usaComanda = SegmentoRegra.usaComanda(AppContext.tipoRamoAtividade);
        bMesa.setVisible(usaComanda);
        bMesa.setManaged(usaComanda);
    }

    public void atualizarSegmento() {
        aplicarVisibilidadePorSegmento();
    }

    /**
     * The public entries run the same paths as the buttons, including validation and alerts.
     */
    public void acionarVendaRapida() {
        vendaRapida();
    }

    public void acionarVenderAvancado() {
        venderAvancado();
    }

    public void acionarAlterarProduto() {
        alterarProduto();
    }

    public void acionarAbrirGrade() {
        abrirGrade();
    }

    public void acionarPesquisaAvancada() {
        abrirPesquisaAvancada();
    }

    /**
     * Selects all the text so that typing replaces the previous search.
     */
    public void focarPesquisaProduto() {
        if (txPesquisa != null) {
            txPesquisa.requestFocus();
            txPesquisa.selectAll();
        }
    }
}
