/*
 * Runs pg_dump against the configured server and writes the copy to a temporary file. The
 * temporary file replaces the final one only if pg_dump exits with 0. The executable is looked for
 * in the detected Windows PostgreSQL installation, with a fallback to the command on the PATH.
 * Connection data comes from DatabaseSettings, and the result path is published through
 * AppContext.
 */
package conexao;

import core.model.AppContext;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Cópia de segurança do banco local com o pg_dump (formato custom, restaurável pelo pg_restore).
 *
 * O arquivo é BKP{tipo}.backup na pasta backup da instalação: tipo 1 é a cópia agendada, tipo 2 a
 * feita antes de uma importação. Cada cópia substitui a anterior do mesmo tipo, e o caminho da
 * última vai para AppContext.atualizarBackup (de onde o backup em nuvem a lê).
 */
public class backUp {

    /**
     * Devolve true com a cópia gravada. Uma falha do pg_dump lança a exceção com a mensagem dele,
     * para que quem chamou não siga sem a cópia.
     */
    public boolean fazerBack(int tipo) throws IOException, InterruptedException {
        // The folder is always on drive C, under the installation folder named by
        // AppContext.localInstalacao. It is created when missing.
        File pasta = new File("C:\\" + AppContext.localInstalacao + "\\backup");
        if (!pasta.isDirectory() && !pasta.mkdirs()) {
            throw new IOException("Não foi possível criar a pasta de backup " + pasta.getAbsolutePath());
        }
        File arquivo = new File(pasta, "BKP" + tipo + ".backup");
        // pg_dump writes to .tmp, so a failed run never overwrites the last good copy of the same
        // type.
        File temporario = new File(pasta, "BKP" + tipo + ".backup.tmp");

        ProcessBuilder processo = new ProcessBuilder(List.of(pgDump(),
                "-h", DatabaseSettings.getIpServidor(),
                "-p", DatabaseSettings.getPorta(),
                "-U", DatabaseSettings.getUser(),
                "-F", "c",
                "-f", temporario.getAbsolutePath(),
                DatabaseSettings.getDataBase()));
        // The password goes to pg_dump through the PGPASSWORD environment variable, so it is not
        // part of the command-line arguments and pg_dump does not stop to ask for it.
        processo.environment().put("PGPASSWORD", DatabaseSettings.getSenha());
        // Merges stderr into stdout so there is a single stream to drain. It is read to the end
        // before waitFor, so a full output pipe cannot block the process, and the captured text is
        // what the failure message reports.
        processo.redirectErrorStream(true);
        Process execucao = processo.start();
        String saida = new String(execucao.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (execucao.waitFor() != 0) {
            // On a non-zero exit the partial temporary file is removed and the previous backup is
            // left as it was.
            temporario.delete();
            throw new IOException("Falha no backup do banco de dados: " + saida.trim());
        }
        // The old file is deleted before the rename because File.renameTo is not guaranteed to
        // replace a file that already exists.
        if (arquivo.exists() && !arquivo.delete()) {
            throw new IOException("Não foi possível substituir " + arquivo.getAbsolutePath());
        }
        if (!temporario.renameTo(arquivo)) {
            throw new IOException("Não foi possível gravar " + arquivo.getAbsolutePath());
        }
        // The path is published only after the final file is in place.
        AppContext.atualizarBackup(arquivo.getAbsolutePath());
        return true;
    }

    /**
     * O pg_dump da instalação do PostgreSQL no Windows, ou o do PATH.
     */
    private static String pgDump() {
        // Both Program Files folders are passed in, so the detection can cover a 32-bit or a
        // 64-bit PostgreSQL installation.
        ConexaoBD.InstalacaoPostgres instalacao = ConexaoBD.detectarInstalacaoPostgres(
                new File("C:\\Program Files (x86)"), new File("C:\\Program Files"));
        // pastaProgramFiles is appended directly to "C:\Program Files", so it must carry its own
        // suffix, such as " (x86)", or be empty. The version then selects the
        // PostgreSQL\<versao>\bin folder.
        File windows = new File("C:\\Program Files" + instalacao.pastaProgramFiles() + "\\PostgreSQL\\"
                + instalacao.versao() + "\\bin\\pg_dump.exe");
        // If that file does not exist, plain "pg_dump" is returned and the process start relies on
        // the PATH to find it.
        return windows.isFile() ? windows.getAbsolutePath() : "pg_dump";
    }
}
