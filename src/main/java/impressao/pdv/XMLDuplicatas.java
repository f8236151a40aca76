/*
 * Turns receipt XML into a Comprovante object and back into XML text. The constructor parses one
 * XML string, finds the single impressao.compxml.Comprovante element and copies each recognised
 * child into comprovanteFinal, handing nested elements to the private helpers dup, emit, dest,
 * total and produto. Those helpers take no arguments; they read the child currently stored in
 * elemtentFilhoInfCFe, so that field must be set before each call. addXML merges only the dup
 * entries of further XML strings into the same object, and gerarXML serialises the accumulated
 * object with XStream.
 */
package impressao.pdv;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import impressao.compxml.Comprovante;
import impressao.compxml.Dest;
import impressao.compxml.Dup;
import impressao.compxml.Emit;
import impressao.compxml.Prod;
import impressao.compxml.Total;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One instance collects one receipt: build it from the first XML, optionally call addXML for more
 * installments, then call gerarXML to get the merged result.
 */
public class XMLDuplicatas {

    /**
     * Cursor shared between the parsing loops and the helper methods: it holds the top-level child
     * being handled, and each helper reads its nested elements from here.
     */
    private Element elemtentFilhoInfCFe;
    
    /**
     * Holds everything parsed so far. The constructor and every addXML call write into this same
     * instance, so their data adds up until gerarXML reads it.
     */
    private Comprovante comprovanteFinal = new Comprovante();

    /**
     * Parses the whole string in memory and returns its DOM. Any failure, whether malformed XML, a
     * DOCTYPE, or a parser that rejects the feature, is only printed, and the method returns null.
     */
    private static Document convertStringToDocument(String xmlStr) {
        DocumentBuilderFactory factory
                = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;
        try {
            // the receipt XML never carries a DOCTYPE; refusing it blocks external entities
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            builder = factory.newDocumentBuilder();
            return builder.parse(new InputSource(new StringReader(xmlStr)));
        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }

    /**
     * Reads a complete receipt. Scalar fields are stored as raw text, while the emit, dest, total,
     * dup and prod elements are expanded into their own objects.
     */
    public XMLDuplicatas(String xml) {
        Document doc = convertStringToDocument(xml);
        // The searched tag is the fully qualified class name, which is the element name XStream
        // writes by default for a Comprovante, so output of gerarXML can be read back here. Zero
        // matches or more than one match both go to the error branch.
        NodeList listaInfCFe = doc.getElementsByTagName("impressao.compxml.Comprovante");
        if (listaInfCFe.getLength() == 1) {
            Node noInfCFe = listaInfCFe.item(0);
            Element elementInfCFe = (Element) noInfCFe;
            NodeList nodeListFilhoInfCFe = elementInfCFe.getChildNodes();
            // Each child node is cast to Element without a node-type check, unlike the helpers
            // below. The input is therefore expected to have no whitespace or text nodes between
            // these children.
            for (int i = 0; i < nodeListFilhoInfCFe.getLength(); i++) {
                Node noFinhoInfCFe = nodeListFilhoInfCFe.item(i);
                elemtentFilhoInfCFe = (Element) noFinhoInfCFe;
                // The field is assigned just above because the helper methods take no argument and
                // read the current child from it. Child names that match no case are ignored
                // without notice.
                switch (elemtentFilhoInfCFe.getNodeName()) {
                    case "dup":
                        dup();
                        break;
                    case "emit":
                        emit();
                        break;
                    case "dest":
                        dest();
                        break;
                    case "total":
                        total();
                        break;
                    case "prod":
                        produto();
                        break;
                    case "datahora":
                        // getTextContent returns the text of the element and all its descendants
                        // joined together. If the same tag appears twice, the later value
                        // overwrites the earlier one for all of these plain fields.
                        comprovanteFinal.setDatahora(elemtentFilhoInfCFe.getTextContent());
                        break;
                    case "funcionario":
                        comprovanteFinal.setFuncionario(elemtentFilhoInfCFe.getTextContent());
                        break;
                    case "caixa":                        
                        comprovanteFinal.setCaixa(elemtentFilhoInfCFe.getTextContent());
                        break;
                    case "numeroDuplicataRec":
                        comprovanteFinal.setNumeroDuplicataRec(elemtentFilhoInfCFe.getTextContent());
                        break;
                    case "valorTotal":
                        comprovanteFinal.setValorTotal(elemtentFilhoInfCFe.getTextContent());
                        break;
                    case "desc":
                        comprovanteFinal.setDesc(elemtentFilhoInfCFe.getTextContent());
                        break;
                    case "acres":
                        comprovanteFinal.setAcres(elemtentFilhoInfCFe.getTextContent());
                        break;
                    case "valorDesc":
                        comprovanteFinal.setValorDesc(elemtentFilhoInfCFe.getTextContent());
                        break;
                    case "valorLiquido":
                        comprovanteFinal.setValorLiquido(elemtentFilhoInfCFe.getTextContent());
                        break;
                    case "valorEntrada":
                        comprovanteFinal.setValorEntrada(elemtentFilhoInfCFe.getTextContent());
                        break;
                    case "valorEntradaOBS":
                        comprovanteFinal.setValorEntradaOBS(elemtentFilhoInfCFe.getTextContent());
                        break;

                }
            }
        } else {
            // When the root is missing or repeated, nothing is copied. comprovanteFinal stays as
            // freshly constructed, and gerarXML still produces output for it.
            System.err.println("erro no xml");
        }
    }
    
    /**
     * Merges another receipt XML into the object built by the constructor. It expects the same
     * root tag, exactly once. Only installment entries are taken over; emitter, customer, products
     * and the scalar fields of the new XML are not read.
     */
    public void addXML(String xml){
       Document doc = convertStringToDocument(xml);
        NodeList listaInfCFe = doc.getElementsByTagName("impressao.compxml.Comprovante");
        if (listaInfCFe.getLength() == 1) {
            Node noInfCFe = listaInfCFe.item(0);
            Element elementInfCFe = (Element) noInfCFe;
            NodeList nodeListFilhoInfCFe = elementInfCFe.getChildNodes();
            for (int i = 0; i < nodeListFilhoInfCFe.getLength(); i++) {
                Node noFinhoInfCFe = nodeListFilhoInfCFe.item(i);
                elemtentFilhoInfCFe = (Element) noFinhoInfCFe;
                // Each dup child appends its Dup entries after those already present. For example,
                // a constructor XML with two Dups followed by an addXML with one leaves three
                // entries, in call order.
                switch (elemtentFilhoInfCFe.getNodeName()) {
                    case "dup":
                        dup();
                        break;
                    case "total":
                        
                        break;
                }
            }
        } else {
            System.err.println("erro no xml");
        }
        
    }

    /**
     * Serialises the accumulated state. The XStream instance is rebuilt on every call, and the
     * object is not reset, so repeated calls return the same content plus anything merged in
     * between.
     */
    public String gerarXML() {
        XStream xStream = new XStream(new StaxDriver());
        String xml = xStream.toXML(comprovanteFinal);
        // This removes the declaration only when its text matches exactly, including the single
        // quotes and the encoding. For example "<?xml version='1.0'
        // encoding='UTF-8'?><impressao.compxml.Comprovante>…" becomes
        // "<impressao.compxml.Comprovante>…". A declaration written any other way stays in the
        // result.
        xml = xml.replace("<?xml version='1.0' encoding='UTF-8'?>", "");
        return xml;
    }
   
    /**
     * Like produto, one Dup is added per impressao.compxml.Dup inside the dup element, so an empty
     * dup adds nothing. Entries are appended in document order.
     */
    private void dup() {
        // Unlike the main loop, these loops check the node type, so whitespace text between the
        // nested tags is skipped rather than cast.
        NodeList listaIde = elemtentFilhoInfCFe.getChildNodes();
        int tamanhoListaFilho = listaIde.getLength();
        for (int j = 0; j < tamanhoListaFilho; j++) {
            Node nofinhoIde = listaIde.item(j);
            if (nofinhoIde.getNodeType() == Node.ELEMENT_NODE) {
                Element elementofinho = (Element) nofinhoIde;
                if (elementofinho.getTagName().equals("impressao.compxml.Dup")) {
                    Dup dup = new Dup();
                    // The Dup is attached before its fields are set. The setters below therefore
                    // fill the object already held by comprovanteFinal, and a Dup with no
                    // recognised children is still added with empty fields.
                    comprovanteFinal.addDup(dup);
                    NodeList listaIde1 = elementofinho.getChildNodes();
                    int tamanhoListaFilho1 = listaIde1.getLength();
                    for (int l = 0; l < tamanhoListaFilho1; l++) {
                        Node nofinhoIde1 = listaIde1.item(l);
                        if (nofinhoIde1.getNodeType() == Node.ELEMENT_NODE) {
                            Element elementofinho1 = (Element) nofinhoIde1;
                            // Tags not listed fall through the empty default and are ignored; a
                            // repeated tag keeps its last value.
                            switch (elementofinho1.getTagName()) {
                                case "NDuplicata":
                                    dup.setNDuplicata(elementofinho1.getTextContent());
                                    break;
                                case "valor":
                                    dup.setValor(elementofinho1.getTextContent());
                                    break;
                                case "valorExtenso":
                                    dup.setValorExtenso(elementofinho1.getTextContent());
                                    break;
                                case "DataVencimento":
                                    dup.setDataVencimento(elementofinho1.getTextContent());
                                    break;
                                case "obs":
                                    dup.setObs(elementofinho1.getTextContent());
                                    break;
                                case "parcela":
                                    dup.setParcela(elementofinho1.getTextContent());
                                    break;
                                default:

                            }

                        }

                    }
                }

            }

        }
    }

    /**
     * Builds one Emit from the current emit element's children. A second emit element would pass a
     * new Emit to setEmit, so the object held is the one from the last emit element.
     */
    private void emit() {
        Emit emit = new Emit();
        // Stored before being filled, so the loop populates the same instance comprovanteFinal
        // holds; unknown tags leave its fields untouched.
        comprovanteFinal.setEmit(emit);
        NodeList listaIde = elemtentFilhoInfCFe.getChildNodes();
        int tamanhoListaFilho = listaIde.getLength();
        for (int j = 0; j < tamanhoListaFilho; j++) {
            Node nofinhoIde = listaIde.item(j);
            if (nofinhoIde.getNodeType() == Node.ELEMENT_NODE) {
                Element elementofinho = (Element) nofinhoIde;
                switch (elementofinho.getTagName()) {
                    case "ie":
                        emit.setIe(elementofinho.getTextContent());
                        break;
                    case "uf":
                        emit.setUf(elementofinho.getTextContent());
                        break;
                    case "cnpj":
                        emit.setCnpj(elementofinho.getTextContent());
                        break;
                    case "fantasia":
                        emit.setFantasia(elementofinho.getTextContent());
                        break;
                    case "rsocial":
                        emit.setRsocial(elementofinho.getTextContent());
                        break;
                    case "logadouro":
                        emit.setLogadouro(elementofinho.getTextContent());
                        break;
                    case "numero":
                        emit.setNumero(elementofinho.getTextContent());
                        break;
                    case "cidade":
                        emit.setCidade(elementofinho.getTextContent());
                        break;
                    case "bairro":
                        emit.setBairro(elementofinho.getTextContent());
                        break;
                    case "tel":
                        emit.setTel(elementofinho.getTextContent());
                        break;
                    case "tel2":
                        emit.setTel2(elementofinho.getTextContent());
                        break;
                    case "complemento":
                        emit.setComplemento(elementofinho.getTextContent());
                        break;
                    case "email":
                        emit.setEmail(elementofinho.getTextContent());
                        break;
                    case "site":
                        emit.setSite(elementofinho.getTextContent());
                        break;
                    default:

                }

            }

        }

    }

    /**
     * Unlike emit, each dest element adds another Dest through addDest, so two dest elements give
     * two entries, in document order.
     */
    private void dest() {
        Dest dest = new Dest();
        // Added before filling, so an empty dest element still yields a Dest with no fields set.
        comprovanteFinal.addDest(dest);
        NodeList listaIde = elemtentFilhoInfCFe.getChildNodes();
        int tamanhoListaFilho = listaIde.getLength();
        for (int j = 0; j < tamanhoListaFilho; j++) {
            Node nofinhoIde = listaIde.item(j);
            if (nofinhoIde.getNodeType() == Node.ELEMENT_NODE) {
                Element elementofinho = (Element) nofinhoIde;
                switch (elementofinho.getTagName()) {
                    case "nome":                        
                        dest.setNome(elementofinho.getTextContent());
                        break;
                    case "cpf":
                        dest.setCpf(elementofinho.getTextContent());     
                        break;
                    case "logadouro":
                        dest.setLogadouro(elementofinho.getTextContent()); 
                        break;
                    case "numero":                        
                        dest.setNumero(elementofinho.getTextContent());                       
                        break;
                    case "cidade":                        
                        dest.setCidade(elementofinho.getTextContent());                       
                        break;
                    case "bairro":                        
                        dest.setBairro(elementofinho.getTextContent());                      
                        break;
                    case "tel":                       
                        dest.setTel(elementofinho.getTextContent());                        
                        break;
                    case "tel2":                       
                        dest.setTel2(elementofinho.getTextContent());                       
                        break;
                    case "complemento":                        
                        dest.setComplemento(elementofinho.getTextContent());                       
                        break;
                    case "email":                        
                        dest.setEmail(elementofinho.getTextContent());                        
                        break;
                    case "uf":                       
                        dest.setUf(elementofinho.getTextContent());                      
                        break;
                    case "cep":                       
                        dest.setCep(elementofinho.getTextContent());                       
                        break;
                    default:

                }

            }

        }

    }
    
    /**
     * Each total element appends one Total through addTotal. The values stay as text and are not
     * parsed or checked, so a "dinheiro" of "abc" is stored as is.
     */
    private void total() {
        Total total = new Total();
        comprovanteFinal.addTotal(total);
        // The child names here are matched case-sensitively; "ValorTotal" would be ignored, and
        // only "valorTotal" reaches setValorTotal.
        NodeList listaIde = elemtentFilhoInfCFe.getChildNodes();
        int tamanhoListaFilho = listaIde.getLength();
        for (int j = 0; j < tamanhoListaFilho; j++) {
            Node nofinhoIde = listaIde.item(j);
            if (nofinhoIde.getNodeType() == Node.ELEMENT_NODE) {
                Element elementofinho = (Element) nofinhoIde;
                switch (elementofinho.getTagName()) {
                    case "devido":
                        total.setDevido(elementofinho.getTextContent());
                        break;
                    case "desconto":
                        total.setDesconto(elementofinho.getTextContent());
                        break;
                    case "juros":
                        total.setJuros(elementofinho.getTextContent());
                        break;
                    case "multa":
                        total.setMulta(elementofinho.getTextContent());
                        break;
                    case "valorTotal":
                        total.setValorTotal(elementofinho.getTextContent());
                        break;
                    case "dinheiro":
                        total.setDinheiro(elementofinho.getTextContent());
                        break;
                    case "troco":
                        total.setTroco(elementofinho.getTextContent());
                        break;
                    case "cartao":
                        total.setCartao(elementofinho.getTextContent());
                        break;
                    case "cheque":
                        total.setCheque(elementofinho.getTextContent());
                        break;
                    case "pospago":
                        total.setPospago(elementofinho.getTextContent());
                        break;
                    case "creditoLoja":
                        total.setCreditoLoja(elementofinho.getTextContent());
                        break;
                    default:
                }
            }
        }
    }
    
    /**
     * Like dup, this adds no object for the prod element itself. It adds one Prod per
     * impressao.compxml.Prod inside it, so an empty prod adds nothing. Entries are appended in
     * document order.
     */
    private void produto() {
        
        // The same two-level walk as dup. The outer loop looks for the class-named elements
        // XStream writes for list items, and the inner loop copies their fields.
        NodeList listaIde = elemtentFilhoInfCFe.getChildNodes();
        int tamanhoListaFilho = listaIde.getLength();
        for (int j = 0; j < tamanhoListaFilho; j++) {
            Node nofinhoIde = listaIde.item(j);
            if (nofinhoIde.getNodeType() == Node.ELEMENT_NODE) {
                Element elementofinho = (Element) nofinhoIde;
                if (elementofinho.getTagName().equals("impressao.compxml.Prod")) {
                    Prod prod = new Prod();
                    // Each Prod is linked into comprovanteFinal first and filled afterwards, so a
                    // Prod with none of the listed tags still appears in the product list.
                    comprovanteFinal.addProd(prod);
                    NodeList listaIde1 = elementofinho.getChildNodes();
                    int tamanhoListaFilho1 = listaIde1.getLength();
                    for (int l = 0; l < tamanhoListaFilho1; l++) {
                        Node nofinhoIde1 = listaIde1.item(l);
                        if (nofinhoIde1.getNodeType() == Node.ELEMENT_NODE) {
                            Element elementofinho1 = (Element) nofinhoIde1;
                            // Only these nine tags are copied. Anything else inside a product
                            // element falls into the empty default and is dropped, so gerarXML
                            // will not reproduce it.
                            switch (elementofinho1.getTagName()) {
                                case "cProd":
                                    prod.setcProd(elementofinho1.getTextContent());
                                    break;
                                case "xProd":
                                    prod.setxProd(elementofinho1.getTextContent());
                                    break;
                                case "uCom":
                                    prod.setuCom(elementofinho1.getTextContent());
                                    break;
                                case "qCom":
                                    prod.setqCom(elementofinho1.getTextContent());
                                    break;
                                case "vUnCom":
                                    prod.setvUnCom(elementofinho1.getTextContent());
                                    break;
                                case "vDesc":
                                    prod.setvDesc(elementofinho1.getTextContent());
                                    break;
                                case "vOutro":
                                    prod.setvOutro(elementofinho1.getTextContent());
                                    break;
                                case "vTotal":
                                    prod.setvTotal(elementofinho1.getTextContent());
                                    break;
                                case "vLiquido":
                                    prod.setvLiquido(elementofinho1.getTextContent());
                                    break;                                   
                                default:
                            }
                        }
                    }
                }
            }
        }
    }

}
