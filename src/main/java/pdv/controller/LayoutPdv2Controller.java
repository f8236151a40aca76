/*
 * Lays out and drives the second PDV screen: it injects FXML nodes, hands them to the base class
 * through accessor overrides and criarBindings, and resizes the whole screen according to a width
 * and height profile. initialize anchors both overlays, registers aplicarPerfilResponsivo with
 * AlraResponsivo for layout2Root, and calls prepararLayout. Each profile pass strips inline font
 * and preferred-size CSS, recomputes paddings, spacings and fixed sizes from the scale, sizes the
 * product image, enlarges the highlight fonts and matches the shortcut button to the code field's
 * height. Between passes, listeners installed once keep the product image sized to its pane, using
 * the shared field tamanhoMaximoImagemProduto.
 */
package pdv.controller;

import core.carrinho.model.ListProd;
import core.model.SegmentoRegra;
import core.model.TipoRamoAtividade;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import pdv.PdvAcao;
import pdv.PdvTelaBindings;

/** Controlador do layout PDV 2 herdando as funções da tela principal. */
public final class LayoutPdv2Controller extends AbstractLayoutPdvController {

        /**
         * Matches one inline -fx-pref-width or -fx-pref-height declaration, in any letter case,
         * with its value and optional semicolon, e.g. "-fx-pref-width: 120px;" inside
         * "-fx-pref-width: 120px; -fx-padding: 4;".
         */
        private static final java.util.regex.Pattern CSS_DIMENSAO_PREFERIDA =
                        java.util.regex.Pattern.compile("(?i)-fx-pref-(?:width|height)\\s*:\\s*[^;]+;?");

        /**
         * Set by the first call of instalarObservadoresImagemProduto so later profile passes do
         * not add the size listeners again.
         */
        private boolean observadoresImagemProdutoInstalados;

        /**
         * Upper bound for the side of the square product image; it is set on each profile pass
         * from the scale and read by the size listeners between passes.
         */
        private double tamanhoMaximoImagemProduto;

    @FXML private AnchorPane layout2Root;
    @FXML private VBox conteudoPdv2;
    @FXML private HBox cabecalhoPdv2;
    @FXML private HBox corpoPdv2;
    @FXML private ScrollPane rolagemPainelLateral;
    @FXML private VBox painelLateral;
    @FXML private AnchorPane painelLogo;
    @FXML private StackPane painelImagemProduto;
    @FXML private VBox resumoProdutoPdv2;
    @FXML private VBox layout2TabelaItens;
    @FXML private ImageView imgLogo;
    @FXML private ImageView imgProduto;
    @FXML private TextField txProduto;
    @FXML private TextField txQuantidade;     // Editável
    @FXML private Label txValorUnitario;       // Preço unitário do item
    @FXML private Label txInfQuantidade;
    @FXML private Label txSubTotal;
    @FXML private TextField txCodigoProduto;  // Editável
    @FXML private Label txCodigoVenda;
    @FXML private Label txNomeCliente;
    @FXML private Label txVeiculoEquipamento;
    @FXML private Label txVendedor;
    @FXML private Label txOperador;
    @FXML private Label lblVeiculoTitulo;
    @FXML private VBox areaCliente;       // Clique → informar cliente
    @FXML private VBox areaVeiculo;       // Clique → informar veículo ou equipamento
    @FXML private VBox areaVendedor;      // Clique → informar vendedor
    @FXML private TableView<ListProd> tabelaTela;
    @FXML private Button btAtalhos;
    @FXML private AnchorPane consultaPreco;   // Overlay de consulta rápida
    @FXML private AnchorPane painelAtalhos;   // Overlay do seletor de atalhos
        /**
         * Controllers of the included overlay FXML files, injected by FXMLLoader under the fx:id
         * plus "Controller" naming rule; painelAtalhos() and consultaPreco() return them.
         */
        @FXML private PdvPainelAtalhosController painelAtalhosController;
        @FXML private PdvConsultaPrecoController consultaPrecoController;

        // Controlador do resumo financeiro.
    @FXML private PdvResumoVendaController resumoVendaController;

        /**
         * Combines the viewport's width band and height band. estreita() and baixa() let each
         * sizing rule test one axis, so ESTREITA_BAIXA answers true to both.
         */
        enum PerfilLayout2 {
                ESTREITA_BAIXA,
                ESTREITA,
                BAIXA,
                REGULAR;

                boolean estreita() {
                        return this == ESTREITA || this == ESTREITA_BAIXA;
                }

                boolean baixa() {
                        return this == BAIXA || this == ESTREITA_BAIXA;
                }
        }

    /* =========================================================
       INICIALIZAÇÃO
       ========================================================= */

        /**
         * Ancora os overlays, registra o ajuste responsivo e prepara o layout.
         */
    @FXML
    private void initialize() {
        // Pins the price lookup overlay with anchor 0 on all four edges, so it stays inside the
        // root's padding.
        ancorarSobreposicao(consultaPreco);
                // Unlike consultaPreco, the shortcuts overlay also covers the root padding. The
                // padding values are read at this moment and again on each profile pass.
                ancorarSobreposicaoTelaInteira(painelAtalhos, layout2Root);
                // The no-argument overload is the callback; it reads the current viewport of
                // layout2Root and delegates, so every pass sees up-to-date dimensions.
                norvotor.ui.responsivo.AlraResponsivo.registrarAjustePosterior(layout2Root, this::aplicarPerfilResponsivo);
                prepararLayout();
    }

        private void aplicarPerfilResponsivo() {
                aplicarPerfilResponsivo(norvotor.ui.responsivo.AlraRem.viewport(layout2Root));
        }

        /**
         * Takes the viewport directly, so a profile can be applied for a given viewport. Inline
         * font sizes are removed and CSS is applied before the scale and fonts are read. This lets
         * aplicarFonteDestaque start from the stylesheet size instead of the size it set on the
         * last pass, which would otherwise grow on every pass. The button height is adjusted last
         * because it depends on the code field's font.
         */
        void aplicarPerfilResponsivo(norvotor.ui.responsivo.ViewportResponsivo viewport) {
                removerTamanhoFonteInline(txQuantidade);
                removerTamanhoFonteInline(txCodigoProduto);
                layout2Root.applyCss();
                PerfilLayout2 perfil = perfilLayout2(viewport);
                double escala = norvotor.ui.responsivo.AlraRem.escala(layout2Root);
                aplicarEstruturaResponsiva(perfil, escala);
                aplicarFonteDestaque(txQuantidade, escala);
                aplicarFonteDestaque(txCodigoProduto, escala);
                aplicarDestaqueInformacoesProduto();
                ajustarAlturaBotaoAtalhos();
        }

        /**
         * Every size here comes from AlraRem.rem with the scale and a base number picked by
         * profile. For example, the top padding base is 8 when low and 20 otherwise, and the side
         * padding base is 12 when narrow and 30 otherwise.
         */
        private void aplicarEstruturaResponsiva(PerfilLayout2 perfil, double escala) {
                boolean estreita = perfil.estreita();
                boolean baixa = perfil.baixa();
                // Inline pref-width and pref-height declarations take precedence over values set
                // through setters in JavaFX, so they are stripped before the pref sizes below are
                // set.
                removerDimensoesPreferidasInline(
                                cabecalhoPdv2,
                                rolagemPainelLateral,
                                painelLateral,
                                painelLogo,
                                painelImagemProduto,
                                resumoProdutoPdv2,
                                txQuantidade);
                // Zero minimums let the root, content and body shrink with the window instead of
                // holding their computed content size.
                layout2Root.setMinWidth(0);
                layout2Root.setMinHeight(0);
                layout2Root.setPadding(new javafx.geometry.Insets(
                                norvotor.ui.responsivo.AlraRem.rem(escala, baixa ? 8 : 20),
                                norvotor.ui.responsivo.AlraRem.rem(escala, estreita ? 12 : 30),
                                norvotor.ui.responsivo.AlraRem.rem(escala, baixa ? 8 : 30),
                                norvotor.ui.responsivo.AlraRem.rem(escala, estreita ? 12 : 30)));
                // The shortcuts overlay anchors are the negatives of the padding read at call
                // time, so they must be reset after the padding changes; with a top padding of 20
                // the top anchor becomes -20.
                ancorarSobreposicaoTelaInteira(painelAtalhos, layout2Root);
                conteudoPdv2.setMinHeight(0);
                conteudoPdv2.setSpacing(norvotor.ui.responsivo.AlraRem.rem(escala, baixa ? 6 : 12));
                double alturaCabecalho = norvotor.ui.responsivo.AlraRem.rem(escala, baixa ? 52 : 72);
                definirAltura(cabecalhoPdv2, alturaCabecalho);
                corpoPdv2.setMinHeight(0);
                corpoPdv2.setSpacing(norvotor.ui.responsivo.AlraRem.rem(escala, estreita ? 12 : 20));
                // Min, pref and max are all set to this width, so the side scroll pane keeps a
                // fixed width inside the body.
                double larguraLateral = norvotor.ui.responsivo.AlraRem.rem(escala, estreita ? 260 : 300);
                rolagemPainelLateral.setMinWidth(larguraLateral);
                rolagemPainelLateral.setPrefWidth(larguraLateral);
                rolagemPainelLateral.setMaxWidth(larguraLateral);
                rolagemPainelLateral.setMinHeight(0);
                rolagemPainelLateral.setMaxHeight(Double.MAX_VALUE);
                painelLateral.setMinWidth(0);
                painelLateral.setPrefWidth(larguraLateral);
                painelLateral.setMaxWidth(Double.MAX_VALUE);
                // -1 is Region.USE_COMPUTED_SIZE, so the side panel's minimum height follows its
                // content instead of a fixed value.
                painelLateral.setMinHeight(-1);
                painelLateral.setSpacing(norvotor.ui.responsivo.AlraRem.rem(escala, baixa ? 6 : 15));
                double larguraLogo = norvotor.ui.responsivo.AlraRem.rem(escala, estreita ? 110 : 167);
                painelLogo.setMinWidth(larguraLogo);
                painelLogo.setPrefWidth(larguraLogo);
                painelLogo.setMaxWidth(larguraLogo);
                definirAltura(painelLogo, alturaCabecalho);
                // The logo is fitted inside its pane minus a rem(escala, 10) margin; Math.max
                // keeps each fit size at zero or above at very small scales.
                imgLogo.setFitWidth(Math.max(0, larguraLogo - norvotor.ui.responsivo.AlraRem.rem(escala, 10)));
                imgLogo.setFitHeight(Math.max(0, alturaCabecalho - norvotor.ui.responsivo.AlraRem.rem(escala, 10)));
                double alturaPainelImagem = norvotor.ui.responsivo.AlraRem.rem(escala, baixa ? 124 : 300);
                // The image pane never drops below rem(escala, 100). In the low profile its max is
                // unbounded, so ALWAYS vertical growth can stretch it into spare height; otherwise
                // it stays capped at its preferred height.
                painelImagemProduto.setMinHeight(norvotor.ui.responsivo.AlraRem.rem(escala, 100));
                painelImagemProduto.setPrefHeight(alturaPainelImagem);
                painelImagemProduto.setMaxHeight(baixa ? Double.MAX_VALUE : alturaPainelImagem);
                VBox.setVgrow(painelImagemProduto, javafx.scene.layout.Priority.ALWAYS);
                configurarImagemProduto(escala);
                txQuantidade.setMinWidth(0);
                txQuantidade.setPrefWidth(norvotor.ui.responsivo.AlraRem.rem(escala, estreita ? 100 : 180));
                layout2TabelaItens.setMinHeight(0);
                tabelaTela.setMinHeight(0);
        }

        /**
         * The max is stored and the size recomputed right away, because the pane's size may not
         * change on this pass and so would not fire the listeners.
         */
        private void configurarImagemProduto(double escala) {
                instalarObservadoresImagemProduto();
                tamanhoMaximoImagemProduto = norvotor.ui.responsivo.AlraRem.rem(escala, 276);
                atualizarTamanhoImagemProduto();
        }

        private void instalarObservadoresImagemProduto() {
                // Every profile pass reaches here; the flag keeps the width and height listeners
                // from being added more than once.
                if (observadoresImagemProdutoInstalados) return;
                observadoresImagemProdutoInstalados = true;
                painelImagemProduto.widthProperty().addListener((observado, anterior, atual) -> atualizarTamanhoImagemProduto());
                painelImagemProduto.heightProperty().addListener((observado, anterior, atual) -> atualizarTamanhoImagemProduto());
        }

        /**
         * Sizes the product image as the largest square that fits the pane's padded area, capped
         * at tamanhoMaximoImagemProduto. Before the first layout the width and height are 0, so
         * the side panel's pref width and the pane's pref height are used instead. Example: a 300
         * by 280 pane with padding 10 leaves 280 by 260, so 260, then capped by the max.
         */
        private void atualizarTamanhoImagemProduto() {
                var padding = painelImagemProduto.getPadding();
                double largura = painelImagemProduto.getWidth() > 0
                                ? painelImagemProduto.getWidth()
                                : painelLateral.getPrefWidth();
                double altura = painelImagemProduto.getHeight() > 0
                                ? painelImagemProduto.getHeight()
                                : painelImagemProduto.getPrefHeight();
                double larguraDisponivel = largura - padding.getLeft() - padding.getRight();
                double alturaDisponivel = altura - padding.getTop() - padding.getBottom();
                double tamanhoDisponivel = Math.min(larguraDisponivel, alturaDisponivel);
                // The outer Math.max gives 0 when the padding exceeds the pane size, rather than a
                // negative fit size.
                double tamanho = Math.max(0, Math.min(tamanhoMaximoImagemProduto, tamanhoDisponivel));
                definirTamanhoImagemProduto(tamanho);
        }

        private void definirTamanhoImagemProduto(double tamanho) {
                imgProduto.setFitWidth(tamanho);
                imgProduto.setFitHeight(tamanho);
        }

        /**
         * Narrow and low together are checked first, so a viewport in both bands maps to
         * ESTREITA_BAIXA rather than ESTREITA. Any other width or height band counts as neither
         * narrow nor low.
         */
        static PerfilLayout2 perfilLayout2(norvotor.ui.responsivo.ViewportResponsivo viewport) {
                boolean estreita = viewport.faixaLargura() == norvotor.ui.responsivo.ViewportResponsivo.FaixaLargura.ESTREITA;
                boolean baixa = viewport.faixaAltura() == norvotor.ui.responsivo.ViewportResponsivo.FaixaAltura.BAIXA;
                if (estreita && baixa) return PerfilLayout2.ESTREITA_BAIXA;
                if (estreita) return PerfilLayout2.ESTREITA;
                if (baixa) return PerfilLayout2.BAIXA;
                return PerfilLayout2.REGULAR;
        }

        /**
         * Setting min, pref and max to one value fixes the region's height regardless of its
         * content or parent.
         */
        private static void definirAltura(Region regiao, double altura) {
                regiao.setMinHeight(altura);
                regiao.setPrefHeight(altura);
                regiao.setMaxHeight(altura);
        }

        /**
         * Null regions are skipped and a null style counts as empty. setStyle is called only when
         * the text changed: "-fx-pref-height: 40; -fx-padding: 4;" becomes "-fx-padding: 4;",
         * while a style without size declarations is left untouched.
         */
        private static void removerDimensoesPreferidasInline(Region... regioes) {
                for (Region regiao : regioes) {
                        if (regiao == null) continue;
                        String estiloAtual = regiao.getStyle() == null ? "" : regiao.getStyle();
                        String estilo = CSS_DIMENSAO_PREFERIDA.matcher(estiloAtual).replaceAll("").trim();
                        if (!estilo.equals(estiloAtual)) regiao.setStyle(estilo);
                }
        }
    /**
     * Applies AlraResponsivo's highlight font to the three product information labels on every
     * profile pass.
     */
    private void aplicarDestaqueInformacoesProduto() {
        for (Label informacao : new Label[]{
                txValorUnitario,
                txInfQuantidade,
                txSubTotal
        }) {
            norvotor.ui.responsivo.AlraResponsivo.aplicarFonteDestaque(informacao);
        }
    }

    /**
     * CSS is applied again so that prefHeight(-1) reflects the font size just set on
     * txCodigoProduto. A non-finite or non-positive height leaves the button as it was.
     */
    private void ajustarAlturaBotaoAtalhos() {
        layout2Root.applyCss();
        double alturaCampo = txCodigoProduto.prefHeight(-1);
        if (!Double.isFinite(alturaCampo) || alturaCampo <= 0) return;
        btAtalhos.setMinHeight(alturaCampo);
        btAtalhos.setPrefHeight(alturaCampo);
        btAtalhos.setMaxHeight(alturaCampo);
    }

    /**
     * Appends a font size from AlraRem.fonteDestaque of the current size, adding a separating
     * semicolon when one is missing. For example, "-fx-text-fill: red" with size 24.0 becomes
     * "-fx-text-fill: red; -fx-font-size: 24.0px;". It relies on the earlier removal of the old
     * font size; without it, the declarations would pile up.
     */
    private static void aplicarFonteDestaque(TextField campo, double escala) {
        if (campo == null || campo.getFont() == null) return;
        double tamanho = norvotor.ui.responsivo.AlraRem.fonteDestaque(escala, campo.getFont().getSize());
        String estilo = campo.getStyle();
        estilo = estilo == null ? "" : estilo.trim();
        if (!estilo.isEmpty() && !estilo.endsWith(";")) estilo = estilo + ";";
        campo.setStyle((estilo + " -fx-font-size: " + tamanho + "px;").trim());
    }


    /**
     * Removes every -fx-font-size declaration in any letter case, along with its semicolon, then
     * trims; a null style becomes "".
     */
    private static void removerTamanhoFonteInline(TextField campo) {
        if (campo == null) return;
        String estilo = campo.getStyle();
        estilo = estilo == null ? "" : estilo.replaceAll("(?i)-fx-font-size\\s*:\\s*[^;]+;?", "").trim();
        campo.setStyle(estilo);
    }

    /**
     * The product image shows the whole picture scaled with its aspect ratio, and the three info
     * areas get their actions. The bundled default image is loaded only when no image is set and
     * the resource is found.
     */
    @Override
    protected void aposPrepararLayout() {
        imgProduto.setViewport(null);
        imgProduto.setPreserveRatio(true);
        imgProduto.setSmooth(true);
        configurarAreaAcionavel(areaCliente, PdvAcao.INFORMAR_CLIENTE);
        configurarAreaAcionavel(areaVeiculo, PdvAcao.INFORMAR_VEICULO_OU_EQUIPAMENTO);
        configurarAreaAcionavel(areaVendedor, PdvAcao.INFORMAR_VENDEDOR);
        if (imgProduto.getImage() == null) {
            java.net.URL recurso = getClass().getResource("/icon/imagempadrao.png");
            if (recurso != null) imgProduto.setImage(new javafx.scene.image.Image(recurso.toExternalForm()));
        }
    }

    /**
     * Hiding and unmanaging together take the vehicle area out of layout, so it leaves no gap. The
     * title is set either way, in upper case with a trailing colon.
     */
    @Override
    protected void aplicarRecursosDoSegmento(TipoRamoAtividade tipoRamoAtividade, boolean mostrarVeiculoEquipamento) {
        areaVeiculo.setVisible(mostrarVeiculoEquipamento);
        areaVeiculo.setManaged(mostrarVeiculoEquipamento);
        lblVeiculoTitulo.setText(SegmentoRegra.textoVeiculoEquipamento(tipoRamoAtividade).toUpperCase() + ":");
    }

    @Override
    protected AnchorPane raizLayout() { return layout2Root; }

    @Override
    protected TextField campoCodigoProduto() { return txCodigoProduto; }

    @Override
    protected TextField campoQuantidade() { return txQuantidade; }

    @Override
    protected javafx.scene.control.TableView<ListProd> tabelaItens() { return tabelaTela; }

    @Override
    protected Label campoVeiculoEquipamento() { return txVeiculoEquipamento; }

    @Override
    protected PdvPainelAtalhosController painelAtalhos() { return painelAtalhosController; }

    @Override
    protected PdvConsultaPrecoController consultaPreco() { return consultaPrecoController; }

    @Override
    protected Button botaoAtalhos() { return btAtalhos; }

    @Override
    protected ImageView imagemLogo() { return imgLogo; }

    /**
     * Fixed product names returned as an immutable list.
     */
    @Override
    protected List<String> itensDemonstrativos() {
        return List.of(
                "Regata Basica Feminina Slim Rib - Branca",
                "Calca Feminina Jeans - Bruna",
                "Vestido Midi Reto Estampado");
    }

    /**
     * Força um overlay a acompanhar todas as bordas do painel principal.
     *
     * @param sobreposicao overlay a ancorar
     */
    private static void ancorarSobreposicao(AnchorPane sobreposicao) {
        // A null overlay is ignored.
        if (sobreposicao == null) return;
        AnchorPane.setTopAnchor(sobreposicao, 0.0);
        AnchorPane.setRightAnchor(sobreposicao, 0.0);
        AnchorPane.setBottomAnchor(sobreposicao, 0.0);
        AnchorPane.setLeftAnchor(sobreposicao, 0.0);
    }

    /**
     * Estende o overlay para cobrir também as margens internas do AnchorPane raiz.
     *
     * @param sobreposicao overlay a ancorar
     * @param raiz painel raiz cujas margens são cobertas
     */
    private static void ancorarSobreposicaoTelaInteira(AnchorPane sobreposicao, AnchorPane raiz) {
        // Negative anchors equal to the root padding pull the overlay out over the padding to the
        // root's outer edge; padding of 20 top and 30 sides gives anchors of -20 and -30. The
        // values are read once, so callers run this again after the padding changes.
        if (sobreposicao == null || raiz == null) return;
        AnchorPane.setTopAnchor(sobreposicao, -raiz.getPadding().getTop());
        AnchorPane.setRightAnchor(sobreposicao, -raiz.getPadding().getRight());
        AnchorPane.setBottomAnchor(sobreposicao, -raiz.getPadding().getBottom());
        AnchorPane.setLeftAnchor(sobreposicao, -raiz.getPadding().getLeft());
    }

    /**
     * Fills the binding groups with this layout's controls and the shared controls carried by t,
     * leaving two Identificacao slots null. The price lookup group comes from the included
     * controller, so that controller must already be injected.
     */
    @Override
    protected PdvTelaBindings criarBindings(ControlesTecnicos t) {
        return new PdvTelaBindings(
                new PdvTelaBindings.Identificacao(txVeiculoEquipamento,
                txNomeCliente, t.cpfCnpj, null, null,
                txCodigoVenda, txVendedor, t.caixa, txOperador,
                t.data, t.hora),
                new PdvTelaBindings.ProdutoAtual(txProduto, txValorUnitario,
                txInfQuantidade, txSubTotal, imgProduto),
                new PdvTelaBindings.Venda(txCodigoProduto, txQuantidade, tabelaTela),
                new PdvTelaBindings.Resumo(t.dinheiro, t.cartao, t.banco, t.pospago, t.faltaReceber,
                t.troco, t.percentualAcrescimo,
                t.valorAcrescimo, t.percentualDesconto,
                t.valorDesconto, t.valorDinamico, t.valorTotal,
                t.informacaoDinamica, t.tituloValorTotal, resumoVendaController),
                consultaPrecoController.criarBindings());
    }
}
