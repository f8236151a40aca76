/*
 * Uploads backup files through a signed URL issued by the backend, lists the backups stored for a
 * system id, and downloads one backup to disk. The upload runs in two steps: solicitarUrlAssinada
 * POSTs the file name, extrairUploadUrl pulls the URL out of the reply, and uploadDiretoS3 then
 * PUTs the file to it. One HttpClient is shared by every request of an instance. Uploads throw on
 * failure, while listing and downloading report failures through the strings they return.
 */
package administrativo.atualizacaoAgendada.endpoint;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackupEndpoint {

    /**
     * The 20-second limit covers only opening the connection; the list and download requests set
     * no overall timeout of their own.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(20))
            .build();

    // Endpoints hard-coded
    private static final String URL_PRESIGN =
            System.getProperty("norvotor.crm.url", "https://app.crm-servidor.example/crm-v1") + "/backup/url-assinada";

    /**
     * These URLs are built once when the class loads, so setting norvotor.crm.url after that has
     * no effect here.
     */
    private static final String URL_LIST =
            System.getProperty("norvotor.crm.url", "https://app.crm-servidor.example/crm-v1") + "/backup/list/";

    private static final String URL_DOWNLOAD =
            System.getProperty("norvotor.crm.url", "https://app.crm-servidor.example/crm-v1") + "/backup/download/";

    /**
     * Solicita uma URL assinada ao backend e faz upload do arquivo diretamente para o S3
     */
    public void uploadDiretoS3(String token, String idSistema, File backup) throws Exception {
        long inicioTotal = System.currentTimeMillis();
        // The id is joined to the file name with no separator, so id 123 and file BKP4.backup give
        // 123BKP4.backup, the same name downloadBackup builds for number 4.
        String nomeArquivo = idSistema + backup.getName();

        System.out.println("[BackupEndpoint] Solicitando URL assinada. nomeArquivo=" + nomeArquivo
                + ", tamanho=" + formatarBytes(backup));

        String presignedUrl = solicitarUrlAssinada(token, nomeArquivo);

        // A reply with no uploadUrl field makes extrairUploadUrl return null, which ends here
        // before any upload starts.
        if (presignedUrl == null || presignedUrl.isBlank()) {
            throw new IllegalStateException("Falha ao obter URL pré-assinada.");
        }

        System.out.println("[BackupEndpoint] URL assinada recebida. iniciando upload S3.");

        // The PUT carries no Authorization header; only the URL returned by the backend is used,
        // and the file is streamed from disk with up to ten minutes allowed.
        HttpRequest.Builder putBuilder = HttpRequest.newBuilder()
                .uri(URI.create(presignedUrl))
                .timeout(Duration.ofMinutes(10))
                .PUT(HttpRequest.BodyPublishers.ofFile(backup.toPath()));

        long inicioUpload = System.currentTimeMillis();
        HttpResponse<String> resp = httpClient.send(putBuilder.build(), HttpResponse.BodyHandlers.ofString());
        int sc = resp.statusCode();
        // Only 200 and 204 count as success; any other status, other 2xx codes included, reaches
        // the exception below.
        if (sc == 200 || sc == 204) {
            System.out.println("[BackupEndpoint] Upload S3 OK. http=" + sc
                    + ", tempoUpload=" + duracao(inicioUpload)
                    + ", tempoTotal=" + duracao(inicioTotal));
            return;
        }

        throw new RuntimeException("Falha no upload S3. HTTP " + sc + " Body: " + recorte(resp.body(), 300));
    }

    /**
     * Envia JSON:
     * { "nomeArquivo": "..." }
     * e extrai da resposta o campo "uploadUrl".
     */
    private String solicitarUrlAssinada(String token, String nomeArquivo) throws Exception {
        long inicio = System.currentTimeMillis();
        String bodyJson = "{"
                + "\"nomeArquivo\":\"" + escapeJson(nomeArquivo) + "\""
                + "}";

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(URL_PRESIGN))
                .timeout(Duration.ofSeconds(30))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(bodyJson))
                .build();

        HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() != 200) {
            throw new RuntimeException("Erro ao solicitar URL pré-assinada. HTTP " + resp.statusCode()
                    + " Body: " + recorte(resp.body(), 300));
        }

        System.out.println("[BackupEndpoint] Backend retornou URL assinada. http=" + resp.statusCode()
                + ", duracao=" + duracao(inicio));
        return extrairUploadUrl(resp.body());
    }

    private String extrairUploadUrl(String json) {
        // Finds the first "uploadUrl" string value without parsing the JSON and returns the text
        // between the quotes as written; an absent key or an empty value yields null.
        Pattern p = Pattern.compile("\"uploadUrl\"\\s*:\\s*\"([^\"]+)\"");
        Matcher m = p.matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private String escapeJson(String s) {
        // Backslashes are doubled before quotes are escaped, because in the other order the
        // backslash added before each quote would be doubled too; a"b becomes a\"b.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String recorte(String s, int max) {
        if (s == null) return null;
        // Null stays null; with max 300, a 500-character body becomes its first 300 characters
        // plus "...".
        return (s.length() <= max) ? s : s.substring(0, max) + "...";
    }

    private static String duracao(long inicioMillis) {
        long duracaoMillis = System.currentTimeMillis() - inicioMillis;
        // For example, 1500 elapsed milliseconds print as "1500 ms (1.5 s)".
        return duracaoMillis + " ms (" + (duracaoMillis / 1000.0) + " s)";
    }

    private static String formatarBytes(File arquivo) {
        if (arquivo == null || !arquivo.exists()) return "0 bytes";
        long bytes = arquivo.length();
        // Locale.US keeps the dot as decimal separator; 5242880 bytes print as "5242880 bytes
        // (5.00 MB)", and a null or missing file as "0 bytes".
        double mb = bytes / 1024.0 / 1024.0;
        return bytes + " bytes (" + String.format(Locale.US, "%.2f MB", mb) + ")";
    }

    // --------------------------
    // Listagem de Backup
    // --------------------------
    public String listBackupById(String token, String idSistema) {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(URL_LIST + idSistema))
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();

        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new RuntimeException("Status code: " + response.statusCode());
            }
            return response.body();
        } catch (Exception e) {
            System.out.println("Erro ao listar backups: " + e.getMessage());
            return "";
        }
    }

    // --------------------------
    // Download de Backup
    // --------------------------
    public String downloadBackup(String token, int numBackup, String path, String idSistema) {
        // For id 123 and number 4 this requests .../backup/download/123BKP4.backup.
        String url = URL_DOWNLOAD + idSistema + "BKP" + numBackup + ".backup";

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();

        try {
            HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() != 200) {
                throw new RuntimeException("Status code: " + response.statusCode());
            }

            // The whole file is already in memory at this point. The ".backup" suffix is added
            // only when missing, and Files.write creates the file or overwrites an existing one.
            String outputPath = path.endsWith(".backup") ? path : path + ".backup";
            Files.write(Path.of(outputPath), response.body());
            return "Arquivo baixado com sucesso:\n" + outputPath;

        } catch (Exception e) {
            // Errors come back as text starting with "Erro" rather than as exceptions, so callers
            // must inspect the string.
            return "Erro ao fazer download do backup:\n" + e.getMessage();
        }
    }
}
