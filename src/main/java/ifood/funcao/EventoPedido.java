/*
 * Fixed set of four constants naming order events, with no fields or behaviour.
 */
package ifood.funcao;

public enum EventoPedido {
	CONFIRMACAO, CANCELAMENTO, FINALIZADO, CLIENTE_CANCELAMENTO
}
