/*
 * Shows one product tile with its name and price, and when the tile is clicked it publishes a
 * fresh copy of its product to the shared SharedData property that the cart list listens on.
 * PanelItensController loads one tile per product and calls setDados right after loading. setDados
 * stores the product that the click handler later copies.
 */
package pdv.controllers;

import norvotor.ui.metodos.FormatGeral;

import core.carrinho.model.ListProd;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

import pdv.controllers.listeners.SharedData;

public class PanelItemController implements Initializable {

    @FXML
    private AnchorPane pnItem;

    @FXML
    private Label lbNomeProduto;

    @FXML
    private Label lbPreco;

    private ListProd produto;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The handler reads produto only when a click happens, so setDados must have run first; a
        // click on a tile with no product set would fail inside clonarObj.
        pnItem.setOnMouseClicked(event -> {
            // Each click sets a new object, so the property's listeners see a changed value even
            // on repeated clicks, and each cart entry is separate from the product the tile holds.
            SharedData.getInstance().produtoAddProperty().set(clonarObj());
        });
    }

    public void setDados(ListProd produto) {
        lbNomeProduto.setText(produto.getProduto());
        // The price is formatted as money by FormatGeral, while the name is shown as stored.
        lbPreco.setText(FormatGeral.formatDinheiro().format(produto.getPrecoUni()));
        this.produto = produto;
    }
    
    public AnchorPane getPnItem(){
        return pnItem;
    }
    
    private ListProd clonarObj() {
        // Copies identity, unit, quantity (one, as loaded by PanelPDVPrincipalController), price,
        // codes, image and the ICMS, PIS and COFINS tax fields one by one; any field added to
        // ListProd must be added here to reach the cart.
        ListProd newProd = new ListProd();
        newProd.setIdProduto(this.produto.getIdProduto());
        newProd.setProduto(this.produto.getProduto());
        newProd.setUnComerc(this.produto.getUnComerc());
        newProd.setQuantidade(this.produto.getQuantidade());
        newProd.setPrecoUni(this.produto.getPrecoUni());
        newProd.setCfop(this.produto.getCfop());
        newProd.setCodBarras(this.produto.getCodBarras());
        newProd.setCodProduto(this.produto.getCodProduto());
        newProd.setNcm(this.produto.getNcm());
        newProd.setImagemByte(this.produto.getImagemByte());
        newProd.setOrigem(this.produto.getOrigem());
        newProd.setCst(this.produto.getCst());
        newProd.setAliqIcms(this.produto.getAliqIcms());
        newProd.setIndexModDetBcIcms(this.produto.getIndexModDetBcIcms());
        newProd.setReducaoBcIcms(this.produto.getReducaoBcIcms());
        newProd.setAliqIcmsSt(this.produto.getAliqIcmsSt());
        newProd.setIndexModDetBcIcmsSt(this.produto.getIndexModDetBcIcmsSt());
        newProd.setReducaoBcIcmsSt(this.produto.getReducaoBcIcmsSt());
        newProd.setMargValorAdicSt(this.produto.getMargValorAdicSt());
        newProd.setCstPis(this.produto.getCstPis());
        newProd.setAliqPercentualPis(this.produto.getAliqPercentualPis());
        newProd.setAliqReaisPis(this.produto.getAliqReaisPis());
        newProd.setCstCofins(this.produto.getCstCofins());
        newProd.setAliqPercentualCofins(this.produto.getAliqPercentualCofins());
        newProd.setAliqReaisCofins(this.produto.getAliqReaisCofins());
        return newProd;
    }
}
