/*
 * Wires a JavaFX TableView of cart lines into a single-column list where every row shows a panel
 * loaded from an FXML layout, scaled by a supplied factor and numbered from the row index. The
 * static factory builds the column and then configures the table: single selection, a row factory
 * with a context menu and lot-problem highlighting, and a Delete key handler. Menu entries and the
 * Delete key never edit the items themselves. They pass a PdvAcao to the supplied executor, and
 * menu entries first select the clicked row. A listener on the item list selects and scrolls to
 * the last row whenever items are added.
 */
package pdv.controller;

import norvotor.ui.layoutitens.controller.LayoutItensController;
import norvotor.ui.util.FXMLResources;
import norvotor.ui.util.FormatGeral;

import core.carrinho.model.ListProd;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Region;

import pdv.PdvAcao;

public final class PdvTabelaItens {

    private static final String FXML_ITEM = "/fxml/layout/layoutItens.fxml";
    private static final double ESCALA_PADRAO = 1.0;
    /**
     * Style class added to a row while its item reports a lot problem and removed in every other
     * case.
     */
    static final String CLASSE_PROBLEMA_LOTE = "linha-problema-lote";

    private final TableView<ListProd> tabela;
    /**
     * Read on every cell update, so a new scale takes effect as cells are redrawn.
     */
    private final DoubleSupplier fornecedorEscala;
    /**
     * Receives every user action raised by the table, with no item attached to the action.
     */
    private final Consumer<PdvAcao> executor;
    /**
     * The only column, whose cells receive the whole ListProd rather than one property.
     */
    private final TableColumn<ListProd, ListProd> colunaItens;

    private PdvTabelaItens(
            TableView<ListProd> tabela,
            DoubleSupplier fornecedorEscala,
            Consumer<PdvAcao> executor) {
        this.tabela = Objects.requireNonNull(tabela, "tabela");
        this.fornecedorEscala = Objects.requireNonNull(fornecedorEscala, "fornecedorEscala");
        this.executor = Objects.requireNonNull(executor, "executor");
        // The column must exist before configurarTabela runs, because that method installs it on
        // the table.
        this.colunaItens = criarColuna();
        configurarTabela();
    }

    /**
     * Requires a non-null table, scale supplier and executor. It replaces any columns, row factory
     * and key handler already set on the table.
     */
    public static PdvTabelaItens configurar(
            TableView<ListProd> tabela,
            DoubleSupplier fornecedorEscala,
            Consumer<PdvAcao> executor) {
        return new PdvTabelaItens(tabela, fornecedorEscala, executor);
    }

    private void configurarTabela() {
        // setAll drops any columns defined in FXML and leaves only this one.
        tabela.getColumns().setAll(colunaItens);
        tabela.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        tabela.setRowFactory(ignorada -> criarLinha());
        tabela.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tabela.setMaxHeight(Double.MAX_VALUE);
        tabela.setOnKeyPressed(evento -> {
            // Delete is consumed so the key press does not travel further. The action names no
            // item, so the executor has to resolve the target itself.
            if (evento.getCode() == KeyCode.DELETE) {
                executor.accept(PdvAcao.EXCLUIR_ITEM_SELECIONADO);
                evento.consume();
            }
        });
        // The listener is attached to the list instance present now. A list later installed with
        // setItems is not watched.
        tabela.getItems().addListener((ListChangeListener<ListProd>) this::tratarAlteracaoItens);
    }

    private TableColumn<ListProd, ListProd> criarColuna() {
        TableColumn<ListProd, ListProd> coluna = new TableColumn<>();
        // Wraps the row's item itself, so updateItem receives the full ListProd.
        coluna.setCellValueFactory(parametro -> new ReadOnlyObjectWrapper<>(parametro.getValue()));
        coluna.setCellFactory(ignorada -> new TableCell<>() {
            @Override
            protected void updateItem(ListProd item, boolean vazio) {
                super.updateItem(item, vazio);
                // Reused cells must drop their old panel when they become empty.
                if (item == null || vazio) {
                    setGraphic(null);
                    return;
                }
                try {
                    // A fresh panel is loaded from FXML on every update. The zero-based getIndex
                    // value becomes the displayed number, so row 0 shows as 001.
                    Parent painel = criarPainelItem(item, escalaAtual(), getIndex());
                    ajustarPainelNaCelula(painel, this);
                    setGraphic(painel);
                } catch (IOException | RuntimeException excecao) {
                    excecao.printStackTrace();
                    setGraphic(null);
                }
            }
        });
        // Starting width only; under the constrained resize policy the column is stretched to fill
        // the table.
        coluna.setPrefWidth(900);
        return coluna;
    }

    private TableRow<ListProd> criarLinha() {
        return new TableRow<>() {
            // Each row builds its menu entries, menu and tooltip once and reuses them across
            // updateItem calls.
            private final MenuItem editar = criarItemMenu("Editar item", PdvAcao.APLICAR_DESCONTO_ITEM_SELECIONADO);
            private final MenuItem remover = criarItemMenu("Remover item", PdvAcao.EXCLUIR_ITEM_SELECIONADO);
            private final MenuItem corrigirLote = criarItemMenu(
                    "Corrigir lote/validade",
                    PdvAcao.CORRIGIR_LOTE_PRODUTO_SELECIONADO);
            private final ContextMenu menu = new ContextMenu(editar, remover, corrigirLote);
            private final Tooltip problemaLote = new Tooltip();

            private MenuItem criarItemMenu(String texto, PdvAcao acao) {
                MenuItem itemMenu = new MenuItem(texto);
                // An empty row ignores the click. Otherwise the row becomes the single selection
                // before the action runs, so the selection matches the row that was right-clicked.
                itemMenu.setOnAction(evento -> {
                    if (isEmpty()) {
                        return;
                    }
                    tabela.getSelectionModel().clearAndSelect(getIndex());
                    executor.accept(acao);
                });
                return itemMenu;
            }

            @Override
            protected void updateItem(ListProd item, boolean vazio) {
                super.updateItem(item, vazio);
                // A recycled row that turns empty loses its highlight, menu and tooltip, so
                // nothing carries over from its previous item.
                if (item == null || vazio) {
                    atualizarDestaqueProblemaLote(false);
                    setContextMenu(null);
                    Tooltip.uninstall(this, problemaLote);
                    return;
                }
                // Rows with a lot problem get the highlight, a tooltip built from
                // getProblemaLoteVenda and the correction entry. Other rows keep the same menu
                // with the correction entry hidden.
                if (item.temProblemaLoteVenda()) {
                    atualizarDestaqueProblemaLote(true);
                    corrigirLote.setVisible(true);
                    problemaLote.setText(item.getProblemaLoteVenda()
                            + "\nClique com o botão direito para corrigir.");
                    Tooltip.install(this, problemaLote);
                    setContextMenu(menu);
                } else {
                    atualizarDestaqueProblemaLote(false);
                    corrigirLote.setVisible(false);
                    Tooltip.uninstall(this, problemaLote);
                    setContextMenu(menu);
                }
            }

            private void atualizarDestaqueProblemaLote(boolean ativo) {
                // Removing first keeps the class from being added twice across repeated updates.
                getStyleClass().remove(CLASSE_PROBLEMA_LOTE);
                if (ativo) {
                    getStyleClass().add(CLASSE_PROBLEMA_LOTE);
                }
            }
        };
    }

    private void selecionarUltimoItem() {
        if (tabela.getItems().isEmpty()) {
            return;
        }
        // Deferred so the new rows are in place before scrolling. The emptiness check is repeated
        // because the list can be emptied before the runnable executes.
        Platform.runLater(() -> {
            if (tabela.getItems().isEmpty()) {
                return;
            }
            // With 5 items, ultimo is 4, which is the fifth row.
            int ultimo = tabela.getItems().size() - 1;
            tabela.scrollTo(ultimo);
            tabela.getSelectionModel().clearAndSelect(ultimo);
        });
    }

    private void tratarAlteracaoItens(ListChangeListener.Change<? extends ListProd> alteracao) {
        boolean adicionouItem = false;
        while (alteracao.next()) {
            // Replacements report both added and removed and are skipped, so setting an element in
            // place does not move the selection. A pure addition anywhere in the list still jumps
            // to the last row.
            if (alteracao.wasAdded() && !alteracao.wasRemoved()) {
                adicionouItem = true;
            }
        }
        if (adicionouItem) {
            selecionarUltimoItem();
        }
    }

    private double escalaAtual() {
        double escala = fornecedorEscala.getAsDouble();
        // For example, 0, -1 or NaN give 1.0, while 1.25 passes through unchanged.
        return Double.isFinite(escala) && escala > 0 ? escala : ESCALA_PADRAO;
    }

    /**
     * Loads a new copy of the layout on each call, so every panel has its own controller. indice
     * is zero-based and padded to three digits, so 9 becomes 010; values above 998 print wider.
     */
    static Parent criarPainelItem(ListProd item, double escala, int indice) throws IOException {
        Objects.requireNonNull(item, "item");
        FXMLLoader loader = FXMLResources.loader(FXML_ITEM);
        Parent painel = loader.load();
        LayoutItensController controller = loader.getController();
        controller.aplicarEscala(escala);
        controller.setId(String.format("%03d", indice + 1));
        controller.setCodigoBarra(item.getCodBarras());
        controller.setCodigo(item.getCodProduto());
        controller.setProduto(item.getProduto());
        controller.setCaracteristica(item.getCaracteristica());
        // Quantity keeps up to three decimals, and the monetary fields go through the currency
        // formatter.
        controller.setQuantidade(FormatGeral.formatoDecimalAte3(item.getQuantidade()));
        controller.setValorUnitario(FormatGeral.formatoDinheiro(item.getPrecoUni()));
        controller.setPrecoLiquido(FormatGeral.formatoDinheiro(item.getValorLiquido()));
        controller.setPrecoBruto(FormatGeral.formatoDinheiro(item.getDescAcrescReal()));
        // A null observation is shown as empty text.
        controller.setObservcao(item.getObservacao() != null ? item.getObservacao() : "");
        return painel;
    }

    /**
     * Lets the panel shrink to zero and stretch freely while its preferred width tracks the cell
     * minus 2, so a 900-wide cell gives an 898-wide panel. GRAPHIC_ONLY and zero padding stop any
     * cell text or inset from taking space.
     */
    static void ajustarPainelNaCelula(Parent painel, TableCell<?, ?> celula) {
        if (painel instanceof Region regiaoPainel) {
            regiaoPainel.setMinWidth(0);
            regiaoPainel.setMaxWidth(Double.MAX_VALUE);
            regiaoPainel.prefWidthProperty().bind(celula.widthProperty().subtract(2));
        }
        celula.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        celula.setPadding(Insets.EMPTY);
    }
}
