/*
 * Replaces the fixed quote title in a filled Jasper A4 report with the title read from the XML.
 * ajustarOrcamentoA4 reads the title first, then walks every page and, recursively, every frame,
 * rewriting each text element whose text is the quote title.
 */
package impressao.service;

import java.io.StringReader;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * O modelo A4 de orçamento traz o título fixo ORÇAMENTO; aqui ele passa a ser o título gravado
 * no xml (emit/titulo), como PEDIDO ou COMANDA.
 */
public final class TituloDocumentoImpressao {

    private TituloDocumentoImpressao() {
    }

    public static void ajustarOrcamentoA4(JasperPrint relatorio, String xml) {
        String titulo = tituloDoXml(xml);
        // A null report or a blank or unreadable title leaves the report untouched.
        if (relatorio == null || titulo.isBlank()) {
            return;
        }
        for (JRPrintPage pagina : relatorio.getPages()) {
            trocarTitulo(pagina.getElements(), titulo);
        }
    }

    private static void trocarTitulo(List<JRPrintElement> elementos, String titulo) {
        for (JRPrintElement elemento : elementos) {
            if (elemento instanceof JRPrintText texto && ehTituloOrcamento(texto.getFullText())) {
                texto.setText(titulo);
            } else if (elemento instanceof JRPrintFrame frame) {
                trocarTitulo(frame.getElements(), titulo);
            }
        }
    }

    static boolean ehTituloOrcamento(String texto) {
        if (texto == null) {
            return false;
        }
        // NFD splits ç into c plus a combining mark and \p{M} drops the mark, so " Orçamento "
        // becomes "Orcamento" and then "ORCAMENTO", which matches; "ORÇAMENTO Nº 5" does not.
        // Locale.ROOT keeps the uppercasing independent of the default locale.
        String semAcento = Normalizer.normalize(texto.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return semAcento.toUpperCase(Locale.ROOT).equals("ORCAMENTO");
    }

    /** Texto do primeiro elemento titulo do xml, ou vazio. */
    static String tituloDoXml(String xml) {
        if (xml == null || xml.isBlank()) {
            return "";
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            // Takes the first titulo element anywhere in the document, not only one under emit.
            NodeList titulos = doc.getElementsByTagName("titulo");
            return titulos.getLength() == 0 ? "" : titulos.item(0).getTextContent().trim();
        } catch (Exception e) {
            return "";
        }
    }
}
