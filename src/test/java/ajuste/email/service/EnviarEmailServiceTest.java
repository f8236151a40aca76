/*
 * Tests e-mail sending against a one-connection fake SMTP server on a free local port. Each
 * instance uses a unique install-folder name. EmailSettings.configurarLocalInstalacao points the
 * settings there, and resolverNoDiretorioInstalacao maps file names into it. The tests write the
 * settings file, send, and inspect the raw SMTP text the server captured. An after-each hook
 * deletes the folder tree after every test.
 */
package ajuste.email.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.mail.MessagingException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EnviarEmailServiceTest {

    /**
     * nanoTime makes the folder name unique per test instance, so runs do not share or delete each
     * other's settings.
     */
    private final String local = "teste-email-" + System.nanoTime();

    @AfterEach
    void limpar() throws Exception {
        Path pasta = EmailSettings.resolverNoDiretorioInstalacao("");
        if (Files.exists(pasta)) {
            try (Stream<Path> s = Files.walk(pasta)) {
                // Reverse order visits children before their parents, so each directory is already
                // empty when its delete is attempted.
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        // a pasta "C:\" criada fora do Windows só sai se ficou vazia
        pasta.toAbsolutePath().getParent().toFile().delete();
    }

    /** Servidor SMTP de uma conexão: responde ao diálogo e devolve o conteúdo recebido depois de DATA. */
    private static CompletableFuture<String> servidor(ServerSocket ss) {
        // supplyAsync runs the server on another thread, because accept blocks until the service
        // under test connects.
        return CompletableFuture.supplyAsync(() -> {
            try (Socket s = ss.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                 PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                StringBuilder dados = new StringBuilder();
                // A 220 greeting must come first, or the client will not start the SMTP exchange.
                out.print("220 teste\r\n");
                out.flush();
                String linha;
                while ((linha = in.readLine()) != null) {
                    String cmd = linha.toUpperCase();
                    if (cmd.startsWith("DATA")) {
                        out.print("354 ok\r\n");
                        out.flush();
                        // Message lines are collected until the lone "." that ends SMTP DATA.
                        // Every other command line is appended too, which is why RCPT TO shows up
                        // in the captured text.
                        while (!(linha = in.readLine()).equals(".")) {
                            dados.append(linha).append('\n');
                        }
                    } else if (cmd.startsWith("QUIT")) {
                        out.print("221 fim\r\n");
                        out.flush();
                        break;
                    } else {
                        dados.append(linha).append('\n');
                    }
                    // Every command except QUIT, including the end of DATA, gets a 250 reply, so
                    // the client keeps going until it sends QUIT.
                    out.print("250 ok\r\n");
                    out.flush();
                }
                return dados.toString();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    void enviaPeloServidorDaConfiguracaoComAnexo() throws Exception {
        EmailSettings.configurarLocalInstalacao(local);
        Path pasta = EmailSettings.resolverNoDiretorioInstalacao("");
        // The settings file and the attachment both live in the install folder, so the folder must
        // exist before anything is written into it.
        Files.createDirectories(pasta);
        Path anexo = pasta.resolve("Orcamento.pdf");
        Files.writeString(anexo, "conteudo do pdf");
        try (ServerSocket ss = new ServerSocket(0)) {
            Files.writeString(pasta.resolve(EmailSettings.ARQUIVO),
                    "mail.smtp.host=localhost\nmail.smtp.port=" + ss.getLocalPort() + "\nmail.from=loja@exemplo.com\n");
            CompletableFuture<String> recebido = servidor(ss);

            new EnviarEmailOrcamentoService(" Cliente@Exemplo.com ", "Orcamento.pdf");

            // The get waits at most 10 seconds, so a client that never connects fails the test
            // instead of hanging it.
            String mensagem = recebido.get(10, TimeUnit.SECONDS);
            assertTrue(mensagem.contains("RCPT TO:<cliente@exemplo.com>"), mensagem);
            assertTrue(mensagem.contains("From: loja@exemplo.com"), mensagem);
            assertTrue(mensagem.contains("Subject: Orcamento"), mensagem);
            assertTrue(mensagem.contains("filename=Orcamento.pdf"), mensagem);
            assertTrue(mensagem.contains("conteudo do pdf"), mensagem);
        }
    }

    @Test
    void semServidorConfiguradoNaoEnvia() {
        EmailSettings.configurarLocalInstalacao(local);
        EnviarEmailService envio = new EnviarEmailService();
        envio.preencher("Assunto", "Corpo", "a@b.com");
        // With no settings file in the fresh folder, enviar must fail with MessagingException and
        // must not try to connect.
        MessagingException e = assertThrows(MessagingException.class, envio::enviar);
        assertTrue(e.getMessage().startsWith("Servidor de e-mail não configurado"));
        // The install folder resolves under the "C:\" root plus the unique name, which is the
        // parent that limpar tries to delete.
        assertEquals(Paths.get("C:\\", local, "x"), EmailSettings.resolverNoDiretorioInstalacao("x"));
    }
}
