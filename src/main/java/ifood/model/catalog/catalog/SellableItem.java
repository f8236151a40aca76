/*
 * Represents one sellable catalog item together with the category it sits in. Jackson maps it from
 * a flat JSON object whose keys carry item or category prefixes. Plain values such as ids, names,
 * EAN, packaging and unit sit beside nested types: ItemPrice for the price, ItemSellingOption for
 * selling rules, and lists of ItemSchedule, ItemOptionGroup and ItemProductTag. Jackson fills each
 * field through its annotation or its setter, skips unknown keys, and leaves any field null when
 * its key is absent. toString prints a dashed separator and one labelled line per field, and the
 * nested types indent their own lines.
 */
package ifood.model.catalog.catalog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SellableItem {

    /**
     * The item's own id; itemExternalCode is a separate key, and each keeps its value exactly as
     * given.
     */
    @JsonProperty("itemId")
    private String itemId;

    /**
     * categoryId, categoryName and categoryIndex describe the category the item belongs to, and
     * they are carried on the item itself rather than in a nested object.
     */
    @JsonProperty("categoryId")
    private String categoryId;

    /**
     * Kept as a String, so leading zeros in an EAN barcode survive parsing, which a numeric type
     * would drop.
     */
    @JsonProperty("itemEan")
    private String itemEan;

    @JsonProperty("itemExternalCode")
    private String itemExternalCode;

    @JsonProperty("categoryName")
    private String categoryName;

    /**
     * Integer rather than int, so a missing index stays null instead of reading as position 0;
     * itemIndex works the same way.
     */
    @JsonProperty("categoryIndex")
    private Integer categoryIndex;

    @JsonProperty("itemName")
    private String itemName;

    @JsonProperty("itemDescription")
    private String itemDescription;

    @JsonProperty("itemAdditionalInformation")
    private String itemAdditionalInformation;

    /**
     * A list of URL strings; an absent key leaves null, while an empty JSON array gives an empty
     * list.
     */
    @JsonProperty("logosUrls")
    private List<String> logosUrls;

    @JsonProperty("itemIndex")
    private Integer itemIndex;

    /**
     * A nested object whose toString indents its lines eight spaces, so in this class's printout
     * value and originalValue appear under the itemPrice label.
     */
    @JsonProperty("itemPrice")
    private ItemPrice itemPrice;

    /**
     * A boxed Double kept apart from ItemPrice; it is null when the payload omits it.
     */
    @JsonProperty("itemMinSalePrice")
    private Double itemMinSalePrice;

    /**
     * One entry per schedule, each an ItemSchedule; the list stays null when the key is absent.
     */
    @JsonProperty("itemSchedules")
    private List<ItemSchedule> itemSchedules;

    @JsonProperty("itemPackaging")
    private String itemPackaging;

    /**
     * A whole number that pairs with itemUnit; because it is an Integer, a fractional amount
     * cannot be held here.
     */
    @JsonProperty("itemQuantity")
    private Integer itemQuantity;

    @JsonProperty("itemUnit")
    private String itemUnit;

    /**
     * Option groups attached to the item, each an ItemOptionGroup, in the order the JSON array
     * lists them.
     */
    @JsonProperty("itemOptionGroups")
    private List<ItemOptionGroup> itemOptionGroups;

    /**
     * A single object rather than a list, holding one set of minimum, increment and units for the
     * item.
     */
    @JsonProperty("itemSellingOption")
    private ItemSellingOption itemSellingOption;

    /**
     * General tags are plain strings, while itemProductTags holds structured ItemProductTag
     * objects; the two lists are independent of each other.
     */
    @JsonProperty("itemGeneralTags")
    private List<String> itemGeneralTags;

    @JsonProperty("itemProductTags")
    private List<ItemProductTag> itemProductTags;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getItemEan() {
        return itemEan;
    }

    public void setItemEan(String itemEan) {
        this.itemEan = itemEan;
    }

    public String getItemExternalCode() {
        return itemExternalCode;
    }

    public void setItemExternalCode(String itemExternalCode) {
        this.itemExternalCode = itemExternalCode;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public Integer getCategoryIndex() {
        return categoryIndex;
    }

    public void setCategoryIndex(Integer categoryIndex) {
        this.categoryIndex = categoryIndex;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public void setItemDescription(String itemDescription) {
        this.itemDescription = itemDescription;
    }

    public String getItemAdditionalInformation() {
        return itemAdditionalInformation;
    }

    public void setItemAdditionalInformation(String itemAdditionalInformation) {
        this.itemAdditionalInformation = itemAdditionalInformation;
    }

    public List<String> getLogosUrls() {
        return logosUrls;
    }

    public void setLogosUrls(List<String> logosUrls) {
        this.logosUrls = logosUrls;
    }

    public Integer getItemIndex() {
        return itemIndex;
    }

    public void setItemIndex(Integer itemIndex) {
        this.itemIndex = itemIndex;
    }

    public ItemPrice getItemPrice() {
        return itemPrice;
    }

    public void setItemPrice(ItemPrice itemPrice) {
        this.itemPrice = itemPrice;
    }

    public Double getItemMinSalePrice() {
        return itemMinSalePrice;
    }

    public void setItemMinSalePrice(Double itemMinSalePrice) {
        this.itemMinSalePrice = itemMinSalePrice;
    }

    public List<ItemSchedule> getItemSchedules() {
        return itemSchedules;
    }

    public void setItemSchedules(List<ItemSchedule> itemSchedules) {
        this.itemSchedules = itemSchedules;
    }

    public String getItemPackaging() {
        return itemPackaging;
    }

    public void setItemPackaging(String itemPackaging) {
        this.itemPackaging = itemPackaging;
    }

    public Integer getItemQuantity() {
        return itemQuantity;
    }

    public void setItemQuantity(Integer itemQuantity) {
        this.itemQuantity = itemQuantity;
    }

    public String getItemUnit() {
        return itemUnit;
    }

    public void setItemUnit(String itemUnit) {
        this.itemUnit = itemUnit;
    }

    public List<ItemOptionGroup> getItemOptionGroups() {
        return itemOptionGroups;
    }

    public void setItemOptionGroups(List<ItemOptionGroup> itemOptionGroups) {
        this.itemOptionGroups = itemOptionGroups;
    }

    public ItemSellingOption getItemSellingOption() {
        return itemSellingOption;
    }

    public void setItemSellingOption(ItemSellingOption itemSellingOption) {
        this.itemSellingOption = itemSellingOption;
    }

    public List<String> getItemGeneralTags() {
        return itemGeneralTags;
    }

    public void setItemGeneralTags(List<String> itemGeneralTags) {
        this.itemGeneralTags = itemGeneralTags;
    }

    public List<ItemProductTag> getItemProductTags() {
        return itemProductTags;
    }

    public void setItemProductTags(List<ItemProductTag> itemProductTags) {
        this.itemProductTags = itemProductTags;
    }

    @Override
    public String toString() {
        // Concatenation turns each null into the text null and calls toString on nested objects.
        // For an item with itemId A1 and no price, the output opens with the dashed line and
        // Item:, shows itemId: A1, and later shows itemPrice=null.
        return "\n - - - - - - - - - - - - - - - - - - - - - - \n" +
            "Item: " +
            "\nitemId: " + itemId +
            "\ncategoryId: " + categoryId +
            "\nitemEan: " + itemEan +
            "\nitemExternalCode: " + itemExternalCode +
            "\ncategoryName: " + categoryName +
            "\ncategoryIndex: " + categoryIndex +
            "\nitemName: " + itemName +
            "\nitemDescription='" + itemDescription +
            "\nitemAdditionalInformation='" + itemAdditionalInformation +
            "\nlogosUrls=" + logosUrls +
            "\nitemIndex=" + itemIndex +
            "\nitemPrice=" + itemPrice +
            "\nitemMinSalePrice=" + itemMinSalePrice +
            "\nitemSchedules=" + itemSchedules +
            "\nitemPackaging='" + itemPackaging +
            "\nitemQuantity=" + itemQuantity +
            "\nitemUnit='" + itemUnit +
            "\nitemOptionGroups=" + itemOptionGroups +
            "\nitemSellingOption=" + itemSellingOption +
            "\nitemGeneralTags=" + itemGeneralTags +
            "\nitemProductTags=" + itemProductTags + "\n";
    }
}
