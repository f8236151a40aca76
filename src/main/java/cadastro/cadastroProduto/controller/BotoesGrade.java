/*
 * Installs BotoesTemaInvertido on a window root and fixes each given button at its preferred size.
 * It does this at once and also registers the same adjustment with registrarAjustePosterior for
 * that root.
 */
package cadastro.cadastroProduto.controller;

import ajuste.layout.service.BotoesTemaInvertido;

import norvotor.ui.responsivo.AlraResponsivo;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.layout.Region;

/** Padroniza os botões das janelas auxiliares de atributos da grade. */
final class BotoesGrade {

    private BotoesGrade() {
    }

    static void configurar(Parent raiz, Button... botoes) {
        BotoesTemaInvertido.instalar(raiz);
        Runnable ajustar = () -> {
            for (Button botao : botoes) {
                // Min and max both equal the preferred size, so the layout can neither stretch nor
                // shrink a button.
                botao.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
                botao.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
            }
        };
        ajustar.run();
        AlraResponsivo.registrarAjustePosterior(raiz, ajustar);
    }
}
