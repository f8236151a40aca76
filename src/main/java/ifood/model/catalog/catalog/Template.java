/*
 * Offers a single catalog template, DEFAULT, whose description equals its name.
 */
package ifood.model.catalog.catalog;

public enum Template {
	DEFAULT("DEFAULT");

	private final String description;

	private Template(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
