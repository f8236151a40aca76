/*
 * Sends state changes for one order and reads its cancellation reasons, each as an HTTP call under
 * that order's URL. Every public method builds a request and passes it to executar. executar adds
 * the JSON Accept header and a bearer token read from credenciais at call time, so a token
 * refreshed in the shared Credenciais is used by the next call. The body is read before the status
 * is checked, so error messages carry the server's explanation. Only the reasons method returns
 * data; the others return normally on success.
 */
package ifood.endpoint.order;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import ifood.IfoodLegacyContext;
import ifood.funcao.Credenciais;
import ifood.model.orderSupport.CancellationCode;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Order actions of the iFood order API (confirm, preparation, dispatch, cancellation), using the
 * token held in the shared credentials. Any status outside 2xx throws with the response body.
 */
public class ActionsEndpoint {

	/**
	 * Shared with other endpoints rather than owned. The token is read on every request, never
	 * copied at construction.
	 */
	private final Credenciais credenciais;

	public ActionsEndpoint(Credenciais credenciais) {
		this.credenciais = credenciais;
	}

	public void confirmarOrdemComId(String orderId) throws Exception {
		// A POST with no body; confirm, preparation, pickup, dispatch and the accept and deny
		// calls differ only in the path suffix.
		executar(new HttpPost(urlPedido(orderId) + "/confirm"));
	}

	public void iniciarPreparoPedido(String orderId) throws Exception {
		executar(new HttpPost(urlPedido(orderId) + "/startPreparation"));
	}

	public void indicarPedidoComoProntoParaRetirada(String orderId) throws Exception {
		executar(new HttpPost(urlPedido(orderId) + "/readyToPickup"));
	}

	public void indicarQueOrdemFoiDespachada(String orderId) throws Exception {
		executar(new HttpPost(urlPedido(orderId) + "/dispatch"));
	}

	/**
	 * The reason sent is the description of the chosen code.
	 */
	public void solicitarCancelamentoDePedido(String orderId, CancellationCode cancellationCode) throws Exception {
		HttpPost httpPost = new HttpPost(urlPedido(orderId) + "/requestCancellation");
		JSONObject json = new JSONObject();
		// With a null code the body sent is the empty JSON object {}. Otherwise reason carries the
		// code's description and cancellationCode its id.
		if (cancellationCode != null) {
			json.put("reason", cancellationCode.getDescription());
			json.put("cancellationCode", cancellationCode.getCancelCodeId());
		}
		// ContentType.APPLICATION_JSON sets the header to application/json with UTF-8, matching
		// the encoding of the string.
		httpPost.setEntity(new StringEntity(json.toString(), ContentType.APPLICATION_JSON));
		executar(httpPost);
	}

	public void aceitarSolicitacaoDeCancelamentoDeCliente(String orderId) throws Exception {
		executar(new HttpPost(urlPedido(orderId) + "/acceptCancellation"));
	}

	public void recusarSolicitacaoDeCancelamentoDeCliente(String orderId) throws Exception {
		executar(new HttpPost(urlPedido(orderId) + "/denyCancellation"));
	}

	/**
	 * Reasons the merchant may use to cancel this order; an empty body gives an empty list.
	 */
	public List<CancellationCode> obterCodigoDeCancelamentoPorId(String orderId) throws Exception {
		String json = executar(new HttpGet(urlPedido(orderId) + "/cancellationReasons"));
		// Covers a 2xx answer with no body, such as 204, which executar returns as an empty
		// string.
		if (json == null || json.isBlank()) {
			return List.of();
		}
		// The TypeReference keeps the element type, so the list holds CancellationCode objects,
		// not maps.
		return new ObjectMapper().readValue(json, new TypeReference<List<CancellationCode>>() {
		});
	}

	private String urlPedido(String orderId) {
		// orderId is concatenated without encoding, so it must contain no characters that need URL
		// escaping.
		return IfoodLegacyContext.URL_API + "/order/v1.0/orders/" + orderId;
	}

	private String executar(HttpRequestBase requisicao) throws Exception {
		requisicao.setHeader("Accept", "application/json");
		requisicao.setHeader("Authorization", "Bearer " + credenciais.getAccessToken());
		// A new default client per request; no connection or state is kept between calls.
		HttpClient httpClient = HttpClients.createDefault();
		HttpResponse response = httpClient.execute(requisicao);
		// Read before the status check so failures can include it; an absent entity becomes an
		// empty string, so the message never shows null.
		String corpo = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
		int statusCode = response.getStatusLine().getStatusCode();
		// For example, 202 returns normally, while 404 throws with the message "HTTP 404 "
		// followed by the body.
		if (statusCode < 200 || statusCode >= 300) {
			throw new Exception("ERRO class ActionsEndpoint: HTTP " + statusCode + " " + corpo);
		}
		return corpo;
	}
}
