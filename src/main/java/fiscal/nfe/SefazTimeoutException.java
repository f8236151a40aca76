/*
 * Checked exception whose message names the SEFAZ operation that ran out of time.
 */
package fiscal.nfe;

public class SefazTimeoutException extends Exception {
    public SefazTimeoutException(String operacao, Throwable causa) {
        super("Tempo limite excedido na " + operacao + " da SEFAZ", causa);
    }
}
