/*
 * Holds a value, an original value and a list of Scale prices, the shape embedded under the price
 * key by ContextModifier, OptionSendDto and the topping, crust and edge price updates. Jackson
 * uses the empty constructor and the setters, and code can also build one with the three-argument
 * constructor.
 */
package ifood.model.catalog.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import ifood.model.order.item.Scale;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Price {

	@JsonProperty("value")
	private Double value;

	@JsonProperty("originalValue")
	private Double originalValue;

	/**
	 * A list of Scale from the order model, unlike ItemPrice, which holds a single ScalePrice.
	 */
	@JsonProperty("scalePrices")
	private List<Scale> scalePrices;

	public Price() {
	}

	public Price(Double value, Double originalValue, List<Scale> scalePrices) {
		this.value = value;
		this.originalValue = originalValue;
		this.scalePrices = scalePrices;
	}

	public Double getValue() {
		return value;
	}

	public void setValue(Double value) {
		this.value = value;
	}

	public Double getOriginalValue() {
		return originalValue;
	}

	public void setOriginalValue(Double originalValue) {
		this.originalValue = originalValue;
	}

	public List<Scale> getScalePrices() {
		return scalePrices;
	}

	public void setScalePrices(List<Scale> scalePrices) {
		this.scalePrices = scalePrices;
	}

	public void setScalePrices(double v, int i) {
	}

	@Override
	public String toString() {
		// The lines are indented twelve spaces so they nest inside an enclosing object's printout;
		// a null list prints as null.
		return "\n            value: " + value +
			"\n            originalValue: " + originalValue +
			"\n            scalePrices: " + scalePrices;
	}
}
