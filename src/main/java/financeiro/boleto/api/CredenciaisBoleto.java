/*
 * Holds what a boleto integration setup needs: environment, description, account, client id, a
 * private copy of the secret, and either one ZIP file or a separate certificate and key. validar
 * checks these, and close overwrites the secret copy.
 */
package financeiro.boleto.api;

import java.nio.file.Path;
import java.util.Arrays;

public final class CredenciaisBoleto implements AutoCloseable {
	final String ambiente;
	final String descricao;
	final String numeroConta;
	final String clientId;
	final char[] clientSecret;
	final Path zip;
	final Path certificado;
	final Path chave;

	public CredenciaisBoleto(String ambiente, String descricao, String numeroConta, String clientId, char[] segredo,
			Path zip, Path certificado, Path chave) {
		this.ambiente = ambiente;
		this.descricao = descricao.trim();
		this.numeroConta = numeroConta.trim();
		this.clientId = clientId.trim();
		// Cloned so that close clears only this copy, and the caller stays in charge of its own
		// array.
		this.clientSecret = segredo.clone();
		this.zip = zip;
		this.certificado = certificado;
		this.chave = chave;
	}

	public void validar(boolean renovacao) {
		if (!"PRODUCAO".equals(ambiente) && !"SANDBOX".equals(ambiente)) throw new IllegalArgumentException("Selecione o ambiente.");
		// On renewal, description and account are not checked. Otherwise the account must be 1 to
		// 20 digits, so "12345-6" fails.
		if (!renovacao && (descricao.isBlank() || descricao.length() > 120 || !numeroConta.matches("[0-9]{1,20}"))) throw new IllegalArgumentException("Informe descricao e conta com digito, somente numeros.");
		if (clientId.isBlank() || clientId.length() > 512 || clientSecret.length == 0 || clientSecret.length > 4096) throw new IllegalArgumentException("Informe Client ID e Client Secret da integracao exclusiva de boletos.");
		// Exactly one source is accepted: with a ZIP, neither certificate nor key may be set;
		// without it, both must be set.
		if (zip != null ? certificado != null || chave != null : certificado == null || chave == null) throw new IllegalArgumentException("Selecione o ZIP da integracao ou certificado e chave privada separados.");
	}

	@Override
	public void close() {
		Arrays.fill(clientSecret, '\0');
	}

	@Override
	public String toString() {
		return "CredenciaisBoleto[protegidas]";
	}
}
