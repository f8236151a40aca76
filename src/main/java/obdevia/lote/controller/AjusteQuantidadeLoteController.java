/*
 * Drives a JavaFX window that checks whether a product's stock equals the sum of its lots.
 * setProduto or setLista pick the product. carregarLote fills the table from
 * LoteQuantidadeEntradaService and totals the current quantities, and a close request runs
 * verificarQuantidade, which reports agreement through the retorno callback. The context menu
 * edits or inactivates the selected lot and the button adds one, each through a caller-supplied
 * hook or the built-in loteValidade.fxml screen, and the table is reloaded afterwards. fechar
 * defers closing until the window is shown and marks its own closes so the close check does not
 * run again.
 */
package obdevia.lote.controller;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.FormatGeral;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;

import obdevia.model.ItemObdeVia;
import obdevia.model.LoteQuantidadeEntrada;
import obdevia.service.LoteQuantidadeEntradaService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

public class AjusteQuantidadeLoteController {

    @FXML
    private ContextMenu jPopupMenu;
    @FXML
    private MenuItem jMenuItem5;
    @FXML
    private MenuItem jMenuItem6;

    @FXML
    private VBox jPanel1;
    @FXML
    private ScrollPane jScrollPane9;
    @FXML
    private TableView<LoteQuantidadeEntrada> tabelaLote;
    @FXML
    private Label labelNomeProduto;
    @FXML
    private Button jButton1;
    @FXML
    private Label labelEstoque;
    @FXML
    private Label jLabelTotalEmEstoque;

    /**
     * Backing list of the table, bound once in confPadrao. carregarLote clears and refills it, so
     * rows are never edited in place.
     */
    private final ObservableList<LoteQuantidadeEntrada> modelLote = FXCollections.observableArrayList();

    /**
     * Not final so setLoteQuantidadeEntradaService can replace it. Every load, sum and
     * inactivation goes through this one instance.
     */
    private LoteQuantidadeEntradaService loteQuantidadeEntradaService = new LoteQuantidadeEntradaService();

    /**
     * Product whose lots are shown. In list mode verificandoQuantListaProdutos overwrites it for
     * each checked item.
     */
    private int idProduto;
    /**
     * Stock that the lot total must equal. Null from the caller becomes zero, so a product with no
     * stock and no lots passes the check.
     */
    private BigDecimal estoqueAtualProduto = BigDecimal.ZERO;
    /**
     * Sum of the lots' current quantities, each rounded by quantidadeParaComparacao. It is set to
     * zero at the start of every load, so a failed load leaves zero.
     */
    private BigDecimal quantTotalLotes = BigDecimal.ZERO;

    /**
     * Private copy of the items to check. It starts empty, so the loop does nothing until setLista
     * supplies items.
     */
    private List<ItemObdeVia> lista = new ArrayList<>();

    private Stage stage;
    /**
     * Receives true when stock and lots agree and false otherwise. When it is null,
     * retorno(boolean) does nothing.
     */
    private Consumer<Boolean> retorno;
    /**
     * Optional hooks from the caller. When they are null, the lot screen is opened here instead.
     */
    private Runnable abrirNovoLote;
    private Consumer<LoteQuantidadeEntrada> abrirAlterarLote;
    /**
     * True only inside fechar, so the close-request handler lets that close through without
     * running the quantity check.
     */
    private boolean fechandoPorSistema;
    /**
     * Set when fechar runs before the window is on screen. The onShown handler and a deferred
     * check then close it as soon as it appears.
     */
    private boolean fecharQuandoMostrar;

    /**
     * Defaults to the dialog prompt. Any supplier returning null makes inactivation do nothing.
     */
    private Supplier<String> fornecedorMotivoInativacao = this::solicitarMotivoInativacao;

    /**
     * Binds the table and wires the handlers. No data is loaded until setProduto or setLista names
     * a product.
     */
    @FXML
    private void initialize() {
        confPadrao();
        inicializarEventos();

        // Deferred because the table is not yet in a showing scene while initialize runs.
        Platform.runLater(() -> {
            if (tabelaLote != null) {
                tabelaLote.requestFocus();
            }
        });
    }

    /**
     * setOnCloseRequest and setOnShown replace any handlers set earlier on this stage. The onShown
     * hook must be installed before the window shows for a deferred close to take effect.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
        if (stage != null) {
            // Only closes the user starts pass through here with the flag false; closes from
            // fechar skip the check.
            stage.setOnCloseRequest(event -> {
                if (!fechandoPorSistema) {
                    // Consumed so the window stays open until verificarQuantidade has checked it
                    // and closes it itself.
                    event.consume();
                    verificarQuantidade();
                }
            });
            // Completes a close that was requested before the window was visible.
            stage.setOnShown(event -> {
                if (fecharQuandoMostrar) {
                    fechar();
                }
            });
        }
    }

    /**
     * Writes to the injected labels, so it must run after the FXML is loaded. A null name shows as
     * empty and a null stock as zero.
     */
    public void setProduto(int idProduto, String nomeProduto, BigDecimal estoqueAtual,
                           Consumer<Boolean> retorno) {
        this.idProduto = idProduto;
        this.estoqueAtualProduto = nullSafe(estoqueAtual);
        this.retorno = retorno;

        labelNomeProduto.setText("Produto: " + nullSafe(nomeProduto));
        labelEstoque.setText("Estoque Atual: " + estoqueAtualProduto);

        // The lots are loaded at once, so the table and total refer to this product from here on.
        carregarLote();
    }

    /**
     * A null item is ignored. Nothing is loaded and the callback is never called.
     */
    public void setProduto(ItemObdeVia item, Consumer<Boolean> retorno) {
        if (item == null) {
            return;
        }

        setProduto(item.getIdProduto(), item.getProduto(), item.getQuantidadeBD(), retorno);
    }

    /**
     * The check runs at once. On a mismatch the exception reaches the caller while the window
     * stays open with the diverging product loaded. Otherwise the window is closed and the
     * callback gets the result.
     */
    public void setLista(List<ItemObdeVia> lista, Consumer<Boolean> retorno) throws Exception {
        // Copied so later changes to the caller's list do not affect this check.
        this.lista = lista == null ? new ArrayList<>() : new ArrayList<>(lista);
        this.retorno = retorno;
        // retorno is assigned before the check, so the callback is ready when the check closes the
        // window.
        verificandoQuantListaProdutos();
    }

    public void setListaProdutos(List<ItemObdeVia> lista, Consumer<Boolean> retorno) throws Exception {
        setLista(lista, retorno);
    }

    public void setAbrirNovoLote(Runnable abrirNovoLote) {
        this.abrirNovoLote = abrirNovoLote;
    }

    public void setAbrirAlterarLote(Consumer<LoteQuantidadeEntrada> abrirAlterarLote) {
        this.abrirAlterarLote = abrirAlterarLote;
    }

    /**
     * Forwards ok to the callback from setProduto or setLista. Each call fires it again.
     */
    public void retorno(boolean ok) {
        if (retorno != null) {
            retorno.accept(ok);
        }
    }

    /**
     * Single selection keeps every menu action on exactly one lot.
     */
    private void confPadrao() {
        tabelaLote.setItems(modelLote);
        tabelaLote.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // The popup holds the edit and inactivate items wired in inicializarEventos.
        tabelaLote.setContextMenu(jPopupMenu);
        configurarColunas();
    }

    /**
     * Handlers are set in code, so any onAction given to these controls in the FXML is replaced.
     */
    private void inicializarEventos() {
        jButton1.setOnAction(event -> jButton1ActionPerformed());
        jMenuItem5.setOnAction(event -> jMenuItem5ActionPerformed());
        jMenuItem6.setOnAction(event -> jMenuItem6ActionPerformed());
        tabelaLote.setOnMousePressed(this::tabelaLoteMousePressed);
        tabelaLote.setOnMouseClicked(this::tabelaLoteMouseClicked);
    }

    /**
     * Columns are bound by position in the FXML, in the order of the getters below starting with
     * the lot id at index 0. Reordering the FXML columns shifts the data.
     */
    private void configurarColunas() {
        configurarColuna(0, lote -> Integer.toString(lote.getIdLote()));
        configurarColuna(1, LoteQuantidadeEntrada::getLote);
        configurarColuna(2, lote -> formatarQuantidade(lote.getQuantidadeInicial()));
        configurarColuna(3, lote -> formatarQuantidade(lote.getQuantidadeAtual()));
        configurarColuna(4, lote -> formatarData(lote.getFabricacao()));
        configurarColuna(5, lote -> formatarData(lote.getValidade()));
        configurarColuna(6, LoteQuantidadeEntrada::getFornecedor);
        configurarColuna(7, LoteQuantidadeEntrada::getNotaFiscal);
        configurarColuna(8, LoteQuantidadeEntrada::getFuncionario);
        configurarColuna(9, lote -> formatarDataHora(lote.getUltimaAtualizacao()));
    }

    /**
     * Missing columns are skipped, so a table with fewer columns still loads.
     */
    @SuppressWarnings("unchecked")
    private void configurarColuna(int indice, Function<LoteQuantidadeEntrada, String> valor) {
        // Columns not defined in the FXML are skipped instead of failing.
        if (tabelaLote.getColumns().size() <= indice) {
            return;
        }

        // Unchecked cast: every configured column must be declared as a String column.
        TableColumn<LoteQuantidadeEntrada, String> coluna =
                (TableColumn<LoteQuantidadeEntrada, String>) tabelaLote.getColumns().get(indice);
        // A null from the getter is shown as an empty string.
        coluna.setCellValueFactory(data -> new SimpleStringProperty(
                nullSafe(valor.apply(data.getValue()))
        ));
    }

    @FXML
    private void tabelaLoteMouseClicked(MouseEvent evt) {
    }

    /**
     * Puts focus on the table on any press, including the right-click that opens the context menu.
     */
    @FXML
    private void tabelaLoteMousePressed(MouseEvent evt) {
        tabelaLote.requestFocus();
    }

    /**
     * Edits the selected lot. A caller hook takes priority over the built-in screen, and the table
     * is reloaded in both paths.
     */
    @FXML
    private void jMenuItem5ActionPerformed() {
        LoteQuantidadeEntrada lote = loteSelecionado();
        if (lote == null) {
            return;
        }

        if (abrirAlterarLote != null) {
            // A copy is passed so edits in the editor do not touch the row object. The table is
            // refreshed from the service afterwards.
            abrirAlterarLote.accept(copiarLote(lote));
            carregarLote();
            return;
        }

        abrirTelaAlterarLote(copiarLote(lote));
    }

    /**
     * Inactivates the selected lot after asking for a reason. If inativar fails, an alert is shown
     * and the table is not reloaded.
     */
    @FXML
    private void jMenuItem6ActionPerformed() {
        try {
            LoteQuantidadeEntrada lote = loteSelecionado();
            if (lote == null) {
                return;
            }

            String motivo = fornecedorMotivoInativacao.get();
            // null means the dialog was cancelled or left blank; nothing is inactivated.
            if (motivo == null) {
                return;
            }

            loteQuantidadeEntradaService.inativar(lote, motivo);
            carregarLote();
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), mensagem(e));
        }
    }

    /**
     * Adds a lot. A caller hook takes priority over the built-in screen.
     */
    @FXML
    private void jButton1ActionPerformed() {
        if (abrirNovoLote != null) {
            // The callback is expected to block until done, since the lots are reloaded right
            // after it returns.
            abrirNovoLote.run();
            carregarLote();
            return;
        }

        abrirTelaNovoLote();
    }

    /**
     * Cleared first so a failed load leaves an empty table and a zero total. The total label is
     * then left with its previous text.
     */
    private void carregarLote() {
        modelLote.clear();
        quantTotalLotes = BigDecimal.ZERO;

        try {
            // Errors from the service go to the alert below, with the model already empty.
            List<LoteQuantidadeEntrada> lotes = loteQuantidadeEntradaService.listarPorProduto(idProduto);
            modelLote.setAll(lotes);

            for (LoteQuantidadeEntrada lote : lotes) {
                // Adds the value at the three decimals the table shows, so the total is built from
                // the same numbers the user sees in the quantity column.
                quantTotalLotes = quantTotalLotes.add(quantidadeParaComparacao(lote.getQuantidadeAtual()));
            }

            jLabelTotalEmEstoque.setText("Quantidade total no(s) lote(s): " + quantTotalLotes);
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), "Erro ao carregar as quantidades dos lotes " + mensagem(e));
        }
    }

    /**
     * Stops at the first problem item. Negative stock closes the window with false. A mismatch
     * loads that product's lots and throws, leaving the window open on it. An empty or fully
     * matching list closes with true.
     */
    private void verificandoQuantListaProdutos() throws Exception {
        for (ItemObdeVia itemObdeVia : lista) {
            // Items without lot/validity control are not reconciled.
            if (itemObdeVia == null || !itemObdeVia.isLoteValidade()) {
                continue;
            }

            BigDecimal estoqueLote = BigDecimal.ZERO;
            estoqueAtualProduto = nullSafe(itemObdeVia.getQuantidadeBD());
            // Fields are overwritten per item, so after a throw they describe the diverging
            // product for later checks and reloads.
            idProduto = itemObdeVia.getIdProduto();

            labelNomeProduto.setText("Produto: " + nullSafe(itemObdeVia.getProduto()));
            labelEstoque.setText("Estoque Atual: " + estoqueAtualProduto);

            try {
                // A failed sum is only logged and counts as zero. Any positive stock then
                // diverges, while a product with zero stock passes.
                estoqueLote = nullSafe(loteQuantidadeEntradaService.somarQuantidadeAtual(idProduto));
            } catch (Exception e) {
                System.err.println(mensagem(e));
            }

            // Checked before the comparison, so negative stock closes the window with false even
            // when the lots would match.
            if (estoqueAtualProduto.compareTo(BigDecimal.ZERO) < 0) {
                Alerta.mostrarAlerta(owner(), "Produto " + nullSafe(itemObdeVia.getProduto())
                        + " com controle de Lote/validade com estoque negativo,\n"
                        + "por gentileza corrigir o estoque!");
                fechar();
                retorno(false);
                return;
            }

            // Compares the unrounded sum, unlike verificarQuantidade, which compares the rounded
            // table total.
            if (estoqueAtualProduto.compareTo(estoqueLote) != 0) {
                carregarLote();
                throw new Exception("Divergência de dados! \nAjuste as quantidades disponíveis em lote e"
                        + " validade do produto " + nullSafe(itemObdeVia.getProduto()));
            }
        }

        // Reached only when no item stopped the loop. The close may be deferred by fechar if the
        // window has not been shown yet.
        fechar();
        retorno(true);
    }

    /**
     * Runs on a user close request. The window closes in both branches; only the value passed to
     * the callback differs.
     */
    private void verificarQuantidade() {
        // compareTo ignores scale, so 5.000 equals 5. Only the lot total is rounded to three
        // decimals, not the current stock.
        if (quantTotalLotes.compareTo(estoqueAtualProduto) == 0) {
            fechar();
            retorno(true);
        } else {
            Alerta.mostrarAlerta(owner(), "Divergência de dados!\n"
                    + "Ajuste as quantidades disponíveis em lote e validade");
            fechar();
            retorno(false);
        }

        // Runs after the callback, so focus goes back to the owner window last.
        focarOwner();
    }

    /**
     * Every action uses this, so none of them works on a missing selection.
     */
    private LoteQuantidadeEntrada loteSelecionado() {
        LoteQuantidadeEntrada selecionado = tabelaLote.getSelectionModel().getSelectedItem();
        if (selecionado == null) {
            // Shown on every action without a selection; callers just return on null.
            Alerta.mostrarInfo(owner(), "Selecione um lote.");
        }
        return selecionado;
    }

    /**
     * Field-by-field copy of every displayed column, including idLote and idProduto, so the editor
     * can identify the lot.
     */
    private LoteQuantidadeEntrada copiarLote(LoteQuantidadeEntrada loteOriginal) {
        LoteQuantidadeEntrada lote = new LoteQuantidadeEntrada();
        lote.setIdLote(loteOriginal.getIdLote());
        lote.setIdProduto(loteOriginal.getIdProduto());
        lote.setLote(loteOriginal.getLote());
        lote.setQuantidadeInicial(loteOriginal.getQuantidadeInicial());
        lote.setQuantidadeAtual(loteOriginal.getQuantidadeAtual());
        lote.setFabricacao(loteOriginal.getFabricacao());
        lote.setValidade(loteOriginal.getValidade());
        lote.setFornecedor(loteOriginal.getFornecedor());
        lote.setNotaFiscal(loteOriginal.getNotaFiscal());
        lote.setFuncionario(loteOriginal.getFuncionario());
        lote.setUltimaAtualizacao(loteOriginal.getUltimaAtualizacao());
        return lote;
    }

    private void abrirTelaNovoLote() {
        try {
            JanelaAuxiliar auxiliar = new JanelaAuxiliar(stageAtual());
            // The child screen reloads through its callback and again here after it returns.
            auxiliar.showComEscalaDaOrigem(
                    "Lote",
                    "/fxml/cadastro/obdeVia/loteValidade.fxml",
                    (LoteValidadeController controller) ->
                            controller.setNovoLoteParaReconciliacao(idProduto, lote -> carregarLote())
            );
            carregarLote();
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), mensagem(e));
        }
    }

    private void abrirTelaAlterarLote(LoteQuantidadeEntrada lote) {
        try {
            JanelaAuxiliar auxiliar = new JanelaAuxiliar(stageAtual());
            auxiliar.showComEscalaDaOrigem(
                    "Lote",
                    "/fxml/cadastro/obdeVia/loteValidade.fxml",
                    (LoteValidadeController controller) ->
                            controller.setAlterarLoteParaReconciliacao(lote, loteAtualizado -> carregarLote())
            );
            carregarLote();
        } catch (Exception e) {
            Alerta.mostrarAlerta(owner(), mensagem(e));
        }
    }

    /**
     * Does nothing when neither setStage nor the table's scene gives a window.
     */
    private void fechar() {
        Stage janela = stageAtual();
        if (janela == null) {
            return;
        }

        if (!janela.isShowing()) {
            fecharQuandoMostrar = true;
            // The window is not on screen yet, so closing now would be lost. The flag makes the
            // onShown handler close it, and this deferred check covers the case where it is
            // already showing by the next pulse.
            Platform.runLater(() -> {
                if (fecharQuandoMostrar && janela.isShowing()) {
                    fechar();
                }
            });
            return;
        }

        fecharQuandoMostrar = false;
        // Marks this close as started here so the close-request handler skips the quantity check.
        // It is reset in finally even if close or deregistration throws.
        fechandoPorSistema = true;
        try {
            janela.close();
            // Runs after close inside the try, so a failing close skips the deregistration.
            JanelaAuxiliar.removerRegistro(janela);
        } finally {
            fechandoPorSistema = false;
        }
    }

    private void focarOwner() {
        // Gives focus back to the window that owns this one, if it is a Stage.
        if (stage != null && stage.getOwner() instanceof Stage ownerStage) {
            ownerStage.toFront();
            ownerStage.requestFocus();
        }
    }

    private Stage stageAtual() {
        if (stage != null) {
            return stage;
        }

        // Before setStage, falls back to the table's window; this is null until the table is in a
        // scene.
        Window window = owner();
        return window instanceof Stage stageAtual ? stageAtual : null;
    }

    /**
     * Parent for alerts and dialogs. When it is null, they are shown without an owner.
     */
    private Window owner() {
        if (stage != null) {
            return stage;
        }

        return tabelaLote != null && tabelaLote.getScene() != null
                ? tabelaLote.getScene().getWindow()
                : null;
    }

    /**
     * Rounds through the display text so lot totals are compared at the three decimals the table
     * shows. The text is read as '.' for thousands and ',' for decimals, e.g. 1234.5678 ->
     * "1.234,568" -> 1234.568.
     */
    private BigDecimal quantidadeParaComparacao(BigDecimal valor) {
        String texto = formatarQuantidade(valor);
        // Blank text counts as zero instead of failing to parse.
        if (texto.isBlank()) {
            return BigDecimal.ZERO;
        }

        return new BigDecimal(texto.replace(".", "").replace(",", "."));
    }

    private BigDecimal nullSafe(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    private String nullSafe(String valor) {
        return valor == null ? "" : valor;
    }

    /**
     * Null quantities are formatted as zero, so the cell never shows empty for a missing quantity.
     */
    private String formatarQuantidade(BigDecimal valor) {
        return FormatGeral.format3CasasVirgula(nullSafe(valor));
    }

    private String formatarData(LocalDate data) {
        return Datas.dataView(data);
    }

    private String formatarDataHora(LocalDateTime data) {
        return Datas.dataTimeView(data);
    }

    /**
     * Some exceptions carry no message; their toString is shown instead.
     */
    private String mensagem(Exception e) {
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }

    /**
     * showAndWait blocks until the dialog closes. Cancelling gives an empty Optional, which ends
     * as null.
     */
    private String solicitarMotivoInativacao() {
        TextInputDialog dialogo = new TextInputDialog();
        dialogo.setTitle("Inativar lote");
        dialogo.setHeaderText("Informe o motivo da inativacao");
        if (owner() != null) {
            dialogo.initOwner(owner());
        }
        // Called even when owner() is null.
        JanelaAuxiliar.prepararDialogoComEscalaDaOrigem(dialogo, owner());
        // Trimmed; empty or whitespace-only input counts as no reason (null).
        return dialogo.showAndWait()
                .map(String::trim)
                .filter(texto -> !texto.isBlank())
                .orElse(null);
    }

    /**
     * Package-private so the service and the reason prompt can be replaced without a database or a
     * dialog.
     */
    void setLoteQuantidadeEntradaService(LoteQuantidadeEntradaService loteQuantidadeEntradaService) {
        this.loteQuantidadeEntradaService = loteQuantidadeEntradaService;
    }

    /**
     * Replaces the reason prompt. A supplier returning null cancels the inactivation.
     */
    void setFornecedorMotivoInativacao(Supplier<String> fornecedor) {
        this.fornecedorMotivoInativacao = fornecedor;
    }
}
