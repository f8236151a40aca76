/*
 * Builds a SunPKCS11 security provider for an A3 certificate token or smart card. It picks the
 * driver library from the Modelo enum, writes a PKCS#11 config file and asks the JDK provider to
 * configure itself from that file. A null model falls back to SAFEWEB in both public methods.
 */
package fiscal.nfe.controller;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Provider;
import java.security.Security;

public final class CertificadoA3ProviderFactory {

	private CertificadoA3ProviderFactory() {
	}

	/**
	 * Throws IllegalStateException when the running Java has no SunPKCS11 provider. IOException
	 * comes from creating or writing the temporary file.
	 */
	public static Provider criarProvider(Modelo modelo) throws IOException {
		Modelo modeloSeguro = modelo != null ? modelo : Modelo.SAFEWEB;
		Provider baseProvider = Security.getProvider("SunPKCS11");
		if (baseProvider == null) {
			throw new IllegalStateException("Provider SunPKCS11 nao disponivel neste Java.");
		}

		// The config is written to a temporary file because configure expects a path. deleteOnExit
		// removes the file only when the JVM ends, not after configure returns.
		Path arquivoConfiguracao = Files.createTempFile("norvotor-certificado-a3-", ".cfg");
		Files.writeString(arquivoConfiguracao, configuracaoPkcs11(modeloSeguro), StandardCharsets.UTF_8);
		arquivoConfiguracao.toFile().deleteOnExit();

		return baseProvider.configure(arquivoConfiguracao.toString());
	}

	/**
	 * For SAFEWEB this yields three lines: "name = SafeWeb", "library =
	 * c:/windows/system32/cmp11.dll" and "showInfo = true", separated by the platform line
	 * separator.
	 */
	public static String configuracaoPkcs11(Modelo modelo) {
		Modelo modeloSeguro = modelo != null ? modelo : Modelo.SAFEWEB;
		return "name = " + modeloSeguro.getNomeProvider() + System.lineSeparator()
				+ "library = " + modeloSeguro.getBibliotecaPkcs11() + System.lineSeparator()
				+ "showInfo = true";
	}

	/**
	 * Each constant holds the provider name, the library path written to the config, and a
	 * separate validation path. Only ARCERTFACIL has a validation path that differs from its
	 * library (SysWOW64 instead of system32). SMARTCARD_PERTO and SPC share the provider name
	 * "SmartCard".
	 */
	public enum Modelo {
		SAFEWEB("SafeWeb", "c:/windows/system32/cmp11.dll", "c:/windows/system32/cmp11.dll"),
		ETOKEN("eToken", "c:/windows/system32/eTpkcs11.dll", "c:/windows/system32/eTpkcs11.dll"),
		SMARTCARD_PERTO("SmartCard", "c:/windows/system32/aetpkss1.dll", "c:/windows/system32/aetpkss1.dll"),
		OBERTHUR("Oberthur", "c:/windows/system32/OcsCryptoki.dll", "c:/windows/system32/OcsCryptoki.dll"),
		SPC("SmartCard", "c:/windows/system32/aetpkss11.dll", "c:/windows/system32/aetpkss11.dll"),
		ARCERTFACIL("ePass2003", "c:/windows/system32/eps2003csp11.dll", "c:/windows/SysWOW64/eps2003csp11.dll");

		private final String nomeProvider;
		private final String bibliotecaPkcs11;
		private final String caminhoValidacao;

		Modelo(String nomeProvider, String bibliotecaPkcs11, String caminhoValidacao) {
			this.nomeProvider = nomeProvider;
			this.bibliotecaPkcs11 = bibliotecaPkcs11;
			this.caminhoValidacao = caminhoValidacao;
		}

		public String getNomeProvider() {
			return nomeProvider;
		}

		public String getBibliotecaPkcs11() {
			return bibliotecaPkcs11;
		}

		public String getCaminhoValidacao() {
			return caminhoValidacao;
		}
	}
}
