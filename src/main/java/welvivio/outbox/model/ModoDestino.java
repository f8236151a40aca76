/*
 * Two destination modes referenced by DestinoDTO: TODAS and SOMENTE.
 */
package welvivio.outbox.model;

public enum ModoDestino { TODAS, SOMENTE }
