/*
 * Binds a catalog product from JSON: text fields, two lists of strings and a nested Weight. Every
 * field is optional in practice, since a missing key leaves it null. Unknown keys are ignored, so
 * the class can read payloads that carry more data. ProductMultiSetup extends it without adding
 * fields, so both shapes share these mappings and this toString.
 */
package ifood.model.catalog.product;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import ifood.model.catalog.category.Weight;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Product {

    @JsonProperty("id")
    private String id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("description")
    private String description;
    @JsonProperty("additionalInformation")
    private String additionalInformation;
    @JsonProperty("externalCode")
    private String externalCode;
    @JsonProperty("image")
    private String image;
    @JsonProperty("serving")
    private String serving;
    /**
     * Null when the key is absent. The setter keeps the list reference as it is, so later changes
     * to that list show through the getter.
     */
    @JsonProperty("dietaryRestrictions")
    private List<String> dietaryRestrictions;
    /**
     * Kept as a string, so no numeric parsing or check is done on it.
     */
    @JsonProperty("ean")
    private String ean;
    /**
     * A nested object bound by Weight's own mappings; it is null when the key is missing.
     */
    @JsonProperty("weight")
    private Weight weight;
    /**
     * Separate from image: both may be set, and nothing here keeps them consistent.
     */
    @JsonProperty("multipleImages")
    private List<String> multipleImages;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAdditionalInformation() {
        return additionalInformation;
    }

    public void setAdditionalInformation(String additionalInformation) {
        this.additionalInformation = additionalInformation;
    }

    public String getExternalCode() {
        return externalCode;
    }

    public void setExternalCode(String externalCode) {
        this.externalCode = externalCode;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getServing() {
        return serving;
    }

    public void setServing(String serving) {
        this.serving = serving;
    }

    public List<String> getDietaryRestrictions() {
        return dietaryRestrictions;
    }

    public void setDietaryRestrictions(List<String> dietaryRestrictions) {
        this.dietaryRestrictions = dietaryRestrictions;
    }

    public String getEan() {
        return ean;
    }

    public void setEan(String ean) {
        this.ean = ean;
    }

    public Weight getWeight() {
        return weight;
    }

    public void setWeight(Weight weight) {
        this.weight = weight;
    }

    public List<String> getMultipleImages() {
        return multipleImages;
    }

    public void setMultipleImages(List<String> multipleImages) {
        this.multipleImages = multipleImages;
    }

    @Override
    public String toString() {
        // The nested weight and the lists print through their own toString, so one Product line
        // can grow long when there are many images or restrictions.
        return "Product{" +
                "id=" + id +
                ", name=" + name +
                ", description=" + description +
                ", additionalInformation=" + additionalInformation +
                ", externalCode=" + externalCode +
                ", image=" + image +
                ", serving=" + serving +
                ", dietaryRestrictions=" + dietaryRestrictions +
                ", ean=" + ean +
                ", weight=" + weight +
                ", multipleImages=" + multipleImages +
                '}';
    }
}
