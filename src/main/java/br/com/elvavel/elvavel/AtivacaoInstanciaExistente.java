/*
 * Carries activation requests from the single-instance listener thread over to the JavaFX thread.
 * solicitar marks a request as pending and, once the toolkit is running, schedules an attempt.
 * iniciarMonitoramento also retries on every change to the window list, so a request that arrives
 * before any stage is showing is honoured when the first one appears.
 */
package br.com.elvavel.elvavel;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.stage.Stage;
import javafx.stage.Window;

final class AtivacaoInstanciaExistente {

    private static final SolicitacaoAtivacao PEDIDO =
            new SolicitacaoAtivacao();
    private static boolean monitorando;

    private AtivacaoInstanciaExistente() {
    }

    static void solicitar() {
        PEDIDO.solicitar();
        try {
            Platform.runLater(AtivacaoInstanciaExistente::tentarAtivar);
        } catch (IllegalStateException ignored) {
            // JavaFX ainda não foi inicializado; a solicitação fica pendente.
        }
    }

    static void iniciarMonitoramento() {
        if (!monitorando) {
            monitorando = true;
            Window.getWindows().addListener(
                    (ListChangeListener<Object>) mudanca -> tentarAtivar());
        }
        tentarAtivar();
    }

    private static void tentarAtivar() {
        PEDIDO.executarSePendente(() -> {
            Stage ultima = null;
            // The last showing Stage in the window list is restored and raised. Returning false
            // leaves the request pending for the next window change.
            for (Window janela : Window.getWindows()) {
                if (janela instanceof Stage stage && stage.isShowing()) {
                    ultima = stage;
                }
            }
            if (ultima == null) {
                return false;
            }
            ultima.setIconified(false);
            ultima.toFront();
            ultima.requestFocus();
            return true;
        });
    }
}
