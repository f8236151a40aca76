/*
 * Mutable container that a parser fills while reading one incoming NF-e and that later steps read
 * back. It holds the header and issuer fields, ordered lists of items and installments, and a map
 * of totals keyed by tag name. Totals are either written once per tag with setTotal or accumulated
 * per item with somarTotal. Each typed getter only looks up its own tag, so it returns null unless
 * one of those two calls ran for that exact tag. The lists and the map are created once and handed
 * out as the same objects, so callers share them rather than copies.
 */
package obdevia.xml;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * NF-e de entrada lida por EntradaXmlParser: emitente, identificação, totais, itens, duplicatas e o
 * XML original. Os totais ficam pelo nome da tag (ICMSTot, IBSCBSTot, ISTot); um total ausente no XML
 * é null. NSU e status de origem do Manifesto só existem quando a nota veio de lá.
 */
public class EntradaXML {

    /**
     * Item order follows the order of addProduto calls, and get(i) indexes this same list.
     */
    private final ArrayList<Produto> listProduto = new ArrayList<>();
    private final ArrayList<Duplicata> listDup = new ArrayList<>();
    /**
     * Keys are tag names and are case-sensitive; a HashMap may also hold a null value, which a
     * getter cannot tell apart from a missing tag.
     */
    private final Map<String, BigDecimal> totais = new HashMap<>();

    private String xml;
    private String chNFe;
    private String serie;
    private String nNF;
    private String dhEmi;
    private String dhSaiEnt;
    private String indPagConsolidado;
    private String modFrete;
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
    private Long manifestoNsu;
    private int manifestoStatusOrigem;

    /**
     * Returns the backing list itself, so adding or removing items through it changes this object.
     */
    public ArrayList<Produto> getListProduto() {
        return listProduto;
    }

    /**
     * No bounds check here: an i outside 0..size-1 throws IndexOutOfBoundsException from
     * ArrayList.
     */
    public Produto get(int i) {
        return listProduto.get(i);
    }

    public void addProduto(Produto produto) {
        listProduto.add(produto);
    }

    /**
     * Returns the backing list itself, like getListProduto.
     */
    public ArrayList<Duplicata> getListDup() {
        return listDup;
    }

    public void addDup(Duplicata dup) {
        listDup.add(dup);
    }

    /** Grava o total da tag informada, substituindo o anterior. */
    public void setTotal(String tag, BigDecimal valor) {
        // A later setTotal on a tag also discards any running sum that somarTotal built for it.
        totais.put(tag, valor);
    }

    /** Soma ao total da tag (usado para os totais que a NF-e só traz por item, como PIS-ST). */
    public void somarTotal(String tag, BigDecimal valor) {
        // merge stores valor when the tag is absent and adds to it otherwise: items of 1.50 and
        // 2.25 give 3.75. A null valor makes HashMap.merge throw NullPointerException.
        totais.merge(tag, valor, BigDecimal::add);
    }

    /**
     * Plain lookup with no default, so an absent tag yields null rather than zero and callers must
     * handle null before arithmetic.
     */
    private BigDecimal total(String tag) {
        return totais.get(tag);
    }

    /**
     * Each getter reads one fixed tag string that matches what the parser stored, so changing a
     * string on either side silently turns the getter's result into null.
     */
    public BigDecimal getvBC() { return total("vBC"); }
    public BigDecimal getvICMS() { return total("vICMS"); }
    public BigDecimal getvICMSDeson() { return total("vICMSDeson"); }
    public BigDecimal getvFCP() { return total("vFCP"); }
    public BigDecimal getvBCST() { return total("vBCST"); }
    public BigDecimal getvST() { return total("vST"); }
    public BigDecimal getvFCPST() { return total("vFCPST"); }
    public BigDecimal getvFCPSTRet() { return total("vFCPSTRet"); }
    public BigDecimal getvProd() { return total("vProd"); }
    public BigDecimal getvFrete() { return total("vFrete"); }
    public BigDecimal getvSeg() { return total("vSeg"); }
    public BigDecimal getvDesc() { return total("vDesc"); }
    public BigDecimal getvII() { return total("vII"); }
    public BigDecimal getvIPI() { return total("vIPI"); }
    public BigDecimal getvIPIDevol() { return total("vIPIDevol"); }
    public BigDecimal getvPIS() { return total("vPIS"); }
    public BigDecimal getvCOFINS() { return total("vCOFINS"); }
    public BigDecimal getvOutro() { return total("vOutro"); }
    public BigDecimal getvNF() { return total("vNF"); }
    public BigDecimal getvTotTrib() { return total("vTotTrib"); }
    public BigDecimal getvFCPUFDest() { return total("vFCPUFDest"); }
    public BigDecimal getvICMSUFDest() { return total("vICMSUFDest"); }
    public BigDecimal getvICMSUFRemet() { return total("vICMSUFRemet"); }
    public BigDecimal getqBCMono() { return total("qBCMono"); }
    public BigDecimal getvICMSMono() { return total("vICMSMono"); }
    public BigDecimal getqBCMonoReten() { return total("qBCMonoReten"); }
    public BigDecimal getvICMSMonoReten() { return total("vICMSMonoReten"); }
    public BigDecimal getqBCMonoRet() { return total("qBCMonoRet"); }
    public BigDecimal getvICMSMonoRet() { return total("vICMSMonoRet"); }
    /**
     * These sums are complete only after every item has been parsed; reading them earlier returns
     * a partial total or null.
     */
    public BigDecimal getvPISST() { return total("vPISST"); }
    public BigDecimal getvCOFINSST() { return total("vCOFINSST"); }
    /**
     * The key differs from the getter name here: getvBcIbsCbs reads "vBCIBSCBS", so the parser
     * must store the total under that exact casing.
     */
    public BigDecimal getvBcIbsCbs() { return total("vBCIBSCBS"); }
    public BigDecimal getvIbs() { return total("vIBS"); }
    public BigDecimal getvCbs() { return total("vCBS"); }
    public BigDecimal getvIs() { return total("vIS"); }

    /** XML completo como foi lido. */
    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

    /** Chave de acesso, 44 dígitos. */
    public String getChNFe() {
        return chNFe;
    }

    public void setChNFe(String chNFe) {
        this.chNFe = chNFe;
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    public String getnNF() {
        // Kept as text, like serie, and returned exactly as the setter received it.
        return nNF;
    }

    public void setnNF(String nNF) {
        this.nNF = nNF;
    }

    /** Data/hora de emissão como no XML (AAAA-MM-DDThh:mm:ssTZD). */
    public String getDhEmi() {
        return dhEmi;
    }

    public void setDhEmi(String dhEmi) {
        this.dhEmi = dhEmi;
    }

    /** Data de saída/entrada no formato dd/MM/yyyy, ou null quando a nota não traz. */
    public String getDhSaiEnt() {
        return dhSaiEnt;
    }

    public void setDhSaiEnt(String dhSaiEnt) {
        this.dhSaiEnt = dhSaiEnt;
    }

    /** indPag da nota: o único valor dos grupos de pagamento, ou os valores distintos separados por vírgula. */
    public String getIndPagConsolidado() {
        return indPagConsolidado;
    }

    public void setIndPagConsolidado(String indPagConsolidado) {
        this.indPagConsolidado = indPagConsolidado;
    }

    public String getModFrete() {
        return modFrete;
    }

    public void setModFrete(String modFrete) {
        this.modFrete = modFrete;
    }

    public String getRazaoSocial() {
        return razaoSocial;
    }

    public void setRazaoSocial(String razaoSocial) {
        this.razaoSocial = razaoSocial;
    }

    public String getFantasia() {
        return fantasia;
    }

    public void setFantasia(String fantasia) {
        this.fantasia = fantasia;
    }

    /** CNPJ do emitente (ou CPF, quando o emitente é pessoa física). */
    public String getCnpj() {
        return cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public String getIe() {
        return ie;
    }

    public void setIe(String ie) {
        this.ie = ie;
    }

    public String getLogradouro() {
        return logradouro;
    }

    public void setLogradouro(String logradouro) {
        this.logradouro = logradouro;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getComplemento() {
        return complemento;
    }

    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }

    public String getBairro() {
        return bairro;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public String getMunicipio() {
        return municipio;
    }

    public void setMunicipio(String municipio) {
        this.municipio = municipio;
    }

    public String getUf() {
        return uf;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }

    public String getCep() {
        return cep;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    public String getFone() {
        return fone;
    }

    public void setFone(String fone) {
        this.fone = fone;
    }

    /** NSU do Manifesto de onde a nota foi importada; null numa importação de arquivo. */
    public Long getManifestoNsu() {
        return manifestoNsu;
    }

    /**
     * Takes a primitive long that is autoboxed, so after one call getManifestoNsu is never null;
     * it stays null only if this is never called.
     */
    public void setManifestoNsu(long manifestoNsu) {
        this.manifestoNsu = manifestoNsu;
    }

    /**
     * Java default 0 when never set, unlike manifestoNsu, which uses null for that case.
     */
    public int getManifestoStatusOrigem() {
        return manifestoStatusOrigem;
    }

    public void setManifestoStatusOrigem(int manifestoStatusOrigem) {
        this.manifestoStatusOrigem = manifestoStatusOrigem;
    }
}
