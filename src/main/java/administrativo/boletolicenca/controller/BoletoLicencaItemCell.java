/*
 * Table cell that loads its FXML item layout and controller once per cell instance and reuses
 * them. Each time the table assigns the cell a new boleto, the controller is refilled.
 */
package administrativo.boletolicenca.controller;

import administrativo.boletolicenca.model.BoletoLicencaObjeto;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.layout.Region;

final class BoletoLicencaItemCell extends TableCell<BoletoLicencaObjeto, BoletoLicencaObjeto> {

    private static final String FXML_ITEM =
            "/fxml/administrativo/boletoslicensasistema/boletoLicencaItem.fxml";

    private final Parent painel;
    private final BoletoLicencaItemController controller;

    BoletoLicencaItemCell() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_ITEM));
            painel = loader.load();
            controller = loader.getController();

            // Binding the preferred width to the cell width minus 4 makes the item follow column
            // resizes. The zero minimum lets it shrink with the column.
            if (painel instanceof Region regiao) {
                regiao.setMinWidth(0);
                regiao.setMaxWidth(Double.MAX_VALUE);
                regiao.prefWidthProperty().bind(widthProperty().subtract(4));
            }

            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            setStyle("-fx-padding: 0;");
        } catch (IOException e) {
            throw new IllegalStateException("Não foi possível carregar o item do boleto.", e);
        }
    }

    @Override
    protected void updateItem(BoletoLicencaObjeto boleto, boolean vazio) {
        super.updateItem(boleto, vazio);

        // Cells are recycled, so an empty or null row must drop the graphic, or the previous
        // boleto would stay visible.
        if (vazio || boleto == null) {
            setGraphic(null);
            return;
        }

        controller.preencher(boleto);
        setGraphic(painel);
    }
}
