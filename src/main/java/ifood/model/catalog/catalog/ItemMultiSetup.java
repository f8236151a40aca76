package ifood.model.catalog.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The item part of a multisetup payload; it has the fields of a catalog item.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemMultiSetup extends Item {
}
