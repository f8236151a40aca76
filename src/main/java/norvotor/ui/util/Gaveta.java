/*
 * Runs a configured Acionador on one daemon background thread and allows only one run at a time.
 * Calls made while a run is pending or active are dropped with a message on stderr. If
 * configurarAcionador has not been called first, abrirGaveta only logs. The acionador is read once
 * per call, so replacing it does not affect a run already in progress.
 */
package norvotor.ui.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Gaveta {
	@FunctionalInterface
	public interface Acionador {
		void acionar() throws Exception;
	}

	private static final AtomicBoolean ACIONAMENTO_EM_ANDAMENTO = new AtomicBoolean();
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "gaveta-acionamento");
		// A daemon thread does not keep the JVM running at exit.
		thread.setDaemon(true);
		return thread;
	});

	private static volatile Acionador acionador;

	private Gaveta() {
	}

	public static void configurarAcionador(Acionador novoAcionador) {
		acionador = novoAcionador;
	}

	public static void abrirGaveta() {
		Acionador acionadorAtual = acionador;
		if (acionadorAtual == null) {
			System.err.println("[GAVETA] Acionador ainda não configurado.");
			return;
		}
		// The compare-and-set claims the flag atomically. The finally block releases it even when
		// acionar throws.
		if (!ACIONAMENTO_EM_ANDAMENTO.compareAndSet(false, true)) {
			System.err.println("[GAVETA] Acionamento anterior ainda está em andamento.");
			return;
		}

		EXECUTOR.execute(() -> {
			try {
				acionadorAtual.acionar();
			} catch (Exception e) {
				System.err.println("[GAVETA] Falha ao acionar: " + e.getMessage());
			} finally {
				ACIONAMENTO_EM_ANDAMENTO.set(false);
			}
		});
	}
}
