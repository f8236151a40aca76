/*
 * Two constants that Jackson maps from text by exact name, such as SCHEDULED.
 */
package ifood.model.order.enums;

/**
 * Momento do pedido: para agora ou agendado.
 */
public enum OrderTiming {
	IMMEDIATE,
	SCHEDULED
}
