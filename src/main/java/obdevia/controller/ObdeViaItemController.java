/*
 * Fills one entry-item panel from an ItemObdeVia. It shows identification, quantity and cost
 * labels, the current price and margin, and the new price and margin only when a price update is
 * pending and differs. It adds a notice when the product record will change on completion, and
 * colours the lot and tax buttons from LoteEntradaStatus and TributoEntradaStatus. A reused table
 * cell refills the same controller many times, so each style class is removed before it is
 * re-added. Button clicks pass the current item to callbacks installed by the cell.
 */
package obdevia.controller;

import norvotor.ui.metodos.FormatGeral;
import norvotor.ui.util.Valor;

import core.produto.FuncaoMargem;

import obdevia.lote.LoteEntradaStatus;
import obdevia.model.ItemObdeVia;
import obdevia.revisaofiscal.model.RevisaoFiscalItem;
import obdevia.tributo.TributoEntradaStatus;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;

/** Controller local de um item lido da nota. */
public class ObdeViaItemController {

    @FXML
    private Label lblItem;

    @FXML
    private Label lblCodigoBarras;

    @FXML
    private Label lblCodigoProduto;

    @FXML
    private Label lblProduto;

    @FXML
    private Label lblQuantidade;

    @FXML
    private Label lblCustoUnitario;

    @FXML
    private Label lblCustoTotal;

    @FXML
    private Label lblMargemAnterior;

    @FXML
    private Label lblPrecoAtual;

    @FXML
    private Label lblNovoPreco;

    @FXML
    private Label lblMargemNova;

    @FXML
    private Label lblStatus;

    @FXML
    private Button btnLote;

    @FXML
    private Button btnTributos;

    private ItemObdeVia itemAtual;

    /**
     * No-op defaults make a click before configurarAcaoLote or configurarAcaoTributos do nothing
     * instead of failing.
     */
    private Consumer<ItemObdeVia> aoAbrirLote = item -> {
    };

    private Consumer<ItemObdeVia> aoAbrirTributos = item -> {
    };

    private RevisaoFiscalItem revisaoFiscal;

    public void preencher(ItemObdeVia item, int indice) {
        preencher(item, indice, null);
    }

    /**
     * A null item clears the panel through limpar instead of filling it. The fiscal review may be
     * null and is kept for the tax button.
     */
    public void preencher(ItemObdeVia item, int indice, RevisaoFiscalItem revisaoFiscal) {
        if (item == null) {
            limpar();
            return;
        }

        itemAtual = item;
        this.revisaoFiscal = revisaoFiscal;
        // Row numbers are 1-based and padded to three digits: index 0 shows "001" and index 41
        // shows "042"; a negative index still shows "001".
        lblItem.setText(String.format("%03d", Math.max(1, indice + 1)));
        lblCodigoBarras.setText("Cód. barras: " + texto(item.getCodigoBarras()));
        lblCodigoProduto.setText("Cód. interno: " + texto(item.getCodigoProduto()));
        lblProduto.setText(texto(item.getProduto()));
        lblQuantidade.setText(quantidade(item.getQuantidadeInformado()));
        lblCustoUnitario.setText(dinheiro(item.getCustoInformado()));
        lblCustoTotal.setText(dinheiro(item.getCustoTotalInformado()));

        lblPrecoAtual.setText(dinheiro(item.getPrecoBD()));
        // The previous margin uses the stored price and the invoice cost; a missing or
        // non-positive value on either side shows a dash.
        lblMargemAnterior.setText(porcentagem(margem(item.getPrecoBD(), item.getCustoInformado())));

        BigDecimal novoPreco = novoPreco(item);
        // Example: a stored price of 10.00 and a pending price of 12.50 make precoMudara true, so
        // both new values are shown and marked valor-alterado. A pending 10.0 against a stored
        // 10.00 compares equal and shows dashes.
        boolean precoMudara = mudou(item.getPrecoBD(), novoPreco);
        lblNovoPreco.setText(precoMudara ? dinheiro(novoPreco) : "—");
        lblMargemNova.setText(precoMudara ? porcentagem(margem(novoPreco, item.getCustoInformado())) : "—");
        alternarClasse(lblNovoPreco, "valor-alterado", precoMudara);
        alternarClasse(lblMargemNova, "valor-alterado", precoMudara);

        preencherStatus(item, precoMudara);
        preencherBotaoLote(item);
        preencherBotaoTributos(item);
    }

    private void preencherBotaoTributos(ItemObdeVia item) {
        TributoEntradaStatus.Avaliacao avaliacao = TributoEntradaStatus.avaliar(item, revisaoFiscal);
        btnTributos.setText(avaliacao.textoBotao());
        btnTributos.setTooltip(new Tooltip(avaliacao.mensagem()));

        // All four colour classes are removed first, so a cell refilled with another item never
        // carries two colours.
        btnTributos.getStyleClass().removeAll(
                "tributo-verde", "tributo-amarelo",
                "tributo-vermelho", "tributo-cinza"
        );
        // The switch expression covers every estado constant; a constant added to the enum breaks
        // compilation here until it gets a class.
        btnTributos.getStyleClass().add(switch (avaliacao.estado()) {
            case CONFERIDO -> "tributo-verde";
            case DIVERGENTE -> "tributo-amarelo";
            case PENDENTE -> "tributo-vermelho";
            case SEM_DADOS -> "tributo-cinza";
        });
        btnTributos.setAccessibleText(avaliacao.mensagem());
    }

    private void preencherStatus(ItemObdeVia item, boolean precoMudara) {
        // Any pending update to price, taxes, CFOP, general record or lot control makes the notice
        // visible. Otherwise the notice is both hidden and unmanaged, so it takes no layout space.
        boolean cadastroFiscalMudara = item.isAtualizacaoTributosPendente()
                || item.isAtualizacaoCfopVendaPendente();
        boolean mudaraCadastro = precoMudara
                || cadastroFiscalMudara
                || item.isAtualizacaoCadastroPendente()
                || item.isAtualizacaoControleLotePendente();

        lblStatus.setManaged(mudaraCadastro);
        lblStatus.setVisible(mudaraCadastro);
        lblStatus.setText(mudaraCadastro
                ? "Cadastro do produto será alterado ao concluir"
                : "");
        alternarClasse(lblStatus, "status-atencao", mudaraCadastro);
        // status-ok is always removed, so status-atencao is the only status class this label can
        // keep.
        alternarClasse(lblStatus, "status-ok", false);
    }

    private void preencherBotaoLote(ItemObdeVia item) {
        LoteEntradaStatus.Avaliacao avaliacao = LoteEntradaStatus.avaliar(item);
        btnLote.setText(avaliacao.textoBotao());
        btnLote.setTooltip(new Tooltip(avaliacao.mensagem()));

        btnLote.getStyleClass().removeAll("lote-verde", "lote-vermelho", "lote-cinza");
        btnLote.getStyleClass().add(switch (avaliacao.estado()) {
            case CONFERIDO -> "lote-verde";
            case PENDENTE -> "lote-vermelho";
            case NAO_CONTROLADO -> "lote-cinza";
        });

        // Texto alternativo para leitores de tela.
        btnLote.setAccessibleText(avaliacao.mensagem());
    }

    void configurarAcaoLote(Consumer<ItemObdeVia> acao) {
        aoAbrirLote = acao == null ? item -> {
        } : acao;
    }

    void configurarAcaoTributos(Consumer<ItemObdeVia> acao) {
        aoAbrirTributos = acao == null ? item -> {
        } : acao;
    }

    @FXML
    private void abrirLote() {
        if (itemAtual != null) {
            aoAbrirLote.accept(itemAtual);
        }
    }

    @FXML
    private void abrirTributos() {
        if (itemAtual != null) {
            aoAbrirTributos.accept(itemAtual);
        }
    }

    /**
     * Returns the invoice price only while a price update is pending, and null otherwise, so the
     * caller shows dashes.
     */
    static BigDecimal novoPreco(ItemObdeVia item) {
        if (item == null) {
            return null;
        }
        // Exibe a alteracao somente quando a atualizacao do preco esta pendente.
        if (item.isAtualizacaoPrecoPendente()) {
            return item.getPrecoInformado();
        }
        return null;
    }

    static boolean mudou(BigDecimal atual, BigDecimal novo) {
        // True only for a positive new price that differs from the current one. The comparison
        // uses compareTo, so scale is ignored, and a null current price counts as different.
        return novo != null && novo.signum() > 0 && (atual == null || atual.compareTo(novo) != 0);
    }

    /**
     * Null when either value is null, zero or negative, so the margin function only receives
     * positive inputs.
     */
    static BigDecimal margem(BigDecimal preco, BigDecimal custo) {
        return preco == null
                || custo == null
                || preco.signum() <= 0
                || custo.signum() <= 0
                ? null
                : FuncaoMargem.margemProdutoAtravesPrecoCusto(preco, custo);
    }

    private String quantidade(BigDecimal valor) {
        return valor == null ? "—" : FormatGeral.format3CasasVirgula(valor);
    }

    private String dinheiro(BigDecimal valor) {
        return valor == null ? "—" : "R$ " + Valor.formataValor(valor);
    }

    private String porcentagem(BigDecimal valor) {
        return valor == null ? "—" : FormatGeral.formatPorcentagem(valor);
    }

    private String texto(String valor) {
        return valor == null ? "" : valor.trim();
    }


    private void alternarClasse(Label label, String classe, boolean adicionar) {
        label.getStyleClass().remove(classe);
        if (adicionar) {
            label.getStyleClass().add(classe);
        }
    }

    /**
     * Resets all texts, the item and the review. The lot and tax buttons get fixed default texts
     * and lose their tooltips.
     */
    private void limpar() {
        for (Label label : List.of(
                lblItem,
                lblCodigoBarras,
                lblCodigoProduto,
                lblProduto,
                lblQuantidade,
                lblCustoUnitario,
                lblCustoTotal,
                lblMargemAnterior,
                lblPrecoAtual,
                lblNovoPreco,
                lblMargemNova,
                lblStatus)) {
            label.setText("");
        }

        itemAtual = null;
        revisaoFiscal = null;
        btnLote.setText("Não controla lote");
        btnLote.setTooltip(null);
        btnTributos.setText("Tributos");
        btnTributos.setTooltip(null);
    }

}
