/*
 * Runs boleto checks on one daemon background thread and publishes an Estado record to listeners.
 * iniciar takes a fresh verifier and executor from the suppliers and schedules solicitar every 60
 * seconds. solicitar hands the slow check to executar on that same executor. A busy flag and a
 * generation counter, both guarded by the object lock, keep checks from overlapping and drop
 * results from a run that parar or a restart has superseded. Whenever
 * AcessoModuloBoletos.podeAbrirFinanceiro() returns false, these steps call parar instead.
 */
package financeiro.boleto.service;

import financeiro.boleto.api.AcessoModuloBoletos;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Acompanha os boletos periodicamente e nunca sobrepoe consultas. */
public final class AgendadorBoletos {
    /**
     * Seam for the bank check; the boolean asks for a forced check, and any exception becomes a
     * failure status in executar.
     */
    @FunctionalInterface interface Verificador {
        SincronizacaoBoletosService.Resultado verificar(boolean forcar) throws Exception;
    }

    /** Estado publicado para a tela, sem expor infraestrutura ao operador. */
    public record Estado(boolean ativo, boolean executando, String mensagem,
                         int boletosConsultados, boolean falha) {}

    /**
     * nextLong(5, 16) excludes 16, so the first check comes 5 to 15 seconds after iniciar.
     */
    private static final AgendadorBoletos INSTANCIA = new AgendadorBoletos(() -> {
        SincronizacaoBoletosService service = new SincronizacaoBoletosService();
        return service::verificar;
    }, () -> Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "erp-boletos-sincronizacao");
        // Daemon, so a pending schedule does not keep the JVM alive.
        t.setDaemon(true);
        return t;
    }), ThreadLocalRandom.current().nextLong(5, 16));

    private final Supplier<Verificador> verificadores;
    /**
     * Suppliers because parar shuts the executor down for good, and each iniciar needs a new one.
     */
    private final Supplier<ScheduledExecutorService> executores;
    private final long atrasoInicial;
    private final CopyOnWriteArrayList<Consumer<Estado>> ouvintes = new CopyOnWriteArrayList<>();
    private ScheduledExecutorService executor;
    private Verificador verificador;
    /**
     * Raised by every iniciar and parar; a run captured under an older value discards its result.
     */
    private long geracao;
    private boolean ocupado;
    /**
     * A forced request that arrives while busy is remembered here; non-forced ones are simply
     * dropped.
     */
    private boolean forcarDepois;
    /**
     * Volatile so estado() on any thread sees the last published record without the lock.
     */
    private volatile Estado estado = new Estado(false, false,
            "Acompanhamento automatico pausado.", 0, false);

    AgendadorBoletos(Supplier<Verificador> verificadores,
                     Supplier<ScheduledExecutorService> executores, long atrasoInicial) {
        this.verificadores = Objects.requireNonNull(verificadores);
        this.executores = Objects.requireNonNull(executores);
        this.atrasoInicial = atrasoInicial;
    }

    public static AgendadorBoletos instancia() { return INSTANCIA; }

    public Estado estado() { return estado; }

    public AutoCloseable ouvir(Consumer<Estado> ouvinte) {
        ouvintes.add(Objects.requireNonNull(ouvinte));
        // Removes one equal occurrence, so a listener added twice needs two closes.
        return () -> ouvintes.remove(ouvinte);
    }

    public synchronized void iniciar() {
        if (!AcessoModuloBoletos.podeAbrirFinanceiro()) { parar(); return; }
        if (executor != null) return;
        verificador = verificadores.get();
        executor = executores.get();
        geracao++;
        publicar(new Estado(true, false, "Acompanhamento automatico ativo.", 0, false));
        // The next tick cannot start while the queued executar runs, because the executor has a
        // single thread.
        executor.scheduleWithFixedDelay(() -> solicitar(false), atrasoInicial, 60, TimeUnit.SECONDS);
    }

    public void sincronizarAgora() { solicitar(true); }

    private synchronized void solicitar(boolean forcar) {
        if (!AcessoModuloBoletos.podeAbrirFinanceiro()) { parar(); return; }
        if (executor == null) return;
        if (ocupado) { forcarDepois |= forcar; return; }
        ocupado = true;
        // Captured now so executar uses the generation and verifier current at request time, even
        // if parar clears the fields.
        long ciclo = geracao;
        Verificador trabalho = verificador;
        publicar(new Estado(true, true, "Verificando atualizacoes dos boletos...", 0, false));
        executor.execute(() -> executar(ciclo, trabalho, forcar));
    }

    /**
     * The bank check runs with no lock held, so parar can take the lock and interrupt it through
     * shutdownNow.
     */
    private void executar(long ciclo, Verificador trabalho, boolean forcar) {
        if (!AcessoModuloBoletos.podeAbrirFinanceiro()) {
            // Stops only if no restart happened since the request, so a stale run cannot stop a
            // newer schedule.
            synchronized (this) { if (ciclo == geracao) parar(); }
            return;
        }
        Estado resultado;
        try {
            SincronizacaoBoletosService.Resultado r = trabalho.verificar(forcar);
            // Priority: failures, then connections busy elsewhere, then the count consulted, else
            // the idle message.
            String texto = r.falhas() > 0
                    ? "Algumas conexoes nao foram atualizadas. Uma nova tentativa sera feita; os registros foram preservados."
                    : r.conexoesOcupadas() > 0
                    ? "Outra estacao esta atualizando boletos. Os dados locais serao atualizados na proxima verificacao."
                    : r.boletosConsultados() > 0
                    ? "Situacao conferida no banco: " + r.boletosConsultados() + " boleto(s)."
                    : "Acompanhamento automatico ativo. Nenhuma consulta de cobranca necessaria agora.";
            resultado = new Estado(true, false, texto, r.boletosConsultados(), r.falhas() > 0);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            resultado = new Estado(true, false,
                    "Atualizacao interrompida; sera retomada na proxima verificacao.", 0, false);
        } catch (Exception e) {
            resultado = new Estado(true, false,
                    "Nao foi possivel atualizar os boletos. Confira a conexao e a atualizacao do modulo.", 0, true);
        }
        synchronized (this) {
            // Stale run: parar already reset the flags and published the paused state.
            if (ciclo != geracao || executor == null) return;
            ocupado = false;
            publicar(resultado);
            // Still under the lock, so the forced check is queued right behind this one.
            if (forcarDepois) { forcarDepois = false; solicitar(true); }
        }
    }

    public synchronized void parar() {
        geracao++;
        ScheduledExecutorService anterior = executor;
        executor = null;
        verificador = null;
        ocupado = false;
        forcarDepois = false;
        // Interrupts a running check and drops queued ticks.
        if (anterior != null) anterior.shutdownNow();
        publicar(new Estado(false, false, "Acompanhamento automatico pausado.", 0, false));
    }

    /**
     * Every caller holds the object lock, so listeners run on the caller's thread inside it.
     */
    private void publicar(Estado novo) {
        estado = novo;
        for (Consumer<Estado> ouvinte : ouvintes) {
            // Swallowed so remaining listeners are still notified and the scheduler thread keeps
            // going.
            try { ouvinte.accept(novo); } catch (RuntimeException ignorada) { }
        }
    }
}
