/*
 * Runs the dialog in which one sale item's quantity, unit price, surcharge, discount and note are
 * edited. carregar must be called after FXML loading with the starting values and a callback; it
 * fills the fields and computes the totals. The text fields are the only working state: each
 * focus-loss listener re-reads them, normalises its own field and recalculates gross total and net
 * value. The Receber button rebuilds the totals, packs the values into a VendaQuantidade, closes
 * the stage and hands the result to the callback. Entering a surcharge clears the discount and
 * vice versa.
 */
package pdv.vender.controller;

import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.Valor;

import core.permissao.Permissao;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class QuantidadeProdutoController {

    /**
     * Immutable result passed to the callback; desconto and acrescimo are absolute amounts, not
     * percentages, and estoque is the stock figure given to carregar, passed through unchanged.
     */
    public static class VendaQuantidade {
        private final BigDecimal quantidade;
        private final BigDecimal preco;
        private final BigDecimal desconto;
        private final BigDecimal acrescimo;
        private final String observacao;
        private final BigDecimal estoque;

        public VendaQuantidade(BigDecimal quantidade, BigDecimal preco,
                BigDecimal desconto, BigDecimal acrescimo,
                String observacao, BigDecimal estoque) {
            this.quantidade = quantidade;
            this.preco = preco;
            this.desconto = desconto;
            this.acrescimo = acrescimo;
            this.observacao = observacao;
            this.estoque = estoque;
        }

        public BigDecimal getQuantidade() {
            return quantidade;
        }

        public BigDecimal getPreco() {
            return preco;
        }

        public BigDecimal getDesconto() {
            return desconto;
        }

        public BigDecimal getAcrescimo() {
            return acrescimo;
        }

        public String getObservacao() {
            return observacao;
        }

        public BigDecimal getEstoque() {
            return estoque;
        }
    }

    /**
     * Floor applied to a price on focus loss: blank, zero, negative or unreadable text becomes
     * 0.01.
     */
    private static final BigDecimal PRECO_MINIMO = new BigDecimal("0.01");

    @FXML
    private TextField txQuantidade;
    @FXML
    private TextField txPreco;
    @FXML
    private TextField txTotal;
    @FXML
    private TextField txPAcrescimo;
    @FXML
    private TextField txRAcrescimo;
    @FXML
    private TextField txPDesconto;
    @FXML
    private TextField txRDesconto;
    @FXML
    private TextField txLiquido;
    @FXML
    private TextField txObservacao;
    @FXML
    private Button bReceber;
    @FXML
    private VBox conteudoVenda;

    /**
     * Wholesale settings and stock from carregar; null arguments are stored as zero so later
     * comparisons never meet null.
     */
    private boolean atacado;
    private BigDecimal precoBase = BigDecimal.ZERO;
    private BigDecimal quantidadeAtacado = BigDecimal.ZERO;
    private BigDecimal precoAtacado = BigDecimal.ZERO;
    private BigDecimal estoque = BigDecimal.ZERO;

    private Stage stage;
    private Consumer<VendaQuantidade> onVender;

    @FXML
    private void initialize() {
        configurarCampos();
        iniciarEventos();
    }

    public void setStage(Stage stage) {
        this.stage = stage;
        // Resizing waits until after the show event so the scene has a real width and the window
        // decoration can be measured.
        stage.setOnShown(event -> Platform.runLater(this::ajustarJanelaAoConteudo));
    }

    private void ajustarJanelaAoConteudo() {
        if (stage == null || stage.getScene() == null || conteudoVenda == null) {
            return;
        }
        Region raiz = (Region) stage.getScene().getRoot();
        // CSS is applied first so prefHeight reflects the stylesheet.
        raiz.applyCss();

        // Decoration height is window height minus scene height: a 500 px window with a 470 px
        // scene gives 30, so content wanting 380 px yields a 410 px window.
        double alturaConteudo = conteudoVenda.prefHeight(stage.getScene().getWidth());
        double alturaDecoracao = Math.max(0, stage.getHeight() - stage.getScene().getHeight());

        raiz.setPrefHeight(alturaConteudo);
        stage.setHeight(alturaConteudo + alturaDecoracao);
    }

    public void carregar(boolean atacado, BigDecimal quantidade, BigDecimal preco,
            BigDecimal quantidadeAtacado, BigDecimal precoAtacado, BigDecimal estoque,
            Consumer<VendaQuantidade> onVender) {
        this.atacado = atacado;
        this.precoBase = valorOuZero(preco);
        this.quantidadeAtacado = valorOuZero(quantidadeAtacado);
        this.precoAtacado = valorOuZero(precoAtacado);
        this.estoque = valorOuZero(estoque);
        this.onVender = onVender;

        // A missing, zero or negative starting quantity is shown as 1.
        txQuantidade.setText(FormatGeral.formatoDecimalAte3(valorOuUm(quantidade)));
        txPreco.setText(formatarValorMonetario(precoBase));
        txPAcrescimo.setText(FormatGeral.formatoPercentual(BigDecimal.ZERO));
        txRAcrescimo.setText(formatarValorMonetario(BigDecimal.ZERO));
        txPDesconto.setText(FormatGeral.formatoPercentual(BigDecimal.ZERO));
        txRDesconto.setText(formatarValorMonetario(BigDecimal.ZERO));
        txObservacao.setText("");
        atualizarTotais();

        // Focus is requested later because the window may not be showing yet when carregar runs.
        Platform.runLater(() -> {
            txQuantidade.requestFocus();
            txQuantidade.selectAll();
        });
    }

    private void configurarCampos() {
        Valor.campoPorcentagem(txPAcrescimo);
        Valor.campoPorcentagem(txPDesconto);
        FormatGeral.selecionarTudoAoFocar(txQuantidade, txPreco, txRAcrescimo, txRDesconto);
        // Price is editable only with the price-editing permission; total and net are display-only
        // and skipped by Tab.
        txPreco.setDisable(!Permissao.isEditarPreço());
        txTotal.setEditable(false);
        txTotal.setFocusTraversable(false);
        txLiquido.setEditable(false);
        txLiquido.setFocusTraversable(false);
    }

    private void iniciarEventos() {
        // Recalculation happens on focus loss, not on each keystroke, so a value typed in one
        // field affects the totals only once the user leaves it.
        txQuantidade.focusedProperty().addListener((obs, antes, focado) -> {
            if (!focado) {
                aplicarQuantidadeAoPerderFoco();
            }
        });

        txPreco.focusedProperty().addListener((obs, antes, focado) -> {
            if (!focado) {
                validarPreco();
                atualizarTotais();
            }
        });

        txRAcrescimo.focusedProperty().addListener((obs, antes, focado) -> {
            if (!focado) {
                aplicarAcrescimoReal();
            }
        });

        txPAcrescimo.focusedProperty().addListener((obs, antes, focado) -> {
            if (!focado) {
                aplicarAcrescimoPercentual();
            }
        });

        txRDesconto.focusedProperty().addListener((obs, antes, focado) -> {
            if (!focado) {
                aplicarDescontoReal();
            }
        });

        txPDesconto.focusedProperty().addListener((obs, antes, focado) -> {
            if (!focado) {
                aplicarDescontoPercentual();
            }
        });

        // Enter moves focus to the button, which makes the current field lose focus and run its
        // listener before the sale can be confirmed.
        txQuantidade.setOnAction(e -> bReceber.requestFocus());
        txPreco.setOnAction(e -> bReceber.requestFocus());
        txRAcrescimo.setOnAction(e -> bReceber.requestFocus());
        txPAcrescimo.setOnAction(e -> bReceber.requestFocus());
        txRDesconto.setOnAction(e -> bReceber.requestFocus());
        txPDesconto.setOnAction(e -> bReceber.requestFocus());
        // The note field handles Enter with a key handler and consumes it, so the key only moves
        // focus.
        txObservacao.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                bReceber.requestFocus();
                e.consume();
            }
        });

        bReceber.setOnAction(e -> realizarVenda());
    }

    private void aplicarQuantidadeAoPerderFoco() {
        BigDecimal quantidade = normalizarQuantidadeAoPerderFoco(txQuantidade.getText());
        txQuantidade.setText(FormatGeral.formatoDecimalAte3(quantidade));

        // In wholesale mode this replaces any price typed by hand with the base or wholesale
        // price; otherwise the current price is kept. The chosen price is not raised to
        // PRECO_MINIMO here.
        BigDecimal preco = precoAoPerderFocoDaQuantidade(
                atacado, quantidade, quantidadeAtacado, precoBase, precoAtacado, valor(txPreco));
        txPreco.setText(formatarValorMonetario(preco));

        atualizarTotais();
    }

    private void validarPreco() {
        BigDecimal preco = normalizarPrecoAoPerderFoco(txPreco.getText());
        txPreco.setText(formatarValorMonetario(preco));
    }

    static BigDecimal normalizarQuantidadeAoPerderFoco(String texto) {
        try {
            // A comma is accepted as decimal separator: "2,5" gives 2.5, "-3" gives 1, and
            // unreadable or null text gives 1 through the catch; zero is kept.
            BigDecimal quantidade = new BigDecimal(texto.trim().replace(",", "."));
            return quantidade.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ONE : quantidade;
        } catch (Exception e) {
            return BigDecimal.ONE;
        }
    }

    static BigDecimal normalizarPrecoAoPerderFoco(String texto) {
        BigDecimal preco = lerValorMonetario(texto);
        return preco.compareTo(PRECO_MINIMO) < 0 ? PRECO_MINIMO : preco;
    }

    static BigDecimal precoAoPerderFocoDaQuantidade(boolean atacado,
            BigDecimal quantidade,
            BigDecimal quantidadeAtacado,
            BigDecimal precoBase,
            BigDecimal precoAtacado,
            BigDecimal precoAtual) {
        if (!atacado) {
            // Sem atacado, a quantidade não sobrescreve o preço já disponível.
            return precoAtual;
        }
        try {
            // The threshold is inclusive: with quantidadeAtacado 10, a quantity of 10 or 12 gets
            // precoAtacado and 5 gets precoBase; a null argument throws and falls back to
            // precoAtual.
            return quantidade.compareTo(quantidadeAtacado) >= 0 ? precoAtacado : precoBase;
        } catch (Exception e) {
            return precoAtual;
        }
    }

    static String formatarValorMonetario(BigDecimal valor) {
        return FormatGeral.formatoDinheiro(valor == null ? BigDecimal.ZERO : valor);
    }

    static BigDecimal lerValorMonetario(String texto) {
        if (texto == null || texto.isBlank()) {
            return BigDecimal.ZERO;
        }
        // "R$ 1.234,56" loses the symbol and spaces, non-breaking ones included, giving
        // "1.234,56"; with a comma present, dots count as thousand separators and the comma as
        // decimal point, giving 1234.56. Without a comma a dot stays decimal: "12.5" is 12.5.
        String limpo = texto.replace("R$", "")
                .replace("\u00A0", "")
                .replace(" ", "")
                .trim();
        if (limpo.contains(",")) {
            limpo = limpo.replace(".", "").replace(",", ".");
        }
        // Any remaining character other than digits, dot or minus, such as %, is dropped; text
        // that still does not parse reads as zero.
        limpo = limpo.replaceAll("[^0-9.-]", "");
        try {
            return new BigDecimal(limpo);
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    private void atualizarTotais() {
        // Gross total is quantity times price rounded half-up to cents: 2.5 × 3.99 = 9.975 gives
        // 9.98, and a 0.50 surcharge then shows a net of 10.48.
        BigDecimal total = quantidade()
                .multiply(valor(txPreco))
                .setScale(2, RoundingMode.HALF_UP);
        BigDecimal acrescimo = valor(txRAcrescimo);
        BigDecimal desconto = valor(txRDesconto);

        txTotal.setText(formatarValorMonetario(total));
        txLiquido.setText(formatarValorMonetario(total.add(acrescimo).subtract(desconto)));
    }

    private void aplicarAcrescimoReal() {
        BigDecimal acrescimo = valor(txRAcrescimo);
        // A zero or negative amount clears both surcharge fields.
        if (acrescimo.compareTo(BigDecimal.ZERO) <= 0) {
            limparAcrescimo();
            atualizarTotais();
            return;
        }
        // Setting a surcharge wipes any discount, so at most one of the two is active.
        limparDesconto();
        // The percentage is a fraction of the displayed gross total with four decimals: 2.00 on
        // 20.00 gives 0.1000.
        BigDecimal percentual = percentualDeValor(acrescimo, valor(txTotal));
        txRAcrescimo.setText(formatarValorMonetario(acrescimo));
        txPAcrescimo.setText(FormatGeral.formatoPercentual(percentual));
        atualizarTotais();
    }

    private void aplicarAcrescimoPercentual() {
        // O percentual e calculado sobre o total do item, nunca sobre todo o cupom.
        BigDecimal percentual = Valor.parsePorcentagem(txPAcrescimo.getText());
        if (percentual.compareTo(BigDecimal.ZERO) <= 0) {
            limparAcrescimo();
            atualizarTotais();
            return;
        }
        limparDesconto();
        // The percentage is used as a fraction of the gross total: 0.10 on 20.00 gives a 2.00
        // surcharge.
        BigDecimal acrescimo = valor(txTotal).multiply(percentual).setScale(2, RoundingMode.HALF_UP);
        txPAcrescimo.setText(FormatGeral.formatoPercentual(percentual));
        txRAcrescimo.setText(formatarValorMonetario(acrescimo));
        atualizarTotais();
    }

    private void aplicarDescontoReal() {
        BigDecimal desconto = valor(txRDesconto);
        BigDecimal total = valor(txTotal);
        if (desconto.compareTo(BigDecimal.ZERO) <= 0) {
            limparDesconto();
            atualizarTotais();
            return;
        }
        // A discount above the gross total is refused with an alert and cleared; a discount equal
        // to it is accepted but leaves a zero net, which realizarVenda then refuses.
        if (desconto.compareTo(total) > 0) {
            Alerta.mostrarAlerta(stage, "ERRO: Valor do desconto maior que o valor da venda");
            limparDesconto();
            atualizarTotais();
            return;
        }
        limparAcrescimo();
        BigDecimal percentual = percentualDeValor(desconto, total);
        txRDesconto.setText(formatarValorMonetario(desconto));
        txPDesconto.setText(FormatGeral.formatoPercentual(percentual));
        atualizarTotais();
    }

    private void aplicarDescontoPercentual() {
        // O desconto percentual também fica restrito ao total do item.
        BigDecimal percentual = Valor.parsePorcentagem(txPDesconto.getText());
        if (percentual.compareTo(BigDecimal.ZERO) <= 0) {
            limparDesconto();
            atualizarTotais();
            return;
        }
        // A fraction above 1 would exceed the whole item total; exactly 1 discounts the entire
        // item, which realizarVenda later refuses as a zero net.
        if (percentual.compareTo(BigDecimal.ONE) > 0) {
            Alerta.mostrarAlerta(stage, "ERRO: Valor do desconto maior que o valor da venda");
            limparDesconto();
            atualizarTotais();
            return;
        }
        limparAcrescimo();
        BigDecimal desconto = valor(txTotal).multiply(percentual).setScale(2, RoundingMode.HALF_UP);
        txPDesconto.setText(FormatGeral.formatoPercentual(percentual));
        txRDesconto.setText(formatarValorMonetario(desconto));
        atualizarTotais();
    }

    private void realizarVenda() {
        // Totals are rebuilt first so the net matches the current field values, even if the last
        // edited field never lost focus.
        atualizarTotais();
        BigDecimal liquido = valor(txLiquido);
        // A zero or negative net blocks the sale and keeps the window open.
        if (liquido.compareTo(BigDecimal.ZERO) <= 0) {
            Alerta.mostrarAlerta(stage, "ERRO: Valor da venda esta negativo");
            return;
        }
        VendaQuantidade venda = new VendaQuantidade(
                quantidade(), valor(txPreco), valor(txRDesconto), valor(txRAcrescimo),
                txObservacao.getText() == null ? "" : txObservacao.getText().trim(), estoque);
        // The window closes before the callback runs, and with no callback the result is
        // discarded.
        if (stage != null) {
            stage.close();
        }
        if (onVender != null) {
            onVender.accept(venda);
        }
    }

    private void limparAcrescimo() {
        txPAcrescimo.setText(FormatGeral.formatoPercentual(BigDecimal.ZERO));
        txRAcrescimo.setText(formatarValorMonetario(BigDecimal.ZERO));
    }

    private void limparDesconto() {
        txPDesconto.setText(FormatGeral.formatoPercentual(BigDecimal.ZERO));
        txRDesconto.setText(formatarValorMonetario(BigDecimal.ZERO));
    }

    private BigDecimal percentualDeValor(BigDecimal valor, BigDecimal total) {
        // A zero or negative total gives 0 instead of dividing by zero.
        if (total.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        return valor.divide(total, 4, RoundingMode.HALF_UP);
    }

    private BigDecimal quantidade() {
        return Valor.parseValor(txQuantidade.getText());
    }

    private BigDecimal valor(TextField campo) {
        return lerValorMonetario(campo.getText());
    }

    private BigDecimal valorOuZero(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    private BigDecimal valorOuUm(BigDecimal valor) {
        return valor == null || valor.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ONE : valor;
    }
}
