package financeiro.nfc.model;

/**
 * A null XML is stored as an empty string.
 */
public class NfeEventoImpressao {
	private final int sequencia;
	private final String xml;

	public NfeEventoImpressao(int sequencia, String xml) {
		this.sequencia = sequencia;
		this.xml = xml == null ? "" : xml;
	}

	public int getSequencia() {
		return sequencia;
	}

	public String getXml() {
		return xml;
	}
}
