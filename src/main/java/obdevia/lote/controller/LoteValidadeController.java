/*
 * Backs the lot dialog. A setter picks the mode and fills the fields: setItemObdeVia for items,
 * and setNovoLote, setAlterarLote and their reconciliation and stock variants for quantities,
 * which also fix modoAjuste, the default reason and whether saving turns lot control on. salvar
 * validates, writes through ControleLoteProdutoService and the item, or through
 * LoteQuantidadeEntradaService, then closes the stage and hands the result to the matching
 * callback. Closing by window button or Escape only closes and calls no callback. Quantity fields
 * are parsed with ',' as the decimal separator, floored at zero, and kept so the current quantity
 * never exceeds the total.
 */
package obdevia.lote.controller;

import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;

import obdevia.model.ItemObdeVia;
import obdevia.model.LoteQuantidadeEntrada;
import obdevia.service.ControleLoteProdutoService;
import obdevia.service.LoteQuantidadeEntradaService;
import obdevia.service.ModoAjusteLote;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Controller for the lot dialog, which runs in one of two modes. With modoQuantidadeLote false it
 * edits the lot, dates and lot-control flag of an ItemObdeVia. With it true it creates or
 * edits a LoteQuantidadeEntrada with initial and current quantities and a reason.
 */
public class LoteValidadeController {

    @FXML private Parent raizLote;
    @FXML private VBox boxQuantidadeDisponivel;
    @FXML private VBox boxMotivo;
    @FXML private Label jLabel1;
    @FXML private TextField txLote;
    @FXML private Label jLabel3;
    @FXML private DatePicker txFabricacao;
    @FXML private Button jButton1;
    @FXML private TextField txQuantidadeTotal;
    @FXML private Label jLabel2;
    @FXML private TextField txQuantidade;
    @FXML private Label jLabel4;
    @FXML private Label jLabel5;
    @FXML private DatePicker txValidade;
    @FXML private CheckBox checkLote;
    @FXML private Label lblMotivo;
    @FXML private TextArea txMotivo;

    private final DecimalFormat formatoQuantidade = new DecimalFormat("0.###");

    /**
     * Not final so the package-private setters can replace them. All saves go through these
     * instances.
     */
    private ControleLoteProdutoService controleLoteProdutoService = new ControleLoteProdutoService();
    private LoteQuantidadeEntradaService loteQuantidadeEntradaService = new LoteQuantidadeEntradaService();

    /**
     * The caller's own object, not a copy. salvarItemEntrada writes into it directly, and the
     * callback then receives the same instance.
     */
    private ItemObdeVia it;
    /**
     * Working copy or new lot in quantity mode. After a save it holds the saved instance.
     */
    private LoteQuantidadeEntrada loteQuantidade;
    private Stage stage;
    /**
     * Called only after a successful save. Cancelling never calls them.
     */
    private Consumer<ItemObdeVia> concluido;
    private Consumer<LoteQuantidadeEntrada> loteQuantidadeConcluido;
    /**
     * Product id used when saving in quantity mode. It comes from setNovoLote's argument or from
     * the copied lot.
     */
    private int idProdutoQuantidade;
    /**
     * Chooses the save path in salvar. Both prepararModoItemEntrada and the quantity setters
     * change it.
     */
    private boolean modoQuantidadeLote;
    /**
     * True only while fechar() closes the stage, so the close-request and ESC handlers let the
     * event through instead of sending it back to cancelar().
     */
    private boolean fechandoPorSistema;
    /**
     * Set only by setNovoLoteAtivandoControle; setNovoLote and setAlterarLote reset it. It matters
     * only when the lot has no id above zero.
     */
    private boolean ativarControleLoteAoSalvar;
    /**
     * Kept across setter calls unless a reconciliation or stock variant sets it, so a reused
     * controller keeps the last mode.
     */
    private ModoAjusteLote modoAjuste = ModoAjusteLote.AJUSTAR_ESTOQUE;

    @FXML
    private void initialize() {
        inicializarEventos();
        // Sets the item-entry layout as the default before any setter picks a mode.
        prepararModoItemEntrada();
        ajustarBotaoSalvar();
        // Registers ajustarBotaoSalvar with AlraResponsivo for raizLote, so the fixed button size
        // is set again after its later adjustments.
        AlraResponsivo.registrarAjustePosterior(raizLote, this::ajustarBotaoSalvar);
        // Deferred because the field is not yet in a shown window while FXML is being initialized,
        // so requesting focus now would have no effect.
        Platform.runLater(() -> {
            if (txLote != null)
                txLote.requestFocus();
        });
    }

    private void ajustarBotaoSalvar() {
        // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the button stays at its preferred size
        // whatever the layout offers.
        jButton1.setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        jButton1.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
    }

    /**
     * The key filter sits on the stage, so Escape is caught before any focused control sees it.
     * Like the close button, it goes to cancelar unless fechar is closing.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
        if (stage != null) {
            stage.setOnCloseRequest(event -> {
                if (!fechandoPorSistema) {
                    event.consume();
                    cancelar();
                }
            });
            stage.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                if (event.getCode() == KeyCode.ESCAPE && !fechandoPorSistema) {
                    event.consume();
                    cancelar();
                }
            });
        }
    }

    /**
     * Switches to item mode. The quantity field stays disabled there, so the item quantity is
     * shown but never edited.
     */
    public void setItemObdeVia(ItemObdeVia it, Consumer<ItemObdeVia> concluido) {
        this.modoQuantidadeLote = false;
        this.it = it;
        this.concluido = concluido;
        prepararModoItemEntrada();
        alter();
    }

    /**
     * Copies the item into the fields and does nothing when no item is set. It is public, so it
     * can refill the fields from the item again.
     */
    public void alter() {
        if (it == null)
            return;
        boolean isLote = it.isLoteValidade();
        String lote = it.getLote();
        Date fabricacao = it.getFabricacao();
        Date vencimento = it.getValidade();
        BigDecimal quantidade = it.getQuantidadeInformado();
        checkLote.setSelected(isLote);
        // Shows getQuantidadeInformado, which item mode never writes back.
        txQuantidadeTotal.setText(formatarQuantidade(quantidade));
        txLote.setText(lote == null ? "" : lote);
        // A missing date is shown as today, so saving with lot control on stores today unless the
        // user changes it.
        txFabricacao.setValue(fabricacao != null ? toLocalDate(fabricacao) : LocalDate.now());
        txValidade.setValue(vencimento != null ? toLocalDate(vencimento) : LocalDate.now());
    }

    /**
     * Writes to the injected fields, so it must run after the FXML is loaded. The checkbox keeps
     * its previous state but is hidden.
     */
    public void setNovoLote(int idProduto, Consumer<LoteQuantidadeEntrada> concluido) {
        this.modoQuantidadeLote = true;
        this.ativarControleLoteAoSalvar = false;
        this.idProdutoQuantidade = idProduto;
        this.loteQuantidadeConcluido = concluido;
        // Only the product id is set on the new lot. Its id stays as the model leaves it, which
        // salvarQuantidadeLote uses to pick insert or update.
        this.loteQuantidade = new LoteQuantidadeEntrada();
        this.loteQuantidade.setIdProduto(idProduto);
        // setNovoLote leaves modoAjuste as it is. Callers that need a specific mode set it before
        // or after this call.
        prepararModoQuantidadeLote();
        txLote.setText("");
        txQuantidadeTotal.setText(formatarQuantidade(BigDecimal.ZERO));
        if (txQuantidade != null)
            txQuantidade.setText(formatarQuantidade(BigDecimal.ZERO));
        txFabricacao.setValue(LocalDate.now());
        txValidade.setValue(LocalDate.now());
        limparMotivoManual();
    }

    public void setAlterarLote(LoteQuantidadeEntrada lote, Consumer<LoteQuantidadeEntrada> concluido) {
        this.modoQuantidadeLote = true;
        this.ativarControleLoteAoSalvar = false;
        this.loteQuantidadeConcluido = concluido;
        // Works on a copy, so the caller's lot is not touched unless the save succeeds and the
        // copy is handed back through the callback.
        this.loteQuantidade = copiarLote(lote);
        // The product id comes from the lot itself, so an edit always saves against the lot's own
        // product.
        this.idProdutoQuantidade = loteQuantidade.getIdProduto();
        prepararModoQuantidadeLote();
        txLote.setText(loteQuantidade.getLote() == null ? "" : loteQuantidade.getLote());
        txQuantidadeTotal.setText(formatarQuantidade(loteQuantidade.getQuantidadeInicial()));
        if (txQuantidade != null)
            txQuantidade.setText(formatarQuantidade(loteQuantidade.getQuantidadeAtual()));
        txFabricacao
                .setValue(loteQuantidade.getFabricacao() != null ? loteQuantidade.getFabricacao() : LocalDate.now());
        txValidade.setValue(loteQuantidade.getValidade() != null ? loteQuantidade.getValidade() : LocalDate.now());
        limparMotivoManual();
    }

    public void setNovoLoteParaReconciliacao(int idProduto, Consumer<LoteQuantidadeEntrada> concluido) {
        // The mode is set first, and the default reason is filled after
        // setAlterarLote/setNovoLote, because both clear txMotivo.
        this.modoAjuste = ModoAjusteLote.RECONCILIAR_SALDO_EXISTENTE;
        setNovoLote(idProduto, concluido);
        prepararMotivo("RECONCILIACAO ENTRE ESTOQUE E LOTES");
    }

    public void setAlterarLoteParaReconciliacao(LoteQuantidadeEntrada lote,
                                                Consumer<LoteQuantidadeEntrada> concluido) {
        this.modoAjuste = ModoAjusteLote.RECONCILIAR_SALDO_EXISTENTE;
        setAlterarLote(lote, concluido);
        prepararMotivo("RECONCILIACAO ENTRE ESTOQUE E LOTES");
    }

    /**
     * Keeps the current lot text, dates and callback. It only switches to quantity mode with both
     * quantities locked to the given value and the reconciliation reason.
     */
    public void novo(BigDecimal quantidade) {
        prepararEstoqueInicial(quantidade,
                               ModoAjusteLote.RECONCILIAR_SALDO_EXISTENTE,
                               "RECONCILIACAO DO ESTOQUE INICIAL COM O LOTE");
    }

    public void setNovoLoteAtivandoControle(int idProduto, BigDecimal quantidade,
                                            Consumer<LoteQuantidadeEntrada> concluido) {
        setNovoLote(idProduto, concluido);
        // Set after setNovoLote, which resets this flag to false.
        ativarControleLoteAoSalvar = true;
        prepararEstoqueInicial(quantidade,
                               ModoAjusteLote.AJUSTAR_ESTOQUE,
                               "ATIVACAO DO CONTROLE DE LOTE COM O ESTOQUE ATUAL");
    }

    /**
     * Same as novo, but with AJUSTAR_ESTOQUE and its own reason.
     */
    public void novoAjustandoEstoqueInicial(BigDecimal quantidade) {
        prepararEstoqueInicial(quantidade,
                               ModoAjusteLote.AJUSTAR_ESTOQUE,
                               "AJUSTE DO ESTOQUE INICIAL COM O LOTE");
    }

    /**
     * Fills the quantities from an existing stock balance and locks both fields. The reason text
     * is overwritten here, unlike prepararMotivo. The lot text and dates are left as they were.
     */
    private void prepararEstoqueInicial(BigDecimal quantidade, ModoAjusteLote modo, String motivo) {
        modoAjuste = modo;
        if (txMotivo != null)
            txMotivo.setText(motivo);
        modoQuantidadeLote = true;
        prepararModoQuantidadeLote();
        BigDecimal valor = nullSafe(quantidade);
        // Disabling has to come after prepararModoQuantidadeLote, which re-enables both fields.
        txQuantidadeTotal.setDisable(true);
        if (txQuantidade != null)
            txQuantidade.setDisable(true);
        // Both fields get the same value, so initial and current are equal, e.g. 7.5 and 7.5, and
        // neither can be edited.
        txQuantidadeTotal.setText(formatarQuantidade(valor));
        if (txQuantidade != null)
            txQuantidade.setText(formatarQuantidade(valor));
    }

    /**
     * Overload of alter for lots. It does exactly what setAlterarLote does.
     */
    public void alter(LoteQuantidadeEntrada lote, Consumer<LoteQuantidadeEntrada> concluido) {
        setAlterarLote(lote, concluido);
    }

    /**
     * Key handlers are event filters, so Enter is handled and consumed before the control's own
     * key handling.
     */
    private void inicializarEventos() {
        jButton1.setOnAction(event -> jButton1ActionPerformed());
        jButton1.addEventFilter(KeyEvent.KEY_PRESSED, this::jButton1KeyPressed);
        txLote.addEventFilter(KeyEvent.KEY_PRESSED, this::txLoteKeyPressed);
        txQuantidadeTotal.addEventFilter(KeyEvent.KEY_PRESSED, this::txQuantidadeTotalKeyPressed);
        if (txQuantidade != null)
            txQuantidade.addEventFilter(KeyEvent.KEY_PRESSED, this::txQuantidadeKeyPressed);
        checkLote.setOnAction(event -> checkLoteActionPerformed());
        // Gaining focus selects the text. For the quantity fields, losing focus normalizes and
        // clamps what was typed.
        txLote.focusedProperty().addListener((obs, antes, focado) -> {
            if (focado)
                txLoteFocusGained();
        });
        txQuantidadeTotal.focusedProperty().addListener((obs, antes, focado) -> {
            if (focado)
                txQuantidadeTotalFocusGained();
            else
                txQuantidadeTotalFocusLost();
        });
        if (txQuantidade != null)
            txQuantidade.focusedProperty().addListener((obs, antes, focado) -> {
                if (focado)
                    txQuantidadeFocusGained();
                else
                    txQuantidadeFocusLost();
            });
    }

    /**
     * Called after fechar, so the callback runs with the dialog already closed.
     */
    public void concluido(ItemObdeVia itemObdeVia) {
        if (concluido != null)
            concluido.accept(itemObdeVia);
    }

    public void concluido(LoteQuantidadeEntrada lote) {
        if (loteQuantidadeConcluido != null)
            loteQuantidadeConcluido.accept(lote);
    }

    private void fechar() {
        if (stage != null) {
            // Reset in finally so a failure in close() cannot leave the handlers bypassed for
            // good.
            fechandoPorSistema = true;
            try {
                stage.close();
            } finally {
                fechandoPorSistema = false;
            }
        }
        Window owner = owner();
        if (owner instanceof Stage ownerStage)
            ownerStage.requestFocus();
    }

    /**
     * Closes without saving and calls no callback, so the caller keeps its previous data.
     */
    private void cancelar() {
        fechar();
    }

    /**
     * In both paths a failure shows an alert and leaves the dialog open with the typed values.
     */
    private void salvar() {
        if (modoQuantidadeLote)
            salvarQuantidadeLote();
        else
            salvarItemEntrada();
    }

    private void salvarItemEntrada() {
        try {
            // Validation reads the current field values, not the item's stored ones.
            boolean isLotevalidade = checkLote.isSelected();
            String lote = textoLoteMaiusculo();
            // The lot text is required only for manual entries. Other entries may turn lot control
            // on with a blank lot.
            if (it.isEntradaManual() && isLotevalidade && lote.isBlank())
                throw new Exception("Informe o lote!");
            if (isLotevalidade) {
                if (txFabricacao.getValue() == null || txValidade.getValue() == null) {
                    throw new Exception("Informe as datas de fabricacao e validade.");
                }
                // Equal fabrication and expiry dates are accepted.
                if (txFabricacao.getValue().isAfter(txValidade.getValue())) {
                    throw new Exception("A fabricacao nao pode ser posterior a validade.");
                }
                // Expiry is checked against today's date in America/Sao_Paulo, not the system zone
                // used by toDate. Expiring today is allowed.
                if (txValidade.getValue().isBefore(LocalDate.now(ZoneId.of("America/Sao_Paulo")))) {
                    throw new Exception("Nao e permitido informar lote vencido.");
                }
            }
            // Must be computed before setLoteValidade overwrites the item's flag.
            boolean controleLoteAlterado = it.isLoteValidade() != isLotevalidade;
            if (!it.isEntradaManual()) {
                // Runs before any item field is changed. If it throws, the alert is shown, the
                // item stays untouched and the dialog stays open.
                controleLoteProdutoService.habilitarProdutoLote(it.getIdProduto(), isLotevalidade, lote);
            }
            // Turning lot control off clears the lot and both dates on the item.
            lote = isLotevalidade ? textoLoteMaiusculo() : "";
            // Dates are read only when lot control is on, where they were checked as non-null
            // above.
            Date fabricacao = isLotevalidade ? toDate(txFabricacao.getValue()) : null;
            Date validacao = isLotevalidade ? toDate(txValidade.getValue()) : null;
            it.setLoteValidade(isLotevalidade);
            it.setFabricacao(fabricacao);
            it.setValidade(validacao);
            it.setLote(lote);
            if (it.isEntradaManual()) {
                // Once pending, the flag stays pending. Switching the control back in a later edit
                // does not clear it.
                it.setAtualizacaoControleLotePendente(
                        it.isAtualizacaoControleLotePendente() || controleLoteAlterado);
            }
            fechar();
            concluido(it);
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), e.getMessage());
        }
    }

    /**
     * Quantities are normalized, but this method does not check the lot text or dates before
     * passing them on.
     */
    private void salvarQuantidadeLote() {
        try {
            // Commits the typed text before reading it. Total goes first, because the
            // current-quantity step clamps against the normalized total.
            txQuantidadeTotalFocusLost();
            txQuantidadeFocusLost();
            LoteQuantidadeEntrada lote = loteQuantidade != null ? loteQuantidade : new LoteQuantidadeEntrada();
            // The product id always comes from the mode setter and overrides any id on the lot.
            lote.setIdProduto(idProdutoQuantidade);
            lote.setLote(textoLoteMaiusculo());
            lote.setQuantidadeInicial(quantidadeTotal());
            lote.setQuantidadeAtual(quantidadeAtual());
            lote.setFabricacao(txFabricacao.getValue());
            lote.setValidade(txValidade.getValue());
            // An idLote above zero means an existing lot to update. Otherwise it is inserted,
            // activating lot control only when opened through setNovoLoteAtivandoControle.
            if (lote.getIdLote() > 0)
                loteQuantidadeEntradaService.atualizar(lote, modoAjuste, textoMotivo());
            else if (ativarControleLoteAoSalvar)
                loteQuantidadeEntradaService.salvarNovoAtivandoControle(
                        idProdutoQuantidade, lote, modoAjuste, textoMotivo());
            else
                loteQuantidadeEntradaService.salvarNovo(
                        idProdutoQuantidade, lote, modoAjuste, textoMotivo());
            // Keeps the saved instance, so a later save from this controller reuses its id and
            // updates instead of inserting again.
            loteQuantidade = lote;
            fechar();
            concluido(lote);
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), e.getMessage());
        }
    }

    @FXML
    private void txLoteFocusGained() {
        // Deferred so the caret placement from the click that gave focus does not undo the
        // selection.
        Platform.runLater(txLote::selectAll);
    }

    @FXML
    private void txLoteKeyPressed(KeyEvent evt) {
        if (evt.getCode() == KeyCode.ENTER) {
            txFabricacao.requestFocus();
            evt.consume();
        }
    }

    @FXML
    private void jButton1ActionPerformed() {
        salvar();
    }

    @FXML
    private void jButton1KeyPressed(KeyEvent evt) {
        // Enter on the button saves. By default a JavaFX button fires only on Space unless it is
        // the default button.
        if (evt.getCode() == KeyCode.ENTER) {
            salvar();
            evt.consume();
        }
    }

    /**
     * Setting the text to itself keeps the shown value. The deferred selectAll then lets typing
     * replace the whole number.
     */
    @FXML
    private void txQuantidadeTotalFocusGained() {
        txQuantidadeTotal.setText(txQuantidadeTotal.getText());
        Platform.runLater(txQuantidadeTotal::selectAll);
    }

    /**
     * Reformats the typed total, e.g. '1.234,5' is read as 1234.5 before formatting, then lowers
     * the current quantity if it now exceeds the total.
     */
    @FXML
    private void txQuantidadeTotalFocusLost() {
        BigDecimal total = normalizarQuantidade(txQuantidadeTotal);
        txQuantidadeTotal.setText(formatarQuantidade(total));
        ajustarQuantidadeAtualAoTotal();
    }

    @FXML
    private void txQuantidadeTotalKeyPressed(KeyEvent evt) {
        if (evt.getCode() == KeyCode.ENTER) {
            // Enter skips the current-quantity field when it is hidden in item mode.
            if (txQuantidade != null && txQuantidade.isVisible())
                txQuantidade.requestFocus();
            else
                txFabricacao.requestFocus();
            evt.consume();
        }
    }

    /**
     * Same focus behaviour as the total field, skipped when the layout has no current-quantity
     * field.
     */
    @FXML
    private void txQuantidadeFocusGained() {
        if (txQuantidade != null) {
            txQuantidade.setText(txQuantidade.getText());
            Platform.runLater(txQuantidade::selectAll);
        }
    }

    @FXML
    private void txQuantidadeFocusLost() {
        if (txQuantidade == null)
            return;
        BigDecimal atual = normalizarQuantidade(txQuantidade);
        BigDecimal total = quantidadeTotal();
        // The current quantity can never exceed the total. For example, total 10 and typed 12
        // gives 10.
        if (atual.compareTo(total) > 0)
            atual = total;
        txQuantidade.setText(formatarQuantidade(atual));
    }

    @FXML
    private void txQuantidadeKeyPressed(KeyEvent evt) {
        if (evt.getCode() == KeyCode.ENTER) {
            txFabricacao.requestFocus();
            evt.consume();
        }
    }

    @FXML
    private void checkLoteActionPerformed() {
    }

    void setControleLoteProdutoService(ControleLoteProdutoService controleLoteProdutoService) {
        this.controleLoteProdutoService = controleLoteProdutoService;
    }

    void setLoteQuantidadeEntradaService(LoteQuantidadeEntradaService loteQuantidadeEntradaService) {
        this.loteQuantidadeEntradaService = loteQuantidadeEntradaService;
    }

    /**
     * Also sets modoQuantidadeLote to false, so calling it switches salvar to the item path. The
     * total stays visible in the layout but disabled.
     */
    private void prepararModoItemEntrada() {
        modoQuantidadeLote = false;
        setVisibleManaged(boxQuantidadeDisponivel, false);
        setVisibleManaged(boxMotivo, false);
        txQuantidadeTotal.setDisable(true);
        setVisibleManaged(jLabel2, false);
        setVisibleManaged(txQuantidade, false);
        setVisibleManaged(checkLote, true);
        setVisibleManaged(lblMotivo, false);
        setVisibleManaged(txMotivo, false);
    }

    /**
     * Does not set modoQuantidadeLote; callers set it themselves. It re-enables both quantity
     * fields, so it undoes a lock from prepararEstoqueInicial.
     */
    private void prepararModoQuantidadeLote() {
        setVisibleManaged(boxQuantidadeDisponivel, true);
        setVisibleManaged(boxMotivo, true);
        setVisibleManaged(jLabel2, true);
        setVisibleManaged(txQuantidade, true);
        setVisibleManaged(checkLote, false);
        setVisibleManaged(lblMotivo, true);
        setVisibleManaged(txMotivo, true);
        txQuantidadeTotal.setDisable(false);
        if (txQuantidade != null)
            txQuantidade.setDisable(false);
    }

    /**
     * Called after setNovoLote or setAlterarLote have cleared the field, so in those flows the
     * default always applies.
     */
    private void prepararMotivo(String padrao) {
        // Fills the default only when blank, so a reason already typed is kept.
        if (txMotivo != null && (txMotivo.getText() == null || txMotivo.getText().isBlank()))
            txMotivo.setText(padrao);
    }

    private void limparMotivoManual() {
        if (txMotivo != null)
            txMotivo.clear();
    }

    private String textoMotivo() {
        // Returns "" when the reason field is absent from the layout.
        return txMotivo == null ? "" : txMotivo.getText();
    }

    private void setVisibleManaged(Node node, boolean visible) {
        if (node != null) {
            node.setVisible(visible);
            // Unmanaged nodes take no space in the layout, so hidden boxes leave no gap.
            node.setManaged(visible);
        }
    }

    private String textoLoteMaiusculo() {
        // Lots are stored trimmed and upper-cased, so " ab1 " and "AB1" are the same lot.
        return txLote.getText() == null ? "" : txLote.getText().trim().toUpperCase();
    }

    private String formatarQuantidade(BigDecimal quantidade) {
        // Pattern "0.###" has no grouping and shows at most three decimals, so 2.50000 is shown as
        // 2.5.
        return formatoQuantidade.format(nullSafe(quantidade));
    }

    /**
     * Parsed from the text on every call, so it reflects what is typed even before focus leaves
     * the field.
     */
    private BigDecimal quantidadeTotal() {
        return normalizarQuantidade(txQuantidadeTotal);
    }

    private BigDecimal quantidadeAtual() {
        // Without a current-quantity field, the current quantity equals the total.
        return txQuantidade == null ? quantidadeTotal() : normalizarQuantidade(txQuantidade);
    }

    /**
     * Examples: '1.234,5' gives 1234.5, '-3' gives 0, and 'abc' or empty text gives 0. A null
     * field returns zero at once.
     */
    private BigDecimal normalizarQuantidade(TextField campo) {
        BigDecimal valor = BigDecimal.ZERO;
        if (campo == null)
            return valor;
        try {
            // "." is treated as thousands separator and "," as decimal separator
            valor = new BigDecimal(campo.getText().replace(".", "").replace(",", "."));
            // Negative values become zero.
            if (valor.compareTo(BigDecimal.ZERO) < 0)
                valor = BigDecimal.ZERO;
        } catch (Exception e) {
            valor = BigDecimal.ZERO;
        }
        return valor;
    }

    private void ajustarQuantidadeAtualAoTotal() {
        if (txQuantidade == null)
            return;
        // Called after the total changes, so lowering the total from 10 to 6 also lowers a current
        // quantity of 8 to 6.
        BigDecimal atual = quantidadeAtual();
        BigDecimal total = quantidadeTotal();
        if (atual.compareTo(total) > 0) {
            txQuantidade.setText(formatarQuantidade(total));
        }
    }

    private BigDecimal nullSafe(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    /**
     * Same field-by-field copy as in the adjustment window, so the id survives and saving a copied
     * lot updates it.
     */
    private LoteQuantidadeEntrada copiarLote(LoteQuantidadeEntrada origem) {
        LoteQuantidadeEntrada lote = new LoteQuantidadeEntrada();
        // A null source gives an empty lot with no id, which is then saved as a new lot.
        if (origem == null)
            return lote;
        lote.setIdLote(origem.getIdLote());
        lote.setIdProduto(origem.getIdProduto());
        lote.setLote(origem.getLote());
        lote.setQuantidadeInicial(origem.getQuantidadeInicial());
        lote.setQuantidadeAtual(origem.getQuantidadeAtual());
        lote.setFabricacao(origem.getFabricacao());
        lote.setValidade(origem.getValidade());
        lote.setFornecedor(origem.getFornecedor());
        lote.setNotaFiscal(origem.getNotaFiscal());
        lote.setFuncionario(origem.getFuncionario());
        lote.setUltimaAtualizacao(origem.getUltimaAtualizacao());
        return lote;
    }

    private Date toDate(LocalDate data) {
        if (data == null)
            return null;
        // Stored as midnight in the system time zone, and toLocalDate reads it back in the same
        // zone, so the day is kept.
        return Date.from(data.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Expects a non-null date. alter checks for null before calling.
     */
    private LocalDate toLocalDate(Date data) {
        return data.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private Window owner() {
        if (stage != null)
            return stage;
        // Falls back to the button's window when no stage was given. This is null if the view is
        // not in a scene, and alerts then have no owner.
        return jButton1 != null && jButton1.getScene() != null ? jButton1.getScene().getWindow() : null;
    }

}
