/*
 * Turns an XML string into a ZIP with one entry, either at a path the caller chooses (gravarZip)
 * or in a temporary file owned by an instance (temporario). Both paths go through iso88591, which
 * rejects blank or unencodable text before any byte is written. An instance should be used in
 * try-with-resources: close deletes its file, and temporario deletes the file itself if writing
 * fails.
 */
package lorlanex.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Arquivo ZIP com o XML LORLANEX, gravado em ISO-8859-1 como a declaração do XML anuncia. A entrada
 * tem nome e data fixos, de modo que o mesmo XML dá sempre os mesmos bytes e o mesmo hash de
 * identificação. O pacote temporário é apagado no close.
 */
public final class PacoteXmlLorlanex implements AutoCloseable {

    private static final String NOME_ENTRADA = "lorlanex.xml";
    /**
     * Fixed local timestamp for the entry. Without it ZipEntry would take the current clock, and
     * two packages of the same XML would differ in their header bytes.
     */
    private static final LocalDateTime DATA_ENTRADA = LocalDateTime.of(1980, 1, 1, 0, 0);

    private final Path arquivoZip;

    private PacoteXmlLorlanex(Path arquivoZip) {
        this.arquivoZip = arquivoZip;
    }

    /** Grava o ZIP no destino escolhido pelo usuário e devolve o caminho gravado. */
    public static Path gravarZip(Path destino, String xml) throws IOException {
        // The text is encoded before the output stream is opened, so invalid text throws without
        // creating or truncating destino.
        byte[] conteudo = iso88591(xml);
        // newOutputStream with no options creates or truncates destino. The ZIP stream closes
        // first, writing the central directory before the file stream closes.
        try (OutputStream saida = Files.newOutputStream(destino);
                ZipOutputStream zip = new ZipOutputStream(saida)) {
            ZipEntry entrada = new ZipEntry(NOME_ENTRADA);
            entrada.setTimeLocal(DATA_ENTRADA);
            zip.putNextEntry(entrada);
            zip.write(conteudo);
            zip.closeEntry();
        }
        return destino;
    }

    /** Pacote num arquivo temporário, para calcular o hash e transmitir. */
    public static PacoteXmlLorlanex temporario(String xml) throws IOException {
        Path arquivo = Files.createTempFile("lorlanex-", ".zip");
        try {
            return new PacoteXmlLorlanex(gravarZip(arquivo, xml));
        } catch (IOException | RuntimeException falha) {
            Files.deleteIfExists(arquivo);
            throw falha;
        }
    }

    public Path arquivoZip() {
        return arquivoZip;
    }

    @Override
    public void close() throws IOException {
        // deleteIfExists makes a second close, or a close after the file is gone, harmless.
        Files.deleteIfExists(arquivoZip);
    }

    /** Recusa o texto que o ISO-8859-1 não representa, em vez de trocar os caracteres por '?'. */
    private static byte[] iso88591(String xml) {
        if (xml == null || xml.isBlank()) {
            throw new IllegalArgumentException("O XML LORLANEX esta vazio.");
        }
        if (!StandardCharsets.ISO_8859_1.newEncoder().canEncode(xml)) {
            throw new IllegalArgumentException("O XML contem caracteres incompativeis com ISO-8859-1.");
        }
        return xml.getBytes(StandardCharsets.ISO_8859_1);
    }
}
