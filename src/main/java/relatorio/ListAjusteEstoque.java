/*
 * Holds one stock-adjustment row entirely as text. User name, barcode, product, initial and final
 * stock, initial and final cost and the date are all Strings. The constructor sets them together,
 * and plain getters and setters read or replace them one at a time. Nothing in the class parses,
 * checks or formats the values.
 */
package relatorio;

public class ListAjusteEstoque {

    private String nomeUsuario;
    private String codBarra;
    private String produto;
    private String estoqueInicial;
    private String estoqueFinal;
    private String custoInicial;
    private String custoFinal;
    /**
     * Stored exactly as given; no date type or format is imposed here.
     */
    private String data;

    public String getNomeUsuario() {
        return nomeUsuario;
    }

    public void setNomeUsuario(String nomeUsuario) {
        this.nomeUsuario = nomeUsuario;
    }

    public String getCodBarra() {
        return codBarra;
    }

    public void setCodBarra(String codBarra) {
        this.codBarra = codBarra;
    }

    public String getProduto() {
        return produto;
    }

    public void setProduto(String produto) {
        this.produto = produto;
    }

    public String getEstoqueInicial() {
        return estoqueInicial;
    }

    public void setEstoqueInicial(String estoqueInicial) {
        this.estoqueInicial = estoqueInicial;
    }

    public String getEstoqueFinal() {
        return estoqueFinal;
    }

    public void setEstoqueFinal(String estoqueFinal) {
        this.estoqueFinal = estoqueFinal;
    }

    public String getCustoInicial() {
        return custoInicial;
    }

    public void setCustoInicial(String custoInicial) {
        this.custoInicial = custoInicial;
    }

    public String getCustoFinal() {
        return custoFinal;
    }

    public void setCustoFinal(String custoFinal) {
        this.custoFinal = custoFinal;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Copies the eight arguments into the fields in declaration order. Every parameter is a
     * String, so swapping two of them, say estoqueInicial and estoqueFinal, still compiles;
     * callers must keep this order by hand.
     */
    public ListAjusteEstoque(String nomeUsuario, String codBarra, String produto, String estoqueInicial, String estoqueFinal, String custoInicial, String custoFinal, String data) {
        this.nomeUsuario = nomeUsuario;
        this.codBarra = codBarra;
        this.produto = produto;
        this.estoqueInicial = estoqueInicial;
        this.estoqueFinal = estoqueFinal;
        this.custoInicial = custoInicial;
        this.custoFinal = custoFinal;
        this.data = data;
    }

}
