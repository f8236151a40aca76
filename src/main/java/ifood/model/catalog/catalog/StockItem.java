/*
 * Holds one product's stock entry: the product id, an Integer amount, and two flags, one for
 * global stock and one for allowing the amount to go below zero. toString prints a Portuguese
 * summary with one line per field.
 */
package ifood.model.catalog.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StockItem {

	@JsonProperty("productId")
	private String productId;

	/**
	 * Boxed, so a missing amount stays null rather than zero.
	 */
	@JsonProperty("amount")
	private Integer amount;

	/**
	 * Primitive booleans, so when either key is absent the flag stays false rather than null.
	 */
	@JsonProperty("globalStock")
	private boolean globalStock;

	@JsonProperty("allowNegativeStock")
	private boolean allowNegativeStock;

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public Integer getAmount() {
		return amount;
	}

	public void setAmount(Integer amount) {
		this.amount = amount;
	}

	public boolean isGlobalStock() {
		return globalStock;
	}

	public void setGlobalStock(boolean globalStock) {
		this.globalStock = globalStock;
	}

	public boolean isAllowNegativeStock() {
		return allowNegativeStock;
	}

	public void setAllowNegativeStock(boolean allowNegativeStock) {
		this.allowNegativeStock = allowNegativeStock;
	}

	@Override
	public String toString() {
		return "Stock Item " +
			"\n Id do produto: " + productId +
			"\n Quantidade: " + amount +
			"\n Estoque global: " + globalStock +
			"\n Permite valores negativos: " + allowNegativeStock;
	}
}
