/*
 * Bundles parsed entry data with its source XML text, NSU and originating status.
 */
package obdevia.manifesto.model;

import obdevia.xml.EntradaXML;

public record ManifestoImportacao(
        EntradaXML entradaXML,
        String xmlOriginal,
        long nsu,
        int statusOrigem
) {
}
