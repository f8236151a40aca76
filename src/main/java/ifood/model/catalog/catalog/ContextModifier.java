/*
 * Carries a catalog modifier's settings for one context as Jackson maps them: a Status, a Price,
 * an external code and the catalog context string, each reached through plain accessors.
 */
package ifood.model.catalog.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown keys are ignored on read, and a missing key leaves its field null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContextModifier {

	@JsonProperty("status")
	private Status status;

	@JsonProperty("price")
	private Price price;

	@JsonProperty("externalCode")
	private String externalCode;

	@JsonProperty("catalogContext")
	private String catalogContext;

	@JsonProperty("parentOptionId")
	private String parentOptionId;

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Price getPrice() {
		return price;
	}

	public void setPrice(Price price) {
		this.price = price;
	}

	public String getExternalCode() {
		return externalCode;
	}

	public void setExternalCode(String externalCode) {
		this.externalCode = externalCode;
	}

	public String getCatalogContext() {
		return catalogContext;
	}

	public void setCatalogContext(String catalogContext) {
		this.catalogContext = catalogContext;
	}
}
