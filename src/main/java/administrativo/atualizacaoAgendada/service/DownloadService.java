/*
 * Downloads a URL to a local path, resolving relative URLs against the domain given at
 * construction. Bytes go to a temporary file in the destination's folder. That file replaces the
 * destination only when at least one byte was read; otherwise the destination is deleted and false
 * is returned.
 */
package administrativo.atualizacaoAgendada.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DownloadService {

    private final String dominio;

    public DownloadService(String dominio) {
        // A trailing slash is added when missing, so resolverUrl can append a relative path
        // directly.
        this.dominio = dominio.endsWith("/") ? dominio : dominio + "/";
    }

    public boolean download(String pathLocal, String stringUrl) {
        try {
            URL url = resolverUrl(stringUrl);

            File destino = new File(pathLocal);
            File pasta = destino.getParentFile();

            if (pasta != null && !pasta.isDirectory()) {
                pasta.mkdirs();
            }

            boolean escreveu = false;

            // Created next to the destination, so the later Files.move stays within the same
            // directory.
            File temp = File.createTempFile("download", ".tmp", destino.getAbsoluteFile().getParentFile());
            try {
                try (InputStream is = url.openStream(); FileOutputStream fos = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    int lidos;
                    while ((lidos = is.read(buffer)) >= 0) {
                        if (lidos > 0) escreveu = true;
                        fos.write(buffer, 0, lidos);
                    }
                }

                if (escreveu) {
                    Files.move(temp.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    return true;
                }
            } finally {
                // After a successful move the temporary path no longer exists, so this delete only
                // has an effect when nothing was written or the copy threw.
                temp.delete();
            }

            // An empty response also removes any previous file at the destination.
            destino.delete();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private URL resolverUrl(String stringUrl) throws Exception {
        URI uri = URI.create(stringUrl);
        if (uri.isAbsolute()) return uri.toURL();
        return new URL(dominio + stringUrl);
    }
}
