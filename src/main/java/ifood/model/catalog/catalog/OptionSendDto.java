/*
 * Holds what is sent for one option: its Status, its Price, its external code and an Integer index
 * position, all mapped by Jackson and reached through plain accessors.
 */
package ifood.model.catalog.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OptionSendDto {

	@JsonProperty("status")
	private Status status;

	@JsonProperty("price")
	private Price price;

	@JsonProperty("externalCode")
	private String externalCode;

	/**
	 * Boxed, so a missing index stays null and remains distinct from index 0.
	 */
	@JsonProperty("index")
	private Integer index;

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

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}
}
