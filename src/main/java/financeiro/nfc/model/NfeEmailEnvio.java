package financeiro.nfc.model;

/**
 * Immutable; null key, company name or initial e-mail are stored as empty strings, so getters
 * never return null.
 */
public class NfeEmailEnvio {
	private final int idNfe;
	private final String chave;
	private final String razaoSocial;
	private final String emailInicial;

	public NfeEmailEnvio(int idNfe, String chave, String razaoSocial, String emailInicial) {
		this.idNfe = idNfe;
		this.chave = texto(chave);
		this.razaoSocial = texto(razaoSocial);
		this.emailInicial = texto(emailInicial);
	}

	public int getIdNfe() {
		return idNfe;
	}

	public String getChave() {
		return chave;
	}

	public String getRazaoSocial() {
		return razaoSocial;
	}

	public String getEmailInicial() {
		return emailInicial;
	}

	private static String texto(String texto) {
		return texto == null ? "" : texto;
	}
}
