/*
 * Calls the merchant listing with Apache HttpClient and either parses the body with Jackson into
 * Merchant objects or reports only the status code. Both public methods go through
 * listarMerchants, which builds a new default client for each call and sends the bearer token.
 * Errors are printed and swallowed: the list method then returns an empty list and the status
 * method returns 0.
 */
package ifood.endpoint.merchant;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import ifood.IfoodLegacyContext;
import ifood.model.order.merchant.Merchant;

import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Lists the merchants the token gives access to. Failures are printed and never thrown.
 */
public class MerchantEndpoint {

	/**
	 * Relative path, joined to IfoodLegacyContext.URL_API on each request.
	 */
	private static final String URL_MERCHANTS = "/merchant/v1.0/merchants";

	/**
	 * Returns an empty list when the request fails or the answer is not a merchant list.
	 */
	public List<Merchant> listarMerchantsModel(String accessToken) {
		try {
			HttpResponse response = listarMerchants(accessToken);
			// Only exactly 200 is parsed. A 401 from an expired token therefore also yields an
			// empty list, so an empty result cannot tell a rejected token from an account with no
			// merchants; the status method can.
			if (response.getStatusLine().getStatusCode() != 200 || response.getEntity() == null) {
				return Collections.emptyList();
			}
			String corpo = EntityUtils.toString(response.getEntity(), "UTF-8");
			// The TypeReference keeps the element type, so Jackson builds Merchant objects rather
			// than maps.
			return new ObjectMapper().readValue(corpo, new TypeReference<List<Merchant>>() {
			});
		} catch (Exception e) {
			e.printStackTrace();
			return Collections.emptyList();
		}
	}

	/**
	 * The HTTP status of the merchant listing, used to tell whether the token is still accepted;
	 * 0 when the request could not be made.
	 */
	public int verificarStatusCodeAoListarMerchant(String accessToken) {
		try {
			// Only the status line is read; the body is ignored.
			return listarMerchants(accessToken).getStatusLine().getStatusCode();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	private HttpResponse listarMerchants(String accessToken) throws Exception {
		HttpGet httpGet = new HttpGet(IfoodLegacyContext.URL_API + URL_MERCHANTS);
		httpGet.setHeader("Accept", "application/json");
		httpGet.setHeader("Authorization", "Bearer " + accessToken);
		// A new default client per call; nothing is kept between requests.
		HttpClient httpClient = HttpClients.createDefault();
		return httpClient.execute(httpGet);
	}
}
