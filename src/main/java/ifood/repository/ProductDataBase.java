/*
 * Stores product records in the ifood_produtos table through the conexao_2 connection from
 * ConexaoBD. Each save method opens a connection and prepares one twelve-column insert. It then
 * skips any product whose id the existence check already finds and sends the rest to the database
 * as a single batch. One save method takes a list from the caller. The other first fetches a
 * merchant's products through ProductEndpoint. The existence check runs on the same connection as
 * the batch, so it only sees rows that were there before the batch was sent.
 */
package ifood.repository;

import conexao.ConexaoBD;

import ifood.endpoint.catalog.ProductEndpoint;
import ifood.model.catalog.product.Product;
import ifood.model.catalog.product.ProductList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class ProductDataBase {
    /**
     * The twelve placeholders follow this column order, so parameter indexes 1 to 12 in both save
     * methods must stay in step with this list (for example 8 is restricoes_alimentares and 10 is
     * peso).
     */
    private static String insertQuery = "INSERT INTO ifood_produtos (id, nome, descricao, informacoes_adicionais, codigo_externo, imagem, serve, restricoes_alimentares, ean, peso, unidade, multiplas_imagens) " +
            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Adds each product whose id is not in the table yet, all in one batch. Null text fields are
     * stored as "" and null lists as empty arrays. SQLExceptions are printed and rethrown. An
     * empty list still runs an empty batch.
     */
    public void salvarProductListNoBd(List<Product> productList) throws SQLException {

        // The statement and the connection are closed when the block exits, including when an
        // exception is thrown.
        try (Connection conn = new ConexaoBD().conexao_2;
             PreparedStatement insertStmt = conn.prepareStatement(insertQuery)) {

            for (Product product : productList) {
                String id = product.getId();

                // The check runs before anything is sent. An id that appears twice in the same
                // list passes the check both times, so it is queued twice.
                if (verificaSeProdutoJaEstaSalvoNoBd(conn, id)) {
                    System.out.println("O produto com ID " + id + " já está salvo no banco de dados.");
                } else {
                    String productName = product.getName() != null ? product.getName() : "";
                    String productDescription = product.getDescription() != null ? product.getDescription() : "";
                    String productAdditionalInformation = product.getAdditionalInformation() != null ? product.getAdditionalInformation() : "";
                    String productExternalCode = product.getExternalCode() != null ? product.getExternalCode() : "";
                    String productImage = product.getImage() != null ? product.getImage() : "";
                    String productServing = product.getServing() != null ? product.getServing() : "";
                    List<String> productDietaryRestrictions = product.getDietaryRestrictions() != null ? product.getDietaryRestrictions() : Collections.emptyList();
                    String productEan = product.getEan() != null ? product.getEan() : "";
                    // Only the quantity and unit are defaulted. getWeight() itself is dereferenced
                    // directly, so each product must carry a non-null weight.
                    Integer productQuantity = product.getWeight().getQuantity() != null ? product.getWeight().getQuantity().intValue() : 0;
                    String productUnit = product.getWeight().getUnit() != null ? product.getWeight().getUnit().toString() : "";
                    List<String> productMultipleImages = product.getMultipleImages() != null ? product.getMultipleImages() : Collections.emptyList();

                    // Insere os novos dados
                    insertStmt.setString(1, id);
                    insertStmt.setString(2, productName);
                    insertStmt.setString(3, productDescription);
                    insertStmt.setString(4, productAdditionalInformation);
                    insertStmt.setString(5, productExternalCode);
                    insertStmt.setString(6, productImage);
                    insertStmt.setString(7, productServing);
                    // Builds a SQL array of element type text. A null or empty restriction list
                    // becomes an empty array, not SQL NULL.
                    insertStmt.setArray(8, conn.createArrayOf("text", productDietaryRestrictions.toArray()));
                    insertStmt.setString(9, productEan);
                    insertStmt.setInt(10, productQuantity);
                    insertStmt.setString(11, productUnit);
                    insertStmt.setArray(12, conn.createArrayOf("text", productMultipleImages.toArray()));
                    insertStmt.addBatch();
                }
            }
            // All queued inserts go out in one call. If every product was already stored, the
            // batch is empty.
            insertStmt.executeBatch();


        } catch (SQLException e) {

            // The trace is printed and the same exception is rethrown, so callers still see the
            // failure.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Fetches a merchant's products, then stores the new ones by the same rules as
     * salvarProductListNoBd. The connection is opened before the remote fetch and held while it
     * runs. Only SQLException is printed here; failures from the endpoint call propagate without
     * being printed.
     */
    public void salvarProductListDeUmMerchantNoBancoDeDados(String accessToken, String merchantId) throws Exception {

        try (Connection conn = new ConexaoBD().conexao_2;
             PreparedStatement insertStmt = conn.prepareStatement(insertQuery)) {
            ProductEndpoint productEndpoint = new ProductEndpoint();
            // Passes 200 and 1 as the endpoint's last two arguments, so only the products returned
            // by that one call are considered.
            ProductList productList = productEndpoint.listarProdutosDeUmMerchant(accessToken, merchantId, 200, 1);

            for (Product product : productList.getElements()) {
                String id = product.getId();

                if (verificaSeProdutoJaEstaSalvoNoBd(conn, id)) {
                    System.out.println("O produto com ID " + id + " já está salvo no banco de dados.");
                } else {
                    String productName = product.getName() != null ? product.getName() : "";
                    String productDescription = product.getDescription() != null ? product.getDescription() : "";
                    String productAdditionalInformation = product.getAdditionalInformation() != null ? product.getAdditionalInformation() : "";
                    String productExternalCode = product.getExternalCode() != null ? product.getExternalCode() : "";
                    String productImage = product.getImage() != null ? product.getImage() : "";
                    String productServing = product.getServing() != null ? product.getServing() : "";
                    List<String> productDietaryRestrictions = product.getDietaryRestrictions() != null ? product.getDietaryRestrictions() : Collections.emptyList();
                    String productEan = product.getEan() != null ? product.getEan() : "";
                    Integer productQuantity = product.getWeight().getQuantity() != null ? product.getWeight().getQuantity().intValue() : 0;
                    String productUnit = product.getWeight().getUnit() != null ? product.getWeight().getUnit().toString() : "";
                    List<String> productMultipleImages = product.getMultipleImages() != null ? product.getMultipleImages() : Collections.emptyList();

                    // Insere os novos dados
                    insertStmt.setString(1, id);
                    insertStmt.setString(2, productName);
                    insertStmt.setString(3, productDescription);
                    insertStmt.setString(4, productAdditionalInformation);
                    insertStmt.setString(5, productExternalCode);
                    insertStmt.setString(6, productImage);
                    insertStmt.setString(7, productServing);
                    insertStmt.setArray(8, conn.createArrayOf("text", productDietaryRestrictions.toArray()));
                    insertStmt.setString(9, productEan);
                    insertStmt.setInt(10, productQuantity);
                    insertStmt.setString(11, productUnit);
                    insertStmt.setArray(12, conn.createArrayOf("text", productMultipleImages.toArray()));

                    // Mirrors the column mapping in salvarProductListNoBd, so a column change must
                    // be made in both places.
                    insertStmt.addBatch();
                }
            }
            insertStmt.executeBatch();

        } catch (SQLException e) {

            e.printStackTrace();
            throw e;
        }
    }
    /**
     * Returns true when at least one row has this id. COUNT(*) without GROUP BY always yields
     * exactly one row, so next() is not checked. A null id matches nothing under SQL comparison
     * and yields false.
     */
    public boolean verificaSeProdutoJaEstaSalvoNoBd(Connection conn, String productId) throws SQLException {
        // Verifica se o ID já existe no banco de dados
        String selectQuery = "SELECT COUNT(*) FROM ifood_produtos WHERE id = ?";
        PreparedStatement selectStmt = conn.prepareStatement(selectQuery);
        selectStmt.setString(1, productId);
        ResultSet resultSet = selectStmt.executeQuery();
        resultSet.next();
        int count = resultSet.getInt(1);
        return count > 0;
    }
}
