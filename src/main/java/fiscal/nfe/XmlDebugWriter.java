/*
 * Writes an XML payload to a dated folder for later inspection and returns where it went. salvar
 * builds a unique file name from the time, a process-wide counter, the sanitized origin and stage,
 * and a 44-digit key when one is found, then writes it with CREATE_NEW. Any exception is returned
 * as an error string instead of thrown, so callers can log the result either way.
 */
package fiscal.nfe;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class XmlDebugWriter {
    private static final String DIRETORIO_PADRAO = "C:\\ExemploSoft\\nfe-debug";
    private static final DateTimeFormatter FORMATO_DIA = DateTimeFormatter.BASIC_ISO_DATE;
    private static final DateTimeFormatter FORMATO_ARQUIVO = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");
    private static final Pattern CHAVE_PATTERN = Pattern.compile("<chNFe>([0-9]{44})</chNFe>|Id=\"NFe([0-9]{44})\"");
    /**
     * Shared by all threads; incrementAndGet keeps numbers distinct when two saves land in the
     * same millisecond.
     */
    private static final AtomicLong SEQUENCIA = new AtomicLong();

    private XmlDebugWriter() {
    }

    static String salvar(String origem, String etapa, String xml) {
        try {
            // A null payload becomes an empty file rather than an error.
            String conteudo = xml == null ? "" : xml;
            Path diretorio = Paths.get(
                    System.getProperty("alra.nfe.debug.dir", DIRETORIO_PADRAO),
                    LocalDate.now().format(FORMATO_DIA));
            Files.createDirectories(diretorio);

            String chave = extrairChave(conteudo);
            String nomeArquivo = FORMATO_ARQUIVO.format(LocalDateTime.now())
                    + "-" + String.format("%04d", SEQUENCIA.incrementAndGet())
                    + "-" + limparNome(origem)
                    + "-" + limparNome(etapa)
                    + (chave.isBlank() ? "" : "-" + chave)
                    + ".xml";

            Path arquivo = diretorio.resolve(nomeArquivo);
            Files.write(arquivo, conteudo.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE);
            return arquivo.toAbsolutePath().toString();
        } catch (Exception ex) {
            return "ERRO ao gravar XML debug: " + ex.getClass().getSimpleName() + ": " + ex.getMessage();
        }
    }

    private static String extrairChave(String xml) {
        if (xml == null || xml.isBlank()) {
            return "";
        }
        Matcher matcher = CHAVE_PATTERN.matcher(xml);
        if (!matcher.find()) {
            return "";
        }
        // Only the first match counts; group 1 is set when the chNFe element alternative matched,
        // group 2 when the Id attribute did.
        return matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
    }

    private static String limparNome(String valor) {
        String limpo = valor == null ? "xml" : valor;
        // Runs of disallowed characters become one dash, then edge dashes and dots are stripped,
        // so " ..a b.. " becomes "a-b"; an empty result falls back to "xml" and long names are cut
        // to 80 characters.
        limpo = limpo.replaceAll("[^a-zA-Z0-9._-]+", "-")
                .replaceAll("-+", "-")
                .replaceAll("(^[-.]+|[-.]+$)", "");
        if (limpo.isBlank()) {
            return "xml";
        }
        return limpo.length() > 80 ? limpo.substring(0, 80) : limpo;
    }
}
