/*
 * Fills the product grid with one PanelItem tile per product. On startup it shows the products of
 * the first entry in PanelPDVPrincipalController's category map, so that map must be filled before
 * this view loads. Afterwards it redraws whenever SharedData's product list property is replaced.
 */
package pdv.controllers;

import core.carrinho.model.CategoriaObjeto;
import core.carrinho.model.ListProd;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.layout.FlowPane;

import pdv.controllers.listeners.SharedData;

public class PanelItensController implements Initializable {

    @FXML
    private FlowPane panelItens;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        setListeners();
        
        // Exibe apenas os itens da primeira categoria
        for (Map.Entry<CategoriaObjeto,List<ListProd>> m : PanelPDVPrincipalController.listProdPorCategoria.entrySet()) {
            carregarItens(m.getValue());
            break;
        }
    }

    public void setListeners() {
        SharedData.getInstance().produtosProperty().addListener((obs, oldList, newList) -> {
            // A null list leaves the tiles already shown in place.
            if (newList != null) {
                carregarItens(newList);
            }
                
        });
    }

    public void carregarItens(List<ListProd> listProd) {
        if (panelItens != null) {
            // Clearing first makes each call replace the grid instead of appending to it.
            panelItens.getChildren().clear();

            for (ListProd prod : listProd) {
                try {

                    FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/pdv/PanelItem.fxml"));
                    Parent item = loader.load();
                    PanelItemController panelItemController = loader.getController();
                    panelItemController.setDados(prod);
                    panelItens.getChildren().add(item);

                } catch (IOException ex) {
                    // A tile whose FXML fails to load is skipped, and the remaining products still
                    // get tiles.
                    System.err.println(ex.getMessage());
                }
            }
        }
    }

}
