/*
 * Prepares the certificate at most once per process. habilitar registers executar with
 * FiscalContext as its certificate-preparation hook, and executar hands off to a single static
 * Controle. Controle runs, under its monitor, one DiagnosticoInicializacao step labelled total: it
 * loads the saved certificate only when FiscalContext.certificado is null, then always runs the
 * validity step. Concurrent callers wait for that first run and then return without doing
 * anything. A RuntimeException from the run is logged to stderr and not rethrown, so a certificate
 * chosen by hand is left as it is.
 */
package fiscal.nfe.service;

import conexao.diagnostico.DiagnosticoInicializacao;

import fiscal.certificado.VerificarValidadeCertificado;
import fiscal.nfe.FiscalContext;

import java.util.function.BooleanSupplier;

public final class CertificadoAgendadoService {

    /**
     * The three lambdas are the load step, which prints whether loading returned true, the
     * validity step, which constructs a VerificarValidadeCertificado, and the presence test on
     * FiscalContext.certificado.
     */
    private static final Controle CONTROLE = new Controle(
            () -> {
                boolean carregado = DiagnosticoInicializacao.medir("agendador.certificado.carregar",
                        () -> new CertificadoInicializacaoService().carregarSilenciosamente());
                System.out.println("[Agendador][Certificado] carregado=" + carregado);
            },
            () -> DiagnosticoInicializacao.medir(
                    "agendador.certificado.validade",
                    VerificarValidadeCertificado::new
            ),
            () -> FiscalContext.certificado != null
    );

    private CertificadoAgendadoService() {
    }

    public static void habilitar() {
        FiscalContext.configurarPreparacaoCertificado(CertificadoAgendadoService::executar);
    }

    public static void executar() {
        try {
            CONTROLE.executar();
        } catch (RuntimeException e) {
            System.err.println("[Agendador][Certificado] Falha na preparacao; selecao manual preservada.");
        }
    }

    static final class Controle {

        private final Runnable carregar;
        private final Runnable verificarValidade;
        private final BooleanSupplier certificadoPresente;
        private boolean executado;

        Controle(Runnable carregar, Runnable verificarValidade, BooleanSupplier certificadoPresente) {
            this.carregar = carregar;
            this.verificarValidade = verificarValidade;
            this.certificadoPresente = certificadoPresente;
        }

        synchronized void executar() {
            if (executado) {
                return;
            }
            // The flag is set before the work, not after it, so a run that throws is never retried
            // by a later call.
            executado = true;
            DiagnosticoInicializacao.executar(
                    "agendador.certificado.total",
                    () -> {
                        if (!certificadoPresente.getAsBoolean()) {
                            carregar.run();
                        }
                        verificarValidade.run();
                    }
            );
        }
    }
}
