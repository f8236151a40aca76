/*
 * Parses an NFC-e XML string once, in the constructor, into an EntradaXML holding the header, the
 * totals, the payment indicator and one Produto per det element. Three static helpers do every
 * lookup: primeiro finds the first descendant with a tag name, texto trims its text, and valor
 * turns that text into a BigDecimal. Each helper passes a null parent through, so a missing group
 * yields null text or zero amounts instead of failing. Any parse or number error is rethrown as
 * IllegalArgumentException, so a caller gets either a filled EntradaXML or an exception.
 */
package financeiro.sped.xml;

import fiscal.importacao.produto.EntradaXML;
import fiscal.importacao.produto.Produto;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Le o XML de uma NFC-e emitida (tbl_consultapedido.arquivo) para o SPED: numero, emissao, UF do
 * emitente, totais, frete, indicador de pagamento e os itens com seus tributos.
 */
public class LeituraXMLNF {

    /**
     * Filled only by the constructor; getEntradaXML hands out this same instance, not a copy.
     */
    private final EntradaXML entradaXML = new EntradaXML();

    public LeituraXMLNF(String xml) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Refusing DOCTYPE declarations makes a document that contains one fail during parse,
            // which ends in the IllegalArgumentException below.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            Element raiz = doc.getDocumentElement();
            // Lookups search all descendants of the root, so nNF and dhEmi take the first match
            // anywhere in the document.
            entradaXML.setnNF(texto(raiz, "nNF"));
            entradaXML.setDhEmi(texto(raiz, "dhEmi"));
            // UF is read inside enderEmit so that it is not taken from another address group.
            // Without enderEmit, texto receives null and null is stored.
            entradaXML.setUf(texto(primeiro(raiz, "enderEmit"), "UF"));
            // tot may be null when ICMSTot is absent; valor then stores zero for every total.
            Element tot = primeiro(raiz, "ICMSTot");
            entradaXML.setvNF(valor(tot, "vNF"));
            entradaXML.setvProd(valor(tot, "vProd"));
            entradaXML.setvDesc(valor(tot, "vDesc"));
            entradaXML.setvSeg(valor(tot, "vSeg"));
            entradaXML.setvOutro(valor(tot, "vOutro"));
            entradaXML.setModFrete(texto(raiz, "modFrete"));
            Element detPag = primeiro(raiz, "detPag");
            // With no detPag the payment stays null, so callers of getPag must expect null.
            if (detPag != null) {
                entradaXML.setPag(new EntradaXML.Pag(texto(detPag, "indPag")));
            }
            NodeList dets = raiz.getElementsByTagName("det");
            for (int i = 0; i < dets.getLength(); i++) {
                // det elements come in document order, and that order becomes the product list
                // order in EntradaXML.
                entradaXML.addProduto(produto((Element) dets.item(i)));
            }
        } catch (Exception e) {
            // Wraps every failure, including a malformed number met in valor, and keeps the
            // original as the cause.
            throw new IllegalArgumentException("XML da NFC-e ilegivel para o SPED: " + e.getMessage(), e);
        }
    }

    public EntradaXML getEntradaXML() {
        return entradaXML;
    }

    private static Produto produto(Element det) {
        Produto p = new Produto();
        // nItem is an attribute of det, not a child element. getAttribute returns an empty string
        // when it is absent, never null.
        p.setNumitem(det.getAttribute("nItem"));
        p.setcProd(texto(det, "cProd"));
        p.setcEAN(texto(det, "cEAN"));
        p.setxProd(texto(det, "xProd"));
        p.setNcm(texto(det, "NCM"));
        p.setCEST(texto(det, "CEST"));
        p.setCFOP(texto(det, "CFOP"));
        p.setuCom(texto(det, "uCom"));
        p.setqCom(valor(det, "qCom"));
        p.setvUnCom(valor(det, "vUnCom"));
        // The item vProd is stored both as the gross value and as vProd.
        p.setValorBruto(valor(det, "vProd"));
        p.setvProd(valor(det, "vProd"));
        // vDesc is looked up only inside the prod group of this det.
        p.setvDesc(valor(primeiro(det, "prod"), "vDesc"));
        // Each tax group is found once and reused. If the group is absent, every field read from
        // it becomes null text or zero.
        Element icms = primeiro(det, "ICMS");
        p.setOrig(texto(icms, "orig"));
        p.setCstICMS(texto(icms, "CST"));
        // Both CST and CSOSN are read; whichever is not in the XML stays null.
        p.setCSOSN(texto(icms, "CSOSN"));
        p.setvBCICMS(valor(icms, "vBC"));
        p.setpICMS(valor(icms, "pICMS"));
        p.setvICMS(valor(icms, "vICMS"));
        p.setvBCICMSST(valor(icms, "vBCST"));
        p.setpICMSST(valor(icms, "pICMSST"));
        p.setvICMSST(valor(icms, "vICMSST"));
        Element ipi = primeiro(det, "IPI");
        p.setCstIPI(texto(ipi, "CST"));
        p.setvBCIPI(valor(ipi, "vBC"));
        p.setvIPI(valor(ipi, "vIPI"));
        Element pis = primeiro(det, "PIS");
        p.setCstPIS(texto(pis, "CST"));
        p.setvBCPIS(valor(pis, "vBC"));
        p.setpPIS(valor(pis, "pPIS"));
        p.setvPIS(valor(pis, "vPIS"));
        Element cofins = primeiro(det, "COFINS");
        p.setCstCOFINS(texto(cofins, "CST"));
        p.setvBCCOFINS(valor(cofins, "vBC"));
        p.setpCOFINS(valor(cofins, "pCOFINS"));
        p.setvCOFINS(valor(cofins, "vCOFINS"));
        return p;
    }

    private static Element primeiro(Element pai, String nome) {
        if (pai == null) {
            return null;
        }
        Node no = pai.getElementsByTagName(nome).item(0);
        return (Element) no;
    }

    private static String texto(Element pai, String nome) {
        Element e = primeiro(pai, nome);
        return e == null ? null : e.getTextContent().trim();
    }

    /** Valor ausente vem como zero, como os totais que o SPED soma. */
    private static BigDecimal valor(Element pai, String nome) {
        String t = texto(pai, nome);
        // Example: " 12.50 " is trimmed and gives 12.50, "" gives zero, and "1,5" throws
        // NumberFormatException, which the constructor wraps.
        return t == null || t.isEmpty() ? BigDecimal.ZERO : new BigDecimal(t);
    }
}
