/*
 * Backs a modal dialog where the operator enters a surcharge or a discount, as a money value or a
 * percentage, for one cart item or spread over a whole cart. The caller first loads it with
 * setDados or setDadosRateado, which choose the base amount and prefill the fields. Focus and
 * Enter handlers then recompute the paired field and the net amount through acrescimoReal or
 * descontoReal, which keep surcharge and discount mutually exclusive. Confirming re-runs the
 * calculation with the permission limit enforced and may ask for a supervisor authorization
 * checked against tbl_funcionario. It then stores the net adjustment for the caller, and both
 * exits close through fechar, which releases PdvContext's flow.
 */
package pdv.informaDesconto.controller;

import norvotor.ui.permissao.controller.PermissaoController;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.FormatGeral;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.Valor;

import conexao.ConexaoBD;

import core.carrinho.model.Carrinho;
import core.carrinho.model.ListProd;
import core.permissao.Permissao;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import pdv.PdvContext;

public class InformaDescontoController {

    @FXML
    private Label txCodigoBarras;
    @FXML
    private Label txProduto;

    @FXML
    private Label txTotal;

    @FXML
    private TextField txPAcrescimo;

    @FXML
    private TextField txValorAcrescimo;

    @FXML
    private TextField txPDesconto;

    @FXML
    private TextField txValorDesconto;

    @FXML
    private Label txLiquido;

    @FXML
    private AnchorPane painelDesconto;
    @FXML
    private Label lblValorTotal9;
    @FXML
    private Label lblValorTotal10;
    @FXML
    private Label lblValorTotal11;
    @FXML
    private Label lblValorTotal8;
    @FXML
    private Button btCancelar;
    @FXML
    private Button btReceber;

    @FXML
    private Label jLabel2;

    private Stage stage;

    /**
     * Set only by setDados/setDadosRateado; until then acrescimoReal and descontoReal return at
     * once, since there is no base amount to compute against.
     */
    private boolean tudoPronto;

    /**
     * Error text left by descontoReal; receberDinheiro clears it before consolidating and aborts
     * with an alert if it comes back non-blank.
     */
    private String retornoString = "";

    private ListProd listaP;

    private boolean confirmado = false;

    /**
     * Surcharge minus discount as shown at confirmation (negative for a discount); stays null
     * unless receberDinheiro got as far as computing it.
     */
    private BigDecimal valorDescAcrescReal;

    /**
     * Value each field held when it gained focus; on focus loss the field is only reprocessed if
     * its content differs from this snapshot.
     */
    private BigDecimal percentualAcrescimoAoFocar = BigDecimal.ZERO;
    private BigDecimal valorAcrescimoAoFocar = BigDecimal.ZERO;
    private BigDecimal percentualDescontoAoFocar = BigDecimal.ZERO;
    private BigDecimal valorDescontoAoFocar = BigDecimal.ZERO;
    /**
     * Last proportion applied by aplicarDesconto, as a fraction (0.1 = 10%); descontoReal uses it
     * in item mode to recompute the money value.
     */
    private BigDecimal percentualDescontoInterno = BigDecimal.ZERO;
    /**
     * Decides the base amount: the item's total price in ITEM mode, the cart total in RATEIO mode.
     */
    private TipoDesconto tipo;
    private Carrinho carrinho;

    private enum TipoDesconto {
        ITEM,
        RATEIO
    }

    /**
     * Runs during FXML loading, before any setDados call, so it only prepares formatting, zeroed
     * fields and handlers.
     */
    @FXML
    public void initialize() {
        AlraResponsivo.registrarAjustePosterior(painelDesconto, () -> {
            AlraResponsivo.aplicarFonteDestaque(txProduto);
            AlraResponsivo.aplicarFonteCompacta(txPAcrescimo);
            AlraResponsivo.aplicarFonteCompacta(txValorAcrescimo);
            AlraResponsivo.aplicarFonteCompacta(txPDesconto);
            AlraResponsivo.aplicarFonteCompacta(txValorDesconto);
        });
        // The scene and window are not yet attached while initialize runs, so the stage and the
        // key shortcuts are set up on the next FX pulse.
        Platform.runLater(() -> {
            stage = (Stage) txTotal.getScene().getWindow();

            txPAcrescimo.requestFocus();
            atalho();
        });
        padrao();

        iniciarEventos();

    }

    /**
     * Item mode: the base becomes the item's total price and the item's current surcharge or
     * discount is shown.
     */
    public void setDados(ListProd listaP) {
        this.listaP = listaP;
        this.tipo = TipoDesconto.ITEM;
        this.tudoPronto = true;

        carregar();
    }

    /**
     * Prorated mode: the base becomes the cart total and the cart's current surcharge or discount
     * is shown.
     */
    public void setDadosRateado(Carrinho carrinho) {
        this.carrinho = carrinho;
        this.tipo = TipoDesconto.RATEIO;
        this.tudoPronto = true;
        carregarRateado();
    }

    public boolean isConfirmado() {
        return confirmado;
    }

    public BigDecimal getValorDescAcrescReal() {
        return valorDescAcrescReal;
    }

    /**
     * Throws a NullPointerException if neither setDados nor setDadosRateado ran, which the
     * callers' catch blocks turn into reset fields.
     */
    private BigDecimal getBaseCalculo() {
        return tipo == TipoDesconto.ITEM ? listaP.getPrecoTotal() : carrinho.getValorTotal();
    }

    /**
     * Enter in a field commits that field and then tries to confirm the dialog; focus changes only
     * recompute. txPAcrescimo has no Enter handler, so Enter there is handled only by the scene
     * shortcut.
     */
    private void iniciarEventos() {
        btReceber.setOnAction(e -> receberDinheiro());
        btCancelar.setOnAction(e -> cancelar());

        txValorDesconto.setOnAction(e -> {
            processarValorDescontoSeAlterado();
            receberDinheiro();
        });

        txValorAcrescimo.setOnAction(e -> {
            processarValorAcrescimoSeAlterado();
            receberDinheiro();
        });

        txPDesconto.setOnAction(e -> {
            processarPercentualDescontoSeAlterado();
            receberDinheiro();
        });

        // Snapshot on focus gain and compare on focus loss, so tabbing through a field without
        // editing does not rewrite the other fields.
        txPDesconto.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                // Foco ganho
                percentualDescontoAoFocar = lerPercentual(txPDesconto);
            } else {
                // Foco perdido
                processarPercentualDescontoSeAlterado();
            }
        });

        txValorDesconto.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                // Foco ganho
                valorDescontoAoFocar = lerValor(txValorDesconto);
            } else {
                // Foco perdido
                processarValorDescontoSeAlterado();
                // Leaving the discount value always sends focus to the confirm button, where Enter
                // triggers receberDinheiro through atalho.
                btReceber.requestFocus();
            }
        });

        txPAcrescimo.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                // Foco ganho
                percentualAcrescimoAoFocar = lerPercentual(txPAcrescimo);
            } else {
                // Foco perdido
                processarPercentualAcrescimoSeAlterado();
            }
        });

        txValorAcrescimo.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                // Foco ganho
                valorAcrescimoAoFocar = lerValor(txValorAcrescimo);
            } else {
                // Foco perdido
                processarValorAcrescimoSeAlterado();
            }
        });
    }

    /**
     * After a real change the snapshot is refreshed from the field as recomputed, so a later focus
     * loss without edits is a no-op.
     */
    private void processarPercentualDescontoSeAlterado() {
        BigDecimal valorAtual = lerPercentual(txPDesconto);

        if (campoAlterado(percentualDescontoAoFocar, valorAtual)) {
            infDesconto(false);
            percentualDescontoAoFocar = lerPercentual(txPDesconto);
        }
    }

    private void processarValorDescontoSeAlterado() {
        BigDecimal valorAtual = lerValor(txValorDesconto);

        if (campoAlterado(valorDescontoAoFocar, valorAtual)) {
            descontoReal(true, false);
            valorDescontoAoFocar = lerValor(txValorDesconto);
        }
    }

    private void processarPercentualAcrescimoSeAlterado() {
        BigDecimal valorAtual = lerPercentual(txPAcrescimo);

        if (campoAlterado(percentualAcrescimoAoFocar, valorAtual)) {
            infAcrescimo();
            percentualAcrescimoAoFocar = lerPercentual(txPAcrescimo);
        }
    }

    private void processarValorAcrescimoSeAlterado() {
        BigDecimal valorAtual = lerValor(txValorAcrescimo);

        if (campoAlterado(valorAcrescimoAoFocar, valorAtual)) {
            acrescimoReal();
            valorAcrescimoAoFocar = lerValor(txValorAcrescimo);
        }
    }

    /**
     * Unparsable text yields null rather than an exception, and campoAlterado treats a null versus
     * a number as a change.
     */
    private BigDecimal lerValor(TextField campo) {
        try {
            return Valor.parseValor(campo.getText());
        } catch (Exception e) {
            return null;
        }
    }

    private BigDecimal lerPercentual(TextField campo) {
        try {
            return Valor.parsePorcentagem(campo.getText());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Compares by value, so 10.0 and 10.00 count as unchanged; with nulls, a change means exactly
     * one side is null, and two nulls are equal.
     */
    static boolean campoAlterado(BigDecimal valorAoFocar, BigDecimal valorAtual) {
        if (valorAoFocar == null || valorAtual == null) {
            return valorAoFocar != valorAtual;
        }

        return valorAoFocar.compareTo(valorAtual) != 0;
    }

    private void receber() {
        confirmado = true;
    }

    private void cancelarRecebimento() {
        confirmado = false;
    }

    /**
     * Installs the input masks from Valor and writes zero defaults; these show until setDados or
     * setDadosRateado overwrite them.
     */
    private void padrao() {
        Valor.campoValor(txValorDesconto);
        Valor.campoValor(txValorAcrescimo);
        Valor.campoPorcentagem(txPAcrescimo);
        Valor.campoPorcentagem(txPDesconto);

        txValorDesconto.setText("0,00");
        txValorAcrescimo.setText("0,00");
        txTotal.setText("0,00");
        txLiquido.setText("0,00");
        txPAcrescimo.setText("0,00%");
        txPDesconto.setText("0,00%");
    }

    /**
     * Replaces the scene's key handler: ESC and F1 cancel, F10 jumps to the confirm button.
     */
    private void atalho() {
        Scene scene = stage.getScene();
        scene.setOnKeyPressed(e -> {
            switch (e.getCode()) {
                case ESCAPE -> cancelar();
                case F1 -> cancelar();
                // Enter confirms only when the button has focus; in text fields the field's own
                // onAction handles Enter.
                case ENTER -> {
                    if (btReceber.isFocused()) {
                        receberDinheiro();
                    }
                }
                case F10 -> btReceber.requestFocus();
            }
        });
    }

    /**
     * Both confirm and cancel end here, so the PDV flow is released whichever way the dialog
     * closes.
     */
    private void fechar() {
        stage.close();
        PdvContext.liberarFluxo();
    }

    private void cancelar() {
        cancelarRecebimento();
        fechar();
    }

    /**
     * Fills the labels from the item, then re-runs whichever calculation matches the stored
     * adjustment so the percentage and net fields agree with it.
     */
    private void carregar() {
        lblValorTotal9.setText("Valor Bruto (Preço Unit. "
                + FormatGeral.formatoDecimal2(listaP.getPrecoUni())
                + " * Quant. " + FormatGeral.formatoDecimalAte3(listaP.getQuantidade()) + ")");
        txTotal.setText(Valor.formataValor(getBaseCalculo()));
        txProduto.setText((listaP.getProduto()));
        txCodigoBarras.setText(listaP.getCodBarras());

        txValorAcrescimo.setText(Valor.formataValor(listaP.getAcresc()));
        txValorDesconto.setText(Valor.formataValor(listaP.getDesc()));

        txLiquido.setText(Valor.formataValor(listaP.getValorLiquido()));

        // A positive stored surcharge wins; otherwise the discount path runs even with a zero
        // discount. The focus request is queued after initialize's own runLater, so it overrides
        // the initial focus on txPAcrescimo.
        if (listaP.getAcresc().compareTo(BigDecimal.ZERO) > 0) {
            acrescimoReal();
            Platform.runLater(() -> txValorAcrescimo.requestFocus());
        } else {
            descontoReal(true, false);
            Platform.runLater(() -> txValorDesconto.requestFocus());
        }
    }

    /**
     * Same as carregar but with the cart's totals and no product or barcode to show.
     */
    private void carregarRateado() {
        lblValorTotal9.setText("Valor Total da Venda");
        txTotal.setText(Valor.formataValor(carrinho.getValorTotal()));
        txProduto.setText("DESCONTO RATEADO");
        txCodigoBarras.setText("");

        txValorAcrescimo.setText(Valor.formataValor(carrinho.getAcrescimo()));
        txValorDesconto.setText(Valor.formataValor(carrinho.getDesconto()));

        txLiquido.setText(Valor.formataValor(carrinho.getValorLiquido()));

        if (carrinho.getAcrescimo().compareTo(BigDecimal.ZERO) > 0) {
            acrescimoReal();
            Platform.runLater(() -> txValorAcrescimo.requestFocus());
        } else {
            descontoReal(true, false);
            Platform.runLater(() -> txValorDesconto.requestFocus());
        }
    }

    /**
     * Turns the typed surcharge value into a percentage of the base and updates the net amount,
     * zeroing the discount fields first so only one adjustment is active.
     */
    private void acrescimoReal() {

        if (!tudoPronto) {
            return;
        }

        try {
            txValorDesconto.setText("0,00");
            txPDesconto.setText("0,00%");

            // Primeiro interpreta o valor como real
            BigDecimal acresc = Valor.parseValor(txValorAcrescimo.getText());

            // Zero or negative surcharges reset the surcharge fields and show the base as the net
            // amount.
            if (acresc.compareTo(BigDecimal.ZERO) <= 0) {
                txValorAcrescimo.setText("0,00");
                txLiquido.setText(Valor.formataValor(getBaseCalculo()));
                txPAcrescimo.setText("0,00%");

            } else {
                // Example: base 30.00, surcharge 10.00 gives 10.00 / 30.00 = 0.3333 (four
                // decimals, HALF_UP).
                BigDecimal percentual = acresc.divide(getBaseCalculo(), 4, RoundingMode.HALF_UP);

                txValorAcrescimo.setText(Valor.formataValor(acresc));
                txPAcrescimo.setText(Valor.formataPorcentagem(percentual));
                txLiquido.setText(Valor.formataValor(acresc.add(getBaseCalculo())));
            }

        } catch (Exception e) {
            System.err.println(e);
            txValorAcrescimo.setText("0,00");
            txLiquido.setText(Valor.formataValor(getBaseCalculo()));
            txPAcrescimo.setText("0,00%");

        }

        // Second pass reads the percentage back from the field and, in item mode, rebuilds the
        // money value from it, so value and percentage stay consistent with what is displayed.
        try {
            // Recalcula o acréscimo a partir do percentual exibido
            BigDecimal percentual = Valor.parsePorcentagem(txPAcrescimo.getText());
            if (percentual.compareTo(BigDecimal.ZERO) > 0) {

                BigDecimal valorAcres = valorAcrescimoAposExibirPercentual(getBaseCalculo(),
                        Valor.parseValor(txValorAcrescimo.getText()),
                        percentual,
                        tipo == TipoDesconto.RATEIO);

                txPAcrescimo.setText(Valor.formataPorcentagem(percentual));
                txValorAcrescimo.setText(Valor.formataValor(valorAcres));
                txLiquido.setText(Valor.formataValor(valorAcres.add(getBaseCalculo())));
            }
        } catch (Exception e) {
            System.err.println(e);
            txPAcrescimo.setText("0,00%");
            txValorAcrescimo.setText("0,00");
            txLiquido.setText(Valor.formataValor(getBaseCalculo()));

        }
    }

    /**
     * go=true derives the percentage from the typed value, go=false uses the percentage field;
     * botaoReceber=true enforces the permission limit, otherwise an over-limit discount is shown
     * and only checked at confirmation.
     */
    private void descontoReal(boolean go, boolean botaoReceber) {
        if (!tudoPronto) {
            return;
        }

        // Setting a discount always cancels any surcharge.
        txPAcrescimo.setText("0,00%");
        txValorAcrescimo.setText("0,00");

        try {

            BigDecimal desconto = Valor.parseValor(txValorDesconto.getText());

            // Rejects discounts above the base, and zero ones in item mode; the message is only
            // surfaced if receberDinheiro reads it.
            if (descontoInvalido(desconto, getBaseCalculo(), permiteDescontoZero())) {
                retornoString = "ERRO: Valor do desconto maior que o valor da venda";
                limparDesconto();
                return;
            }

            // On this error the net field shows the cart total from getValorTotalCarrinho, not
            // getBaseCalculo.
            if (trocoNoDesconto(desconto)) {

                retornoString = "ERRO: Não é possivel dar troco para pagamento via CARTÃO E POSPAGO";
                txValorDesconto.setText("0,00");
                txPDesconto.setText("0,00%");
                txLiquido.setText(Valor.formataValor(getValorTotalCarrinho()));
                return;
            }

            BigDecimal descontoProp;
            // Example: discount 5.00 on base 50.00 with go=true gives the proportion 0.1.
            if(go){
                descontoProp = percentualDescontoPorValor(desconto, getBaseCalculo(), tipo == TipoDesconto.RATEIO);
            }else{
                descontoProp = Valor.parsePorcentagem(txPDesconto.getText());
            }

            // Permissao.getDescontoMax is a whole percentage; 10 becomes the fraction 0.1000,
            // comparable with descontoProp.
            BigDecimal limite = percentualMaximo(Permissao.getDescontoMax());

            // At confirmation, an over-limit discount needs an authorization; when it is granted,
            // the value is rebuilt from base × proportion.
            if (descontoDentroDoLimite(descontoProp, limite)) {
                aplicarDesconto(desconto, descontoProp);
            } else if (botaoReceber) {
                if (!autorizarDescontoMaior(descontoProp)) {
                    retornoString = "Desconto maior que o permitido.";
                    limparDesconto();
                    return;
                }
                // Example: base 80.00 × 0.25 = 20.0000, stored as 20.00.
                BigDecimal valorDesconto = getBaseCalculo().multiply(descontoProp).setScale(2, RoundingMode.HALF_UP);
                aplicarDesconto(valorDesconto, descontoProp);
            } else {
                aplicarDesconto(desconto, descontoProp);
            }

        } catch (Exception e) {
            System.err.println(e);

            limparDesconto();
            return;
        }

        // Prorated discounts keep the value as typed; only item mode recomputes the value from the
        // stored proportion below.
        if (tipo == TipoDesconto.RATEIO) {
            return;
        }
        try {

            BigDecimal pDesconto = percentualDescontoInterno;
            // Example: 10.00 on 30.00 gives 0.3333333 (DECIMAL32); 30.00 × 0.3333333 = 9.999999,
            // shown as 10.00. Proportions outside (0, 1] clear the discount.
            if (pDesconto.compareTo(BigDecimal.ZERO) > 0 && pDesconto.compareTo(BigDecimal.ONE) <= 0) {
                BigDecimal valorDesconto = valorDescontoPorPercentual(getBaseCalculo(), pDesconto);

                txValorDesconto.setText(Valor.formataValor(valorDesconto));

                txLiquido.setText(Valor.formataValor(getBaseCalculo().subtract(valorDesconto)));

                txPDesconto.setText(Valor.formataPorcentagem(pDesconto));
            } else {
                limparDesconto();
            }

        } catch (Exception e) {
            System.err.println(e);

            limparDesconto();
        }

    }

    /**
     * Re-applies only the first non-zero field in the order discount value, surcharge value,
     * discount %, surcharge %, with the limit check on for the discount paths.
     */
    private void consolidarValoresAntesDeReceber() {
        BigDecimal desconto = Valor.parseValor(txValorDesconto.getText());
        BigDecimal acresc = Valor.parseValor(txValorAcrescimo.getText());
        BigDecimal pDesconto = Valor.parsePorcentagem(txPDesconto.getText());
        BigDecimal pAcrescimo = Valor.parsePorcentagem(txPAcrescimo.getText());

        if (desconto.compareTo(BigDecimal.ZERO) > 0) {
            descontoReal(true,true);
        } else if (acresc.compareTo(BigDecimal.ZERO) > 0) {
            acrescimoReal();
        } else if (pDesconto.compareTo(BigDecimal.ZERO) > 0) {
            infDesconto(true);
        } else if (pAcrescimo.compareTo(BigDecimal.ZERO) > 0) {
            infAcrescimo();
        }

    }

    /**
     * Confirms the dialog: recalculates, stops with an alert if descontoReal left an error,
     * otherwise records surcharge minus discount, marks it confirmed and closes.
     */
    private void receberDinheiro() {
        try {
            retornoString = "";
            consolidarValoresAntesDeReceber();

            // A refused authorization or an invalid discount leaves the dialog open with the
            // fields reset by limparDesconto.
            if (!retornoString.isBlank()) {
                Alerta.mostrarAlerta(stage, retornoString);
                return;
            }

            BigDecimal valorDesc = Valor.parseValor(txValorDesconto.getText());
            BigDecimal valorAcresc = Valor.parseValor(txValorAcrescimo.getText());

            // Example: surcharge 0.00 and discount 5.00 give -5.00; the two fields are mutually
            // exclusive, so at most one is normally non-zero.
            valorDescAcrescReal = valorAcresc.subtract(valorDesc);

            receber();
            fechar();

        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, "Erro ao preencher o campo\n" + e.getMessage());
        }
    }

    /**
     * Converts the typed percentage into a money value (base × fraction, two decimals) and hands
     * it to acrescimoReal, which recomputes the percentage from that value.
     */
    private void infAcrescimo() {
        try {
            if (txPAcrescimo.getText() == null || txPAcrescimo.getText().isBlank()) {
                txPAcrescimo.setText("0,00%");
                return;
            }

            BigDecimal pAcrescimo = Valor.parsePorcentagem(txPAcrescimo.getText());

            // Zero or negative percentages change nothing, leaving the other fields as they were.
            if (pAcrescimo.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal valorAcrescimo = getBaseCalculo().multiply(pAcrescimo).setScale(2, RoundingMode.HALF_UP);

                txValorAcrescimo.setText(Valor.formataValor(valorAcrescimo));
                acrescimoReal();
            }

        } catch (Exception e) {
            System.err.println("Cliente digitou caracter inválido: " + e.getMessage());

        }
    }

    /**
     * Fills the discount value from the percentage, then runs descontoReal with go=false so the
     * typed percentage, not the rounded value, drives the limit check. Returns false only if
     * parsing throws.
     */
    private boolean infDesconto(boolean botaoReceber) {
        try {
            if (txPDesconto.getText() == null || txPDesconto.getText().isBlank()) {
                txPDesconto.setText("0,00%");
            }

            BigDecimal pDesconto = Valor.parsePorcentagem(txPDesconto.getText());

            if (pDesconto.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal valorDesconto = getBaseCalculo().multiply(pDesconto).setScale(2, RoundingMode.HALF_UP);
                txValorDesconto.setText(Valor.formataValor(valorDesconto));
                // Example: base 50.00 at 0.15 gives 7.50, then descontoReal checks 0.15 against
                // the limit.
                descontoReal(false, botaoReceber);
            }
            return true;

        } catch (Exception e) {
            System.err.println("Cliente digitou caracter inválido: " + e.getMessage());
            return false;
        }
    }

    /**
     * Uses the dialog's cart in prorated mode and PdvContext's current cart in item mode; with no
     * discount or no cart there is nothing to block.
     */
    private boolean trocoNoDesconto(BigDecimal desconto) {
        Carrinho carrinhoAtual = carrinho == null ? PdvContext.getCarrinho() : carrinho;
        return desconto != null && carrinhoAtual != null && carrinhoAtual.trocoNoDesconto(desconto);
    }

    /**
     * Returns zero when no cart is available.
     */
    private BigDecimal getValorTotalCarrinho() {
        Carrinho carrinhoAtual = carrinho == null ? PdvContext.getCarrinho() : carrinho;
        return carrinhoAtual == null ? BigDecimal.ZERO : carrinhoAtual.getValorTotal();
    }

    /**
     * Only a prorated discount may be set to zero, which lets the operator remove an existing
     * cart-wide discount.
     */
    private boolean permiteDescontoZero() {
        return tipo == TipoDesconto.RATEIO;
    }

    /**
     * Stores the proportion for the item-mode recompute in descontoReal before writing value,
     * percentage and net amount.
     */
    private void aplicarDesconto(BigDecimal desconto, BigDecimal descontoProp) {
        percentualDescontoInterno = valorOuZero(descontoProp);
        txValorDesconto.setText(Valor.formataValor(desconto));
        txPDesconto.setText(Valor.formataPorcentagem(descontoProp));
        txLiquido.setText(Valor.formataValor(getBaseCalculo().subtract(desconto)));
    }

    /**
     * Resets the discount to zero and the net amount to the base, including the stored proportion.
     */
    private void limparDesconto() {
        percentualDescontoInterno = BigDecimal.ZERO;
        txValorDesconto.setText("0,00");
        txPDesconto.setText("0,00%");
        txLiquido.setText(Valor.formataValor(getBaseCalculo()));
    }

    /**
     * Asks whether to go above the limit, collects a responsible employee through the permission
     * window, then checks the proportion against that employee's own maximum; any failure shows an
     * alert and refuses.
     */
    private boolean autorizarDescontoMaior(BigDecimal descontoProp) {
        try {
            BigDecimal limiteAtual = percentualMaximo(Permissao.getDescontoMax());
            boolean confirma = Alerta.confirmar(stage,
                    "Valor maximo permitido " + Valor.formataPorcentagem(limiteAtual)
                            + ",\nDeseja habilitar um desconto maior?");
            if (!confirma) {
                return false;
            }

            // A null result, whether from a closed window or from a controller with no responsible
            // id, counts as refusal.
            Integer idResponsavel = solicitarAutorizacaoSemPermissaoEspecifica();
            if (idResponsavel == null) {
                return false;
            }

            // Example: the employee's descontomax 30 becomes 0.3000, so a proportion of 0.25 is
            // authorized and 0.35 is not.
            BigDecimal descontoMaximo = buscarDescontoMaximoFuncionario(idResponsavel);
            return descontoDentroDoLimite(descontoProp, percentualMaximo(descontoMaximo));
        } catch (Exception e) {
            Alerta.mostrarAlerta(stage, e.getMessage());
            return false;
        }
    }

    /**
     * Connection, statement and result set are all closed by try-with-resources; SQL failures
     * propagate to autorizarDescontoMaior's catch.
     */
    private BigDecimal buscarDescontoMaximoFuncionario(Integer idResponsavel) throws Exception {
        try (
                ConexaoBD cx = new ConexaoBD();
                PreparedStatement ps = cx.conexao_2.prepareStatement(sqlBuscarDescontoMaximoFuncionario())) {
            ps.setInt(1, idResponsavel);
            try (ResultSet rs = ps.executeQuery()) {
                // With no matching row or a null column the maximum is zero, so any positive
                // discount fails the authorization.
                return rs.next() ? valorOuZero(rs.getBigDecimal("descontomax")) : BigDecimal.ZERO;
            }
        }
    }

    /**
     * Opens the permission screen with code 0 and returns the id of whoever authenticated in it.
     */
    private Integer solicitarAutorizacaoSemPermissaoEspecifica() throws Exception {
        JanelaAuxiliar janelaAuxiliar = new JanelaAuxiliar(stage);
        PermissaoController controller = janelaAuxiliar.showComPerfilTelaPrincipal(
                "Permissao",
                "/fxml/ui/permissao.fxml",
                c -> c.setCodigoPermissao(0));
        return controller == null ? null : controller.getIdResponsavel();
    }

    /**
     * Nulls count as zero. Example with base 100.00: 120.00 is invalid in both modes; 0.00 is
     * invalid in item mode but valid when permiteZero is true; negatives are always invalid.
     */
    static boolean descontoInvalido(BigDecimal desconto, BigDecimal baseCalculo, boolean permiteZero) {
        BigDecimal valor = valorOuZero(desconto);
        BigDecimal base = valorOuZero(baseCalculo);

        if (valor.compareTo(base) > 0) {
            return true;
        }

        return permiteZero
                ? valor.compareTo(BigDecimal.ZERO) < 0
                : valor.compareTo(BigDecimal.ZERO) <= 0;
    }

    /**
     * The limit is inclusive: 0.1 against 0.1000 passes, since compareTo ignores scale.
     */
    static boolean descontoDentroDoLimite(BigDecimal descontoProp, BigDecimal limite) {
        return valorOuZero(descontoProp).compareTo(valorOuZero(limite)) <= 0;
    }

    /**
     * Converts a whole percentage to a fraction with four decimals, e.g. 12.5 becomes 0.1250; null
     * becomes 0.0000.
     */
    static BigDecimal percentualMaximo(BigDecimal descontoMaximo) {
        return valorOuZero(descontoMaximo).divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP);
    }

    /**
     * Divides with seven significant digits (DECIMAL32); a zero base throws ArithmeticException,
     * which descontoReal turns into a cleared discount.
     */
    static BigDecimal percentualDescontoPorValor(BigDecimal desconto, BigDecimal baseCalculo, boolean rateado) {
        BigDecimal percentual = valorOuZero(desconto).divide(valorOuZero(baseCalculo), MathContext.DECIMAL32);
        // Prorated mode rounds to four decimals, e.g. 0.3333333 becomes 0.3333; item mode keeps
        // all seven digits.
        return rateado ? percentual.setScale(4, RoundingMode.HALF_UP) : percentual;
    }

    /**
     * Example: 49.90 × 0.1 = 4.990, stored as 4.99 with HALF_UP.
     */
    static BigDecimal valorDescontoPorPercentual(BigDecimal baseCalculo, BigDecimal percentual) {
        return valorOuZero(baseCalculo)
                .multiply(valorOuZero(percentual))
                .setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Decides the surcharge value after its percentage has been displayed.
     */
    static BigDecimal valorAcrescimoAposExibirPercentual(BigDecimal baseCalculo,
                                                         BigDecimal valorInformado,
                                                         BigDecimal percentualExibido,
                                                         boolean rateado) {
        // Prorated mode keeps the typed value; item mode rebuilds it from base × percentage to two
        // decimals.
        if (rateado) {
            return valorOuZero(valorInformado);
        }
        return valorOuZero(baseCalculo)
                .multiply(valorOuZero(percentualExibido))
                .setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Selects the maximum discount percentage of one employee; the single parameter is the
     * employee id.
     */
    static String sqlBuscarDescontoMaximoFuncionario() {
        return "SELECT descontomax FROM tbl_funcionario WHERE id_funcionario = ?";
    }

    /**
     * Lets the static helpers accept missing values by treating null as zero.
     */
    private static BigDecimal valorOuZero(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }
}
