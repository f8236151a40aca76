/*
 * Fetches one order by id and maps its JSON to Order with Jackson. The bearer token comes from the
 * shared credenciais at call time, and each call uses a new default Apache client. Unlike the
 * action calls, only status 200 is accepted, so any other 2xx also throws.
 */
package ifood.endpoint.order;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import ifood.IfoodLegacyContext;
import ifood.funcao.Credenciais;
import ifood.model.order.Order;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Reads the full details of an order from the iFood order API with the shared credentials.
 */
public class DetailsEndpoint {

	private final Credenciais credenciais;

	public DetailsEndpoint(Credenciais credenciais) {
		this.credenciais = credenciais;
	}

	/**
	 * Any status other than 200 throws with the response body.
	 */
	public Order detalharOrdemPorId(String orderId) throws Exception {
		HttpGet httpGet = new HttpGet(IfoodLegacyContext.URL_API + "/order/v1.0/orders/" + orderId);
		httpGet.setHeader("Accept", "application/json");
		httpGet.setHeader("Authorization", "Bearer " + credenciais.getAccessToken());
		HttpClient httpClient = HttpClients.createDefault();
		HttpResponse response = httpClient.execute(httpGet);
		// The body is read before the status check, so the exception carries the server's error
		// text; with no entity it is an empty string.
		String corpo = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new Exception("ERRO class DetailsEndpoint / detalharOrdemPorId: " + corpo);
		}
		// Order has LocalDateTime fields, which need the Java time module.
		ObjectMapper objectMapper = new ObjectMapper();
		// Without this module Jackson cannot build the LocalDateTime fields, and readValue throws.
		objectMapper.registerModule(new JavaTimeModule());
		// Throws if the body does not map onto Order, which includes an empty body.
		return objectMapper.readValue(corpo, Order.class);
	}
}
