/*
 * Keeps process-wide print settings in static fields: the installation folder used to build paths
 * under the C: drive root, and the delay between prints. A null or blank folder passed to
 * configurar keeps the previous folder, but the delay is always replaced.
 */
package impressao.config;

import impressao.model.AlvoImpressao;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class ImpressaoRuntimeConfig {

    private static String localInstalacao = "ExemploSoft";
    private static int tempoEntreImpressao = 1000;

    private ImpressaoRuntimeConfig() {
    }

    public static void configurar(String localInstalacao, int tempoEntreImpressao) {
        if (localInstalacao != null && !localInstalacao.isBlank()) {
            ImpressaoRuntimeConfig.localInstalacao = localInstalacao;
        }
        ImpressaoRuntimeConfig.tempoEntreImpressao = tempoEntreImpressao;
    }

    public static int getTempoEntreImpressao() {
        return tempoEntreImpressao;
    }

    public static Path arquivoSistema(String nomeArquivo) {
        // Example: the default folder and "OS.pdf" give C:\ExemploSoft\OS.pdf. normalize also
        // resolves any "." or ".." parts.
        return Paths.get("C:\\", localInstalacao, nomeArquivo).toAbsolutePath().normalize();
    }

    public static Path arquivoPdf(AlvoImpressao alvo) {
        return arquivoSistema(nomeArquivoPdf(alvo));
    }

    /**
     * Targets not listed, such as COZINHA or PEDIDO, all get the same name, "Orcamento.pdf".
     */
    static String nomeArquivoPdf(AlvoImpressao alvo) {
        if (alvo == AlvoImpressao.ORDEM_SERVICO) {
            return "OS.pdf";
        }
        if (alvo == AlvoImpressao.DUPLICATA_COMPROVANTE) {
            return "ComprovanteDuplicata.pdf";
        }
        if (alvo == AlvoImpressao.DUPLICATA_RENEGOCIADA) {
            return "Duplicata.pdf";
        }
        return "Orcamento.pdf";
    }
}
