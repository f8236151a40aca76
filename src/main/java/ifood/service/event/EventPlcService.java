/*
 * Selects polled events by their code. PLC events go through the same newest-per-order check as
 * EventGeneralService, using its lookup. The CFM, RTP, DSP, CON and CAN methods only filter one
 * poll by an exact code match. Every method polls on its own, so two calls can see different
 * events.
 */
package ifood.service.event;

import ifood.endpoint.order.EventsEndpoint;
import ifood.funcao.Credenciais;
import ifood.model.event.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class EventPlcService {

    private final EventsEndpoint eventsEndpoint;
    private final EventGeneralService eventGeneralService;
    private final Credenciais credenciais;


    public EventPlcService(Credenciais credenciais) {
        this.credenciais = credenciais;
        this.eventsEndpoint = new EventsEndpoint(credenciais);
        this.eventGeneralService = new EventGeneralService(credenciais);
    }

    /**
     * Unlike the non-PLC path, a PLC event is also kept when the lookup poll finds no event for
     * its order. It is dropped only when a newer event of the same order exists, and its id then
     * goes into the acknowledgment list. Example: a PLC at t1 and a CFM at t2 for one order leave
     * that PLC out.
     */
    public List<Event> buscarEventosPlc() {
        List<Event> eventsPlc = Optional.ofNullable(eventsEndpoint.buscarNovoEvento())
                .map(events -> events.stream()
                        .filter(event1 -> event1.getCode().equals("PLC"))
                        .collect(Collectors.toList()))
                .orElse(Collections.emptyList());

        List<String> eventsIdsForAcknowledge = new ArrayList<>();
        List<Event> eventsPlcFiltered = new ArrayList<>();
        for (Event event : eventsPlc) {
            Event latestEvent = eventGeneralService.buscarEventoMaisRecentePorOrderId(event.getOrderId());
            // The null test comes first, so getId is never called on a missing latest event.
            if (latestEvent == null || event.getId().equals(latestEvent.getId())) {
                eventsPlcFiltered.add(event);
            } else {
                eventsIdsForAcknowledge.add(event.getId());
                if (latestEvent.getFullCode().equals("CANCELLED")) {
                }
            }
            if (!eventsIdsForAcknowledge.isEmpty()) {
                eventsEndpoint.realizarAcknowledgePorEventId(eventsIdsForAcknowledge);
            }
        }
        return eventsPlcFiltered;
    }

    /**
     * Returns an empty list, never null, when the poll returns null. An event whose code is null
     * throws NullPointerException in the filter. The four methods below follow the same shape,
     * each with its own code.
     */
    public List<Event> buscarEventosCFM(String accessToken, List<String> merchantIds) {
        return Optional.ofNullable(eventsEndpoint.buscarNovoEvento())
                .map(events -> events.stream()
                        .filter(event -> event.getCode().equals("CFM"))
                        .collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }

    public List<Event> buscarEventosRTP(String accessToken, List<String> merchantIds) {
        return Optional.ofNullable(eventsEndpoint.buscarNovoEvento())
                .map(events -> events.stream()
                        .filter(event -> event.getCode().equals("RTP"))
                        .collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }

    public List<Event> buscarEventosDSP(String accessToken, List<String> merchantIds) {
        return Optional.ofNullable(eventsEndpoint.buscarNovoEvento())
                .map(events -> events.stream()
                        .filter(event -> event.getCode().equals("DSP"))
                        .collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }

    public List<Event> buscarEventosCON(String accessToken, List<String> merchantIds) {
        return Optional.ofNullable(eventsEndpoint.buscarNovoEvento())
                .map(events -> events.stream()
                        .filter(event -> event.getCode().equals("CON"))
                        .collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }

    public List<Event> buscarEventosCAN(String accessToken, List<String> merchantIds) {
        return Optional.ofNullable(eventsEndpoint.buscarNovoEvento())
                .map(events -> events.stream()
                        .filter(event -> event.getCode().equals("CAN"))
                        .collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }
}
