/*
 * Decides, when constructed, whether to launch an external updater. It reads the published version
 * from versaoNew.conf in the install folder and compares it with the running version through
 * VersaoComparador. Only when the published version is greater does it copy the bundled batch
 * script into the install folder and start it. Each IOException is either printed to standard
 * error or ignored, so none reaches the caller.
 */
package core.util;

import core.model.AppContext;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;

public class AtualizarPrograma {

    private static final String RECURSO_ATUALIZADOR = "/scripts/atualizar.bat";

    public AtualizarPrograma() {
        // Stays empty if the file cannot be read, and becomes null if the file has no lines;
        // VersaoComparador finds no numeric parts in either, so no update starts.
        String versaoNewSistema = "";
        try {
            FileReader arq = new FileReader("C:\\" + AppContext.localInstalacao + "\\versaoNew.conf");
            try (BufferedReader lerArq = new BufferedReader(arq)) {
                versaoNewSistema = lerArq.readLine();
            }
            arq.close();
        } catch (IOException e) {
            
        }

        // Preferencia: versao completa. Cai para o numero inteiro legado
        // se a versao completa nao estiver preenchida.
        String versaoAtual = AppContext.versaoSistema != null && !AppContext.versaoSistema.isBlank()
                ? AppContext.versaoSistema
                : String.valueOf(AppContext.versao);

        // Executa o atualizador somente se a versao nova for maior que a instalada.
        if (VersaoComparador.maiorQue(versaoNewSistema, versaoAtual)) {
            // The script is copied again before each launch, so it matches the one packaged with
            // the running code; if the copy fails, any file already at this path is still started
            // below.
            Path atualizador = Path.of("C:\\" + AppContext.localInstalacao, "atualizar.bat");
            try {
                instalarScriptAtualizacao(atualizador);
            } catch (IOException e) {
                System.err.println("[AtualizarPrograma] Nao foi possivel atualizar o script: " + e.getMessage());
            }
            try {
                // The current pid and the process start time in epoch milliseconds (0 when the
                // platform does not report it) are passed as the script's two arguments.
                long pidOrigem = ProcessHandle.current().pid();
                long inicioOrigem = ProcessHandle.current()
                    .info()
                    .startInstant()
                    .map(Instant::toEpochMilli)
                    .orElse(0L);
                // Inicia o .bat DESACOPLADO: o Java nao espera o fim dele.
                new ProcessBuilder("cmd.exe", "/C", "start", "", atualizador.toString(),
                        Long.toString(pidOrigem), Long.toString(inicioOrigem))
                        .start();
            } catch (IOException e) {
                System.err.println("[AtualizarPrograma] Nao foi possivel iniciar o atualizador: " + e.getMessage());
            }
        }
    }

    /**
     * Overwrites destino with the classpath resource, replacing any existing file, and throws
     * IOException when the resource is not on the classpath.
     */
    static void instalarScriptAtualizacao(Path destino) throws IOException {
        try (InputStream entrada = AtualizarPrograma.class.getResourceAsStream(RECURSO_ATUALIZADOR)) {
            if (entrada == null) {
                throw new IOException("recurso " + RECURSO_ATUALIZADOR + " nao encontrado");
            }
            Files.copy(entrada, destino, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
