/*
 * Builds a layout editor window. At start it loads a ClasseCss model from one stylesheet file and
 * builds seven section panels in code inside the FXML content stack. The sidebar shows one panel
 * at a time. Most controls do not write into the model as they change: their values are copied
 * into classeCss when the user leaves a section, saves or picks a theme, and
 * carregarValoresFormulario copies them back out after every model change. The global font buttons
 * and the summary adjustment buttons are the exception and write into the model at once. Salvar
 * stores the chosen PDV layout through PdvLayoutPreferencia, then the model through CssLoader,
 * then asks Tema to reload every window, while the PDV side image is read from and written to a
 * database table outside the stylesheet model.
 */
package ajuste.layout.controller;

import ajuste.layout.model.ClasseCss;
import ajuste.layout.model.CssItem;
import ajuste.layout.model.LetraFont;
import ajuste.layout.model.Sombriamento;
import ajuste.layout.service.CssLoader;

import norvotor.ui.metodos.ManuseioArquivo;
import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.Tema;

import conexao.ConexaoBD;

import core.config.PdvLayoutPreferencia;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.AccessibleRole;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

public class EditarLayoutController {

    /**
     * Reference font sizes in pixels, one row per preset. The nine columns follow the item order
     * built in calcularAjusteGlobalFonte: primary H1 and H2, secondary H1 and H2, panel H1 and H2,
     * field text, option text and general button. The second row equals the sizes
     * aplicarTamanhosPadraoTema writes, so a stylesheet left by a preset theme reads back as
     * offset 0.
     */
    private static final int[][] TAMANHOS_FONTE_TEMAS_PREDEFINIDOS = {
            {14, 12, 14, 12, 14, 12, 14, 12, 12},
            {20, 14, 14, 12, 14, 12, 14, 13, 12},
    };

    /**
     * Stylesheet file that initialize, resetarCss and aplicarTemaBranco load through CssLoader,
     * and that salvarCss, resetarCss and aplicarTemaBranco write.
     */
    private static final String CSS_PATH = "C:/ElvaVel/estilo.css";
    private static final String PANEL_STYLE = "-fx-background-color: white; -fx-background-radius: 20px; -fx-effect: innershadow(gaussian, rgba(0,0,0,0.20), 3.5, 0, 0, 0);";
    private static final String INFO_STYLE = "-fx-background-color: rgba(0,136,255,0.09); -fx-background-radius: 8px;";
    private static final String SMALL_CARD_STYLE = "-fx-background-color: white; -fx-background-radius: 5px; -fx-border-color: #e2e5eb; -fx-border-radius: 5px; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.14), 2, 0, 0, 1);";
    private static final String NAV_ACTIVE = "-fx-background-color: rgba(0,136,255,0.09); -fx-background-radius: 8px; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.25), 4, 0, 0, 0); -fx-cursor: hand;";
    private static final String NAV_INACTIVE = "-fx-background-color: white; -fx-background-radius: 8px; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 2, 0, 0, 0); -fx-cursor: hand;";
    private static final String CONTROL_STYLE = "-fx-background-color: white; -fx-background-radius: 5px; -fx-border-color: #d9e2ec; -fx-border-radius: 5px; -fx-font-size: 13px;";
    /**
     * Height and widths written by aplicarTamanhoPadraoBotao when preset sizes are applied; the
     * toggle button gets the wider value and the other three buttons the narrower one.
     */
    private static final String BOTAO_ALTURA_PADRAO = "31px";
    private static final String BOTAO_LARGURA_PADRAO = "160px";
    private static final String TOGGLE_LARGURA_PADRAO = "220px";
    /**
     * Package-visible, so other classes in the package can read them; aplicarCoresSemanticasBotoes
     * writes them into the green and red button items, and each theme card shows the green one as
     * its second swatch.
     */
    static final String COR_BOTAO_VERDE_SEMANTICO = "#00c000";
    static final String COR_BOTAO_VERMELHO_SEMANTICO = "#d60a0a";
    /**
     * Unscaled base widths. aplicarEscalaLayout and ajustarPainelResponsivo pass the content and
     * panel widths through AlraRem.rem, while card builders use CARD_WIDTH as it stands.
     */
    private static final double CONTENT_WIDTH = 492.0;
    private static final double PANEL_WIDTH = 482.0;
    private static final double CARD_WIDTH = 450.0;

    @FXML
    private AnchorPane root;
    @FXML
    private VBox sidebar;
    @FXML
    private StackPane contentStack;
    @FXML
    private ScrollPane contentScroll;
    @FXML
    private HBox navCores;
    @FXML
    private HBox navTipografia;
    @FXML
    private HBox navBotoes;
    @FXML
    private HBox navPainelCampos;
    @FXML
    private HBox navImagemPdv;
    @FXML
    private HBox navEscolhaPdv;
    @FXML
    private HBox themeBar;
    @FXML
    private Button bTemaPredefinido;
    @FXML
    private Button bResetPadrao;
    @FXML
    private Button bSalvar;

    /**
     * Window holding this view. It stays null until the deferred block in initialize finds a
     * Stage, so alerts raised before then are passed a null owner.
     */
    private Stage stage;
    /**
     * The one in-memory stylesheet model. A reset or the white theme replaces it wholesale; the
     * getter and setter lambdas of the text cards read it through this field and so keep reaching
     * the current instance.
     */
    private ClasseCss classeCss;
    /**
     * Section whose values are on screen. It is null only before the first mostrarSecao, which
     * lets that call skip capturing untouched control defaults into the model.
     */
    private Secao secaoAtual;
    /**
     * True while carregarValoresFormulario pushes model values into controls; trocarBotao checks
     * it, so a tab switch during a load does not copy half-loaded pickers back into a button item.
     */
    private boolean atualizandoFormulario;
    private VBox painelCores;
    private VBox painelTipografia;
    private VBox painelBotoes;
    private VBox painelPainelCampos;
    private VBox painelImagemPdv;
    private VBox painelEscolhaPdv;
    private VBox painelTemaPredefinido;
    /**
     * Panel whose height currently drives the sidebar height; alturaPainelListener is moved onto
     * each newly shown panel.
     */
    private VBox painelAlturaReferencia;
    /**
     * Kept as one shared instance, so removeListener in acompanharAlturaPainelAtivo detaches
     * exactly the listener that was added earlier.
     */
    private final InvalidationListener alturaPainelListener = observable -> atualizarAlturaSidebar();
    /**
     * Prevents the same listener being added to the scroll viewport bounds more than once across
     * section switches.
     */
    private boolean listenerViewportInstalado;

    private ColorPicker cpCorDestaque;
    private ColorPicker cpCorCampo;
    private ColorPicker cpCorPainelResumo;
    private Label lbCorDestaque;
    private Label lbCorCampo;
    private Label lbCorPainelResumo;

    private StackPane tipografiaStack;
    private Button tabDestaque;
    private Button tabPaineis;
    private Button tabCampos;
    private Button tabSecundarias;
    private Label lbAjusteGlobalFonte;
    private Label lbAjusteResumoPdv;
    /**
     * Uniform offset of all text sizes from the closest preset row. Null means the sizes fit no
     * row uniformly; the indicator then shows custom and ajustarTodasAsFontes stops counting
     * steps.
     */
    private Integer ajusteGlobalFonte;
    /**
     * One binding per typography card, in creation order; carregarValoresFormulario loads them all
     * and the typography capture and global font buttons apply them all.
     */
    private final List<TextBinding> textBindings = new ArrayList<>();
    /**
     * Button tab whose colors are on screen. Only the two colors differ per tab; every other
     * button setting is one shared set of controls.
     */
    private BotaoAlvo botaoAtual = BotaoAlvo.GERAL;
    private Button tabBotaoGeral;
    private Button tabBotaoConfirmacao;
    private Button tabBotaoNegacao;
    private ColorPicker cpBotaoFundo;
    private ColorPicker cpBotaoLetra;
    private Label lbBotaoFundo;
    private Label lbBotaoLetra;
    private ComboBox<LetraFont> cbBotaoFonte;
    private ComboBox<String> cbBotaoTamanho;
    private CheckBox ckBotaoNegrito;
    private ComboBox<String> cbBotaoBorda;
    private ComboBox<Sombriamento> cbBotaoSombra;
    private ComboBox<String> cbBotaoAltura;
    private ComboBox<String> cbBotaoLargura;

    private ColorPicker cpPainelFundo;
    private Label lbPainelFundo;
    private ComboBox<String> cbPainelBorda;
    private ComboBox<Sombriamento> cbPainelSombra;

    private ComboBox<String> cbCampoTamanho;
    private ComboBox<Sombriamento> cbCampoSombra;

    private ColorPicker cpTabelaFundo;
    private Label lbTabelaFundo;
    private ComboBox<String> cbTabelaBorda;
    private ComboBox<Sombriamento> cbTabelaSombra;

    private ImageView imgImagemPdv;
    private Label lbImagemPdvStatus;
    private Label lbImagemPdvVazia;
    /**
     * Set only after a successful read or upload, so a failed read is retried the next time the
     * image section opens.
     */
    private boolean imagemPdvCarregada;
    /**
     * Layout cards of the choose-PDV panel; each carries its layout number as user data for
     * selecionarPdv.
     */
    private final List<VBox> cardsPdv = new ArrayList<>();
    private Label lbPdvSelecionado;
    /**
     * Layout number picked in the panel, starting from the stored preference; it is written back
     * to PdvLayoutPreferencia only by salvarCss.
     */
    private int pdvSelecionado;

    @FXML
    private void initialize() {
        // The model must exist before any panel is built, because card builders, indicators and
        // carregarValoresFormulario all read it.
        classeCss = new CssLoader().load(CSS_PATH);
        pdvSelecionado = PdvLayoutPreferencia.carregar();
        // Computed from the file as loaded, before any control can change sizes; see
        // calcularAjusteGlobalFonte.
        ajusteGlobalFonte = calcularAjusteGlobalFonte(classeCss);
        instalarResponsivo();
        // This first scaling pass runs while the panel fields are still null, so only the content
        // stack and scroll widths are set; the pass after montarPaineis also sizes the panels.
        aplicarEscalaLayout();
        montarPaineis();
        aplicarEscalaLayout();
        iniciarEventos();
        // Opens on the colors section. Since secaoAtual is still null, nothing is captured first
        // and control defaults never reach the model.
        mostrarSecao(Secao.CORES);
        // Deferred because the scene and its window are not attached yet while FXML initialization
        // runs.
        Platform.runLater(() -> {
            if (root.getScene() != null) {
                Window janelaRaiz = root.getScene().getWindow();
                if (janelaRaiz instanceof Stage janela) {
                    stage = janela;
                    // The close request is consumed and the window closed by hand, so the
                    // registration is removed and the informational alert shown before the window
                    // goes away.
                    stage.setOnCloseRequest(event -> {
                        event.consume();
                        JanelaAuxiliar.removerRegistro(stage);
                        Alerta.mostrarInfo(stage, "Alteracoes no Layout",
                                "As alteracoes salvas ja foram aplicadas no sistema.");
                        stage.close();
                    });
                    // Once the window is known, styles are reloaded on all windows and the scaling
                    // is redone against the attached scene.
                    recarregarCSS();
                    aplicarEscalaLayout();
                }
            }
        });
    }

    /**
     * Registers aplicarEscalaLayout with AlraResponsivo so it is applied again when root changes
     * size; does nothing when no root was injected.
     */
    private void instalarResponsivo() {
        if (root == null) {
            return;
        }
        AlraResponsivo.instalar(root, this::aplicarEscalaLayout);
    }

    private void aplicarEscalaLayout() {
        if (root == null) {
            return;
        }
        // Scale factor from AlraRem for the current root; every width and padding set below is
        // derived from it.
        double escala = AlraRem.escala(root);
        double contentWidth = AlraRem.rem(escala, CONTENT_WIDTH);
        if (contentStack != null) {
            contentStack.setPrefWidth(contentWidth);
        }
        if (contentScroll != null) {
            contentScroll.setPrefViewportWidth(contentWidth);
            // The scroll pane's minimum width is the scaled content width plus another 18 units
            // scaled the same way.
            contentScroll.setMinWidth(contentWidth + AlraRem.rem(escala, 18));
        }
        ajustarPainelResponsivo(painelCores, escala);
        ajustarPainelResponsivo(painelTipografia, escala);
        ajustarPainelResponsivo(painelBotoes, escala);
        ajustarPainelResponsivo(painelPainelCampos, escala);
        ajustarPainelResponsivo(painelImagemPdv, escala);
        ajustarPainelResponsivo(painelEscolhaPdv, escala);
        ajustarPainelResponsivo(painelTemaPredefinido, escala);
        // Panel widths and padding may have changed, so the sidebar height is recomputed against
        // the active panel.
        atualizarAlturaSidebar();
    }

    private void ajustarPainelResponsivo(VBox painel, double escala) {
        if (painel == null) {
            return;
        }
        // Replaces the fixed width and padding that painelBase gave the panel with scaled values
        // built from the same numbers, 23 and 16.
        double largura = AlraRem.rem(escala, PANEL_WIDTH);
        painel.setPrefWidth(largura);
        painel.setMaxWidth(largura);
        painel.setPadding(AlraRem.insets(escala, 23, 16, 23, 16));
    }

    /**
     * Wires the sidebar entries and top-bar buttons. Every navigation goes through mostrarSecao,
     * which captures the section being left before showing the next one.
     */
    private void iniciarEventos() {
        navCores.setOnMouseClicked(e -> mostrarSecao(Secao.CORES));
        navTipografia.setOnMouseClicked(e -> mostrarSecao(Secao.TIPOGRAFIA));
        navBotoes.setOnMouseClicked(e -> mostrarSecao(Secao.BOTOES));
        navPainelCampos.setOnMouseClicked(e -> mostrarSecao(Secao.PAINEL_CAMPOS));
        navImagemPdv.setOnMouseClicked(e -> mostrarSecao(Secao.IMAGEM_PDV));
        navEscolhaPdv.setOnMouseClicked(e -> mostrarSecao(Secao.ESCOLHA_PDV));
        bTemaPredefinido.setOnAction(e -> mostrarSecao(Secao.TEMA_PREDEFINIDO));
        bResetPadrao.setOnAction(e -> resetarCss());
        bSalvar.setOnAction(e -> salvarCss());
    }

    /**
     * Builds every panel once. All seven stay children of contentStack, and mostrarSecao only
     * toggles their visibility and layout management.
     */
    private void montarPaineis() {
        painelCores = montarPainelCores();
        painelTipografia = montarPainelTipografia();
        painelBotoes = montarPainelBotoes();
        painelPainelCampos = montarPainelPainelCampos();
        painelImagemPdv = montarPainelImagemPdv();
        painelEscolhaPdv = montarPainelEscolhaPdv();
        painelTemaPredefinido = montarPainelTemaPredefinido();
        contentStack.getChildren().setAll(painelCores, painelTipografia, painelBotoes, painelPainelCampos,
                painelImagemPdv, painelEscolhaPdv, painelTemaPredefinido);
        // Added after the typography panel exists, because the control's setup refreshes the
        // summary label created inside resumoPdvCard.
        themeBar.getChildren().add(controleAjusteGlobalFonte());
    }

    /**
     * Three color cards for the highlight, secondary and main panel backgrounds. The pickers and
     * value labels are kept in fields so capture and load can reach them.
     */
    private VBox montarPainelCores() {
        VBox painel = painelBase("Cores");
        ColorCard destaque = colorCard("Cor Destaque", "Aplicada em cabeçalhos, grupos, barras e menus");
        cpCorDestaque = destaque.picker();
        lbCorDestaque = destaque.valor();

        ColorCard campo = colorCard("Cor Secundária", "Aplicada aos fundos secundários do sistema");
        cpCorCampo = campo.picker();
        lbCorCampo = campo.valor();

        ColorCard painelCard = colorCard("Cor Painel", "Aplicada ao fundo dos painéis principais do sistema");
        cpCorPainelResumo = painelCard.picker();
        lbCorPainelResumo = painelCard.valor();

        painel.getChildren().addAll(destaque.node(), campo.node(), painelCard.node());
        return painel;
    }

    private VBox montarPainelTipografia() {
        VBox painel = painelBase("Tipografia");
        HBox tabs = new HBox(4.0);
        tabs.setAlignment(Pos.CENTER_LEFT);
        tabDestaque = tabButton("Destaque", "Textos em destaque");
        tabSecundarias = tabButton("Secundárias", "Textos de apoio");
        tabPaineis = tabButton("Painéis", "Textos dos painéis");
        tabCampos = tabButton("Campos", "Textos dos campos");
        tabs.getChildren().addAll(tabDestaque, tabSecundarias, tabPaineis, tabCampos);
        tabDestaque.setOnAction(e -> trocarTipografia(TipoTexto.DESTAQUE));
        tabPaineis.setOnAction(e -> trocarTipografia(TipoTexto.PAINEIS));
        tabCampos.setOnAction(e -> trocarTipografia(TipoTexto.CAMPOS));
        tabSecundarias.setOnAction(e -> trocarTipografia(TipoTexto.SECUNDARIAS));

        // Each tab's cards live in their own VBox tagged with its TipoTexto as user data;
        // trocarTipografia compares that tag to choose the visible group.
        tipografiaStack = new StackPane();
        VBox destaque = new VBox(16.0);
        // Each textCard gets a getter and setter on classeCss and registers a TextBinding. The
        // lambdas read the classeCss field, so they keep working after a reset replaces the model.
        destaque.getChildren().addAll(
                textCard("Letra Destaque 1", "Aplicadas em títulos principais e cabeçalhos",
                        () -> classeCss.getLetraPrimariaH1(), item -> classeCss.setLetraPrimariaH1(item)),
                textCard("Letra Destaque 2", "Aplicadas em subtítulos e textos importantes",
                        () -> classeCss.getLetraPrimariaH2(), item -> classeCss.setLetraPrimariaH2(item)));
        VBox paineis = new VBox(16.0);
        // The panel tab also holds the summary card, which is not a TextBinding and edits only the
        // summary offset.
        paineis.getChildren().addAll(
                textCard("Letra Painel 1", "Aplicadas em títulos principais e cabeçalhos",
                        () -> classeCss.getPainelH1(), item -> classeCss.setPainelH1(item)),
                textCard("Letra Painel 2", "Aplicadas em subtítulos e textos importantes",
                        () -> classeCss.getPainelH2(), item -> classeCss.setPainelH2(item)),
                resumoPdvCard());
        VBox campos = new VBox(16.0);
        campos.getChildren().addAll(
                textCard("Letra Campo", "Aplicada aos textos digitados em campos",
                        () -> classeCss.getLetraCampo(), item -> classeCss.setLetraCampo(item)),
                textCard("Seleção Opção", "Aplicada a radio buttons e caixas de seleção",
                        () -> classeCss.getLetraCampoCb(), item -> classeCss.setLetraCampoCb(item)));
        VBox secundarias = new VBox(16.0);
        secundarias.getChildren().addAll(
                textCard("Letra Secundária 1", "Aplicada aos textos secundários principais",
                        () -> classeCss.getLetraSecundariaH1(), item -> classeCss.setLetraSecundariaH1(item)),
                textCard("Letra Secundária 2", "Aplicada aos textos secundários intermediários",
                        () -> classeCss.getLetraSecundariaH2(), item -> classeCss.setLetraSecundariaH2(item)));

        destaque.setUserData(TipoTexto.DESTAQUE);
        paineis.setUserData(TipoTexto.PAINEIS);
        campos.setUserData(TipoTexto.CAMPOS);
        secundarias.setUserData(TipoTexto.SECUNDARIAS);
        tipografiaStack.getChildren().setAll(destaque, paineis, campos, secundarias);
        painel.getChildren().addAll(tabs, tipografiaStack);
        // Starts on the highlight tab. The four tab buttons must already exist, because this call
        // restyles all of them.
        trocarTipografia(TipoTexto.DESTAQUE);
        return painel;
    }

    /**
     * One panel edits three button items. The tabs only switch which item's two colors are shown,
     * while font, size, bold, border, shadow, height and width are single controls shared by all
     * three.
     */
    private VBox montarPainelBotoes() {
        VBox painel = painelBase("Botões");
        HBox tabs = new HBox(4.0);
        tabs.setAlignment(Pos.CENTER_LEFT);
        tabBotaoGeral = tabButton("Geral", "Botão padrão");
        tabBotaoConfirmacao = tabButton("Confirmação", "Ações positivas");
        tabBotaoNegacao = tabButton("Negação", "Ações críticas");
        tabs.getChildren().addAll(tabBotaoGeral, tabBotaoConfirmacao, tabBotaoNegacao);
        tabBotaoGeral.setOnAction(e -> trocarBotao(BotaoAlvo.GERAL));
        tabBotaoConfirmacao.setOnAction(e -> trocarBotao(BotaoAlvo.CONFIRMACAO));
        tabBotaoNegacao.setOnAction(e -> trocarBotao(BotaoAlvo.NEGACAO));
        painel.getChildren().add(tabs);

        ColorCard fundo = colorCard("Cor de fundo", "Aplicada ao fundo do botão");
        cpBotaoFundo = fundo.picker();
        lbBotaoFundo = fundo.valor();
        ColorCard letra = colorCard("Cor Letra", "Aplicada ao texto do botão");
        cpBotaoLetra = letra.picker();
        lbBotaoLetra = letra.valor();
        painel.getChildren().addAll(fundo.node(), letra.node());

        VBox fonte = infoBlock("Tipo de fonte", "Fonte utilizada no botão");
        HBox fonteLinha = new HBox(14.0);
        cbBotaoFonte = fonteCombo();
        cbBotaoTamanho = tamanhoCombo();
        fonteLinha.getChildren().addAll(fieldBox("Fonte", cbBotaoFonte, 124), fieldBox("Tamanho", cbBotaoTamanho, 119));
        ckBotaoNegrito = new CheckBox("Negrito");
        ckBotaoNegrito.setStyle("-fx-font-family: 'Inter'; -fx-font-size: 13px; -fx-text-fill: #141414;");
        fonte.getChildren().addAll(fonteLinha, ckBotaoNegrito);
        painel.getChildren().add(fonte);

        // Values are plain numbers without a unit. setIfValue appends px on capture, and
        // setComboNumber appends any loaded value missing from these lists.
        cbBotaoBorda = valorCombo("0", "4", "8", "12", "16", "20");
        cbBotaoSombra = sombraCombo();
        cbBotaoAltura = valorCombo("24", "31", "36", "40", "45", "50", "60", "70");
        cbBotaoLargura = valorCombo("80", "100", "120", "160", "180", "220", "250", "300");
        painel.getChildren().addAll(
                simpleSettingBlock("Arredondamento Borda", "Arredondamento das bordas", cbBotaoBorda),
                simpleSettingBlock("Sombreamento", "Estilo da sombra do botão", cbBotaoSombra),
                simpleSettingBlock("Altura", "Altura do botão (px)", cbBotaoAltura),
                simpleSettingBlock("Largura", "Largura do botão (px)", cbBotaoLargura));
        // Styles the tabs for the initial GERAL target.
        atualizarAbasBotao();
        return painel;
    }

    /**
     * Groups panel, field and table settings. The panel background here edits the same model color
     * as the main panel color in the colors section.
     */
    private VBox montarPainelPainelCampos() {
        VBox painel = painelBase("Painel e Campos");
        VBox paineis = infoBlock("Painéis", null);
        ColorCard painelCor = inlineColorCard("Cor De fundo");
        cpPainelFundo = painelCor.picker();
        lbPainelFundo = painelCor.valor();
        cbPainelBorda = valorCombo("0", "4", "8", "12", "16", "20", "24");
        cbPainelSombra = sombraCombo();
        paineis.getChildren().addAll(painelCor.node(), settingRow("Arred. Borda", cbPainelBorda),
                settingRow("Sombreamento", cbPainelSombra));

        VBox campos = infoBlock("Campos", null);
        cbCampoTamanho = tamanhoCombo();
        cbCampoSombra = sombraCombo();
        campos.getChildren().addAll(settingRow("Tam. Fonte", cbCampoTamanho), settingRow("Sombreamento", cbCampoSombra));

        VBox tabelas = infoBlock("Tabelas", null);
        ColorCard tabelaCor = inlineColorCard("Cor De fundo");
        cpTabelaFundo = tabelaCor.picker();
        lbTabelaFundo = tabelaCor.valor();
        cbTabelaBorda = valorCombo("0", "4", "8", "12", "16", "20");
        cbTabelaSombra = sombraCombo();
        tabelas.getChildren().addAll(tabelaCor.node(), settingRow("Arred. Borda", cbTabelaBorda),
                settingRow("Sombreamento", cbTabelaSombra));

        painel.getChildren().addAll(paineis, campos, tabelas);
        return painel;
    }

    private VBox montarPainelImagemPdv() {
        VBox painel = painelBase("Imagem PDV");
        VBox info = infoBlock("Imagem lateral", "Aplicada no painel direito do Frente Caixa");

        // The preview has a fixed 450 by 245 size, and the image view stretches to exactly that
        // without keeping the aspect ratio.
        StackPane preview = new StackPane();
        preview.setPrefSize(450.0, 245.0);
        preview.setMinSize(450.0, 245.0);
        preview.setMaxSize(450.0, 245.0);
        preview.setStyle("-fx-background-color: #454d7a; -fx-background-radius: 5px; -fx-border-color: #e2e5eb; -fx-border-radius: 5px;");
        imgImagemPdv = new ImageView();
        imgImagemPdv.setFitWidth(450.0);
        imgImagemPdv.setFitHeight(245.0);
        imgImagemPdv.setPreserveRatio(false);
        imgImagemPdv.setSmooth(true);
        imgImagemPdv.setCache(true);
        lbImagemPdvVazia = new Label("Sem imagem configurada");
        lbImagemPdvVazia.setStyle("-fx-font-family: 'Inter'; -fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: white;");
        // The placeholder label sits above the image view in the stack until
        // atualizarPreviewImagemPdv hides it.
        preview.getChildren().addAll(imgImagemPdv, lbImagemPdvVazia);

        Button alterar = new Button("Alterar imagem");
        alterar.setMnemonicParsing(false);
        alterar.setPrefHeight(42.0);
        alterar.setPrefWidth(180.0);
        alterar.setStyle("-fx-background-color: white; -fx-background-radius: 12px; -fx-border-color: #dfe3ea; "
                + "-fx-border-radius: 12px; -fx-text-fill: #0088ff; -fx-font-family: 'Inter'; "
                + "-fx-font-size: 15px; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 3, 0, 0, 1);");
        alterar.setOnAction(e -> alterarImagemPdv());
        HBox acao = new HBox(alterar);
        acao.setAlignment(Pos.CENTER);
        lbImagemPdvStatus = textoCinza("Clique para carregar a imagem atual.", 13, false);
        painel.getChildren().addAll(info, preview, acao, lbImagemPdvStatus);
        return painel;
    }

    private VBox montarPainelEscolhaPdv() {
        VBox painel = painelBase("Escolha de PDV");
        VBox info = infoBlock("Modelo do Frente Caixa", "Escolha a organização da tela que será aberta ao iniciar uma venda.");

        // Cleared first, so building this panel again would not leave old cards that selecionarPdv
        // keeps restyling.
        cardsPdv.clear();
        HBox opcoes = new HBox(9.0);
        opcoes.setAlignment(Pos.CENTER);
        opcoes.getChildren().addAll(
                criarCardPdv(1, "PDV 1", "Tabela ampla"),
                criarCardPdv(2, "PDV 2", "Painel lateral"),
                criarCardPdv(3, "PDV 3", "Modelo clássico"));

        lbPdvSelecionado = textoCinza("", 13, true);
        lbPdvSelecionado.setId("lbPdvSelecionado");
        lbPdvSelecionado.setMaxWidth(CARD_WIDTH);
        // Applies the stored preference so its card starts highlighted; the label exists by now,
        // so its text is set as well.
        selecionarPdv(pdvSelecionado);

        painel.getChildren().addAll(info, opcoes, lbPdvSelecionado);
        return painel;
    }

    /**
     * Builds a focusable card with the button accessibility role. A mouse click or Enter or Space
     * selects the layout, and the key event is consumed.
     */
    private VBox criarCardPdv(int tipoPdv, String nome, String descricao) {
        VBox card = new VBox(7.0);
        card.setId("cardPdv" + tipoPdv);
        // Holds the boxed layout number, which selecionarPdv compares with equals.
        card.setUserData(tipoPdv);
        card.setAlignment(Pos.TOP_CENTER);
        card.setPrefSize(144.0, 145.0);
        card.setMinSize(0.0, 145.0);
        card.setMaxWidth(Double.MAX_VALUE);
        card.setPadding(new Insets(9.0));
        card.setAccessibleRole(AccessibleRole.BUTTON);
        card.setAccessibleText("Selecionar " + nome);
        card.setFocusTraversable(true);
        HBox.setHgrow(card, Priority.ALWAYS);

        Label tituloCard = titulo(nome, 15);
        Label descricaoCard = textoCinza(descricao, 11, false);
        descricaoCard.setTextAlignment(TextAlignment.CENTER);
        descricaoCard.setAlignment(Pos.CENTER);
        descricaoCard.setMaxWidth(Double.MAX_VALUE);
        card.getChildren().addAll(tituloCard, criarMiniaturaPdv(tipoPdv), descricaoCard);

        card.setOnMouseClicked(event -> selecionarPdv(tipoPdv));
        card.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.SPACE) {
                selecionarPdv(tipoPdv);
                event.consume();
            }
        });

        cardsPdv.add(card);
        return card;
    }

    private StackPane criarMiniaturaPdv(int tipoPdv) {
        StackPane moldura = new StackPane();
        moldura.setPrefSize(122.0, 78.0);
        moldura.setMinSize(122.0, 78.0);
        moldura.setMaxSize(122.0, 78.0);
        moldura.setPadding(new Insets(5.0));
        moldura.setStyle("-fx-background-color: #b7dff2; -fx-background-radius: 4px; -fx-border-color: #9bb9c8; -fx-border-radius: 4px;");

        // Numbers other than 1 and 2 fall through to the third thumbnail, so any stored value
        // still renders a preview.
        Node conteudo = switch (tipoPdv) {
            case 1 -> miniaturaPdv1();
            case 2 -> miniaturaPdv2();
            default -> miniaturaPdv3();
        };
        moldura.getChildren().add(conteudo);
        return moldura;
    }

    /**
     * Schematic thumbnail of fixed-size colored regions. Heights 8, 39 and 15 plus two gaps of 3
     * fill the 68-pixel height, and footer widths 27, 53 and 26 plus two gaps fill 112.
     */
    private VBox miniaturaPdv1() {
        VBox tela = new VBox(3.0);
        tela.setPrefSize(112.0, 68.0);
        Region busca = regiao(112.0, 8.0, "#ffffff");
        Region tabela = regiao(112.0, 39.0, "#fffed5");
        HBox rodape = new HBox(3.0,
                regiao(27.0, 15.0, "#e7f3ff"),
                regiao(53.0, 15.0, "#e7f3ff"),
                regiao(26.0, 15.0, "#e7f3ff"));
        tela.getChildren().addAll(busca, tabela, rodape);
        return tela;
    }

    /**
     * Side column 31 wide and sale column 78 wide plus one 3-pixel gap fill 112. Column heights 31
     * + 10 + 21 plus two gaps, and 9 + 56 plus one gap, each reach 68.
     */
    private HBox miniaturaPdv2() {
        HBox tela = new HBox(3.0);
        tela.setPrefSize(112.0, 68.0);
        VBox lateral = new VBox(3.0,
                regiao(31.0, 31.0, "#075957"),
                regiao(31.0, 10.0, "#ffffff"),
                regiao(31.0, 21.0, "#e7f3ff"));
        VBox venda = new VBox(3.0, regiao(78.0, 9.0, "#ffffff"), regiao(78.0, 56.0, "#fffed5"));
        tela.getChildren().addAll(lateral, venda);
        return tela;
    }

    /**
     * Columns 25, 57 and 24 wide plus two gaps of 3 fill 112. Each column's two heights plus one
     * gap reach 68, for example 28 + 37 + 3.
     */
    private HBox miniaturaPdv3() {
        HBox tela = new HBox(3.0);
        tela.setPrefSize(112.0, 68.0);
        VBox esquerda = new VBox(3.0, regiao(25.0, 28.0, "#075957"), regiao(25.0, 37.0, "#e7f3ff"));
        VBox centro = new VBox(3.0, regiao(57.0, 9.0, "#ffffff"), regiao(57.0, 56.0, "#fffed5"));
        VBox direita = new VBox(3.0, regiao(24.0, 22.0, "#e7f3ff"), regiao(24.0, 43.0, "#d5eaff"));
        tela.getChildren().addAll(esquerda, centro, direita);
        return tela;
    }

    /**
     * Min, pref and max are pinned to one size so the region cannot stretch or shrink inside its
     * box.
     */
    private Region regiao(double largura, double altura, String cor) {
        Region regiao = new Region();
        regiao.setPrefSize(largura, altura);
        regiao.setMinSize(largura, altura);
        regiao.setMaxSize(largura, altura);
        regiao.setStyle("-fx-background-color: " + cor + "; -fx-background-radius: 2px;");
        return regiao;
    }

    /**
     * Only records the choice and restyles the cards; nothing is persisted until salvarCss. The
     * highlighted style goes to the card whose user data equals the number, and every other card
     * gets the plain style.
     */
    private void selecionarPdv(int tipoPdv) {
        pdvSelecionado = tipoPdv;
        for (VBox card : cardsPdv) {
            boolean selecionado = card.getUserData().equals(tipoPdv);
            card.setStyle(selecionado
                    ? "-fx-background-color: rgba(0,136,255,0.10); -fx-background-radius: 8px; "
                    + "-fx-border-color: #0088ff; -fx-border-width: 3px; -fx-border-radius: 8px; "
                    + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.22), 4, 0, 0, 1); -fx-cursor: hand;"
                    : "-fx-background-color: white; -fx-background-radius: 8px; -fx-border-color: #dfe3ea; "
                    + "-fx-border-width: 1px; -fx-border-radius: 8px; "
                    + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.12), 2, 0, 0, 1); -fx-cursor: hand;");
        }
        // Null when called before the label is created.
        if (lbPdvSelecionado != null) {
            lbPdvSelecionado.setText("PDV " + tipoPdv + " selecionado. Clique em Salvar para aplicar.");
        }
    }

    /**
     * Eight theme cards in four rows of two; clicking one calls aplicarTema.
     */
    private VBox montarPainelTemaPredefinido() {
        VBox painel = painelBase("Tema Predefinido");
        HBox linha1 = new HBox(12.0);
        HBox linha2 = new HBox(12.0);
        HBox linha3 = new HBox(12.0);
        HBox linha4 = new HBox(12.0);
        linha1.getChildren().addAll(themeCard(Theme.branco()), themeCard(Theme.verde()));
        linha2.getChildren().addAll(themeCard(Theme.amarelo()), themeCard(Theme.vermelho()));
        linha3.getChildren().addAll(themeCard(Theme.laranja()), themeCard(Theme.rosa()));
        linha4.getChildren().addAll(themeCard(Theme.preto()), themeCard(Theme.neutro()));
        painel.getChildren().addAll(linha1, linha2, linha3, linha4);
        return painel;
    }

    /**
     * Copies the leaving section's controls into classeCss, then reloads every control from the
     * model, so the entering panel already reflects the edits just captured. Visibility and
     * managed flags change together so hidden panels take no space in the stack.
     */
    private void mostrarSecao(Secao secao) {
        if (secaoAtual != null) {
            capturarFormularioAtual();
        }
        secaoAtual = secao;
        carregarValoresFormulario();
        painelCores.setVisible(secao == Secao.CORES);
        painelCores.setManaged(secao == Secao.CORES);
        painelTipografia.setVisible(secao == Secao.TIPOGRAFIA);
        painelTipografia.setManaged(secao == Secao.TIPOGRAFIA);
        painelBotoes.setVisible(secao == Secao.BOTOES);
        painelBotoes.setManaged(secao == Secao.BOTOES);
        painelPainelCampos.setVisible(secao == Secao.PAINEL_CAMPOS);
        painelPainelCampos.setManaged(secao == Secao.PAINEL_CAMPOS);
        painelImagemPdv.setVisible(secao == Secao.IMAGEM_PDV);
        painelImagemPdv.setManaged(secao == Secao.IMAGEM_PDV);
        painelEscolhaPdv.setVisible(secao == Secao.ESCOLHA_PDV);
        painelEscolhaPdv.setManaged(secao == Secao.ESCOLHA_PDV);
        painelTemaPredefinido.setVisible(secao == Secao.TEMA_PREDEFINIDO);
        painelTemaPredefinido.setManaged(secao == Secao.TEMA_PREDEFINIDO);
        // The sidebar height now follows the panel being shown.
        acompanharAlturaPainelAtivo(painelDaSecao(secao));
        atualizarMenu(secao);
        // The image is fetched from the database lazily, only when its section opens and only
        // until one load succeeds.
        if (secao == Secao.IMAGEM_PDV && !imagemPdvCarregada) {
            carregarImagemPdv();
        }
        // Each section change starts scrolled to the top.
        contentScroll.setVvalue(0);
    }

    private VBox painelDaSecao(Secao secao) {
        return switch (secao) {
            case CORES -> painelCores;
            case TIPOGRAFIA -> painelTipografia;
            case BOTOES -> painelBotoes;
            case PAINEL_CAMPOS -> painelPainelCampos;
            case IMAGEM_PDV -> painelImagemPdv;
            case ESCOLHA_PDV -> painelEscolhaPdv;
            case TEMA_PREDEFINIDO -> painelTemaPredefinido;
        };
    }

    /**
     * Moves the shared height listener from the previous panel to the new one, so only the visible
     * panel's height resizes the sidebar. The viewport listener is added on the first call and
     * kept from then on.
     */
    private void acompanharAlturaPainelAtivo(VBox painelAtivo) {
        if (painelAlturaReferencia != null) {
            painelAlturaReferencia.heightProperty().removeListener(alturaPainelListener);
        }
        painelAlturaReferencia = painelAtivo;
        painelAlturaReferencia.heightProperty().addListener(alturaPainelListener);
        if (!listenerViewportInstalado) {
            contentScroll.viewportBoundsProperty().addListener(alturaPainelListener);
            listenerViewportInstalado = true;
        }
        atualizarAlturaSidebar();
    }

    /**
     * The sidebar height follows the active panel, but never exceeds the visible viewport. For
     * example, a 900-pixel panel in a 600-pixel viewport gives 600, and a 400-pixel panel gives
     * 400. A viewport height of 0, before layout, falls back to the panel height, and the result
     * never goes below the sidebar's own minimum height.
     */
    private void atualizarAlturaSidebar() {
        if (sidebar == null || painelAlturaReferencia == null || contentScroll == null) {
            return;
        }
        double alturaPainel = painelAlturaReferencia.getHeight();
        // The panel is not laid out yet; the current height is kept until the listener fires
        // again.
        if (alturaPainel <= 0) {
            return;
        }
        double alturaViewport = contentScroll.getViewportBounds().getHeight();
        double alturaAlvo = alturaViewport > 0 ? Math.min(alturaPainel, alturaViewport) : alturaPainel;
        alturaAlvo = Math.max(alturaAlvo, sidebar.minHeight(-1));
        sidebar.setPrefHeight(alturaAlvo);
    }

    /**
     * The theme section has no sidebar entry, so showing it leaves all six entries in the inactive
     * style.
     */
    private void atualizarMenu(Secao secao) {
        navCores.setStyle(secao == Secao.CORES ? NAV_ACTIVE : NAV_INACTIVE);
        navTipografia.setStyle(secao == Secao.TIPOGRAFIA ? NAV_ACTIVE : NAV_INACTIVE);
        navBotoes.setStyle(secao == Secao.BOTOES ? NAV_ACTIVE : NAV_INACTIVE);
        navPainelCampos.setStyle(secao == Secao.PAINEL_CAMPOS ? NAV_ACTIVE : NAV_INACTIVE);
        navImagemPdv.setStyle(secao == Secao.IMAGEM_PDV ? NAV_ACTIVE : NAV_INACTIVE);
        navEscolhaPdv.setStyle(secao == Secao.ESCOLHA_PDV ? NAV_ACTIVE : NAV_INACTIVE);
    }

    /**
     * User data is compared by identity with the enum constant, so only the group tagged with that
     * constant in montarPainelTipografia is shown and managed.
     */
    private void trocarTipografia(TipoTexto tipo) {
        for (Node node : tipografiaStack.getChildren()) {
            boolean ativo = node.getUserData() == tipo;
            node.setVisible(ativo);
            node.setManaged(ativo);
        }
        tabDestaque.setStyle(tipo == TipoTexto.DESTAQUE ? selectedTabStyle() : unselectedTabStyle());
        tabPaineis.setStyle(tipo == TipoTexto.PAINEIS ? selectedTabStyle() : unselectedTabStyle());
        tabCampos.setStyle(tipo == TipoTexto.CAMPOS ? selectedTabStyle() : unselectedTabStyle());
        tabSecundarias.setStyle(tipo == TipoTexto.SECUNDARIAS ? selectedTabStyle() : unselectedTabStyle());
    }

    /**
     * Builds the top-bar size control. The summary offset is clamped first, in case the loaded
     * panel size would put it below 1 pixel, and both indicators are filled at once.
     */
    private HBox controleAjusteGlobalFonte() {
        HBox controle = new HBox(10.0);
        controle.setAlignment(Pos.CENTER_LEFT);
        controle.setPadding(new Insets(2.0, 0.0, 2.0, 0.0));
        Label titulo = titulo("Tamanho geral", 13);
        Button diminuir = botaoAjusteFonte("−");
        Button aumentar = botaoAjusteFonte("+");
        lbAjusteGlobalFonte = textoCinza("Padrão", 13, true);
        lbAjusteGlobalFonte.setMinWidth(58.0);
        atualizarIndicadorAjusteFonte();
        normalizarAjusteResumoPdv();
        atualizarIndicadorResumoPdv();

        diminuir.setOnAction(e -> ajustarTodasAsFontes(-1));
        aumentar.setOnAction(e -> ajustarTodasAsFontes(1));
        controle.getChildren().addAll(titulo, diminuir, lbAjusteGlobalFonte, aumentar);
        return controle;
    }

    /**
     * The sign is shown as a graphic-only label so its color and weight come from the label style;
     * the button size is pinned to 34 by 30.
     */
    private Button botaoAjusteFonte(String texto) {
        Button botao = new Button(texto);
        botao.setMnemonicParsing(false);
        Label sinal = new Label(texto);
        sinal.setStyle("-fx-text-fill: #003fce; -fx-font-family: 'Inter'; -fx-font-size: 16px; -fx-font-weight: bold;");
        botao.setGraphic(sinal);
        botao.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        botao.setPrefSize(34.0, 30.0);
        botao.setMinSize(34.0, 30.0);
        botao.setMaxSize(34.0, 30.0);
        botao.setStyle("-fx-background-color: white; -fx-background-radius: 5px; -fx-border-color: #d9e2ec; -fx-border-radius: 5px; -fx-text-fill: #003fce; -fx-font-family: 'Inter'; -fx-font-size: 16px; -fx-font-weight: bold;");
        return botao;
    }

    /**
     * Shifts every text size by the increment and writes it into the model at once, whatever
     * section is shown. Each binding moves its size combo and then applies. The button size combo
     * moves too, and capturarBotaoAtual writes it and the shared settings into all three button
     * items. The panel section's field size combo is then re-read from the field text item the
     * bindings just changed, keeping both controls in step.
     */
    private void ajustarTodasAsFontes(int incremento) {
        textBindings.forEach(binding -> {
            binding.ajustarTamanho(incremento);
            binding.apply();
        });
        ajustarComboTamanho(cbBotaoTamanho, incremento);
        capturarBotaoAtual();
        setComboNumber(cbCampoTamanho, classeCss.getLetraCampo().getTamanhoFonte(), "15");
        // A null offset means custom sizes, so no step count is kept and the indicator stays on
        // custom.
        if (ajusteGlobalFonte != null) {
            ajusteGlobalFonte += incremento;
        }
        atualizarIndicadorAjusteFonte();
        // The panel title size may have dropped, so the summary offset is clamped again before it
        // is shown.
        normalizarAjusteResumoPdv();
        atualizarIndicadorResumoPdv();
    }

    /**
     * Moves a numeric combo value by the increment, with a floor of 1. For example, 10 with -1
     * gives 9, which is outside the 10 to 45 list, so it is appended before being selected; 1 with
     * -1 stays 1. Empty or non-numeric values are left as they are.
     */
    private void ajustarComboTamanho(ComboBox<String> combo, int incremento) {
        if (combo == null || combo.getValue() == null || combo.getValue().isBlank()) {
            return;
        }
        try {
            int novoTamanho = Math.max(1, Integer.parseInt(combo.getValue()) + incremento);
            String novoValor = Integer.toString(novoTamanho);
            if (!combo.getItems().contains(novoValor)) {
                combo.getItems().add(novoValor);
            }
            combo.getSelectionModel().select(novoValor);
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Null shows custom and 0 shows default; positive offsets get a plus sign, so 2 shows +2 and
     * -3 shows -3.
     */
    private void atualizarIndicadorAjusteFonte() {
        if (lbAjusteGlobalFonte == null) {
            return;
        }
        if (ajusteGlobalFonte == null) {
            lbAjusteGlobalFonte.setText("Personalizado");
            return;
        }
        lbAjusteGlobalFonte.setText(ajusteGlobalFonte == 0 ? "Padrão"
                : (ajusteGlobalFonte > 0 ? "+" : "") + ajusteGlobalFonte);
    }

    /**
     * Clicking the active tab only refreshes the tab styles. Otherwise the colors on screen are
     * stored on the current target before botaoAtual changes; doing it afterwards would write them
     * into the newly chosen button.
     */
    private void trocarBotao(BotaoAlvo novo) {
        if (novo == null || novo == botaoAtual) {
            atualizarAbasBotao();
            return;
        }
        if (!atualizandoFormulario) {
            capturarCoresBotaoAtual();
        }
        botaoAtual = novo;
        carregarCoresBotaoSelecionado();
        atualizarAbasBotao();
    }

    private void atualizarAbasBotao() {
        if (tabBotaoGeral == null) {
            return;
        }
        tabBotaoGeral.setStyle(botaoAtual == BotaoAlvo.GERAL ? selectedTabStyle() : unselectedTabStyle());
        tabBotaoConfirmacao.setStyle(botaoAtual == BotaoAlvo.CONFIRMACAO ? selectedTabStyle() : unselectedTabStyle());
        tabBotaoNegacao.setStyle(botaoAtual == BotaoAlvo.NEGACAO ? selectedTabStyle() : unselectedTabStyle());
    }

    /**
     * Copies only the controls of secaoAtual into the model; the image, PDV and theme sections
     * have nothing captured here. The main panel color is edited both in the colors and in the
     * panel section, and whichever is captured last wins.
     */
    private void capturarFormularioAtual() {
        if (classeCss == null) {
            return;
        }
        if (secaoAtual == Secao.CORES) {
            classeCss.getBackdownPrimaria().setCorFundo(toHex(cpCorDestaque.getValue()));
            classeCss.getBackdownSecundaria().setCorFundo(toHex(cpCorCampo.getValue()));
            classeCss.getPainel().setCorFundo(toHex(cpCorPainelResumo.getValue()));
        }
        if (secaoAtual == Secao.TIPOGRAFIA) {
            // Applies every binding, then clamps the summary offset again against a panel title
            // size that may have changed.
            textBindings.forEach(TextBinding::apply);
            normalizarAjusteResumoPdv();
            atualizarIndicadorResumoPdv();
        }
        if (secaoAtual == Secao.BOTOES) {
            capturarBotaoAtual();
        }
        if (secaoAtual == Secao.PAINEL_CAMPOS) {
            classeCss.getPainel().setCorFundo(toHex(cpPainelFundo.getValue()));
            // Combo values are stored with px appended; an empty combo leaves the model value as
            // it was.
            setIfValue(cbPainelBorda, classeCss.getPainel()::setArrendBorda, "px");
            setSombra(cbPainelSombra, classeCss.getPainel()::setSombriamento);
            setIfValue(cbCampoTamanho, classeCss.getLetraCampo()::setTamanhoFonte, "px");
            setSombra(cbCampoSombra, classeCss.getLetraCampo()::setSombriamento);
            classeCss.getTabela().setCorFundo(toHex(cpTabelaFundo.getValue()));
            setIfValue(cbTabelaBorda, classeCss.getTabela()::setArrendBorda, "px");
            setSombra(cbTabelaSombra, classeCss.getTabela()::setSombriamento);
        }
    }

    /**
     * Pushes the whole model into every control of every panel, not only the visible one. The
     * fallbacks are shown when the model has no value or an unparseable one. The flag is reset in
     * finally, so an exception here cannot leave later tab switches skipping their capture.
     */
    private void carregarValoresFormulario() {
        atualizandoFormulario = true;
        try {
        setColor(cpCorDestaque, lbCorDestaque, classeCss.getBackdownPrimaria().getCorFundo(), "#003ece");
        setColor(cpCorCampo, lbCorCampo, classeCss.getBackdownSecundaria().getCorFundo(), "#f2f2f7");
        setColor(cpCorPainelResumo, lbCorPainelResumo, classeCss.getPainel().getCorFundo(), "#ffffff");
        textBindings.forEach(TextBinding::load);
        carregarBotaoSelecionado();
        atualizarAbasBotao();
        setColor(cpPainelFundo, lbPainelFundo, classeCss.getPainel().getCorFundo(), "#ffffff");
        setComboNumber(cbPainelBorda, classeCss.getPainel().getArrendBorda(), "8");
        setComboSombra(cbPainelSombra, classeCss.getPainel().getSombriamento());
        setComboNumber(cbCampoTamanho, classeCss.getLetraCampo().getTamanhoFonte(), "15");
        setComboSombra(cbCampoSombra, classeCss.getLetraCampo().getSombriamento());
        setColor(cpTabelaFundo, lbTabelaFundo, classeCss.getTabela().getCorFundo(), "#eeeeee");
        setComboNumber(cbTabelaBorda, classeCss.getTabela().getArrendBorda(), "4");
        setComboSombra(cbTabelaSombra, classeCss.getTabela().getSombriamento());
        atualizarIndicadorResumoPdv();
        } finally {
            atualizandoFormulario = false;
        }
    }

    /**
     * Colors come from the selected button item, but the shared settings are always read from the
     * general button. Because capture writes the shared values into all three items, they normally
     * agree.
     */
    private void carregarBotaoSelecionado() {
        carregarCoresBotaoSelecionado();
        var configuracaoComum = classeCss.getBotao();
        setComboFonte(cbBotaoFonte, configuracaoComum.getTipoFonte(), "Inter");
        setComboNumber(cbBotaoTamanho, configuracaoComum.getTamanhoFonte(), "16");
        ckBotaoNegrito.setSelected(clean(configuracaoComum.getNegrito()).equalsIgnoreCase("bold"));
        setComboNumber(cbBotaoBorda, configuracaoComum.getArrendBorda(), "5");
        setComboSombra(cbBotaoSombra, configuracaoComum.getSombriamento());
        setComboNumber(cbBotaoAltura, configuracaoComum.getAltura(), "31");
        setComboNumber(cbBotaoLargura, configuracaoComum.getLargura(), "220");
    }

    /**
     * Stores the current tab's colors, then writes the shared controls into each of the three
     * button items; does nothing before the buttons panel exists.
     */
    private void capturarBotaoAtual() {
        if (cpBotaoFundo == null) {
            return;
        }
        capturarCoresBotaoAtual();
        for (BotaoAlvo alvo : BotaoAlvo.values()) {
            aplicarConfiguracaoComumBotao(alvo);
        }
    }

    /**
     * Shows the two colors of the button item for botaoAtual, with white and black fallbacks.
     */
    private void carregarCoresBotaoSelecionado() {
        if (cpBotaoFundo == null) {
            return;
        }
        var item = getBotaoItem(botaoAtual);
        setColor(cpBotaoFundo, lbBotaoFundo, item.getCorFundo(), "#ffffff");
        setColor(cpBotaoLetra, lbBotaoLetra, item.getCorLetra(), "#000000");
    }

    /**
     * Edits the clone() result of the current item and hands it back through setBotaoItem, so the
     * model receives the item through its own setter.
     */
    private void capturarCoresBotaoAtual() {
        if (cpBotaoFundo == null) {
            return;
        }
        var item = getBotaoItem(botaoAtual).clone();
        item.setCorFundo(toHex(cpBotaoFundo.getValue()));
        item.setCorLetra(toHex(cpBotaoLetra.getValue()));
        setBotaoItem(botaoAtual, item);
    }

    /**
     * The font is written only when one is chosen, and bold is always written as bold or normal;
     * the combos go through setIfValue and setSombra, which skip empty selections.
     */
    private void aplicarConfiguracaoComumBotao(BotaoAlvo alvo) {
        var item = getBotaoItem(alvo).clone();
        if (cbBotaoFonte.getValue() != null) {
            item.setTipoFonte(cbBotaoFonte.getValue().getFont());
        }
        setIfValue(cbBotaoTamanho, item::setTamanhoFonte, "px");
        item.setNegrito(ckBotaoNegrito.isSelected() ? "bold" : "normal");
        setIfValue(cbBotaoBorda, item::setArrendBorda, "px");
        setSombra(cbBotaoSombra, item::setSombriamento);
        setIfValue(cbBotaoAltura, item::setAltura, "px");
        setIfValue(cbBotaoLargura, item::setLargura, "px");
        setBotaoItem(alvo, item);
    }

    /**
     * Save order: capture the visible section, store the PDV choice, then write the stylesheet and
     * reload all windows. If the preference cannot be written, the method returns after the alert
     * and the stylesheet is not written either.
     */
    private void salvarCss() {
        capturarFormularioAtual();
        try {
            PdvLayoutPreferencia.salvar(pdvSelecionado);
        } catch (java.io.IOException ex) {
            Alerta.mostrarAlerta(stage, "Escolha de PDV",
                    "Nao foi possivel salvar o PDV escolhido em " + PdvLayoutPreferencia.caminhoArquivo()
                    + ": " + ex.getMessage());
            return;
        }
        CssLoader.save(CSS_PATH, classeCss);
        recarregarCSS();
        // Controls are reloaded from the model after writing, so combos show the values as stored.
        carregarValoresFormulario();
        if (stage != null) {
            Alerta.mostrarInfo(stage, "Alteracoes no Layout",
                    "As alteracoes salvas ja foram aplicadas no sistema.");
        }
    }

    /**
     * Writes the default stylesheet to the file and reloads the model from it, replacing
     * classeCss; styles reload at once without Salvar. The offset returns to 0, and controls are
     * refreshed without capturing them first, so unsaved edits are dropped.
     */
    private void resetarCss() {
        CssLoader.savePadrao(CSS_PATH);
        classeCss = new CssLoader().load(CSS_PATH);
        resetarIndicadorAjusteFonte();
        recarregarCSS();
        carregarValoresFormulario();
    }

    /**
     * Any exception from the query or the preview is reported in the status label and an alert.
     * The loaded flag stays false, so the next visit to the section tries again.
     */
    private void carregarImagemPdv() {
        try {
            atualizarPreviewImagemPdv(buscarImagemPdv());
            imagemPdvCarregada = true;
        } catch (Exception e) {
            if (lbImagemPdvStatus != null) {
                lbImagemPdvStatus.setText("Nao foi possivel carregar a imagem atual.");
            }
            Alerta.mostrarAlerta(stage, "Imagem PDV",
                    "Nao foi possivel carregar a imagem do PDV: " + e.getMessage());
        }
    }

    /**
     * Reads imagem2 from the first row the query returns. Returns null when the table has no rows
     * or the column holds SQL NULL, and the connection is closed in finally whether the read
     * succeeds or throws.
     */
    private byte[] buscarImagemPdv() throws SQLException {
        ConexaoBD db = new ConexaoBD();
        try (PreparedStatement ps = db.conexao_2.prepareStatement(
                "SELECT imagem2 FROM tbl_dadosdaempresa LIMIT 1");
             ResultSet rs = ps.executeQuery()) {
            if (rs.next()) {
                return rs.getBytes("imagem2");
            }
            return null;
        } finally {
            db.closeConexao();
        }
    }

    /**
     * Cancelling the chooser returns null and leaves everything unchanged. The chosen file is
     * passed to redimensionaImgAltaQualidade with 1280 and 1280, stored, and only then previewed,
     * so the preview never shows bytes the database did not accept.
     */
    private void alterarImagemPdv() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Selecione a imagem do PDV");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Imagens", "*.jpg", "*.jpeg", "*.png"));
        File file = fileChooser.showOpenDialog(stage);
        if (file == null) {
            return;
        }
        try {
            byte[] imagem = new ManuseioArquivo().redimensionaImgAltaQualidade(file, 1280, 1280);
            salvarImagemPdv(imagem);
            atualizarPreviewImagemPdv(imagem);
            imagemPdvCarregada = true;
            Alerta.mostrarInfo(stage, "Imagem PDV", "Imagem lateral do PDV atualizada.");
        } catch (IOException | SQLException e) {
            Alerta.mostrarAlerta(stage, "Imagem PDV",
                    "Nao foi possivel alterar a imagem do PDV: " + e.getMessage());
        }
    }

    /**
     * The UPDATE has no WHERE clause, so every row of the table receives the new bytes. The
     * connection is closed in finally.
     */
    private void salvarImagemPdv(byte[] imagem) throws SQLException {
        ConexaoBD db = new ConexaoBD();
        try (PreparedStatement ps = db.conexao_2.prepareStatement(
                "UPDATE tbl_dadosdaempresa SET imagem2 = ?")) {
            ps.setBytes(1, imagem);
            ps.executeUpdate();
        } finally {
            db.closeConexao();
        }
    }

    /**
     * Null or zero-length bytes clear the view and bring back the placeholder. Otherwise the bytes
     * are decoded into an Image, and the placeholder is hidden and unmanaged.
     */
    private void atualizarPreviewImagemPdv(byte[] imagem) {
        boolean temImagem = imagem != null && imagem.length > 0;
        if (!temImagem) {
            imgImagemPdv.setImage(null);
            lbImagemPdvVazia.setVisible(true);
            lbImagemPdvVazia.setManaged(true);
            lbImagemPdvStatus.setText("Nenhuma imagem lateral configurada.");
            return;
        }
        Image image = new Image(new ByteArrayInputStream(imagem));
        imgImagemPdv.setImage(image);
        lbImagemPdvVazia.setVisible(false);
        lbImagemPdvVazia.setManaged(false);
        lbImagemPdvStatus.setText("Imagem atual carregada do PDV.");
    }

    /**
     * Presets other than white change only the in-memory model: base colors first, then the
     * semantic button colors, then per-theme details that may override the panel and button colors
     * just set, and last the fixed sizes. Nothing is written to disk or reloaded until Salvar.
     */
    private void aplicarTema(Theme tema) {
        if (tema.detalhe() == TemaDetalhe.BRANCO) {
            aplicarTemaBranco();
            return;
        }
        // Captures pending edits of the shown section before the theme overwrites model fields.
        capturarFormularioAtual();
        classeCss.getBackdownPrimaria().setCorFundo(tema.destaque());
        classeCss.getBackdownSecundaria().setCorFundo(tema.campo());
        classeCss.getPainel().setCorFundo(tema.painel());
        classeCss.getTabela().setCorFundo(tema.campo());
        aplicarCoresSemanticasBotoes(classeCss);
        classeCss.getBotao().setCorFundo(tema.painel());
        // Clears the general button border; only some detail methods set a new one.
        classeCss.getBotao().setCorBorda(null);

        switch (tema.detalhe()) {
            case AZUL -> aplicarDetalhesTemaAzul();
            case VERDE -> aplicarDetalhesTemaVerde();
            case AMARELO -> aplicarDetalhesTemaAmarelo();
            case LARANJA -> aplicarDetalhesTemaLaranja();
            case ROSA -> aplicarDetalhesTemaRosa();
            case PRETO -> aplicarDetalhesTemaPreto();
            case VERMELHO -> aplicarDetalhesTemaVermelho();
            case NEUTRO -> aplicarDetalhesTemaNeutro();
            // NENHUM adds no details, and BRANCO never reaches this switch because it returned
            // above.
            default -> {
            }
        }

        // Runs after the details, so, for example, secondary H1 ends at 14px and panel H1 at 14px
        // even though every detail method writes 16px and 24px.
        aplicarTamanhosPadraoTema(classeCss);
        resetarIndicadorAjusteFonte();
        carregarValoresFormulario();
        // Returns to the colors section so the new base colors are what the user sees first.
        mostrarSecao(Secao.CORES);
    }

    /**
     * The white preset is written to the file by CssLoader.saveBranco and loaded back, so unlike
     * the other themes it replaces classeCss and takes effect on all windows at once.
     */
    private void aplicarTemaBranco() {
        CssLoader.saveBranco(CSS_PATH);
        classeCss = new CssLoader().load(CSS_PATH);
        resetarIndicadorAjusteFonte();
        recarregarCSS();
        carregarValoresFormulario();
        mostrarSecao(Secao.CORES);
    }

    private void resetarIndicadorAjusteFonte() {
        ajusteGlobalFonte = 0;
        atualizarIndicadorAjusteFonte();
    }

    /**
     * Finds the one offset by which all nine text and button sizes differ from a preset row,
     * preferring the smallest offset in absolute value. For example, sizes
     * 15,13,15,13,15,13,15,13,13 match the first row plus 1. The second row gives 15-20=-5 and
     * then 13-14=-1, a mismatch, so the result is 1. Returns null when no row fits or any size is
     * missing or not a plain pixel integer.
     */
    static Integer calcularAjusteGlobalFonte(ClasseCss css) {
        if (css == null) {
            return null;
        }
        CssItem[] itens = {
                css.getLetraPrimariaH1(),
                css.getLetraPrimariaH2(),
                css.getLetraSecundariaH1(),
                css.getLetraSecundariaH2(),
                css.getPainelH1(),
                css.getPainelH2(),
                css.getLetraCampo(),
                css.getLetraCampoCb(),
                css.getBotao()
        };
        Integer melhorAjuste = null;
        // The strict comparison keeps the earlier row when two offsets tie in absolute value.
        for (int[] tamanhosPadrao : TAMANHOS_FONTE_TEMAS_PREDEFINIDOS) {
            Integer ajuste = calcularAjusteUniforme(itens, tamanhosPadrao);
            if (ajuste != null && (melhorAjuste == null
                    || Math.abs(ajuste) < Math.abs(melhorAjuste))) {
                melhorAjuste = ajuste;
            }
        }
        return melhorAjuste;
    }

    /**
     * Returns the difference shared by every item, or null at the first item whose size is
     * unreadable or whose difference differs from the first one.
     */
    private static Integer calcularAjusteUniforme(CssItem[] itens, int[] tamanhosPadrao) {
        Integer ajuste = null;
        for (int i = 0; i < itens.length; i++) {
            Integer tamanhoAtual = tamanhoFonteEmPixels(itens[i]);
            if (tamanhoAtual == null) {
                return null;
            }
            int diferenca = tamanhoAtual - tamanhosPadrao[i];
            if (ajuste == null) {
                ajuste = diferenca;
            } else if (ajuste != diferenca) {
                return null;
            }
        }
        return ajuste;
    }

    /**
     * Strips semicolons and px, then parses an integer. For example, "16px;" gives 16, while
     * "1.5em" fails to parse and gives null.
     */
    private static Integer tamanhoFonteEmPixels(CssItem item) {
        if (item == null || item.getTamanhoFonte() == null) {
            return null;
        }
        String valor = item.getTamanhoFonte().replace(";", "").replace("px", "").trim();
        try {
            return Integer.valueOf(valor);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    static void aplicarCoresSemanticasBotoes(ClasseCss css) {
        css.getBotaoVerde().setCorFundo(COR_BOTAO_VERDE_SEMANTICO);
        css.getBotaoVermelho().setCorFundo(COR_BOTAO_VERMELHO_SEMANTICO);
    }

    /**
     * Sets color, font family, size and bold for six text items and the general button, plus panel
     * and table backgrounds, rounding and shadows. The sizes written here are replaced afterwards
     * by aplicarTamanhosPadraoTema.
     */
    private void aplicarDetalhesTemaAzul() {
        aplicarTexto(classeCss.getLetraPrimariaH1(), "#ffffff", "Roboto", "20px", true);
        aplicarTexto(classeCss.getLetraPrimariaH2(), "#ffffff", "Roboto", "14px", true);
        aplicarTexto(classeCss.getLetraSecundariaH1(), "#000080", "Roboto", "16px", true);
        aplicarTexto(classeCss.getLetraSecundariaH2(), "#000080", "Roboto", "14px", true);
        aplicarTexto(classeCss.getPainelH1(), "#000080", "Roboto", "24px", true);
        aplicarTexto(classeCss.getPainelH2(), "#000080", "Roboto", "20px", true);
        classeCss.getPainel().setCorFundo("#e8f4ff");
        classeCss.getPainel().setArrendBorda("8px");
        classeCss.getPainel().setSombriamento(sombraMedia());
        classeCss.getTabela().setCorFundo("#e8f5ff");
        classeCss.getTabela().setSombriamento(sombraLeve());
        aplicarTexto(classeCss.getBotao(), "#000080", "Roboto", "16px", true);
        classeCss.getBotao().setCorFundo("#e8f4ff");
        classeCss.getBotao().setArrendBorda("8px");
        classeCss.getBotao().setSombriamento(sombraLeve());
    }

    /**
     * Besides the common steps, recolors the option text and gives the general button a border
     * color.
     */
    private void aplicarDetalhesTemaVerde() {
        aplicarTexto(classeCss.getLetraPrimariaH1(), "#ffffff", "Roboto", "20px", true);
        aplicarTexto(classeCss.getLetraPrimariaH2(), "#ffffff", "Roboto", "14px", true);
        aplicarTexto(classeCss.getLetraSecundariaH1(), "#003300", "Roboto", "16px", true);
        aplicarTexto(classeCss.getLetraSecundariaH2(), "#003300", "Roboto", "14px", true);
        classeCss.getLetraCampoCb().setCorLetra("#003300");
        aplicarTexto(classeCss.getPainelH1(), "#003300", "Roboto", "24px", true);
        aplicarTexto(classeCss.getPainelH2(), "#003300", "Roboto", "20px", true);
        classeCss.getPainel().setCorFundo("#e1eddd");
        classeCss.getPainel().setArrendBorda("8px");
        classeCss.getPainel().setSombriamento(sombraMedia());
        classeCss.getTabela().setCorFundo("#eff9ff");
        classeCss.getTabela().setSombriamento(sombraLeve());
        aplicarTexto(classeCss.getBotao(), "#ffffff", "Roboto", "16px", true);
        classeCss.getBotao().setCorFundo("#2D8050");
        classeCss.getBotao().setCorBorda("#A8D5B4");
        classeCss.getBotao().setArrendBorda("8px");
        classeCss.getBotao().setSombriamento(sombraLeve());
    }

    private void aplicarDetalhesTemaAmarelo() {
        aplicarTexto(classeCss.getLetraPrimariaH1(), "#ffffff", "Roboto", "20px", true);
        aplicarTexto(classeCss.getLetraPrimariaH2(), "#ffffff", "Roboto", "14px", true);
        aplicarTexto(classeCss.getLetraSecundariaH1(), "#000000", "Roboto", "16px", true);
        aplicarTexto(classeCss.getLetraSecundariaH2(), "#000000", "Roboto", "14px", true);
        classeCss.getLetraCampoCb().setCorLetra("#3B2B00");
        aplicarTexto(classeCss.getPainelH1(), "#000000", "Roboto", "24px", true);
        aplicarTexto(classeCss.getPainelH2(), "#000000", "Roboto", "20px", true);
        classeCss.getPainel().setCorFundo("#fffdf6");
        classeCss.getPainel().setArrendBorda("8px");
        classeCss.getPainel().setSombriamento(sombraMedia());
        classeCss.getTabela().setCorFundo("#ffffcc");
        classeCss.getTabela().setSombriamento(sombraLeve());
        aplicarTexto(classeCss.getBotao(), "#1F1A0A", "Roboto", "16px", true);
        classeCss.getBotao().setCorFundo("#F2C94C");
        classeCss.getBotao().setCorBorda("#6B4B00");
        classeCss.getBotao().setArrendBorda("8px");
        classeCss.getBotao().setSombriamento(sombraLeve());
    }

    private void aplicarDetalhesTemaLaranja() {
        aplicarTexto(classeCss.getLetraPrimariaH1(), "#ffffff", "Roboto", "20px", true);
        aplicarTexto(classeCss.getLetraPrimariaH2(), "#ffffff", "Roboto", "14px", true);
        aplicarTexto(classeCss.getLetraSecundariaH1(), "#000000", "Roboto", "16px", true);
        aplicarTexto(classeCss.getLetraSecundariaH2(), "#000000", "Roboto", "14px", true);
        classeCss.getLetraCampoCb().setCorLetra("#4C270B");
        aplicarTexto(classeCss.getPainelH1(), "#000000", "Roboto", "24px", true);
        aplicarTexto(classeCss.getPainelH2(), "#000000", "Roboto", "20px", true);
        classeCss.getPainel().setCorFundo("#ffffff");
        classeCss.getPainel().setArrendBorda("8px");
        classeCss.getPainel().setSombriamento(sombraMedia());
        classeCss.getTabela().setCorFundo("#fdf1e5");
        classeCss.getTabela().setSombriamento(sombraLeve());
        aplicarTexto(classeCss.getBotao(), "#281600", "Roboto", "16px", true);
        classeCss.getBotao().setCorFundo("#FFB15E");
        classeCss.getBotao().setCorBorda("#964000");
        classeCss.getBotao().setArrendBorda("8px");
        classeCss.getBotao().setSombriamento(sombraLeve());
    }

    /**
     * Uses the light shadow for panels, where the other detail methods use the medium one, and
     * sets no button border.
     */
    private void aplicarDetalhesTemaRosa() {
        aplicarTexto(classeCss.getLetraPrimariaH1(), "#ffffff", "Roboto", "20px", true);
        aplicarTexto(classeCss.getLetraPrimariaH2(), "#ffffff", "Roboto", "14px", true);
        aplicarTexto(classeCss.getLetraSecundariaH1(), "#ae1151", "Roboto", "16px", true);
        aplicarTexto(classeCss.getLetraSecundariaH2(), "#ae1151", "Roboto", "14px", true);
        aplicarTexto(classeCss.getPainelH1(), "#000000", "Roboto", "24px", true);
        aplicarTexto(classeCss.getPainelH2(), "#000000", "Roboto", "20px", true);
        classeCss.getPainel().setCorFundo("#fffbfc");
        classeCss.getPainel().setArrendBorda("8px");
        classeCss.getPainel().setSombriamento(sombraLeve());
        classeCss.getTabela().setCorFundo("#fff0f5");
        classeCss.getTabela().setSombriamento(sombraLeve());
        aplicarTexto(classeCss.getBotao(), "#000000", "Roboto", "16px", true);
        classeCss.getBotao().setCorFundo("#fffbfc");
        classeCss.getBotao().setArrendBorda("8px");
        classeCss.getBotao().setSombriamento(sombraLeve());
    }

    /**
     * All six text items become white, on dark panel and button backgrounds.
     */
    private void aplicarDetalhesTemaPreto() {
        aplicarTexto(classeCss.getLetraPrimariaH1(), "#ffffff", "Roboto", "20px", true);
        aplicarTexto(classeCss.getLetraPrimariaH2(), "#ffffff", "Roboto", "14px", true);
        aplicarTexto(classeCss.getLetraSecundariaH1(), "#ffffff", "Roboto", "16px", true);
        aplicarTexto(classeCss.getLetraSecundariaH2(), "#ffffff", "Roboto", "14px", true);
        aplicarTexto(classeCss.getPainelH1(), "#ffffff", "Roboto", "24px", true);
        aplicarTexto(classeCss.getPainelH2(), "#ffffff", "Roboto", "20px", true);
        classeCss.getPainel().setCorFundo("#333333");
        classeCss.getPainel().setArrendBorda("8px");
        classeCss.getPainel().setSombriamento(sombraMedia());
        classeCss.getTabela().setCorFundo("#cecece");
        classeCss.getTabela().setSombriamento(sombraLeve());
        aplicarTexto(classeCss.getBotao(), "#ffffff", "Roboto", "16px", true);
        classeCss.getBotao().setCorFundo("#30363D");
        classeCss.getBotao().setCorBorda("#9CA3AF");
        classeCss.getBotao().setArrendBorda("8px");
        classeCss.getBotao().setSombriamento(sombraLeve());
    }

    private void aplicarDetalhesTemaVermelho() {
        aplicarTexto(classeCss.getLetraPrimariaH1(), "#ffffff", "Roboto", "20px", true);
        aplicarTexto(classeCss.getLetraPrimariaH2(), "#ffffff", "Roboto", "14px", true);
        aplicarTexto(classeCss.getLetraSecundariaH1(), "#8c0000", "Roboto", "16px", true);
        aplicarTexto(classeCss.getLetraSecundariaH2(), "#8c0000", "Roboto", "14px", true);
        classeCss.getLetraCampoCb().setCorLetra("#6F1720");
        aplicarTexto(classeCss.getPainelH1(), "#8c0000", "Roboto", "24px", true);
        aplicarTexto(classeCss.getPainelH2(), "#8c0000", "Roboto", "20px", true);
        classeCss.getPainel().setCorFundo("#fff8f8");
        classeCss.getPainel().setArrendBorda("8px");
        classeCss.getPainel().setSombriamento(sombraMedia());
        classeCss.getTabela().setCorFundo("#fff0f0");
        classeCss.getTabela().setSombriamento(sombraLeve());
        aplicarTexto(classeCss.getBotao(), "#ffffff", "Roboto", "16px", true);
        classeCss.getBotao().setCorFundo("#B93B45");
        classeCss.getBotao().setCorBorda("#F1A5AC");
        classeCss.getBotao().setArrendBorda("8px");
        classeCss.getBotao().setSombriamento(sombraLeve());
    }

    private void aplicarDetalhesTemaNeutro() {
        aplicarTexto(classeCss.getLetraPrimariaH1(), "#ffffff", "Roboto", "20px", true);
        aplicarTexto(classeCss.getLetraPrimariaH2(), "#ffffff", "Roboto", "14px", true);
        aplicarTexto(classeCss.getLetraSecundariaH1(), "#303030", "Roboto", "16px", true);
        aplicarTexto(classeCss.getLetraSecundariaH2(), "#303030", "Roboto", "14px", true);
        aplicarTexto(classeCss.getPainelH1(), "#303030", "Roboto", "24px", true);
        aplicarTexto(classeCss.getPainelH2(), "#303030", "Roboto", "20px", true);
        classeCss.getPainel().setCorFundo("#ffffff");
        classeCss.getPainel().setArrendBorda("8px");
        classeCss.getPainel().setSombriamento(sombraMedia());
        classeCss.getTabela().setCorFundo("#f3f5f7");
        classeCss.getTabela().setSombriamento(sombraLeve());
        aplicarTexto(classeCss.getBotao(), "#ffffff", "Roboto", "16px", true);
        classeCss.getBotao().setCorFundo("#5f7ea8");
        classeCss.getBotao().setArrendBorda("8px");
        classeCss.getBotao().setSombriamento(sombraLeve());
    }

    /**
     * Aplica os tamanhos fixos de fonte e de botao usados pelos temas predefinidos.
     */
    static void aplicarTamanhosPadraoTema(ClasseCss classeCss) {
        classeCss.getLetraPrimariaH1().setTamanhoFonte("20px");
        classeCss.getLetraPrimariaH2().setTamanhoFonte("14px");
        classeCss.getLetraSecundariaH1().setTamanhoFonte("14px");
        classeCss.getLetraSecundariaH2().setTamanhoFonte("12px");
        classeCss.getPainelH1().setTamanhoFonte("14px");
        classeCss.getPainelH2().setTamanhoFonte("12px");
        // The offset of 10 sits on top of the panel H1 size of 14 set above; ajustarResumoPdv
        // treats their sum as the size it keeps at 1 or more.
        classeCss.setAjusteResumoPdv(10);
        classeCss.getLetraCampo().setTamanhoFonte("14px");
        classeCss.getLetraCampoCb().setTamanhoFonte("13px");
        classeCss.getBotao().setTamanhoFonte("12px");
        classeCss.getBotaoToggle().setTamanhoFonte("16px");
        classeCss.getBotaoVerde().setTamanhoFonte("12px");
        classeCss.getBotaoVermelho().setTamanhoFonte("12px");
        aplicarTamanhoPadraoBotao(classeCss.getBotao(), BOTAO_LARGURA_PADRAO);
        aplicarTamanhoPadraoBotao(classeCss.getBotaoToggle(), TOGGLE_LARGURA_PADRAO);
        aplicarTamanhoPadraoBotao(classeCss.getBotaoVerde(), BOTAO_LARGURA_PADRAO);
        aplicarTamanhoPadraoBotao(classeCss.getBotaoVermelho(), BOTAO_LARGURA_PADRAO);
    }

    private static void aplicarTamanhoPadraoBotao(CssItem item, String largura) {
        item.setAltura(BOTAO_ALTURA_PADRAO);
        item.setLargura(largura);
    }

    /**
     * Always writes all four text properties; bold is stored as the keyword bold or normal.
     */
    private void aplicarTexto(CssItem item, String cor, String fonte, String tamanho, boolean negrito) {
        item.setCorLetra(cor);
        item.setTipoFonte(fonte);
        item.setTamanhoFonte(tamanho);
        item.setNegrito(negrito ? "bold" : "normal");
    }

    /**
     * Same strings as the Leve and Médio entries of sombraCombo, so theme shadows load back into
     * those entries instead of creating custom ones.
     */
    private String sombraLeve() {
        return "dropshadow(gaussian, rgba(0,0,0,0.18), 3, 0, 0, 1)";
    }

    private String sombraMedia() {
        return "dropshadow(gaussian, rgba(0,0,0,0.3), 4, 0, 0, 2)";
    }

    private void recarregarCSS() {
        Tema.recarregarTodasAsJanelas();
    }

    /**
     * The fixed width and padding set here are replaced by scaled values in
     * ajustarPainelResponsivo on each scaling pass.
     */
    private VBox painelBase(String titulo) {
        VBox painel = new VBox(17.0);
        painel.setPrefWidth(PANEL_WIDTH);
        painel.setMaxWidth(PANEL_WIDTH);
        painel.setPadding(new Insets(23.0, 16.0, 23.0, 16.0));
        painel.setStyle(PANEL_STYLE);
        painel.getChildren().add(titulo(titulo, 20));
        return painel;
    }

    /**
     * Card with a picker square and text. A value listener keeps the hex label in step with the
     * picker, and ColorCard hands node, picker and label back for the caller to store.
     */
    private ColorCard colorCard(String titulo, String descricao) {
        HBox card = new HBox(20.0);
        card.setAlignment(Pos.CENTER_LEFT);
        card.setPrefHeight(92.0);
        card.setPrefWidth(CARD_WIDTH);
        card.setPadding(new Insets(10.0, 16.0, 10.0, 16.0));
        card.setStyle(INFO_STYLE);

        ColorPicker picker = new ColorPicker();
        Node pickerNode = colorSquare(picker, 32.0);
        VBox texto = new VBox(3.0);
        texto.setPrefWidth(262.0);
        Label valor = textoCinza("#000000", 15, true);
        Label desc = textoCinza(descricao, 13, false);
        desc.setMaxWidth(262.0);
        texto.getChildren().addAll(titulo(titulo, 16), valor, desc);
        card.getChildren().addAll(pickerNode, texto);
        picker.valueProperty().addListener((obs, old, value) -> valor.setText(toHex(value)));
        return new ColorCard(card, picker, valor);
    }

    private ColorCard inlineColorCard(String titulo) {
        HBox row = new HBox(64.0);
        row.setAlignment(Pos.CENTER_LEFT);
        ColorPicker picker = new ColorPicker();
        Node pickerNode = colorSquare(picker, 32.0);
        VBox text = new VBox(3.0);
        Label value = textoCinza("#000000", 15, true);
        text.getChildren().addAll(titulo(titulo, 16), value);
        picker.valueProperty().addListener((obs, old, color) -> value.setText(toHex(color)));
        row.getChildren().addAll(pickerNode, text);
        return new ColorCard(row, picker, value);
    }

    /**
     * The description row is added only when it is non-null and non-blank;
     * montarPainelPainelCampos passes null for title-only blocks.
     */
    private VBox infoBlock(String titulo, String descricao) {
        VBox box = new VBox(9.0);
        box.setPadding(new Insets(11.0, 15.0, 11.0, 15.0));
        box.setPrefWidth(CARD_WIDTH);
        box.setStyle(INFO_STYLE);
        box.getChildren().add(titulo(titulo, 16));
        if (descricao != null && !descricao.isBlank()) {
            box.getChildren().add(textoCinza(descricao, 13, false));
        }
        return box;
    }

    private VBox simpleSettingBlock(String titulo, String descricao, ComboBox<?> combo) {
        VBox block = infoBlock(titulo, descricao);
        combo.setPrefWidth(113.0);
        block.getChildren().add(combo);
        return block;
    }

    private HBox settingRow(String titulo, ComboBox<?> combo) {
        HBox row = new HBox(14.0);
        row.setAlignment(Pos.CENTER_LEFT);
        Label label = titulo(titulo, 16);
        label.setPrefWidth(130.0);
        combo.setPrefWidth(106.0);
        row.getChildren().addAll(label, combo);
        return row;
    }

    /**
     * Each card owns its color, font, size and bold controls and records them with the getter and
     * setter in a TextBinding; that binding is how load and apply later reach the model item.
     */
    private Node textCard(String titulo, String descricao, Supplier<CssItem> getter,
            Consumer<CssItem> setter) {
        HBox card = new HBox(17.0);
        card.setAlignment(Pos.CENTER_LEFT);
        card.setPadding(new Insets(12.0, 14.0, 12.0, 14.0));
        card.setPrefHeight(132.0);
        card.setPrefWidth(CARD_WIDTH);
        card.setStyle(SMALL_CARD_STYLE);
        ColorPicker cor = new ColorPicker();
        Node corNode = colorSquare(cor, 36.0);
        VBox body = new VBox(5.0);
        body.setPrefWidth(350.0);
        body.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(body, Priority.ALWAYS);
        Label desc = textoCinza(descricao, 12, false);
        desc.setMaxWidth(350.0);
        HBox controls = new HBox(10.0);
        controls.setAlignment(Pos.BOTTOM_LEFT);
        ComboBox<LetraFont> fonte = fonteCombo();
        ComboBox<String> tamanho = tamanhoCombo();
        CheckBox negrito = new CheckBox("Negrito");
        negrito.setStyle("-fx-font-family: 'Inter'; -fx-font-size: 13px; -fx-text-fill: #141414;");
        controls.getChildren().addAll(fieldBox("Fonte", fonte, 112), fieldBox("Tamanho", tamanho, 78), negrito);
        body.getChildren().addAll(titulo(titulo, 16), desc, controls);
        card.getChildren().addAll(corNode, body);
        textBindings.add(new TextBinding(getter, setter, cor, fonte, tamanho, negrito));
        return card;
    }

    /**
     * Not a TextBinding. Its buttons change classeCss directly through ajustarResumoPdv, with no
     * capture step.
     */
    private Node resumoPdvCard() {
        HBox card = new HBox(17.0);
        card.setAlignment(Pos.CENTER_LEFT);
        card.setPadding(new Insets(12.0, 14.0, 12.0, 14.0));
        card.setPrefHeight(132.0);
        card.setPrefWidth(CARD_WIDTH);
        card.setStyle(SMALL_CARD_STYLE);

        VBox body = new VBox(8.0);
        body.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(body, Priority.ALWAYS);
        Label desc = textoCinza("Segue a Letra Painel 1 e permite um ajuste adicional", 12, false);
        desc.setMaxWidth(350.0);

        HBox ajuste = new HBox(10.0);
        ajuste.setAlignment(Pos.CENTER_LEFT);
        Button diminuir = botaoAjusteFonte("−");
        diminuir.setId("bDiminuirResumoPdv");
        Button aumentar = botaoAjusteFonte("+");
        aumentar.setId("bAumentarResumoPdv");
        lbAjusteResumoPdv = textoCinza("Padrão", 13, true);
        lbAjusteResumoPdv.setId("lbAjusteResumoPdv");
        lbAjusteResumoPdv.setMinWidth(72.0);

        diminuir.setOnAction(e -> ajustarResumoPdv(-1));
        aumentar.setOnAction(e -> ajustarResumoPdv(1));
        ajuste.getChildren().addAll(textoPreto("Ajuste sobre Painel 1", 13), diminuir,
                lbAjusteResumoPdv, aumentar);

        body.getChildren().addAll(titulo("Resumo do PDV", 16), desc, ajuste);
        card.getChildren().add(body);
        atualizarIndicadorResumoPdv();
        return card;
    }

    /**
     * Rejects a step that would take panel H1 plus the offset below 1 pixel. For example, with
     * panel 14 and offset -13, going to -14 would give 0, so the click does nothing. When the
     * panel size cannot be parsed, no limit applies.
     */
    private void ajustarResumoPdv(int incremento) {
        int novoAjuste = classeCss.getAjusteResumoPdv() + incremento;
        Integer tamanhoPainel = tamanhoFonteEmPixels(classeCss.getPainelH1());
        if (tamanhoPainel != null && tamanhoPainel + novoAjuste < 1) {
            return;
        }
        classeCss.setAjusteResumoPdv(novoAjuste);
        atualizarIndicadorResumoPdv();
    }

    /**
     * Raises the offset to 1 minus the panel H1 size when it is lower; for example, panel 12 with
     * offset -15 becomes -11. Larger offsets and unreadable panel sizes are left alone.
     */
    private void normalizarAjusteResumoPdv() {
        Integer tamanhoPainel = tamanhoFonteEmPixels(classeCss.getPainelH1());
        if (tamanhoPainel == null) {
            return;
        }
        int minimo = 1 - tamanhoPainel;
        if (classeCss.getAjusteResumoPdv() < minimo) {
            classeCss.setAjusteResumoPdv(minimo);
        }
    }

    /**
     * Zero shows default; other offsets show signed pixels, so 3 shows +3 px and -2 shows -2 px.
     */
    private void atualizarIndicadorResumoPdv() {
        if (lbAjusteResumoPdv == null || classeCss == null) {
            return;
        }
        int ajuste = classeCss.getAjusteResumoPdv();
        lbAjusteResumoPdv.setText(ajuste == 0 ? "Padrão" : (ajuste > 0 ? "+" : "") + ajuste + " px");
    }

    /**
     * The width applies only when the control is a Region, which every combo passed here is.
     */
    private VBox fieldBox(String titulo, Node control, double largura) {
        VBox box = new VBox(5.0);
        if (control instanceof Region region) {
            region.setPrefWidth(largura);
        }
        box.getChildren().addAll(textoPreto(titulo, 13), control);
        return box;
    }

    /**
     * Title and description on two lines; the button may shrink to zero width and grows with the
     * row, clipping text that does not fit.
     */
    private Button tabButton(String titulo, String descricao) {
        Button b = new Button(titulo + "\n" + descricao);
        b.setMnemonicParsing(false);
        b.setPrefSize(108.0, 72.0);
        b.setMinSize(0, 72.0);
        b.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(b, Priority.ALWAYS);
        b.setWrapText(true);
        b.setTextOverrun(OverrunStyle.CLIP);
        b.setAlignment(Pos.CENTER);
        b.setTextAlignment(TextAlignment.CENTER);
        b.setPadding(new Insets(5.0, 3.0, 5.0, 3.0));
        return b;
    }

    /**
     * Swatches preview the theme's highlight color, the semantic green, then the secondary and
     * panel colors; the card's action applies the theme.
     */
    private Button themeCard(Theme theme) {
        Button button = new Button();
        button.setMnemonicParsing(false);
        button.setPrefSize(134.0, 78.0);
        button.setStyle("-fx-background-color: white; -fx-background-radius: 8px; -fx-border-color: #dfe3ea; "
                + "-fx-border-radius: 8px; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.18), 2, 0, 0, 1);");
        VBox box = new VBox(8.0);
        box.setAlignment(Pos.CENTER);
        HBox swatches = new HBox(4.0);
        swatches.setAlignment(Pos.CENTER);
        swatches.getChildren().addAll(
                swatch(theme.destaque(), 20), swatch(COR_BOTAO_VERDE_SEMANTICO, 20), swatch(theme.campo(), 20), swatch(theme.painel(), 20));
        box.getChildren().addAll(swatches, textoCinza(theme.nome(), 14, true));
        button.setGraphic(box);
        button.setOnAction(e -> aplicarTema(theme));
        return button;
    }

    /**
     * Layers a fully transparent ColorPicker over a painted square. The square is what the user
     * sees, a click on the wrapper opens the picker popup, and a value listener repaints the
     * square; the first paint uses the picker's value at this moment.
     */
    private Node colorSquare(ColorPicker picker, double size) {
        StackPane wrapper = new StackPane();
        wrapper.setPrefSize(size, size);
        wrapper.setMinSize(size, size);
        wrapper.setMaxSize(size, size);
        wrapper.setStyle("-fx-cursor: hand;");

        Region swatch = new Region();
        swatch.setPrefSize(size, size);
        swatch.setMinSize(size, size);
        swatch.setMaxSize(size, size);
        updateColorSquareStyle(swatch, picker.getValue());

        picker.setPrefSize(size, size);
        picker.setMinSize(size, size);
        picker.setMaxSize(size, size);
        picker.setOpacity(0);
        picker.setStyle("-fx-background-color: transparent; -fx-padding: 0; -fx-color-label-visible: false;");
        picker.valueProperty().addListener((obs, old, color) -> updateColorSquareStyle(swatch, color));

        wrapper.getChildren().addAll(swatch, picker);
        wrapper.setOnMouseClicked(event -> picker.show());
        return wrapper;
    }

    /**
     * A null color paints white.
     */
    private void updateColorSquareStyle(Region swatch, Color color) {
        swatch.setStyle("-fx-background-color: " + toHex(color == null ? Color.WHITE : color)
                + "; -fx-background-radius: 4px; -fx-border-color: #aeb7c2; -fx-border-radius: 4px; -fx-border-width: 1px;");
    }

    private Region swatch(String color, double size) {
        Region r = new Region();
        r.setPrefSize(size, size);
        r.setMinSize(size, size);
        r.setMaxSize(size, size);
        r.setStyle("-fx-background-color: " + color + "; -fx-background-radius: " + size + "px;");
        return r;
    }

    /**
     * Fixed list of five fonts with indexes 0 to 4; setComboFonte appends any other loaded font
     * with the next index.
     */
    private ComboBox<LetraFont> fonteCombo() {
        ComboBox<LetraFont> combo = new ComboBox<>();
        combo.getItems().addAll(new LetraFont("Arial", 0), new LetraFont("Verdana", 1),
                new LetraFont("Roboto", 2), new LetraFont("Tahoma", 3), new LetraFont("Inter", 4));
        return configurarComboFixo(combo);
    }

    /**
     * Sizes 10 to 45 inclusive, stored as strings so they compare directly with cleaned model
     * values.
     */
    private ComboBox<String> tamanhoCombo() {
        ComboBox<String> combo = new ComboBox<>();
        for (int tamanho = 10; tamanho <= 45; tamanho++) {
            combo.getItems().add(Integer.toString(tamanho));
        }
        return configurarComboFixo(combo);
    }

    private ComboBox<String> valorCombo(String... valores) {
        ComboBox<String> combo = new ComboBox<>();
        combo.getItems().addAll(valores);
        return configurarComboFixo(combo);
    }

    private ComboBox<Sombriamento> sombraCombo() {
        ComboBox<Sombriamento> combo = new ComboBox<>();
        combo.getItems().addAll(
                new Sombriamento("Nenhum", "none"),
                new Sombriamento("Leve", "dropshadow(gaussian, rgba(0,0,0,0.18), 3, 0, 0, 1)"),
                new Sombriamento("Médio", "dropshadow(gaussian, rgba(0,0,0,0.3), 4, 0, 0, 2)"),
                new Sombriamento("Forte", "dropshadow(gaussian, rgba(0,0,0,0.5), 6, 0, 0, 3)"));
        return configurarComboFixo(combo);
    }

    /**
     * Pins the combo height to 26 by setting min, pref and max together.
     */
    private <T> ComboBox<T> configurarComboFixo(ComboBox<T> combo) {
        combo.setStyle(CONTROL_STYLE);
        combo.setMinHeight(26.0);
        combo.setPrefHeight(26.0);
        combo.setMaxHeight(26.0);
        return combo;
    }

    private Label titulo(String text, int size) {
        Label label = new Label(text);
        label.setStyle("-fx-font-family: 'Inter'; -fx-font-size: " + size + "px; -fx-font-weight: bold; -fx-text-fill: #000000;");
        label.setWrapText(true);
        label.setMinHeight(Region.USE_PREF_SIZE);
        return label;
    }

    private Label textoCinza(String text, int size, boolean bold) {
        Label label = new Label(text);
        label.setStyle("-fx-font-family: 'Inter'; -fx-font-size: " + size + "px; -fx-text-fill: #727272;"
                + (bold ? " -fx-font-weight: bold;" : ""));
        label.setWrapText(true);
        label.setMinHeight(Region.USE_PREF_SIZE);
        return label;
    }

    private Label textoPreto(String text, int size) {
        Label label = new Label(text);
        label.setStyle("-fx-font-family: 'Inter'; -fx-font-size: " + size + "px; -fx-text-fill: #141414;");
        return label;
    }

    private String selectedTabStyle() {
        return "-fx-background-color: rgba(0,136,255,0.14); -fx-background-radius: 5px; -fx-border-color: #0088ff; "
                + "-fx-border-width: 1.5px; -fx-border-radius: 5px; -fx-text-fill: #003fce; "
                + "-fx-font-family: 'Inter'; -fx-font-size: 10px; -fx-font-weight: bold; "
                + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.25), 4, 0, 0, 0);";
    }

    private String unselectedTabStyle() {
        return "-fx-background-color: white; -fx-background-radius: 5px; -fx-border-color: #dfe3ea; "
                + "-fx-border-radius: 5px; -fx-text-fill: #141414; -fx-font-family: 'Inter'; -fx-font-size: 10px;";
    }

    /**
     * A null picker is skipped, so loads work before the panel exists; a null label only skips the
     * text.
     */
    private void setColor(ColorPicker picker, Label label, String cssColor, String fallback) {
        if (picker == null) {
            return;
        }
        Color color = parseColor(cssColor, fallback);
        picker.setValue(color);
        if (label != null) {
            label.setText(toHex(color));
        }
    }

    /**
     * Null, blank or none uses the fallback, and any value Color.web rejects falls back too, so
     * the fallback itself must be a valid color.
     */
    private Color parseColor(String cssColor, String fallback) {
        String value = clean(cssColor);
        if (value == null || value.isBlank() || value.equalsIgnoreCase("none")) {
            value = fallback;
        }
        try {
            return Color.web(value);
        } catch (Exception e) {
            return Color.web(fallback);
        }
    }

    /**
     * Alpha is dropped and each channel is scaled to 0 to 255 and rounded; for example, red 0.5
     * gives 127.5, rounded to 128 and written 80. A null color gives black, and Locale.ROOT keeps
     * the output independent of the system locale.
     */
    private String toHex(Color color) {
        if (color == null) {
            return "#000000";
        }
        return String.format(Locale.ROOT, "#%02X%02X%02X",
                Math.round(color.getRed() * 255),
                Math.round(color.getGreen() * 255),
                Math.round(color.getBlue() * 255));
    }

    /**
     * Removes semicolons, every px and double quotes, then trims; null becomes an empty string, so
     * callers never get null back.
     */
    private String clean(String value) {
        if (value == null) {
            return "";
        }
        return value.replace(";", "").replace("px", "").replace("\"", "").trim();
    }

    /**
     * Keeps only digits after cleaning, so "16px;" selects "16", and null or a value with no
     * digits selects the fallback. A value absent from the list is appended first so the combo can
     * show what the model holds.
     */
    private void setComboNumber(ComboBox<String> combo, String valor, String fallback) {
        String clean = clean(valor).replaceAll("[^0-9]", "");
        if (clean.isBlank()) {
            clean = fallback;
        }
        if (!combo.getItems().contains(clean)) {
            combo.getItems().add(clean);
        }
        combo.getSelectionModel().select(clean);
    }

    /**
     * Matches font names ignoring case. An unknown font is appended as a new entry indexed by the
     * current list size, so a later load of the same name finds it instead of adding it again.
     */
    private void setComboFonte(ComboBox<LetraFont> combo, String valor, String fallback) {
        String fonte = clean(valor);
        if (fonte.isBlank()) {
            fonte = fallback;
        }
        String nomeFonte = fonte;
        LetraFont selecionada = combo.getItems().stream()
                .filter(item -> item.getFont().equalsIgnoreCase(nomeFonte))
                .findFirst()
                .orElseGet(() -> {
                    LetraFont nova = new LetraFont(nomeFonte, combo.getItems().size());
                    combo.getItems().add(nova);
                    return nova;
                });
        combo.getSelectionModel().select(selecionada);
    }

    /**
     * Blank means none. Both the model value and each entry's parameter go through clean before
     * comparing. An unmatched shadow becomes a new Customizado entry, which later loads of the
     * same value find again.
     */
    private void setComboSombra(ComboBox<Sombriamento> combo, String valor) {
        String sombra = clean(valor);
        if (sombra.isBlank()) {
            sombra = "none";
        }
        String sombraFinal = sombra;
        Sombriamento selecionada = combo.getItems().stream()
                .filter(item -> clean(item.getParametro()).equalsIgnoreCase(sombraFinal))
                .findFirst()
                .orElseGet(() -> {
                    Sombriamento nova = new Sombriamento("Customizado", sombraFinal);
                    combo.getItems().add(nova);
                    return nova;
                });
        combo.getSelectionModel().select(selecionada);
    }

    /**
     * Appends the suffix to a non-blank value, so 12 with px gives 12px; null or blank leaves the
     * model field untouched.
     */
    private void setIfValue(ComboBox<String> combo, Consumer<String> setter, String suffix) {
        String value = combo.getValue();
        if (value != null && !value.isBlank()) {
            setter.accept(value + suffix);
        }
    }

    /**
     * A null selection leaves the model value unchanged.
     */
    private void setSombra(ComboBox<Sombriamento> combo, Consumer<String> setter) {
        Sombriamento value = combo.getValue();
        if (value != null) {
            setter.accept(value.getParametro());
        }
    }

    /**
     * Maps each tab to its model item: GERAL to the general button, CONFIRMACAO to the green one
     * and NEGACAO to the red one.
     */
    private CssItem getBotaoItem(BotaoAlvo alvo) {
        return switch (alvo) {
            case GERAL -> classeCss.getBotao();
            case CONFIRMACAO -> classeCss.getBotaoVerde();
            case NEGACAO -> classeCss.getBotaoVermelho();
        };
    }

    private void setBotaoItem(BotaoAlvo alvo, CssItem item) {
        switch (alvo) {
            case GERAL -> classeCss.setBotao(item);
            case CONFIRMACAO -> classeCss.setBotaoVerde(item);
            case NEGACAO -> classeCss.setBotaoVermelho(item);
        }
    }

    /**
     * One value per panel. painelDaSecao and mostrarSecao handle every value, and only the first
     * six have a sidebar entry.
     */
    private enum Secao {
        CORES,
        TIPOGRAFIA,
        BOTOES,
        PAINEL_CAMPOS,
        IMAGEM_PDV,
        ESCOLHA_PDV,
        TEMA_PREDEFINIDO
    }

    private enum TipoTexto {
        DESTAQUE,
        PAINEIS,
        CAMPOS,
        SECUNDARIAS
    }

    /**
     * toString returns the display label given to each constant.
     */
    private enum BotaoAlvo {
        GERAL("Geral"),
        CONFIRMACAO("Confirmação"),
        NEGACAO("Negação");

        private final String label;

        BotaoAlvo(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Links one typography card's controls to a model item through a getter and setter, so the
     * same code serves all eight text cards.
     */
    private final class TextBinding {
        private final Supplier<CssItem> getter;
        private final Consumer<CssItem> setter;
        private final ColorPicker cor;
        private final ComboBox<LetraFont> fonte;
        private final ComboBox<String> tamanho;
        private final CheckBox negrito;

        private TextBinding(Supplier<CssItem> getter, Consumer<CssItem> setter, ColorPicker cor,
                ComboBox<LetraFont> fonte, ComboBox<String> tamanho, CheckBox negrito) {
            this.getter = getter;
            this.setter = setter;
            this.cor = cor;
            this.fonte = fonte;
            this.tamanho = tamanho;
            this.negrito = negrito;
        }

        /**
         * Fills the controls from the model, with fallbacks for missing values; the label argument
         * is null because text cards show no hex label.
         */
        private void load() {
            CssItem item = getter.get();
            setColor(cor, null, item.getCorLetra(), "#000000");
            setComboFonte(fonte, item.getTipoFonte(), "Inter");
            setComboNumber(tamanho, item.getTamanhoFonte(), "14");
            negrito.setSelected(clean(item.getNegrito()).equalsIgnoreCase("bold"));
        }

        /**
         * Builds the new item on the clone() result. Color and bold are always overwritten, font
         * and size only when chosen, and the item is then passed to the setter.
         */
        private void apply() {
            CssItem item = getter.get().clone();
            item.setCorLetra(toHex(cor.getValue()));
            if (fonte.getValue() != null) {
                item.setTipoFonte(fonte.getValue().getFont());
            }
            setIfValue(tamanho, item::setTamanhoFonte, "px");
            item.setNegrito(negrito.isSelected() ? "bold" : "normal");
            setter.accept(item);
        }

        private void ajustarTamanho(int incremento) {
            ajustarComboTamanho(tamanho, incremento);
        }
    }

    /**
     * Bundles a color card's node with the picker and value label its caller keeps in fields.
     */
    private record ColorCard(Node node, ColorPicker picker, Label valor) {}

    /**
     * Selects the extra step in aplicarTema: BRANCO takes the file route, NENHUM adds nothing
     * after the base colors, and the rest run their detail method.
     */
    private enum TemaDetalhe {
        NENHUM,
        BRANCO,
        AZUL,
        VERDE,
        AMARELO,
        LARANJA,
        ROSA,
        PRETO,
        VERMELHO,
        NEUTRO
    }

    /**
     * Preset theme: display name, highlight, secondary and panel colors, and the detail variant;
     * the shorter constructor sets the variant to NENHUM.
     */
    private record Theme(String nome, String destaque, String campo, String painel, TemaDetalhe detalhe) {
        private Theme(String nome, String destaque, String campo, String painel) {
            this(nome, destaque, campo, painel, TemaDetalhe.NENHUM);
        }

        /**
         * aplicarTema sends BRANCO to aplicarTemaBranco before any color is written, so these
         * colors serve only the card swatches.
         */
        private static Theme branco() {
            return new Theme("Branco", "#003ece", "#f2f2f7", "#ffffff", TemaDetalhe.BRANCO);
        }

        private static Theme verde() {
            return new Theme("Verde", "#154D32", "#b6de9f", "#e1eddd", TemaDetalhe.VERDE);
        }

        private static Theme amarelo() {
            return new Theme("Amarelo", "#987000", "#FFF4D6", "#fffdf6", TemaDetalhe.AMARELO);
        }

        private static Theme laranja() {
            return new Theme("Laranja", "#B74A00", "#FFE2BF", "#ffffff", TemaDetalhe.LARANJA);
        }

        private static Theme vermelho() {
            return new Theme("Vermelho", "#6F1720", "#F0B9C0", "#fff8f8", TemaDetalhe.VERMELHO);
        }

        private static Theme rosa() {
            return new Theme("Rosa", "#ed2365", "#f8d7e6", "#fffbfc", TemaDetalhe.ROSA);
        }

        private static Theme preto() {
            return new Theme("Preto", "#000000", "#4d4d4d", "#333333", TemaDetalhe.PRETO);
        }

        private static Theme neutro() {
            return new Theme("Neutro", "#727272", "#f3f5f7", "#ffffff", TemaDetalhe.NEUTRO);
        }
    }
}
