/*
 * Uploads a finished backup file to cloud storage through BackupEndpoint and then records the send
 * date through BackupDao. enviarSeNecessario first logs the file. It then checks that the system
 * is active and that the file exists and is not empty. Next it uploads with the token and system
 * id held in AdministrativoContext, and finally stamps the date. Every outcome becomes a boolean
 * plus a log line with the elapsed time; no exception leaves the method.
 */
package administrativo.atualizacaoAgendada.service;

import administrativo.AdministrativoContext;
import administrativo.atualizacaoAgendada.dao.BackupDao;
import administrativo.atualizacaoAgendada.endpoint.BackupEndpoint;

import norvotor.ui.metodos.Datas;

import core.permissao.Modulos;

import java.io.File;
import java.util.Date;
import java.util.Locale;

public class BackupNuvemService {

    private final BackupDao dao = new BackupDao();

    /**
     * Returns true only when both the upload and the date update finish. An exception from either
     * makes it false, so a completed upload followed by a failed date write still reports false.
     */
    public boolean enviarSeNecessario(File backupFile) {
        long inicio = System.currentTimeMillis();
        try {
            // Both helpers accept a null file, which is why this log line can run before the null
            // check below.
            System.out.println("[BackupNuvemService] Verificando envio. arquivo="
                    + caminho(backupFile) + ", tamanho=" + formatarBytes(backupFile));

            if (!Modulos.isSISTEMAATIVO()) {
                System.out.println("[BackupNuvemService] Ignorado: sistema nao ativo. duracao=" + duracao(inicio));
                return false;
            }

            if (backupFile == null || !backupFile.exists() || backupFile.length() == 0) {
                System.out.println("[BackupNuvemService] Ignorado: arquivo inexistente ou vazio. duracao=" + duracao(inicio));
                return false;
            }

            System.out.println("[BackupNuvemService] Iniciando upload. idSistema="
                    + AdministrativoContext.idSistema + ", arquivo=" + backupFile.getName());
            BackupEndpoint endpoint = new BackupEndpoint();
            endpoint.uploadDiretoS3(AdministrativoContext.token, AdministrativoContext.idSistema, backupFile);

            // Reached only when uploadDiretoS3 returns without throwing, so a failed upload leaves
            // the previous send date untouched.
            dao.atualizarDataUltimoEnvio(Datas.dataBanco(new Date()));
            System.out.println("[BackupNuvemService] Upload concluido e data atualizada. duracao=" + duracao(inicio));
            return true;
        } catch (Exception e) {
            System.err.println("[BackupNuvemService] Erro depois de " + duracao(inicio) + ": " + e.getMessage());
            e.printStackTrace(System.err);
            return false;
        }
    }

    private static String caminho(File arquivo) {
        return arquivo == null ? "null" : arquivo.getAbsolutePath();
    }

    private static String duracao(long inicioMillis) {
        long duracaoMillis = System.currentTimeMillis() - inicioMillis;
        // Example: 1500 ms gives "1500 ms (1.5 s)".
        return duracaoMillis + " ms (" + (duracaoMillis / 1000D) + " s)";
    }

    private static String formatarBytes(File arquivo) {
        if (arquivo == null || !arquivo.exists()) {
            return "0 bytes";
        }
        long bytes = arquivo.length();
        // Example: 5242880 bytes gives "5.00 MB". Locale.US keeps the dot as the decimal separator
        // whatever the default locale is.
        double megabytes = bytes / 1024d / 1024d;
        return bytes + " bytes (" + String.format(java.util.Locale.US, "%.2f MB", megabytes) + ")";
    }
}
