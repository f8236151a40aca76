/*
 * Spaces out queries per account. Each call to aguardar blocks for the requested minimum or until
 * the account's booked instant, whichever is later, then books the next slot 7000 ms after it
 * wakes. The clock and the sleep are injectable; by default they use System.nanoTime in
 * milliseconds and Thread.sleep.
 */
package financeiro.conciliacao.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

final class RitmoConsultasInter {
    private final LongSupplier agora;
    private final Pausa pausa;
    private final Map<UUID, Long> proximas = new HashMap<>();

    RitmoConsultasInter() { this(() -> System.nanoTime() / 1_000_000, Thread::sleep); }

    RitmoConsultasInter(LongSupplier agora, Pausa pausa) {
        this.agora = agora;
        this.pausa = pausa;
    }

    synchronized void aguardar(UUID conta, long esperaMinima) throws InterruptedException {
        long instante = agora.getAsLong();
        // For an account with no booking the map term is zero, so only esperaMinima applies;
        // sleeping inside the synchronized method also holds back calls for other accounts.
        long espera = Math.max(esperaMinima, proximas.getOrDefault(conta, instante) - instante);
        if (espera > 0) pausa.dormir(espera);
        proximas.put(conta, agora.getAsLong() + 7_000);
    }

    @FunctionalInterface
    interface Pausa {
        void dormir(long milissegundos) throws InterruptedException;
    }
}
