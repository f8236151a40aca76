/*
 * Writes a signed NF-e XML string to a new file in one folder and returns that file's absolute
 * path. The default constructor builds the folder from the C: drive root, the installation
 * location held in FiscalContext, and "NFe Recusadas". The package-private constructor accepts any
 * folder. Each call creates the folder if it is missing and names the file from the cleaned series
 * and number, a millisecond timestamp and a random UUID.
 */
package financeiro.nfc.service;

import fiscal.nfe.FiscalContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

public class NfeXmlRecusadoService {

    private static final DateTimeFormatter DATA_ARQUIVO =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private final Path diretorio;

    public NfeXmlRecusadoService() {
        this(Path.of("C:\\", FiscalContext.localInstalacao, "NFe Recusadas"));
    }

    NfeXmlRecusadoService(Path diretorio) {
        this.diretorio = diretorio;
    }

    public Path salvar(String xmlAssinado, String serie, String numero) throws IOException {
        // Null, empty or whitespace-only XML is rejected before any folder or file is created.
        if (xmlAssinado == null || xmlAssinado.isBlank()) {
            throw new IOException("O XML enviado esta vazio.");
        }

        Files.createDirectories(diretorio);

        String nome = "NFe-serie-" + somenteDigitos(serie)
                + "-numero-" + somenteDigitos(numero)
                + "-" + DATA_ARQUIVO.format(LocalDateTime.now())
                + "-" + UUID.randomUUID() + ".xml";

        Path arquivo = diretorio.resolve(nome);

        // CREATE_NEW makes the write fail with an IOException if the name already exists, so an
        // existing file is never overwritten.
        Files.writeString(
                arquivo,
                xmlAssinado,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE
        );

        return arquivo.toAbsolutePath();
    }

    private static String somenteDigitos(String valor) {
        String digitos = valor == null ? "" : valor.replaceAll("[^0-9]", "");
        // Null input, or input with no digits such as "A-", becomes "desconhecido", so the name
        // never has an empty series or number part.
        return digitos.isBlank() ? "desconhecido" : digitos;
    }
}
