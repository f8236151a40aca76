/*
 * Wires the quantity field so that Enter confirms and moves focus to the product code field, and
 * gaining focus selects all the text. Losing focus also confirms, except when the focus loss comes
 * from the Enter handler itself.
 */
package pdv.controller;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.control.TextField;

/** Regra explícita de confirmação e de seleção automática do campo quantidade. */
final class PdvCampoQuantidade {

    private PdvCampoQuantidade() {}

    static void configurar(
            TextField quantidade,
            TextField codigoProduto,
            Runnable confirmarQuantidade) {
        Objects.requireNonNull(quantidade, "quantidade");
        Objects.requireNonNull(codigoProduto, "codigoProduto");
        Objects.requireNonNull(confirmarQuantidade, "confirmarQuantidade");
        // True only while the Enter handler runs, so the focus loss caused by requestFocus there
        // does not run confirmarQuantidade a second time; finally resets it even if the
        // confirmation throws.
        AtomicBoolean confirmandoPeloEnter = new AtomicBoolean(false);

        quantidade.setOnAction(evento -> {
            confirmandoPeloEnter.set(true);
            try {
                confirmarQuantidade.run();
                codigoProduto.requestFocus();
            } finally {
                confirmandoPeloEnter.set(false);
            }
        });

        quantidade.focusedProperty().addListener((obs, anterior, focado) -> {
            if (focado) {
                // Entrar no campo permite substituir a quantidade sem Backspace.
                Platform.runLater(quantidade::selectAll);
            } else if (anterior && !confirmandoPeloEnter.get()) {
                confirmarQuantidade.run();
            }
        });
    }
}
