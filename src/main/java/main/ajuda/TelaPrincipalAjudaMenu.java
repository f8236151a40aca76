/*
 * Keeps four callbacks for the help menu and binds each to a MenuItem. The constructor rejects any
 * null action, and configurarMenu later makes each item run its action when chosen.
 */
package main.ajuda;

import java.util.Objects;

import javafx.scene.control.MenuItem;

public final class TelaPrincipalAjudaMenu {

    private final Runnable nossoSiteAction;
    private final Runnable canalYoutubeAction;
    private final Runnable manualSistemaAction;
    private final Runnable validadeCertificadoDigitalAction;

    /**
     * A null argument fails construction with a NullPointerException named after that parameter,
     * checked in declaration order.
     */
    public TelaPrincipalAjudaMenu(
            Runnable nossoSiteAction,
            Runnable canalYoutubeAction,
            Runnable manualSistemaAction,
            Runnable validadeCertificadoDigitalAction) {
        this.nossoSiteAction = requireAction(nossoSiteAction, "nossoSiteAction");
        this.canalYoutubeAction = requireAction(canalYoutubeAction, "canalYoutubeAction");
        this.manualSistemaAction = requireAction(manualSistemaAction, "manualSistemaAction");
        this.validadeCertificadoDigitalAction = requireAction(validadeCertificadoDigitalAction, "validadeCertificadoDigitalAction");
    }

    /**
     * Items are matched to actions by position, and setOnAction replaces any earlier handler. A
     * null item throws at its own line, after the earlier items are already bound.
     */
    public void configurarMenu(
            MenuItem imNossoSite,
            MenuItem imCanalDoYoutube,
            MenuItem imManualDoSistema,
            MenuItem imValidadeCertificadoDigital) {
        imNossoSite.setOnAction(e -> nossoSiteAction.run());
        imCanalDoYoutube.setOnAction(e -> canalYoutubeAction.run());
        imManualDoSistema.setOnAction(e -> manualSistemaAction.run());
        imValidadeCertificadoDigital.setOnAction(e -> validadeCertificadoDigitalAction.run());
    }

    private static Runnable requireAction(Runnable action, String name) {
        return Objects.requireNonNull(action, name);
    }
}
