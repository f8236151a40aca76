/*
 * Checks that PacoteXmlLorlanex.temporario builds identical zip bytes for the same XML at
 * different moments and stores the XML inside as ISO-8859-1. It also checks that closing the
 * package deletes its temporary file, and that text which cannot be encoded in ISO-8859-1 is
 * refused.
 */
package lorlanex.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import lorlanex.transmissao.PacoteLorlanex;

class PacoteXmlLorlanexTest {

    /**
     * Contains an accented letter that ISO-8859-1 can encode, so the round trip actually tests the
     * encoding.
     */
    private static final String XML = "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?><m>Farmácia</m>";

    @Test
    void mesmoXmlDaOMesmoPacoteEOMesmoHashDeIdentificacao() throws Exception {
        Path arquivo;
        try (PacoteXmlLorlanex primeiro = PacoteXmlLorlanex.temporario(XML)) {
            arquivo = primeiro.arquivoZip();
            // Waits more than two seconds before building the second package: zip entry times have
            // two-second resolution, so equal bytes show the content does not depend on when the
            // package was built.
            Thread.sleep(2100);
            try (PacoteXmlLorlanex conferencia = PacoteXmlLorlanex.temporario(XML)) {
                byte[] zip = Files.readAllBytes(primeiro.arquivoZip());
                assertArrayEquals(zip, Files.readAllBytes(conferencia.arquivoZip()));
                // Equal bytes with the same CNPJ must also give equal identification hashes.
                assertEquals(new PacoteLorlanex(zip, "11222333000181").hashIdentificacao(),
                        new PacoteLorlanex(Files.readAllBytes(conferencia.arquivoZip()), "11222333000181").hashIdentificacao());
                try (ZipInputStream entrada = new ZipInputStream(Files.newInputStream(primeiro.arquivoZip()))) {
                    entrada.getNextEntry();
                    assertEquals(XML, new String(entrada.readAllBytes(), StandardCharsets.ISO_8859_1));
                }
            }
        }
        // Closing the first package deleted its zip file.
        assertFalse(Files.exists(arquivo));
    }

    @Test
    void caractereForaDoIso88591ERecusado() {
        // The euro sign is outside ISO-8859-1 and triggers IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> PacoteXmlLorlanex.temporario("<m>\u20ac</m>"));
    }
}
