/*
 * Prepares a window's root node for the shared Welvivio styling. It swaps the old style class for
 * the current one, attaches the menu stylesheet once, and hands the root to the responsive helpers
 * with a scale taken from the window's owner. The window has to be given before it is shown, since
 * its owner feeds the forced scale.
 */
package welvivio.ultimate;

import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.responsivo.EscalaJanelaOrigem;

import java.util.Objects;

import javafx.scene.Parent;
import javafx.stage.Stage;

public final class WelvivioResponsivo {

    private static final String CLASSE_JANELA = "janela-welvivio";
    private static final String CLASSE_ANTIGA = "janela-menu-revisada";
    /**
     * Resolved once when the class loads; if the resource were absent, getResource would return
     * null and class initialization would fail.
     */
    private static final String CSS = WelvivioResponsivo.class
            .getResource("/css/welvivio-menus.css")
            .toExternalForm();

    private WelvivioResponsivo() {
    }

    public static void instalar(Parent raiz, Stage janela) {
        Objects.requireNonNull(raiz, "raiz");
        Objects.requireNonNull(janela, "janela");
        // The contains checks make repeated calls harmless: the class and the stylesheet are each
        // added at most once.
        raiz.getStyleClass().remove(CLASSE_ANTIGA);
        if (!raiz.getStyleClass().contains(CLASSE_JANELA)) {
            raiz.getStyleClass().add(CLASSE_JANELA);
        }
        if (!raiz.getStylesheets().contains(CSS)) {
            raiz.getStylesheets().add(CSS);
        }
        // Theme bases are captured before the forced scale is set and before installing, so later
        // scaling starts from the themed values.
        AlraResponsivo.capturarBasesDoTema(raiz);
        AlraRem.definirEscalaForcada(raiz, EscalaJanelaOrigem.escalaDaOrigem(janela.getOwner()));
        AlraResponsivo.instalar(raiz);
    }
}
