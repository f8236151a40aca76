/*
 * Mutable container for the data of one imported fiscal document: issuer fields, note number and
 * issue time, totals, freight mode, payment indicator, and two ordered lists of products and
 * duplicates. Items are appended through addProduto and addDup and never removed here.
 * getListProduto returns the internal list itself, so changes made through it change this object.
 */
package fiscal.importacao.produto;

import fiscal.nfe.Duplicata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Dados de uma NF-e ou CF-e importada por ImportarXML: emitente, numero, emissao, valor, produtos e duplicatas.
 */
public class EntradaXML {

    /**
     * Both lists are final and created empty, so they are never null; a document with no items
     * gives an empty list.
     */
    private final List<Produto> listProduto = new ArrayList<>();
    private final List<Duplicata> listDup = new ArrayList<>();

    private String razaoSocial;
    private String fantasia;
    private String cnpj;
    private String ie;
    private String logradouro;
    private String numero;
    private String complemento;
    private String bairro;
    private String municipio;
    private String uf;
    private String cep;
    private String fone;
    /**
     * Number and issue time are kept as raw text, with no parsing or format check.
     */
    private String nNF;
    private String dhEmi;
    /**
     * The totals stay null until set. LeituraXMLNF always sets them, storing zero for any that are
     * absent.
     */
    private BigDecimal vNF;
    private BigDecimal vProd;
    private BigDecimal vDesc;
    private BigDecimal vSeg;
    private BigDecimal vOutro;
    private String modFrete;
    /**
     * Stays null unless setPag is called.
     */
    private Pag pag;

    public void setRazaoSocial(String razaoSocial) {
        this.razaoSocial = razaoSocial;
    }

    public void setFantasia(String fantasia) {
        this.fantasia = fantasia;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public void setIe(String ie) {
        this.ie = ie;
    }

    public void setLogradouro(String logradouro) {
        this.logradouro = logradouro;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public void setMunicipio(String municipio) {
        this.municipio = municipio;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    public void setFone(String fone) {
        this.fone = fone;
    }

    public void setnNF(String nNF) {
        this.nNF = nNF;
    }

    public void setDhEmi(String dhEmi) {
        this.dhEmi = dhEmi;
    }

    public void setvNF(BigDecimal vNF) {
        this.vNF = vNF;
    }

    /**
     * Appends in call order. Duplicates and null are accepted, since ArrayList allows both.
     */
    public void addProduto(Produto produto) {
        listProduto.add(produto);
    }

    public void addDup(Duplicata dup) {
        listDup.add(dup);
    }

    public List<Produto> getListProduto() {
        return listProduto;
    }

    /**
     * Indexes straight into the product list; an index outside 0 to size minus 1 throws
     * IndexOutOfBoundsException.
     */
    public Produto get(int i) {
        return listProduto.get(i);
    }

    public String getnNF() {
        return nNF;
    }

    public String getUf() {
        return uf;
    }

    public String getDhEmi() {
        return dhEmi;
    }

    public BigDecimal getvProd() {
        return vProd;
    }

    public void setvProd(BigDecimal vProd) {
        this.vProd = vProd;
    }

    public BigDecimal getvDesc() {
        return vDesc;
    }

    public void setvDesc(BigDecimal vDesc) {
        this.vDesc = vDesc;
    }

    public BigDecimal getvSeg() {
        return vSeg;
    }

    public void setvSeg(BigDecimal vSeg) {
        this.vSeg = vSeg;
    }

    public BigDecimal getvOutro() {
        return vOutro;
    }

    public void setvOutro(BigDecimal vOutro) {
        this.vOutro = vOutro;
    }

    public String getModFrete() {
        return modFrete;
    }

    public void setModFrete(String modFrete) {
        this.modFrete = modFrete;
    }

    public Pag getPag() {
        return pag;
    }

    public void setPag(Pag pag) {
        this.pag = pag;
    }

    /** Forma de pagamento da nota (grupo pag): so o indicador indPag. */
    public static class Pag {

        /**
         * Set once in the constructor and never changed; it is null when the caller passes null.
         */
        private final String indPag;

        public Pag(String indPag) {
            this.indPag = indPag;
        }

        public String getIndPag() {
            return indPag;
        }
    }
}
