/*
 * Callback a PDV passes to NFC-e processing; only nfceAutorizada is required, the rest default to
 * doing nothing.
 */
package fiscal.nfe;

import conexao.ConexaoBD;

public interface NfcePdvCallback {
    void nfceAutorizada(int idVenda, String mensagem, ConexaoBD conexao);

    default void atualizarMensagemNfce(String mensagem) {
    }

    /**
     * Returns false by default; an implementation overrides it to report that it showed the
     * message.
     */
    default boolean mostrarMensagemNfce(String mensagem) {
        return false;
    }

    default boolean isTefHabilitado() {
        return false;
    }
}
