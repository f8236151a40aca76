package ifood.service.catalog;

/**
 * Declares an empty item service class with no members.
 */
public class ItemService {
}
