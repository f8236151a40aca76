/*
 * Holds one process-wide token supplier that configurar replaces. Until it is configured, token
 * throws IllegalStateException. volatile makes a replacement visible to other threads.
 */
package financeiro.boleto.api;

import java.util.Objects;

public final class SessaoApiBoletos {
	private static volatile Token fornecedor = renovar -> {
		throw new IllegalStateException("Sessao indisponivel.");
	};

	private SessaoApiBoletos() {
	}

	public static void configurar(Token novo) {
		fornecedor = Objects.requireNonNull(novo);
	}

	static String token(boolean renovar) throws Exception {
		return fornecedor.obter(renovar);
	}

	@FunctionalInterface
	public interface Token {
		String obter(boolean renovar) throws Exception;
	}
}
