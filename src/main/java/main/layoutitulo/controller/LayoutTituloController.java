/*
 * JavaFX controller for a header row of six labels: the FXML loader injects the labels, then
 * callers set each column caption through one setter per label, and each setter only replaces that
 * label's text. The labels stay null until injection, so the setters work only after the FXML has
 * been loaded.
 */
package main.layoutitulo.controller;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

public class LayoutTituloController {

    @FXML private AnchorPane rootPane;

    @FXML
    private Label txId;
    @FXML
    private Label txProduto;
    @FXML
    private Label txCaracteristica;
    @FXML
    private Label txQuantidade;
    @FXML
    private Label txValorUnitario;
    @FXML
    private Label txPrecoLiquido;

    @FXML
    public void initialize() {


    }

    public void setTituloId(String titulo) {
        txId.setText(titulo);
    }

    public void setTituloProduto(String titulo) {
        txProduto.setText(titulo);
    }

    public void setTituloCaracteristica(String titulo) {
        txCaracteristica.setText(titulo);
    }

    public void setTituloQuantidade(String titulo) {
        txQuantidade.setText(titulo);
    }

    public void setTituloValorUnitario(String titulo) {
        txValorUnitario.setText(titulo);
    }

    public void setTituloPrecoLiquido(String titulo) {
        txPrecoLiquido.setText(titulo);
    }

}
