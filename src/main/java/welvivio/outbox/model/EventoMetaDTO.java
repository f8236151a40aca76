/*
 * Event metadata: a UUID identifier, an event type and an entity name.
 */
package welvivio.outbox.model;

import java.util.UUID;

public record EventoMetaDTO(UUID id, TipoEvento tipo, String entidade) {}
