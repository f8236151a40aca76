/*
 * Immutable holder for a note id with its key, series, number, receipt and sent XML, all set once
 * in the constructor. Each string argument goes through texto, so a null becomes an empty string
 * and every getter returns a non-null value.
 */
package financeiro.nfc.model;

public class NfeConsultaDados {
	private final int idNfe;
	private final String chave;
	private final String serie;
	private final String numero;
	private final String recibo;
	private final String xmlEnvio;

	public NfeConsultaDados(int idNfe, String chave, String serie, String numero, String recibo, String xmlEnvio) {
		this.idNfe = idNfe;
		this.chave = texto(chave);
		this.serie = texto(serie);
		this.numero = texto(numero);
		this.recibo = texto(recibo);
		this.xmlEnvio = texto(xmlEnvio);
	}

	public int getIdNfe() {
		return idNfe;
	}

	public String getChave() {
		return chave;
	}

	public String getSerie() {
		return serie;
	}

	public String getNumero() {
		return numero;
	}

	public String getRecibo() {
		return recibo;
	}

	public String getXmlEnvio() {
		return xmlEnvio;
	}

	/**
	 * Shared null-to-empty rule for all five string fields.
	 */
	private static String texto(String texto) {
		return texto == null ? "" : texto;
	}
}
