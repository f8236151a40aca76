/*
 * Mutable holder for one kitchen order line, with code, product, quantity, prices and product id
 * all kept as text, plus flags for printing and for being new and the attendant's name. It does no
 * conversion or checking itself; the only logic is in getAtendente.
 */
package pdv.cozinha;

public class ItensCozinha {
    private String codigo;
    private String produto;
    private String quant;
    private String precoUni;
    private String procoTotal;
    private String idProduto;
    private String ucom;
    private boolean imprimir;
    private boolean novo;
    /**
     * Starts empty rather than null so getAtendente can call length() on a fresh item;
     * setAtendente therefore expects a non-null value.
     */
    private String atendente = "";

    
    /**
     * Wraps a non-empty name in parentheses, so X becomes (X), and returns an empty name
     * unchanged, so it can be appended to a line without leaving empty brackets.
     */
    public String getAtendente() {
        if (atendente.length() > 0)
           return "("+atendente+")";
        return atendente;
    }

    public void setAtendente(String atendente) {
        this.atendente = atendente;
    }

    
    public String getUcom() {
        return ucom;
    }

    public void setUcom(String ucom) {
        this.ucom = ucom;
    }

   
    public boolean isNovo() {
        return novo;
    }

    public void setNovo(boolean novo) {
        this.novo = novo;
    }

    public boolean isImprimir() {
        return imprimir;
    }

    public void setImprimir(boolean imprimir) {
        this.imprimir = imprimir;
    }
    
    

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getProduto() {
        return produto;
    }

    public void setProduto(String produto) {
        this.produto = produto;
    }

    public String getQuant() {
        return quant;
    }

    public void setQuant(String quant) {
        this.quant = quant;
    }

    public String getPrecoUni() {
        return precoUni;
    }

    public void setPrecoUni(String precoUni) {
        this.precoUni = precoUni;
    }

    public String getProcoTotal() {
        return procoTotal;
    }

    public void setProcoTotal(String procoTotal) {
        this.procoTotal = procoTotal;
    }

    public String getIdProduto() {
        return idProduto;
    }

    public void setIdProduto(String idProduto) {
        this.idProduto = idProduto;
    }
    
    
}
