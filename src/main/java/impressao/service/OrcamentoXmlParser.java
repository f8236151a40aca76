/*
 * Parses an order or quote XML once in the constructor and replays it into a GenericPrinter with
 * ler. ler calls the printer in a fixed order: documento, one item per det, then total, each
 * payment and troco when pgto exists, and finally rodaPe. It never calls cabecalho or imprimir,
 * which stay with the caller. Lookups see only direct children, so a missing element yields an
 * empty string rather than an error.
 */
package impressao.service;

import impressao.service.impl.GenericPrinter;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Lê o xml de pedido/orçamento (CFe com infCFe, det/prod e pgto/MP) e o escreve numa impressora
 * genérica: título, itens, totais, pagamentos, troco e rodapé.
 */
public class OrcamentoXmlParser {

    private final Element infCFe;
    private final String tituloDocumento;

    public OrcamentoXmlParser(String xml, String tituloDocumento)
            throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Any DOCTYPE makes parse fail with a SAXException, so entity declarations never get into
        // the document.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);
        Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        NodeList lista = doc.getElementsByTagName("infCFe");
        // The first infCFe anywhere in the document wins; without one the root element is read as
        // if it were infCFe.
        this.infCFe = lista.getLength() > 0 ? (Element) lista.item(0) : doc.getDocumentElement();
        this.tituloDocumento = tituloDocumento;
    }

    public void ler(GenericPrinter printer) {
        printer.documento(tituloDocumento, texto(infCFe, "pedido"));
        for (Element det : filhos(infCFe, "det")) {
            Element prod = filho(det, "prod");
            // A det without prod prints nothing and the loop moves on.
            if (prod == null) {
                continue;
            }
            printer.item(texto(prod, "cProd"), texto(prod, "xProd"), texto(prod, "qCom"), texto(prod, "uCom"),
                    texto(prod, "vUnCom"), texto(prod, "vTotal"), texto(prod, "vDesc"), texto(prod, "vOutro"),
                    texto(prod, "vLiquido"), texto(prod, "Obs"));
        }
        Element pgto = filho(infCFe, "pgto");
        if (pgto != null) {
            printer.total(texto(pgto, "vTotal"), texto(pgto, "vDesconto"), texto(pgto, "vAcrescimo"),
                    texto(pgto, "vBruto"));
            // Cada forma de pagamento é um filho com cMP e vMP, qualquer que seja o nome do elemento.
            NodeList filhos = pgto.getChildNodes();
            for (int i = 0; i < filhos.getLength(); i++) {
                // For example <MP><cMP>01</cMP><vMP>10.00</vMP></MP> becomes pagamento("01",
                // "10.00"); children without a direct cMP, such as vTotal, are skipped.
                if (filhos.item(i) instanceof Element mp && filho(mp, "cMP") != null) {
                    printer.pagamento(texto(mp, "cMP"), texto(mp, "vMP"));
                }
            }
            // Only a missing or blank vTroco skips the change line; a value such as 0.00 is still
            // printed.
            if (!texto(pgto, "vTroco").isBlank()) {
                printer.troco(texto(pgto, "vTroco"));
            }
        }
        // dest may be null; texto then returns empty strings, so rodaPe is always called.
        Element dest = filho(infCFe, "dest");
        printer.rodaPe(texto(dest, "CPF"), texto(infCFe, "funcionario"), texto(infCFe, "datahora"),
                texto(infCFe, "caixa"), texto(dest, "xNome"), texto(dest, "xEndereco"), texto(infCFe, "infAdic"),
                texto(infCFe, "Obs"));
    }

    public static Element filho(Element pai, String nome) {
        if (pai == null) {
            return null;
        }
        NodeList filhos = pai.getChildNodes();
        for (int i = 0; i < filhos.getLength(); i++) {
            Node no = filhos.item(i);
            // Tag names are compared exactly, case-sensitive and including any prefix, because the
            // factory is not namespace-aware; the first match in document order wins.
            if (no instanceof Element e && e.getTagName().equals(nome)) {
                return e;
            }
        }
        return null;
    }

    private static List<Element> filhos(Element pai, String nome) {
        List<Element> lista = new ArrayList<>();
        NodeList filhos = pai.getChildNodes();
        for (int i = 0; i < filhos.getLength(); i++) {
            if (filhos.item(i) instanceof Element e && e.getTagName().equals(nome)) {
                lista.add(e);
            }
        }
        return lista;
    }

    /** Texto do filho direto, ou vazio quando ele falta. */
    public static String texto(Element pai, String nome) {
        Element e = filho(pai, nome);
        // getTextContent joins the text of all descendants before the trim, so <xProd> A </xProd>
        // gives "A".
        return e == null ? "" : e.getTextContent().trim();
    }
}
