/*
 * Outcome of an operation: a message plus an import that temImportacao reports when non-null.
 */
package obdevia.manifesto.model;

public record ManifestoOperacaoResultado(String mensagem, ManifestoImportacao importacao) {
    public boolean temImportacao() {
        return importacao != null;
    }
}
