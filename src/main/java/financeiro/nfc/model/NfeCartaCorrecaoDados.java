/*
 * Immutable holder for a note id, a key, a series, a number and a sequence, all set once in the
 * constructor. Each null string is stored as an empty string through texto, so callers can use any
 * string getter without a null check.
 */
package financeiro.nfc.model;

public class NfeCartaCorrecaoDados {
	private final int idNfe;
	private final String chave;
	private final String serie;
	private final String numero;
	private final int sequencia;

	public NfeCartaCorrecaoDados(int idNfe, String chave, String serie, String numero, int sequencia) {
		this.idNfe = idNfe;
		this.chave = texto(chave);
		this.serie = texto(serie);
		this.numero = texto(numero);
		this.sequencia = sequencia;
	}

	public int getIdNfe() {
		return idNfe;
	}

	public String getChave() {
		return chave;
	}

	/**
	 * Removes every occurrence of "NFe", not only a leading one, so "NFe123" gives "123"; a key
	 * with no "NFe" is returned unchanged.
	 */
	public String getChaveSemPrefixo() {
		return chave.replace("NFe", "");
	}

	public String getSerie() {
		return serie;
	}

	public String getNumero() {
		return numero;
	}

	public int getSequencia() {
		return sequencia;
	}

	private static String texto(String texto) {
		return texto == null ? "" : texto;
	}
}
