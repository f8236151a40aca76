/*
 * Polls the order-events API for the merchants held in a shared Credenciais and acknowledges what
 * it receives. buscarNovoEvento issues the polling GET and deserializes a JSON array into Event
 * objects. listarEventsERealizarAcknowledge passes every returned id to
 * realizarAcknowledgePorEventId and then prints the events. The token and merchant ids are read
 * from Credenciais at call time, so a token renewed elsewhere on the same instance is used by the
 * next poll. Failures are printed and reported as null or skipped, never thrown.
 */
package ifood.endpoint.order;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import ifood.IfoodLegacyContext;
import ifood.funcao.Credenciais;
import ifood.model.event.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class EventsEndpoint {

	/**
	 * Shared by reference with whoever built this endpoint; it is only read here.
	 */
	private final Credenciais credenciais;

	public EventsEndpoint(Credenciais credenciais) {
		this.credenciais = credenciais;
	}

	/**
	 * Acknowledgment is sent before anything is printed. An empty list is not null, so it still
	 * posts an empty array and is returned. A null result from polling prints a message and
	 * returns null.
	 */
	public List<Event> listarEventsERealizarAcknowledge(List<String> merchantIds, List<String> eventTypes, List<String> eventGroups) {
		List<Event> listaComEvents = buscarNovoEvento();
		List<String> listaIds = new ArrayList<String>();
		
		
		if (listaComEvents != null) {
			
			for (Event event : listaComEvents) {
				String id = event.getId();
				listaIds.add(id);
			}
			realizarAcknowledgePorEventId(listaIds);
			
			System.out.println(" - - - - - - - LISTA DE NOVOS EVENTOS: - - - - - - - ");
			
			for (Event event : listaComEvents) {
				System.out.println();
				System.out.println(event);
			}
			System.out.println();
			System.out.println("Eventos atualizados, somente novos eventos serão exibidos");
			return listaComEvents;
		} else {
			System.out.println("Nenhum novo evento registrado");
		}
		return null;
	}

	/**
	 * Keeps the event whose createdAt compares greatest among those matching orderId. On equal
	 * timestamps the first one seen stays, and no match returns null.
	 */
	private Event buscarEventoMaisRecente(List<String> merchantIds, String orderId) {
		List<Event> events = buscarNovoEvento();
		Event latestEvent = null;

		for (Event event : events) {
			if (event.getOrderId().equals(orderId)) {
				if (latestEvent == null || event.getCreatedAt().compareTo(latestEvent.getCreatedAt()) > 0) {
					latestEvent = event;
				}
			}
		}

		return latestEvent;
	}

	public List<Event> buscarNovoEvento() {
		try {
			String accessToken = credenciais.getAccessToken();
			List<String> merchantIds = credenciais.getMerchantsId();
			// These lists are empty, so the types and groups loops below add no parameters.
			List<String> eventTypes = Collections.emptyList();
			List<String> eventGroups = Collections.emptyList();

			String url = IfoodLegacyContext.URL_API + "/order/v1.0/events:polling";

			HttpClient httpClient = HttpClients.createDefault();
			HttpGet httpGet = new HttpGet(url);
			httpGet.setHeader("Authorization", "Bearer " + accessToken);
			httpGet.setHeader("Accept", "application/json");

			List<NameValuePair> params = new ArrayList<>();
			// Each merchant id becomes a repeated query parameter, so ids a and b give
			// ?x-polling-merchants=a&x-polling-merchants=b.
			for (String merchantId : merchantIds) {
				params.add(new BasicNameValuePair("x-polling-merchants", merchantId));
			}
			for (String eventType : eventTypes) {
				params.add(new BasicNameValuePair("types", eventType));
			}
			for (String eventGroup : eventGroups) {
				params.add(new BasicNameValuePair("groups", eventGroup));
			}

			// URIBuilder appends the parameters to the existing URL before the request is
			// executed.
			httpGet.setURI(new URIBuilder(httpGet.getURI()).addParameters(params).build());
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity();

			if (entity == null) {
				return null;
			}

			String responseBody = EntityUtils.toString(entity);
			return jsonParaEvent(responseBody);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Posts one JSON array with an object per id, so e1 and e2 become [{"id":"e1"},{"id":"e2"}].
	 * The response body is only printed and errors are only printed, so the caller cannot tell
	 * whether acknowledgment succeeded.
	 */
	public void realizarAcknowledgePorEventId(List<String> eventIds) {
		String url = IfoodLegacyContext.URL_API + "/order/v1.0/events/acknowledgment";

		try {
			String accessToken = credenciais.getAccessToken();

			HttpClient httpClient = HttpClients.createDefault();
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Content-Type", "application/json");
			httpPost.setHeader("Authorization", "Bearer " + accessToken);

			JSONArray jsonArray = new JSONArray();

			for (String eventId : eventIds) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id", eventId);
				jsonArray.put(jsonObject);
			}

			StringEntity requestEntity = new StringEntity(jsonArray.toString());
			httpPost.setEntity(requestEntity);

			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();

			if (entity != null) {
				String responseBody = EntityUtils.toString(entity);
				System.out.println(responseBody);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects the body to be a JSON array of events; any deserialization failure is printed and
	 * returned as null.
	 */
	private List<Event> jsonParaEvent(String json) {
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			return objectMapper.readValue(json, new TypeReference<List<Event>>() {
			});
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
