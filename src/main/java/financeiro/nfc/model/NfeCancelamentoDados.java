/*
 * Immutable holder for a note id, a key, a protocol and a sequence number, all fixed by the
 * constructor; a null key or protocol is stored as an empty string, so neither string getter ever
 * returns null.
 */
package financeiro.nfc.model;

public class NfeCancelamentoDados {
	private final int idNfe;
	private final String chave;
	private final String protocolo;
	private final int sequencia;

	public NfeCancelamentoDados(int idNfe, String chave, String protocolo, int sequencia) {
		this.idNfe = idNfe;
		this.chave = chave == null ? "" : chave;
		this.protocolo = protocolo == null ? "" : protocolo;
		this.sequencia = sequencia;
	}

	public int getIdNfe() {
		return idNfe;
	}

	public String getChave() {
		return chave;
	}

	public String getProtocolo() {
		return protocolo;
	}

	public int getSequencia() {
		return sequencia;
	}
}
