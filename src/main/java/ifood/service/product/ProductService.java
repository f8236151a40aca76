/*
 * Builds the list of products behind an order with two endpoint lookups per order item. Each
 * item's id is first looked up as a catalog item to get its product id, and that product id is
 * then fetched as a Product. When either lookup returns null, that item is skipped, so the result
 * can be shorter than the order's item list. Products keep the order of the items.
 */
package ifood.service.product;

import ifood.endpoint.catalog.ItemEndpoint;
import ifood.endpoint.catalog.ProductEndpoint;
import ifood.model.catalog.product.Product;
import ifood.model.order.Order;
import ifood.model.order.item.Item;

import java.util.ArrayList;
import java.util.List;

public class ProductService {

    private static final ItemEndpoint itemEndpoint = new ItemEndpoint();
    private static final ProductEndpoint productEndpoint = new ProductEndpoint();

    /**
     * Needs order.getItems() to be non-null. Any exception from a lookup stops the loop and
     * propagates, and the partly built list is discarded.
     */
    public List<Product> listarProdutosDeUmPedido(String accessToken, String merchantId, String catalogId, String catalogContext, Order order) throws Exception {
        List<Product> products = new ArrayList<>();
        List<Item> items = order.getItems();
        ItemEndpoint itemEndpoint = new ItemEndpoint();
        for (Item item : items) {
            String id = item.getId();
            ifood.model.catalog.catalog.Item itemDetalhes = itemEndpoint.buscarItemPorId(accessToken, merchantId, id, catalogId, catalogContext);
            // A null detail record skips this item before any product lookup is made.
            if (itemDetalhes != null) {
                String productId = itemDetalhes.getProductId();
                ProductEndpoint productEndpoint = new ProductEndpoint();
                Product product = productEndpoint.buscarProdutosPorId(accessToken, merchantId, productId);
                if (product != null) {
                    products.add(product);
                }
            }
        }
        return products;
    }
}
