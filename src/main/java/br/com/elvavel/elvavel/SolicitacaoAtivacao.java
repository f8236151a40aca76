/*
 * Holds a one-shot activation flag. executarSePendente clears it atomically, so only one caller
 * runs the action at a time. It sets the flag again if the action returns false or throws, which
 * keeps the request for a later attempt.
 */
package br.com.elvavel.elvavel;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

final class SolicitacaoAtivacao {

    private final AtomicBoolean pendente = new AtomicBoolean();

    void solicitar() {
        pendente.set(true);
    }

    boolean executarSePendente(BooleanSupplier ativar) {
        if (!pendente.compareAndSet(true, false)) {
            return false;
        }
        boolean executou = false;
        try {
            executou = ativar.getAsBoolean();
            return executou;
        } finally {
            if (!executou) {
                pendente.set(true);
            }
        }
    }
}
