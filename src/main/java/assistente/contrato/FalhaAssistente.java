/*
 * Checked exception that carries only a message, with no cause.
 */
package assistente.contrato;

public final class FalhaAssistente extends Exception {
    public FalhaAssistente(String mensagem) {
        super(mensagem);
    }
}
