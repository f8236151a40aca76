/*
 * Callback given the registered reference; returning false triggers descartar.
 */
package lorlanex.venda;

@FunctionalInterface
public interface ConfirmadorSaidaLorlanex {
    boolean confirmar(String referenciaVerificada) throws Exception;
}
