/*
 * Polls the order event feed through an EventsEndpoint built from the shared credentials, and
 * treats each order's event with the latest createdAt as its current one. Older events of the same
 * order are acknowledged so the feed stops returning them. Looking up an order's latest event
 * makes its own poll, so buscarEventosNaoPlc polls once for its list and again for every event in
 * that list.
 */
package ifood.service.event;

import ifood.endpoint.order.EventsEndpoint;
import ifood.funcao.Credenciais;
import ifood.model.event.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

public class EventGeneralService {

    private final EventsEndpoint eventsEndpoint;
    private final Credenciais credenciais;

    public EventGeneralService(Credenciais credenciais) {
        this.eventsEndpoint = new EventsEndpoint(credenciais);
        this.credenciais = credenciais;
    }

    /**
     * Acknowledges every event from a single poll in one call; a null or empty poll sends nothing.
     */
    public void realizarAcknowLedgeDeTodosEventos(String accessToken, List<String> merchantIds) {
        List<Event> events = eventsEndpoint.buscarNovoEvento();
        if (events != null && !events.isEmpty()) {
            List<String> allEventsId = new ArrayList<>();
            for (Event event : events) {
                allEventsId.add(event.getId());
            }
            eventsEndpoint.realizarAcknowledgePorEventId(allEventsId);
        }
    }

    /**
     * Compares each polled event with every other event of the same order, so the work grows with
     * the square of the poll size. An event is acknowledged only when its order has an event with
     * a strictly later createdAt. With events at t1 and t2 on one order, t1 is acknowledged and t2
     * stays; two events that share the newest time both stay.
     */
    public void atualizarEventosDefasados(String accessToken, List<String> merchantIds) {
        List<Event> events = Optional.ofNullable(eventsEndpoint.buscarNovoEvento()).orElse(Collections.emptyList());
        List<String> idsEventsForAcknowledge = new ArrayList<>();
        for (Event event : events) {
            boolean hasMoreRecentEvent = events.stream()
                    .filter(e -> e.getOrderId().equals(event.getOrderId()))
                    .anyMatch(e -> e.getCreatedAt().compareTo(event.getCreatedAt()) > 0);
            if (hasMoreRecentEvent) {
                idsEventsForAcknowledge.add(event.getId());
            }
        }
        if (!idsEventsForAcknowledge.isEmpty()) {
            eventsEndpoint.realizarAcknowledgePorEventId(idsEventsForAcknowledge);
        }
    }

    /**
     * Polls again on every call. Returns the event of orderId that no other event of that order
     * postdates, or null when the poll is empty or has nothing for that order. When several events
     * share the newest createdAt, the last one in poll order wins, because each match overwrites
     * the result.
     */
    public Event buscarEventoMaisRecentePorOrderId(String orderId) {
        List<Event> events = Optional.ofNullable(eventsEndpoint.buscarNovoEvento()).orElse(Collections.emptyList());
        Event eventoMaisRecente = null;
        for (Event event : events) {
            if (!event.getOrderId().equals(orderId)) {
                continue;
            }
            boolean hasMoreRecentEvent = events.stream()
                    .filter(e -> e.getOrderId().equals(orderId))
                    .anyMatch(e -> e.getCreatedAt().compareTo(event.getCreatedAt()) > 0);
            if (!hasMoreRecentEvent) {
                eventoMaisRecente = event;
            }
        }
        return eventoMaisRecente;
    }

    public List<Event> buscarEventosNaoPlc() {
        String accessToken = credenciais.getAccessToken();
        List<String> merchantIds = credenciais.getMerchantsId();
        List<Event> eventosNaoPlc = Optional.ofNullable(eventsEndpoint.buscarNovoEvento())
                .map(events -> events.stream()
                        .filter(event1 -> !event1.getCode().equals("PLC"))
                        .collect(Collectors.toList()))
                .orElse(Collections.emptyList());
        List<String> eventsIdsForAcknowledge = new ArrayList<>();
        List<Event> eventosNaoPlcSelecionados = new ArrayList<>();
        Set<String> orderIdsProcessados = new HashSet<>();
        EventGeneralService eventGeneralService = new EventGeneralService(credenciais);
        // Keeps a non-PLC event only when it is its order's newest in the later poll made by the
        // lookup; older events are acknowledged. Events whose order is absent from that poll are
        // neither kept nor acknowledged, so they come back on the next poll. Example: CFM at t1
        // and DSP at t2 for one order return [DSP] and acknowledge the CFM.
        for (Event event : eventosNaoPlc) {
            Event latestEvent = eventGeneralService.buscarEventoMaisRecentePorOrderId(event.getOrderId());
            if (latestEvent == null) {
                continue;
            }
            if (event.getId().equals(latestEvent.getId())) {
                eventosNaoPlcSelecionados.add(event);
            } else {
                eventsIdsForAcknowledge.add(event.getId());
                if (latestEvent.getFullCode().equals("CANCELLED") && !orderIdsProcessados.contains(event.getOrderId())) {
                    orderIdsProcessados.add(event.getOrderId());
                }
            }
        }
        if (!eventsIdsForAcknowledge.isEmpty()) {
            eventsEndpoint.realizarAcknowledgePorEventId(eventsIdsForAcknowledge);
        }
        return eventosNaoPlcSelecionados;
    }

    /**
     * Opens a modal information dialog with no parent window, so the calling thread waits until
     * the user closes it.
     */
    public void exibirOrderCanceladaNaTela(String orderId) {
        String message = "O pedido com ID " + orderId + " foi cancelado.";
        JOptionPane.showMessageDialog(null, message, "Pedido Cancelado", JOptionPane.INFORMATION_MESSAGE);
    }
}
