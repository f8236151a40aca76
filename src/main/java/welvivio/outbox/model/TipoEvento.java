/*
 * Two event kinds referenced by EventoMetaDTO: NOVO and ATUALIZADO.
 */
package welvivio.outbox.model;

public enum TipoEvento { NOVO, ATUALIZADO }
