/*
 * Holds an NCM code and its description as two strings, with no check on either.
 */
package cadastro.cadastroProduto.model;

/**
 * Código NCM com a sua descrição.
 */
public class NcmItem {

    /**
     * Kept as a String, so leading zeros survive. With no toString override, printing an item
     * shows Object's default text, not the code.
     */
    private String codigo;
    private String descricao;

    public NcmItem() {
    }

    public NcmItem(String codigo, String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }
}
