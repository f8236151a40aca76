/*
 * Applies connection and response timeouts to Axis2 SEFAZ client stubs and detects timeouts inside
 * exception chains. The one-argument configurar reads both limits from system properties,
 * defaulting to 15 s to connect and 90 s to respond, and hands them to the overload that writes
 * them into the stub's Options. causadoPorTimeout lets callers classify a caught failure as a
 * timeout.
 */
package fiscal.nfe;

import java.net.SocketTimeoutException;
import java.util.Locale;

import org.apache.axis2.client.Options;
import org.apache.axis2.client.Stub;
import org.apache.commons.httpclient.ConnectTimeoutException;

final class SefazSoapConfig {
    static final String PROPRIEDADE_TIMEOUT_CONEXAO = "alra.sefaz.timeoutConexaoMs";
    static final String PROPRIEDADE_TIMEOUT_RESPOSTA = "alra.sefaz.timeoutRespostaMs";
    static final int TIMEOUT_CONEXAO_PADRAO_MS = 15 * 1000;
    static final int TIMEOUT_RESPOSTA_PADRAO_MS = 90 * 1000;

    private SefazSoapConfig() {
    }

    static void configurar(Stub stub) {
        configurar(stub,
                inteiroPositivo(PROPRIEDADE_TIMEOUT_CONEXAO, TIMEOUT_CONEXAO_PADRAO_MS),
                inteiroPositivo(PROPRIEDADE_TIMEOUT_RESPOSTA, TIMEOUT_RESPOSTA_PADRAO_MS));
    }

    static void configurar(Stub stub, int timeoutConexaoMs, int timeoutRespostaMs) {
        if (stub == null) {
            throw new IllegalArgumentException("Cliente SOAP da SEFAZ nao informado");
        }
        if (timeoutConexaoMs <= 0 || timeoutRespostaMs <= 0) {
            throw new IllegalArgumentException("Timeout da SEFAZ deve ser maior que zero");
        }

        Options options = stub._getServiceClient().getOptions();
        // The response limit goes both to the overall client timeout and to SO_TIMEOUT; the
        // connect limit goes only to CONNECTION_TIMEOUT.
        options.setTimeOutInMilliSeconds(timeoutRespostaMs);
        options.setProperty("CONNECTION_TIMEOUT", timeoutConexaoMs);
        options.setProperty("SO_TIMEOUT", timeoutRespostaMs);
    }

    static boolean causadoPorTimeout(Throwable ex) {
        int profundidade = 0;
        // At most 20 links are examined, which bounds cyclic chains; a RuntimeException wrapping a
        // SocketTimeoutException returns true on the second link.
        for (Throwable atual = ex; atual != null && profundidade < 20; atual = atual.getCause()) {
            if (atual instanceof SocketTimeoutException
                    || atual instanceof ConnectTimeoutException) {
                return true;
            }

            String mensagem = atual.getMessage();
            if (mensagem != null) {
                String texto = mensagem.toLowerCase(Locale.ROOT);
                // Message matching catches timeouts reported through generic types, such as a
                // message "Read timed out".
                if (texto.contains("timed out") || texto.contains("timeout")) {
                    return true;
                }
            }

            if (atual.getCause() == atual) {
                break;
            }
            profundidade++;
        }
        return false;
    }

    /**
     * Unset, blank, non-numeric, zero or negative values yield the default.
     */
    private static int inteiroPositivo(String propriedade, int padrao) {
        String valor = System.getProperty(propriedade);
        if (valor == null || valor.isBlank()) {
            return padrao;
        }
        try {
            int numero = Integer.parseInt(valor.trim());
            return numero > 0 ? numero : padrao;
        } catch (NumberFormatException ex) {
            return padrao;
        }
    }
}
