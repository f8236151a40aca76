/*
 * Shows the running sale summary as title and value cells in two panes: the item count, payments,
 * discount and surcharge on the left, and amount due, change and total on the right.
 * prepararEstrutura creates every cell once, in a fixed order, and caches it in an EnumMap.
 * atualizar then only rewrites texts and switches which cached nodes are visible and managed, so
 * the order of the children never changes. Zero amounts are hidden, and the financial status sets
 * style classes on the right-hand cells.
 */
package pdv.controller;

import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.Valor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import pdv.PdvResumoVendaDados;
import pdv.PdvResumoVendaView;

public final class PdvResumoVendaController implements PdvResumoVendaView {

    @FXML private BorderPane raizResumoVenda;
    @FXML private FlowPane resumoEsquerda;
    @FXML private HBox resumoDireita;

    /**
     * One cell per type, created lazily by item() and reused on every update.
     */
    private final Map<TipoResumo, ItemResumo> itens = new EnumMap<>(TipoResumo.class);

    @FXML
    private void initialize() {
        // The structure must exist before the first update so aplicarVisibilidade has children to
        // toggle; empty data then hides every optional cell.
        prepararEstrutura();
        atualizar(PdvResumoVendaDados.vazio());
    }

    private void prepararEstrutura() {
        // setAll fixes the display order once; afterwards cells are only shown or hidden.
        resumoEsquerda.getChildren().setAll(
                item(TipoResumo.ITENS, "Itens vendidos").raiz(),
                item(TipoResumo.DINHEIRO, "Dinheiro").raiz(),
                item(TipoResumo.CARTAO, "Cartão").raiz(),
                item(TipoResumo.BANCO, "Banco").raiz(),
                item(TipoResumo.CREDITO_LOJA, "Crédito Loja").raiz(),
                item(TipoResumo.CREDIARIO, "Crediário").raiz(),
                item(TipoResumo.DESCONTO, "Desconto").raiz(),
                item(TipoResumo.ACRESCIMO, "Acréscimo").raiz()
        );
        resumoDireita.getChildren().setAll(
                item(TipoResumo.FALTA_RECEBER, "Falta receber").raiz(),
                item(TipoResumo.TROCO, "Troco").raiz(),
                item(TipoResumo.TOTAL, "Total da venda").raiz()
        );
    }

    @Override
    public void atualizar(PdvResumoVendaDados dados) {
        Objects.requireNonNull(dados, "dados");

        // Collects the nodes to show; any child not collected is hidden by aplicarVisibilidade.
        List<javafx.scene.Node> esquerda = new ArrayList<>();
        List<javafx.scene.Node> direita = new ArrayList<>();

        // The item count is always shown, even at zero.
        esquerda.add(item(TipoResumo.ITENS, "Itens vendidos")
                .atualizar(formatarQuantidade(dados.quantidadeItens()))
                .raiz());
        adicionarSeDiferenteDeZero(esquerda, TipoResumo.DINHEIRO, "Dinheiro", dados.dinheiro());
        adicionarSeDiferenteDeZero(esquerda, TipoResumo.CARTAO, "Cartão", dados.cartao());
        adicionarSeDiferenteDeZero(esquerda, TipoResumo.BANCO, "Banco", dados.banco());
        adicionarSeDiferenteDeZero(esquerda, TipoResumo.CREDITO_LOJA, "Crédito Loja", dados.creditoLoja());
        adicionarSeDiferenteDeZero(esquerda, TipoResumo.CREDIARIO, "Crediário", dados.crediario());
        adicionarPercentualSeDiferenteDeZero(esquerda, TipoResumo.DESCONTO, "Desconto",
                dados.percentualDesconto(), dados.valorDesconto());
        adicionarPercentualSeDiferenteDeZero(esquerda, TipoResumo.ACRESCIMO, "Acréscimo",
                dados.percentualAcrescimo(), dados.valorAcrescimo());

        // The amount due is shown only when the status is FALTA_RECEBER and the amount is
        // positive.
        if (dados.statusFinanceiro() == PdvResumoVendaDados.StatusFinanceiro.FALTA_RECEBER) {
            adicionarSePositivoComStatus(direita, TipoResumo.FALTA_RECEBER, "Falta receber",
                    dados.faltaReceber(), dados.statusFinanceiro());
        }
        // Change is shown whenever it is positive, whatever the status.
        adicionarSePositivoComStatus(direita, TipoResumo.TROCO, "Troco",
                dados.troco(), dados.statusFinanceiro());
        // The total is always shown and always carries the status class.
        direita.add(item(TipoResumo.TOTAL, "Total da venda")
                .atualizar(formatarDinheiro(dados.valorTotal()))
                .aplicarStatus(dados.statusFinanceiro())
                .raiz());

        aplicarVisibilidade(resumoEsquerda, esquerda);
        aplicarVisibilidade(resumoDireita, direita);
    }

    /**
     * Visibility comes from list membership: with only dinheiro non-zero, the left pane shows
     * "Itens vendidos" and "Dinheiro" and hides the other six cells.
     */
    private static void aplicarVisibilidade(Pane painel, List<javafx.scene.Node> visiveis) {
        for (javafx.scene.Node node : painel.getChildren()) {
            boolean visivel = visiveis.contains(node);
            node.setManaged(visivel);
            node.setVisible(visivel);
        }
    }

    /**
     * The FlowPane takes both gaps; the HBox uses only the horizontal one.
     */
    public void aplicarEspacamento(double horizontal, double vertical) {
        resumoEsquerda.setHgap(horizontal);
        resumoEsquerda.setVgap(vertical);
        resumoDireita.setSpacing(horizontal);
    }

    private void adicionarSeDiferenteDeZero(List<javafx.scene.Node> destino,
                                            TipoResumo tipo, String titulo, BigDecimal valor) {
        // A non-zero check keeps negative amounts visible too; a null value throws a
        // NullPointerException here.
        if (valor.signum() != 0) {
            destino.add(item(tipo, titulo).atualizar(formatarDinheiro(valor)).raiz());
        }
    }

    private void adicionarSePositivoComStatus(List<javafx.scene.Node> destino,
                                              TipoResumo tipo, String titulo, BigDecimal valor,
                                              PdvResumoVendaDados.StatusFinanceiro status) {
        if (valor.signum() > 0) {
            destino.add(item(tipo, titulo)
                    .atualizar(formatarDinheiro(valor))
                    .aplicarStatus(status)
                    .raiz());
        }
    }

    private void adicionarPercentualSeDiferenteDeZero(List<javafx.scene.Node> destino,
                                                      TipoResumo tipo, String titulo,
                                                      BigDecimal percentual, BigDecimal valor) {
        // Visibility depends on the amount, not the percentage; the text is the formatted
        // percentage, then " | ", then the formatted amount.
        if (valor.signum() != 0) {
            String texto = Valor.formataPorcentagem(percentual) + " | " + formatarDinheiro(valor);
            destino.add(item(tipo, titulo).atualizar(texto).raiz());
        }
    }

    private ItemResumo item(TipoResumo tipo, String titulo) {
        // Keyed by type, so the title matters only when the cell is first created.
        return itens.computeIfAbsent(tipo, ignorado -> criarItem(tipo, titulo));
    }

    private static ItemResumo criarItem(TipoResumo tipo, String titulo) {
        // The lowercased enum name builds the ids: CREDITO_LOJA gives "resumo-credito_loja" and
        // "resumo-credito_loja-valor".
        String chave = tipo.name().toLowerCase();
        Label rotulo = new Label(titulo);
        rotulo.getStyleClass().addAll("letra-painel-h1", "letra-resumo-pdv", "pdv-resumo-titulo");

        Label valor = new Label();
        valor.setId("resumo-" + chave + "-valor");
        valor.getStyleClass().addAll("letra-painel-h1", "letra-resumo-pdv", "pdv-resumo-valor");

        // Title above value, one pixel apart.
        VBox raiz = new VBox(1, rotulo, valor);
        raiz.setId("resumo-" + chave);
        raiz.setAlignment(Pos.CENTER_LEFT);
        raiz.getStyleClass().add("pdv-resumo-item");
        return new ItemResumo(raiz, rotulo, valor);
    }

    private static String formatarDinheiro(BigDecimal valor) {
        return FormatGeral.formatoDinheiro(valor);
    }

    private static String formatarQuantidade(BigDecimal valor) {
        return FormatGeral.formatoDecimalAte3(valor);
    }

    private enum TipoResumo {
        ITENS,
        DINHEIRO,
        CARTAO,
        BANCO,
        CREDITO_LOJA,
        CREDIARIO,
        DESCONTO,
        ACRESCIMO,
        FALTA_RECEBER,
        TROCO,
        TOTAL
    }

    /**
     * Holds one summary cell; atualizar and aplicarStatus return this so calls chain before
     * raiz().
     */
    private record ItemResumo(VBox raiz, Label rotulo, Label valor) {
        private static final String CLASSE_ABERTO = "pdv-resumo-status-aberto";
        private static final String CLASSE_FALTA_RECEBER = "pdv-resumo-status-falta-receber";
        private static final String CLASSE_PAGO = "pdv-resumo-status-pago";

        ItemResumo atualizar(String texto) {
            valor.setText(texto);
            return this;
        }

        ItemResumo aplicarStatus(PdvResumoVendaDados.StatusFinanceiro status) {
            // Removing all three status classes first leaves at most one, so a change from ABERTO
            // to PAGO does not keep the old class; a status outside the three cases leaves none.
            raiz.getStyleClass().removeAll(CLASSE_ABERTO, CLASSE_FALTA_RECEBER, CLASSE_PAGO);
            switch (status) {
                case ABERTO -> raiz.getStyleClass().add(CLASSE_ABERTO);
                case FALTA_RECEBER -> raiz.getStyleClass().add(CLASSE_FALTA_RECEBER);
                case PAGO -> raiz.getStyleClass().add(CLASSE_PAGO);
                default -> {
                }
            }
            return this;
        }
    }
}
