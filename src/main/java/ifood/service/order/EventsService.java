/*
 * Works with the order event API directly, using an access token passed in. buscarNovoEvento polls
 * with merchant, type and group filters and parses the JSON array into Event objects.
 * realizarAcknowledgePorEventId posts ids back so the polling endpoint stops returning them, and
 * listarEventsERealizarAcknowledge chains the two and prints the result. Errors are printed, not
 * thrown, and reach callers as null or as no effect.
 */
package ifood.service.order;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import ifood.IfoodLegacyContext;
import ifood.model.event.Event;

import java.util.ArrayList;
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

public class EventsService {

    /**
     * Acknowledges before printing and returning, so the returned events are no longer pending on
     * the server. An empty but non-null poll still posts an empty array and prints the header.
     * Only a null poll prints the no-events line and returns null.
     */
    public List<Event> listarEventsERealizarAcknowledge(String accessToken, List<String> merchantIds, List<String> eventTypes, List<String> eventGroups) {
        List<Event> listaComEvents = buscarNovoEvento(accessToken, merchantIds, eventTypes, eventGroups);
        List<String> listaIds = new ArrayList<>();
        if (listaComEvents != null) {
            for (Event event : listaComEvents) {
                String id = event.getId();
                listaIds.add(id);
            }
            realizarAcknowledgePorEventId(accessToken, listaIds);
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
            return null;
        }
    }

    public List<Event> buscarNovoEvento(String accessToken, List<String> merchantIds, List<String> eventTypes, List<String> eventGroups) {
        try {
            String url = IfoodLegacyContext.URL_API + "/order/v1.0/events:polling";
            HttpClient httpClient = HttpClients.createDefault();
            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("Authorization", "Bearer " + accessToken);
            httpGet.setHeader("Accept", "application/json");
            // Each value becomes a repeated query parameter, not a header. Merchants m1 and m2
            // with type PLC and no groups give
            // ?x-polling-merchants=m1&x-polling-merchants=m2&types=PLC. A null list throws in its
            // loop and ends in the catch, so all three lists must be non-null.
            List<NameValuePair> params = new ArrayList<>();
            for (String merchantId : merchantIds) {
                params.add(new BasicNameValuePair("x-polling-merchants", merchantId));
            }
            for(String eventType : eventTypes){
                params.add(new BasicNameValuePair("types", eventType));
            }
            for(String eventGroup : eventGroups){
                params.add(new BasicNameValuePair("groups", eventGroup));
            }
            httpGet.setURI(new URIBuilder(httpGet.getURI()).addParameters(params).build());
            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                String responseBody = EntityUtils.toString(entity);
                return jsonParaEvent(responseBody);
            }
            System.out.println("Nenhum registro encontrado");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when there is no entity or when an exception was caught. A parse failure instead
        // returns null through jsonParaEvent above.
        return null;
    }

    public void realizarAcknowledgePorEventId(String accessToken, List<String> eventIds) {
        String url = IfoodLegacyContext.URL_API + "/order/v1.0/events/acknowledgment";
        try {
            HttpClient httpClient = HttpClients.createDefault();
            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("Authorization", "Bearer " + accessToken);
            // The body is a JSON array of objects with one id each; ids e1 and e2 give
            // [{"id":"e1"},{"id":"e2"}], and an empty list posts [].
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
                // The response is only printed, and the method returns nothing either way.
                System.out.println(responseBody);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static List<Event> jsonParaEvent(String json) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // The anonymous TypeReference keeps the List<Event> element type at run time, so
            // elements are built as Event rather than as maps.
            return objectMapper.readValue(json, new TypeReference<List<Event>>() {
            });
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
