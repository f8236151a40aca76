/*
 * JavaFX controller for a dialog that edits one product from an incoming entry. After the FXML is
 * loaded, the caller sets the stage and calls setProduto, which fills the fields and keeps the
 * callback. While the user edits, focus changes keep price and margin in step through FuncaoMargem
 * and check the barcode. The button checks the barcode and name, copies the fields back into the
 * same ProdutoAlt, saves non-manual entries through the service, closes the window and hands the
 * object to the callback.
 */
package obdevia.controller;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.metodos.Validacao;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.Valor;

import core.produto.FuncaoMargem;

import obdevia.model.ProdutoAlt;
import obdevia.service.AtlProdEntradaNotaService;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

public class AlteracaoProdutoEntradaController {

    @FXML private TextField txCodProduto;
    @FXML private Label jLabel6;
    @FXML private Label jLabel5;
    @FXML private TextField txCodBarras;
    @FXML private TextField txNome;
    @FXML private Label jLabel4;
    @FXML private Button jButton1;
    @FXML private TextField txPreco;
    @FXML private Label jLabel3;
    @FXML private TextField txMargem;
    @FXML private Label jLabel2;
    @FXML private Label jLabel1;
    @FXML private TextField txCustoUni;

    /**
     * Changed in place by atualizar, so the caller's own reference sees the edited values.
     */
    private ProdutoAlt produto;
    private Stage stage;
    /**
     * Receives the edited product after the window closes. It may be null, in which case nothing
     * is notified.
     */
    private Consumer<ProdutoAlt> concluindo;
    /**
     * Set when Enter in the price field moves focus to the button. The release of that same Enter
     * key on the button is then ignored instead of saving.
     */
    private boolean enterVindoDoPreco;

    private final AtlProdEntradaNotaService atlProdEntradaNotaService = new AtlProdEntradaNotaService();

    @FXML
    private void initialize() {
        // initialize runs after FXML injection and before setProduto, so the listeners are in
        // place before any field is filled.
        inicializarEventos();
        tema();
    }

    public void setStage(Stage stage) {
        this.stage = stage;
        if (this.stage != null) {
            this.stage.setResizable(false);
        }
    }

    public void setProduto(ProdutoAlt produto, Consumer<ProdutoAlt> concluindo) {
        this.produto = produto;
        this.concluindo = concluindo;
        inicializarCampos();
    }

    private void inicializarCampos() {
        // With no product the fields stay as they are.
        if (produto == null) return;

        txNome.setText(nullSafe(produto.getProduto()));
        txCodBarras.setText(nullSafe(produto.getCodigoBarras()));
        txCodProduto.setText(nullSafe(produto.getCodigoProduto()));

        txCustoUni.setText(Valor.formataValor(produto.getCusto()));
        txMargem.setText(Valor.formataPorcentagem(produto.getMargemAntiga()));
        txPreco.setText(Valor.formataValor(produto.getPrecoAntigo()));

        // Deferred so the focus request runs after the current event.
        Platform.runLater(txNome::requestFocus);
    }

    private void inicializarEventos() {
        // Listening on focus means the checks run whether focus leaves by mouse, by Tab or by the
        // Enter handlers below.
        txCodBarras.focusedProperty().addListener((obs, antes, focado) -> {
            if (!focado) txCodBarrasFocusLost();
        });

        txMargem.focusedProperty().addListener((obs, antes, focado) -> {
            if (focado) txMargemFocusGained();
            else txMargemFocusLost();
        });

        txPreco.focusedProperty().addListener((obs, antes, focado) -> {
            if (focado) txPrecoFocusGained();
            else txPrecoFocusLost();
        });
    }

    private void fechar() {
        if (stage != null) stage.close();
    }

    private void tema() {
    }

    private void atualizar() {
        try {
            if (produto != null && codBarraValido() && validarNomeProduto()) {
                // The margin is recomputed from the typed price and the stored cost, so the text
                // in txMargem is not read here.
                BigDecimal novoPreco = new BigDecimal(FabioUtil.tirarCifrao(txPreco.getText()));
                BigDecimal margem = FuncaoMargem.margemProdutoAtravesPrecoCusto(novoPreco, produto.getCusto());

                produto.setMargemNova(margem);
                produto.setPrecoNovo(novoPreco);
                produto.setProduto(txNome.getText().toUpperCase());
                produto.setCodigoProduto(txCodProduto.getText().toUpperCase());
                produto.setCodigoBarras(txCodBarras.getText());

                // Only entries that are not manual are written through the service. Manual ones
                // leave only through the callback.
                if (!produto.isEntradaManual()) {
                    atlProdEntradaNotaService.atualizarCadastroProduto(produto);
                }

                // The window closes before the callback runs.
                fechar();
                concluindo(produto);
            }
        } catch (Exception e) {
            // Any failure, such as price text BigDecimal cannot parse or a service error, is shown
            // in an alert and the dialog stays open.
            Alerta.mostrarAlerta(owner(), e.getMessage());
        }
    }

    /**
     * Public, and shares its name with the field. The null check lets the dialog run without a
     * callback.
     */
    public void concluindo(ProdutoAlt produto) {
        if (concluindo != null) concluindo.accept(produto);
    }

    private boolean codBarraValido() {
        String codigoBarras = txCodBarras.getText().trim();

        // Only a 13-character code is checked and looked up. Any other length, including empty, is
        // replaced by a code generated from the product id.
        if (codigoBarras.length() == 13) {
            if (!ean13InformadoValido(codigoBarras)) {
                Alerta.mostrarAlerta(owner(), "EAN13 inválido");
                // Manual entries must fix an invalid EAN13 before saving. Other entries have the
                // field cleared and the save goes on.
                if (produto.isEntradaManual()) {
                    txCodBarras.requestFocus();
                    return false;
                } else {
                    txCodBarras.setText("");
                }
            }

            // Any exception from this lookup cancels the save and shows its message.
            try {
                atlProdEntradaNotaService.verificaSeExisteCodigoBarraBD(produto.getIdProduto(), txCodBarras.getText());
            } catch (Exception e) {
                txCodBarras.requestFocus();
                Alerta.mostrarAlerta(owner(), e.getMessage());
                return false;
            }
        } else {
            // Sem EAN13 informado: gera um a partir do id do produto
            String codBarra = new DecimalFormat("000000000000").format(produto.getIdProduto());
            // The check digit is appended to the 12 padded digits. Example: id 42 pads to
            // 000000000042, the sum is 4 × 1 + 2 × 3 = 10, so the digit is (10 − 0) % 10 = 0 and
            // the code is 0000000000420.
            codBarra = codBarra + Validacao.digitoEAN13(codBarra);
            txCodBarras.setText(codBarra);
        }

        return true;
    }

    /**
     * The length is checked before the check digit is validated.
     */
    static boolean ean13InformadoValido(String codigoBarras) {
        return codigoBarras != null && codigoBarras.length() == 13 && Validacao.isValidoEAN13(codigoBarras);
    }

    private boolean validarNomeProduto() {
        // Only an empty name is refused, so a name made of spaces passes.
        if (txNome.getText().length() == 0) {
            Alerta.mostrarAlerta(owner(), "Erro", "O campo PRODUTO é obrigatório.");
            txNome.requestFocus();
            return false;
        }
        return true;
    }

    private void margemFocusLost() {
        try {
            BigDecimal custo = parseDecimal(txCustoUni.getText());
            // Percent text becomes a fraction: "25,5%" becomes "25.5", then 0.255, kept to seven
            // significant digits.
            BigDecimal margem = new BigDecimal(txMargem.getText().replace("%", "").replace(",", "."))
                    .divide(new BigDecimal("100"), MathContext.DECIMAL32);

            BigDecimal preco = FuncaoMargem.precoProdutoAtravesMargem(margem, custo);
            txPreco.setText(Valor.formataValor(preco));
            txMargem.setText(Valor.formataPorcentagem(margem));
        } catch (Exception e) {
            // A bad cost or margin text is only printed to stderr, and both fields keep the text
            // the user typed.
            System.err.println(e);
        }
    }

    private void codBarrasFocusLost() {
        if (txCodBarras.getText().trim().length() != 0) {
            if (txCodBarras.getText().trim().length() == 13) {
                boolean valido = Validacao.isValidoEAN13(txCodBarras.getText().trim());
                if (!valido) {
                    Alerta.mostrarAlerta(owner(), "EAN13 inválido");
                    // With no product, an invalid code is treated as for a non-manual entry and
                    // cleared.
                    if (produto == null || !produto.isEntradaManual()) {
                        txCodBarras.setText("");
                    }
                }
            } else {
                // Codes of any other length are always cleared here, even for manual entries.
                Alerta.mostrarAlerta(owner(),
                        "Campo reservado para EAN13, para código diferente de 13 dígitos, \npreencha no campo \"Código do produto\"");
                txCodBarras.setText("");
            }
        }
    }

    private void precoFocusLost() {
        // This parse is outside the fallback below, so bad cost text throws out of this method.
        BigDecimal custoMedio = parseDecimal(txCustoUni.getText());
        BigDecimal preco;

        try {
            preco = parseDecimal(txPreco.getText());
            // Prices below 0.01, and unparsable prices, are raised to 0.01.
            if (preco.compareTo(new BigDecimal("0.01")) == -1) {
                preco = new BigDecimal("0.01");
            }
        } catch (Exception e) {
            preco = new BigDecimal("0.01");
        }

        // The corrected price is written back before the margin is computed from it, so both
        // fields agree. Example: "-5" is shown as the formatted 0.01, and the margin is then
        // derived from that 0.01.
        txPreco.setText(Valor.formataValor(preco));

        BigDecimal margem = FuncaoMargem.margemProdutoAtravesPrecoCusto(preco, custoMedio);
        txMargem.setText(Valor.formataPorcentagem(margem));
    }

    @FXML
    private void txMargemFocusGained() {
        // The symbols are removed so the raw number can be edited. The selection is deferred until
        // after the focus change.
        txMargem.setText(txMargem.getText().replace("%", ""));
        Platform.runLater(txMargem::selectAll);
    }

    @FXML
    private void txPrecoFocusGained() {
        // The price is shown with a decimal comma while it is being edited.
        txPreco.setText(FabioUtil.tirarCifrao(txPreco.getText()).replace(".", ","));
        Platform.runLater(txPreco::selectAll);
    }

    @FXML
    private void txMargemFocusLost() {
        margemFocusLost();
    }

    @FXML
    private void txPrecoFocusLost() {
        precoFocusLost();
    }

    @FXML
    private void txMargemKeyPressed(KeyEvent evt) {
        // Moving focus fires the focus-lost recalculation of price and margin.
        if (evt.getCode() == KeyCode.ENTER) {
            txPreco.requestFocus();
            evt.consume();
        }
    }

    @FXML
    private void txPrecoKeyPressed(KeyEvent evt) {
        if (evt.getCode() == KeyCode.ENTER) {
            enterVindoDoPreco = true;
            jButton1.requestFocus();
            evt.consume();
        }
    }

    @FXML
    private void jButton1ActionPerformed() {
        atualizar();
    }

    @FXML
    private void jButton1KeyReleased(KeyEvent evt) {
        // Enter on the button is handled on key release. After Enter in the price field only moves
        // focus here, a second Enter is needed to save.
        if (evt.getCode() == KeyCode.ENTER) {
            if (enterVindoDoPreco) {
                enterVindoDoPreco = false;
                evt.consume();
                return;
            }
            atualizar();
            evt.consume();
        }
    }

    @FXML
    private void txCodBarrasFocusLost() {
        codBarrasFocusLost();
    }

    private BigDecimal parseDecimal(String texto) {
        // Blank or null text counts as zero.
        if (texto == null || texto.isBlank()) return BigDecimal.ZERO;
        String normalizado = FabioUtil.tirarCifrao(texto).trim();
        if (normalizado.isBlank()) return BigDecimal.ZERO;
        // Whatever remains after tirarCifrao must be a valid BigDecimal literal. Anything else
        // throws NumberFormatException, which each caller either catches or lets escape.
        return new BigDecimal(normalizado);
    }

    /**
     * Falls back to the button's window. It returns null if the button is not in a scene yet.
     */
    private Window owner() {
        // The stage given by the caller takes precedence as the owner of alerts.
        if (stage != null) return stage;
        return jButton1 != null && jButton1.getScene() != null ? jButton1.getScene().getWindow() : null;
    }

    private String nullSafe(String texto) {
        return texto == null ? "" : texto;
    }
}
