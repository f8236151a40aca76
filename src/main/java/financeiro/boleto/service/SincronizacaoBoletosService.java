/*
 * Brings stored boletos up to date one connection at a time. For each connection it takes a lease
 * from the control DAO and may read a remote revision signal. It then pages through the
 * connection's pending boletos and consults each one through BoletosService. Consultations are
 * spaced by a minimum interval held in shared state, which is why the public methods are
 * synchronized. The lease is renewed before each page and each consultation, and released at the
 * end in every case.
 */
package financeiro.boleto.service;

import financeiro.boleto.api.AcessoModuloBoletos;
import financeiro.boleto.api.ApiBoletosClient;
import financeiro.boleto.dao.BoletosDao;
import financeiro.boleto.dao.ConexaoBoletosBackground;
import financeiro.boleto.dao.SincronizacaoBoletosDao;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class SincronizacaoBoletosService {

    /**
     * Page size used when asking the DAO for pending boletos.
     */
    private static final int TAMANHO_PAGINA = 100;

    private final BoletosDao boletos;
    private final SincronizacaoBoletosDao controle;
    private final ApiBoletosClient api;
    private final BoletosService consultas;
    private final long intervaloNanos;
    /**
     * Moment of the last consultation, as System.nanoTime; zero means none yet, so the first
     * consultation never waits.
     */
    private long ultimaConsultaNanos;

    public SincronizacaoBoletosService() {
        this(new ConexaoBoletosBackground(), new ApiBoletosClient(), Duration.ofSeconds(1));
    }

    public SincronizacaoBoletosService(
            BoletosDao.Conexoes conexoes,
            ApiBoletosClient api,
            Duration intervalo) {
        // A zero interval is accepted and disables the wait between consultations.
        if (intervalo.isNegative()) {
            throw new IllegalArgumentException("Intervalo invalido.");
        }
        this.boletos = new BoletosDao(conexoes);
        this.controle = new SincronizacaoBoletosDao(conexoes);
        this.api = Objects.requireNonNull(api);
        this.consultas = new BoletosService(boletos, api);
        this.intervaloNanos = intervalo.toNanos();
    }

    /**
     * Processes every connection the DAO reports as pending, in order, and adds their results
     * field by field. A failure in one connection is counted and does not stop the rest.
     */
    public synchronized Resultado verificar(boolean forcar) throws Exception {
        interrompido();
        List<UUID> conexoes = boletos.conexoesPendentes();
        Resultado total = new Resultado(0, 0, 0, 0, 0);
        for (UUID conexao : conexoes) {
            interrompido();
            total = total.somar(verificar(conexao, forcar));
        }
        return total;
    }

    public synchronized Resultado verificar(UUID conexao, boolean forcar) throws Exception {
        interrompido();
        SincronizacaoBoletosDao.Lease lease = null;
        int verificadas = 0;
        int consultados = 0;
        try {
            SincronizacaoBoletosDao.Aquisicao aquisicao = controle.adquirir(
                    Objects.requireNonNull(conexao),
                    forcar);
            lease = aquisicao.lease();
            if (lease == null) {
                // No lease means the connection is skipped; it counts as busy only when the
                // acquisition reports it occupied.
                return new Resultado(0, 0, 0, aquisicao.ocupada() ? 1 : 0, 0);
            }
            // Effectively final copy so the lambdas below can capture the lease.
            SincronizacaoBoletosDao.Lease dono = lease;
            Long revisao = lease.revisaoObservada();
            if (lease.checarRemoto()) {
                interrompido();
                controle.iniciarChecagem(lease);
                ApiBoletosClient.Atualizacoes sinal = api.atualizacoes(conexao);
                interrompido();
                controle.observar(lease, sinal.revisao());
                revisao = sinal.revisao();
                verificadas = 1;
            }

            // A full pass runs when forced, when the observed revision differs from the last
            // concluded one, or when the periodic check has expired. Otherwise only boletos with
            // pending processing are visited, and the method returns early if there are none.
            boolean completa = forcar
                    || !Objects.equals(lease.ultimaRevisao(), revisao)
                    || SincronizacaoBoletosDao.conferenciaVencida(lease);
            if (!completa && !boletos.temProcessamentoPendente(conexao)) {
                return new Resultado(verificadas, 0, 0, 0, 0);
            }

            // Paging is keyed on the last boleto id seen, so each query resumes after the previous
            // page.
            UUID cursor = null;
            boolean falhou = false;
            while (true) {
                interrompido();
                controle.renovar(lease);
                List<UUID> pagina = boletos.pendentes(conexao, cursor, TAMANHO_PAGINA, !completa);
                if (pagina.isEmpty()) {
                    interrompido();
                    if (falhou) {
                        // The connection is not concluded when any boleto failed, so its revision
                        // stays unconfirmed and a later run sees the difference again.
                        return new Resultado(verificadas, 0, consultados, 0, 1);
                    }
                    if (completa) {
                        // Only a full pass records the revision; a partial pass leaves the last
                        // revision untouched.
                        controle.concluir(lease, revisao);
                    }
                    return new Resultado(verificadas, 1, consultados, 0, 0);
                }
                for (UUID id : pagina) {
                    interrompido();
                    try {
                        consultas.consultarSincronizacao(
                                id,
                                () -> antesConsulta(dono),
                                cx -> controle.validarGravacao(cx, dono));
                        consultados++;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw e;
                    } catch (Exception e) {
                        interrompido();
                        falhou = true;
                    }
                    cursor = id;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        } catch (Exception e) {
            interrompido();
            return new Resultado(verificadas, 0, consultados, 0, 1);
        } finally {
            if (lease != null) {
                try {
                    // Release errors are swallowed so they cannot replace the result or the
                    // exception already on its way out.
                    controle.liberar(lease);
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void antesConsulta(SincronizacaoBoletosDao.Lease lease) throws Exception {
        interrompido();
        // Example: with a one-second interval and the last consultation 300 ms ago, the wait is
        // 700 ms.
        long espera = intervaloNanos - (System.nanoTime() - ultimaConsultaNanos);
        if (ultimaConsultaNanos != 0 && espera > 0) {
            TimeUnit.NANOSECONDS.sleep(espera);
        }
        interrompido();
        // Renewed after sleeping so the wait cannot let the lease lapse before the consultation.
        controle.renovar(lease);
        ultimaConsultaNanos = System.nanoTime();
    }

    /**
     * Throws if the thread was interrupted, then runs the module access check before each step.
     */
    private static void interrompido() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Sincronizacao de boletos interrompida.");
        }
        AcessoModuloBoletos.verificar();
    }

    public record Resultado(
            int conexoesVerificadas,
            int conexoesSincronizadas,
            int boletosConsultados,
            int conexoesOcupadas,
            int falhas) {

        public boolean sucesso() {
            // Busy or skipped connections do not count as failures.
            return falhas == 0;
        }

        private Resultado somar(Resultado outro) {
            return new Resultado(
                    this.conexoesVerificadas + outro.conexoesVerificadas,
                    this.conexoesSincronizadas + outro.conexoesSincronizadas,
                    this.boletosConsultados + outro.boletosConsultados,
                    this.conexoesOcupadas + outro.conexoesOcupadas,
                    this.falhas + outro.falhas);
        }
    }
}
