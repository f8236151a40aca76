/*
 * Holds the raw bytes and Content-Type of a downloaded advertisement file as returned by the
 * endpoint; the array is stored and returned as is.
 */
package administrativo.versaogratuita.model;

public class ArquivoPropagandaDownload {
    private final byte[] conteudo;
    private final String contentType;

    public ArquivoPropagandaDownload(byte[] conteudo, String contentType) {
        this.conteudo = conteudo;
        this.contentType = contentType;
    }

    public byte[] getConteudo() {
        return conteudo;
    }

    public String getContentType() {
        return contentType;
    }
}
