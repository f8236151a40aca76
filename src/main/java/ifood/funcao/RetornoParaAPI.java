/*
 * Holds the reply to an iFood order event: whether to confirm it and which cancellation code to
 * send. InteragirComEvento creates a default instance, which a handler can replace.
 */
package ifood.funcao;

import ifood.model.orderSupport.CancellationCode;

/**
 * Esta classe será usada para os retornos da API do ifood.
 */
public class RetornoParaAPI {
    /**
     * Defaults to false, so a new instance does not confirm unless setConfirmar(true) is called.
     */
    private boolean confirmar;
    /**
     * Stays null until set.
     */
    private CancellationCode cancellationCode;

    public boolean isConfirmar() {
        return confirmar;
    }

    public void setConfirmar(boolean confirmar) {
        this.confirmar = confirmar;
    }

    public CancellationCode getCancellationCode() {
        return cancellationCode;
    }

    public void setCancellationCode(CancellationCode cancellationCode) {
        this.cancellationCode = cancellationCode;
    }

    @Override
    public String toString() {
        // Begins with a newline and deeper indentation so the text nests under the retornoParaAPI
        // line of InteragirComEvento.toString.
        return "\n        confirmar=" + confirmar +
                "\n        cancellationCode=" + cancellationCode;
    }
}
