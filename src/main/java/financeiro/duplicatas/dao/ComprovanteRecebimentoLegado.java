/*
 * Wraps one stored receipt XML, which the constructor parses once, collecting the paid duplicate
 * ids with their amounts and keeping the total element. Later calls all read that parsed document.
 * conferirTotais checks the totals against a Recebimento, and bancos hands bank items to the
 * caller. xmlReabertura works on a deep copy, so one instance can build several reopened-duplicate
 * XMLs. Every problem surfaces as SQLException.
 */
package financeiro.duplicatas.dao;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import norvotor.ui.metodos.Datas;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Comprovante de recebimento gravado em tbl_recpospago.xmlpg (o Comprovante serializado pelo
 * XStream). Le as duplicatas pagas e os totais, e gera o XML de uma duplicata reaberta.
 */
final class ComprovanteRecebimentoLegado {

    /** Id da duplicata paga e o valor registrado no comprovante, na ordem do comprovante. */
    final Map<Integer, BigDecimal> duplicatas = new LinkedHashMap<>();
    private final Document documento;
    /**
     * The root's total child, or null when it is absent; in that case conferirTotais throws and
     * bancos returns an empty list.
     */
    private final Element total;

    ComprovanteRecebimentoLegado(String xml) throws SQLException {
        try {
            DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
            // Secure processing plus a forbidden DOCTYPE make any document that declares one fail
            // to parse, so external entities are never resolved.
            fabrica.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            fabrica.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            var leitor = fabrica.newDocumentBuilder();
            // DefaultHandler ignores warnings and recoverable errors instead of printing them,
            // while fatal errors still throw.
            leitor.setErrorHandler(new DefaultHandler());
            documento = leitor.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new SQLException("Comprovante legado ilegível.");
        }
        Element raiz = documento.getDocumentElement();
        total = filho(raiz, "total");
        Element lista = filho(raiz, "dup");
        // Each element child of dup is one paid duplicate, whatever its tag; a missing dup yields
        // an empty map, not an error.
        for (Element dup : lista == null ? List.<Element>of() : filhos(lista)) {
            String numero = texto(dup, "NDuplicata");
            int id;
            try {
                // A missing NDuplicata gives null, and the resulting NullPointerException is
                // reported the same way as a non-numeric number.
                id = Integer.parseInt(numero.trim());
            } catch (RuntimeException e) {
                throw new SQLException("Duplicata sem número no comprovante legado.");
            }
            // put returns the earlier amount when the id was already seen, which rejects the
            // receipt; numero also throws on a missing or non-numeric valor.
            if (duplicatas.put(id, numero(dup, "valor")) != null) {
                throw new SQLException("Duplicata repetida no comprovante legado: " + id);
            }
        }
    }

    /** Pagamentos bancarios do comprovante (itens de total/listBanco). */
    List<Element> bancos() {
        Element lista = total == null ? null : filho(total, "listBanco");
        // Returns a fresh snapshot of element children, or an empty list when total or listBanco
        // is missing.
        return lista == null ? List.of() : filhos(lista);
    }

    /**
     * Os totais do comprovante conferem com as partes gravadas no recebimento: dinheiro menos
     * troco, cartao, pos-pago e credito de loja. Troco e credito ausentes (comprovantes antigos)
     * valem zero. O banco e conferido item a item por quem le {@link #bancos()}.
     */
    void conferirTotais(EstornoRecebimentoDuplicataDAO.Recebimento r) throws SQLException {
        if (total == null) throw new SQLException("Comprovante legado sem totais.");
        // Example: dinheiro 50.00 with troco 5.00 must match an r.dinheiro() of 45. cartao and
        // pospago are required, so their absence throws, while a missing creditoLoja must match
        // zero.
        conferir(r.dinheiro(), numero(total, "dinheiro").subtract(opcional(total, "troco")));
        conferir(r.cartao(), numero(total, "cartao"));
        conferir(r.pospago(), numero(total, "pospago"));
        conferir(r.credito(), opcional(total, "creditoLoja"));
    }

    /**
     * XML da duplicata reaberta: o mesmo emitente e destinatario do comprovante, com esta unica
     * duplicata, a data de emissao original e, quando dada, a observacao.
     */
    String xmlReabertura(int id, BigDecimal valor, Date vencimento, String parcela, String obs,
                         Timestamp emissao) throws SQLException {
        // Delegates with a null observacao, so no root observacao element is written.
        return xmlReabertura(id, valor, vencimento, parcela, obs, emissao, null);
    }

    String xmlReabertura(int id, BigDecimal valor, Date vencimento, String parcela, String obs,
                         Timestamp emissao, String observacao) throws SQLException {
        Document novo = (Document) documento.cloneNode(true);
        // The root gets the Comprovante element name with no namespace, whatever name it was
        // stored under.
        Element raiz = (Element) novo.renameNode(novo.getDocumentElement(), null, "impressao.compxml.Comprovante");
        // filhos returns a detached list, so removing children inside this loop skips no siblings;
        // all other children stay.
        for (Element filho : filhos(raiz)) {
            if (List.of("dup", "total", "prod", "numeroDuplicataRec", "datahora", "observacao")
                    .contains(filho.getTagName())) raiz.removeChild(filho);
        }
        Element dup = novo.createElement("impressao.compxml.Dup");
        // A fresh dup wrapper holds exactly one Dup element, and null arguments leave their
        // element out.
        raiz.appendChild(novo.createElement("dup")).appendChild(dup);
        acrescentar(dup, "NDuplicata", String.valueOf(id));
        // toPlainString avoids exponent notation, so 1E+2 is written as 100.
        acrescentar(dup, "valor", valor == null ? null : valor.toPlainString());
        acrescentar(dup, "DataVencimento", vencimento == null ? null : Datas.dataView(vencimento.toLocalDate()));
        acrescentar(dup, "obs", obs);
        acrescentar(dup, "parcela", parcela);
        // These root elements are appended after dup, so they come last in the output, in this
        // order.
        acrescentar(raiz, "datahora", emissao == null ? null : Datas.dataView(emissao.toLocalDateTime().toLocalDate()));
        acrescentar(raiz, "numeroDuplicataRec", String.valueOf(id));
        acrescentar(raiz, "observacao", observacao);
        try {
            var transformador = TransformerFactory.newInstance().newTransformer();
            // Output is the bare element tree, with no XML declaration line.
            transformador.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter saida = new StringWriter();
            transformador.transform(new DOMSource(novo), new StreamResult(saida));
            return saida.toString();
        } catch (Exception e) {
            throw new SQLException("Não foi possível gerar o XML da duplicata reaberta.");
        }
    }

    /** Valores iguais pela comparacao numerica (10.5 confere com 10.50); nulo nunca confere. */
    static void conferir(BigDecimal esperado, BigDecimal encontrado) throws SQLException {
        if (esperado == null || encontrado == null || esperado.compareTo(encontrado) != 0) {
            throw new SQLException("Os valores do comprovante legado não conferem com o recebimento: "
                    + esperado + " e " + encontrado + ".");
        }
    }

    /** Texto do filho direto com o nome dado, ou nulo quando ele nao existe. */
    static String texto(Element item, String nome) {
        // Looks only at direct children and takes the first match.
        Element filho = filho(item, nome);
        return filho == null ? null : filho.getTextContent();
    }

    static BigDecimal numero(Element item, String nome) throws SQLException {
        try {
            // BigDecimal needs a dot as decimal separator: " 12.50 " parses after trimming, while
            // "12,50" or a missing element throws, reported with the element name.
            return new BigDecimal(texto(item, nome).trim());
        } catch (RuntimeException e) {
            throw new SQLException("Valor " + nome + " inválido no comprovante legado.");
        }
    }

    private static BigDecimal opcional(Element item, String nome) throws SQLException {
        // Only absence counts as zero; a value that is present but unparseable still throws.
        return filho(item, nome) == null ? BigDecimal.ZERO : numero(item, nome);
    }

    private static Element filho(Element pai, String nome) {
        for (Element filho : filhos(pai)) if (filho.getTagName().equals(nome)) return filho;
        return null;
    }

    private static List<Element> filhos(Element pai) {
        List<Element> lista = new ArrayList<>();
        for (Node n = pai.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Text, whitespace and comment nodes are skipped, so indentation in the stored XML has
            // no effect.
            if (n instanceof Element e) lista.add(e);
        }
        return lista;
    }

    private static void acrescentar(Element pai, String nome, String valor) {
        // A null value leaves the element out, but an empty string still creates an empty element.
        if (valor == null) return;
        pai.appendChild(pai.getOwnerDocument().createElement(nome)).setTextContent(valor);
    }
}
