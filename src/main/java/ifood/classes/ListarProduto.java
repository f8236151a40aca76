/*
 * Response model for one page of products. Gson fills elements and each Produto by matching field
 * names, except imagem, which comes from the JSON key image. Only getters exist, so values are
 * fixed once parsed.
 */
package ifood.classes;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of the merchant's catalogue products, read with Gson by field name.
 */
public class ListarProduto {

    /**
     * Null, not an empty list, when the JSON has no elements key.
     */
    private List<Produto> elements;

    public List<Produto> getElements() {
        return elements;
    }

    public static class Produto {

        private String id, name, description, serving, externalCode;
        /**
         * Without this mapping Gson would look for a key named imagem, and the field would stay
         * null.
         */
        @SerializedName("image")
        private String imagem;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getServing() {
            return serving;
        }

        public String getImagem() {
            return imagem;
        }

        public String getExternalCode() {
            return externalCode;
        }
    }
}
