/*
 * Archives NF-e XML only when its mod element holds 65, either as sent or as generated before
 * signing. Both package entry points delegate to one private method with their own directory
 * property, default folder, file suffix and error prefix. That method returns an empty string when
 * the XML is skipped, the absolute path when written, or an error text when writing fails, so
 * callers can tell the three apart.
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

final class XmlEnvioNfceWriter {
    private static final String DIRETORIO_ENVIADOS_PADRAO = "C:\\ExemploSoft\\xml-nfce-enviados";
    private static final String DIRETORIO_GERADOS_PADRAO = "C:\\ExemploSoft\\xml-nfce-gerados";
    private static final DateTimeFormatter FORMATO_DIA = DateTimeFormatter.BASIC_ISO_DATE;
    private static final DateTimeFormatter FORMATO_ARQUIVO = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");
    /**
     * The optional prefix allows namespaced tags and \b rejects longer names:
     * "<nfe:mod>65</nfe:mod>" matches, while "<model>65</model>" and "<mod>55</mod>" do not.
     */
    private static final Pattern MODELO_NFCE =
            Pattern.compile("<(?:[A-Za-z0-9_-]+:)?mod\\b[^>]*>\\s*65\\s*</(?:[A-Za-z0-9_-]+:)?mod>");
    private static final Pattern CHAVE_NFE = Pattern.compile("Id=\"NFe([0-9]{44})\"");
    /**
     * Counter independent of the one in XmlDebugWriter, shared by both entry points.
     */
    private static final AtomicLong SEQUENCIA = new AtomicLong();

    private XmlEnvioNfceWriter() {
    }

    static String salvarSeNfce(String xml) {
        return salvarSeNfce(xml,
                "alra.nfce.xml.envio.dir",
                DIRETORIO_ENVIADOS_PADRAO,
                "nfce-enviada-sefaz.xml",
                "ERRO ao arquivar XML enviado da NFC-e: ");
    }

    static String salvarGeradoSeNfce(String xml) {
        return salvarSeNfce(xml,
                "alra.nfce.xml.gerado.dir",
                DIRETORIO_GERADOS_PADRAO,
                "nfce-gerada-antes-assinatura.xml",
                "ERRO ao arquivar XML gerado da NFC-e: ");
    }

    private static String salvarSeNfce(String xml,
                                      String propriedadeDiretorio,
                                      String diretorioPadrao,
                                      String sufixoArquivo,
                                      String mensagemErro) {
        // Skipping happens before any directory is created, so non-matching XML leaves nothing on
        // disk.
        if (!ehNfce(xml)) {
            return "";
        }
        try {
            Path diretorio = Paths.get(
                    System.getProperty(propriedadeDiretorio, diretorioPadrao),
                    LocalDate.now().format(FORMATO_DIA));
            Files.createDirectories(diretorio);

            String chave = extrairChave(xml);
            // The key comes only from the Id attribute and the fixed suffix ends the name, e.g.
            // timestamp-0007-key-nfce-enviada-sefaz.xml.
            String nomeArquivo = FORMATO_ARQUIVO.format(LocalDateTime.now())
                    + "-" + String.format("%04d", SEQUENCIA.incrementAndGet())
                    + (chave.isBlank() ? "" : "-" + chave)
                    + "-" + sufixoArquivo;

            Path arquivo = diretorio.resolve(nomeArquivo);
            // CREATE_NEW turns an existing name into the error text instead of overwriting an
            // archived file.
            Files.writeString(arquivo, xml, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE);
            return arquivo.toAbsolutePath().toString();
        } catch (Exception ex) {
            return mensagemErro + ex.getClass().getSimpleName() + ": " + ex.getMessage();
        }
    }

    private static boolean ehNfce(String xml) {
        return xml != null && !xml.isBlank() && MODELO_NFCE.matcher(xml).find();
    }

    private static String extrairChave(String xml) {
        // Reached only after ehNfce, so xml is non-null here.
        Matcher matcher = CHAVE_NFE.matcher(xml);
        return matcher.find() ? matcher.group(1) : "";
    }
}
