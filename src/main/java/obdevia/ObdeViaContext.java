package obdevia;

/**
 * Contexto estatico da sessao da tela de Entrada de Estoque.
 */
public final class ObdeViaContext {

	/** Codigo do funcionario da sessao. Valor inicial 1. */
	public static int idFunc = 1;

	/**
	 * Holds static session state only and is not instantiated.
	 */
	private ObdeViaContext() {
	}

}
