package ifood.repository;

import conexao.ConexaoBD;

import ifood.endpoint.catalog.CatalogEndpoint;
import ifood.model.catalog.catalog.ItemOptionGroup;
import ifood.model.catalog.catalog.ItemPrice;
import ifood.model.catalog.catalog.ItemProductTag;
import ifood.model.catalog.catalog.ItemSchedule;
import ifood.model.catalog.catalog.Options;
import ifood.model.catalog.catalog.Price;
import ifood.model.catalog.catalog.ScalePrice;
import ifood.model.catalog.catalog.SellableItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Copies the catalog items of one merchant and group into ifood_itens, one row per item. Nested
 * lists are flattened into PostgreSQL arrays, one array per field.
 */
public class ItemBataBase {
    /**
     * Has 45 columns and 45 placeholders. The setter indexes 1 to 45 below must follow this column
     * order exactly.
     */
    private static String insertQuery = "INSERT INTO ifood_itens (id, id_categoria, ean, codigo_externo, nome_categoria, index_categoria, nome, descricao, informacoes_adicionais, logo_urls, index, valor, valor_original, quantidade_minima, preco, preco_minimo_venda, dia_da_semana, horario_inicio, horario_termino, embalagem, quantidade, unidade, id_grupo_opcao, nome_grupo_opcao, quantidade_minima_grupo_opcao, quantidade_maxima_grupo_opcao, index_grupo_opcao, id_opcao, nome_opcao, codigo_externo_opcao, descricao_opcao, logo_url_opcao, embalagem_opcao, quantidade_opcao, unidade_opcao, valor_opcao, valor_original_opcao, preco_opcao, quantidade_minima_opcao, minimo_opcao_de_venda, incremental_opcao_de_venda, unidades_disponiveis_opcao_de_venda, tags_gerais, grupo_tag_produto, tags_tag_produto) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Items whose id is already in the table are skipped. All others are queued in one batch, and
     * the batch runs once after the loop. A non-SQL exception, such as one from the catalog
     * listing, reaches the caller. An SQLException is printed and the method returns normally.
     */
    public void salvarItemListNoBancoDeDados(String accessToken, String merchantId, String groupId) throws Exception{
        try (Connection conn = new ConexaoBD().conexao_2;
             PreparedStatement insertStmt = conn.prepareStatement(insertQuery)) {

            CatalogEndpoint catalogEndpoint = new CatalogEndpoint();
            // The listing runs after the connection opens, so try-with-resources closes the
            // connection even when the listing fails.
            List<SellableItem> sellableItemList = catalogEndpoint.listarItensDisponiveisParaVenda(accessToken,merchantId,groupId);
            // Loop para inserir cada item no banco de dados
            for (SellableItem sellableItem : sellableItemList) {
                String id = sellableItem.getItemId();

                // This sees only rows already stored. Items queued earlier in this batch are not
                // inserted yet, so they are not found here.
                if (sellableItemJaSalvoNoBd(conn, id)) {
                    // Se o sellableItem já estiver presente, pula para o próximo
                    System.out.println("O item com ID " + id + " já está salvo no banco de dados.");
                    continue;
                }
                // Null text becomes "" and null numbers become 0, so these columns get a value
                // rather than SQL NULL.
                String categoryId = Optional.ofNullable(sellableItem.getCategoryId()).orElse("");
                String itemEan = Optional.ofNullable(sellableItem.getItemEan()).orElse("");
                String itemExternalCode = Optional.ofNullable(sellableItem.getItemExternalCode()).orElse("");
                String categoryName = Optional.ofNullable(sellableItem.getCategoryName()).orElse("");
                Integer categoryIndex = Optional.ofNullable(sellableItem.getCategoryIndex()).orElse(0);

                String itemName = Optional.ofNullable(sellableItem.getItemName()).orElse("");
                String itemDescription = Optional.ofNullable(sellableItem.getItemDescription()).orElse("");
                String itemAdditionalInformation = Optional.ofNullable(sellableItem.getItemAdditionalInformation()).orElse("");
                List<String> logosUrls = Optional.ofNullable(sellableItem.getLogosUrls()).orElse(Collections.emptyList());

                Integer itemIndex = Optional.ofNullable(sellableItem.getItemIndex()).orElse(0);

                // Desencapsula o valor do ItemPrice dentro do SellableItem
                Double valueItemPrice = Optional.ofNullable(sellableItem.getItemPrice()).map(ItemPrice::getValue).orElse(0.0);

                // Desencapsula o valor do ItemPrice dentro do SellableItem
                Double originalValueItemPrice = Optional.ofNullable(sellableItem.getItemPrice()).map(ItemPrice::getOriginalValue).orElse(0.0);

                // Desencapsula o valor da quantidade na escala de preços dentro do ItemPrice dentro do SellableItem
                Double minQuantityItemPriceScalePrice = Optional.ofNullable(sellableItem.getItemPrice())
                        .map(ItemPrice::getScalePrices)
                        .map(ScalePrice::getMinQuantity)
                        .orElse(0.0);

                // Desencapsula o valor do preço na escala de preços dentro do ItemPrice dentro do SellableItem
                Double priceItemPriceScalePrice = Optional.ofNullable(sellableItem.getItemPrice())
                        .map(ItemPrice::getScalePrices)
                        .map(ScalePrice::getPrice)
                        .orElse(0.0);
                // Desencapsula o valor do ItemMinSalePrice dentro do SellableItem
                Double itemMinSalePrice = Optional.ofNullable(sellableItem.getItemMinSalePrice()).orElse(0.0);

                // Converte os campos para listas de strings
                List<String> itemSchedulesDayOfWeek = sellableItem.getItemSchedules().stream()
                        .map(ItemSchedule::getDayOfWeek)
                        .collect(Collectors.toList());

                // Each schedule list is built from the same source list in the same order.
                // Position i of the day, begin and end arrays therefore describes the same
                // schedule.
                List<String> itemSchedulesBeginHour = sellableItem.getItemSchedules().stream()
                        .map(ItemSchedule::getBeginHour)
                        .collect(Collectors.toList());

                List<String> itemSchedulesEndHour = sellableItem.getItemSchedules().stream()
                        .map(ItemSchedule::getEndHour)
                        .collect(Collectors.toList());

                String itemPackaging = Optional.ofNullable(sellableItem.getItemPackaging()).orElse("");
                Integer itemQuantity = Optional.ofNullable(sellableItem.getItemQuantity()).orElse(0);
                String itemUnit = Optional.ofNullable(sellableItem.getItemUnit()).orElse("");

                // Extrai IDs, nome, quantidade mínima, quantidade máxima e index dos grupos de opções
                List<String> idListOptionGroup = sellableItem.getItemOptionGroups().stream()
                        .map(ItemOptionGroup::getOptionGroupId)
                        .map(Optional::ofNullable)
                        .map(optional -> optional.orElse(""))
                        .collect(Collectors.toList());

                // There is one entry per option group, in the same order as idListOptionGroup, so
                // all group arrays line up by index.
                List<String> nameListOptionGroup = sellableItem.getItemOptionGroups().stream()
                        .map(ItemOptionGroup::getName)
                        .map(Optional::ofNullable)
                        .map(optional -> optional.orElse(""))
                        .collect(Collectors.toList());

                // A null quantity or index is stored as 0. A stored 0 therefore cannot be told
                // apart from a missing value.
                List<Integer> minQuantityListOptionGroup = sellableItem.getItemOptionGroups().stream()
                        .map(ItemOptionGroup::getMinQuantity)
                        .map(Optional::ofNullable)
                        .map(optional -> optional.orElse(0))
                        .collect(Collectors.toList());

                List<Integer> maxQuantityListOptionGroup = sellableItem.getItemOptionGroups().stream()
                        .map(ItemOptionGroup::getMaxQuantity)
                        .map(Optional::ofNullable)
                        .map(optional -> optional.orElse(0))
                        .collect(Collectors.toList());

                List<Integer> indexListOptionGroup = sellableItem.getItemOptionGroups().stream()
                        .map(ItemOptionGroup::getOptionGroupIndex)
                        .map(Optional::ofNullable)
                        .map(optional -> optional.orElse(0))
                        .collect(Collectors.toList());

                // Extrai o id, nome, código externo, descrição, logotipo, embalagem, quantidade, unidade e valor das opções dentro dos grupos de opções
                List<String> idOptionsGroupOptions = sellableItem.getItemOptionGroups().stream()
                        .flatMap(itemOptionGroup -> itemOptionGroup.getOptions().stream()) // Desencapsula a lista de opções de cada grupo de opção
                        .map(Options::getOptionId)
                        .map(Optional::ofNullable)
                        .map(optional -> optional.orElse(""))
                        .collect(Collectors.toList());

                // Option arrays hold one entry per option across all groups, group order first and
                // then option order. Group boundaries are not kept. Groups with 2 and 3 options
                // give arrays of length 5.
                List<String> nameOptionsGroupOptions = sellableItem.getItemOptionGroups().stream()
                        .flatMap(itemOptionGroup -> itemOptionGroup.getOptions().stream()) // Desencapsula a lista de opções de cada grupo de opção
                        .map(Options::getName)
                        .map(Optional::ofNullable)
                        .map(optional -> optional.orElse(""))
                        .collect(Collectors.toList());

                List<String> externalCodeOptionsGroupOptions = sellableItem.getItemOptionGroups().stream()
                        .flatMap(itemOptionGroup -> itemOptionGroup.getOptions().stream()) // Desencapsula a lista de opções de cada grupo de opção
                        .map(Options::getExternalCode)
                        .map(Optional::ofNullable)
                        .map(optional -> optional.orElse(""))
                        .collect(Collectors.toList());

                List<String> descriptionOptionsGroupOptions = sellableItem.getItemOptionGroups().stream()
                        .flatMap(itemOptionGroup -> itemOptionGroup.getOptions().stream()) // Desencapsula a lista de opções de cada grupo de opção
                        .map(Options::getDescription)
                        .map(Optional::ofNullable)
                        .map(optional -> optional.orElse(""))
                        .collect(Collectors.toList());

                // Every logo URL of every option is flattened in. The length is the total number
                // of URLs, not the number of options. Options with 2 URLs and 0 URLs give 2
                // entries against 2 option ids, and the entries do not line up by position.
                List<String> logoUrlOptionsGroupOptions = sellableItem.getItemOptionGroups().stream()
                        .flatMap(itemOptionGroup -> itemOptionGroup.getOptions().stream()) // Desencapsula a lista de opções de cada grupo de opção
                        .flatMap(options -> Optional.ofNullable(options.getLogosUrls()).orElse(Collections.emptyList()).stream()) // Desencapsula a lista de logotipos de cada opção
                        .map(Optional::ofNullable) // Envolver cada valor em um Optional
                        .map(optional -> optional.orElse("")) // Obter o valor ou uma string vazia se o Optional estiver vazio
                        .collect(Collectors.toList());

                List<String> packagingOptionsGroupOptions = sellableItem.getItemOptionGroups().stream()
                        .flatMap(itemOptionGroup -> itemOptionGroup.getOptions().stream()) // Desencapsula a lista de opções de cada grupo de opção
                        .map(Options::getPackaging)
                        .map(Optional::ofNullable)
                        .map(optional -> optional.orElse(""))
                        .collect(Collectors.toList());

                List<Integer> quantityOptionsGroupOptions = sellableItem.getItemOptionGroups().stream()
                        .flatMap(itemOptionGroup -> itemOptionGroup.getOptions().stream()) // Desencapsula a lista de opções de cada grupo de opção
                        .map(Options::getQuantity)
                        .map(Optional::ofNullable)
                        .map(optional -> optional.orElse(0))
                        .collect(Collectors.toList());

                List<String> unitOptionsGroupOptions = sellableItem.getItemOptionGroups().stream()
                        .flatMap(itemOptionGroup -> itemOptionGroup.getOptions().stream()) // Desencapsula a lista de opções de cada grupo de opção
                        .map(Options::getUnit)
                        .map(Optional::ofNullable)
                        .map(optional -> optional.orElse(""))
                        .collect(Collectors.toList());

                // A null price value is stored as 0.00.
                List<Double> valueOptionsGroupOptionsPrice = sellableItem.getItemOptionGroups().stream()
                        .flatMap(itemOptionGroup -> itemOptionGroup.getOptions().stream()) // Desencapsula a lista de opções de cada grupo de opção
                        .map(Options::getPrice)
                        .map((Price price) -> price != null ? price.getValue() : null)
                        .map(Optional::ofNullable)
                        .map(optional -> optional.orElse(0.00))
                        .collect(Collectors.toList());

                // A null price or a null original value becomes 0.0. Each option keeps exactly one
                // entry here, so this array lines up with the option id array.
                List<Double> originalValueOptionsGroupOptionsPrice = sellableItem.getItemOptionGroups().stream()
                        .flatMap(itemOptionGroup -> itemOptionGroup.getOptions().stream()) // Desencapsula a lista de opções de cada grupo de opção
                        .map(Options::getPrice)
                        .map(price -> (price != null && price.getOriginalValue() != null) ? price.getOriginalValue().doubleValue() : 0.0)
                        .collect(Collectors.toList());

                // There is one entry per scale price across all options. An option with no price
                // or no scale list contributes nothing. Options with 2, 0 and 1 scale prices give
                // 3 entries.
                List<Double> priceOptionsGroupOptionsPriceScale = sellableItem.getItemOptionGroups().stream()
                        .flatMap(itemOptionGroup -> itemOptionGroup.getOptions().stream()) // Desencapsula a lista de opções de cada grupo de opção
                        .flatMap(options -> ((options.getPrice() != null && options.getPrice().getScalePrices() != null)
                                ? options.getPrice().getScalePrices().stream()
                                : Stream.empty())) // Desencapsula a lista de escalas de preço de cada opção
                        .map(scale -> (scale != null) ? scale.getPrice().doubleValue() : 0.0)
                        .collect(Collectors.toList());

                // This is built the same way as the scale price array, so the two line up with
                // each other but not with the option arrays.
                List<Integer> minQuantityOptionsGroupOptionsPriceScale = sellableItem.getItemOptionGroups().stream()
                        .flatMap(itemOptionGroup -> itemOptionGroup.getOptions().stream()) // Desencapsula a lista de opções de cada grupo de opção
                        .flatMap(options -> ((options.getPrice() != null && options.getPrice().getScalePrices() != null)
                                ? options.getPrice().getScalePrices().stream()
                                : Stream.empty())) // Desencapsula a lista de escalas de preço de cada opção
                        .map(scale -> (scale != null) ? scale.getMinQuantity().intValue() : 0)
                        .collect(Collectors.toList());

                // Desencapsula o valor do minimumItem dentro do SellableItem
                Double minimumItemSellingOption = Optional.ofNullable(sellableItem.getItemSellingOption().getMinimum()).orElse(0.0);

                // Desencapsula o valor do incrementalItem dentro do SellableItem
                Double incrementalItemSellingOption = Optional.ofNullable(sellableItem.getItemSellingOption().getIncremental()).orElse(0.0);

                // Desencapsula o List<String> do availableUnitsItem dentro do SellableItem
                List<String> availableUnitsItemSellingOption = Optional.ofNullable(sellableItem.getItemSellingOption().getAvailableUnits()).orElse(Collections.emptyList());

                // Desencapsula o List<String> do itemGeneralTags dentro do SellableItem
                List<String> itemGeneralTags = Optional.ofNullable(sellableItem.getItemGeneralTags()).orElse(Collections.emptyList());

                // Desencapsula a lista de strings do groupItemProductTag das listas de ItemProductTag dentro do SellableItem
                List<String> groupItemProductTag = Optional.ofNullable(sellableItem.getItemProductTags().stream()
                        .map(ItemProductTag::getGroup)
                        .collect(Collectors.toList())).orElse(Collections.emptyList());

                // Desencapsula a lista de strings do TagItemProductTag das listas de ItemProductTag dentro do SellableItem
                List<String> tagsItemProductTag = Optional.ofNullable(sellableItem.getItemProductTags().stream()
                        .flatMap(itemProductTag -> itemProductTag.getTags().stream())
                        .collect(Collectors.toList())).orElse(Collections.emptyList());

                // Define os valores dos parâmetros no PreparedStatement

                insertStmt.setString(1, id);
                // The index is the column position in insertQuery. Adding or removing a column
                // means renumbering every setter after it.
                insertStmt.setString(2, categoryId);
                insertStmt.setString(3, itemEan);
                insertStmt.setString(4, itemExternalCode);
                insertStmt.setString(5, categoryName);
                insertStmt.setInt(6, categoryIndex);
                insertStmt.setString(7, itemName);
                insertStmt.setString(8, itemDescription);
                insertStmt.setString(9, itemAdditionalInformation);
                // The "text" array type maps to text[]. An empty list gives an empty array, not
                // NULL.
                insertStmt.setArray(10, conn.createArrayOf("text", logosUrls.toArray()));
                insertStmt.setInt(11, itemIndex);
                insertStmt.setDouble(12, valueItemPrice);
                insertStmt.setDouble(13, originalValueItemPrice);
                insertStmt.setDouble(14, minQuantityItemPriceScalePrice);
                insertStmt.setDouble(15, priceItemPriceScalePrice);
                insertStmt.setDouble(16, itemMinSalePrice);
                insertStmt.setArray(17, conn.createArrayOf("text", itemSchedulesDayOfWeek.toArray()));
                insertStmt.setArray(18, conn.createArrayOf("text", itemSchedulesBeginHour.toArray()));
                insertStmt.setArray(19, conn.createArrayOf("text", itemSchedulesEndHour.toArray()));
                insertStmt.setString(20, itemPackaging);
                insertStmt.setInt(21, itemQuantity);
                insertStmt.setString(22, itemUnit);
                insertStmt.setArray(23, conn.createArrayOf("text", idListOptionGroup.toArray()));
                insertStmt.setArray(24, conn.createArrayOf("text", nameListOptionGroup.toArray()));
                // The "integer" array type takes the boxed Integer values from the list.
                insertStmt.setArray(25, conn.createArrayOf("integer", minQuantityListOptionGroup.toArray()));
                insertStmt.setArray(26, conn.createArrayOf("integer", maxQuantityListOptionGroup.toArray()));
                insertStmt.setArray(27, conn.createArrayOf("integer", indexListOptionGroup.toArray()));
                insertStmt.setArray(28, conn.createArrayOf("text", idOptionsGroupOptions.toArray()));
                insertStmt.setArray(29, conn.createArrayOf("text", nameOptionsGroupOptions.toArray()));
                insertStmt.setArray(30, conn.createArrayOf("text", externalCodeOptionsGroupOptions.toArray()));
                insertStmt.setArray(31, conn.createArrayOf("text", descriptionOptionsGroupOptions.toArray()));
                insertStmt.setArray(32, conn.createArrayOf("text", logoUrlOptionsGroupOptions.toArray()));
                insertStmt.setArray(33, conn.createArrayOf("text", packagingOptionsGroupOptions.toArray()));
                insertStmt.setArray(34, conn.createArrayOf("integer", quantityOptionsGroupOptions.toArray()));
                insertStmt.setArray(35, conn.createArrayOf("text", unitOptionsGroupOptions.toArray()));
                // The "float8" array type carries the boxed Double values. The target column type
                // must accept them.
                insertStmt.setArray(36, conn.createArrayOf("float8", valueOptionsGroupOptionsPrice.toArray()));
                insertStmt.setArray(37, conn.createArrayOf("float8", originalValueOptionsGroupOptionsPrice.toArray()));
                insertStmt.setArray(38, conn.createArrayOf("float8", priceOptionsGroupOptionsPriceScale.toArray()));
                insertStmt.setArray(39, conn.createArrayOf("integer", minQuantityOptionsGroupOptionsPriceScale.toArray()));
                // Null minimum and incremental values were already turned into 0.0 above.
                insertStmt.setDouble(40, minimumItemSellingOption);
                insertStmt.setDouble(41, incrementalItemSellingOption);
                insertStmt.setArray(42, conn.createArrayOf("text", availableUnitsItemSellingOption.toArray()));
                insertStmt.setArray(43, conn.createArrayOf("text", itemGeneralTags.toArray()));
                insertStmt.setArray(44, conn.createArrayOf("text", groupItemProductTag.toArray()));
                insertStmt.setArray(45, conn.createArrayOf("text", tagsItemProductTag.toArray()));

                // Adicione o item ao lote
                insertStmt.addBatch();
            }

            // Executa o lote de inserções
            insertStmt.executeBatch();

        } catch (SQLException e) {
            // This covers failures in the existence check, in array creation and in executeBatch.
            // Nothing is rethrown.
            e.printStackTrace(); // Imprime qualquer exceção SQL que ocorra
        }
    }

    /**
     * Returns true when at least one row has this id. COUNT(*) always returns exactly one row, so
     * next() always moves onto it.
     */
    public boolean sellableItemJaSalvoNoBd(Connection conn, String itemId) throws SQLException {
        String selectQuery = "SELECT COUNT(*) FROM ifood_itens WHERE id = ?";
        PreparedStatement selectStmt = conn.prepareStatement(selectQuery);
        selectStmt.setString(1, itemId);
        ResultSet resultSet = selectStmt.executeQuery();
        resultSet.next();
        int count = resultSet.getInt(1);
        return count > 0;
    }
}
