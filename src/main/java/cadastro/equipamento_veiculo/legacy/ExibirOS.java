/*
 * The constructor does its work in a fixed order: it parses the text with DOCTYPE declarations
 * refused, clears the model, walks the tree recursively through linhas, and only then calls
 * execultar, so the hook sees the finished list. Any parse error is thrown out of the constructor
 * and execultar never runs.
 */
package cadastro.equipamento_veiculo.legacy;

import java.io.StringReader;

import javax.swing.DefaultListModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Monta as linhas de tela do xml gravado de uma OS (coluna impressao de tbl_os) no modelo dado e
 * então chama execultar, que as exibe. Cada grupo do xml vira um título e cada campo preenchido
 * uma linha "campo: valor".
 */
public abstract class ExibirOS {

    public ExibirOS(DefaultListModel<String> model, String xml) throws Exception {
        DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
        // With this feature on, any xml that declares a DOCTYPE makes parse throw instead of being
        // read.
        fabrica.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element raiz = fabrica.newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        // The clear happens only after a successful parse, so bad xml leaves the model's previous
        // lines in place.
        model.clear();
        linhas(raiz, model);
        execultar();
    }

    private static void linhas(Element grupo, DefaultListModel<String> model) {
        for (Node no = grupo.getFirstChild(); no != null; no = no.getNextSibling()) {
            // Non-element nodes, such as the whitespace text between tags, are skipped.
            if (!(no instanceof Element campo)) {
                continue;
            }
            // An element counts as a group if any of its children is an element. For example,
            // <cliente><nome>X</nome></cliente> yields a blank line, then CLIENTE, then "nome: X".
            boolean temFilhos = false;
            for (Node filho = campo.getFirstChild(); filho != null; filho = filho.getNextSibling()) {
                temFilhos |= filho instanceof Element;
            }
            if (temFilhos) {
                // Os itens de uma lista (servicos) não repetem o título do grupo.
                if (!campo.getTagName().contains(".")) {
                    model.addElement("");
                    model.addElement(campo.getTagName().toUpperCase());
                }
                linhas(campo, model);
            } else if (!campo.getTextContent().isBlank()) {
                model.addElement(campo.getTagName() + ": " + campo.getTextContent().trim());
            }
        }
    }

    public abstract void execultar();
}
