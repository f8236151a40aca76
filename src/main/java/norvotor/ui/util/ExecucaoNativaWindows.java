/*
 * Wraps an Executor so every submitted task runs on it with any Throwable swallowed, and a failing
 * native call never escapes to the executor's thread.
 */
package norvotor.ui.util;

import java.util.Objects;
import java.util.concurrent.Executor;

final class ExecucaoNativaWindows {

    private final Executor executor;

    ExecucaoNativaWindows(Executor executor) {
        this.executor = Objects.requireNonNull(executor);
    }

    void executar(Runnable tarefa) {
        executor.execute(() -> {
            try {
                tarefa.run();
            } catch (Throwable ignorado) {
                // Falhas da tarefa nativa são ignoradas.
            }
        });
    }
}
