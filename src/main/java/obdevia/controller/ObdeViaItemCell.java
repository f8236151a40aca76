/*
 * Renders each ItemObdeVia table row with a panel that each cell loads once from obdeViaItem.fxml.
 * Because table cells are reused, updateItem only refills that same panel through
 * ObdeViaItemController with the new item, its row index and its fiscal review. The lot and tax
 * callbacks are wired into the controller once, at construction.
 */
package obdevia.controller;

import obdevia.model.ItemObdeVia;
import obdevia.revisaofiscal.model.RevisaoFiscalItem;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.layout.Region;

/** Cell da entrada de estoque carregando a mesma interface FXML do item. */
final class ObdeViaItemCell extends TableCell<ItemObdeVia, ItemObdeVia> {

    private static final String FXML_ITEM = "/fxml/cadastro/obdeVia/obdeViaItem.fxml";

    private final Parent painel;
    private final ObdeViaItemController controller;
    private final Function<ItemObdeVia, RevisaoFiscalItem> revisaoFiscal;

    ObdeViaItemCell(
            Consumer<ItemObdeVia> abrirLote,
            Consumer<ItemObdeVia> abrirTributos,
            Function<ItemObdeVia, RevisaoFiscalItem> revisaoFiscal
    ) {
        // A null lookup is replaced by one that returns null, so updateItem can always call apply.
        this.revisaoFiscal = revisaoFiscal == null ? item -> null : revisaoFiscal;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_ITEM));
            painel = loader.load();
            controller = loader.getController();
            controller.configurarAcaoLote(abrirLote);
            controller.configurarAcaoTributos(abrirTributos);

            if (painel instanceof Region regiao) {
                regiao.setMinWidth(0);
                regiao.setMaxWidth(Double.MAX_VALUE);
                // Keeps the panel 4 pixels narrower than the cell and lets it shrink to 0, so rows
                // follow column resizes.
                regiao.prefWidthProperty().bind(widthProperty().subtract(4));
            }
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            setStyle("-fx-padding: 0;");
        } catch (IOException e) {
            throw new IllegalStateException("Não foi possível carregar o item da entrada de estoque.", e);
        }
    }

    @Override
    protected void updateItem(ItemObdeVia item, boolean empty) {
        super.updateItem(item, empty);
        // Empty rows drop the graphic, so a reused cell does not keep showing the previous item.
        if (empty || item == null) {
            setGraphic(null);
            return;
        }
        controller.preencher(item, getIndex(), revisaoFiscal.apply(item));
        setGraphic(painel);
    }
}
