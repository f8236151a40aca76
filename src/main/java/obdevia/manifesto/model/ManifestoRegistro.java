/*
 * NSU and status code of a manifest row looked up by access key.
 */
package obdevia.manifesto.model;

public record ManifestoRegistro(long nsu, int status) {
}
