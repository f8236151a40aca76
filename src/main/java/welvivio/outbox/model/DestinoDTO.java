/*
 * Pairs a destination mode with a list of store system identifiers.
 */
package welvivio.outbox.model;

import java.util.List;

public record DestinoDTO(ModoDestino modo, List<String> idSistemaLojas) {}
