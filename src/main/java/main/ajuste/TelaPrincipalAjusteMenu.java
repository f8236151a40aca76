/*
 * Stores six callbacks for the settings menu, each checked for null when the object is built, and
 * ties each one to a JavaFX MenuItem so that choosing the item runs it.
 */
package main.ajuste;

import java.util.Objects;

import javafx.scene.control.MenuItem;

public final class TelaPrincipalAjusteMenu {

    private final Runnable impressoraAction;
    private final Runnable configuracaoBalancaAction;
    private final Runnable gavetaAction;
    private final Runnable parcelamentoAction;
    private final Runnable statusAtualizacaoAction;
    private final Runnable layoutSistemaAction;

    /**
     * All six arguments share the Runnable type, so only their order links them to the fields. The
     * first null one stops construction with a NullPointerException that carries that parameter's
     * name.
     */
    public TelaPrincipalAjusteMenu(
            Runnable impressoraAction,
            Runnable configuracaoBalancaAction,
            Runnable gavetaAction,
            Runnable parcelamentoAction,
            Runnable statusAtualizacaoAction,
            Runnable layoutSistemaAction) {
        this.impressoraAction = requireAction(impressoraAction, "impressoraAction");
        this.configuracaoBalancaAction = requireAction(configuracaoBalancaAction, "configuracaoBalancaAction");
        this.gavetaAction = requireAction(gavetaAction, "gavetaAction");
        this.parcelamentoAction = requireAction(parcelamentoAction, "parcelamentoAction");
        this.statusAtualizacaoAction = requireAction(statusAtualizacaoAction, "statusAtualizacaoAction");
        this.layoutSistemaAction = requireAction(layoutSistemaAction, "layoutSistemaAction");
    }

    /**
     * Binds the k-th item to the k-th action, replacing any handler already set. Calling it again
     * rebinds the same actions, and a null item fails at its own line with the earlier items
     * already bound.
     */
    public void configurarMenu(
            MenuItem imImpressora,
            MenuItem imConfBalanca,
            MenuItem imGaveta,
            MenuItem imParcelamento,
            MenuItem imStatusAtualizacao,
            MenuItem imLayoutSitema) {
        imImpressora.setOnAction(e -> impressoraAction.run());
        imConfBalanca.setOnAction(e -> configuracaoBalancaAction.run());
        imGaveta.setOnAction(e -> gavetaAction.run());
        imParcelamento.setOnAction(e -> parcelamentoAction.run());
        imStatusAtualizacao.setOnAction(e -> statusAtualizacaoAction.run());
        imLayoutSitema.setOnAction(e -> layoutSistemaAction.run());
    }

    private static Runnable requireAction(Runnable action, String name) {
        return Objects.requireNonNull(action, name);
    }
}
