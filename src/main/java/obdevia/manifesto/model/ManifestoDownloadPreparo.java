/*
 * Carries whether a download is ready to save, together with a message.
 */
package obdevia.manifesto.model;

public record ManifestoDownloadPreparo(boolean prontoParaSalvar, String mensagem) {
}
