/*
 * The three lot states that LoteEntradaStatus.avaliar assigns to an entry item.
 */
package obdevia.lote;

public enum EstadoLoteEntrada { CONFERIDO, PENDENTE, NAO_CONTROLADO }
