/*
 * Parses a duplicate-receipt xml once into a DOM and offers two uses of it: splitting it into one
 * xml per installment, and writing the installments to a GenericPrinter. Neither changes the
 * parsed document, so both can be called in any order and more than once.
 */
package impressao.legacy;

import static impressao.service.OrcamentoXmlParser.filho;
import static impressao.service.OrcamentoXmlParser.texto;

import impressao.service.impl.GenericPrinter;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Lê o xml do comprovante de duplicatas (impressao.compxml.Comprovante): separa as parcelas e
 * escreve as duplicatas numa impressora de texto.
 */
public class DuplicataXmlParser {

    /**
     * Installments are found by this element name, a fully qualified class name, at any depth.
     */
    private static final String TAG_DUP = "impressao.compxml.Dup";

    private final Document doc;

    public DuplicataXmlParser(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Documents with a DOCTYPE are refused and entity references are not expanded; such a
        // DOCTYPE makes the constructor throw.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);
        doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Um xml por parcela: o comprovante inteiro com apenas aquela duplicata, na ordem do documento.
     */
    public List<String> separarParcelas() throws Exception {
        List<String> parcelas = new ArrayList<>();
        // With no installments the loop never runs and an empty list is returned.
        int total = doc.getElementsByTagName(TAG_DUP).getLength();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        for (int i = 0; i < total; i++) {
            // Each installment starts from a fresh deep copy, so the source document keeps all
            // installments.
            Document copia = (Document) doc.cloneNode(true);
            NodeList dups = copia.getElementsByTagName(TAG_DUP);
            // The list is live and shrinks on every removal, so it is walked from the end; e.g.
            // with 3 installments and i = 1, index 2 goes first, then 0, leaving the middle one.
            for (int j = total - 1; j >= 0; j--) {
                if (j != i) {
                    dups.item(j).getParentNode().removeChild(dups.item(j));
                }
            }
            StringWriter saida = new StringWriter();
            transformer.transform(new DOMSource(copia), new StreamResult(saida));
            parcelas.add(saida.toString());
        }
        return parcelas;
    }

    /**
     * Wraps the legacy text printer so both overloads share one layout.
     */
    public void ler(modeCupomFiscal mode, String observacao) {
        ler(new ModeCupomFiscalAdapter(mode), observacao);
    }

    /**
     * Uma duplicata por parcela, o valor total quando houver e a observação ao final.
     */
    public void ler(GenericPrinter printer, String observacao) {
        // This only writes lines; the caller still has to call printer.imprimir() to send them.
        Element raiz = doc.getDocumentElement();
        String cpf = texto(filho(raiz, "dest"), "cpf");
        NodeList dups = doc.getElementsByTagName(TAG_DUP);
        for (int i = 0; i < dups.getLength(); i++) {
            Element dup = (Element) dups.item(i);
            printer.duplicata(texto(dup, "NDuplicata"), cpf, texto(dup, "parcela"), texto(dup, "valor"),
                    texto(dup, "DataVencimento"));
        }
        String valorTotal = texto(raiz, "valorTotal");
        if (!valorTotal.isBlank()) {
            // The total's dot becomes a comma, e.g. 150.75 prints as 150,75.
            printer.linhaJustificada("VALOR TOTAL RS", valorTotal.replace(".", ","));
        }
        if (observacao != null && !observacao.isBlank()) {
            printer.linha(observacao);
        }
    }
}
