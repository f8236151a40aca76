package ifood.model.catalog.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import ifood.model.order.item.Scale;

/**
 * One price step of an item: the price from a minimum quantity, the same shape as an order Scale.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScalePrice extends Scale {
}
