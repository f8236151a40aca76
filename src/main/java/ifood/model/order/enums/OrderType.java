/*
 * Each constant pairs its name with a fixed label: TAKEOUT.name() is "TAKEOUT", while
 * getDescription() returns "Retirada".
 */
package ifood.model.order.enums;

/**
 * Tipo do pedido como o iFood o envia; a descrição é o texto guardado no banco.
 */
public enum OrderType {
	DELIVERY("Entrega"),
	TAKEOUT("Retirada"),
	INDOOR("No local"),
	DINE_IN("Consumo no local");

	private final String description;

	private OrderType(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
