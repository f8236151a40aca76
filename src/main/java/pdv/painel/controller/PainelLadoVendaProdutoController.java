/*
 * Drives the sale side of the point-of-sale panel. It shows the current cart's items in a
 * one-column table of loaded item layouts and keeps the total, surcharge and discount fields in
 * step with the cart. It also opens the dialogs for seller, client, vehicle or equipment, order
 * search, discount splitting, budget saving, printing and finalizing. The cart comes from a
 * CarrinhoStore given to passarEstanciaCarrinho; bindCarrinho attaches the table and a list
 * listener to whatever cart the store holds, and rebinds whenever the store's cart property
 * changes, so loading an order or resetting the sale works by replacing that cart. FXMLLoader
 * calls initialize, but pegarStageJanelaPrincipal and passarEstanciaCarrinho must run before the
 * button actions, because most of them use the window helper and the store. Sizes and fonts are
 * recomputed by aplicarEscalaRemVenda from the rem scale and a viewport profile whenever
 * AlraResponsivo or a stylesheet change triggers it.
 */
package pdv.painel.controller;

import norvotor.ui.layoutitens.controller.LayoutItensController;
import norvotor.ui.permissao.controller.PermissaoController;
import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.responsivo.ViewportResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.Valor;

import cadastro.equipamento_veiculo.equipamento.controller.EquipamentoController;
import cadastro.equipamento_veiculo.equipamento.model.EquipamentoObj;
import cadastro.informarcliente.controller.InformarClienteController;
import cadastro.informarcliente.legacy.InformarCliente;
import cadastro.informarcliente.model.InformaCliente;
import cadastro.informarcliente.model.ModoInformarCliente;
import cadastro.informarcliente.model.TipoPesquisa;
import cadastro.veiculo.controller.VeiculoController;

import core.carrinho.model.Carrinho;
import core.carrinho.model.CarrinhoStore;
import core.carrinho.model.Cliente;
import core.carrinho.model.ListProd;
import core.carrinho.model.Veiculo;
import core.model.AppContext;
import core.model.SegmentoRegra;
import core.model.TipoPedido;
import core.model.TipoPermissao;
import core.model.TipoRamoAtividade;
import core.permissao.ParametrosImpressora;
import core.permissao.Permissao;

import impressao.model.AlvoImpressao;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import pdv.BotaoClicado;
import pdv.buscarpedido.controller.BuscarPedidosController;
import pdv.informaDesconto.controller.InformaDescontoController;
import pdv.pedidofinalizar.controller.PedidoFinalizarController;
import pdv.painel.PdvJanelaAuxiliar;
import pdv.painel.service.PainelLadoVendaProdutoService;
import pdv.pedido.service.PedidoPdvImpressaoService;
import pdv.vendendor.controller.VendedorController;
import pdv.vendendor.model.Vendendor;

import lorlanex.venda.RascunhoVendaLorlanex;

public class PainelLadoVendaProdutoController {

    /**
     * Minimum height of the item table pane in rem units; aplicarEscalaRemVenda scales it through
     * AlraRem.rem, while the preferred height is 548 rem.
     */
    static final double ALTURA_MINIMA_TABELA = 160.0;

    @FXML
    private Label txLogin;

    @FXML
    private AnchorPane jPanelDiretaPrincipal;

    @FXML
    private VBox painelVendaRaiz;

    @FXML
    private VBox painelTabelaVenda;

    @FXML
    private HBox rodapeVenda;

    @FXML
    private VBox painelAcoesVenda;

    @FXML
    private VBox painelLimparPedido;

    @FXML
    private VBox painelResumoVenda;

    @FXML
    private VBox painelTotaisVenda;

    @FXML
    private Region espacoTotaisVenda;

    /**
     * Has a single column whose cells each host a loaded layoutItens panel; its items list is
     * replaced by the bound cart's list in bindCarrinho.
     */
    @FXML
    private TableView<ListProd> tabelaTela;

    /**
     * Read-only displays written by atualizarTotal; configurarCamposTotais disables and zeroes
     * them at start.
     */
    @FXML
    private TextField txTotalDaVenda;

    /**
     * The P fields show percentages of the gross total and the R fields money values; clicking any
     * of the four opens the discount/surcharge dialog.
     */
    @FXML
    private TextField txPAcrescimo;

    @FXML
    private TextField txRAcrescimo;
    
    @FXML
    private TextField txPDesconto;

    @FXML
    private TextField txRDesconto;

    @FXML
    private TextField txValorTotal;

    @FXML
    private Label lblTituloTotalDaVenda;

    @FXML
    private Label lblTituloAcrescimo;

    @FXML
    private Label lblTituloDesconto;
    
    @FXML
    private Label lblVendedor;

    @FXML
    private Label lblCliente;

    @FXML
    private Label lblTituloVeiculo;

    @FXML
    private Label txVeiculo;

    @FXML
    private Label lblPedido;

    @FXML
    private Label lblMesa;

    @FXML
    private Label lblOrcamento;

    @FXML
    private Label tituloPedidoVenda;

    @FXML
    private Button jButton10;

    @FXML
    private Button jButton2;

    @FXML
    private Button bVeiculo;

    @FXML
    private Button bCancelar;

    @FXML
    private Button btBuscarPedido;

    @FXML
    private Button btFinalizar;

    @FXML
    private Button btSalvarOrcamento;

    @FXML
    private Button btBuscarOrcamento;

    @FXML
    private Button jButton5;

    @FXML
    private HBox painelVeiculo;

    @FXML
    private HBox painelInfoVendedor;

    @FXML
    private HBox painelInfoCliente;

    @FXML
    private HBox painelInfoVeiculo;

    /**
     * Its text reaches the cart only at finalize and budget save, through
     * sincronizarObservacaoCarrinho.
     */
    @FXML
    private TextArea txObs;
    
    /**
     * Set by passarEstanciaCarrinho and null before that; most actions dereference it without
     * checking.
     */
    private CarrinhoStore carrinhoStore;
    /**
     * The listener bindCarrinho added to the bound cart's item list, kept so it can be detached on
     * the next rebind.
     */
    private ListChangeListener<ListProd> listenerAtual;
    /**
     * Layout profile built from the viewport's width and height bands; compacta is true for every
     * constant except REGULAR, since estreita covers both narrow values and baixa the three low
     * ones.
     */
    enum PerfilVenda {
        ESTREITA_BAIXA,
        ESTREITA,
        PADRAO_BAIXA,
        BAIXA,
        REGULAR;

        boolean estreita() {
            return this == ESTREITA || this == ESTREITA_BAIXA;
        }

        boolean baixa() {
            return this == ESTREITA_BAIXA || this == PADRAO_BAIXA || this == BAIXA;
        }

        boolean padraoBaixa() {
            return this == PADRAO_BAIXA;
        }

        boolean compacta() {
            return estreita() || baixa();
        }
    }

    /**
     * Does the finalize and budget-save work and receives marks when prompts are shown. Its
     * confirmation callback opens a dialog on stage, and Objects.requireNonNull throws a
     * NullPointerException with that message if the callback runs before
     * pegarStageJanelaPrincipal.
     */
    private PainelLadoVendaProdutoService service = new PainelLadoVendaProdutoService(mensagem ->
            Alerta.confirmar(
                    Objects.requireNonNull(this.stage, "Janela do PDV indisponivel."),
                    mensagem));
    private Window stage;
    /**
     * Set together with stage by pegarStageJanelaPrincipal; it opens the modal dialogs used by the
     * actions below.
     */
    private PdvJanelaAuxiliar janelaAuxiliar;

    /**
     * Record that the optional client or seller prompt already ran for the current cart, so
     * notificarClienteVendedor asks only once per cart; bindCarrinho clears them.
     */
    private boolean notificacaoCliente;
    private boolean notificacaoVendedor;
    /**
     * Guards against opening the discount dialog again while one is open; cleared in a finally
     * block.
     */
    private boolean descontoRateadoAberto;

    /**
     * Callbacks from the owning screen: aoLimparCampos runs after each clear, and aoReceberPedido
     * gets the finished order id when the order window's receive action fires.
     */
    private Runnable aoLimparCampos;
    private Consumer<Integer> aoReceberPedido;

    /**
     * Runs before pegarStageJanelaPrincipal and passarEstanciaCarrinho, so nothing here may rely
     * on stage, janelaAuxiliar or carrinhoStore; inicializarCampos copes by treating the store as
     * absent.
     */
    @FXML
    private void initialize() {
        configurarEventos();
        configurarTooltips();
        inicializarCampos();
        configurarCamposTotais();
        aplicarPermissoesTelaPrincipal();
        inicializarTabela();
        configurarEscalaRemVenda();
        configurarAtualizacaoFonteCamposVenda();
        // esconde o cabeçalho da tabela
        tabelaTela.widthProperty().addListener((obs,oldVal,newVal) -> {
            // lookup finds the header only after the table skin is built, which is why this runs
            // on each width change and skips while it is null; zero min, pref and max heights keep
            // it from taking space.
            Pane header = (Pane) tabelaTela.lookup("TableHeaderRow");

            if (header != null) {
                header.setMaxHeight(0);
                header.setMinHeight(0);
                header.setPrefHeight(0);
                header.setVisible(false);
            }
        });
        itemMenu();
        habilitarRemocao();
        // The item layout stylesheet is added to the table so the loaded cell panels pick up its
        // rules; an absent resource is skipped.
        URL cssLayoutItens = getClass().getResource("/css/geral/layoutItens.css");
        if (cssLayoutItens != null) {
            tabelaTela.getStylesheets().add(cssLayoutItens.toExternalForm());
        }
    }

    private void configurarEscalaRemVenda() {
        // Hands aplicarEscalaRemVenda to AlraResponsivo as the callback for the main pane, so the
        // sizes below are recomputed when it reports a change.
        AlraResponsivo.instalar(jPanelDiretaPrincipal, this::aplicarEscalaRemVenda);
    }

    private void configurarAtualizacaoFonteCamposVenda() {
        // Adding or removing a stylesheet can change the CSS font sizes that
        // restaurarFontesCssPainel reads, so scaling is rerun; runLater defers it until the
        // current change has been processed.
        jPanelDiretaPrincipal.getStylesheets().addListener(
                (ListChangeListener<Object>) alteracao -> Platform.runLater(this::aplicarEscalaRemVenda));
    }

    /**
     * Lets the owner force the same recompute that the listeners trigger.
     */
    public void reaplicarEscalaResponsiva() {
        aplicarEscalaRemVenda();
    }

    /**
     * Recomputes sizes from two inputs: the rem scale of the main pane and the viewport profile.
     * compacto (any profile but REGULAR) tightens spacing and padding, padraoBaixa widens the
     * totals block, and a viewport height under 720 shrinks the notes to one row and trims top
     * padding and totals spacing. Each node is null-checked, so a node absent from the FXML is
     * skipped. It ends with fonts, total field sizes and a table refresh.
     */
    private void aplicarEscalaRemVenda() {
        if (jPanelDiretaPrincipal == null) {
            return;
        }
        double escala = AlraRem.escala(jPanelDiretaPrincipal);
        ViewportResponsivo viewport = viewportVenda();
        PerfilVenda perfil = perfilVenda(viewport);
        boolean compacto = perfil.compacta();
        boolean padraoBaixa = perfil.padraoBaixa();
        // Example: viewport.altura() of 700 makes alturaUtilCurta true, so txObs shows one row and
        // painelVendaRaiz gets a top padding of 8.
        boolean alturaUtilCurta = viewport.altura() < 720;
        if (txObs != null) {
            txObs.setPrefRowCount(alturaUtilCurta ? 1 : 3);
        }

        if (painelVendaRaiz != null) {
            painelVendaRaiz.setSpacing(AlraRem.rem(escala, compacto ? 5 : 18));
            // Only the top, right and left of this computed Insets are used; the bottom is fixed
            // at 10 and the top becomes 8 on a short viewport.
            Insets padding = compacto
                    ? AlraRem.insets(escala, 24, 10, 16, 4)
                    : AlraRem.insetsComTopMinimoQuandoReduz(escala, 28, 20, 20, 8, 10);
            painelVendaRaiz.setPadding(
                    new Insets(alturaUtilCurta ? 8 : padding.getTop(), padding.getRight(), 10, padding.getLeft()));
        }
        if (painelTabelaVenda != null) {
            // The table pane prefers 548 rem but may grow without limit and shrink to
            // ALTURA_MINIMA_TABELA rem; Vgrow ALWAYS gives it the spare height of the root VBox.
            double alturaTabela = AlraRem.rem(escala, 548);
            painelTabelaVenda.setMinHeight(AlraRem.rem(escala, ALTURA_MINIMA_TABELA));
            painelTabelaVenda.setPrefHeight(alturaTabela);
            painelTabelaVenda.setMaxHeight(Double.MAX_VALUE);
            painelTabelaVenda.setSpacing(0);
            VBox.setVgrow(painelTabelaVenda, Priority.ALWAYS);
        }
        if (rodapeVenda != null) {
            // USE_PREF_SIZE as minimum keeps the footer from being squeezed below its preferred
            // height by the growing table.
            rodapeVenda.setMinHeight(Region.USE_PREF_SIZE);
            rodapeVenda.setSpacing(12);
            rodapeVenda.setAlignment(Pos.TOP_LEFT);
            rodapeVenda.setMinWidth(0);
            rodapeVenda.setPrefWidth(Region.USE_COMPUTED_SIZE);
            rodapeVenda.setMaxWidth(Double.MAX_VALUE);
        }
        if (painelAcoesVenda != null) {
            painelAcoesVenda.setMinHeight(Region.USE_PREF_SIZE);
            // The action column prefers 430 rem when compact and 500 otherwise, but minimum 0 and
            // Hgrow ALWAYS let the footer shrink or stretch it.
            double larguraAcoes = AlraRem.rem(escala, compacto ? 430 : 500);
            painelAcoesVenda.setAlignment(Pos.BOTTOM_LEFT);
            painelAcoesVenda.setPadding(Insets.EMPTY);
            painelAcoesVenda.setMinWidth(0);
            painelAcoesVenda.setPrefWidth(larguraAcoes);
            painelAcoesVenda.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(painelAcoesVenda, Priority.ALWAYS);
            painelAcoesVenda.setSpacing(AlraRem.rem(escala, 5));
        }
        if (painelLimparPedido != null) {
            painelLimparPedido.setSpacing(AlraRem.rem(escala, 5));
            painelLimparPedido.setMaxWidth(Double.MAX_VALUE);
            VBox.setMargin(painelLimparPedido, new Insets(0));
            HBox.setHgrow(painelLimparPedido, Priority.ALWAYS);
        }
        if (espacoTotaisVenda != null) {
            // Min, pref and max are equal, so this 8 rem gap neither grows nor shrinks.
            double alturaEspaco = AlraRem.rem(escala, 8);
            espacoTotaisVenda.setMinHeight(alturaEspaco);
            espacoTotaisVenda.setPrefHeight(alturaEspaco);
            espacoTotaisVenda.setMaxHeight(alturaEspaco);
        }
        // Example: PADRAO_BAIXA gives 320 rem, which also becomes the max width of both totals
        // panels; other profiles cap them at 280 rem.
        double larguraTotais = larguraTotaisVenda(escala, perfil);

        if (painelResumoVenda != null) {
            painelResumoVenda.setMinWidth(0);
            painelResumoVenda.setPrefWidth(padraoBaixa ? larguraTotais : AlraRem.rem(escala, 263));
            painelResumoVenda.setMaxWidth(padraoBaixa ? larguraTotais : AlraRem.rem(escala, 280));
        }
        if (painelTotaisVenda != null) {
            painelTotaisVenda.setMinWidth(0);
            painelTotaisVenda.setPrefWidth(larguraTotais);
            painelTotaisVenda.setMaxWidth(padraoBaixa ? larguraTotais : AlraRem.rem(escala, 280));
            painelTotaisVenda.setPrefHeight(AlraRem.rem(escala, 222));
            painelTotaisVenda.setMaxHeight(AlraRem.rem(escala, 222));
            // On a short viewport the spacing and the first and third inset arguments drop to a
            // flat 2 that is not scaled.
            painelTotaisVenda.setSpacing(
                    alturaUtilCurta ? 2 : AlraRem.rem(escala, compacto ? 6 : 8));
            painelTotaisVenda.setPadding(AlraRem.insets(escala,
                    alturaUtilCurta ? 2 : 10,
                    compacto ? 6 : 10,
                    alturaUtilCurta ? 2 : 12,
                    compacto ? 6 : 10));
            // Clears any horizontal shift so the panel sits at its laid-out position.
            painelTotaisVenda.setTranslateX(0);
        }

        aplicarFonteVenda(escala, compacto);
        aplicarCamposTotaisVenda(escala, compacto);

        if (tabelaTela != null) {
            // refresh rebuilds the cells, and each cell reads the current scale when it loads its
            // layout.
            tabelaTela.refresh();
        }
    }

    /**
     * Picks a size in three steps: the scene size, then the main pane's own size for any dimension
     * that is zero, negative, infinite or NaN, and finally a fixed 1338 by 749 when neither is
     * usable, for example before the pane is in a scene or laid out.
     */
    private ViewportResponsivo viewportVenda() {
        double largura = 0;
        double altura = 0;
        if (jPanelDiretaPrincipal.getScene() != null) {
            largura = jPanelDiretaPrincipal.getScene().getWidth();
            altura = jPanelDiretaPrincipal.getScene().getHeight();
        }
        if ((!Double.isFinite(largura) || largura <= 0) && jPanelDiretaPrincipal.getWidth() > 0) {
            largura = jPanelDiretaPrincipal.getWidth();
        }
        if ((!Double.isFinite(altura) || altura <= 0) && jPanelDiretaPrincipal.getHeight() > 0) {
            altura = jPanelDiretaPrincipal.getHeight();
        }
        if (!Double.isFinite(largura) || largura <= 0) {
            largura = 1338;
        }
        if (!Double.isFinite(altura) || altura <= 0) {
            altura = 749;
        }
        return AlraRem.viewport(largura, altura);
    }

    /**
     * Checks run from most to least specific: a narrow band always wins, giving ESTREITA_BAIXA
     * when also low and ESTREITA otherwise; a low viewport gives PADRAO_BAIXA only in the PADRAO
     * width band and BAIXA in any other band; everything else is REGULAR.
     */
    static PerfilVenda perfilVenda(ViewportResponsivo viewport) {
        boolean estreita = viewport.faixaLargura() == ViewportResponsivo.FaixaLargura.ESTREITA;
        boolean baixa = viewport.faixaAltura() == ViewportResponsivo.FaixaAltura.BAIXA;
        if (estreita && baixa) {
            return PerfilVenda.ESTREITA_BAIXA;
        }
        if (estreita) {
            return PerfilVenda.ESTREITA;
        }
        if (baixa && viewport.faixaLargura() == ViewportResponsivo.FaixaLargura.PADRAO) {
            return PerfilVenda.PADRAO_BAIXA;
        }
        if (baixa) {
            return PerfilVenda.BAIXA;
        }
        return PerfilVenda.REGULAR;
    }

    /**
     * Width in rem before scaling: 320 for PADRAO_BAIXA, 260 for the other compact profiles, 263
     * for REGULAR; PADRAO_BAIXA is tested first because it is compact too.
     */
    static double larguraTotaisVenda(double escala, PerfilVenda perfil) {
        return AlraRem.rem(escala, perfil.padraoBaixa() ? 320 : perfil.compacta() ? 260 : 263);
    }

    private void aplicarFonteVenda(double escala, boolean compacto) {
        ajustarLabelsFixasResumoVenda(escala, compacto);
        restaurarFontesCssPainel(escala);
    }

    /**
     * Strips any inline -fx-font-size from the four style classes, then calls applyCss so getFont
     * reports the stylesheet size, then writes a scaled size. Without the strip, the base read on
     * the next call would be the previous scaled value and the scale would be applied on top of
     * itself.
     */
    private void restaurarFontesCssPainel(double escala) {
        if (jPanelDiretaPrincipal == null) {
            return;
        }
        removerTamanhoFonteInlineDosNos(".letra-painel-h1");
        removerTamanhoFonteInlineDosNos(".letra-secundaria-h1");
        removerTamanhoFonteInlineDosNos(".letra-campo");
        removerTamanhoFonteInlineDosNos(".botao");

        jPanelDiretaPrincipal.applyCss();
        aplicarFonteSeletorVenda(".letra-painel-h1", escala);
        aplicarFonteSeletorVenda(".letra-secundaria-h1", escala);
        aplicarFonteSeletorVenda(".letra-campo", escala);
        aplicarFonteSeletorVenda(".botao", escala);
    }

    /**
     * Labeled controls and text inputs each carry their own font; a node of another type, or with
     * a null font, keeps its style unchanged.
     */
    private void aplicarFonteSeletorVenda(String seletor, double escala) {
        for (Node node : jPanelDiretaPrincipal.lookupAll(seletor)) {
            if (node instanceof Labeled labeled && labeled.getFont() != null) {
                labeled.setStyle(estiloComTamanhoFonte(
                        labeled.getStyle(),
                        tamanhoFonteVenda(node, escala, labeled.getFont().getSize())));
                continue;
            }
            if (node instanceof TextInputControl campo && campo.getFont() != null) {
                campo.setStyle(estiloComTamanhoFonte(
                        campo.getStyle(),
                        tamanhoFonteVenda(node, escala, campo.getFont().getSize())));
            }
        }
    }

    /**
     * The four surcharge and discount fields use the compact font curve; every other node uses the
     * responsive one.
     */
    private double tamanhoFonteVenda(Node node, double escala, double tamanhoBase) {
        return campoAcrescimoDesconto(node)
                ? AlraRem.fonteCompacta(escala, tamanhoBase)
                : AlraRem.fonteResponsiva(escala, tamanhoBase);
    }

    /**
     * Compares by identity with the injected fields, so only those exact nodes match, not other
     * nodes sharing a style class.
     */
    private boolean campoAcrescimoDesconto(Node node) {
        return node == txPAcrescimo
                || node == txRAcrescimo
                || node == txPDesconto
                || node == txRDesconto;
    }

    /**
     * The compact calculation used for those fields, exposed statically; its arguments are
     * (tamanhoBase, escala), the reverse order of AlraRem.fonteCompacta.
     */
    static double tamanhoFonteAcrescimoDesconto(double tamanhoBase, double escala) {
        return AlraRem.fonteCompacta(escala, tamanhoBase);
    }

    /**
     * Replaces the font size in an inline style and keeps the other declarations. Example:
     * "-fx-text-fill: red" and 14.0 give "-fx-text-fill: red; -fx-font-size: 14.0px;", and a null
     * or empty style gives just "-fx-font-size: 14.0px;". The size prints as a Java double, so 14
     * appears as 14.0.
     */
    static String estiloComTamanhoFonte(String estiloAtual, double tamanho) {
        String estilo = removerTamanhoFonteInline(estiloAtual);
        if (!estilo.isEmpty() && !estilo.endsWith(";")) {
            estilo += ";";
        }
        return estilo + (estilo.isEmpty() ? "" : " ") + "-fx-font-size: " + tamanho + "px;";
    }

    /**
     * Writes back only when the strip changed something, treating a null style as empty, so nodes
     * without an inline size are not touched.
     */
    private void removerTamanhoFonteInlineDosNos(String seletorCss) {
        for (Node node : jPanelDiretaPrincipal.lookupAll(seletorCss)) {
            String estiloAtual = node.getStyle();
            String estiloSemFonte = removerTamanhoFonteInline(estiloAtual);
            if (!estiloSemFonte.equals(estiloAtual == null ? "" : estiloAtual)) {
                node.setStyle(estiloSemFonte);
            }
        }
    }

    /**
     * Case-insensitive removal of every font-size declaration, with or without its semicolon,
     * followed by trim. Example: "-fx-font-size: 12px; -fx-text-fill: red;" becomes
     * "-fx-text-fill: red;". Null or blank input returns "".
     */
    static String removerTamanhoFonteInline(String estilo) {
        if (estilo == null || estilo.isBlank()) {
            return "";
        }
        return estilo.replaceAll("(?i)-fx-font-size\\s*:\\s*[^;]+;?", "")
                .trim();
    }

    /**
     * Labels are found by exact text, so only "Vendedor:", "Cliente:" or "Veiculo:" match;
     * lblTituloVeiculo gets its text from the segment and matches only when that text is
     * "Veiculo:". Compact layouts give them a 72 rem minimum width; otherwise -1 restores the
     * computed size.
     */
    private void ajustarLabelsFixasResumoVenda(double escala, boolean compacto) {
        if (jPanelDiretaPrincipal == null) {
            return;
        }
        for (Node node : jPanelDiretaPrincipal.lookupAll(".label")) {
            if (node instanceof Label label) {
                String texto = label.getText();
                if (!"Vendedor:".equals(texto)
                        && !"Cliente:".equals(texto)
                        && !"Veiculo:".equals(texto)) {
                    continue;
                }
                label.setMinWidth(compacto ? AlraRem.rem(escala, 72) : -1);
            }
        }
    }

    /**
     * All four money fields first get 24 rem height, and the two percent fields also get 78 rem
     * width when compact and 60 otherwise. The gross and net totals are then raised to 33 rem, so
     * those two lines must stay after the loops.
     */
    private void aplicarCamposTotaisVenda(double escala, boolean compacto) {
        TextField[] campos = {
                txTotalDaVenda,
                txValorTotal,
                txRAcrescimo,
                txRDesconto
        };
        for (TextField campo : campos) {
            if (campo != null) {
                campo.setPrefHeight(AlraRem.rem(escala, 24));
            }
        }
        TextField[] percentuais = {txPAcrescimo, txPDesconto};
        for (TextField campo : percentuais) {
            if (campo != null) {
                campo.setPrefWidth(AlraRem.rem(escala, compacto ? 78 : 60));
                campo.setPrefHeight(AlraRem.rem(escala, 24));
            }
        }
        if (txTotalDaVenda != null) {
            txTotalDaVenda.setPrefHeight(AlraRem.rem(escala, 33));
        }
        if (txValorTotal != null) {
            txValorTotal.setPrefHeight(AlraRem.rem(escala, 33));
        }
    }

    /**
     * Must run before any dialog action: it keeps the owner window used by alerts and by the
     * service's confirmation, and builds the helper that opens dialogs. A Window that is not a
     * Stage still gets a helper, built without an owner.
     */
    public void pegarStageJanelaPrincipal(Window stage) {
        this.stage = stage;
        this.janelaAuxiliar = stage instanceof Stage stagePrincipal
                ? new PdvJanelaAuxiliar(stagePrincipal)
                : new PdvJanelaAuxiliar();
    }

    /**
     * Replaces the FXML columns with one column whose value is the ListProd itself, so each cell
     * gets the whole item and draws it through a loaded layout panel. The table allows multiple
     * selection, scrolls to and selects the last item when its list changes, and stretches the
     * column to the table width.
     */
    private void inicializarTabela() {

        tabelaTela.getColumns().clear();

        TableColumn<ListProd, ListProd> colPainelItem =
                new TableColumn<>("Item Detalhado");

        colPainelItem.setCellValueFactory(param ->
                new ReadOnlyObjectWrapper<>(param.getValue()));

        // Every non-empty update loads a new layoutItens panel, applies the current rem scale and
        // fills it from the item. The sequence number is the row index plus one, padded to three
        // digits: index 0 shows 001, index 41 shows 042, and index 999 shows 1000. A load or fill
        // failure prints the stack trace and leaves the cell blank.
        colPainelItem.setCellFactory(col -> new TableCell<>() {

            @Override
            protected void updateItem(ListProd item, boolean empty) {

                super.updateItem(item, empty);

                // Cells are reused, so an empty cell must drop its previous graphic or a stale
                // item panel would stay visible.
                if (empty || item == null) {
                    setGraphic(null);
                    return;
                }

                try {
                    FXMLLoader loader =
                            new FXMLLoader(getClass().getResource("/fxml/layout/layoutItens.fxml"));

                    Parent painel = loader.load();
                    LayoutItensController controller = loader.getController();
                    controller.aplicarEscala(AlraRem.escala(jPanelDiretaPrincipal));

                    // ===== TEXTO =====
                    controller.setId(String.format("%03d", getIndex() + 1));
                    controller.setCodigoBarra(item.getCodBarras());
                    controller.setCodigo(item.getCodProduto());
                    controller.setProduto(item.getProduto());
                    controller.setCaracteristica(item.getCaracteristica());
                    controller.setQuantidade(FormatGeral.formatoDecimalAte3(item.getQuantidade()));
                    controller.setValorUnitario(FormatGeral.formatoDinheiro(item.getPrecoUni()));
                    controller.setPrecoLiquido(FormatGeral.formatoDinheiro(item.getValorLiquido()));
                    controller.setPrecoBruto(FormatGeral.formatoDinheiro(item.getDescAcrescReal()));
                    controller.setObservcao(
                            item.getObservacao() != null ? item.getObservacao() : "");

                    // ===== AJUSTE DE LARGURA (responsivo) =====
                    if (painel instanceof Region regiaoPainel) {
                        regiaoPainel.setMinWidth(0);
                        regiaoPainel.setMaxWidth(Double.MAX_VALUE);
                        // Binding the panel width to the cell width minus 2 makes it follow column
                        // resizes; min 0 lets it shrink below its content width.
                        regiaoPainel.prefWidthProperty().bind(widthProperty().subtract(2));

                    }

                    // GRAPHIC_ONLY hides the cell text so only the panel shows.
                    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                    setPadding(Insets.EMPTY);
                    setGraphic(painel);

                } catch (Exception e) {
                    e.printStackTrace();
                    setGraphic(null);
                }
            }
        });

        colPainelItem.setPrefWidth(900);

        tabelaTela.getColumns().add(colPainelItem);

        tabelaTela.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        tabelaTela.setRowFactory(tv -> new TableRow<>() {
            @Override
            protected void updateItem(ListProd item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setStyle("");
                } else {
                    // cor baseada na seleção
                    if (isSelected()) {
                        setStyle("-fx-background-color: #0078d7; -fx-text-fill: white;");
                    } else {
                        setStyle("-fx-background-color: linear-gradient(to right, #FFFEE0, #FFFDD0); -fx-text-fill: black;");
                    }
                }
            }
        });

        // força refresh quando seleção muda
        tabelaTela.getSelectionModel().selectedItemProperty().addListener((obs, oldSel, newSel) -> {
            tabelaTela.refresh();
        });

        // SCROLL AUTOMÁTICO
        tabelaTela.getItems().addListener((ListChangeListener<Object>) c -> {
            // Deferred with runLater so scrolling and selecting happen after the table has
            // processed the change; clearAndSelect leaves only the last row selected.
            if (!tabelaTela.getItems().isEmpty()) {
                Platform.runLater(() -> {
                    int lastIndex = tabelaTela.getItems().size() - 1;
                    tabelaTela.scrollTo(lastIndex);
                    tabelaTela.getSelectionModel().clearAndSelect(lastIndex);
                });
            }
        });

        tabelaTela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // Min 0 and an unbounded max let the parent pane decide the height; -1 is the
        // computed-size marker.
        tabelaTela.setMinHeight(0);
        tabelaTela.setPrefHeight(-1);
        tabelaTela.setMaxHeight(Double.MAX_VALUE);
    }

    /**
     * Two removal routes both go through deletarItem: the Delete key while the table has focus,
     * and a context menu on each row.
     */
    private void habilitarRemocao() {
        // Atalho por teclado (Delete)
        tabelaTela.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.DELETE) {
                deletarItem();
            }
        });

        // Menu de contexto e estilização por linha
        tabelaTela.setRowFactory(tv -> {
            TableRow<ListProd> row = new TableRow<>();

            // This menu removes only its row's item: clearAndSelect replaces any multiple
            // selection with this row before deletarItem reads the selection.
            MenuItem miRemover = new MenuItem("Remover item");
            miRemover.setOnAction(ev -> {
                if (!row.isEmpty()) {
                    tabelaTela.getSelectionModel().clearAndSelect(row.getIndex());
                    deletarItem();
                }
            });

            ContextMenu cm = new ContextMenu(miRemover);
            // Empty rows get no menu; the binding switches as the row is reused for an item or for
            // nothing.
            row.contextMenuProperty().bind(
                    Bindings.when(row.emptyProperty())
                            .then((ContextMenu) null)
                            .otherwise(cm));

            // Rows are reused for different items, so the style is recomputed whenever the row's
            // item or selected state changes.
            row.itemProperty().addListener((obs, oldItem, newItem) -> aplicarEstiloLinhaCarrinho(row));
            row.selectedProperty().addListener((obs, oldSelected, newSelected) -> aplicarEstiloLinhaCarrinho(row));

            return row;
        });
    }

    /**
     * Selected rows get a blue background with white text, others a pale yellow gradient with
     * black text, and empty rows no inline style.
     */
    private void aplicarEstiloLinhaCarrinho(TableRow<ListProd> row) {
        if (row.isEmpty() || row.getItem() == null) {
            row.setStyle("");
        } else {
            if (row.isSelected()) {
                row.setStyle("-fx-background-color: #0078d7; -fx-text-fill: white;");
            } else {
                row.setStyle("-fx-background-color: linear-gradient(to right, #FFFEE0, #FFFDD0); -fx-text-fill: black;");
            }
        }
    }

    /**
     * Table-level menu whose single item is disabled while nothing is selected; deletarItem also
     * returns early on an empty selection.
     */
    private void itemMenu() {
        MenuItem itemDelLinha = new MenuItem("Remover item selecionado");
        itemDelLinha.setOnAction(e -> deletarItem());

        ContextMenu menu = new ContextMenu(itemDelLinha);
        tabelaTela.setContextMenu(menu);

        tabelaTela.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldV, newV) -> {
                    boolean hasSel = newV != null;
                    itemDelLinha.setDisable(!hasSel);
                });
    }

    /**
     * Removes every selected item. The selection is copied first because removing items from the
     * cart changes the live selected-items list during iteration. Without the delete permission a
     * permission dialog must return a responsible id; with no id nothing is removed, and a dialog
     * failure shows its message.
     */
    private void deletarItem() {
        List<ListProd> selecionados = new ArrayList<>(
                tabelaTela.getSelectionModel().getSelectedItems());
        if (selecionados.isEmpty()) {
            return;
        }
        // 1) Se não possui a permissão explícita de deletar -> exigir autorização/perfil
        if (!Permissao.isPermDeletarItemPDV()) {
            try {
                PermissaoController controller = janelaAuxiliar.showComPerfilTelaPrincipal(
                        "Deletar Item",
                        "/fxml/ui/permissao.fxml",
                        c -> c.setTipoPermissao(TipoPermissao.DELETAR_ITEM));

                // Se a autorização foi concedida, remover
                if (controller.getIdResponsavel() != null) {
                    selecionados.forEach(this::removerProdutoDoCarrinho);
                }

                // Se não autorizado, não remove
                return;
            } catch (Exception e) {
                Alerta.mostrarAlerta(stage, e.getMessage());
                return;
            }
        }
        // 2) Já possui permissão -> remove sem perfil
        selecionados.forEach(this::removerProdutoDoCarrinho);
    }

    /**
     * Binds the table to the store's current cart and to each later cart the property holds; each
     * call registers one more swap listener on the store.
     */
    public void passarEstanciaCarrinho(CarrinhoStore store) {
        this.carrinhoStore = store;
        bindCarrinho(store.getCarrinho());

        // When the cart is swapped, the LORLANEX drafts of the old cart's items are discarded before
        // the table is bound to the new cart.
        store.carrinhoProperty().addListener((obs, oldC, newC) -> {
            descartarRascunhosDoCarrinho(oldC);
            bindCarrinho(newC);
        });
    }

    /**
     * The LORLANEX draft for the item's id is discarded before the item leaves the cart; a null
     * item passes a null id.
     */
    private void removerProdutoDoCarrinho(ListProd produto) {
        RascunhoVendaLorlanex.descartar(produto == null ? null : produto.getIdLORLANEX());
        carrinhoStore.getCarrinho().removeProdutoVend(produto);
    }

    /**
     * Returns early for a null old value, then discards the draft of each item in the replaced
     * cart.
     */
    private static void descartarRascunhosDoCarrinho(Carrinho carrinho) {
        if (carrinho == null) {
            return;
        }
        for (ListProd produto : carrinho.getListProd()) {
            RascunhoVendaLorlanex.descartar(produto.getIdLORLANEX());
        }
    }

    /**
     * Switches the table to cart c and keeps its totals current. The old listener is removed from
     * tabelaTela.getItems() before setItems, while that list is still the previous cart's; done
     * afterwards, it would search the new list and leave the old listener attached. Clearing the
     * notification flags lets the optional prompts run again for the new cart. c must not be null,
     * since its list is read directly.
     */
    private void bindCarrinho(Carrinho c) {
        resetarNotificacoesFinalizacao();

        // remove listener anterior para evitar duplicação
        if (listenerAtual != null && tabelaTela.getItems() != null) {
            tabelaTela.getItems().removeListener(listenerAtual);
        }

        tabelaTela.setItems(c.getListProd());

        // For each change batch of added, removed, updated or permuted items, totals are
        // recomputed and the last row is scrolled to and selected later on the FX thread.
        listenerAtual = ch -> {
            while (ch.next()) {

                if (ch.wasAdded() || ch.wasRemoved() || ch.wasUpdated() || ch.wasPermutated()) {
                    atualizarTotal(c);

                    // garante scroll após atualizar lista
                    if (!tabelaTela.getItems().isEmpty()) {
                        Platform.runLater(() -> {
                            tabelaTela.scrollTo(tabelaTela.getItems().size() - 1);
                            tabelaTela.getSelectionModel().clearAndSelect(tabelaTela.getItems().size() - 1);
                        });
                    }
                }
            }
        };

        c.getListProd().addListener(listenerAtual);

        // Totals and header labels are filled once now, because the listener reacts only to later
        // changes.
        atualizarTotal(c);
        atualizarDadosCarrinho(c);
    }

    // ═════════════════════════════════════════════════════════════════
    // EVENTOS
    // ═════════════════════════════════════════════════════════════════
    private void configurarEventos() {

        bCancelar.setOnAction(e -> limparCampos());
        btBuscarPedido.setOnAction(e -> buscarPedido());

        jButton10.setOnAction(e -> selecionarVendedor());
        jButton2.setOnAction(e -> selecionarCliente());
        bVeiculo.setOnAction(e -> selecionarVeiculo());

        btFinalizar.setOnAction(e -> finalizar());
        btSalvarOrcamento.setOnAction(e -> botaoOrcamento());

        btBuscarOrcamento.setOnAction(e -> buscarOrcamento());
        jButton5.setOnAction(e -> imprimir());
        configurarEventosDescontoRateado();

        tabelaTela.focusedProperty().addListener((obs, oldFocus, newFocus) -> {
            if (!newFocus) {
                tabelaTela.refresh(); // força repaint do SelectionModel
            }
        });
    }

    /**
     * Each tooltip shows the description and the shortcut text; bVeiculo's tooltip is replaced
     * again by aplicarVisibilidadePorSegmento with the segment's label.
     */
    private void configurarTooltips() {
        configurarTooltip(jButton10, "Vendedor", "Alt+V");
        configurarTooltip(jButton2, "Cliente", "F9");
        configurarTooltip(bVeiculo, textoSeguro(bVeiculo.getText(), "Veiculo"), "Alt+E");
        configurarTooltip(btBuscarPedido, "Buscar pedido", "Alt+B");
        configurarTooltip(bCancelar, "Limpar", "Alt+L");
        configurarTooltip(btFinalizar, "Finalizar", "F10");
        configurarTooltip(btBuscarOrcamento, "Buscar orcamento", "Alt+K");
        configurarTooltip(btSalvarOrcamento, "Salvar orcamento", "Alt+S");
        configurarTooltip(jButton5, "Imprimir orcamento", "Alt+I");
    }

    private void configurarTooltip(Button botao, String descricao, String atalho) {
        if (botao == null) {
            return;
        }
        botao.setTooltip(new Tooltip(textoTooltip(descricao, atalho)));
    }

    /**
     * Example: ("Cliente", "F9") gives "Cliente <F9>"; a null or blank shortcut returns the
     * description alone.
     */
    static String textoTooltip(String descricao, String atalho) {
        if (atalho == null || atalho.isBlank()) {
            return descricao;
        }
        return descricao + " <" + atalho + ">";
    }

    /**
     * Falls back when the text is null or blank, so an empty bVeiculo text gives "Veiculo".
     */
    private static String textoSeguro(String texto, String padrao) {
        return texto == null || texto.isBlank() ? padrao : texto;
    }

    /**
     * Clicking any of the four surcharge or discount fields opens the split dialog.
     */
    private void configurarEventosDescontoRateado() {
        TextField[] camposRateio = {
                txPAcrescimo,
                txRAcrescimo,
                txPDesconto,
                txRDesconto
        };
        for (TextField campo : camposRateio) {
            campo.setOnMouseClicked(e -> abrirDescontoRateado());
        }
    }

    /**
     * The sell permission gates order search and finalize; a blocked button is disabled and dimmed
     * to 0.55 opacity, and finalizar checks the permission again on its own.
     */
    private void aplicarPermissoesTelaPrincipal() {
        boolean podeFinalizarVenda = Permissao.isPermVender();
        btBuscarPedido.setDisable(!podeFinalizarVenda);
        btBuscarPedido.setOpacity(podeFinalizarVenda ? 1.0 : 0.55);
        btFinalizar.setDisable(!podeFinalizarVenda);
        btFinalizar.setOpacity(podeFinalizarVenda ? 1.0 : 0.55);
    }

    /**
     * Call after permissions change so the gate is reapplied.
     */
    public void atualizarPermissoesTelaPrincipal() {
        aplicarPermissoesTelaPrincipal();
    }

    /**
     * Public entry points for the owning screen; each forwards to the same handler as its button.
     */
    public void acionarSelecionarVendedor() {
        selecionarVendedor();
    }

    public void acionarSelecionarCliente() {
        selecionarCliente();
    }

    public void acionarSelecionarVeiculo() {
        selecionarVeiculo();
    }

    public void acionarLimparCampos() {
        limparCampos();
    }

    public void acionarBuscarPedido() {
        buscarPedido();
    }

    public void acionarFinalizar() {
        finalizar();
    }

    public void acionarSalvarOrcamento() {
        botaoOrcamento();
    }

    public void acionarBuscarOrcamento() {
        buscarOrcamento();
    }

    public void acionarImprimirOrcamento() {
        imprimir();
    }

    public void acionarDescontoRateado() {
        abrirDescontoRateado();
    }

    /**
     * Writes the cart's four money values, showing nulls as zero, and the percent fields as a
     * fraction of the gross total at 7 significant digits (MathContext.DECIMAL32). Example: total
     * 200 and surcharge 10 pass 0.05 to formatoPercentual. When the total is zero or negative the
     * fixed text "0,00%" is written, which also avoids dividing by zero.
     */
    private void atualizarTotal(Carrinho c) {
        BigDecimal valorTotal = serForNullZero(c.getValorTotal());
        BigDecimal acrescimo = serForNullZero(c.getAcrescimo());
        BigDecimal desconto = serForNullZero(c.getDesconto());
        BigDecimal valorLiquido = serForNullZero(c.getValorLiquido());

        txTotalDaVenda.setText(FormatGeral.formatoDinheiro(valorTotal));
        txRAcrescimo.setText(FormatGeral.formatoDinheiro(acrescimo));
        txRDesconto.setText(FormatGeral.formatoDinheiro(desconto));

        if (valorTotal.compareTo(BigDecimal.ZERO) > 0) {
            txPAcrescimo.setText(FormatGeral.formatoPercentual(acrescimo.divide(valorTotal, MathContext.DECIMAL32)));
            txPDesconto.setText(FormatGeral.formatoPercentual(desconto.divide(valorTotal, MathContext.DECIMAL32)));
        } else {
            txPAcrescimo.setText("0,00%");
            txPDesconto.setText("0,00%");
        }
        txValorTotal.setText(FormatGeral.formatoDinheiro(valorLiquido));
    }

    /**
     * aplicarVisibilidadePorSegmento runs first and resets segment texts such as lblPedido and
     * txVeiculo, and the cart values below overwrite them; atualizarVisibilidadeResumoVenda runs
     * last and hides and blanks the seller, client and vehicle rows the cart lacks. Example: with
     * no client, lblCliente is set to "CLIENTE NÃO INFORMADO" and then cleared, with its row
     * hidden.
     */
    private void atualizarDadosCarrinho(Carrinho c) {
        if (c == null) {
            return;
        }

        aplicarVisibilidadePorSegmento();
        String cliente = textoCliente(c);
        String vendedor = textoVendedor(c);

        lblCliente.setText(cliente);
        lblVendedor.setText(vendedor);
        lblPedido.setText(textoPedido(c));
        lblMesa.setText(c.getIdMesa() == null ? "Comanda ..." : "Comanda: " + c.getIdMesa());
        // The vehicle label is filled only for segments that use a vehicle or equipment.
        if (SegmentoRegra.usaVeiculoOuEquipamento(AppContext.tipoRamoAtividade)) {
            txVeiculo.setText(textoVeiculo(c));
        }
        atualizarVisibilidadeResumoVenda(c);
        // The notes field is overwritten from the cart, so text typed for the previous cart is not
        // carried over.
        txObs.setText(texto(c.getObservacao()));
    }

    /**
     * A null client or an id of null or 0 counts as not informed; an id with a blank name shows
     * the id instead, e.g. "CLIENTE: 42".
     */
    private String textoCliente(Carrinho c) {
        Cliente cliente = c.getCliente();
        if (cliente == null || cliente.getIdCliente() == null || cliente.getIdCliente() == 0) {
            return "CLIENTE NÃO INFORMADO";
        }
        String nome = texto(cliente.getNomeCliente());
        return nome.isBlank() ? "CLIENTE: " + cliente.getIdCliente() : nome;
    }

    /**
     * Only a null seller or a null id counts as missing here, while vendedorInformado relies on
     * isIdVendedor; a blank name falls back to the id, e.g. "VENDEDOR: 7".
     */
    private String textoVendedor(Carrinho c) {
        if (c.getVendedor() == null || c.getVendedor().getIdVendedor() == null) {
            return "VENDEDOR NÃO INFORMADO";
        }
        String nome = texto(c.getVendedor().getNomeVendedor());
        return nome.isBlank() ? "VENDEDOR: " + c.getVendedor().getIdVendedor() : nome;
    }

    /**
     * Example: id 15 gives "Orçamento n. 15" for a budget and "Pedido n. 15" otherwise; no id
     * gives "Novo Pedido...".
     */
    private String textoPedido(Carrinho c) {
        if (c.getIdPedido() == null) {
            return "Novo Pedido...";
        }
        return (c.isOrcamento() ? "Orçamento n. " : "Pedido n. ") + c.getIdPedido();
    }

    /**
     * Three levels: the segment's not-informed text when there is no vehicle id, the joined
     * plate/make/model/year when any of them is filled, and otherwise the segment label followed
     * by ": " and the id.
     */
    private String textoVeiculo(Carrinho c) {
        Veiculo veiculo = c.getVeiculo();
        if (veiculo == null || veiculo.getIdVeiculo() == null) {
            return SegmentoRegra.textoNaoInformadoVeiculoEquipamento(AppContext.tipoRamoAtividade);
        }
        String descricao = textoVeiculoFormatado(veiculo);
        if (!descricao.isBlank()) {
            return descricao;
        }
        return SegmentoRegra.textoVeiculoEquipamento(AppContext.tipoRamoAtividade)
                + ": " + veiculo.getIdVeiculo();
    }

    /**
     * Joins the trimmed non-blank parts in plate, make, model, year order with "/". Example: plate
     * " X1 ", make null, model "Y" and year "" give "X1/Y"; all blank gives "".
     */
    static String textoVeiculoFormatado(Veiculo veiculo) {
        if (veiculo == null) {
            return "";
        }
        List<String> partes = new ArrayList<>();
        adicionarParte(partes, veiculo.getPlaca());
        adicionarParte(partes, veiculo.getMarca());
        adicionarParte(partes, veiculo.getModelo());
        adicionarParte(partes, veiculo.getAno());
        return String.join("/", partes);
    }

    private static void adicionarParte(List<String> partes, String valor) {
        String texto = valor == null ? "" : valor.trim();
        if (!texto.isBlank()) {
            partes.add(texto);
        }
    }
    
    // Copia a observação digitada para o carrinho, sem os prefixos gerados
    private void sincronizarObservacaoCarrinho() {
        if (carrinhoStore == null || carrinhoStore.getCarrinho() == null || txObs == null) {
            return;
        }
        Carrinho carrinho = carrinhoStore.getCarrinho();
        carrinho.setObservacao(removerPrefixosObservacao(texto(txObs.getText()), carrinho));
    }

    /**
     * Strips at most one comanda prefix and then at most one vehicle prefix, each only at the
     * start of the text and in this order. Example: mesa 7 and "COMANDA: 7\nentregar" give
     * "entregar". Each prefix must match exactly, including the newline after the comanda.
     */
    private String removerPrefixosObservacao(String observacao, Carrinho carrinho) {
        String texto = texto(observacao);
        if (carrinho.getIdMesa() != null) {
            String prefixoComanda = "COMANDA: " + carrinho.getIdMesa() + "\n";
            if (texto.startsWith(prefixoComanda)) {
                texto = texto.substring(prefixoComanda.length());
            }
        }
        if (carrinho.getVeiculo() != null) {
            String prefixoVeiculo = carrinho.getVeiculo().InformacaoVeiculo();
            if (!prefixoVeiculo.isBlank()
                    && texto.startsWith(prefixoVeiculo)) {
                texto = texto.substring(prefixoVeiculo.length());
            }
        }
        return texto;
    }

    /**
     * Maps null to "" so callers can use trim, isBlank and startsWith without null checks.
     */
    private static String texto(String valor) {
        return valor == null ? "" : valor;
    }

    /**
     * aplicarVisibilidadePorSegmento runs after these defaults and replaces lblPedido with the
     * segment text; with no store yet it also hides the seller and client rows and blanks their
     * labels.
     */
    private void inicializarCampos() {
        // Default inicial. Os dados reais chegam por bindCarrinho(c) ao trocar carrinho.
        lblVendedor.setText("VENDEDOR NÃO INFORMADO");
        lblCliente.setText("CLIENTE NÃO INFORMADO");
        lblPedido.setText("Novo Pedido...");
        aplicarVisibilidadePorSegmento();
    }

    /**
     * The six totals start disabled and zeroed until a cart is bound.
     */
    private void configurarCamposTotais() {
        // DESABILITA OS CAMPOS
        Valor.campoDesabilitar(txTotalDaVenda);
        Valor.campoDesabilitar(txPAcrescimo);
        Valor.campoDesabilitar(txRAcrescimo);
        Valor.campoDesabilitar(txPDesconto);
        Valor.campoDesabilitar(txRDesconto);
        Valor.campoDesabilitar(txValorTotal);

        // PREENCHE CAMPOS ZERO
        txTotalDaVenda.setText(FormatGeral.formatoDinheiro(BigDecimal.ZERO));
        txRAcrescimo.setText(FormatGeral.formatoDinheiro(BigDecimal.ZERO));
        txRDesconto.setText(FormatGeral.formatoDinheiro(BigDecimal.ZERO));
        txPAcrescimo.setText(FormatGeral.formatoPercentual(BigDecimal.ZERO));
        txPDesconto.setText(FormatGeral.formatoPercentual(BigDecimal.ZERO));
        txValorTotal.setText(FormatGeral.formatoDinheiro(BigDecimal.ZERO));
        txTotalDaVenda.setText(FormatGeral.formatoDinheiro(BigDecimal.ZERO));
    }

    /**
     * Opens the discount/surcharge dialog for the current cart and spreads its answer over the
     * items. The dialog returns one signed value: positive is a surcharge, negative a discount, so
     * -15 becomes surcharge 0 and discount 15. Afterwards each list element is re-set so the list
     * fires change events, then the table and totals are refreshed. An empty cart, or a gross
     * total of zero or less, only shows an alert.
     */
    private void abrirDescontoRateado() {
        if (descontoRateadoAberto) {
            return;
        }
        descontoRateadoAberto = true;
        try {
            Carrinho carrinho = carrinhoStore == null ? null : carrinhoStore.getCarrinho();
            if (carrinho == null
                    || carrinho.listProdSize() == 0
                    || serForNullZero(carrinho.getValorTotal()).compareTo(BigDecimal.ZERO) <= 0) {
                Alerta.mostrarAlerta(stage, "Não há registros lançados");
                return;
            }
            // Falls back to a helper with no owner when pegarStageJanelaPrincipal has not run.
            PdvJanelaAuxiliar janela = janelaAuxiliar != null
                    ? janelaAuxiliar
                    : new PdvJanelaAuxiliar();
            InformaDescontoController controller = janela.showComPerfilTelaPrincipal(
                    "Desconto / Acréscimo",
                    "/fxml/pdv/pdvFinal/informaDesconto.fxml",
                    c -> c.setDadosRateado(carrinho));
            // A null controller or an unconfirmed dialog leaves the cart unchanged.
            if (controller == null || !controller.isConfirmado()) {
                return;
            }
            BigDecimal resultado = serForNullZero(controller.getValorDescAcrescReal());
            aplicarDescontoRateado(
                    carrinho,
                    resultado.max(BigDecimal.ZERO),
                    resultado.negate().max(BigDecimal.ZERO));
            refrescarItens(carrinho);
            tabelaTela.refresh();
            atualizarTotal(carrinho);
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        } finally {
            // Cleared in finally so an alert, a cancel or an exception does not leave the dialog
            // blocked.
            descontoRateadoAberto = false;
        }
    }

    /**
     * Spreads a surcharge or a discount over the items in proportion to each item's getPrecoTotal,
     * writing each share with setDescAcrescReal. A positive surcharge is handled first and the
     * discount argument is then ignored. Nothing changes when the gross total is zero or negative
     * or the cart has no items. Each share is rounded to 2 decimals HALF_UP, and the last item is
     * then set from the requested value and the cart's own getAcrescimo or getDesconto reading.
     */
    public static void aplicarDescontoRateado(Carrinho carrinho, BigDecimal acrescimo, BigDecimal desconto) {
        BigDecimal valorTotal = serForNullZero(carrinho.getValorTotal());
        if (valorTotal.compareTo(BigDecimal.ZERO) <= 0 || carrinho.listProdSize() == 0) {
            return;
        }
        if (serForNullZero(acrescimo).compareTo(BigDecimal.ZERO) > 0) {
            // Ratio computed as (total + surcharge) / total - 1 at 7 significant digits. Example:
            // total 100 and surcharge 10 give 0.1, so an item of 33.33 gets 3.333, rounded to
            // 3.33.
            BigDecimal razaoAcrecimo = valorTotal.add(acrescimo)
                    .divide(valorTotal, MathContext.DECIMAL32)
                    .subtract(BigDecimal.ONE);
            for (int i = 0; i < carrinho.listProdSize(); i++) {
                BigDecimal valorItem = serForNullZero(carrinho.getListProd(i).getPrecoTotal());
                carrinho.getListProd(i).setDescAcrescReal(
                        valorItem.multiply(razaoAcrecimo).setScale(2, RoundingMode.HALF_UP));
            }
            // The last item is zeroed before carrinho.getAcrescimo() is read, so that reading is
            // taken with the last item at zero; the last item then gets the requested surcharge
            // minus that reading.
            ListProd ultimoItem = carrinho.getListProd(carrinho.listProdSize() - 1);
            ultimoItem.setDescAcrescReal(BigDecimal.ZERO);
            ultimoItem.setDescAcrescReal(acrescimo.subtract(carrinho.getAcrescimo()));
            return;
        }
        // With a discount the ratio is negative: total 100 and discount 10 give 90/100 - 1 = -0.1,
        // so an item of 50 gets -5.00. A discount of 0 gives ratio 0 and 0.00 on each item.
        BigDecimal razaoDesconto = valorTotal.subtract(desconto)
                .divide(valorTotal, MathContext.DECIMAL32)
                .subtract(BigDecimal.ONE);
        for (int i = 0; i < carrinho.listProdSize(); i++) {
            BigDecimal valorItem = serForNullZero(carrinho.getListProd(i).getPrecoTotal());
            carrinho.getListProd(i).setDescAcrescReal(
                    valorItem.multiply(razaoDesconto).setScale(2, RoundingMode.HALF_UP));
        }
        // Same order as the surcharge branch with the sign flipped: the last item gets -(requested
        // discount - carrinho.getDesconto()), read after it was zeroed.
        ListProd ultimoItem = carrinho.getListProd(carrinho.listProdSize() - 1);
        ultimoItem.setDescAcrescReal(BigDecimal.ZERO);
        ultimoItem.setDescAcrescReal(desconto.subtract(carrinho.getDesconto()).multiply(BigDecimal.valueOf(-1)));
    }

    /**
     * Setting each element to itself is a replace change on the observable list, so list listeners
     * such as the one from bindCarrinho recompute totals and the rows redraw with the new values.
     */
    private void refrescarItens(Carrinho carrinho) {
        for (int i = 0; i < carrinho.listProdSize(); i++) {
            carrinho.getListProd().set(i, carrinho.getListProd(i));
        }
    }

    /**
     * Applies the rules of AppContext.tipoRamoAtividade, treated as OUTRO when null. Vehicle or
     * equipment segments show the vehicle panel and use the segment label on the button, tooltip
     * and title; comanda segments hide the budget label and both budget buttons. lblMesa is
     * emptied and hidden here, and lblPedido gets a segment placeholder that
     * atualizarDadosCarrinho overwrites.
     */
    private void aplicarVisibilidadePorSegmento() {
        TipoRamoAtividade ramo = AppContext.tipoRamoAtividade != null
                ? AppContext.tipoRamoAtividade
                : TipoRamoAtividade.OUTRO;
        boolean usaVeiculoEquipamento = SegmentoRegra.usaVeiculoOuEquipamento(ramo);
        boolean usaComanda = SegmentoRegra.usaComanda(ramo);
        String textoVeiculoEquipamento = SegmentoRegra.textoVeiculoEquipamento(ramo);

        setVisibleManaged(painelVeiculo, usaVeiculoEquipamento);
        bVeiculo.setText(textoVeiculoEquipamento);
        configurarTooltip(bVeiculo, textoVeiculoEquipamento, "Alt+E");
        lblTituloVeiculo.setText(textoVeiculoEquipamento + ":");
        txVeiculo.setText(SegmentoRegra.textoNaoInformadoVeiculoEquipamento(ramo));
        // Reapplies the summary visibility for the current cart, or for no cart before the store
        // is set.
        atualizarVisibilidadeResumoVenda(carrinhoStore == null ? null : carrinhoStore.getCarrinho());

        lblPedido.setText(usaComanda ? "Comanda ..." : "Pedido");
        lblMesa.setText("");
        setVisibleManaged(lblMesa, false);
        setVisibleManaged(lblOrcamento, !usaComanda);
        setVisibleManaged(btSalvarOrcamento, !usaComanda);
        setVisibleManaged(btBuscarOrcamento, !usaComanda);
    }

    /**
     * The vehicle row needs a vehicle or equipment segment and a vehicle id; the seller and client
     * rows need the cart to hold them. Labels of hidden rows are blanked so showing a row later
     * cannot reveal stale text. This reads AppContext.tipoRamoAtividade as it is, without the
     * OUTRO default used above.
     */
    private void atualizarVisibilidadeResumoVenda(Carrinho carrinho) {
        boolean usaVeiculoEquipamento = SegmentoRegra.usaVeiculoOuEquipamento(AppContext.tipoRamoAtividade);
        boolean exibirVendedor = carrinho != null && vendedorInformado(carrinho);
        boolean exibirCliente = carrinho != null && clienteInformado(carrinho);
        boolean exibirVeiculo = usaVeiculoEquipamento && veiculoInformado(carrinho);

        setVisibleManaged(painelInfoVendedor, exibirVendedor);
        setVisibleManaged(painelInfoCliente, exibirCliente);
        setVisibleManaged(painelInfoVeiculo, exibirVeiculo);
        if (!exibirVendedor && lblVendedor != null) {
            lblVendedor.setText("");
        }
        if (!exibirCliente && lblCliente != null) {
            lblCliente.setText("");
        }
        if (!exibirVeiculo && txVeiculo != null) {
            txVeiculo.setText("");
        }
    }

    public void atualizarSegmento() {
        aplicarVisibilidadePorSegmento();
    }

    /**
     * Visibility and managed are set together, so a hidden node also leaves the layout and takes
     * no space; a null node is ignored.
     */
    private void setVisibleManaged(Node node, boolean visible) {
        if (node == null) {
            return;
        }
        node.setVisible(visible);
        node.setManaged(visible);
    }

    /**
     * The seller is read from the dialog's controller after show returns. A chosen seller is
     * written into the cart's existing seller object; no choice clears it with dellVendedor.
     * Exceptions, including a null store or helper, become an alert.
     */
    private void selecionarVendedor() {
        try {
            VendedorController controller = janelaAuxiliar.show("Informar Vendedor", "/fxml/pdv/legacy/vendendor.fxml");
            Vendendor vendedor = controller.retornaVendedor();

            if (vendedor != null) {
                lblVendedor.setText(vendedor.getNomeVendendor());
                carrinhoStore.getCarrinho().getVendedor().setIdVendedor(vendedor.getIdFuncionario());
                carrinhoStore.getCarrinho().getVendedor().setNomeVendedor(vendedor.getNomeVendendor());
            } else {
                carrinhoStore.getCarrinho().getVendedor().dellVendedor();
            }
            atualizarVisibilidadeResumoVenda(carrinhoStore.getCarrinho());
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * The client dialog is configured before it opens with the owner stage, client search and
     * INFORMAR_CLIENTE mode. A null result keeps the current client; a client with a null id is
     * still stored, and the label reads "NÃO INFORMADO".
     */
    private void selecionarCliente() {
        try {
            InformarClienteController c = janelaAuxiliar.showComPerfilTelaPrincipal(
                    "Informar Cliente",
                    "/fxml/main/informarcliente.fxml", controller -> {
                        controller.pegarStageJanelaPrincipal(janelaAuxiliar, (Stage) jButton2.getScene().getWindow());
                        controller.setTipoPesquisa(TipoPesquisa.ClIENTE);
                        controller.setModo(ModoInformarCliente.INFORMAR_CLIENTE);
                    });

            if (c.getCliente() == null) {
                return;
            }

            setarClienteCarrinho(c.getCliente());

            String infCLiete = c.getCliente().getIdCliente() == null ? "NÃO INFORMADO" : c.getCliente().getNome();
            lblCliente.setText(infCLiete);
            atualizarVisibilidadeResumoVenda(carrinhoStore.getCarrinho());
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Builds a new Cliente from the dialog data and replaces the cart's client; the cpfCnpj value
     * goes into setCPF.
     */
    private void setarClienteCarrinho(InformaCliente informarCliente) {
        Cliente cliente = new Cliente();
        cliente.setNomeCliente(informarCliente.getNome());
        cliente.setIdCliente(informarCliente.getIdCliente());
        cliente.setCPF(informarCliente.getCpfCnpj());
        cliente.setXMail(informarCliente.getEmail());
        cliente.setStatusAtacado(informarCliente.isAtacado());
        cliente.setXTel1(informarCliente.getTel1());
        cliente.setEnderecoCliente(informarCliente.getEnderecoCliente());

        carrinhoStore.getCarrinho().setCliente(cliente);
    }

    /**
     * Equipment segments are checked first and go to selecionarEquipamento; segments with neither
     * equipment nor vehicle do nothing. A vehicle chosen in the dialog is converted into the
     * cart's vehicle type and the label is rebuilt with textoVeiculo.
     */
    private void selecionarVeiculo() {
        if (SegmentoRegra.usaEquipamento(AppContext.tipoRamoAtividade)) {
            selecionarEquipamento();
            return;
        }
        if (!SegmentoRegra.usaVeiculo(AppContext.tipoRamoAtividade)) {
            return;
        }
        try {
            VeiculoController controller = janelaAuxiliar.showComPerfilTelaPrincipal(
                    "Veículo",
                    "/fxml/main/veiculo/veiculoCompleto.fxml", c -> c.pegarStageJanelaPrincipal(janelaAuxiliar, stage));
            if (controller == null) {
                return;
            }
            cadastro.veiculo.model.Veiculo veiculo = controller.getVeiculo();
            if (veiculo == null) {
                return;
            }

            setarVeiculoCarrinho(carrinhoStore.getCarrinho(), veiculo);
            txVeiculo.setText(textoVeiculo(carrinhoStore.getCarrinho()));
            atualizarVisibilidadeResumoVenda(carrinhoStore.getCarrinho());

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * No equipment chosen resets the label to the not-informed text but leaves any vehicle already
     * in the cart; a chosen one is stored in the cart's Veiculo and labelled by textoEquipamento.
     */
    private void selecionarEquipamento() {
        try {
            EquipamentoController controller = janelaAuxiliar.show(
                    "Equipamento", "/fxml/cadastro/veiculo_equipamento/equipamento.fxml");
            EquipamentoObj equipamento = controller.getEquipamento();
            if (equipamento == null) {
                txVeiculo.setText(SegmentoRegra.textoNaoInformadoVeiculoEquipamento(AppContext.tipoRamoAtividade));
                atualizarVisibilidadeResumoVenda(carrinhoStore.getCarrinho());
                return;
            }
            setarEquipamentoCarrinho(carrinhoStore.getCarrinho(), equipamento);
            txVeiculo.setText(textoEquipamento(equipamento));
            atualizarVisibilidadeResumoVenda(carrinhoStore.getCarrinho());
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Maps equipment onto the cart's Veiculo: the id string parsed by inteiroOuNull, make and
     * model copied, and the IMEI placed in chassi. Example: id "0042" becomes 42, while "A1" or a
     * blank id leaves the vehicle without an id, so veiculoInformado is false and the vehicle row
     * stays hidden.
     */
    public static void setarEquipamentoCarrinho(Carrinho carrinho, EquipamentoObj equipamento) {
        Veiculo v = new Veiculo();
        v.setIdVeiculo(inteiroOuNull(equipamento.getIdEquipamento()));
        v.setMarca(equipamento.getMarca());
        v.setModelo(equipamento.getModelo());
        v.setChassi(equipamento.getImei());
        carrinho.setVeiculo(v);
    }

    /**
     * Prefers the model, then the make, then the segment's not-informed text; blank values count
     * as absent.
     */
    private String textoEquipamento(EquipamentoObj equipamento) {
        String modelo = texto(equipamento.getModelo()).trim();
        if (!modelo.isBlank()) {
            return modelo;
        }
        String marca = texto(equipamento.getMarca()).trim();
        return marca.isBlank() ? SegmentoRegra.textoNaoInformadoVeiculoEquipamento(AppContext.tipoRamoAtividade) : marca;
    }

    /**
     * Returns null instead of throwing for null, blank, non-numeric or out-of-range text. Example:
     * " 42 " gives 42, while "99999999999" exceeds the int range and gives null.
     */
    private static Integer inteiroOuNull(String valor) {
        String texto = texto(valor).trim();
        if (texto.isBlank()) {
            return null;
        }
        try {
            return Integer.valueOf(texto);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Copies the registry vehicle (cadastro.veiculo.model.Veiculo) field by field into a new cart
     * Veiculo and replaces the cart's vehicle; the owner's CPF goes to setCpf.
     */
    public static void setarVeiculoCarrinho(Carrinho carrinho, cadastro.veiculo.model.Veiculo veiculo) {
        Veiculo v = new Veiculo();
        v.setPlaca(veiculo.getPlaca());
        v.setAno(veiculo.getAno());
        v.setChassi(veiculo.getChassi());
        v.setCor(veiculo.getCor());
        v.setCpf(veiculo.getCpfCliente());
        v.setFrota(veiculo.getFrota());
        v.setIdVeiculo(veiculo.getIdVeiculo());
        v.setKM(veiculo.getKm());
        v.setMarca(veiculo.getMarca());
        v.setModelo(veiculo.getModelo());
        v.setMotorista(veiculo.getMotorista());

        carrinho.setVeiculo(v);
    }

    /**
     * The sale is reset before the owner is notified, so the callback sees the new empty cart.
     */
    private void limparCampos() {
        resetVendaRapida();
        if (aoLimparCampos != null) {
            aoLimparCampos.run();
        }
    }

    public void setAoLimparCampos(Runnable aoLimparCampos) {
        this.aoLimparCampos = aoLimparCampos;
    }

    public void setAoReceberPedido(Consumer<Integer> aoReceberPedido) {
        this.aoReceberPedido = aoReceberPedido;
    }

    /**
     * Opens the order search in PEDIDO mode. If the dialog asks for a reset the sale is cleared
     * first; a selected cart is then put into the store's property, which fires the listener from
     * passarEstanciaCarrinho to discard the old cart's drafts and rebind the table.
     */
    private void buscarPedido() {
        try {
            BuscarPedidosController c = janelaAuxiliar.showComPerfilTelaPrincipal(
                    " Buscar Pedido",
                    "/fxml/pdv/legacy/buscarpedidos.fxml",
                    controllerInterno
                    -> controllerInterno.setTipoPedido(TipoPedido.PEDIDO));

            if (c.isResetarVenda()) {
                limparCampos();
            }
            if (c.getCarrinhoSelecionado() == null) {
                return;
            }

            carrinhoStore.carrinhoProperty().setValue(c.getCarrinhoSelecionado());

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    private void salvarOrcamento() {
        System.out.println("💾 Salvando orçamento...");
        try {
            Parent root = FXMLLoader.load(getClass().getResource("/fxml/pdv/legacy/pedido.fxml"));
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.setTitle("Pedido");
            stage.show();

        } catch (Exception e) {
        }
    }

    /**
     * Same flow as buscarPedido in ORCAMENTO mode; comanda segments title the dialog "Buscar
     * Comanda".
     */
    private void buscarOrcamento() {
        try {
            String titulo = SegmentoRegra.usaComanda(AppContext.tipoRamoAtividade)
                    ? "Buscar Comanda" : "Buscar Orçamento";
            BuscarPedidosController c = janelaAuxiliar.showComPerfilTelaPrincipal(
                    titulo,
                    "/fxml/pdv/legacy/buscarpedidos.fxml",
                    cInterno -> cInterno.setTipoPedido(TipoPedido.ORCAMENTO));

            if (c.isResetarVenda()) {
                limparCampos();
            }
            if (c.getCarrinhoSelecionado() == null) {
                return;
            }

            carrinhoStore.carrinhoProperty().setValue(c.getCarrinhoSelecionado());

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Prints the current cart as a budget after saving it; an empty cart does nothing.
     * salvarOrcamento returns false when a client or seller prompt interrupts or the service does
     * not save, and then nothing prints. Title and id are read after saving, e.g. "Comanda.15" in
     * comanda segments or the configured budget title plus ".15" otherwise. The sale resets only
     * after printing.
     */
    private void imprimir() {
        try {
            Carrinho carrinho = carrinhoStore.getCarrinho();
            if (carrinho == null || carrinho.listProdSize() == 0) {
                return;
            }
            if (salvarOrcamento(InformarCliente.Pesquisa.ClIENTE, BotaoClicado.IMPRIMIR_ORCAMENTO)) {
                String titulo = SegmentoRegra.usaComanda(AppContext.tipoRamoAtividade)
                        ? "Comanda." + carrinho.getIdPedido()
                        : Permissao.getTituloOrcamento() + "." + carrinho.getIdPedido();
                // A window that is not a Stage passes a null owner to the print service.
                Stage owner = stage instanceof Stage janela ? janela : null;
                new PedidoPdvImpressaoService().imprimir(
                        owner,
                        carrinho.getIdPedido(),
                        carrinho.getXMLCupom(),
                        AlvoImpressao.ORCAMENTO,
                        titulo);
                resetVendaRapida();
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * The permission is checked again here because acionarFinalizar can call this while the button
     * is disabled. A client or seller prompt ends this attempt, so finalize must be pressed again
     * after choosing. The typed notes are copied into the cart before the service runs; on success
     * any stock warning is shown before the order window.
     */
    private void finalizar() {

        if (!Permissao.isPermVender()) {
            Alerta.mostrarAlerta(stage, "Restricao", "Acesso bloqueado pelo administrador!");
            return;
        }
        try {
            if (validarClienteVendedorAntesDeFinalizar()) {
                return;
            }
            sincronizarObservacaoCarrinho();
            if (service.finalizar(carrinhoStore.getCarrinho())) {
                String avisoEstoque = service.consumirAvisoEstoque();
                if (avisoEstoque != null && !avisoEstoque.isBlank()) {
                    Alerta.mostrarInfo(stage, avisoEstoque);
                }
                concluidoPedido(carrinhoStore.getCarrinho());
            }
        } catch (Exception e) {
            // Service failures are shown as an information message, not as an alert.
            Alerta.mostrarInfo(stage, e.getMessage());
        }
    }

    /**
     * Returns true when finalizing must stop because a prompt was opened; only new orders and
     * budgets are checked, per deveValidarClienteVendedorAoFinalizar.
     */
    private boolean validarClienteVendedorAntesDeFinalizar() {
        Carrinho carrinho = carrinhoStore.getCarrinho();
        if (carrinho == null || !deveValidarClienteVendedorAoFinalizar(carrinho)) {
            return false;
        }
        return notificarClienteVendedor(carrinho);
    }

    /**
     * Checks run in a fixed order and stop at the first prompt opened. The optional client and
     * seller prompts fire at most once per bound cart, through the notificacao flags and the
     * service marks; the mandatory ones fire on every attempt until the cart has them. Example:
     * with only the optional client permission and no client, the first attempt opens the client
     * dialog and returns true, and the next attempt passes. True is returned even when a choice
     * was made, so the caller's action does not continue.
     */
    private boolean notificarClienteVendedor(Carrinho carrinho) {
        if (Permissao.isPermSolicitarCliente()
                && !notificacaoCliente
                && !clienteInformado(carrinho)) {
            selecionarCliente();
            notificacaoCliente = true;
            service.marcarClienteSolicitado();
            return true;
        }
        if (Permissao.isPermSolicitarVendedor()
                && !notificacaoVendedor
                && !vendedorInformado(carrinho)) {
            selecionarVendedor();
            notificacaoVendedor = true;
            service.marcarVendedorSolicitado();
            return true;
        }
        if (Permissao.isPermSolicitarClienteObrigatorio()
                && !clienteInformado(carrinho)) {
            selecionarCliente();
            return true;
        }
        if (Permissao.isPermSolicitarVendedorObrigatorio()
                && !vendedorInformado(carrinho)) {
            selecionarVendedor();
            return true;
        }
        return false;
    }

    /**
     * An empty cart skips the prompts and returns false, so the save still goes to the service.
     */
    private boolean validarClienteVendedorAntesDeOrcamento(Carrinho carrinho) {
        if (carrinho == null || carrinho.listProdSize() == 0) {
            return false;
        }
        return notificarClienteVendedor(carrinho);
    }

    /**
     * A cart with an id that is not a budget is an existing order and skips the checks.
     */
    private boolean deveValidarClienteVendedorAoFinalizar(Carrinho carrinho) {
        return carrinho.getIdPedido() == null || carrinho.isOrcamento();
    }

    /**
     * An id of null or 0 counts as no client, the same rule textoCliente uses.
     */
    private boolean clienteInformado(Carrinho carrinho) {
        Integer idCliente = carrinho.getCliente() == null ? null : carrinho.getCliente().getIdCliente();
        return idCliente != null && idCliente != 0;
    }

    private boolean vendedorInformado(Carrinho carrinho) {
        return carrinho.getVendedor() != null && carrinho.getVendedor().isIdVendedor();
    }

    private boolean veiculoInformado(Carrinho carrinho) {
        return carrinho != null
                && carrinho.getVeiculo() != null
                && carrinho.getVeiculo().getIdVeiculo() != null;
    }

    /**
     * Called on every rebind, so the local flags and the service's marks start clear for each
     * cart.
     */
    private void resetarNotificacoesFinalizacao() {
        notificacaoCliente = false;
        notificacaoVendedor = false;
        service.limparNotificacoesFinalizacao();
    }

    /**
     * Prints if configured, then opens the order window with the id and a receive callback that
     * captures this cart, so the callback keeps the finished order's id after the reset.
     * resetVendaRapida sits outside the try, so the sale is cleared even when printing or the
     * window fails.
     */
    private void concluidoPedido(Carrinho carrinho) {
        try {
            imprimirOrcamentoAoFinalizar(carrinho);

            janelaAuxiliar.showComPerfilTelaPrincipal("Pedido", "/fxml/pdv/legacy/pedido.fxml", (PedidoFinalizarController c) -> {
                c.setPedido(carrinho.getIdPedido());
                c.setOnReceber(() -> receberPedidoFinalizado(carrinho.getIdPedido()));
            });
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }

        resetVendaRapida();
    }

    /**
     * Prints only when ParametrosImpressora asks for printing on finalize and the cart has an
     * order id. Direct printing passes a null owner; otherwise the main window is the owner when
     * it is a Stage. The title is "COMANDA" or "PEDIDO" by segment.
     */
    private void imprimirOrcamentoAoFinalizar(Carrinho carrinho) throws Exception {
        if (!ParametrosImpressora.isImprimirAoFinalizar()
                || carrinho == null
                || carrinho.getIdPedido() == null) {
            return;
        }
        Stage owner = ParametrosImpressora.isImprimirDiretoOrcamento()
                ? null
                : (stage instanceof Stage janela ? janela : null);
        String titulo = SegmentoRegra.usaComanda(AppContext.tipoRamoAtividade) ? "COMANDA" : "PEDIDO";
        new PedidoPdvImpressaoService().imprimir(
                owner,
                carrinho.getIdPedido(),
                carrinho.getXMLCupom(),
                AlvoImpressao.ORCAMENTO,
                titulo);
    }

    /**
     * Ignored when there is no id or no callback has been registered.
     */
    private void receberPedidoFinalizado(Integer idPedido) {
        if (idPedido == null || aoReceberPedido == null) {
            return;
        }
        aoReceberPedido.accept(idPedido);
    }

    /**
     * Null-to-zero for BigDecimal, so comparisons and divisions on absent cart values do not
     * throw.
     */
    private static BigDecimal serForNullZero(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    /**
     * Asks the store for a new cart, clears the notes and labels, and reapplies segment
     * visibility; requires passarEstanciaCarrinho to have run.
     */
    public void resetVendaRapida() {
        carrinhoStore.novoCarrinho();
        txObs.setText("");
        lblCliente.setText("CLIENTE NÃO INFORMADO");
        lblVendedor.setText("VENDEDOR NÃO INFORMADO");
        aplicarVisibilidadePorSegmento();
    }

    private void informarCliente(InformarCliente.Pesquisa retorno, BotaoClicado botao) {
    }

    public void setCliente() {
    }

    public void setClientePJ() {
    }

    public void setCliente(String b) {
    }

    public void setClientePJ(String b) {
    }

    public void informarVendedor(String mensagem, BotaoClicado botao) {
    }

    private String criarXMLCozinha(String id_pedido) {
        return "";
    }

    private String criarXMLConfirmacaoItem(String id_pedido) {
        return "";
    }

    private void imprimindoOrcamento() {

    }

    /**
     * Saves the current cart as a budget, shows its number when the cart then has an id, and
     * resets the sale; a prompt or a service refusal returns false and keeps the cart.
     */
    public void botaoOrcamento() {
        try {
            if (salvarOrcamento(InformarCliente.Pesquisa.ClIENTE, BotaoClicado.SALVAR_ORCAMENTO)) {
                Integer idPedido = carrinhoStore.getCarrinho().getIdPedido();
                if (idPedido != null) {
                    Alerta.mostrarInfo(stage, "Orçamento salvo", "Orçamento n. " + idPedido + " salvo com sucesso.");
                } else {
                    Alerta.mostrarInfo(stage, "Orçamento salvo", "Orçamento salvo com sucesso.");
                }
                resetVendaRapida();
            }
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
        }
    }

    /**
     * Returns false without saving when a client or seller prompt opens; otherwise copies the
     * typed notes into the cart and returns the service's result.
     */
    private boolean salvarOrcamento(InformarCliente.Pesquisa retorno, BotaoClicado botao) throws Exception {
        Carrinho carrinho = carrinhoStore.getCarrinho();
        if (validarClienteVendedorAntesDeOrcamento(carrinho)) {
            return false;
        }
        sincronizarObservacaoCarrinho();
        return service.orcamento(carrinho);
    }
}
