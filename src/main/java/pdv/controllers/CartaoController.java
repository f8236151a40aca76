/*
 * Controller for a card payment dialog. It loads card machines from a SquemaPg, lists their names
 * in one choice box, and fills a second box with the payment types of the machine currently
 * chosen. The amount field is reformatted as currency whenever it loses focus. Buttons and keys
 * close the window, cancel, or move focus between the two boxes; cancelling closes the window and
 * then signals SharedDataPagamento with false.
 */
package pdv.controllers;

import norvotor.ui.util.FormatGeral;

import fiscal.squemas.tipo_pagamento.Maquininha;
import fiscal.squemas.tipo_pagamento.SquemaPg;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import pdv.controllers.listeners.SharedDataPagamento;
import pdv.controllers.listeners.util.Metodos;

public class CartaoController implements Initializable {

    @FXML
    AnchorPane pnBackground;

    @FXML
    Label lblInf01;

    @FXML
    Label lblInf02;

    @FXML
    Label lblInf03;

    @FXML
    TextField tfValor;

    @FXML
    ChoiceBox cbFormaPgto;

    @FXML
    ChoiceBox cbMaquininha;

    @FXML
    Button btCancelar;

    @FXML
    Button btReceber;

    @FXML
    Button btAtualizar;

    @FXML
    Button btFechar;

    private SquemaPg esquemaPG;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // If SquemaPg fails to build, the error message is only printed and initialisation carries
        // on.
        try {
            esquemaPG = new SquemaPg();
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
        }

        btReceber.setOnAction(event -> receber());

        btCancelar.setOnAction(event -> cancelar());

        btFechar.setOnAction(event -> fecharJanela(btFechar));

        tfValor.focusedProperty().addListener((obs, oldVal, newVal) -> {

            if (!newVal) {

                Metodos.formatarReal(tfValor);
            }
        });
        // Ao clicar no campo, seleciona todo o texto
        FormatGeral.selecionarTudoAoFocar(tfValor);

        // Changing the machine rebuilds the payment type list, because those types belong to the
        // selected machine.
        cbMaquininha.setOnAction(event -> carregarFormaDePagamento());

        // Key presses reach this handler when they bubble up unconsumed from a focused control
        // inside the pane.
        pnBackground.setOnKeyPressed(event -> {

            switch (event.getCode()) {
                case ESCAPE:
                    fecharJanela(btFechar);
                    break;
                case ENTER:
                    receber();
                    break;
                case F1:
                    cancelar();
                    break;
                case F2:
                    // Focus requests are deferred until the key event has finished processing.
                    Platform.runLater(() -> cbMaquininha.requestFocus());
                    break;
                case F3:
                    Platform.runLater(() -> cbFormaPgto.requestFocus());
                    break;
                default:
                    break;
            }

        });

        // Machines must load first, because carregarFormaDePagamento reads the machine that
        // selectFirst picks here.
        FormatGeral.focarSelecionando(tfValor);
        carregarMaquininhas();
        carregarFormaDePagamento();
    }

    private void receber() {

    }

    private void cancelar() {

        fecharJanela(btCancelar);

        SharedDataPagamento.getInstance().triggerEventCartaoCancelado(false);
    }

    private void fecharJanela(Button bt) {
        Stage stage = (Stage) bt.getScene().getWindow();
        stage.close();
    }

    private void carregarMaquininhas() {

        cbMaquininha.getItems().clear();

        // Only the names go into the box, and carregarFormaDePagamento later matches machines back
        // by name.
        for (Maquininha maquininha : esquemaPG.getMaquininhas()) {

            cbMaquininha.getItems().add(maquininha.getNomeMaquininha());
        }

        cbMaquininha.getSelectionModel().selectFirst();

    }

    private void carregarFormaDePagamento() {

        cbFormaPgto.getItems().clear();
        
        // Every machine whose name equals the selection contributes its types, so machines with
        // the same name merge their lists. With nothing selected, no name matches and the list
        // stays empty.
        esquemaPG.getMaquininhas().stream()
                .filter(maquininha -> maquininha.getNomeMaquininha().equals(cbMaquininha.getSelectionModel().getSelectedItem()))
                .forEach(e -> {
                    e.getTodosTipos().forEach(s -> cbFormaPgto.getItems().add(s));
                });

        // On an empty list, selectFirst leaves nothing selected.
        cbFormaPgto.getSelectionModel().selectFirst();
    }

}
