package ifood.model.catalog.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import ifood.model.catalog.product.Product;

/**
 * The products of a multisetup payload; they have the fields of a catalog product.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProductMultiSetup extends Product {
}
