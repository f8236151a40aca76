/*
 * Normalizes a manifest payload to XML text, accepting plain XML, Base64 XML or Base64-encoded
 * gzip XML.
 */
package obdevia.manifesto.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

public class ManifestoXmlDecoder {

    public String decodificar(String valor) throws IOException {
        // Null or blank input is reported as an IOException, so the method never returns an empty
        // string.
        if (valor == null || valor.isBlank()) {
            throw new IOException("XML do manifesto nao foi encontrado.");
        }

        String texto = valor.trim();
        if (texto.startsWith("<")) {
            return texto;
        }

        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet.
        byte[] bytes = Base64.getMimeDecoder().decode(texto);
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // When the bytes are not gzip, they are accepted only if they already read as XML;
            // otherwise the original gzip error is rethrown.
            String decodificado = new String(bytes, StandardCharsets.UTF_8).trim();
            if (decodificado.startsWith("<")) {
                return decodificado;
            }
            throw e;
        }
    }
}
