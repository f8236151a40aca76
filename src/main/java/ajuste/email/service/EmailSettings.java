/*
 * Locates and reads the SMTP settings file. The install folder name is a static value guarded by
 * the class lock, and every path is built from it under the root of drive C. carregar reloads the
 * file into a fresh Properties on each call.
 */
package ajuste.email.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Servidor de envio de e-mail (SMTP) do sistema. Fica no arquivo email.properties da pasta do sistema,
 * com as chaves do javax.mail (mail.smtp.host, mail.smtp.port, mail.smtp.auth, mail.smtp.starttls.enable,
 * mail.smtp.ssl.enable, mail.smtp.user, mail.from) e a senha em mail.smtp.senha.
 */
public final class EmailSettings {

    public static final String ARQUIVO = "email.properties";

    /**
     * Shared by all callers. It changes only through configurarLocalInstalacao and is read under
     * the same class lock.
     */
    private static String localInstalacao = "LuccarSystem";

    private EmailSettings() {
    }

    /**
     * Null or blank values are ignored and the previous folder is kept.
     */
    public static synchronized void configurarLocalInstalacao(String novoLocalInstalacao) {
        if (novoLocalInstalacao == null || novoLocalInstalacao.isBlank()) {
            return;
        }
        localInstalacao = novoLocalInstalacao;
    }

    public static synchronized String getLocalInstalacao() {
        return localInstalacao;
    }

    public static Path resolverNoDiretorioInstalacao(String nomeArquivo) {
        // Example: with folder X, ARQUIVO resolves to C:\X\email.properties.
        return Paths.get("C:\\", getLocalInstalacao(), nomeArquivo);
    }

    /**
     * Lê o arquivo a cada envio, assim uma alteração vale sem reiniciar o sistema.
     */
    public static Properties carregar() throws IOException {
        Path arquivo = resolverNoDiretorioInstalacao(ARQUIVO);
        // A missing file becomes an IOException naming the full path rather than an empty
        // Properties, so the send fails visibly.
        if (!Files.exists(arquivo)) {
            throw new IOException("Servidor de e-mail não configurado: " + arquivo.toAbsolutePath());
        }
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(arquivo)) {
            p.load(in);
        }
        return p;
    }
}
