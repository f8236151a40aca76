/*
 * Builds the header bar's buttons. There is one button per category in
 * PanelPDVPrincipalController.listProdPorCategoria, and each publishes that category's product
 * list to SharedData when clicked. A separate delete button fires SharedData's event.
 */
package pdv.controllers;

import core.carrinho.model.CategoriaObjeto;
import core.carrinho.model.ListProd;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

import pdv.controllers.listeners.SharedData;

public class PanelHeadController implements Initializable {

    @FXML
    private HBox pnHead;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    /**
     * Buttons are appended on each call, so calling this twice adds the set twice. Their order
     * follows the map's iteration order.
     */
    public void addBtSegmento() {

        ArrayList<Button> bts = new ArrayList<>();

        for (Map.Entry<CategoriaObjeto, List<ListProd>> entry : PanelPDVPrincipalController.listProdPorCategoria.entrySet()) {

            CategoriaObjeto key = entry.getKey();

            Button bt = criarBotao(key.getCategoria(), entry.getValue());

            bts.add(bt);

        }

        pnHead.getChildren().addAll(bts);
    }

    private Button criarBotao(String titulo, List<ListProd> listProd) {

        Button botao = new Button(titulo);

        botao.setOnAction(event -> {

            // Publishes the list reference captured when the button was created.
            SharedData.getInstance().produtosProperty().set(listProd);

        });

        return botao;
    }

    public void deletarUltimoItem() {

        // Appends another delete button on every call.
        pnHead.getChildren().addAll(criarBotaoDeletar("DELETAR ÚLTIMO ITEM"));

    }

    private Button criarBotaoDeletar(String titulo) {

        Button botao = new Button(titulo);

        botao.setOnAction(event -> {

            SharedData.getInstance().triggerEvent();

        });

        return botao;

    }

}
