/*
 * Builds or completes the emit header of an order XML from the company row in tbl_dadosdaempresa.
 * criarEmit fills a new Emit object from that row. completar parses a stored XML, makes sure an
 * emit element exists, always sets the title, fills only the blank emit fields and serializes the
 * document back to text. Both rely on dadosEmpresa, which opens its own connection on every call
 * and returns an empty map when anything fails. As a result, missing company data shows up as null
 * or empty fields rather than as exceptions.
 */
package pdv.pedido.service;

import conexao.ConexaoBD;

import fiscal.xml.cupom.Emit;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Cabeçalho (emit) do xml de pedido: título do documento e dados da empresa de
 * tbl_dadosdaempresa.
 */
public final class CabecalhoPedidoXmlService {

    /**
     * Private constructor, because the class is used only through its static methods.
     */
    private CabecalhoPedidoXmlService() {
    }

    public static Emit criarEmit(String titulo) {
        Emit emit = new Emit();
        emit.setTitulo(titulo);
        // This is one database read per call. If the table is empty or the read fails, every
        // setter below receives null.
        Map<String, String> dados = dadosEmpresa();
        emit.setxNome(dados.get("xNome"));
        emit.setxFat(dados.get("xFat"));
        emit.setCNPJ(dados.get("CNPJ"));
        emit.setIE(dados.get("IE"));
        emit.setxLgr(dados.get("xLgr"));
        emit.setNro(dados.get("nro"));
        emit.setxBairro(dados.get("xBairro"));
        emit.setxMun(dados.get("xMun"));
        emit.setFone(dados.get("fone"));
        emit.setFone2(dados.get("fone2"));
        return emit;
    }

    /**
     * Põe o título no emit do xml gravado e preenche com os dados da empresa os campos do emit que
     * faltam ou estão vazios. Um xml que não se lê volta como veio.
     */
    public static String completar(String xml, String titulo) {
        if (xml == null || xml.isBlank()) {
            return xml;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any DOCTYPE declaration is rejected, so a document that carries one fails to parse
            // and is returned unchanged by the catch below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            // Only the first emit element in the whole document is used, at whatever depth it
            // sits.
            Element emit = (Element) doc.getElementsByTagName("emit").item(0);
            // When there is no emit, a new one is appended under the first infCFe, or under the
            // root element when there is no infCFe either.
            if (emit == null) {
                Node pai = doc.getElementsByTagName("infCFe").item(0);
                emit = doc.createElement("emit");
                (pai != null ? pai : doc.getDocumentElement()).appendChild(emit);
            }
            // The title is always overwritten, even when the XML already has one.
            filho(doc, emit, "titulo").setTextContent(titulo);
            // The map is loaded lazily, so the database is queried at most once and only if some
            // field is blank.
            Map<String, String> dados = null;
            for (String campo : new String[] {"xNome", "xFat", "CNPJ", "IE", "xLgr", "nro", "xBairro", "xMun", "fone",
                "fone2"}) {
                Element elemento = filho(doc, emit, campo);
                // Whitespace-only text counts as blank, and a freshly created element is empty, so
                // it is filled too. Example: an emit with xNome "Loja" and no CNPJ keeps "Loja"
                // and gets its CNPJ from the table.
                if (elemento.getTextContent().isBlank()) {
                    if (dados == null) {
                        dados = dadosEmpresa();
                    }
                    // A field missing from the company data becomes an empty element rather than
                    // staying absent.
                    elemento.setTextContent(dados.get(campo) == null ? "" : dados.get(campo));
                }
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The output starts directly at the root element, with no XML declaration.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter saida = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(saida));
            return saida.toString();
        } catch (Exception e) {
            // Any parse, transform or other error leaves the caller's text untouched. Only a
            // message goes to stderr.
            System.err.println("[Pedido] xml sem cabecalho completo: " + e.getMessage());
            return xml;
        }
    }

    /**
     * Returns the first direct child element named nome, or creates and appends an empty one.
     * Deeper descendants are never searched, so a same-named element nested further down is not
     * matched.
     */
    private static Element filho(Document doc, Element pai, String nome) {
        for (Node no = pai.getFirstChild(); no != null; no = no.getNextSibling()) {
            if (no instanceof Element e && e.getTagName().equals(nome)) {
                return e;
            }
        }
        Element novo = doc.createElement(nome);
        pai.appendChild(novo);
        return novo;
    }

    /** Campos do emit com os dados da empresa; vazio quando não há cadastro. */
    private static Map<String, String> dadosEmpresa() {
        // The keys are the emit field names used by criarEmit and completar. LinkedHashMap keeps
        // them in insertion order.
        Map<String, String> dados = new LinkedHashMap<>();
        try (ConexaoBD cx = new ConexaoBD()) {
            Connection conexao = cx.conexao_2;
            try (PreparedStatement ps = conexao.prepareStatement("select * from tbl_dadosdaempresa");
                    ResultSet rs = ps.executeQuery()) {
                // Only the first row is read; any further rows are ignored.
                if (rs.next()) {
                    dados.put("xNome", rs.getString("razaosocial"));
                    dados.put("xFat", rs.getString("fantasia"));
                    dados.put("CNPJ", rs.getString("cnpj"));
                    dados.put("IE", rs.getString("ie"));
                    dados.put("xLgr", rs.getString("endereco"));
                    dados.put("nro", rs.getString("numero"));
                    dados.put("xBairro", rs.getString("bairro"));
                    dados.put("xMun", rs.getString("cidade"));
                    dados.put("fone", rs.getString("tel1"));
                    dados.put("fone2", rs.getString("tel2"));
                }
            }
        } catch (SQLException e) {
            // SQL errors and connection errors are both only logged, and the method still returns
            // whatever was collected, possibly an empty map.
            System.err.println("[Pedido] dados da empresa: " + e.getMessage());
        } catch (Exception e) {
            System.err.println("[Pedido] conexao: " + e.getMessage());
        }
        return dados;
    }
}
