/*
 * Reads an XML document with DOM and copies the fields it recognizes into one EntradaXML, which
 * getObjEntradaXML exposes. Each constructor parses the file and finds the single infNFe element;
 * the one-argument constructor falls back to a single infCFe. It then walks that element's direct
 * child elements in document order. Before dispatching on a child it stores it in
 * elemtentFilhoInfCFe, and ide, emit, det, total and cobr read their input from that field instead
 * of a parameter, so they only work when called from inside that loop. det adds one Produto per
 * det element, cobr adds Duplicata entries, and the other handlers set header, issuer and total
 * fields.
 */
package fiscal.nfe;

import fiscal.importacao.produto.EntradaXML;
import fiscal.importacao.produto.Produto;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * All the work happens in a constructor and there is no method to parse another file, so each
 * instance corresponds to exactly one parsed document.
 */
public class ImportarXML {

    /**
     * Cursor to the root child currently being handled; the constructor loops set it before each
     * handler call, and it is left pointing at the last element child once the loop ends.
     */
    private Element elemtentFilhoInfCFe;
    /**
     * Created once per instance and filled in place by the handlers, so parsed data from every
     * handler accumulates in this one object.
     */
    private final EntradaXML objEntradaXML = new EntradaXML();

    /**
     * Accepts only an infNFe document; unlike the one-argument constructor there is no infCFe
     * fallback.
     */
    public ImportarXML(File xml, Object jCadEstoque) throws ParserConfigurationException, SAXException, IOException,
            SQLException {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Bloqueia entidades externas (XXE)
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // A parser-specific feature name; setFeature throws ParserConfigurationException if the
        // factory in use does not recognize it, and that exception propagates out of the
        // constructor.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // With expansion off, entity references stay as EntityReference nodes instead of being
        // replaced by their replacement text.
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Throws SAXException for malformed XML and IOException if the file cannot be read; both
        // reach the caller unchanged.
        Document doc = builder.parse(xml);
        // getElementsByTagName searches the whole tree, so infNFe is found at any depth, whatever
        // elements wrap it.
        NodeList listaInfCFe = doc.getElementsByTagName("infNFe");

        // Exactly one match is required: a file with no infNFe, or with two or more, goes to the
        // exception branch.
        if (listaInfCFe.getLength() == 1) {
            Node noInfCFe = listaInfCFe.item(0);
            Element elementInfCFe = (Element) noInfCFe;
            NodeList nodeListFilhoInfCFe = elementInfCFe.getChildNodes();

            // getChildNodes also returns whitespace text and comment nodes between tags, hence the
            // ELEMENT_NODE check before the cast.
            for (int i = 0; i < nodeListFilhoInfCFe.getLength(); i++) {
                if (nodeListFilhoInfCFe.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    // Must be assigned before the dispatch because every handler reads this field
                    // rather than taking an argument.
                    elemtentFilhoInfCFe = (Element) nodeListFilhoInfCFe.item(i);

                    // Names compare case-sensitively and any other child element is skipped; the
                    // names differ, so at most one handler runs per child.
                    if (elemtentFilhoInfCFe.getNodeName().equals("ide")) {
                        ide();
                    }
                    if (elemtentFilhoInfCFe.getNodeName().equals("emit")) {
                        emit();
                    }
                    // Runs once per det element, so three det elements give three Produto entries
                    // in document order.
                    if (elemtentFilhoInfCFe.getNodeName().equals("det")) {
                        det();
                    }
                    if (elemtentFilhoInfCFe.getNodeName().equals("total")) {
                        total();
                    }

                    if (elemtentFilhoInfCFe.getNodeName().equals("cobr")) {
                        cobr();
                    }
                }
            }
            importar();
        } else {

            // The same message is used for a missing and a repeated infNFe, so the caller cannot
            // tell the two apart from it.
            throw new IOException("XML corrompido");
        }
    }

    /**
     * Returns the object the handlers filled, not a copy, so changes made through it affect this
     * instance's data.
     */
    public EntradaXML getObjEntradaXML() {
        return objEntradaXML;
    }

    /**
     * Tries infNFe first and, only when that count is not exactly one, repeats the search with
     * infCFe; both paths share the same handlers, so an infCFe document is read only through the
     * same child tag names (ide, emit, det, total, cobr).
     */
    public ImportarXML(File xml) throws ParserConfigurationException, SAXException, IOException, SQLException {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Bloqueia entidades externas (XXE)
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(xml);
        NodeList listaInfCFe = doc.getElementsByTagName("infNFe");

        if (listaInfCFe.getLength() == 1) {
            Node noInfCFe = listaInfCFe.item(0);
            Element elementInfCFe = (Element) noInfCFe;
            NodeList nodeListFilhoInfCFe = elementInfCFe.getChildNodes();

            for (int i = 0; i < nodeListFilhoInfCFe.getLength(); i++) {
                if (nodeListFilhoInfCFe.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    elemtentFilhoInfCFe = (Element) nodeListFilhoInfCFe.item(i);

                    if (elemtentFilhoInfCFe.getNodeName().equals("ide")) {
                        ide();
                    }
                    if (elemtentFilhoInfCFe.getNodeName().equals("emit")) {
                        emit();
                    }
                    if (elemtentFilhoInfCFe.getNodeName().equals("det")) {
                        det();
                    }
                    if (elemtentFilhoInfCFe.getNodeName().equals("total")) {
                        total();
                    }

                    if (elemtentFilhoInfCFe.getNodeName().equals("cobr")) {
                        cobr();
                    }
                }
            }
        } else {
            // Also reached when there are two or more infNFe elements, not only when there are
            // none; the infCFe count then decides the outcome.
            listaInfCFe = doc.getElementsByTagName("infCFe");
            if (listaInfCFe.getLength() == 1) {
                Node noInfCFe = listaInfCFe.item(0);
                Element elementInfCFe = (Element) noInfCFe;
                NodeList nodeListFilhoInfCFe = elementInfCFe.getChildNodes();

                // Same dispatch as the infNFe branch; the handlers cannot tell which root element
                // was found.
                for (int i = 0; i < nodeListFilhoInfCFe.getLength(); i++) {
                    if (nodeListFilhoInfCFe.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        elemtentFilhoInfCFe = (Element) nodeListFilhoInfCFe.item(i);

                        if (elemtentFilhoInfCFe.getNodeName().equals("ide")) {
                            ide();
                        }
                        if (elemtentFilhoInfCFe.getNodeName().equals("emit")) {
                            emit();
                        }
                        if (elemtentFilhoInfCFe.getNodeName().equals("det")) {
                            det();
                        }
                        if (elemtentFilhoInfCFe.getNodeName().equals("total")) {
                            total();
                        }

                        if (elemtentFilhoInfCFe.getNodeName().equals("cobr")) {
                            cobr();
                        }
                    }
                }
            } else {
                // Prints only the file name to standard output; the thrown message does not
                // include it.
                System.out.println(xml.getName());
                throw new IOException("XML corrompido");
            }

        }

    }

    /**
     * Builds one Produto from the current det element: prod children fill identification, quantity
     * and value fields, and imposto children fill origin, ICMS-ST and IPI values.
     */
    private void det() {
        Produto produto = new Produto();
        // The Produto is registered before any field is read, so a det without prod still yields
        // an entry with unset fields, and a parse error below leaves a partly filled Produto in
        // the list.
        objEntradaXML.addProduto(produto);
        NodeList listadet = elemtentFilhoInfCFe.getChildNodes();

        for (int j = 0; j < listadet.getLength(); j++) {

            if (listadet.item(j).getNodeType() == Node.ELEMENT_NODE) {

                Element elementofinho = (Element) listadet.item(j);
                // prod and imposto are tested with two independent ifs, so their order inside det
                // does not matter.
                if (elementofinho.getNodeName().equals("prod")) {
                    NodeList listaProd = elementofinho.getChildNodes();
                    for (int k = 0; k < listaProd.getLength(); k++) {
                        if (listaProd.item(k).getNodeType() == Node.ELEMENT_NODE) {
                            Element elementFinhoNoProd = (Element) listaProd.item(k);
                            // Unrecognized prod children are ignored; if a tag appears twice, the
                            // later value is passed to the same setter again.
                            switch (elementFinhoNoProd.getTagName()) {
                                case "cProd":
                                    produto.setcProd(elementFinhoNoProd.getTextContent());
                                    break;
                                case "xProd":
                                    produto.setxProd(elementFinhoNoProd.getTextContent());
                                    break;
                                case "qCom":
                                    // Removes every occurrence of the literal text ".0000" before
                                    // parsing: "3.0000" becomes "3" (scale 0), while "2.5000" is
                                    // left as is and parses with scale 4. Like the other
                                    // BigDecimal fields, empty or non-numeric text throws
                                    // NumberFormatException, which escapes the constructor.
                                    produto.setqCom(new BigDecimal(elementFinhoNoProd.getTextContent().replace(".0000", "")));
                                    break;
                                case "uCom":
                                    produto.setuCom(elementFinhoNoProd.getTextContent());
                                    break;
                                case "vUnCom":
                                    // Parsed exactly as written, so the scale is kept: "1.50"
                                    // becomes 1.50 with scale 2. The same holds for vProd, vDesc,
                                    // vOutro, vFrete and vSeg.
                                    produto.setvUnCom(new BigDecimal(elementFinhoNoProd.getTextContent()));
                                    break;
                                case "vProd":
                                    produto.setValorBruto(new BigDecimal(elementFinhoNoProd.getTextContent()));
                                    break;
                                case "NCM":
                                    if (elementFinhoNoProd.getTextContent() != null) {
                                        produto.setNcm(elementFinhoNoProd.getTextContent());

                                    } else {
                                        produto.setNcm("00000000");
                                    }
                                    break;
                                case "CEST":
                                    if (elementFinhoNoProd.getTextContent() != null) {
                                        produto.setCEST(elementFinhoNoProd.getTextContent());

                                    } else {
                                        produto.setCEST("0000000");
                                    }
                                    break;
                                case "CFOP":
                                    if (elementFinhoNoProd.getTextContent() != null) {
                                        produto.setCFOP(elementFinhoNoProd.getTextContent());

                                    } else {
                                        produto.setCFOP("5102");
                                    }
                                    break;
                                case "vDesc":
                                    produto.setvDesc(new BigDecimal(elementFinhoNoProd.getTextContent()));
                                    break;
                                case "vOutro":
                                    produto.setvOutro(new BigDecimal(elementFinhoNoProd.getTextContent()));
                                    break;
                                case "vFrete":
                                    produto.setvFrete(new BigDecimal(elementFinhoNoProd.getTextContent()));
                                    break;
                                case "vSeg":
                                    produto.setvSeg(new BigDecimal(elementFinhoNoProd.getTextContent()));
                                    break;
                                // Only nLote, qLote, dFab and dVal are read, all as raw strings
                                // with no date or number parsing; if several rastro elements
                                // appear, the values of the last one are set last.
                                case "rastro":
                                    if (elementFinhoNoProd.getNodeName().equals("rastro")) {
                                        NodeList listaRastro = elementFinhoNoProd.getChildNodes();
                                        for (int l = 0; l < listaRastro.getLength(); l++) {
                                            if (listaRastro.item(l).getNodeType() == Node.ELEMENT_NODE) {
                                                Element elementRastro = (Element) listaRastro.item(l);

                                                switch (elementRastro.getTagName()) {
                                                    case "nLote":
                                                        produto.setnLote(elementRastro.getTextContent());
                                                        break;
                                                    case "qLote":
                                                        produto.setqLote(elementRastro.getTextContent());
                                                        break;
                                                    case "dFab":
                                                        produto.setdFab(elementRastro.getTextContent());
                                                        break;
                                                    case "dVal":
                                                        produto.setdVal(elementRastro.getTextContent());
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                    break;
                                // cProdANVISA and vPMC are stored as text, unlike the BigDecimal
                                // value fields read from prod.
                                case "med":
                                    if (elementFinhoNoProd.getNodeName().equals("med")) {
                                        NodeList listaMed = elementFinhoNoProd.getChildNodes();
                                        for (int l = 0; l < listaMed.getLength(); l++) {
                                            if (listaMed.item(l).getNodeType() == Node.ELEMENT_NODE) {
                                                Element elementMed = (Element) listaMed.item(l);

                                                switch (elementMed.getTagName()) {
                                                    case "cProdANVISA":
                                                        produto.setcProdANVISA(elementMed.getTextContent());
                                                        break;
                                                    case "vPMC":
                                                        produto.setvPMC(elementMed.getTextContent());
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                }

                if (elementofinho.getNodeName().equals("imposto")) {
                    NodeList listaProd = elementofinho.getChildNodes();
                    for (int k = 0; k < listaProd.getLength(); k++) {
                        if (listaProd.item(k).getNodeType() == Node.ELEMENT_NODE) {
                            Element elementFinhoNoProd = (Element) listaProd.item(k);
                            // The tag name of the group element under ICMS is not checked, so orig
                            // and vICMSST are picked up from whichever group is present.
                            if (elementFinhoNoProd.getNodeName().equals("ICMS")) {
                                NodeList nodeListICMS = elementFinhoNoProd.getChildNodes();
                                for (int i = 0; i < nodeListICMS.getLength(); i++) {
                                    if (nodeListICMS.item(i).getNodeType() == Node.ELEMENT_NODE) {
                                        Element elementICMSFilho = (Element) nodeListICMS.item(i);
                                        NodeList listaICMS00 = elementICMSFilho.getChildNodes();
                                        for (int l = 0; l < listaICMS00.getLength(); l++) {
                                            if (listaICMS00.item(l).getNodeType() == Node.ELEMENT_NODE) {
                                                Element elementICMS00 = (Element) listaICMS00.item(l);
                                                switch (elementICMS00.getTagName()) {
                                                    case "orig":
                                                        produto.setOrig(elementICMS00.getTextContent());
                                                        break;
                                                    case "vICMSST":
                                                        produto.setvICMSST(new BigDecimal(elementICMS00.getTextContent()));
                                                        break;

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Only an IPITrib child is scanned, and only its vIPI is read; other
                            // children of IPI are ignored.
                            if (elementFinhoNoProd.getNodeName().equals("IPI")) {
                                NodeList nodeListICMS = elementFinhoNoProd.getChildNodes();
                                for (int i = 0; i < nodeListICMS.getLength(); i++) {
                                    if (nodeListICMS.item(i).getNodeType() == Node.ELEMENT_NODE) {
                                        Element elementICMSFilho = (Element) nodeListICMS.item(i);
                                        if (elementICMSFilho.getNodeName().equals("IPITrib")) {
                                            NodeList listaICMS00 = elementICMSFilho.getChildNodes();
                                            for (int l = 0; l < listaICMS00.getLength(); l++) {
                                                if (listaICMS00.item(l).getNodeType() == Node.ELEMENT_NODE) {
                                                    Element elementICMS00 = (Element) listaICMS00.item(l);
                                                    switch (elementICMS00.getTagName()) {
                                                        case "vIPI":
                                                            produto.setvIPI(new BigDecimal(elementICMS00.getTextContent()));
                                                            break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }

                }

            }

        }

    }

    /**
     * Copies nNF and dhEmi from the current ide element as raw strings; the timestamp is not
     * parsed here.
     */
    private void ide() {
        NodeList listaIde = elemtentFilhoInfCFe.getChildNodes();
        int tamanhoListaFilho = listaIde.getLength();
        for (int j = 0; j < tamanhoListaFilho; j++) {
            Node nofinhoIde = listaIde.item(j);
            if (nofinhoIde.getNodeType() == Node.ELEMENT_NODE) {
                Element elementofinho = (Element) nofinhoIde;
                switch (elementofinho.getTagName()) {
                    case "nNF":
                        objEntradaXML.setnNF(elementofinho.getTextContent());
                        break;
                    case "dhEmi":
                        objEntradaXML.setDhEmi(elementofinho.getTextContent());
                        break;
                }
            }
        }
    }

    /**
     * Issuer fields come from the direct children of emit, and address fields from the children of
     * every child element. So xLgr and the rest are found one level down under any child. Tag
     * matching is case-sensitive: only "nro" sets the number.
     */
    private void emit() {
        NodeList listaIde = elemtentFilhoInfCFe.getChildNodes();
        int tamanhoListaFilho = listaIde.getLength();
        for (int j = 0; j < tamanhoListaFilho; j++) {
            Node nofinhoIde = listaIde.item(j);
            if (nofinhoIde.getNodeType() == Node.ELEMENT_NODE) {
                Element elementofinho = (Element) nofinhoIde;
                // Only these four direct children set issuer fields; every direct child, matched
                // or not, is still scanned one level down below.
                switch (elementofinho.getTagName()) {

                    case "CNPJ":
                        objEntradaXML.setCnpj(elementofinho.getTextContent());
                        break;
                    case "xNome":
                        objEntradaXML.setRazaoSocial(elementofinho.getTextContent());
                        break;
                    case "xFant":
                        objEntradaXML.setFantasia(elementofinho.getTextContent());
                        break;
                    case "IE":
                        objEntradaXML.setIe(elementofinho.getTextContent());
                        break;
                }

                // Runs for every element child, including CNPJ and xNome, whose only children are
                // text nodes, so nothing matches there; if two children both hold xLgr, the later
                // one is set last.
                NodeList listCliente = elementofinho.getChildNodes();
                for (int i = 0; i < listCliente.getLength(); i++) {
                    Node x = listCliente.item(i);
                    if (x.getNodeType() == Node.ELEMENT_NODE) {
                        Element elementox = (Element) x;
                        switch (elementox.getTagName()) {
                            case "xLgr":
                                objEntradaXML.setLogradouro(elementox.getTextContent());
                                break;
                            case "nro":
                                objEntradaXML.setNumero(elementox.getTextContent());
                                break;
                            case "xCpl":
                                objEntradaXML.setComplemento(elementox.getTextContent());
                                break;
                            case "xBairro":
                                objEntradaXML.setBairro(elementox.getTextContent());
                                break;
                            case "xMun":
                                objEntradaXML.setMunicipio(elementox.getTextContent());
                                break;
                            case "UF":
                                objEntradaXML.setUf(elementox.getTextContent());
                                break;
                            case "CEP":
                                objEntradaXML.setCep(elementox.getTextContent());
                                break;
                            case "fone":
                                objEntradaXML.setFone(elementox.getTextContent());
                                break;

                        }
                    }
                }
            }
        }
    }

    private void importar() {

    }

    /**
     * Reads only vNF from ICMSTot, as a BigDecimal; other totals are ignored, and non-numeric text
     * throws NumberFormatException out of the constructor.
     */
    private void total() {
        NodeList listadet = elemtentFilhoInfCFe.getChildNodes();

        for (int j = 0; j < listadet.getLength(); j++) {

            if (listadet.item(j).getNodeType() == Node.ELEMENT_NODE) {
                Element elementofinho = (Element) listadet.item(j);
                if (elementofinho.getNodeName().equals("ICMSTot")) {
                    NodeList listICMSTot = elementofinho.getChildNodes();
                    for (int i = 0; i < listICMSTot.getLength(); i++) {
                        if (listICMSTot.item(i).getNodeType() == Node.ELEMENT_NODE) {
                            Element elementICMSTot = (Element) listICMSTot.item(i);
                            if (elementICMSTot.getTagName().equals("vNF")) {
                                objEntradaXML.setvNF(new BigDecimal(elementICMSTot.getTextContent()));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each element child of cobr is scanned for nDup, dVenc and vDup, and it becomes one Duplicata
     * only if it contained dVenc. Example: a child with nDup, dVenc and vDup is added; a child
     * with nDup and vDup but no dVenc, or with only other tags, is dropped.
     */
    private void cobr() {
        NodeList listaIde = elemtentFilhoInfCFe.getChildNodes();
        Duplicata dup = new Duplicata();
        int tamanhoListaFilho = listaIde.getLength();
        for (int j = 0; j < tamanhoListaFilho; j++) {
            // Reset for every child, so a dVenc in one child does not cause the next child to be
            // added.
            boolean duplicata = false;
            Node nofinhoIde = listaIde.item(j);
            if (nofinhoIde.getNodeType() == Node.ELEMENT_NODE) {
                Element elementofinho = (Element) nofinhoIde;
                NodeList listCliente = elementofinho.getChildNodes();
                int tamanhoListaFil = listCliente.getLength();
                for (int i = 0; i < tamanhoListaFil; i++) {
                    Node x = listCliente.item(i);
                    // 1 is the value of Node.ELEMENT_NODE, the same check the other handlers write
                    // by name.
                    if (x.getNodeType() == 1) {
                        Element elementox = (Element) x;
                        switch (elementox.getTagName()) {
                            case "nDup":
                                dup.setnDup((elementox.getTextContent()));
                                break;
                            case "dVenc":
                                dup.setdVenc(elementox.getTextContent());
                                duplicata = true;
                                break;
                            case "vDup":
                                dup.setvDup((elementox.getTextContent()));
                                break;
                        }
                    }
                }
            }
            if (duplicata) {
                objEntradaXML.addDup(dup);
            }
            // A fresh Duplicata is created after every child, added or not, so list entries never
            // share an object and a dropped child's values do not carry into the next one.
            dup = new Duplicata();
        }
    }

}
