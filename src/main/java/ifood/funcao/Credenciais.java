/*
 * Mutable holder for one client's OAuth data and the merchant and catalog identifiers derived from
 * it. The same instance is shared between Autenticador, EventsEndpoint and IniciarServico. The
 * client id and secret are fixed in the constructor and have no setters. Every other field starts
 * null or false and is filled through setters by whoever loads or renews the credentials.
 */
package ifood.funcao;

import java.time.LocalDateTime;
import java.util.List;

public class Credenciais {
	
	private final String clientId;
	private final String clientSecret;
	private String userCode;
	private String accessToken;
	private String refreshToken;
	private String authorizationCodeVerifier;
	private String authorizationCode;
	/**
	 * Moment the access token expires. Autenticador compares it with LocalDateTime.now() when
	 * deciding whether the token is active.
	 */
	private LocalDateTime expiresIn;
	private LocalDateTime expiresInRefreshToken;
	/**
	 * Set to true by Autenticador when an access token was loaded from the database.
	 */
	private boolean clienteTemToken;
	/**
	 * Starts false; IniciarServico keeps looping only while this is true.
	 */
	private boolean tokenAtivo;
	/**
	 * The setter stores the given list itself and the getter returns it, so a change made through
	 * either reference shows on both sides.
	 */
	private List<String> merchantsId;
	private List<String> catalogsId;
	/**
	 * Text form of the first catalog's context for the first merchant, as stored by Autenticador.
	 */
	private String catalogContext;
	
	public Credenciais () {
		this.clientId = "YOUR_CLIENT_ID";
		this.clientSecret = "YOUR_CLIENT_SECRET";
	}
	
	public String getClientId() {
		return clientId;
	}
	public String getClientSecret() {
		return clientSecret;
	}
	public String getUserCode() {
		return userCode;
	}
	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}
	public String getAccessToken() {
		return accessToken;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	public String getRefreshToken() {
		return refreshToken;
	}
	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}
	public String getAuthorizationCodeVerifier() {
		return authorizationCodeVerifier;
	}
	public void setAuthorizationCodeVerifier(String authorizationCodeVerifier) {
		this.authorizationCodeVerifier = authorizationCodeVerifier;
	}
	public String getAuthorizationCode() {
		return authorizationCode;
	}
	public void setAuthorizationCode(String authorizationCode) {
		this.authorizationCode = authorizationCode;
	}
	public LocalDateTime getExpiresIn() {
		return expiresIn;
	}
	public void setExpiresIn(LocalDateTime expiresIn) {
		this.expiresIn = expiresIn;
	}
	public LocalDateTime getExpiresInRefreshToken() {
		return expiresInRefreshToken;
	}
	public void setExpiresInRefreshToken(LocalDateTime expiresInRefreshToken) {
		this.expiresInRefreshToken = expiresInRefreshToken;
	}
	public boolean isClienteTemToken() {
		return clienteTemToken;
	}
	public void setClienteTemToken(boolean clienteTemToken) {
		this.clienteTemToken = clienteTemToken;
	}
	public boolean isTokenAtivo() {
		return tokenAtivo;
	}
	public void setTokenAtivo(boolean tokenAtivo) {
		this.tokenAtivo = tokenAtivo;
	}
	public List<String> getMerchantsId() {
		return merchantsId;
	}
	public void setMerchantsId(List<String> merchantsId) {
		this.merchantsId = merchantsId;
	}
	public List<String> getCatalogsId() {
		return catalogsId;
	}
	public void setCatalogsId(List<String> catalogsId) {
		this.catalogsId = catalogsId;
	}
	public String getCatalogContext() {
		return catalogContext;
	}
	public void setCatalogContext(String catalogContext) {
		this.catalogContext = catalogContext;
	}
	
	
	
}
