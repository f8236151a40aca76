/*
 * Controller for the main cashier screen layout. On FXML initialization it anchors the
 * price-lookup overlay to fill the root and the shortcuts panel to cover the root including its
 * padding. It also registers a font-emphasis pass with AlraResponsivo and then calls the inherited
 * prepararLayout. The emphasis pass strips inline font sizes, reapplies CSS, sets emphasized sizes
 * from the current scale and makes the shortcuts button as tall as the product code field. The
 * overridden hooks and accessors give the base class this layout's concrete nodes, and
 * criarBindings groups them with the base class's technical controls into a PdvTelaBindings.
 */
package pdv.controller;

import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;

import core.carrinho.model.ListProd;
import core.model.SegmentoRegra;
import core.model.TipoRamoAtividade;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import pdv.PdvAcao;
import pdv.PdvTelaBindings;

/**
 * Implementa o layout principal operacional do caixa.
 *
 * Esta classe monta a tela principal do PDV: campos de entrada, tabela de itens,
 * atalhos, resumo financeiro, consulta de preço e demais componentes visuais
 * exibidos no caixa.
 *
 * A consulta de preço tem a lógica própria dela em PdvConsultaPrecoController.
 */
public final class LayoutPdv1Controller extends AbstractLayoutPdvController {

    @FXML private AnchorPane layout1Root;
    @FXML private TextField txQuantidade;
    @FXML private TextField txCodigoProduto;
    @FXML private TableView<ListProd> tabelaTela;
    @FXML private Button btAtalhos;

    @FXML private Label txCodigoVenda;
    @FXML private Label txNomeCliente;
    @FXML private Label txVendedor1;
    @FXML private Label txVendedor;
    @FXML private VBox areaCliente;
    @FXML private VBox areaVeiculo;
    @FXML private Label lblVeiculoTitulo;
    @FXML private VBox areaVendedor;
    @FXML private Label txOperador;

    @FXML private TextField txProdutoAtual;
    @FXML private Label lblValorUnitario;
    @FXML private Label txValorUnitario;
    @FXML private Label lblInfQuantidade;
    @FXML private Label txInfQuantidade;
    @FXML private Label lblSubTotal;
    @FXML private Label txSubTotal;

    @FXML private ImageView imgLogo;
    @FXML private VBox logoContainer;

    @FXML private AnchorPane consultaPreco;
    @FXML private AnchorPane painelAtalhos;
    /**
     * Standard JavaFX injection fills these nested controllers for included nodes whose fx:id is
     * the field name minus the "Controller" suffix.
     */
    @FXML private PdvPainelAtalhosController painelAtalhosController;
    @FXML private PdvConsultaPrecoController consultaPrecoController;
    @FXML private PdvResumoVendaController resumoVendaController;

    @FXML
    private void initialize() {
        // All four anchors are zero, so the price lookup fills the root's content area, inside its
        // padding.
        ancorarSobreposicao(consultaPreco);
        // The padding is read once here, and each anchor is its negative, so the panel spreads
        // over the padding too. For example, a padding of 10 gives anchors of -10 and the panel
        // covers the whole root.
        ancorarSobreposicaoTelaInteira(painelAtalhos, layout1Root);
        // The emphasis pass is registered against layout1Root so that it runs after the responsive
        // adjustments rather than being overwritten by them.
        AlraResponsivo.registrarAjustePosterior(layout1Root, this::aplicarDestaqueCamposPrincipais);
        prepararLayout();
    }

    /**
     * Evita que valores fixos em -fx-font-size no FXML anulem o ajuste do NorvoTor
     * e aplica o destaque de fonte aos campos de quantidade, código e informações do item.
     */
    private void aplicarDestaqueCamposPrincipais() {
        removerTamanhoFonteInline(txQuantidade);
        removerTamanhoFonteInline(txCodigoProduto);

        // Runs after the inline sizes are removed, so getFont() below reports the size from the
        // stylesheets and NorvoTor. That size is the base for the emphasis, and the old inline value
        // cannot compound on each pass.
        layout1Root.applyCss();
        double escala = AlraRem.escala(layout1Root);
        aplicarFonteDestaque(txQuantidade, escala);
        aplicarFonteDestaque(txCodigoProduto, escala);
        aplicarDestaqueInformacoesProduto();
        // This runs last because the button height copies the code field's height, which depends
        // on the font size set just above.
        ajustarAlturaBotaoAtalhos();
    }

    private void aplicarDestaqueInformacoesProduto() {
        // All six product labels receive the same emphasis through AlraResponsivo, not the
        // scale-based size used for the two text fields.
        Label[] informacoesProduto = {
                lblValorUnitario,
                txValorUnitario,
                lblInfQuantidade,
                txInfQuantidade,
                lblSubTotal,
                txSubTotal
        };
        for (Label informacao : informacoesProduto) {
            AlraResponsivo.aplicarFonteDestaque(informacao);
        }
    }

    /**
     * Mantém o botão de atalhos com a mesma altura do campo de código do produto,
     * medida depois da aplicação do CSS.
     */
    private void ajustarAlturaBotaoAtalhos() {
        // CSS is applied again so that the measurement below sees the inline font size just
        // written by aplicarFonteDestaque.
        layout1Root.applyCss();

        // The -1 argument asks for the preferred height without any width constraint.
        double alturaCampo = txCodigoProduto.prefHeight(-1);
        // NaN, infinite, zero or negative heights leave the button untouched instead of collapsing
        // it.
        if (!Double.isFinite(alturaCampo) || alturaCampo <= 0) {
            return;
        }

        // Setting min, pref and max together pins the height so the parent layout cannot stretch
        // or shrink the button.
        btAtalhos.setMinHeight(alturaCampo);
        btAtalhos.setPrefHeight(alturaCampo);
        btAtalhos.setMaxHeight(alturaCampo);
    }

    @Override
    protected void aposPrepararLayout() {
        // Each fit dimension tracks the container minus 12 with a floor of zero. A 200-wide
        // container gives 188, while an 8-wide one gives 0 rather than -4.
        imgLogo.fitWidthProperty().bind(Bindings.max(0.0, logoContainer.widthProperty().subtract(12.0)));
        imgLogo.fitHeightProperty().bind(Bindings.max(0.0, logoContainer.heightProperty().subtract(12.0)));
        configurarAreaAcionavel(areaCliente, PdvAcao.INFORMAR_CLIENTE);
        configurarAreaAcionavel(areaVeiculo, PdvAcao.INFORMAR_VEICULO_OU_EQUIPAMENTO);
        configurarAreaAcionavel(areaVendedor, PdvAcao.INFORMAR_VENDEDOR);
    }

    @Override
    protected void aplicarRecursosDoSegmento(TipoRamoAtividade tipoRamoAtividade, boolean mostrarVeiculoEquipamento) {
        // Clearing managed as well as visible removes the hidden area from layout, so it leaves no
        // empty gap.
        areaVeiculo.setVisible(mostrarVeiculoEquipamento);
        areaVeiculo.setManaged(mostrarVeiculoEquipamento);
        lblVeiculoTitulo.setText(SegmentoRegra.textoVeiculoEquipamento(tipoRamoAtividade).toUpperCase() + ":");
    }

    private static void aplicarFonteDestaque(TextField campo, double escala) {
        // Without a current font there is no base size, so the field is left as it is.
        if (campo == null || campo.getFont() == null) return;
        double tamanho = AlraRem.fonteDestaque(escala, campo.getFont().getSize());
        String estilo = campo.getStyle();
        // A null style counts as empty, and a missing trailing semicolon is added so the new
        // declaration stays separate. For example, "-fx-text-fill: red" becomes "-fx-text-fill:
        // red; -fx-font-size: 24.0px;".
        estilo = estilo == null ? "" : estilo.trim();
        if (!estilo.isEmpty() && !estilo.endsWith(";")) estilo += ";";
        campo.setStyle((estilo + " -fx-font-size: " + tamanho + "px;").trim());
    }

    private static void removerTamanhoFonteInline(TextField campo) {
        if (campo == null) return;
        String estilo = campo.getStyle();
        // Every -fx-font-size declaration is removed, in any letter case and with or without its
        // semicolon. For example, "-fx-font-size: 18px; -fx-padding: 2;" becomes "-fx-padding:
        // 2;".
        estilo = estilo == null ? "" : estilo.replaceAll("(?i)-fx-font-size\\s*:\\s*[^;]+;?", "").trim();
        campo.setStyle(estilo);
    }

    @Override protected AnchorPane raizLayout() { return layout1Root; }
    @Override protected TextField campoCodigoProduto() { return txCodigoProduto; }
    @Override protected TextField campoQuantidade() { return txQuantidade; }
    @Override protected TableView<ListProd> tabelaItens() { return tabelaTela; }
    /**
     * This label is the same txVendedor1 passed first to Identificacao in criarBindings.
     */
    @Override protected Label campoVeiculoEquipamento() { return txVendedor1; }
    @Override protected PdvPainelAtalhosController painelAtalhos() { return painelAtalhosController; }
    @Override protected PdvConsultaPrecoController consultaPreco() { return consultaPrecoController; }
    @Override protected Button botaoAtalhos() { return btAtalhos; }
    @Override protected ImageView imagemLogo() { return imgLogo; }
    /**
     * This fixed factor of 1.35 is handed to the base class for its item components.
     */
    @Override protected double escalaComponenteItem() { return 1.35; }

    private static void ancorarSobreposicao(AnchorPane sobreposicao) {
        if (sobreposicao == null) return;
        AnchorPane.setTopAnchor(sobreposicao, 0.0);
        AnchorPane.setRightAnchor(sobreposicao, 0.0);
        AnchorPane.setBottomAnchor(sobreposicao, 0.0);
        AnchorPane.setLeftAnchor(sobreposicao, 0.0);
    }

    private static void ancorarSobreposicaoTelaInteira(AnchorPane sobreposicao, AnchorPane raiz) {
        if (sobreposicao == null || raiz == null) return;
        AnchorPane.setTopAnchor(sobreposicao, -raiz.getPadding().getTop());
        AnchorPane.setRightAnchor(sobreposicao, -raiz.getPadding().getRight());
        AnchorPane.setBottomAnchor(sobreposicao, -raiz.getPadding().getBottom());
        AnchorPane.setLeftAnchor(sobreposicao, -raiz.getPadding().getLeft());
    }

    @Override
    protected PdvTelaBindings criarBindings(ControlesTecnicos t) {
        // The null slots in Identificacao and ProdutoAtual mean this layout supplies no node for
        // them. consultaPrecoController must already be injected, or the final argument throws a
        // NullPointerException.
        return new PdvTelaBindings(
                new PdvTelaBindings.Identificacao(txVendedor1, txNomeCliente, t.cpfCnpj, null, null, txCodigoVenda, txVendedor, t.caixa, txOperador, t.data, t.hora),
                new PdvTelaBindings.ProdutoAtual(txProdutoAtual, txValorUnitario, txInfQuantidade, txSubTotal, null),
                new PdvTelaBindings.Venda(txCodigoProduto, txQuantidade, tabelaTela),
                new PdvTelaBindings.Resumo(
                        t.dinheiro, t.cartao, t.banco, t.pospago, t.faltaReceber,
                        t.troco, t.percentualAcrescimo, t.valorAcrescimo, t.percentualDesconto, t.valorDesconto,
                        t.valorDinamico, t.valorTotal, t.informacaoDinamica, t.tituloValorTotal,
                        resumoVendaController
                ),
                consultaPrecoController.criarBindings()
        );
    }
}
