/*
 * Wires the main screen's PDV button and menu item to one shared Runnable, so both open the PDV
 * the same way; the menu item also gets its label and the F5 accelerator.
 */
package main.pdv;

import java.util.Objects;

import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;

/**
 * Configura o botao e o item de menu (com acelerador F5) que abrem o PDV
 * na tela principal.
 */
public final class TelaPrincipalPdvMenu {

    private final Runnable abrirPdvAction;

    /**
     * A null action throws NullPointerException here, at construction, so neither handler can
     * later run a null action.
     */
    public TelaPrincipalPdvMenu(Runnable abrirPdvAction) {
        this.abrirPdvAction = Objects.requireNonNull(abrirPdvAction, "abrirPdvAction");
    }

    public void configurarBotao(Button bReceberPedido) {
        bReceberPedido.setOnAction(e -> abrirPdvAction.run());
    }

    public void configurarMenu(MenuItem imReceberPagamento) {
        imReceberPagamento.setText("Receber / PDV <F5>");
        imReceberPagamento.setAccelerator(new KeyCodeCombination(KeyCode.F5));
        imReceberPagamento.setOnAction(e -> abrirPdvAction.run());
    }
}
