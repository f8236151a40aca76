/*
 * Keeps the cart's visible item list and total label in step with SharedData. Each product a tile
 * publishes is appended, and a change of the remove-last flag to true drops the newest entry.
 * produtos and the ListView's rows are parallel lists with the same indices, so every add, remove
 * or clear touches both. The total is read from Funcao.carrinho, not summed here.
 */
package pdv.controllers;

import norvotor.ui.metodos.FormatGeral;

import core.carrinho.model.ListProd;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;

import pdv.controllers.listeners.SharedData;

public class PanelListaController implements Initializable {

    @FXML
    private ListView listproduto;

    @FXML
    private Label txvalor;

    private ObservableList<ListProd> produtos;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        produtos = FXCollections.observableArrayList();
        setListeners();
    }

    public void setListeners() {
        SharedData.getInstance().produtoAddProperty().addListener((obs, oldValue, newValue) -> {
            adicionarProduto(newValue);
        });
        
        SharedData.getInstance().removerUltimoItemProperty().addListener((obs, oldValue, newValue) -> {
            // Only a change to true acts; the flag has to change back to false before another true
            // is reported.
            if (newValue) {
                removerUltimoItem();
            }
        });

    }

    private void adicionarProduto(ListProd prod) {

        produtos.add(prod);
        atualizarValorTotal();
        // Rows are plain strings: barcode, name, quantity, unit, unit price and line total, with
        // the prices given two decimals by FormatGeral.
        listproduto.getItems().add(prod.getCodBarras()
                + "   " + prod.getProduto()
                + "   " + prod.getQuantidade()
                + " " + prod.getUnComerc()
                + " X " + FormatGeral.format2CasasVirgula(prod.getPrecoUni())
                + "   " + FormatGeral.format2CasasVirgula(prod.getPrecoTotal()));

    }

    private void removerUltimoItem() {
        // With an empty cart nothing happens.
        if (produtos.size() > 0) {
            // Both lists were appended together, so the last index is the same in each.
            int indexUltimoItem = produtos.size() - 1;
            listproduto.getItems().remove(indexUltimoItem);
            produtos.remove(indexUltimoItem);
            atualizarValorTotal();
        }
    }

    private void atualizarValorTotal() {
        // Always two decimals in the default locale, e.g. a total of 12.5 shows as "R$ 12.50" or
        // "R$ 12,50".
        txvalor.setText(String.format("R$ %.2f", Funcao.carrinho.getValorTotal()));
    }
    
    public void limparLista(){
        produtos.clear();
        listproduto.getItems().clear();
        atualizarValorTotal();
    }
}
