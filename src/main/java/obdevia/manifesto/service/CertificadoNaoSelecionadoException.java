/*
 * Unchecked IllegalStateException raised when no digital certificate is selected, always carrying
 * one fixed message.
 */
package obdevia.manifesto.service;

public class CertificadoNaoSelecionadoException extends IllegalStateException {

    public CertificadoNaoSelecionadoException() {
        super("Certificado digital nao selecionado.");
    }
}
