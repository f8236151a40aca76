/*
 * Runs a two-step OAuth exchange against the base URL IfoodLegacyContext.URL_API. A form POST to
 * the userCode endpoint yields a user code, a verifier and an approval link. A second POST to the
 * token endpoint trades the authorization code typed by the user, plus that verifier, for a Token,
 * and the same endpoint also issues a new Token from a refresh token.
 * atenticacaoInicialParaGeracaoDeToken runs the first two steps in that order because the token
 * request needs the verifier from the user-code response, and the jsonPara methods turn response
 * text into the model objects.
 */
package ifood.endpoint.authentication;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ifood.IfoodLegacyContext;
import ifood.model.authentication.Token;
import ifood.model.authentication.UserCode;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class OauthEndpoint {
	
	/**
	 * The two-argument constructor fills these three fields; the no-argument constructor leaves
	 * all of them null.
	 */
	private String clientId;
	private String clientSecret;
	private HttpClient httpClient;
	
	
	
	public OauthEndpoint() {
		
	}
	
	public OauthEndpoint(String clientId, String clientSecret) {
		
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.httpClient = HttpClientBuilder.create().build();

	}
	/**
	 * Metodo para autenticação inicial, ele gera
	 * informação para aprovação do cliente e 
	 * um link para ele aprovar.
	 * 
	 * As informações geradas aqui, serão usadas para
	 * gerar o código de autorização, necessário para a 
	 * geração da chave access token
	 * 
	 * @param clientId
	 * @param clientSecret
	 * @return
	 */

	public Token atenticacaoInicialParaGeracaoDeToken(String clientId, String clientSecret) {

		// A null result, from a failed request or an empty response, returns null here before
		// the dialog opens.
		UserCode userCode = gerarUserCodeComLinkParaAprovacaoDoCliente(clientId);
		if (userCode == null) {
			return null;
		}

		// The verifier is kept from the first response because the token request must send it back
		// together with the authorization code.
		String userCodeAuthorizationCodeVerifier = userCode.getAuthorizationCodeVerifier();

		// Blocks on a Swing input dialog until the user types the code obtained after approving
		// through the printed link; a cancelled dialog gives null, which is then sent on as the
		// authorization code.
		String authorizationCode = JOptionPane.showInputDialog("Digite o Authorization Code: ");

		// A failed token request yields null, and an unparsable body yields a Token with unset
		// fields; either one is printed and returned as it is.
		Token token = gerarTokenComAuthorizationCode(clientId, clientSecret,
				authorizationCode, 
				userCodeAuthorizationCodeVerifier);
		
		System.out.println(token);

		return token;
	}
	/**
	 * Método para solicitar acesso aos endpoints da Ifood.
	 * Ele gera para você um link para o cliente solicitar
	 * a aprovação
	 * 
	 * @param clientId
	 * @return
	 */
	public static UserCode gerarUserCodeComLinkParaAprovacaoDoCliente(String clientId) {
		
		try {

            // Only the clientId is sent; the response carries the values printed below, and the
            // verifier among them is used later for the token request.
            String endpoint = IfoodLegacyContext.URL_API + "/authentication/v1.0/oauth/userCode";
            HttpClient httpClient = HttpClients.createDefault();
            HttpPost httpPost = new HttpPost(endpoint);
            
            httpPost.setHeader("accept", "application/json");
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("clientId", clientId));
            // UrlEncodedFormEntity encodes the single pair as clientId=<value>, which matches the
            // form Content-Type set above.
            httpPost.setEntity(new UrlEncodedFormEntity(params));
            
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            // The body is parsed whatever the status code is, so fields absent from it stay unset
            // on the returned UserCode.
            if(entity != null) {
                
            	String responseBody = EntityUtils.toString(entity);
                UserCode userCode = jsonParaUserCode(responseBody);
                System.out.println(
                		"Suas informações são: \n"
                			+ "User Code' : " 
                			+ userCode.getUserCode()
                			+ "\nAuthorization Code Verifier: "
                			+ userCode.getAuthorizationCodeVerifier()
                			+ "\nAqui está o link para aceitar o pedido de acesso: "
                			+ userCode.getVerificationUrlComplete()
                			);
                
                return userCode;
            }
            
        } catch (Exception e) {
            // Network and encoding errors are printed and fall through to the null return below.
            e.printStackTrace();
        }
		return null;
	}
	
	/**
	 * Esse método gera a chave de access token necessária
	 * para fazer consultas nos endpoints.
	 * 
	 * O parametro authorizationCodeVerifier é fornecido
	 * no método gerarUserCodeComLinkParaAprovacaoDoCliente
	 * 
	 * grantType, será sempre authorization_code
	 * 
	 * @param clientId
	 * @param clientSecret
	 * @param authorizationCode
	 * @param authorizationCodeVerifier
	 * @return
	 */
	public static Token gerarTokenComAuthorizationCode(String clientId, String clientSecret,
			String authorizationCode, String authorizationCodeVerifier
			) {

    	
        try {
            
        	// grantType fixes this request to the authorization-code exchange; the other four form
        	// fields come straight from the parameters.
        	String endpoint = IfoodLegacyContext.URL_API + "/authentication/v1.0/oauth/token";
            HttpClient httpClient = HttpClients.createDefault();
            HttpPost httpPost = new HttpPost(endpoint);
            
            httpPost.setHeader("accept", "application/json");
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("grantType", "authorization_code"));
            params.add(new BasicNameValuePair("clientId", clientId));
            params.add(new BasicNameValuePair("clientSecret", clientSecret));
            params.add(new BasicNameValuePair("authorizationCode", authorizationCode));
            params.add(new BasicNameValuePair("authorizationCodeVerifier", authorizationCodeVerifier));
            httpPost.setEntity(new UrlEncodedFormEntity(params));
            
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            
            // As with the user-code request, the body is parsed whatever the status is, and a
            // missing entity or any exception ends in null.
            if (entity != null) {
                String responseBody = EntityUtils.toString(entity);
                 return jsonParaToken(responseBody);
                
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            
        }
        return null;
    }
	
	/**
	 * O método gera um novo token, usando o refreshToken 
	 * e o authorizationCodeVerifier.
	 * 
	 * @param clientId
	 * @param clientSecret
	 * @param refreshToken
	 * @param authorizationCodeVerifier
	 * @return
	 */

	public Token renovarTokenComRefreshToken(String clientId, String clientSecret, 
			String refreshToken, String authorizationCodeVerifier) {
		
	    // Posts to the same token endpoint as gerarTokenComAuthorizationCode, but with grantType
	    // refresh_token and the refresh token in place of the authorization code; the verifier is
	    // still sent.
	    String endpoint = IfoodLegacyContext.URL_API + "/authentication/v1.0/oauth/token";
	    
	    try {
	        
	    	HttpClient httpClient = HttpClients.createDefault();
	        HttpPost httpPost = new HttpPost(endpoint);
	        
	        httpPost.setHeader("accept", "application/json");
	        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
	        
	        List<NameValuePair> params = new ArrayList<>();
	        params.add(new BasicNameValuePair("grantType", "refresh_token"));
	        params.add(new BasicNameValuePair("clientId", clientId));
	        params.add(new BasicNameValuePair("clientSecret", clientSecret));
	        params.add(new BasicNameValuePair("refreshToken", refreshToken));
	        params.add(new BasicNameValuePair("authorizationCodeVerifier", authorizationCodeVerifier));
	        httpPost.setEntity(new UrlEncodedFormEntity(params));
	        
	        HttpResponse response = httpClient.execute(httpPost);
	        HttpEntity entity = response.getEntity();
	        
	        if (entity != null) {
	            
	        	String responseBody = EntityUtils.toString(entity);
	            return jsonParaToken(responseBody);
	            
	        }
	        
	    } catch (Exception e) {
	        // Errors are printed and the method returns null, so callers must handle null as well
	        // as a Token whose fields were not found in the body.
	        e.printStackTrace();
	    }
		return null;
	}


	/**
	 * Copies each known field that is present in the JSON object into a new UserCode; on malformed
	 * JSON the error is printed and the still-empty UserCode is returned rather than null.
	 */
	public static UserCode jsonParaUserCode(String json) {
	    ObjectMapper objectMapper = new ObjectMapper();
	    UserCode userCode = new UserCode();
	    
	    try {
	        JsonNode rootNode = objectMapper.readTree(json);
	        
	        if (rootNode.has("userCode")) {
	            userCode.setUserCode(rootNode.get("userCode").asText());
	        }
	        if (rootNode.has("authorizationCodeVerifier")) {
	            userCode.setAuthorizationCodeVerifier(rootNode.get("authorizationCodeVerifier").asText());
	        }
	        if (rootNode.has("verificationUrl")) {
	            userCode.setVerificationUrl(rootNode.get("verificationUrl").asText());
	        }
	        if (rootNode.has("verificationUrlComplete")) {
	            userCode.setVerificationUrlComplete(rootNode.get("verificationUrlComplete").asText());
	        }
	        if(rootNode.has("expiresIn")) {
                // expiresIn is read as minutes and turned into an absolute time, e.g. a value of
                // 10 read at 14:00 gives an expiry of 14:10; asInt yields 0 for a non-numeric
                // value, which puts the expiry at the current moment.
                Integer minutes = rootNode.get("expiresIn").asInt();
                LocalDateTime expirationDateTime = LocalDateTime.now().plus(minutes, ChronoUnit.MINUTES);
                userCode.setExpiresIn(expirationDateTime);
            }
	        
	    } catch (Exception e) {
	        e.printStackTrace(); 
	    }
	    return userCode;
	}
	
	/**
	 * Same pattern as jsonParaUserCode for the access and refresh tokens; a parse failure returns
	 * a Token with no fields set, not even the expiry.
	 */
	public static Token jsonParaToken(String json) {
	    ObjectMapper objectMapper = new ObjectMapper();
	    Token token = new Token();
	    
	    try {
	        JsonNode rootNode = objectMapper.readTree(json);
	        
	        if(rootNode.has("accessToken")) {
	        	token.setAccessToken(rootNode.get("accessToken").asText());
	        }
	        if(rootNode.has("refreshToken")) {
	        	token.setRefreshToken(rootNode.get("refreshToken").asText());
	        }
	        
        	// Once parsing succeeds, the expiry is set to the current time plus 150 minutes
        	// without reading the response, e.g. a token parsed at 09:00 gets 11:30.
        	LocalDateTime expirationDateTime = LocalDateTime.now().plus(150, ChronoUnit.MINUTES);
        	token.setExpiresIn(expirationDateTime);
	        
	    } catch (Exception e) {
	        e.printStackTrace(); 
	    }
	    return token;
	}
}
