/*
 * Signs elements of an XML string in place with an enveloped XML signature, using the private key
 * and certificate stored under one keystore alias, then serializes the whole document back to a
 * string. The caller names the parent tag, the child to sign and that child's Id attribute. Every
 * matching parent gets its own Signature element appended as its last child, each one referencing
 * its child by Id. getBytesFromFile only reads a whole file into memory.
 */
package fiscal.certificado;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Assinatura XMLDSig enveloped dos documentos fiscais (RSA-SHA1, C14N, como pede o leiaute da
 * SEFAZ) com a chave do certificado carregado.
 */
public final class AssinaturaXML {

    private AssinaturaXML() {
    }

    /**
     * Assina, em cada elemento tagPai, o filho tagAssinada identificado pelo atributo atributoId;
     * a Signature vai como ultimo filho de tagPai. uri e a referencia ("#" + Id) do primeiro.
     */
    public static String assinaXML(String xml, String alias, KeyStore ks, char[] senha, String uri,
            String tagPai, String tagAssinada, String atributoId) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the getElementsByTagNameNS lookups with "*" and for
        // canonicalizing namespaced content correctly.
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        // KeyStore.getKey returns null for an alias that holds no key, so the alias must name a
        // private key entry.
        PrivateKey chave = (PrivateKey) ks.getKey(alias, senha);
        X509Certificate certificado = (X509Certificate) ks.getCertificate(alias);
        XMLSignatureFactory fabrica = XMLSignatureFactory.getInstance("DOM");
        // One transform list and one KeyInfo are shared by every Reference and Signature built in
        // the loop. The enveloped transform comes first, so the Signature element is left out of
        // its own digest.
        List<Transform> transformacoes = List.of(
                fabrica.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                fabrica.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null));
        KeyInfoFactory kif = fabrica.getKeyInfoFactory();
        var keyInfo = kif.newKeyInfo(List.of(kif.newX509Data(List.of(certificado))));

        // The NodeList is live, but the appended Signature elements do not carry the tagPai name,
        // so its length stays the same during the loop.
        NodeList pais = doc.getElementsByTagNameNS("*", tagPai);
        for (int i = 0; i < pais.getLength(); i++) {
            Element pai = (Element) pais.item(i);
            Element assinado = (Element) pai.getElementsByTagNameNS("*", tagAssinada).item(0);
            // Registering the attribute as an ID is what lets the signer resolve the "#..."
            // reference to this element; without it the reference cannot be dereferenced.
            assinado.setIdAttribute(atributoId, true);
            // Example: with uri "#A1" the first parent uses "#A1", while a second parent whose
            // child has Id B2 gets "#B2".
            String referencia = i == 0 && uri != null ? uri : "#" + assinado.getAttribute(atributoId);
            Reference ref = fabrica.newReference(referencia,
                    fabrica.newDigestMethod(DigestMethod.SHA1, null), transformacoes, null, null);
            SignedInfo si = fabrica.newSignedInfo(
                    fabrica.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                    fabrica.newSignatureMethod(SignatureMethod.RSA_SHA1, null), List.of(ref));
            // A DOMSignContext with pai as the parent makes the new Signature the last child of
            // pai.
            fabrica.newXMLSignature(si, keyInfo).sign(new DOMSignContext(chave, pai));
        }

        StringWriter saida = new StringWriter();
        // Default transformer settings keep the XML declaration in the output, which is why
        // callers strip it before embedding the result.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(saida));
        return saida.toString();
    }

    public static byte[] getBytesFromFile(File arquivo) throws IOException {
        // Reads the whole file into one array in a single call.
        return Files.readAllBytes(arquivo.toPath());
    }
}
