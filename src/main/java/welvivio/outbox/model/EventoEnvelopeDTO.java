/*
 * Bundles event metadata, a JSON payload string and its destination.
 */
package welvivio.outbox.model;

public record EventoEnvelopeDTO(EventoMetaDTO evento, String dadosJson, DestinoDTO destino) {}
