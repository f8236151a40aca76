/*
 * Runs initialization steps on the JavaFX thread and waits for them, while letting encerrar cancel
 * whatever is still queued. Work called from the FX thread runs inline. Otherwise it is wrapped in
 * a FutureTask, recorded in pendentes, handed to agendar and awaited. Once encerrada is set, every
 * later call throws CancellationException, and so does every queued task when it finally runs.
 */
package br.com.elvavel.elvavel;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class InicializacaoFx {

    private final BooleanSupplier naThreadFx;
    private final Consumer<Runnable> agendar;
    private final Set<FutureTask<Void>> pendentes = new HashSet<>();
    private volatile boolean encerrada;

    InicializacaoFx(BooleanSupplier naThreadFx, Consumer<Runnable> agendar) {
        this.naThreadFx = naThreadFx;
        this.agendar = agendar;
    }

    boolean estaEncerrada() {
        return encerrada;
    }

    void verificarAtiva() {
        if (encerrada || Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Inicializacao encerrada.");
        }
    }

    void executarEAguardar(Runnable operacao) throws Exception {
        verificarAtiva();
        if (naThreadFx.getAsBoolean()) {
            operacao.run();
            return;
        }

        FutureTask<Void> tarefa = new FutureTask<>(() -> {
            verificarAtiva();
            operacao.run();
            return null;
        });
        synchronized (this) {
            // Checked again under the lock so that a task cannot be registered after encerrar has
            // already cleared the set.
            verificarAtiva();
            pendentes.add(tarefa);
        }
        try {
            agendar.accept(tarefa);
            // If encerrar cancels the task, get throws CancellationException, which passes up to
            // the caller.
            tarefa.get();
            verificarAtiva();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        } catch (ExecutionException e) {
            // An exception thrown by the operation is rethrown unchanged, while an Error is
            // wrapped in IllegalStateException.
            Throwable causa = e.getCause();
            if (causa instanceof Exception exception) {
                throw exception;
            }
            throw new IllegalStateException(causa);
        } finally {
            tarefa.cancel(false);
            synchronized (this) {
                pendentes.remove(tarefa);
            }
        }
    }

    synchronized void encerrar() {
        encerrada = true;
        for (FutureTask<Void> tarefa : pendentes) {
            tarefa.cancel(false);
        }
        pendentes.clear();
    }
}
