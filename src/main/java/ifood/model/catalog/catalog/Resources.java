/*
 * Names the two kinds of catalog resource, ITEM and OPTION, each with a description equal to its
 * own name.
 */
package ifood.model.catalog.catalog;

public enum Resources {
	ITEM("ITEM"),
	OPTION("OPTION");

	private final String description;

	private Resources(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
