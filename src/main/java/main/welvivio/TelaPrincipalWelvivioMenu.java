/*
 * Binds six menu items to six actions. The constructor takes the actions and rejects any null one
 * at once. configurarMenu then attaches each action to the item in the same argument position. The
 * class keeps no other state.
 */
package main.welvivio;

import java.util.Objects;

import javafx.scene.control.MenuItem;

public final class TelaPrincipalWelvivioMenu {

    private final Runnable transferenciaAction;
    private final Runnable faturamentoAction;
    private final Runnable inventarioAction;
    private final Runnable pedidoAction;
    private final Runnable clienteAction;
    private final Runnable statusUltimateAction;

    public TelaPrincipalWelvivioMenu(Runnable transferenciaAction, Runnable faturamentoAction,
            Runnable inventarioAction, Runnable pedidoAction, Runnable clienteAction, Runnable statusUltimateAction) {
        this.transferenciaAction = requireAction(transferenciaAction, "transferenciaAction");
        this.faturamentoAction = requireAction(faturamentoAction, "faturamentoAction");
        this.inventarioAction = requireAction(inventarioAction, "inventarioAction");
        this.pedidoAction = requireAction(pedidoAction, "pedidoAction");
        this.clienteAction = requireAction(clienteAction, "clienteAction");
        this.statusUltimateAction = requireAction(statusUltimateAction, "statusUltimateAction");
    }

    /**
     * Actions are paired with items by argument order only, so swapping two arguments swaps their
     * behavior. Each call replaces any earlier onAction handler on these items. A null item throws
     * NullPointerException, leaving the items before it already wired.
     */
    public void configurarMenu(MenuItem ultTranfer,
                               MenuItem ultFaturamento,
                               MenuItem ultInventario,
                               MenuItem ultPedido,
                               MenuItem ultCliente,
                               MenuItem imStatusUltimat) {
        // Each handler ignores the event and runs the stored action on the JavaFX application
        // thread when the item is chosen.
        ultTranfer.setOnAction(e -> transferenciaAction.run());
        ultFaturamento.setOnAction(e ->faturamentoAction.run());
        ultInventario.setOnAction(e -> inventarioAction.run());
        ultPedido.setOnAction(e -> pedidoAction.run());
        ultCliente.setOnAction(e -> clienteAction.run());
        imStatusUltimat.setOnAction(e -> statusUltimateAction.run());
    }

    /**
     * The parameter name becomes the NullPointerException message, so a failure shows which action
     * was missing.
     */
    private static Runnable requireAction(Runnable action, String name) {
        return Objects.requireNonNull(action, name);
    }
}
