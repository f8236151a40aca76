/*
 * Loads stored OAuth credentials from the ifood_autenticador table into a Credenciais, renews them
 * when needed and writes renewed tokens back. The constructor fixes the order: load the row, flag
 * whether an access token exists, then call refresh. refresh uses the refresh token to get new
 * tokens and refills merchant ids, catalog ids and catalog context from the API. It then checks
 * the new token against the merchant listing and saves only if that check passes. Errors from
 * loading, renewal or saving leave the constructor as exceptions.
 */
package ifood.funcao;

import conexao.ConexaoBD;

import ifood.endpoint.authentication.OauthEndpoint;
import ifood.endpoint.catalog.CatalogEndpoint;
import ifood.endpoint.merchant.MerchantEndpoint;
import ifood.model.authentication.Token;
import ifood.model.catalog.catalog.Catalog;
import ifood.model.order.merchant.Merchant;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Autenticador {
	
	private final Credenciais credenciais;
	
	/**
	 * Nothing before refresh sets tokenAtivo, which starts false, so whenever the table holds an
	 * access token a renewal is attempted on every construction.
	 */
	public Autenticador () throws Exception {
		credenciais = new Credenciais();
		carregarDadosIfood();
		verificaSeClienteTemToken();
		refresh();
	} 
	
	/**
	 * Marks the token active only when expiresIn lies in the future and listing merchants with it
	 * does not return 401. It never sets the flag back to false.
	 */
	private void verificaSeTokenEstaAtivo () {
		LocalDateTime expiresIn = credenciais.getExpiresIn();
		MerchantEndpoint merchantEndpoint = new MerchantEndpoint();
		int statusCode = merchantEndpoint.verificarStatusCodeAoListarMerchant(credenciais.getAccessToken());
		if (expiresIn.compareTo(LocalDateTime.now()) > 0 && statusCode != 401) {
			credenciais.setTokenAtivo(true);
		}
	}
	
	private void refresh() throws Exception {
		// The else branch also covers the case where no access token is stored, so its message
		// prints even when nothing was loaded.
		if (credenciais.getAccessToken() != null && !credenciais.isTokenAtivo()) {
			OauthEndpoint auth = new OauthEndpoint();
			Token token = auth.renovarTokenComRefreshToken(credenciais.getClientId(), credenciais.getClientSecret(), credenciais.getRefreshToken(), credenciais.getAuthorizationCodeVerifier());
			
			if (token.getAccessToken() != null) {
		        credenciais.setAccessToken(token.getAccessToken());
		        credenciais.setRefreshToken(token.getRefreshToken());
		        credenciais.setExpiresIn(token.getExpiresIn());
		        // Merchant ids are fetched with the new token, and the first id selects which
		        // merchant's catalogs and context are stored. An empty merchant list makes get(0)
		        // throw out of the constructor.
		        credenciais.setMerchantsId(buscarMerchantsId(credenciais.getAccessToken()));
		        String merchantId = buscarMerchantsId(credenciais.getAccessToken()).get(0);
		        credenciais.setCatalogsId(buscarCatalogId(credenciais.getAccessToken(), merchantId));
		        // Index 0 takes the context of the first catalog returned for that merchant.
		        credenciais.setCatalogContext(buscarCatalogContext(credenciais.getAccessToken(), merchantId, 0));
		        verificaSeTokenEstaAtivo();
		        if (credenciais.isTokenAtivo()) {
		        	salvarNovasCredenciais();
		        }
			}
		} else {
			System.out.println("As credenciais estão válidas");
		}
	}
	
	public Credenciais getCredenciais() {
		return credenciais;
	}
	
	private void verificaSeClienteTemToken() {
		if (credenciais.getAccessToken() != null) {
			credenciais.setClienteTemToken(true);
		}
	}
	
	private void carregarDadosIfood() throws Exception {
		// Only the first row of ifood_autenticador is read; with no rows every credential field
		// stays null or false.
		try (Connection cx = new ConexaoBD().conexao_2) {
	        PreparedStatement ps = cx.prepareStatement("SELECT authorization_code, authorization_code_verifier, access_token, refresh_token, expires_in, merchants_id, catalogs_id, catalog_context FROM ifood_autenticador ");
	        ResultSet rs = ps.executeQuery();
	        if (rs.next()) {
	            credenciais.setAuthorizationCode(rs.getString("authorization_code"));
	            credenciais.setAuthorizationCodeVerifier(rs.getString("authorization_code_verifier"));
	            credenciais.setAccessToken(rs.getString("access_token"));
	            credenciais.setRefreshToken(rs.getString("refresh_token"));
	            credenciais.setExpiresIn(rs.getTimestamp("expires_in").toLocalDateTime());
	            
	            Array merchantsIdArray = rs.getArray("merchants_id");
	            List<String> merchantsId = null;
	            
	            if (merchantsIdArray != null) {
	            	 // Arrays.asList wraps the JDBC array, so the stored lists are fixed-size. A
	            	 // null column leaves the list null.
	            	 String[] merchantsIdArrayData = (String[]) merchantsIdArray.getArray();
	            	 merchantsId = Arrays.asList(merchantsIdArrayData);
	            }
	            
	            credenciais.setMerchantsId(merchantsId);
	            
	            Array catalogsIdArray = rs.getArray("catalogs_id");
	            List<String> catalogsId = null;
	            
	            if (catalogsIdArray != null) {
	            	String[] catalogsIdArrayData = (String[]) catalogsIdArray.getArray();
	            	catalogsId = Arrays.asList(catalogsIdArrayData);
	            }
	            
	            credenciais.setCatalogsId(catalogsId);
	            
	            credenciais.setCatalogContext(rs.getString("catalog_context"));
	        }
	    } catch (Exception e) {
	        // Rewrapping keeps only the message; the original exception type and stack trace are
	        // lost.
	        throw new Exception(e.getMessage());
	    }
	}
	
	/**
	 * Returns one string per row of the named column, in result order. The column name is
	 * concatenated into the SQL text.
	 */
	private List<String> obterValoresColunasTipoStringList(Connection cx, String nomeColuna) throws SQLException {
	    List<String> valoresColuna = new ArrayList<>();
	    String query = "SELECT " + nomeColuna + " FROM ifood_autenticador";
	    PreparedStatement statement = cx.prepareStatement(query);
	    ResultSet resultSet = statement.executeQuery();

	    while (resultSet.next()) {
	        String valorColuna = resultSet.getString(nomeColuna);
	        valoresColuna.add(valorColuna);
	    }

	    return valoresColuna;
	}
	
	public List<String> buscarCatalogId(String accessToken, String merchantId) throws Exception {
		List<String> ids = new ArrayList<>();
		CatalogEndpoint catalogEndpoint = new CatalogEndpoint();
		List<Catalog> catalogs = catalogEndpoint.listarCatalogos(accessToken, merchantId);
		for (Catalog catalog : catalogs) {
			String id = catalog.getCatalogId();
			ids.add(id);
		}
		return ids;
	}
	
	public List<String> buscarMerchantsId(String accessToken) {
		List<String> ids = new ArrayList<String>();
		MerchantEndpoint merchantEndpoint = new MerchantEndpoint();
		List<Merchant> merchants = merchantEndpoint.listarMerchantsModel(accessToken);
		for (Merchant merchant : merchants) {
			String id = merchant.getId();
			ids.add(id);
		}
		// An empty result becomes Collections.emptyList, which cannot be modified.
		return (!ids.isEmpty() ? ids : Collections.emptyList());
	}

	/**
	 * indexRange picks one catalog by its position in the API's list; an index past the end
	 * throws.
	 */
	public String buscarCatalogContext(String accessToken, String merchantId, int indexRange) throws Exception {
		CatalogEndpoint catalogEndpoint = new CatalogEndpoint();
		List<Catalog> catalogs = catalogEndpoint.listarCatalogos(accessToken, merchantId);
		return catalogs.get(indexRange).getContext().toString();
	}

	private void salvarNovasCredenciais() throws Exception {
	    // COALESCE keeps the current column value whenever the matching parameter is null, and
	    // with no WHERE clause every row of the table is updated. Merchant ids, catalog ids and
	    // catalog context are not written.
	    String updateQuery = "UPDATE ifood_autenticador SET " +
	            " access_token = COALESCE(?, access_token), " +
	            " refresh_token = COALESCE(?, refresh_token), " +
	            "expires_in = COALESCE(?, expires_in)";
	    
	    try (Connection conn = new ConexaoBD().conexao_2) {
	        PreparedStatement updateStmt = conn.prepareStatement(updateQuery);
	        updateStmt.setString(1, credenciais.getAccessToken());
	        updateStmt.setString(2, credenciais.getRefreshToken());
	        // A null expiry is sent as SQL NULL, so COALESCE leaves expires_in unchanged.
	        updateStmt.setObject(3, credenciais.getExpiresIn() != null ? Timestamp.valueOf(credenciais.getExpiresIn()) : null);
	        updateStmt.executeUpdate();
	        // A linha 4867700 de inf_versao, que o status do iFood lê, recebe os mesmos tokens.
	        PreparedStatement statusStmt = conn.prepareStatement("UPDATE inf_versao SET "
	                + "informacao = COALESCE(?, informacao), obs = COALESCE(?, obs) WHERE id_versao = 4867700");
	        statusStmt.setString(1, credenciais.getAccessToken());
	        statusStmt.setString(2, credenciais.getRefreshToken());
	        statusStmt.executeUpdate();
	    } catch (SQLException e) {
	        // Only SQLException is rewrapped here; other exceptions pass through unchanged.
	        throw new Exception(e.getMessage());
	    }
	}

}
